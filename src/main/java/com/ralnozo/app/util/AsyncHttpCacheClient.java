/*
 * Adds a response cache kept in HttpCacheDb to AsyncHttpClient. Each public call reads
 * NetWorkUtil.getEnv: 0 answers from cache only, 1 prefers cache, and any other value goes to the
 * network. Network calls wrap the caller's handler; on success the body is stored under the
 * caller's key before being passed on, and on failure a cached copy is sent instead when one
 * exists. Cache reads try the caller's key first and then an MD5 key built from url and params.
 * getAfterShow sends cached data first and then refreshes it from the network.
 */
package com.ralnozo.app.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.db.HttpCacheDb;

import org.apache.http.Header;

/**
 * 这个类是用来从服务器加载数据使用的，其中包含本地缓存效果 
 */
public class AsyncHttpCacheClient extends AsyncHttpClient {

	/** 不存在网络的错误码 */
	public final static int HTTP_STATUS_NONE_NETWORK = 1001;
	/** 命中缓存的状态码 */
	public final static int HTTP_STATUS_HIT_CACHE    = 1002;
	
	/** 不存在网络的异常 */
	public class NetUnConnectException extends Exception {
		/**
		 * An inner, non-static class, so it needs an instance of the client; only its message is
		 * set.
		 */
		public NetUnConnectException() {
			super("mobile can't not connect to network");
		}
	}

	/**
	 * 
	 * @param itemKey 缓存的key
	 * @param oldItemKey 缓存的key
	 */
	public String loadCache(Context context, String itemKey, String oldItemKey) {
		// If HttpCacheDb can't start, db stays null and the method returns null, just as for a
		// cache miss.
		String httpResultData = null;
        HttpCacheDb db = null;
		try {
			db = HttpCacheDb.getInstance(context);
		} catch (HttpCacheDb.InitialHttpCacheDbException e) {
		}
		
		if (null != db) {
			httpResultData = db.getDataSkipExpire(itemKey);
			
			// 新 key 没有缓存时，再用由 url + params 生成的旧 key 取一次
			if (null == httpResultData) {
				httpResultData = db.getDataSkipExpire(oldItemKey);
			}
		}
		
		return httpResultData;
	}
	
	/**
	 * 请求类，包含缓存
	 *
	 * @param cacheKey 缓存key
	 * @param expire 缓存的过期时间
	 * 
	 */
	public RequestHandle get(Context context, String url, String cacheKey, RequestParams params, ResponseHandlerInterface responseHandler, int expire) {
		// Network state is read once per call and picks one of three branches below.
		int netEnv = NetWorkUtil.getEnv(context);
		
		// 由 url + params 生成的旧缓存 key
		String oldItemKey = getCacheKey(url, params);
		
		// With value 0 no request is made: the handler gets success with code 1002 and null
		// headers, or failure with code 1001 and a NetUnConnectException.
		if (netEnv == 0) {
			// cache
			String cachedData = loadCache(context, cacheKey, oldItemKey);
			if (cachedData != null) {
				responseHandler.sendSuccessMessage(HTTP_STATUS_HIT_CACHE, null, cachedData.getBytes());
			} else {
				responseHandler.sendFailureMessage(HTTP_STATUS_NONE_NETWORK, null, null, new NetUnConnectException());
			}
		}else if (netEnv == 1) {
			// With value 1 a cache hit is final and is not refreshed; the network is used only
			// when both keys miss.
			String cachedData = loadCache(context, cacheKey, oldItemKey);
			if (cachedData != null) {
				responseHandler.sendSuccessMessage(HTTP_STATUS_HIT_CACHE, null, cachedData.getBytes());
			} else {
				return doGet(context, url, cacheKey, oldItemKey, params, responseHandler, expire);
			}
		} else {
			// Other values always go to the network; the cache is consulted only if the request
			// fails.
			return doGet(context, url, cacheKey, oldItemKey, params, responseHandler, expire);
		}
		
		// null is returned whenever the answer came from cache, so callers must allow a null
		// RequestHandle.
		return null;
	}
	
