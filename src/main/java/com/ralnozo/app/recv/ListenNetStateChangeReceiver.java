package com.ralnozo.app.recv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnozo.app.util.NetWorkUtil;

/**
 * Registered by CCMainAct for wifi and connectivity changes. Passes each change on as the
 * broadcast "com.ralnozo.app.recv.networkStatus" (the reader's status bar listens for it), with
 * the current NetWorkUtil.getEnv value as the int extra "status".
 */
public class ListenNetStateChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent statusIntent = new Intent("com.ralnozo.app.recv.networkStatus");
		statusIntent.putExtra("status", NetWorkUtil.getEnv(context));
		context.sendBroadcast(statusIntent);
	}
}
