package com.ralnozo.app.struct;

import java.util.ArrayList;

/**
 * The focus images of /recom/editorrecomlist.
 */
public class FocusImageInfo extends BaseResult {

	private ArrayList<FocusInfo> data;

	public ArrayList<FocusInfo> getData() {
		return data;
	}

	public class FocusInfo {
		private String title;
		private String thumb;
		/**
		 * 0: recom_return is a comic id; otherwise it is a URL.
		 */
		private int recom_type;
		private String recom_return;

		public String getTitle() {
			return title;
		}

		public String getThumb() {
			return thumb;
		}

		public int getRecom_type() {
			return recom_type;
		}

		public String getRecom_return() {
			return recom_return;
		}
	}
}
