/*
 * Maps comic source ids to display titles, filled from a remote site list fetched through
 * AsyncHttpCacheClient under the cache key SiteDb_sitelist. The single instance starts the fetch
 * when it is built. getSiteTitle returns a fallback title and starts the fetch again while the map
 * is null or empty.
 */
package com.ralnozo.app.db;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.struct.STSiteList;
import com.ralnozo.app.util.AsyncHttpCacheClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

/**
 * a class to put the site id point  to site title
 *
 */
public class SiteDb {
	private HashMap<Integer, String> mComicSrcMapToTitle;
	private Context mContext;
	private static SiteDb instance=null;
	
	/**
	 * The context from the first call is kept, and later context arguments are ignored.
	 */
	public static SiteDb getInstance(Context context){
		if (instance==null){
			instance=new SiteDb(context);
			
		}
		return instance;
	}
	
	private SiteDb(Context context) {
		super();
		mContext=context;
		init();
	}
	
	
	private void init(){
		// Each init call starts with a new empty map, so titles stay missing until the response
		// arrives.
		mComicSrcMapToTitle= new HashMap<Integer, String>();
		
		AsyncHttpCacheClient  httpCacheClient=new AsyncHttpCacheClient();
		// The value 36000 goes to getAfterShow as its last argument.
		final int expire=10*60*60;
		httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
		String url="http://api.comicsite.example:21889/android/comic/sitelist";
		String cacheKey="SiteDb_sitelist";
		httpCacheClient.getAfterShow(mContext, url, cacheKey, null, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Gson gson=new Gson();
				STSiteList  stSiteList=null;
				try{
					stSiteList=gson.fromJson(responseString,STSiteList.class);
				} catch(JsonSyntaxException ex){
					stSiteList=null;
				}
				// The map is filled only when parsing succeeds and status is 0. Otherwise it stays
				// empty, and the next lookup retries.
				if (stSiteList!=null && stSiteList.getStatus()==0){
					ArrayList<STSiteList.Site> sites=stSiteList.getData();
					if (sites!=null){
						for (STSiteList.Site site:sites){
							mComicSrcMapToTitle.put(site.getId(), site.getTitle());
						}
					}
				}				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// A null map is treated like an empty one in getSiteTitle, which calls init again.
				mComicSrcMapToTitle=null;
			}
		}, expire);
	}
	
	public String getSiteTitle(int siteId){
		String title=null;
		
		if (mComicSrcMapToTitle==null || mComicSrcMapToTitle.size()==0){
			init();
			// Unknown sources get a fixed prefix followed by the id, for example id 7 gives the
			// prefix plus "7".
			title="未知源"+siteId;
		}
		else{
			title=mComicSrcMapToTitle.get(siteId);
			if (title==null){
				title="未知源"+siteId;
			}
		}
		return title;
	}
}
