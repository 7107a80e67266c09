/*
 * Gson target for the category list: each entry is an id, a title and a thumb.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

public class STCategory extends BaseResult {

	private ArrayList<Category> data;

	public ArrayList<Category> getData() {
		return data;
	}

	public class Category {
		private int cateId;
		private String title;
		private String thumb;

		public int getCateId() {
			return cateId;
		}

		public String getTitle() {
			return title;
		}

		public String getThumb() {
			return thumb;
		}
	}
}
