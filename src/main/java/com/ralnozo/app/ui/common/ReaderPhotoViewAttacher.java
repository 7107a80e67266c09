package com.ralnozo.app.ui.common;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The served PhotoViewAttacher (photoview 1.2.3) with setOutGestureDetector: the image's touch
 * events also go to the reader's detector, so taps still toggle the toolbar and turn pages.
 */
public class ReaderPhotoViewAttacher extends PhotoViewAttacher {
	private GestureDetector mOutGestureDetector = null;

	public ReaderPhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}

	public void setOutGestureDetector(GestureDetector detector) {
		mOutGestureDetector = detector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (mOutGestureDetector != null) {
			mOutGestureDetector.onTouchEvent(ev);
		}
		return super.onTouch(v, ev);
	}
}
