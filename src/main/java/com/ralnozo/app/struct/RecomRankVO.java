/*
 * Gson target for the ranking answer: data holds two lists, likes and search, and both use the
 * same Comic with a nested LastChapter for the newest chapter's title. Comic has the same fields
 * as the Comic of CommonComicList but is a separate type, so the two cannot be passed in place of
 * each other.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

/**
 * The two ranking lists of /search/ranking: most liked and most searched.
 */
public class RecomRankVO extends BaseResult {

	private Rank data;

	public Rank getData() {
		return data;
	}

	public class Rank {
		/**
		 * Most liked comics; search holds the most searched ones.
		 */
		private ArrayList<Comic> likes;
		private ArrayList<Comic> search;

		public ArrayList<Comic> getLikes() {
			return likes;
		}

		public ArrayList<Comic> getSearch() {
			return search;
		}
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

		public String getTitle() {
			return title;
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
