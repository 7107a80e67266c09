// Stand-in for the Youmi ad SDK's setup, which can't be had here: there is no ad service to
// register with, so init does nothing.
package net.youmi.android;

import android.content.Context;

public class AdManager {

	private static AdManager sInstance;

	public static synchronized AdManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdManager();
		}
		return sInstance;
	}

	public void init(String appId, String appSecret, boolean isTestModel, boolean isEnableYoumiLog) {
	}
}
