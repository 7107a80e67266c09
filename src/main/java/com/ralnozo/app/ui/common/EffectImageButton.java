/*
 * An image view that behaves as a button with a pressed tint and can show an image fetched from a
 * URL. Touches go through a GestureDetector: a press darkens the drawable with a light-gray
 * multiply filter. A tap, long press, scroll, double tap or cancel removes the tint, and tap and
 * long press also fire the view's click and long-click. setImageUrl loads a bitmap asynchronously
 * and only applies it if the URL is still the current one when loading ends.
 */
package com.ralnozo.app.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralnozo.app.R;
import com.ralnozo.app.util.AppUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 按钮触摸效果
 */
public class EffectImageButton extends ImageView {

	private String mUrl = null;

	private GestureDetector mGestureDetector = null;

	public EffectImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public EffectImageButton(Context context) {
		super(context);
		initView(context);
	}

	public EffectImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public EffectImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	private void initView(Context context) {
		// The listener fields are assigned by their initializers before any constructor body runs,
		// so both are ready here.
		mGestureDetector = new GestureDetector(context, mGestureListener);
		this.setOnTouchListener(mTouchListener);
		this.setScaleType(ScaleType.FIT_XY);
	}

	private Drawable getViewDrawable() {
		Drawable drawable = this.getDrawable();
		if ( drawable == null ) {
			// Falls back to the background so the tint also works for views that only set a
			// background.
			drawable = this.getBackground();
		}
		return drawable;
	}

	public void setClickFilter() {
		Drawable drawable = getViewDrawable();
		if ( drawable != null ) {
			drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
		}
	}

	public void clearClickFilter() {
		Drawable drawable = getViewDrawable();
		if ( drawable != null ) {
			drawable.clearColorFilter();
		}
	}

	/**
	 * 设置其他的touch传递监听器
	 * 
	 * @param view
	 */
	public void setOtherTouchListener(View view) {
		if ( view != null ) {
			// Touches on that view then drive this button's tint, click and long-click, since the
			// same listener and detector are shared.
			view.setOnTouchListener(mTouchListener);
		}
	}

	/**
	 * 设置图片Url
	 * 
	 * @param url
	 */
	public void setImageUrl(String url) {
		if ( url != null && !url.isEmpty() ) {
			// A case-insensitive match with the current URL skips the reload; null or empty clears
			// the URL and the image.
			if ( mUrl != null && mUrl.equalsIgnoreCase(url) ) {
				return;
			}
			mUrl = url;
			ImageLoader.getInstance().loadImage(url, AppUtil.getCommonUILoptions(), new ImageLoadingListener());
		} else {
			mUrl = null;
			setImageBitmap(null);
		}
	}

	private class ImageLoadingListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// the url may have been cleared or changed while loading
			if ( imageUri != null && imageUri.equals(mUrl) ) {
				setImageResource(R.drawable.default_thumb);
			}
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			setImageResource(R.drawable.default_thumb);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// the url may have been cleared or changed while loading
			if ( imageUri != null && imageUri.equals(mUrl) ) {
				if ( loadedImage != null ) {
					setImageBitmap(loadedImage);
				} else {
					setImageResource(R.drawable.default_thumb);
				}
			}
		}
	};

	private OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The detector reports no callback for a cancelled gesture, so the tint is cleared
			// here by hand.
			if ( event.getActionMasked() == MotionEvent.ACTION_CANCEL ) {
				clearClickFilter();
			}
			return mGestureDetector.onTouchEvent(event);
		}
	};

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			setClickFilter();
			// Returning true from onDown makes the detector claim the touch, so the view keeps
			// receiving the rest of the gesture.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			clearClickFilter();
			// performClick lets normal OnClickListeners run even though this touch listener
			// consumes the events.
			performClick();
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			clearClickFilter();
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			clearClickFilter();
			performLongClick();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			clearClickFilter();
			return false;
		}
	};
}
