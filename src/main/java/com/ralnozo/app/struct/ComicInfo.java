/*
 * Gson target for a comic's detail answer: the status from BaseResult plus data, which holds the
 * comic's fields, its sources with their newest chapter, and its chapter list. Comic and ComicSrc
 * are non-static inner classes, so each instance refers to the object that encloses it. Only
 * tucaos has a setter, which lets a caller change the comment count held here.
 */
package com.ralnozo.app.struct;

import java.util.ArrayList;

public class ComicInfo extends BaseResult {

	/**
	 * Null when the JSON has no data field.
	 */
	private Comic data;

	public Comic getData() {
		return data;
	}

	/**
	 * Non-static inner class; each instance keeps a reference to its ComicInfo.
	 */
	public class Comic {
		private int comicId;
		private String title;
		private String thumb;
		private String authorName;
		private String areaName;
		private String comicType;
		private String intro;
		/**
		 * Comment count.
		 */
		private int tucaos;
		/**
		 * Each source with its newest chapter's id, title and update time; the full chapter list
		 * is charpters.
		 */
		private ArrayList<ComicSrc> comicSrc;
		private ArrayList<ComicInfoCharpter> charpters;

		public int getComicId() {
			return comicId;
		}

		public String getTitle() {
			return title;
		}

		public String getThumb() {
			return thumb;
		}

		public String getAuthorName() {
			return authorName;
		}

		public String getAreaName() {
			return areaName;
		}

		public String getComicType() {
			return comicType;
		}

		public String getIntro() {
			return intro;
		}

		public int getTucaos() {
			return tucaos;
		}

		/**
		 * The only setter, so the count can change after parsing.
		 */
		public void setTucaos(int tucaos) {
			this.tucaos = tucaos;
		}

		public ArrayList<ComicSrc> getComicSrc() {
			return comicSrc;
		}

		public ArrayList<ComicInfoCharpter> getCharpters() {
			return charpters;
		}

		/**
		 * One source (site) of the comic and its newest chapter.
		 */
		public class ComicSrc {
			private int id;
			private String title;
			private int lastCharpterId;
			private String lastCharpterTitle;
			/**
			 * Seconds.
			 */
			private long lastCharpterUpdateTime;

			public int getId() {
				return id;
			}

			public String getTitle() {
				return title;
			}

			public int getLastCharpterId() {
				return lastCharpterId;
			}

			public String getLastCharpterTitle() {
				return lastCharpterTitle;
			}

			public long getLastCharpterUpdateTime() {
				return lastCharpterUpdateTime;
			}
		}
	}
}
