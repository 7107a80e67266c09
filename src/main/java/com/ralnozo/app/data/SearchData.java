/*
 * Shared search state, with category, comic, keyword and reset flag, kept in one lazily created
 * instance; ids start at -1 and text at null.
 */
package com.ralnozo.app.data;

/**
 * 搜索相关的共享数据
 */
public class SearchData extends BaseData {
	
	private static SearchData instance = null;
	
	public int cateId = -1;
	public int comicId = -1;
	
	public String keyword = null;
	public String cateTitle = null;
	public boolean isReset = false;
	
	public static SearchData getInstance(){
		
		if( instance == null )
		{
			instance = new SearchData();
		}
		
		return instance;
	}
}
