/*
 * Full-size overlay holding two stacked layouts: a loading panel with a frame animation, and an
 * error panel with a message and an error code. The overlay starts hidden. showLoading and
 * showError each hide the other panel and make the overlay visible, and hide clears both panels.
 * The animation runs only while the loading panel is shown.
 */
package com.ralnozo.app.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.app.R;

public class LoaderView extends FrameLayout {

	private View mErrorView = null;
	private TextView mErrorTxt = null;
	private TextView mErrorCodeTxt = null;

	private View mLoadingView = null;
	private TextView mLoadingTxt = null;
	private AnimationDrawable mAnimationDrawable = null;
	
	public LoaderView(Context context) {
		super(context);
		initView(context);
	}

	public LoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LoaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LoaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}
	
	private void initView(Context context) {
		this.requestFocus();
		// A clickable overlay consumes touches, so views underneath cannot be tapped while it is
		// visible.
		this.setClickable(true);
		    
		// 加载失败
		mErrorView = View.inflate(context, R.layout.loading_error, null);
		addView(mErrorView);
		mErrorView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mErrorTxt = (TextView) mErrorView.findViewById(R.id.txt0);
		mErrorCodeTxt = (TextView) mErrorView.findViewById(R.id.txt1);
		
		// 加载中
		mLoadingView = View.inflate(context, R.layout.open_act_loading, null);
		addView(mLoadingView);
		mLoadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mLoadingTxt = (TextView) mLoadingView.findViewById(R.id.txt);
		
		ImageView imageView = (ImageView) mLoadingView.findViewById(R.id.imageView);
		// The image in open_act_loading must hold an animation-list drawable, or this cast throws
		// ClassCastException during construction.
		mAnimationDrawable = (AnimationDrawable) imageView.getDrawable();
		
		// Construction ends hidden, so nothing shows until showLoading or showError is called.
		hide();
	}
	
	/* 隐藏掉 */
	public void hide() {
		if (this.getVisibility() != View.GONE) {
			this.setVisibility(View.GONE);
		}
		// Both panels are reset, so the next show call displays only the panel it asks for.
		hideLoading();
		hideError();
	}
	
	/* 隐藏掉正在加载中 */
	private void hideLoading() {
		if (mAnimationDrawable.isRunning()) {
			mAnimationDrawable.stop();
		}
		if (mLoadingView.getVisibility() != View.GONE) {
			mLoadingView.setVisibility(View.GONE);
		}
	}
	
	/* 显示正在加载中 */
	public void showLoading(String msg) {
		showLoading();
		// The text is set after the panel is shown; the no-argument form keeps whatever text was
		// there before.
		mLoadingTxt.setText(msg);
	}
	
	/* 显示正在加载中 */
	public void showLoading() {
		hideError();
		if (this.getVisibility() != View.VISIBLE) {
			this.setVisibility(View.VISIBLE);
		}
		if (mLoadingView.getVisibility() != View.VISIBLE) {
			mLoadingView.setVisibility(View.VISIBLE);
		}
		if (!mAnimationDrawable.isRunning()) {
			mAnimationDrawable.start();
		}
	}
	
	/* 隐藏错误显示 */
	private void hideError() {
		if (mErrorView.getVisibility() != View.GONE) {
			mErrorView.setVisibility(View.GONE);
		}
	}
	
	/* 加载失败 */
	public void showError(int errorCode, String msg) {
		// The one-argument form writes code 0 first, and the real code then overwrites it.
		showError(msg);
		mErrorCodeTxt.setText("错误码：" + errorCode);
	}
	
	/* 加载失败 */
	public void showError(String msg) {
		showError();
		mErrorTxt.setText(msg);
		// Any code left from an earlier call is reset to 0 here.
		mErrorCodeTxt.setText("错误码：0");
	}
	
	/* 加载失败 */
	public void showError() {
		// Stops the animation as well as hiding the loading panel.
		hideLoading();
		if (this.getVisibility() != View.VISIBLE) {
			this.setVisibility(View.VISIBLE);
		}
		if (mErrorView.getVisibility() != View.VISIBLE) {
			mErrorView.setVisibility(View.VISIBLE);
		}
	}
}
