/*
 * Result type carrying a list of STComicCollect entries in data; the list is null until setData is
 * called.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

public class STMyCollectList extends BaseResult {

	private ArrayList<STComicCollect> data;

	public ArrayList<STComicCollect> getData() {
		return data;
	}

	public void setData(ArrayList<STComicCollect> data) {
		this.data = data;
	}
}
