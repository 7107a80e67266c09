/*
 * Extends a list view so its children can be pinch-zoomed or double-tap-zoomed between 1x and 3x.
 * Touch events go first to the list's own handling, then to a scale detector and a gesture
 * detector. Their listeners update the shared scale factor, focus point and origin fields, then
 * call invalidate. dispatchDraw draws the children through a canvas scaled by that factor from the
 * top-left corner. onTouchEvent also tracks the active pointer, the last motion position and a
 * velocity tracker, and stops the overscroller when a new touch lands.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.OverScroller;

import com.ralnozo.app.util.L;

public class ZoomListView extends ListView {
	public static int OPT_MODE_SCALE = 1;
	public static int OPT_MODE_MOVE = 2;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector gestureDetector;
	/**
	 * Zoom level shared by both detectors and dispatchDraw, kept between 1 and 3.
	 */
	private float mScaleFactor = 1.f;
	private float mLastTouchX;
	private float mLastTouchY;
	private float mPosX;
	private float mPosY;
	private boolean isPagerEnabled;

	private int mActivePointerId = INVALID_POINTER_ID;

	private int listWidth = 0;
	private int listHeight = 0;

	/**
	 * Screen point the last pinch or double tap centred on; the origin offset is derived from it.
	 */
	private float xScaleFocus = 0;
	private float yScaleFocus = 0;

	// origin point!
	private float current_src_x = 0;
	private float current_src_y = 0;

	// touch and scale mode for zoom listview
	private int opt_mode = OPT_MODE_MOVE;
	
	/**
	 * True only between a pinch step and the end of that pinch.
	 */
	private boolean isScale =false;

	public ZoomListView(Context context) {
		super(context);
		init();
	}

	public ZoomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public ZoomListView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		mScaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleListener());
		gestureDetector = new GestureDetector(new SimpleGestureListener());
		mScroller = new OverScroller(getContext());

		WindowManager winManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);

		// Below API 13 the display size comes from getHeight/getWidth; from API 13 on it is read
		// through getSize into a Point.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenHeight = winManager.getDefaultDisplay().getHeight();
			screenWidth = winManager.getDefaultDisplay().getWidth();
		} else {
			Point size = new Point();
			winManager.getDefaultDisplay().getSize(size);
			screenHeight = size.y;
			screenWidth = size.x;
		}

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Scaling pivots on the canvas origin, so at factor 2 a child at (50, 80) is drawn at
		// (100, 160); restore undoes the scale before the logging that follows.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(mScaleFactor, mScaleFactor);

		super.dispatchDraw(canvas); // dispatchDraw方法中 draw child

		canvas.restore();

		int cnt = getChildCount();
		for (int i = 0; i < cnt; i++) {
			View view = getChildAt(i);
			L.i("cc", "child height: " + view.getHeight() + ", "
					+ view.getMeasuredHeight());
		}

		L.i("cc", "listheight: " + getChildCount());

	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		private int mFirstLeft;
		private int mFirstTop;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			xScaleFocus = detector.getFocusX();
			yScaleFocus = detector.getFocusY();
			
			// The first visible child's position at pinch start is the base that onScale offsets
			// from.
			View child = getChildAt(0);
			if (child != null) {
				mFirstTop = child.getTop();
				mFirstLeft = child.getLeft();
			}

			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			opt_mode = OPT_MODE_SCALE;

			isScale =true;
			// Factors multiply across scale steps and are then clamped: 2.5 times a step of 1.5
			// gives 3.75, which is cut to 3, and a shrink below 1 returns to 1.
			mScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(1.f, Math.min(mScaleFactor, 3.f));
			mLastTouchX = detector.getFocusX();
			mLastTouchY = detector.getFocusY();

			int src_x = 0;
			int src_y = 0;
			
			View child = getChildAt(0);
			if (child != null) {
				src_y = child.getTop();
				src_x = child.getLeft();
			}


			L.i("cc", "src_x = " + src_x + ", src_y = " + src_y + ", x: "
					+ mFirstLeft + ", y: " + mFirstTop);
			
			// Scaling about the origin moves the focus by focus*(factor-1). With focus x 100 at
			// factor 2 that is 100, so the origin becomes the starting left minus 100.
			float src_offset_x =xScaleFocus*mScaleFactor - xScaleFocus;
			float src_offset_y =yScaleFocus*mScaleFactor - yScaleFocus;
			
			L.i("cc", "src: x: " + mFirstLeft + ", y: " + mFirstTop);
			current_src_x =mFirstLeft - src_offset_x;
			current_src_y =mFirstTop - src_offset_y;

			invalidate();
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			isScale =false;
		}

	}

	private class SimpleGestureListener
			extends
				GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			L.i("cc", "onFling");

			// A fling switches the mode back to moving, and the default handling's result is still
			// returned.
			opt_mode = OPT_MODE_MOVE;

			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			// Each double tap doubles the factor up to the 3x cap: 1, then 2, then 3.
			mScaleFactor = Math.min(mScaleFactor * 2, 3.f);
			xScaleFocus = e.getX();
			yScaleFocus = e.getY();
			
			int src_x = 0;
			int src_y = 0;
			View child = getChildAt(0);
			if (child != null) {
				src_y = child.getTop();
				src_x = child.getLeft();
			}

			// Unlike a pinch, the double-tap origin is the raw offset, not subtracted from the
			// first child's position: a tap at x 200 at factor 2 gives 200.
			float src_offset_x =xScaleFocus*mScaleFactor - xScaleFocus;
			float src_offset_y =yScaleFocus*mScaleFactor - yScaleFocus;
			
			current_src_x =src_offset_x;
			current_src_y =src_offset_y;
			
			invalidate();
			return true;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The list's own scrolling runs first, then the pinch and gesture detectors see every event.
		super.onTouchEvent(ev);
		mScaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);

		// copy fed to the velocity tracker, recycled below
		MotionEvent vtev = MotionEvent.obtain(ev);
		final int action = ev.getAction();
		final int sx = (int) ev.getX(), sy = (int) ev.getY();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN :
				// With no children the down event is refused, so the rest of that gesture is not
				// delivered to this view.
				if (getChildCount() == 0) {
					return false;
				}


				initOrResetVelocityTracker();

				/*
				 * If being flinged and user touches, stop the fling. isFinished
				 * will be false if being flinged.
				 */
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}

				// Remember where the motion event started
				mLastMotionX = sx;
				mLastMotionY = sy;
				mActivePointerId = ev.getPointerId(0);

				break;

			case MotionEvent.ACTION_UP :
				if (!isScale) {
				}
				break;

			case MotionEvent.ACTION_MOVE :
				final int activePointerIndex = ev
						.findPointerIndex(mActivePointerId);
				// The tracked pointer may be absent from this event, in which case the move is
				// skipped.
				if (activePointerIndex == -1) {
					break;
				}

				final int y = (int) ev.getY(activePointerIndex);
				final int x = (int) ev.getX(activePointerIndex);
				// Deltas are previous minus current, so a finger moving up 10 pixels gives deltaY
				// 10.
				int deltaY = mLastMotionY - y;
				int deltaX = mLastMotionX - x;
				mLastMotionY = y;
				mLastMotionX = x;

				if (!isScale) {
				}
				break;

			case MotionEvent.ACTION_CANCEL :
				break;
		}

		// The tracker exists only after a down event on a non-empty list, so events before that
		// are not recorded.
		if (mVelocityTracker != null) {
			mVelocityTracker.addMovement(vtev);
		}
		vtev.recycle();
		// Any event that gets past the down check is reported as consumed.
		return true;
	}

	// < Scroll Function >
	// ===========================================

	private int screenHeight;
	private int screenWidth;

	private static final int INVALID_POINTER_ID = -1;

	private int mLastMotionX;
	private int mLastMotionY;

	private VelocityTracker mVelocityTracker;

	private OverScroller mScroller;

	/**
	 * Creates the velocity tracker, or clears it if it already exists.
	 */
	private void initOrResetVelocityTracker() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
	}

	private int getScrollXRange() {
		int scrollRange = 0;
		if (getChildCount() > 0) { // zoom
			View child = getChildAt(0);
			// The horizontal range is how far the scaled first child's width exceeds the list's
			// inner width, and it is never negative. A width of 500 at factor 2 in a 600-wide list
			// with no padding gives 400; with no children the range is 0.
			scrollRange = (int) (Math.max(0, child.getWidth() * mScaleFactor
					- (getWidth() - getPaddingLeft() - getPaddingRight())));
		}

		return scrollRange;
	}
	// ===========================================
	// < /Scroll Function >

}
