/*
 * Loads and posts comments for one share item and keeps the fetched pages in a map sorted by page
 * number. loader requests a page with POST_CACHE and passes the page along; callers store the
 * result with putData, and getListData joins the pages from mPrevPage to mNextPage in ascending
 * order. mShareId and mParentId are read at call time and default to 0.
 */
package com.ralnozo.app.data;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.RequestParams;
import com.ralnozo.app.struct.ShareCommentRewardVO;
import com.ralnozo.app.struct.ShareCommentVO;
import com.ralnozo.app.struct.UserVO;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ShareCommentData {
	
	public int mPrevPage = 1, mNextPage = 1;
	/**
	 * Sorted keys let getListData stop at the first page past mNextPage.
	 */
	private TreeMap<Integer, ArrayList<ShareCommentVO.ShareComment>> mListData = new TreeMap<Integer, ArrayList<ShareCommentVO.ShareComment>>();
	
	private BaseDataLoader mDataLoader = null;
	
	public int mShareId = 0;
	
	public int mParentId = 0;
	public String mParentName = null;
	
	public ShareCommentData(Context cxt){
		mDataLoader = new BaseDataLoader( cxt, "http://share-api.example" );
	}
	
	public boolean isInit()
	{
		// True once any page has been stored, even a null one.
		return mListData.size() > 0;
	}
	
	public void loader( int page, Handler handler )
	{
		RequestParams params = new RequestParams();
		params.put("share_id", mShareId );
		params.put("page", page );
		mDataLoader.load( BaseDataLoader.POST_CACHE, "/share/comment/index", params, ShareCommentVO.class, handler, page );
	}
	
	public void send( UserVO.User userInfo, String content, Handler handler )
	{
		RequestParams params = new RequestParams();
		params.put("uid", userInfo.getUid() );
		params.put("nickname", userInfo.getNickname() );
		params.put("avatar", userInfo.getUser_thumb() );
		params.put("gender", userInfo.getGender() );
		params.put("share_id", mShareId );
		params.put("content", content );
		params.put("parent_id", mParentId );
		mDataLoader.post( "/share/comment/addcomment", params, ShareCommentRewardVO.class, handler );
	}
	
	public void putData( int page, ArrayList<ShareCommentVO.ShareComment> data )
	{
		// Storing a page that already exists replaces it.
		mListData.put( page, data );
	}
	
	/**
	 * 显示从 mPrevPage 到 mNextPage 的数据
	 */
	public ArrayList<ShareCommentVO.ShareComment> getListData()
	{
		ArrayList<ShareCommentVO.ShareComment> result = new ArrayList<ShareCommentVO.ShareComment>();
		
		for( Map.Entry<Integer, ArrayList<ShareCommentVO.ShareComment>> entry : mListData.entrySet() )
		{
			// E.g. with pages {1,2,3,4}, mPrevPage 2 and mNextPage 3, only pages 2 and 3 are
			// added; null or absent pages in the range add nothing.
			if( entry.getKey() > mNextPage )
				break;
			
			if( entry.getKey() >= mPrevPage )
			{
				ArrayList<ShareCommentVO.ShareComment> arr = entry.getValue();
				if( null != arr )
					result.addAll( arr );
			}
		}
		
		return result;
	}
}
