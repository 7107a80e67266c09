/*
 * Gson target for the list of comic sources, each an id and a title.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

public class STSiteList extends BaseResult {

	private ArrayList<Site> data;

	public ArrayList<Site> getData() {
		return data;
	}

	/**
	 * One comic source (site).
	 */
	public class Site {
		private int id;
		private String title;

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}
	}
}
