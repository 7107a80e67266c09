/*
 * Keeps one process-wide instance that hands out an app id. The id is a random UUID created on
 * first request and stored in its own preferences file, so later calls and later runs return the
 * same string.
 */
package com.ralnozo.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UniqueId {
	private final String PREFERENCENAME = "uniqueid";

	static private UniqueId mUniqueId;
	private Context mContext = null;

	private SharedPreferences mPreferences;

	private UniqueId(Context context) {
		mContext = context;

		mPreferences = mContext.getSharedPreferences(PREFERENCENAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's context is kept for the life of the instance, and contexts passed later
	 * are ignored.
	 */
	static public UniqueId getInstance(Context context) {
		if (mUniqueId == null) {
			mUniqueId = new UniqueId(context);
		}

		return mUniqueId;
	}


	public String getAppId() {
		String appid = mPreferences.getString("app_id", null);
		if (appid == null) {
			appid = UUID.randomUUID().toString();

			SharedPreferences.Editor editor = mPreferences
					.edit();
			editor.putString("app_id", appid);
			if (editor.commit()) {
			}
		}

		return appid;
	}
}
