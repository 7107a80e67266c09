/*
 * Keeps a user's comic collection in step between a local collection database and a remote sync
 * service, and attaches last-read chapter titles from reading history. Remote loading runs on a
 * background thread, gathers the comic ids added and deleted locally, and sends them with the page
 * request. Local loading reads one page from the database and posts it to the caller's Handler. If
 * the collection database cannot be opened, collectDB stays null and every method that needs it
 * returns null or does nothing. The filterNews and mergerNews helpers reconcile lists of new
 * collects by comicId.
 */
package com.ralnozo.app.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.ralnozo.app.db.MyCollectDb;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.struct.STComicCollect;
import com.ralnozo.app.struct.STLastChapter;
import com.ralnozo.app.struct.STMyCollectList;
import com.ralnozo.app.util.Setting;
import com.ralnozo.app.util.TimeUtil;
import com.ralnozo.app.util.UniqueId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollectData {

	/**
	 * Sends the HTTP requests; GETCOLLECT and GETRECENTUPDATE are passed with them so the replies
	 * can be told apart.
	 */
	private BaseDataLoader loader = null; 
	private Context mContext = null;
	private Setting mSetting = null;
	private MyCollectDb collectDB = null;
	
	// 在loader.load()传入的request，用于区分接口
	public static final int GETCOLLECT = 0;
	public static final int GETRECENTUPDATE = 1;
	
    public CollectData(Context cxt ) 
    {
    	mContext = cxt;
    	mSetting = new Setting( mContext );
    	loader = new BaseDataLoader( mContext );
    	try{
    		collectDB = MyCollectDb.getInstance( mContext );
    	}catch( MyCollectDb.MyCollectDbExcetion e ){
    		// Failure to open the database is absorbed here, so every later use must check
    		// collectDB for null.
    		collectDB = null;
    	}
    }
    
    /**
     * 获取离线状态下收藏列表信息
     */
    public ArrayList<Integer> getSnycAddComicId( int uid )
    {
    	// Null when the database is unavailable; loadRemoteCollect then omits the addcomics
    	// parameter.
    	ArrayList<Integer> arr = null;
		if( null != collectDB ){
			arr = collectDB.getSyncComicId( uid );
		}
		return arr;
    }
    
    public void setSnycAddNativeComicId( int uid, ArrayList<Integer> arr )
    {
    	if( null != arr && null != collectDB ){
    		// Passes status value 1 for every id in arr; nothing happens when arr is null.
    		collectDB.setCollectSyncStatus( uid, arr, 1 );
    	}
    }
    
    public ArrayList<Integer> getSnycDelComicId( int uid )
    {
    	ArrayList<Integer> arr = null;
		if( null != collectDB ){
			arr = collectDB.getSyncDeletedComicId( uid );
		}
		return arr;
    }
    
    public void setSnycDelNativeComicId( int uid, ArrayList<Integer> arr )
    {
    	if( null != arr && null != collectDB ){
    		// Removes the listed ids for this uid with realRemoveCollect.
    		collectDB.realRemoveCollect( uid, arr);
    	}
    }
    
    /**
     * 拼接阅读历史
     */
    public ArrayList<STComicCollect> mergerData( int uid, ArrayList<STComicCollect> arr, boolean isUpdateLocal )
    {
    	// 拼接阅读历史
    	if( null != arr && arr.size() != 0 ){
    		// comicIds feeds one batch history query, and mapCollects maps each comicId to its
    		// index in arr so that a history row finds its entry without a scan; if a comicId
    		// appears twice, only its last index is kept.
    		ArrayList<Integer> comicIds = new ArrayList<Integer>();
    		HashMap<Integer, Integer> mapCollects = new HashMap<Integer, Integer>();
    		
    		for( int i=0; i<arr.size(); i++ ){
    			STComicCollect ct = arr.get( i );
    			comicIds.add( ct.getComicId() );
    			mapCollects.put( ct.getComicId(), i);
    			
    			// Only when isUpdateLocal is set, each entry's update time is written back to the
    			// local database.
    			if( isUpdateLocal ){
    				if( null != collectDB )
        				collectDB.updateCollect( uid, ct.getComicId(), ct.getUpdatetime() );
    			}
    		}
    		
    		ReadHistoryDb hDB = null;
    		ArrayList<ComicReadHistory> histories = null;
    		// A history database failure is absorbed; histories stays null and arr comes back
    		// without titles.
    		try{
    			hDB = ReadHistoryDb.getInstance( mContext );
    			histories = hDB.getHistoriesbyComicIds( comicIds );
    		}catch( ReadHistoryDb.ReadHisthoryDbExcetion e )
    		{
    			
    		}
    		if( null != histories )
    		for( ComicReadHistory c : histories )
    		{
    			Integer index = mapCollects.get( c.getComicId() );
    			if( null == index )
    				continue;
    			
    			ComicInfoCharpter cc = c.getCharpter();
				if( null == cc )
					continue;
    			
    			STComicCollect collect = arr.get( index );
    			
    			// Changes arr in place, e.g. arr holds ids 5 and 9 and the history for 9 has
    			// chapter "Ch 3", so entry 9 gets last-read title "Ch 3" and entry 5 is left
    			// unchanged.
    			collect.setLastReadTitle( cc.getTitle() );
    		}
    		
    	}
    	
    	// The same list is returned, unchanged when it is null or empty.
    	return arr;
    }
    
    /**
     * 远程获取收藏列表与本地同步 
     * 1) 获取本地需要添加到服务器的收藏列表
     * 2) 获取本地需要从从服务器删除的收藏列表
     */
    public void loadRemoteCollect( final int page, final boolean isPull, Handler handler )
    {
    	// Runs off the calling thread; the reply goes to handler through loader.syncLoad.
    	new Thread( new Runnable(){

			@Override
			public void run() {
				int uid = mSetting.getUid();
				// A uid of -1 is replaced by 0 before it is used for the database queries and the
				// request.
				if( uid == -1 )
					uid = 0;
				
				String api = "http://api.comicapp.example:21889/android/collect/syncCollectList";
				RequestParams params = new RequestParams();
				params.put( "appid", UniqueId.getInstance( mContext ).getAppId() );
				params.put( "uid", uid );
				params.put( "page", page );
				
				// The value 1 is sent only when the setting is exactly 1; any other value is sent
				// as 2.
				int gender = 2;
				if( mSetting.getGender() == 1 )
					gender = 1;
				params.put( "gender", gender );
				
				Gson gson = new Gson();
				ArrayList<Integer> addcomics = getSnycAddComicId( uid );
				if( null != addcomics )
				{
					// Gson encodes the id list as a JSON array, e.g. ids 3 and 7 become "[3,7]".
					String jsonComicIDs = gson.toJson( addcomics );
					params.put( "addcomics", jsonComicIDs);
				}
				ArrayList<Integer> delcomics = getSnycDelComicId( uid );
				if( null != delcomics )
				{
					String jsonComicIDs = gson.toJson( delcomics );
					params.put( "delcomics", jsonComicIDs);
				}
				
				// Context handed to syncLoad along with the request, including the exact add and
				// delete lists that were sent, each of which may be null.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put( "uid", uid );
				map.put( "page", page );
				map.put( "isPull", isPull );
				map.put( "addcomics", addcomics );
				map.put( "delcomics", delcomics );
				
				loader.syncLoad( BaseDataLoader.POST, GETCOLLECT, api, params, STMyCollectList.class,
						handler, map);
			}
    		
    	}).start();
    }
    
	/**
	 * 加载本地收藏列表 
	 */
    public void loadLocalCollect( final int page, final int size, final boolean isPull, Handler handler )
    {
    	new Thread( new Runnable(){

			@Override
			public void run() {
				int uid = mSetting.getUid();
				if( uid == -1 )
					uid = 0;
				ArrayList<STComicCollect> arr = null;
				if( null != collectDB )
				{
					// Pages start at 1: with size 20, page 1 gives offset 0 and page 3 gives
					// offset 40.
					int offset = (page - 1) * size;
					arr =  collectDB.getCollects( uid, offset, size );
				}
				
				if( null != arr )
					arr = mergerData( uid, arr, false );
				
				// what stays 0, arg1 holds the page, and obj holds the list, or null when the
				// database is unavailable; isPull travels in the Bundle.
				Message msg = Message.obtain();
				msg.arg1 = page;
				msg.obj = arr;
				Bundle data = new Bundle();
				data.putBoolean( "isPull", isPull );
				msg.setData( data );
				
				handler.sendMessage( msg );
			}
    		
    	}).start();
    }
    
    public void loadRecentUpdateCharpter( ArrayList<STComicCollect> arr, Handler handler )
    {
    	// On null or empty input nothing is sent, so the handler receives no message.
    	if( null == arr || arr.isEmpty() )
			return;
		// Each collect becomes an object holding only its comicId; Gson sends the whole list as
		// one JSON string in "reqs".
		ArrayList<LoadRecentReqParams> reqs = new ArrayList<LoadRecentReqParams>();
		final int size = arr.size();
		for( int i=0; i<size; i++ ){
			STComicCollect ct = arr.get(i);
			LoadRecentReqParams param = new LoadRecentReqParams();
			param.setComicId( ct.getComicId() );
			reqs.add( param );
		}
		
		Gson gson = new Gson();
		String jsonReqs = gson.toJson( reqs );
		
		String url = "http://api.comicapp.example:21889/android/comic/lastchapter";
		RequestParams params = new RequestParams();
		params.put("reqs", jsonReqs);
		// No cache key is passed for this request.
		loader.load( BaseDataLoader.POST, GETRECENTUPDATE, url, null, params, STLastChapter.class, handler); 
    }
    
    public List<STComicCollect> getNewCollects(){
    	
    	if( null == collectDB )
    		return null;
    	int uid = mSetting.getUid();
		if( uid == -1 )
			uid = 0;
		
		// Queries collects for this uid by the time that TimeUtil.getTodayWeeHours returns.
		long createTime = TimeUtil.getTodayWeeHours();
		return collectDB.getCollectByCreateTime(uid, createTime); 
    }
    
    /**
     * Splits newCollects by comicId against localNewCollects: "comics" holds the new entries with
     * no local match, and "filters" is localNewCollects with each matched entry replaced by the
     * new object, which carries the local createtime. E.g. new [5,9] and local [9,12] give comics
     * [5] and filters [9,12], where 9 is the new object. When local is null or empty, both inputs
     * are returned as given.
     */
    public HashMap<String, List<STComicCollect>> filterNews(List<STComicCollect> newCollects, List<STComicCollect> localNewCollects){
    	
    	HashMap<String, List<STComicCollect>> map = new HashMap<String, List<STComicCollect>>();
    	if( null == localNewCollects || localNewCollects.size() ==0 )
    	{
    		map.put("comics", newCollects);
    		map.put("filters", localNewCollects);
    		
    		return map;
    	}
    	
    	ArrayList<STComicCollect> comics = new ArrayList<STComicCollect>();
    	
		for( STComicCollect c : newCollects )
		{
			boolean find = false;
			for( int m =0; m < localNewCollects.size(); m++ )
			{
				STComicCollect n = localNewCollects.get(m);
				if( c.getComicId() == n.getComicId() )
				{
					find = true;
					c.setCreatetime( n.getCreatetime() );
					localNewCollects.set( m, c);
					break;
				}
				
			}
			if( !find )
			{
				comics.add( c );
			}
		}
		
		map.put("comics", comics);
		map.put("filters", localNewCollects);
		return map;
    }
    
    public List<STComicCollect> mergerNews( List<STComicCollect> src, List<STComicCollect> dst ){
    	
    	// An empty or null dst returns src itself, not a copy.
    	if( null == dst || dst.size() == 0 )
    		return src;
    	
    	// dst entries come first, then every src entry whose comicId is not in dst, e.g. src [1,2]
    	// and dst [2,3] give [2,3,1].
    	List<STComicCollect> result = new ArrayList<STComicCollect>();
    	result.addAll(dst);
    	
    	for( STComicCollect s : src )
    	{
    		boolean find = false;
    		
    		for( STComicCollect d : dst ){  if( s.getComicId() == d.getComicId() ){ find = true; break; } }
    		
    		if( !find )
    			result.add( s );
    	}
    	
    	return result;
    }
	
    /**
     * Only serialized by Gson to form the items of the "reqs" JSON list.
     */
    private class LoadRecentReqParams
	{
		private int comicId;

		public int getComicId() {
			return comicId;
		}

		public void setComicId(int comicId) {
			this.comicId = comicId;
		}
	}
    
}
