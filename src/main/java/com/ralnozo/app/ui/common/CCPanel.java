/*
 * A FrameLayout that stacks a centred ProgressBar and a centred CCNetErrorView around a first
 * load: startFirstInitView shows the spinner and hides the error panel; endFirstInitView hides the
 * spinner and shows the error panel only on failure, with either the default text or a given
 * message.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class CCPanel extends FrameLayout {

	private ProgressBar loadingImage;
	private CCNetErrorView netErrorView;

	public CCPanel(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.initView();
	}

	public CCPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView();
	}

	public CCPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	}

	public CCPanel(Context context) {
		super(context);
		this.initView();
	}

	public void startFirstInitView() {
		this.loadingImage.setVisibility(View.VISIBLE);
		this.netErrorView.hide();
	}

	/**
	 * On success only the spinner is hidden; the error panel keeps whatever visibility it had.
	 */
	public void endFirstInitView(boolean isSuccess) {
		this.loadingImage.setVisibility(View.GONE);
		if (isSuccess == false) {
			this.netErrorView.show();
		}

	}

	public void endFirstInitView(boolean isSuccess, String errorMsg) {
		this.loadingImage.setVisibility(View.GONE);
		if (isSuccess == false) {
			this.netErrorView.show(errorMsg);
		}
	}

	public void setOnRefreshNetClickListener(View.OnClickListener listener) {
		this.netErrorView.setOnRefreshClickListener(listener);
	}

	private void initView() {
		this.loadingImage = new ProgressBar(this.getContext());
		// A ProgressBar is visible by default, so the spinner shows from construction until
		// endFirstInitView is called.
		this.loadingImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		this.netErrorView = new CCNetErrorView(this.getContext());
		this.netErrorView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Children are added in this order, so the error panel draws above the spinner.
		this.addView(this.loadingImage);
		this.addView(this.netErrorView);
	}
}
