/*
 * Groups a comic's title, id, source id and thumbnail with a ComicInfoCharpter and an int position
 * to form one read-history entry. It is a plain mutable bean with no logic, and references stay
 * null and ints 0 until set.
 */
package com.ralnozo.app.struct;

public class ComicReadHistory 
{
	private String comicTitle;
	private int comicId;
	private int comicSrcId;
	private String thumb;
	/**
	 * Held by reference, so setCharpter keeps the given object itself and later changes to it show
	 * through getCharpter.
	 */
	private ComicInfoCharpter charpter;
	private int position;
	
	public String getComicTitle()
	{
		return comicTitle;
	}
	public void setComicTitle(String comicTitle)
	{
		this.comicTitle = comicTitle;
	}
	public int getComicId()
	{
		return comicId;
	}
	public void setComicId(int comicId)
	{
		this.comicId = comicId;
	}
	public String getThumb()
	{
		return thumb;
	}
	public void setThumb(String thumb)
	{
		this.thumb = thumb;
	}
	public int getComicSrcId()
	{
		return comicSrcId;
	}
	public void setComicSrcId(int comicSrcId)
	{
		this.comicSrcId = comicSrcId;
	}
	public ComicInfoCharpter getCharpter()
	{
		return charpter;
	}
	public void setCharpter(ComicInfoCharpter charpter)
	{
		this.charpter = charpter;
	}
	public int getPosition()
	{
		return position;
	}
	public void setPosition(int position)
	{
		this.position = position;
	}
	
	
}
