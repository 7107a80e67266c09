/*
 * Holds the selected comic's ids and source in one lazily created shared instance that getInstance
 * returns.
 */
package com.ralnozo.app.data;

public class ComicInfoData extends BaseData {
	
	private static ComicInfoData instance = null;
	public static final String SEARCH = "search";
	
	public int comicId = 0;
	public int comicSrcId = 0;
	public String source = null;
	
	public static ComicInfoData getInstance(){
		
		if( instance == null )
		{
			instance = new ComicInfoData();
		}
		
		return instance;
	}
}
