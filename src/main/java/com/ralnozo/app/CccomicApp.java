/*
 * Application subclass that sets up process-wide services before any activity runs. It configures
 * the image loader, with a disk cache under the app home directory when one exists, and creates
 * the site database. It turns off the analytics SDK's automatic activity tracking. It keeps a
 * static instance and a list of registered activities, so exit() can finish them all and end the
 * process.
 */
package com.ralnozo.app;

import android.app.Activity;
import android.app.Application;

import com.ralnozo.app.db.SiteDb;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.L;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class CccomicApp extends Application {

	private static CccomicApp instance = null;
	private ArrayList<Activity> activities = new ArrayList<Activity>();
	@Override
	public void onCreate(){
	    // When the app home is null, no disk cache is set and the image loader keeps its own
	    // default.
	    File appHome = AppUtil.getAppHomePath();
	    File fileCacheDir = null;
	    if (appHome != null) {
		 fileCacheDir = new File(new File(appHome, "cache"), "uil");
		// A failed mkdirs is only logged, and the cache is still pointed at that path.
		if(!fileCacheDir.exists() && !fileCacheDir.mkdirs()) {
			L.w("CccomicApp", "could not create dir! path="+fileCacheDir.toString());
		}
	}
	
	ImageLoaderConfiguration.Builder imgCfgBuilder = new ImageLoaderConfiguration.Builder(this);
	if(fileCacheDir!=null){
    		imgCfgBuilder.diskCache(new LimitedAgeDiscCache(fileCacheDir, AppConfig.common_image_cache_age));
	}
    	imgCfgBuilder.threadPoolSize(AppConfig.common_image_threads);
    	imgCfgBuilder.tasksProcessingOrder(QueueProcessingType.FIFO);
    	imgCfgBuilder.denyCacheImageMultipleSizesInMemory();
    	imgCfgBuilder.memoryCacheExtraOptions(AppConfig.common_image_memory_cache_max_width, AppConfig.common_image_memory_cache_max_height);
	ImageLoaderConfiguration imgCfg = imgCfgBuilder.build();
	// Must run before any ImageLoader use. Doing it here puts it ahead of every activity.
	ImageLoader.getInstance().init(imgCfg);//config from library
	com.nostra13.universalimageloader.utils.L.writeLogs(false);
	SiteDb.getInstance(getApplicationContext());//init site db
	MobclickAgent.openActivityDurationTrack(false);//close we monitor it by ourself
	super.onCreate();
	// Set only after super.onCreate(), so getInstance() returns null before this point.
	instance = this;
	}
	
	public static CccomicApp getInstance() {
		return instance;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		exit();
	}
	
	/**
	 * Callers such as LauncherAct register themselves here so exit() can finish them later.
	 */
	public void addActivity(Activity a) {
		activities.add(a);
	}
	
	/**
	 * Removes the activity from the list before finishing it, so exit() does not finish it a
	 * second time.
	 */
	public void finishActivity(Activity a) {
		if (a != null) {
			activities.remove(a);
			a.finish();
		}
	}
	
	public void exit() {
		for (Activity a : activities) {
			if (a != null) {
				a.finish();
			}
		}
		MobclickAgent.onKillProcess(this);//结束友盟监测
		// Ends the process after every listed activity has been finished and the analytics session
		// closed.
		System.exit(0);
	}
}
