/*
 * Two-way sync of the user's collected comics with the server, run on a worker thread. sync()
 * builds a SyncCollect, whose constructor creates a Handler on the calling thread and then starts
 * the thread. run() reads the uid and the locally added and deleted comic ids, then posts them
 * with a blocking HTTP client. After a parsable reply, run() purges the deletions, marks the
 * additions as synced and merges the server list into the local database. Each outcome goes back
 * through the Handler, so ISync callbacks run on the thread that called sync().
 */
package com.ralnozo.app.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.db.MyCollectDb;
import com.ralnozo.app.struct.STComicCollect;
import com.ralnozo.app.struct.STMyCollectList;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.Setting;
import com.ralnozo.app.util.UniqueId;

import java.util.ArrayList;

import org.apache.http.Header;

public class MyCollect {

	private Context mContext = null;
	/**
	 * interface to callback 
	 */
	public static interface ISync {
		public void onSuccess();
		public void onFailure(String errMsg);
	}
	
	public MyCollect(Context context) {
		mContext = context;
	}
	
	/**
	 * sync with server
	 * @param cbSync
	 * @return void
	 */
	public void sync(ISync cbSync) {
		// A null callback means no sync is started at all.
		if (cbSync != null) {
			new SyncCollect(cbSync);
		}
	}
	
	/**
	 * SyncCollect class
	 */
	private class SyncCollect extends Thread {

		private ISync mCbSync;//Callback
		private Handler mHandler;//Handler to the creating thread
		
		private static final int RET_SUCCESS = 1;
		private static final int RET_ERROR = 2;
		
		public SyncCollect(ISync cb) {
			mCbSync = cb;
			// new Handler() binds to the Looper of the thread calling sync(). That thread must
			// have one, or construction throws.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.arg1 == RET_SUCCESS) {
						mCbSync.onSuccess();
					} else {
						String errMsg = (String)msg.obj;
						// A failure message without text produces no callback.
						if (errMsg != null) {
							mCbSync.onFailure(errMsg);
						}
					}
				}
			};
			start();
		}

		@Override
		public void run() {
			// One Message is shared by every outcome. Each path sends it once and then returns.
			final Message retMsg = Message.obtain();
			Setting setting = new Setting(mContext);
			final int uid = setting.getUid();
			// A uid of -1 means no user is logged in, so the sync fails before any network call.
			if (uid == -1) {
				retMsg.arg1 = RET_ERROR;
				retMsg.obj = "还未登陆无法同步！";
				mHandler.sendMessage(retMsg);
				return;
			}
			String apiUrl = AppConfig.api_base_url + "/collect/syncCollectList";
			// SyncHttpClient runs the request on this worker thread, and its handler runs before
			// post() returns. That is why locals captured as final are enough.
			SyncHttpClient httpClient = new SyncHttpClient();
	    	RequestParams params = new RequestParams();
	    	params.put("appid", UniqueId.getInstance(mContext).getAppId());
	    	params.put("uid", uid);
	    	params.put("page",  1);
	    	// Only the first page of up to 500 server entries is requested.
	    	params.put("pagesize", 500);
	    	final Gson gson = new Gson();
	    	
	        final  ArrayList<Integer> pAddComicIds;
	    	ArrayList<Integer> addComicIds = null;
	    	try {
				// If the database read fails, the error is ignored and the request goes out
				// without addcomics.
				addComicIds = MyCollectDb.getInstance(mContext).getSyncComicId(uid);
				if(addComicIds != null){
					params.put("addcomics", gson.toJson(addComicIds));
				}
			} catch (MyCollectDb.MyCollectDbExcetion e) { /* ignore add sync error */}
	    	// A final copy, so the response handler can read the ids.
	    	pAddComicIds = addComicIds;
	    	
	    	final ArrayList<Integer> pDelComicIds;
	    	ArrayList<Integer> delComicIds = null;
	    	try {
				delComicIds = MyCollectDb.getInstance(mContext).getSyncDeletedComicId(uid);
				if(delComicIds != null){
					params.put("delcomics", gson.toJson(delComicIds));
				}
			} catch (MyCollectDb.MyCollectDbExcetion e) { /* ignore delete sync error */}
	    	pDelComicIds = delComicIds;
	    	
	    	httpClient.post(apiUrl, params, new TextHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					STMyCollectList myCollectList = null;
					try {
						myCollectList = gson.fromJson(responseString, STMyCollectList.class);
					} catch (JsonSyntaxException e) {
						String errMsg = e.getMessage();
						if (errMsg != null) {
							L.w("mycollect", "sync data, "+errMsg);
						}
					}
					// Malformed JSON is logged and reported as a parse failure. None of the local
					// sync steps below run.
					if (myCollectList == null) {
						retMsg.arg1 = RET_ERROR;
						retMsg.obj = "解析收藏数据失败";
						mHandler.sendMessage(retMsg);
						return;
					}
					
					// Delete
					if(pDelComicIds != null){
						try {
							// Deletions are purged locally only after the reply is parsed. A
							// failed request keeps them pending for the next sync.
							MyCollectDb.getInstance(mContext).realRemoveCollect(uid, pDelComicIds);
						} catch (MyCollectDb.MyCollectDbExcetion e) {
							/* ignore */
						}
					}
					// Mark added as synced
					if(pAddComicIds != null){
						try {
							// Status 1 marks the uploaded additions as synced.
							MyCollectDb.getInstance(mContext).setCollectSyncStatus(uid, pAddComicIds, 1);
						} catch (MyCollectDb.MyCollectDbExcetion e) {
							/* ignore */
						}
					}
					
					ArrayList<STComicCollect> comicCollects = myCollectList.getData();//pass comics for compare and add it
					// A reply with no data still counts as success, after the deletes and sync
					// marks above.
					if (comicCollects == null) {//compare succ and without new comic data
						retMsg.arg1 = RET_SUCCESS;
						mHandler.sendMessage(retMsg);
						return;
					}
					for (STComicCollect comic : comicCollects) {
						try {
							// A database error on one comic is skipped, and the remaining comics
							// are still merged.
							MyCollectDb.getInstance(mContext).syncToLocalCollect(uid, comic.getComicId(), comic.getComicTitle(), comic.getThumb(), comic.getUpdatetime());
						} catch (MyCollectDb.MyCollectDbExcetion e) {
							/* ignore */
						}
					}
					retMsg.arg1 = RET_SUCCESS;
					mHandler.sendMessage(retMsg);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					retMsg.arg1 = RET_ERROR;
					// The error text includes the HTTP status code.
					retMsg.obj = "收藏同步失败, code="+statusCode;
					mHandler.sendMessage(retMsg);
				}
			});
		}
	}
	
}
