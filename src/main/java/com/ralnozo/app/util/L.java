/*
 * i, w and e have empty bodies, so log calls do nothing. The two image-log methods post an image
 * loading error to a feedback endpoint with comic, source, chapter, sid and the HTTP status as
 * errno. aSyncImageLog returns at once and its callbacks run later. syncImageLog sends an optional
 * message too and blocks the calling thread until the response or the timeout. Both ignore the
 * response.
 */
package com.ralnozo.app.util;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;

import org.apache.http.Header;

public final class L {

	public static void i(String tag, String value) {
	}

	public static void w(String tag, String value) {
	}

	public static void e(String tag, String value) {
	}
	public static void aSyncImageLog(final Context ctx, final int comicId, final int comicSrcId, final int charpterId, final int sid,final int httpStatus){
		RequestParams rp = new RequestParams();
		rp.put("comicId", comicId);
		rp.put("comicSrcId", comicSrcId);
		rp.put("charpterId", charpterId);
		// The HTTP status goes in the errno field, the same field the chapter feedback dialog
		// fills with its error number.
		rp.put("errno", httpStatus);
		rp.put("sid", sid);
		AsyncHttpCacheClient ach = new AsyncHttpCacheClient();
		String api = "http://feedback.example:21889/android/feedback/image_excetion";
		ach.setConnectTimeout(AppConfig.api_request_timeout);
		ach.post(ctx, api, rp, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
			}
		});
	}
	public static void syncImageLog(final Context ctx, final int comicId, final int comicSrcId, final int charpterId, final int sid,final int httpStatus,final String msg){
		RequestParams rp = new RequestParams();
		rp.put("comicId", comicId);
		rp.put("comicSrcId", comicSrcId);
		rp.put("charpterId", charpterId);
		rp.put("errno", httpStatus);
		rp.put("sid", sid);
		// A null message leaves the msg field out of the request.
		if(msg!=null){
			rp.put("msg", msg);
		}
		
		SyncHttpClient ach = new SyncHttpClient();
		String api = "http://feedback.example:21889/android/feedback/image_excetion";
		ach.setConnectTimeout(AppConfig.api_request_timeout);
		ach.post(ctx, api, rp, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
			}
		});
	}
}
