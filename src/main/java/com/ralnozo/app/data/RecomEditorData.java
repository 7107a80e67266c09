/*
 * Requests the ranking list for one gender by GET and delivers it to a Handler as RecomRankVO,
 * tagged RANKLIST.
 */
package com.ralnozo.app.data;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.RequestParams;
import com.ralnozo.app.struct.RecomRankVO;

public class RecomEditorData {

	private BaseDataLoader loader = null; 
	
	// 在loader.load()传入的request，用于区分接口
	public static final int RANKLIST = 0;
	
    public RecomEditorData(Context cxt ) 
    {
    	loader = new BaseDataLoader( cxt );
    }
    
    public void getRank( int gender, Handler handler )
    {
    	// The key includes the gender, so each gender gets its own entry, e.g. gender 1 gives
    	// "RecomEditor_syncCollectList_1".
    	String memCacheKey = "RecomEditor_syncCollectList_" + gender;
		String api = "http://api.comicapp.example:21889/android/search/ranking";
		RequestParams params = new RequestParams();
		params.put("gender", gender);
		
		loader.load( BaseDataLoader.GET, RANKLIST, api, memCacheKey, params, RecomRankVO.class, handler );
    }
    
}
