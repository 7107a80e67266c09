// Stand-in for the Youmi ad SDK's spot ad callback, which can't be had here.
package net.youmi.android.normal.spot;

public interface SpotDialogListener {

	void onShowSuccess();

	void onShowFailed();

	void onSpotClosed();

	void onSpotClick(boolean isWebPage);
}
