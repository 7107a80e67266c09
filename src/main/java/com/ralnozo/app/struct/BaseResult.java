package com.ralnozo.app.struct;

/**
 * The status every server answer carries; 0 is success.
 */
public class BaseResult {

	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
