// Stand-in for the Youmi ad SDK's banners, which can't be had here: a banner is an empty, hidden
// View.
package net.youmi.android.normal.banner;

import android.content.Context;
import android.view.View;

public class BannerManager {

	private static BannerManager sInstance;

	public static synchronized BannerManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BannerManager();
		}
		return sInstance;
	}

	public View getBanner(Context context) {
		View banner = new View(context);
		banner.setVisibility(View.GONE);
		return banner;
	}
}
