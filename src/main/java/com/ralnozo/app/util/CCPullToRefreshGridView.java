package com.ralnozo.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/**
 * Pull-to-refresh grid that also reports move gestures and arrival near the end of the content.
 */
public class CCPullToRefreshGridView extends PullToRefreshGridView {

	public interface OnScrollListener {
		public void onScroll(View view);
		public void onScrollToEnd(View view);
		
	}
	private OnScrollListener scrollListener = null;
	public CCPullToRefreshGridView(Context context) {
		super(context);
	}

	public CCPullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CCPullToRefreshGridView(Context context, PullToRefreshBase.Mode mode) {
		super(context, mode);
	}

	public CCPullToRefreshGridView(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.AnimationStyle style) {
		super(context, mode, style);
	}

	/**
	 * Replaces any touch listener already set on the inner grid. The listener must not be null,
	 * because every move calls it.
	 */
	public void setOnScroll(OnScrollListener listener){
		this.scrollListener = listener;
		this.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			// Starts false, so a gesture that begins inside the end band reports nothing until the
			// user first moves out of it.
			private boolean firstIn = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					scrollListener.onScroll(v);
					int height = v.getHeight();
					// "Near the end" means within a third of the view height. For example, a 900px
					// view gives a 300px band.
					int offset = height / 3;
					AbsListView grid = (AbsListView) v;
					View child = grid.getChildAt(grid.getChildCount() - 1);
					if(child!=null){
						// The grid scrolls its children, not itself: once the last item is shown, the
						// bottom of the last child is the end of the content; until then it is far away.
						int contentHeight = grid.getLastVisiblePosition() == grid.getCount() - 1 ? child.getBottom() : Integer.MAX_VALUE;
						int last = contentHeight-height;
						// report reaching the end only once until the user scrolls away again
						if(last<offset){
							if(firstIn){
								scrollListener.onScrollToEnd(v);
							}
							firstIn = false;
						}else{
							firstIn = true;
						}
					}
				}
				// Returning false passes the event on to the grid, so normal scrolling still
				// happens.
				return false;
			}
		});
	}
}