	/**
	 * 请求类，包含缓存
	 *
	 * @param cacheKey 缓存key
	 * @param expire 缓存的过期时间
	 * 
	 */
	public RequestHandle getAfterShow(Context context, String url, String cacheKey, RequestParams params, ResponseHandlerInterface responseHandler, int expire) {
		// Unlike get, value 1 both sends the cached copy and starts a request, so the handler can
		// get two successes: first code 1002, then the fresh body.
		int netEnv = NetWorkUtil.getEnv(context);
		
		// 由 url + params 生成的旧缓存 key
		String oldItemKey = getCacheKey(url, params);
		
		RequestHandle requestHandle = null;
		
		if (netEnv == 0) {
			// cache
			String cachedData = loadCache(context, cacheKey, oldItemKey);
			if (cachedData != null) {
				responseHandler.sendSuccessMessage(HTTP_STATUS_HIT_CACHE, null, cachedData.getBytes());
			} else {
				responseHandler.sendFailureMessage(HTTP_STATUS_NONE_NETWORK, null, null, new NetUnConnectException());
			}
		}else if (netEnv == 1) {
			String cachedData = loadCache(context, cacheKey, oldItemKey);
			if (cachedData != null) {
				responseHandler.sendSuccessMessage(HTTP_STATUS_HIT_CACHE, null, cachedData.getBytes());
			}
			
			requestHandle = doGetAfterShow(context, url, cacheKey, oldItemKey, params, responseHandler, expire);
		} else {
			// Other values use doGet, so no early cached copy is sent and a failure falls back to
			// cache as in get.
			requestHandle = doGet(context, url, cacheKey, oldItemKey, params, responseHandler, expire);
		}
		
		return requestHandle;
	}

	/**
	 * Passing null params makes the old key the MD5 of url + "--".
	 */
	public RequestHandle get(Context context, String url, String itemKey, ResponseHandlerInterface responseHandler,int expire) {
		return get(context, url, itemKey, null, responseHandler, expire);
	}
	
	/**
	 * POST goes through the same cache branches as get, so a cached reply can stand in for a POST
	 * when the cache holds one.
	 */
	public RequestHandle post(Context context, String url, String itemKey, RequestParams params, ResponseHandlerInterface responseHandler, int expire) {
		int netEnv = NetWorkUtil.getEnv(context);
		
		// 由 url + params 生成的旧缓存 key
		String oldItemKey = getCacheKey(url, params);
				
		if (netEnv == 0) {
			// cache
			String cachedData = loadCache(context, itemKey, oldItemKey);
			if (cachedData != null) {
				responseHandler.sendSuccessMessage(HTTP_STATUS_HIT_CACHE, null, cachedData.getBytes());
			} else {
				responseHandler.sendFailureMessage(HTTP_STATUS_NONE_NETWORK, null, null, new NetUnConnectException());
			}
		}else if (netEnv == 1) {
			String cachedData = loadCache(context, itemKey, oldItemKey);
			if (cachedData != null) {
				responseHandler.sendSuccessMessage(HTTP_STATUS_HIT_CACHE, null, cachedData.getBytes());
			} else {
				return  doPost(context, url, itemKey, oldItemKey, params, responseHandler, expire);
			}
		} else {
			return  doPost(context, url, itemKey, oldItemKey, params, responseHandler, expire);
		}
		
		return null;
	}
	
	public RequestHandle post(Context context, String url, String itemKey, ResponseHandlerInterface responseHandler, int expire) {
		return post(context, url, itemKey, null, responseHandler, expire);
	}
		
	/**
	 * The wrapper stores successes under itemKey and reads both keys on failure.
	 */
	private RequestHandle doGet(Context context, String url, String itemKey, String oldItemKey, RequestParams params, ResponseHandlerInterface responseHandler, int expire) {
		return super.get(url, params, new WrapTextHttpResponseHandler(context, itemKey, oldItemKey, expire, responseHandler));
	}
	
	/**
	 * 处理先处理本地有的，然后去从网络获取新数据的网络请求
	 * @param context 数据库连接上下文
	 * @param url 请求的地址
	 * @param itemKey 缓存的 key
	 * @param oldItemKey 旧的缓存 key
	 * @param params 请求参数
	 * @param responseHandler 请求处理事件
	 * @param expire 缓存过期的时间
	 * @return
	 */
	private RequestHandle doGetAfterShow(Context context, String url, String itemKey, String oldItemKey, RequestParams params, ResponseHandlerInterface responseHandler, int expire) {
		return super.get(url, params, new WrapTextHttpResponseHandlerForAfterShow(context, itemKey, oldItemKey, expire, responseHandler));
	}
	
	private RequestHandle doPost(Context context, String url, String itemKey, String oldItemKey, RequestParams params, ResponseHandlerInterface responseHandler, int expire) {
		return super.post(url, params, new WrapTextHttpResponseHandler(context, itemKey, oldItemKey, expire, responseHandler));
	}
	
	/**
	 * The key is Md5.encrype of url, "--" and params.toString(), e.g. "/list" with no params
	 * hashes "/list--".
	 */
	private String getCacheKey(String url, RequestParams params) {
		
		// A null or empty url gives a null old key.
		if (null == url || url.isEmpty()) return null;
		
		StringBuffer sb = new StringBuffer(url);
		sb.append("--");
		if(params != null){
			sb.append(params.toString());
		}

		return Md5.encrype(sb.toString());
	}
	
