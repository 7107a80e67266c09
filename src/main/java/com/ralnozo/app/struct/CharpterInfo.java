package com.ralnozo.app.struct;

import java.util.ArrayList;

public class CharpterInfo extends BaseResult {

	private Charpter data;

	public Charpter getData() {
		return data;
	}

	/**
	 * Non-static inner class; each instance keeps a reference to its CharpterInfo.
	 */
	public class Charpter {
		private int charpterId;
		private String title;
		private int counts;
		private int sid;
		/**
		 * Page image URLs, in reading order.
		 */
		private ArrayList<String> addrs;
		private int iszm;
		private String surl;

		public int getCharpterId() {
			return charpterId;
		}

		public String getTitle() {
			return title;
		}

		public int getCounts() {
			return counts;
		}

		public int getSid() {
			return sid;
		}

		public ArrayList<String> getAddrs() {
			return addrs;
		}

		public int getIszm() {
			return iszm;
		}

		public String getSurl() {
			return surl;
		}
	}
}
