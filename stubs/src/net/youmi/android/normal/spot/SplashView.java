// Stand-in for the Youmi ad SDK's splash holder, which can't be had here: it holds an empty,
// hidden View in place of the ad.
package net.youmi.android.normal.spot;

import android.content.Context;
import android.view.View;

public class SplashView {

	private final View mView;

	SplashView(Context context) {
		mView = new View(context);
		mView.setVisibility(View.GONE);
	}

	public void setShowReciprocal(boolean show) {
	}

	public View getSplashView() {
		return mView;
	}
}
