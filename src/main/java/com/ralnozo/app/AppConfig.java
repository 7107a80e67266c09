/*
 * Static app settings: a debug flag, API endpoints and timeout, image cache sizing, ad timings and
 * download concurrency. It also builds a cached HTTP user agent and maps a comic source site id to
 * its home page URL.
 */
package com.ralnozo.app;

import android.os.Build;

/*
 * App Config
 */
public final class AppConfig {

	public final static boolean isDebug = false;


	public static final int SHARE_SERVER_VERSION = 2;

	/* Share api url */
	public final static String share_api_url = "http://share.example";

	/* http request */
	public static final int api_request_timeout = 10;
	public static final String api_base_url = "http://api.example:21889/android";
	/**
	 * The first call builds the string from the OS release and the device model and stores it in
	 * client_ua. Later calls return that stored string.
	 */
	public static final String getHttpUa()
	{
		if (client_ua == null) {
			client_ua = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; zh-cn; " + Build.MODEL + " Build/JDQ39) AppleWebKit/537.36 (KHTML, like Gecko)Version/4.0 MQQBrowser/5.7 Mobile Safari/537.36";
		}
		return client_ua;
	}
	private static String client_ua = null;
	/* HTTP for Image cache */
	public static final int common_image_threads = 3;
	/**
	 * 3600 * 24 * 3 = 259200 seconds. CccomicApp passes this as the maximum age of its image disk
	 * cache.
	 */
	public static final int common_image_cache_age = 3600 * 24 * 3; // 3 days
	/**
	 * CccomicApp passes this and the height below as the maximum size of images kept in the memory
	 * cache.
	 */
	public static final int common_image_memory_cache_max_width = 300;
	public static final int common_image_memory_cache_max_height= 400;


	/* ADS Close */
	public static final int common_ads_close_ts = 1000 * 3600 * 24; // 24 Hours
	/**
	 * 1000 * 5 = 5000 milliseconds.
	 */
	public static final int REWARD_SHOW_TIME = 1000 * 5; // 5 seconds
	/* Download */
	public static final int comic_down_concurrents = 5;


	/* 根据漫画来源站点id，返回对应网站首页地址 */
	public static final String getSiteUrl(int comic_src_id)
	{
		String siteUrl = null;
		// Ids 6 and 7 share one URL. Any other id, including 0 or a negative one, returns null, so
		// callers must handle null.
		switch(comic_src_id)
		{
			case 1:
				siteUrl = "http://www.imanhua.com/";
				break;
			case 2:
				siteUrl = "http://manhua.dmzj.com/";
				break;
			case 3:
				siteUrl = "http://www.chuixue.com/";
				break;
			case 4:
				siteUrl = "http://www.leshen.com/";
				break;
			case 5:
				siteUrl = "http://www.tuku.cc/";
				break;
			case 6:
			case 7:
				siteUrl = "http://www.1kkk.com/";
				break;
			default:
				siteUrl = null;
		}
		return siteUrl;
	}

}
