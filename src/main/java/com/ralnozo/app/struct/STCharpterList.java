/*
 * Result type carrying a list of ComicInfoCharpter entries in data; the list stays null until
 * setData is called.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

public class STCharpterList extends BaseResult {
    private ArrayList<ComicInfoCharpter> data;

    public ArrayList<ComicInfoCharpter> getData() {
        return data;
    }

    public void setData(ArrayList<ComicInfoCharpter> data) {
        this.data = data;
    }
}
