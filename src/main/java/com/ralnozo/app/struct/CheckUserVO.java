/*
 * Extends BaseResult with an int data payload that starts at 0, plus a named status constant with
 * the value 1001.
 */
package com.ralnozo.app.struct;

public class CheckUserVO extends BaseResult {
	public final static int REQUST_STATUS_EMAIL_NULL = 1001;

	private int data = 0;

	public int getData() {
		return data;
	}

	public void setData(int data) {
		this.data = data;
	}
}
