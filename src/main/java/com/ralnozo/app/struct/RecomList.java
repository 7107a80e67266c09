/*
 * Gson target for a recommended list: each Comic carries an id, title and thumb and, through
 * LastChapter, the title of its newest chapter.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

/**
 * The recommended lists (/recom/hotlist, /recom/hothklist).
 */
public class RecomList extends BaseResult {

	/**
	 * Null when the JSON has no data field.
	 */
	private ArrayList<Comic> data;

	public ArrayList<Comic> getData() {
		return data;
	}

	public class Comic {
		private int comicId;
		private String title;
		private String thumb;
		private LastChapter lastCharpter;

		public int getComicId() {
			return comicId;
		}

		public String getTitle() {
			return title;
		}

		public String getThumb() {
			return thumb;
		}

		public LastChapter getLastCharpter() {
			return lastCharpter;
		}

		public class LastChapter {
			private String title;

			public String getTitle() {
				return title;
			}
		}
	}
}
