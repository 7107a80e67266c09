/*
 * Result type whose data holds one ShareLike, made of an int like_id and a list of msg strings.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

public class ShareLikeVO extends BaseResult {

	private ShareLike data;

	public ShareLike getData() {
		return data;
	}

	public void setData(ShareLike data) {
		this.data = data;
	}

	public class ShareLike {

		private int like_id;
		/**
		 * Null until setMsg runs, and the list is stored by reference, not copied.
		 */
		private ArrayList<String> msg;

		public int getLike_id() {
			return like_id;
		}

		public void setLike_id(int like_id) {
			this.like_id = like_id;
		}

		public ArrayList<String> getMsg() {
			return msg;
		}

		public void setMsg(ArrayList<String> msg) {
			this.msg = msg;
		}
	}

}
