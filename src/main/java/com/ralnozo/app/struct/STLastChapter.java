/*
 * Result type whose data lists Charpter entries, each giving a comic id, source id, chapter title,
 * chapter id and a long update time. Charpter is an inner class, so each instance belongs to an
 * enclosing STLastChapter.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

public class STLastChapter extends BaseResult {
    private ArrayList<Charpter> data;

    public ArrayList<Charpter> getData() {
        return data;
    }

    public void setData(ArrayList<Charpter> data) {
        this.data = data;
    }

    public class Charpter {
        private int comicId;
        private int comicSrcId;
        private String title;
        private int charpterId;
        /**
         * Held as a long; the class does no parsing or unit conversion, so the value keeps
         * whatever unit it was set with.
         */
        private long updateTime;

        public int getComicId() {
            return comicId;
        }

        public void setComicId(int comicId) {
            this.comicId = comicId;
        }

        public int getComicSrcId() {
            return comicSrcId;
        }

        public void setComicSrcId(int comicSrcId) {
            this.comicSrcId = comicSrcId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getCharpterId() {
            return charpterId;
        }

        public void setCharpterId(int charpterId) {
            this.charpterId = charpterId;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }
    }
}
