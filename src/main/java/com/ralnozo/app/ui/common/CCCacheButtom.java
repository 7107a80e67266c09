/*
 * A LinearLayout that wraps an inflated layout pairing a ProgressWheel with an icon; callers swap
 * the icon and drive the wheel through setProgress, which clamps its value before forwarding it.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnozo.app.R;

public class CCCacheButtom extends LinearLayout {
	private ProgressWheel mProgressWheel;
	private ImageView mIcon;

	public CCCacheButtom(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.initView();
	}

	public CCCacheButtom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView();
	}

	public CCCacheButtom(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	}

	public CCCacheButtom(Context context) {
		super(context);
		this.initView();
	}

	private void initView() {
		// The layout is inflated with a null parent, so its root's XML layout params are not
		// applied; it is then added as this layout's child.
		View view = LayoutInflater.from(this.getContext()).inflate(R.layout.cc_cache_buttom, null);
		this.addView(view);

		this.mProgressWheel = (ProgressWheel) view.findViewById(R.id.charpter_cache_btn);
		this.mIcon = (ImageView) view.findViewById(R.id.charpter_cache_icon);
	}

	public void setIcon(int resId) {
		mIcon.setImageResource(resId);
	}

	public void setProgress(int progress) {
		// The accepted range is 0 to 360, so 400 becomes 360 and -5 becomes 0.
		if (progress > 360) {
			progress = 360;
		}
		if (progress < 0) {
			progress = 0;
		}
		mProgressWheel.setProgress(progress);
	}
}
