/*
 * Wraps one ProgressDialog that is built on the first show and reused afterwards, with an optional
 * ten-second auto-hide.
 */
package com.ralnozo.app.ui.common;

import android.app.ProgressDialog;
import android.content.Context;

import com.ralnozo.app.util.Timer;

public class LoaderDialog {

	private static final int OUT_TIME = 1000 * 10;// 10 秒超时

	private Timer mTimer = null;
	private ProgressDialog mLoadingDialog = null;
	private Context mContext = null;

	public LoaderDialog(Context context) {
		mContext = context;
	}

	public void show(int msg) {
		show(msg, false);
	}

	public void show(int msg, boolean autoHide) {
		show(mContext.getString(msg), autoHide);
	}

	public void show(String msg) {
		show(msg, false);
	}

	public void show(String msg, boolean autoHide) {
		// Hiding first also stops any running timer, so a show without autoHide cancels an earlier
		// timed one, and a new timed show restarts the full ten seconds.
		hide();

		if (mLoadingDialog == null) {
			mLoadingDialog = ProgressDialog.show(mContext, "", msg, true);
		} else {
			mLoadingDialog.setMessage(msg);
			if (!mLoadingDialog.isShowing()) {
				mLoadingDialog.show();
			}
		}
		if (autoHide) {
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.setTimerHandler(mTimerHandler);
			}
			mTimer.start(OUT_TIME);
		}
	}

	public void hide() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if (mTimer != null) {
			mTimer.stop();
		}
	}

	private Timer.TimerHandler mTimerHandler = new Timer.TimerHandler() {

		@Override
		public void onTimer() {
			// Runs when the timer started by a show with autoHide fires; it ends the timer and
			// dismisses the dialog.
			mTimer.stop();
			hide();
		}
	};
}
