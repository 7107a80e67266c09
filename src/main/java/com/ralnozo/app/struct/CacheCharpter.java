/*
 * Holds one chapter's local cache record: the comic, source and chapter ids, a title, a size, a
 * count, a success counter, a status, a cache size and the local storage path in d_bpath. It is a
 * plain mutable bean with no logic, so each field keeps its Java default of 0, 0.0 or null until
 * its setter is called.
 */
package com.ralnozo.app.struct;

public class CacheCharpter
{
	private int comicid;
	private int comicsrcid;
	private int charpterid;
	private String title;
	/**
	 * Stored as a float, unlike cacheSize, which is an int; the class does no conversion between
	 * the two.
	 */
	private float size;
	private int count;
	private int successdowns;
	private int status;
	private int cacheSize;

	// 本地中的存储路径
	private String d_bpath;

	public int getCachesize()
	{
		return this.cacheSize;
	}

	public void setCacheSize(int cache_size)
	{
		this.cacheSize = cache_size;
	}

	public int getComicid()
	{
		return comicid;
	}

	public void setComicid(int comicid)
	{
		this.comicid = comicid;
	}

	public int getComicsrcid()
	{
		return comicsrcid;
	}

	public void setComicsrcid(int comicsrcid)
	{
		this.comicsrcid = comicsrcid;
	}

	public int getCharpterid()
	{
		return charpterid;
	}

	public void setCharpterid(int charpterid)
	{
		this.charpterid = charpterid;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public float getSize()
	{
		return size;
	}

	public void setSize(float size)
	{
		this.size = size;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public int getSuccessdowns()
	{
		return successdowns;
	}

	public void setSuccessdowns(int successdowns)
	{
		this.successdowns = successdowns;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getD_bpath()
	{
		return d_bpath;
	}

	public void setD_bpath(String d_bpath)
	{
		this.d_bpath = d_bpath;
	}

}
