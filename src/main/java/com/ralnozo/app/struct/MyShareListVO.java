/*
 * Result type whose data is a list of ShareVO.Share entries, null until set, the same shape as
 * ShareListVO.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

public class MyShareListVO extends BaseResult {

	private ArrayList<ShareVO.Share> data;

	public ArrayList<ShareVO.Share> getData() {
		return data;
	}

	public void setData(ArrayList<ShareVO.Share> data) {
		this.data = data;
	}
}
