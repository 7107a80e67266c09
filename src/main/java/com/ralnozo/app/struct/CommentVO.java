package com.ralnozo.app.struct;

import java.util.ArrayList;

/**
 * One page of comments (or of one comment's replies). CommentData and ReplyData keep one
 * instance each and merge later pages into it with addCommentData.
 */
public class CommentVO extends BaseResult {

	/**
	 * Not sent by the server: the data classes set it to the comic the list belongs to.
	 */
	public int comicId;

	private CommentList data;

	public CommentList getData() {
		return data;
	}

	/**
	 * Page 1 (the first) replaces the held rows, so a reload, another comic or another comment
	 * starts over; a later page is appended. Page and total follow the incoming data.
	 */
	public void addCommentData(CommentList data) {
		if (this.data == null || data.page <= 1 || this.data.list == null) {
			this.data = data;
			return;
		}
		if (data.list != null) {
			this.data.list.addAll(data.list);
		}
		this.data.page = data.page;
		this.data.total = data.total;
	}

	/**
	 * The current page, 0-based as the screens count (the server's page is 1-based).
	 */
	public int getPage() {
		return (data == null || data.page < 1) ? 0 : data.page - 1;
	}

	/**
	 * Rows held so far, over all pages merged.
	 */
	public int getCommentCount() {
		return (data == null || data.list == null) ? 0 : data.list.size();
	}

	public ArrayList<CommentItem> getCommentList() {
		return data == null ? null : data.list;
	}

	/**
	 * Null when no held row has that id.
	 */
	public CommentItem getCommentById(long id) {
		if (data == null || data.list == null)
			return null;
		for (CommentItem item : data.list) {
			if (item.getId() == id)
				return item;
		}
		return null;
	}

	public class CommentList {
		private int total;
		private int page;
		private ArrayList<CommentItem> list;

		public int getTotal() {
			return total;
		}
	}

	public class CommentItem {
		private long id;
		private String nickname;
		private String user_thumb;
		private String content;
		/**
		 * Seconds.
		 */
		private long post_time;
		private int reply_no;

		public long getId() {
			return id;
		}

		public String getNickname() {
			return nickname;
		}

		public String getUser_thumb() {
			return user_thumb;
		}

		public String getContent() {
			return content;
		}

		public long getPost_time() {
			return post_time;
		}

		public int getReply_no() {
			return reply_no;
		}
	}
}
