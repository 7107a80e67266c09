package com.ralnozo.app.struct;

/**
 * One favourite comic, from /collect/syncCollectList or from the local favourites table.
 */
public class STComicCollect {
	private int comicId;
	private String comicTitle;
	private String thumb;
	/**
	 * Seconds.
	 */
	private long updatetime;
	/**
	 * Not sent by the server: the local table's creation time (ms).
	 */
	private long createtime;
	/**
	 * Not sent by the server: the title of the chapter last read, from the read history.
	 */
	private String lastReadTitle;
	/**
	 * Not sent by the server: the title of the newest chapter, from /comic/lastchapter.
	 */
	private String recentUpdateTitle;

	public int getComicId() {
		return comicId;
	}

	public void setComicId(int comicId) {
		this.comicId = comicId;
	}

	public String getComicTitle() {
		return comicTitle;
	}

	public void setComicTitle(String comicTitle) {
		this.comicTitle = comicTitle;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public long getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public String getLastReadTitle() {
		return lastReadTitle;
	}

	public void setLastReadTitle(String lastReadTitle) {
		this.lastReadTitle = lastReadTitle;
	}

	public void setRecentUpdateTitle(String recentUpdateTitle) {
		this.recentUpdateTitle = recentUpdateTitle;
	}
}