	/**
	 * 用来从服务器拿取数据
	 *
	 */
	private class WrapTextHttpResponseHandler extends TextHttpResponseHandler {

		/**
		 * Successful bodies are written only under newKey; oldKey is read as a fallback and never
		 * written.
		 */
		private String newKey;
		
		private String oldKey;
		
		private int expire;
		
		private Context context;
		
		private ResponseHandlerInterface responseHandler;
		
		public WrapTextHttpResponseHandler(Context context, String newKey, String oldKey, int expire, ResponseHandlerInterface responseHandler) {
			this.newKey = newKey;
			this.oldKey = oldKey;
			this.expire = expire;
			this.context = context;
			this.responseHandler = responseHandler;
		}

		/**
		 * On failure a cached copy, if any, is sent as a success with code 1002 and null headers,
		 * and the caller never sees the original error.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
			String cachedData = loadCache(context, newKey, oldKey);
			
			if (cachedData == null) {
				responseHandler.sendFailureMessage(statusCode, headers, responseBody != null ? responseBody.getBytes() : null, error);
			} else {
				responseHandler.sendSuccessMessage(HTTP_STATUS_HIT_CACHE, null, cachedData.getBytes());
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseBody) {
			try {
				// The body is stored before the caller is told. If HttpCacheDb fails to start,
				// an error is logged and the caller still gets the fresh body.
				HttpCacheDb.getInstance(context).set(newKey, responseBody, expire);
			} catch (HttpCacheDb.InitialHttpCacheDbException e) {
				L.e("httpcachedb","http cache db inital error");
			}
			responseHandler.sendSuccessMessage(statusCode, headers, responseBody != null ? responseBody.getBytes() : null);
		}

		/**
		 * The remaining callbacks are forwarded unchanged so the caller's handler sees the full
		 * request lifecycle.
		 */
		@Override
		public void onCancel() {
			responseHandler.sendCancelMessage();
		}

		@Override
		public void onFinish() {
			responseHandler.sendFinishMessage();
		}

		@Override
		public void onProgress(long bytesWritten, long totalSize) {
			responseHandler.sendProgressMessage(bytesWritten, totalSize);
		}

		@Override
		public void onRetry(int retryNo) {
			responseHandler.sendRetryMessage(retryNo);
		}

		@Override
		public void onStart() {
			responseHandler.sendStartMessage();
		}
	}
	
	/**
	 * 专门用于先处理本地有的，然后去从网络获取新数据的网络请求
	 *
	 */
	private class WrapTextHttpResponseHandlerForAfterShow extends TextHttpResponseHandler {

		private String newKey;
		
		private String oldKey;
		
		private int expire;
		
		private Context context;
		
		private ResponseHandlerInterface responseHandler;
		
		public WrapTextHttpResponseHandlerForAfterShow(Context context, String newKey, String oldKey, int expire, ResponseHandlerInterface responseHandler) {
			this.newKey = newKey;
			this.oldKey = oldKey;
			this.expire = expire;
			this.context = context;
			this.responseHandler = responseHandler;
		}

		/**
		 * When a cached copy exists nothing is sent, since getAfterShow already delivered it; the
		 * caller gets no failure, only the forwarded finish.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
			String cachedData = loadCache(context, newKey, oldKey);
			
			if (cachedData == null) {
				responseHandler.sendFailureMessage(statusCode, headers, responseBody != null ? responseBody.getBytes() : null, error);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseBody) {
			try {
				// Same caching as the other wrapper, so a fresh body replaces the copy shown
				// earlier for later reads.
				HttpCacheDb.getInstance(context).set(newKey, responseBody, expire);
			} catch (HttpCacheDb.InitialHttpCacheDbException e) {
				L.e("httpcachedb","http cache db inital error");
			}
			responseHandler.sendSuccessMessage(statusCode, headers, responseBody != null ? responseBody.getBytes() : null);
		}

		/**
		 * Lifecycle callbacks are forwarded unchanged, as in WrapTextHttpResponseHandler.
		 */
		@Override
		public void onCancel() {
			responseHandler.sendCancelMessage();
		}

		@Override
		public void onFinish() {
			responseHandler.sendFinishMessage();
		}

		@Override
		public void onProgress(long bytesWritten, long totalSize) {
			responseHandler.sendProgressMessage(bytesWritten, totalSize);
		}

		@Override
		public void onRetry(int retryNo) {
			responseHandler.sendRetryMessage(retryNo);
		}

		@Override
		public void onStart() {
			responseHandler.sendStartMessage();
		}
	}
}
