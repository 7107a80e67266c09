// Stand-in for the Baidu ad SDK's splash callback, which can't be had here.
package com.baidu.mobads;

public interface SplashAdListener {

	void onAdPresent();

	void onAdFailed(String reason);

	void onAdDismissed();

	void onAdClick();
}
