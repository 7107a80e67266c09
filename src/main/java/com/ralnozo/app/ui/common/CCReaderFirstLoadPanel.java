/*
 * Overlays a first-load screen for the reader: a loading layout with back and error-report
 * buttons, plus a centered network error view stacked above it. Callers switch between them with
 * load() and finish(). Success leaves the error view hidden as load() set it, while failure shows
 * it, optionally with a message.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralnozo.app.R;

public class CCReaderFirstLoadPanel extends FrameLayout {
	private View loading;
	private CCNetErrorView netErrorView;

	public CCReaderFirstLoadPanel(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView();
	}

	public CCReaderFirstLoadPanel(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public CCReaderFirstLoadPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CCReaderFirstLoadPanel(Context context) {
		super(context);
		initView();
	}
	
	

	public void load() {
		loading.setVisibility(View.VISIBLE);
		netErrorView.hide();
	}

	public void finish(boolean isSuccess) {
		// INVISIBLE rather than GONE keeps the loading layout's space in the frame after loading
		// ends.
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
	
	
	public void setOnRefreshNetClickListener(OnClickListener l) {
		netErrorView.setOnRefreshClickListener(l);
	}
	
	public void setOnBackBtnOnClickListener(OnClickListener l) {
		// The back and report buttons are looked up inside the loading layout each time a listener
		// is set.
		ImageView backBtn = (ImageView) loading.findViewById(R.id.header_btn_back1);
		backBtn.setOnClickListener(l);
	}
	
	public void setOnBaocuoBtnOnClickListener(OnClickListener l) {
		Button error = (Button) loading.findViewById(R.id.topbar_error1);
		error.setOnClickListener(l);
	}

	private void initView() {
		loading = LayoutInflater.from(getContext()).inflate(
				R.layout.cc_reader_first_load, null);
		
		netErrorView = new CCNetErrorView(getContext());
		netErrorView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// Adding the error view second draws it above the loading layout in the frame.
		addView(loading);
		addView(netErrorView);

	}

}
