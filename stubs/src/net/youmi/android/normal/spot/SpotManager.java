// Stand-in for the Youmi ad SDK's spot/splash ads, which can't be had here: no ad is shown, and
// the listener hears so later on the main thread.
package net.youmi.android.normal.spot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpotManager {

	private static SpotManager sInstance;

	public static synchronized SpotManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SpotManager();
		}
		return sInstance;
	}

	public SplashView getSplashView(Context context) {
		return new SplashView(context);
	}

	public void showSplashSpotAds(Context context, SplashView splashView, final SpotDialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onShowFailed();
			}
		});
	}
}
