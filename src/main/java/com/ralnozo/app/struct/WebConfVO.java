/*
 * Holds a list of BtnConf entries, each made of label, fun, normalUrl and focusedUrl strings.
 * BtnConf is an inner class, so each entry belongs to an enclosing WebConfVO.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

public class WebConfVO {
    /**
     * Starts null, so getBtnConfs returns null until setBtnConfs is called, and callers must check
     * before iterating.
     */
    private ArrayList<BtnConf> btnConfs = null;

    public ArrayList<BtnConf> getBtnConfs() {
        return btnConfs;
    }

    public void setBtnConfs(ArrayList<BtnConf> btnConfs) {
        this.btnConfs = btnConfs;
    }

    public class BtnConf {
        private String label;
        private String fun;
        private String normalUrl;


        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getFun() {
            return fun;
        }

        public void setFun(String fun) {
            this.fun = fun;
        }

        public String getNormalUrl() {
            return normalUrl;
        }

        public void setNormalUrl(String normalUrl) {
            this.normalUrl = normalUrl;
        }

        public String getFocusedUrl() {
            return focusedUrl;
        }

        public void setFocusedUrl(String focusedUrl) {
            this.focusedUrl = focusedUrl;
        }

        private String focusedUrl;

    }
}
