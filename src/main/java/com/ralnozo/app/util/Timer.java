/*
 * Runs a callback through a Handler, either every mTime milliseconds (one second by default) or
 * once after a given delay. Both start methods post the same Runnable, which reschedules itself
 * unless the one-shot flag is set. stop removes any pending post and clears the running flag.
 */
package com.ralnozo.app.util;

import android.os.Handler;

public class Timer {

	private static final int SECOND = 1000;

	public abstract static class TimerHandler {
		public abstract void onTimer();
	}

	private int mTime;
	private boolean mOneShot = false;

	private boolean mIsRuning;
	private TimerHandler mTask = null;
	private Handler mHandler;

	public Timer() {
		// The no-argument Handler binds to the calling thread's Looper, so a Timer must be built
		// on a thread that has one.
		mHandler = new Handler();

		mTime = SECOND;
		mIsRuning = false;

		mTask = null;
	}

	public Timer(int millisecond) {
		mHandler = new Handler();

		mTime = millisecond;
		mIsRuning = false;

		mTask = null;
	}

	public void start() {
		mIsRuning = true;
		mHandler.postDelayed(mRunnable, mTime);
	}

	/**
	 * Fires once after time ms. The flag is cleared when it fires, so a later start() repeats
	 * again.
	 */
	public void start(long time) {
		mOneShot = true;
		mIsRuning = true;
		mHandler.postDelayed(mRunnable, time);
	}

	public void stop() {
		mIsRuning = false;
		mHandler.removeCallbacks(mRunnable);
	}

	public void setTimerHandler(TimerHandler handler) {
		mTask = handler;
	}

	public void removeTimerHandler() {
		mTask = null;
	}

	public boolean isRuning() {
		return mIsRuning;
	}

	private Runnable mRunnable = new Runnable() {
		public void run() {
			// Reschedules before calling onTimer, so onTimer can call stop() to end the
			// repetition. A one-shot timer is no longer running once it fires.
			if (!mOneShot) {
				start();
			} else {
				mIsRuning = false;
			}

			mOneShot = false;
			if (mTask != null) {
				mTask.onTimer();
			}
		}
	};
}
