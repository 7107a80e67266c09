/*
 * Reports network use as analytics events, one every five seconds while running. netWork chooses
 * the event id from the network type (1 mobile, 2 wifi, any other value none) and reports once at
 * once. start schedules the runnable after five seconds. The runnable clears the running flag,
 * reschedules itself through start and reports again, so events repeat until stop removes the
 * pending callback.
 */
package com.ralnozo.app.util;

import android.content.Context;
import android.os.Handler;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class CountNetWorkUse {
	private String mEventId = null;
	private boolean mIsRuning = false;
	private Context mContext = null;

	private Handler mHandler = new Handler();

	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// Cleared first so that start accepts the reschedule.
			mIsRuning = false;
			start();
			count();
		}
	};

	public void netWork(Context context, int networkType) {
		if (networkType == 1) {
			mEventId = "mobile_uses";
		} else if (networkType == 2) {
			mEventId = "wifi_uses";
		} else {
			mEventId = "none_uses";
		}

		mContext = context;

		count();
	}

	private void count() {
		// Until netWork has been called, ticks send nothing.
		if (mEventId == null || mContext == null)
			return;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("second", "use");
		MobclickAgent.onEventValue(mContext, mEventId, map, 5);
	}

	public void start() {
		if (!mIsRuning) {
			mIsRuning = true;
			mHandler.postDelayed(mRunnable, 1000 * 5);
		}
	}

	public void stop() {
		mIsRuning = false;
		mHandler.removeCallbacks(mRunnable);
	}

}
