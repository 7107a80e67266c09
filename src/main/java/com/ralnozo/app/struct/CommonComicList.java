package com.ralnozo.app.struct;

import java.util.ArrayList;

/**
 * The common comic list of the search calls (query, ranking lists, category, author, recent
 * updates).
 */
public class CommonComicList extends BaseResult {

	private ArrayList<Comic> data;

	public ArrayList<Comic> getData() {
		return data;
	}

	/**
	 * Comic is a non-static inner class, so callers outside need an instance to make one.
	 */
	public Comic getComicNew() {
		return new Comic();
	}

	public class Comic {
		private int comicId;
		private String title;
		private String thumb;
		private String comicType;
		private String authorName;
		private LastChapter lastCharpter;

		public int getComicId() {
			return comicId;
		}

		public void setComicId(int comicId) {
			this.comicId = comicId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getThumb() {
			return thumb;
		}

		public String getComicType() {
			return comicType;
		}

		public String getAuthorName() {
			return authorName;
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
