/*
 * ViewPager whose touch interception swallows IllegalArgumentException.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ReaderViewPager extends ViewPager {

	public ReaderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReaderViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			// When the parent's intercept throws IllegalArgumentException, the event counts as not
			// intercepted and false is returned.
			result = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
		} 
		return result;
	}
}
