/*
 * A plain holder for one comic's cache row, filled through setters and read through getters; no
 * field is checked or derived.
 */
package com.ralnozo.app.struct;

/**
 * Cache state for one comic of one source, as DownLoadInfoDb reads it from d_comics.
 */
public class CacheComic
{
	/**
	 * The download service's database calls take comicId together with comicSrcId.
	 */
	private int comicId;
	private int comicSrcId;
	private String title;
	private String thumb;
	private int status;
	private int caches;

	public int getComicId()
	{
		return comicId;
	}

	public void setComicId(int comicId)
	{
		this.comicId = comicId;
	}

	public int getComicSrcId()
	{
		return comicSrcId;
	}

	public void setComicSrcId(int comicSrcId)
	{
		this.comicSrcId = comicSrcId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getThumb()
	{
		return thumb;
	}

	public void setThumb(String thumb)
	{
		this.thumb = thumb;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getCaches()
	{
		return caches;
	}

	public void setCaches(int caches)
	{
		this.caches = caches;
	}

}
