package com.ralnozo.app.util;

import android.content.Context;

import java.util.HashSet;

/**
 * Keeps one instance per process that reports, per key, whether something is being met for the
 * first time during the app's first launch. The first-launch flag is read once from Setting when
 * the instance is made. check returns true for a key the first time only and only when that flag
 * is set. Keys are held in memory, so a new process starts over.
 */
public class FirstLoad {
	private Context mContext;
	private boolean isAppFirstLoad = false;
	private static FirstLoad mInstance = null;
	private HashSet<String> mcurrentKeyFirstLoadStatus;

	/**
	 * The context passed first is kept; contexts passed in later calls are ignored.
	 */
	public static FirstLoad getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FirstLoad(context);
		}
		return mInstance;
	}

	private FirstLoad(Context context) {
		mContext = context;
		Setting st = new Setting(this.mContext);
		this.isAppFirstLoad = st.isAppFirstLoad();
		this.mcurrentKeyFirstLoadStatus = new HashSet<String>();
	}

	public boolean check(String key) {
		if (key == null)
			return false;
		if ((!this.isAppFirstLoad) || (this.mcurrentKeyFirstLoadStatus.contains(key))) {
			return false;
		} else {
			this.mcurrentKeyFirstLoadStatus.add(key);
			return true;
		}
	}
}
