/*
 * Overlays the states of one reader page: a loading layout that shows a chapter number, a centered
 * network error view and a centered end-of-reading view, stacked in that order. load() shows
 * loading and hides both others. finish() ends loading and shows the error view only on failure,
 * and finishLastCharpter() replaces everything with the end-of-reading view. Each panel builds its
 * own CCReadFinishView, which sends its recommendation request and adds its banner when
 * constructed, even if the panel never reaches the end.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnozo.app.R;

public class CCReaderPanel extends FrameLayout {
	private View loading;
	private CCNetErrorView netErrorView;
	private CCReadFinishView mReadFinishView;
	private TextView charpterNo;
	
	private CCReaderPanel me;
	private GestureDetector detector;

	public CCReaderPanel(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView();
	}

	public CCReaderPanel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public CCReaderPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CCReaderPanel(Context context) {
		super(context);
		initView();
	}

	public void setCheckTask4Image(String url, String refer) {
		netErrorView.setCheckTask4Image(url, refer);
	}

	public void load() {
		loading.setVisibility(View.VISIBLE);
		netErrorView.hide();
		mReadFinishView.hide();
	}

	public void finish(boolean isSuccess) {
		// INVISIBLE here keeps the loading layout's space, unlike finishLastCharpter, which
		// removes it with GONE.
		loading.setVisibility(View.INVISIBLE);
		if (!isSuccess) {
			netErrorView.show();
		}
	}
	
	public void finish(boolean isSuccess, String errorMsg) {
		loading.setVisibility(View.INVISIBLE);
		if (!isSuccess) {
			netErrorView.show(errorMsg);
		}
	}

	public void finishLastCharpter() {
		loading.setVisibility(View.GONE);
		netErrorView.hide();
		mReadFinishView.show();
	}

	public void setOnRefreshNetClickListener(OnClickListener l) {
		netErrorView.setOnRefreshClickListener(l);
	}
	
	public void setSid(int sid) {
		// The number is written as plain decimal text, e.g. sid 12 shows 12.
		charpterNo.setText(String.valueOf(sid));
	}

	private void initView() {
		loading = LayoutInflater.from(getContext()).inflate(
				R.layout.cc_reader_load, null);
		charpterNo = (TextView) loading.findViewById(R.id.charpterno);
		me = this;

		netErrorView = new CCNetErrorView(getContext());
		netErrorView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		mReadFinishView = new CCReadFinishView(getContext());
		mReadFinishView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// Later children draw on top, so the end-of-reading view covers the other two when shown.
		addView(loading);
		addView(netErrorView);
		addView(mReadFinishView);

	}

}
