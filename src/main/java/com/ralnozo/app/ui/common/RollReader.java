/*
 * Shows a vertically scrolling, zoomable strip of page views taken from at most two neighbouring
 * adapters, keeping only pages near the visible area inside one vertical LinearLayout.
 * fillCharpterView does the bookkeeping: it runs after every scroll change and whenever adapters
 * or positions are set. It reports the page at the top edge, adds one neighbouring page through
 * addCharpterView, and moves pages far off screen onto an idle stack for reuse. Touch events feed
 * a pinch detector, a tap detector and the view's own drag and fling handling. Drags, flings, page
 * turns and zoom steps are all clamped by checkBoundAndScrollBy. Layout heights are kept unscaled
 * and multiplied by mScaleFactor whenever they are compared with scroll offsets, matching the
 * scaling applied in dispatchDraw.
 */
package com.ralnozo.app.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.ralnozo.app.R;
import com.ralnozo.app.util.L;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

public class RollReader extends FrameLayout
{
	
	/**
	 * Zoom factor applied to child drawing and to every height comparison; pinch keeps it within 1
	 * to 3, and a double tap animates it between 1 and 2.
	 */
	private float mScaleFactor = 1.f;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Id of the pointer whose movement drives drags and whose velocity drives flings; it is set
	 * from the first pointer on ACTION_DOWN.
	 */
	private int mActivePointerId = INVALID_POINTER;
	
	private int mMaximumVelocity, mMinimumVelocity;
	private OverScroller mScroller;
	/**
	 * Runs the animated zoom that a double tap starts, with its steps applied through mHandler.
	 */
	private ScalePedometer mScalePedometer;
	private VelocityTracker mVelocityTracker;

	/**
	 * The only direct child of this layout, so getChildAt(0) in onMeasure and getScrollXRange
	 * refers to it; it holds the optional header, then the pages, then the optional footer.
	 */
	private LinearLayout mCharpterContainer;
	/**
	 * Page views removed by fillCharpterView wait here until addCharpterView hands one to an
	 * adapter as its convertView.
	 */
	private Stack<View> idleViews;
	
	private OnTabListener mOnTabListener; 
	private View mHeaderView;
	private View mFooterView;
	/**
	 * These flags mean the header is really child 0 and the footer really the last child, which
	 * shifts every page index in the container.
	 */
	private boolean isSetHeader;
	private boolean isSetFooter;
	/**
	 * setAdapter keeps at most two entries; addCharpterView moves to the next or previous entry
	 * when a position runs past either end of its adapter.
	 */
	private LinkedList<RollReaderAdapter> mAdapterList;  // 用于存储相邻的图片加载器

	private static final int INVALID_POINTER = -1;
	
	private int mLastMotionX, mLastMotionY;
	/**
	 * Scroll position from which OverScroller coordinates are turned into deltas in onDraw; it is
	 * reset before each fling or page turn.
	 */
	private int mLastScrollX, mLastScrollY;
	
	private GestureDetector mGestureDetector;
	private RollReaderOnChangePageListener mOnChangePageListener;
	private OnReachListener mOnReachListener;
	/**
	 * Page views currently in the container, in display order and without header or footer, so its
	 * first and last items are the pages that can be dropped.
	 */
	private LinkedList<View> usesViews;
	/**
	 * Holds the key of each page in the container, so fillCharpterView does not add a page that is
	 * already present.
	 */
	private HashSet<String> holdPositions;
	/**
	 * True while a pinch or double-tap zoom is running; drag, fling and page recycling are skipped
	 * while it is set.
	 */
	private boolean isScale = false;
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	/**
	 * Every constructor ends in initView, so the detectors, scroller and container exist before
	 * any adapter is set.
	 */
	public RollReader(Context context)
	{
		super(context);
		initView();
	}

	public RollReader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}
	
	public RollReader(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RollReader(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		initView();
	}
	
	/**
	 * 功能		初始化View
	 * 		1.用于执行控件相关的初始化操作
	 * 
	 */
	private void initView()
	{
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		mGestureDetector = new GestureDetector(getContext(), new GestureDetectorListener());
		mScroller = new OverScroller(getContext());
		
		mScalePedometer = new ScalePedometer();
		
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		// Without this onDraw would not run, and onDraw is where fling and page-turn scroller
		// progress gets applied.
		setWillNotDraw(false);
		
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// Lower threshold and upper cap for the fling velocity computed on ACTION_UP.
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		
		mHeaderView = null;
		mFooterView = null;
		isSetHeader = false;
		isSetFooter = false;
		mAdapterList = new LinkedList<RollReaderAdapter>();
		mCharpterContainer = new LinearLayout(this.getContext());
		
		// Width matches this view and height wraps the pages; onMeasure then measures it with an
		// unbounded height so it can grow taller than the screen.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		mCharpterContainer.setOrientation(LinearLayout.VERTICAL);
		mCharpterContainer.setLayoutParams(lp);
		mCharpterContainer.setBackgroundResource(R.color.cc_reader_image_bg);
        addView(mCharpterContainer);
        
        idleViews = new Stack<View>();  // 回收利用
        mCharpterContainer.removeAllViews();
        usesViews = new LinkedList<View>();
        
        holdPositions = new HashSet<String>();
	}
	
	/**
	 * 功能		向第一位添加view
	 * @param view
	 * 				要增加的view
	 */
	private void addViewToFirst(View view)
	{
		view.setVisibility(View.VISIBLE);
		usesViews.addFirst(view);
		// With a header present, the new page goes to index 1 so the header stays at child 0.
		if (!isSetHeader)
		{
			mCharpterContainer.addView(view, 0);
		}
		else
		{
			mCharpterContainer.addView(view, 1);
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		// Scrolls down by the new page's scaled height so content already on screen does not jump;
		// a 400 px page with 10 px top and bottom margins at factor 1.5 shifts by 630. This relies
		// on a fixed lp.height, as all height sums here do.
		float height = (lp.height + lp.bottomMargin + lp.topMargin) * mScaleFactor;
		
		scrollBy(0, (int) height);
	}
	
	/**
	 * 功能		向末尾添加view
	 * @param view
	 * 				要添加的view
	 */
	private void addViewToLast(View view)
	{
		view.setVisibility(View.VISIBLE);
		usesViews.addLast(view);
		// With a footer present, the page is inserted just before it so the footer stays last.
		if (!isSetFooter)
		{
			mCharpterContainer.addView(view);
		}
		else
		{
			mCharpterContainer.addView(view, mCharpterContainer.getChildCount() - 1);
		}
	}
	
	/**
	 * 功能		设置当前显示的位置
	 * @param adapterId
	 * 				用于标识当前adapter的Id
	 * @param position
	 * 				目标位置
	 */
	public void setCurrentPosition(int adapterId, int position)
	{
		RollReaderAdapter adapter = getAdapter(adapterId);
		// An id that is not in mAdapterList leaves everything unchanged.
		if (adapter != null)
		{
			// Clamps the position into 0..getCount(); with 10 pages, 15 becomes 10 and -3 becomes
			// 0.
			position = Math.max(0, Math.min(position, adapter.getCount()));
			// Drops every child and all bookkeeping, including the header and footer flags, so
			// both are added again below.
			mCharpterContainer.removeAllViews();
			usesViews = new LinkedList<View>();
			holdPositions = new HashSet<String>();
			isSetHeader = false;
			isSetFooter = false;
			
			int cnt = adapter.getCount();
			if (cnt != 0)
			{
				// Resets to the top before re-adding the header, because setHeaderToContainer
				// scrolls by the header height as far as the bounds allow.
				scrollTo(0, 0);
				setHeaderToContainer();
				setFooterToContainer();
				// A start position makes fillCharpterView add that page first.
				fillCharpterView(adapterId, position);
				
				if (mOnChangePageListener != null)
				{
					mOnChangePageListener.triggerChangePage(adapter, position);
				}
			}
		}
	}
	
	/**
	 * 功能		当view区域高度发生改变时，将触发这个方法
	 * @param adapterId
	 * 				adapter的Id
	 */
	public void notifyCharpterViewHeightChange(int adapterId, int position, int changeHeight, int oldHeight)
	{
		/**
		 * 如果不存在此view则，不执行
		 */
		if (!containAdapterPosition(adapterId, position))
		{
			// Only a page that is currently in the container can shift the content.
			return ;
		}
		
		int cnt = mCharpterContainer.getChildCount();
		int contentHeight = 0;
		
		// Adds up the unscaled heights of the children above the changed page, using the tags set
		// in addCharpterView.
		for (int i = 0; i < cnt; i++)
		{
			View view = mCharpterContainer.getChildAt(i);
			
			int bindPosition;
			// Header and footer get -1, so they never match a page position.
			if ((isSetHeader && i == 0) || (isSetFooter && i == cnt - 1))
			{
				bindPosition = -1;
			}
			else
			{
				bindPosition = ((Integer) view.getTag(R.id.positionKey)).intValue();
				// A page of another chapter at the same position is not the one that changed.
				if (((Integer) view.getTag(R.id.adapterId)).intValue() != adapterId)
				{
					bindPosition = -1;
				}
			}
			if (position != bindPosition)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
				contentHeight += lp.height + lp.topMargin + lp.bottomMargin;
			}
			else
			{
				// changeHeight acts as the new height: if the page's scaled bottom, measured from
				// the scroll top, is less than that, the view scrolls by the scaled growth.
				// Example: 1000 px above, new 500, old 300, factor 1, scrollY 1400 gives 100 <
				// 500, so it scrolls by 200.
				if ((int) ((contentHeight + changeHeight) * mScaleFactor - getScrollY()) < changeHeight)
				{
					checkBoundAndScrollBy(0, (int) ((changeHeight - oldHeight) * mScaleFactor));
				}
				break;
			}
		}
		
		// Heights changed, so pages may need adding or recycling.
		fillCharpterView(-1, -1);
	}
	
	public void setOrientation(int orientation)
	{
		// Read only by turnDownPage to choose the step size.
		mOrientation = orientation;
	}
	
	/**
	 * 功能		追加图片加载器
	 * @param adapter
	 * 				要追加的图片加载器
	 * @param isNext
	 * 				true:追加到下一理集
	 * 				false:追加到上一里集
	 * @param initPosition
	 * 				初始化第几幅图片
	 */
	public void setAdapter(RollReaderAdapter adapter, boolean isNext, int initPosition)
	{
		// Null adapters and adapters with no items are ignored.
		if (adapter != null && adapter.getCount() != 0)
		{
			if (isNext)
			{
				mAdapterList.addLast(adapter);
				// Adding a third adapter drops the one at the far end. The remaining first adapter
				// gets its reach-top flag set again, so addCharpterView can report onReachTop for
				// it once more.
				if (mAdapterList.size() == 3)
				{
					mAdapterList.removeFirst();
					mAdapterList.getFirst().setFirstReachTop(true);
				}
			}
			else
			{
				mAdapterList.addFirst(adapter);
				if (mAdapterList.size() == 3)
				{
					// Mirror case: the farthest next adapter is dropped and the new last one is
					// re-armed for onReachBottom.
					mAdapterList.removeLast();
					mAdapterList.getLast().setFirstReachBottom(true);
				}
			}

			L.i("cc", "mAdapterList: " + mAdapterList.size());
			/**
			 * 这种是当触发了首次进入
			 */
			if (usesViews.isEmpty())
			{
				// No page views yet means first load: report the page, place header and footer,
				// then fill starting at initPosition.
				if (mOnChangePageListener != null)
				{
					mOnChangePageListener.triggerChangePage(adapter, initPosition);
				}
				setHeaderToContainer();
				setFooterToContainer();
				fillCharpterView(adapter.getId(), initPosition);
			}
			/**
			 * 这种是触发向下追加滚动的情况
			 */
			else
			{
				// Pages are already shown, so a refill is enough to pull in a page from the new
				// adapter when an edge of the content is in reach.
				fillCharpterView(-1, -1);
			}
		}
	}
	
	/**
	 * 功能 	获取指定id的adapter
	 * @param adapterId
	 * 				adapterId
	 * @return
	 */
	public RollReaderAdapter getAdapter(int adapterId)
	{
		// Linear search returning the first match, or null if no adapter has that id.
		RollReaderAdapter resultAdapter = null;
		
		for (RollReaderAdapter adapter : mAdapterList)
		{
			if (adapter.getId() == adapterId)
			{
				resultAdapter = adapter;
				break;
			}
		}
		
		return resultAdapter;
	}
	
	/**
	 * 功能		添加指定图片的view,超出当前adapter范围时转到相邻的adapter
	 * @param adapterId
	 * 				adapterId
	 * @param position
	 * 				要加载第几个图片
	 */
	public void addCharpterView(int adapterId, int position, boolean isInsertToTop)
	{
		L.i("cc", "add position: " + adapterId + ", " + position);
		int index = -1;
		int cnt;
		RollReaderAdapter destAdapter = null;
		
		// index ends as the list index of the matching adapter, which the overflow branches step
		// from.
		Iterator<RollReaderAdapter> it = mAdapterList.iterator();
		
		while (it.hasNext())
		{
			RollReaderAdapter adapter = it.next();
			index++;
			if (adapter.getId() == adapterId)
			{
				destAdapter = adapter;
				break;
			}
		}
		
		if (destAdapter == null)
		{
			L.i("cc", "addCharpterView adapter == null");
			return ;
		}
		
		cnt = destAdapter.getCount();
		
		// A position past the last page moves to page 0 of the next adapter in the list.
		if (position > cnt - 1)
		{
			// 如果超过最后一章
			index += 1;
			// When there is no next adapter, get throws before destAdapter is reassigned, so the
			// reach callback receives the original adapter; clearing its flag limits the callback
			// to once until setAdapter sets the flag again.
			try
			{
				position = 0;
				destAdapter = mAdapterList.get(index);
			}
			catch (IndexOutOfBoundsException e)
			{
				if (mOnReachListener != null && destAdapter.isFirstReachBottom())
				{
					destAdapter.setFirstReachBottom(false);
					mOnReachListener.onReachBottom(destAdapter);
				}
				return ;
			}
		}
		else if (position < 0)
		{
			// 如果超过第一章
			index -= 1;
			// A negative position moves to the last page of the previous adapter; index -1 throws
			// the same exception, which reports onReachTop instead.
			try
			{				
				destAdapter = mAdapterList.get(index);
				position = destAdapter.getCount() - 1;
			}
			catch (IndexOutOfBoundsException e)
			{
				if (mOnReachListener != null && destAdapter.isFirstReachTop())
				{
					destAdapter.setFirstReachTop(false);
					mOnReachListener.onReachTop(destAdapter);
				}
				return ;
			}
		}
		
		View view = null;
		
		// A recycled view is offered as convertView; the adapter decides whether to reuse it.
		if (!idleViews.isEmpty())
		{		
			view = idleViews.pop();
		}
		
		view = destAdapter.getView(position, view, mCharpterContainer);
		// These tags are how fillCharpterView and notifyCharpterViewHeightChange identify each
		// page later.
		view.setTag(R.id.positionKey, Integer.valueOf(position));
		view.setTag(R.id.adapterId, Integer.valueOf(destAdapter.getId()));
		
		if (isInsertToTop)
		{
			addViewToFirst(view);			
		}
		else
		{
			addViewToLast(view);
		}
		
		addAdapterPosition(destAdapter.getId(), position);
	}
	
	/**
	 * 功能		设置RollReader的headerView
	 * @param view
	 * 				headerView
	 */
	public void setHeader(View view)
	{
		// Ignored once the header is in the container; a new header only takes effect after
		// setCurrentPosition resets the flags.
		if (!isSetHeader)
		{
			this.mHeaderView = view;
		}
	}
	
	/**
	 * 功能		填充View到控件里
	 */
	private void setHeaderToContainer()
	{
		if (mHeaderView != null && !isSetHeader)
		{
			// Callers add the header before the footer and pages, so it ends up as child 0, which
			// the isSetHeader index checks assume.
			mCharpterContainer.addView(mHeaderView);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
			// Scrolls down by the header's scaled height so reading starts just below it, limited
			// by checkBoundAndScrollBy.
			checkBoundAndScrollBy(0, (int) ((lp.height + lp.bottomMargin + lp.topMargin) * mScaleFactor));
			isSetHeader = true;
		}
	}
	
	/**
	 * 功能		设置RollReader的footerView
	 * @param view
	 * 				footerView
	 */
	public void setFooter(View view)
	{
		if (!isSetFooter)
		{
			this.mFooterView = view;
		}
	}
	
	/**
	 * 功能		填充FooterView到控件里
	 */
	public void setFooterToContainer()
	{
		if (mFooterView != null && !isSetFooter)
		{
			// Appended last; addViewToLast then inserts pages before it.
			mCharpterContainer.addView(mFooterView);
			isSetFooter = true;
		}
	}
	
	/**
	 * 功能		设置监听到触碰到顶部或者底部适合触发的回调函数
	 * @param onReachListener
	 * 				监听函数
	 */
	public void setOnReachListener(OnReachListener onReachListener)
	{
		this.mOnReachListener = onReachListener;
	}
	
	/**
	 * 功能		获取adapterId和图片序列的唯一Key值
	 * @param adapterId
	 * 				adapterId
	 * @param position
	 * 				第几幅图片
	 * @return
	 */
	private String getAdapterPositionKey(int adapterId, int position)
	{
		// For adapter 3 and position 12 the key is "3-12".
		StringBuffer buffer = new StringBuffer();
		buffer.append(adapterId);
		buffer.append("-");
		buffer.append(position);
		
		return buffer.toString();
	}
	
	/**
	 * 功能		将持有的adapterId和图片序列加入集合
	 * @param adapterId
	 * 				adapterId
	 * @param position
	 * 				第几幅图片
	 */
	private void addAdapterPosition(int adapterId, int position)
	{
		holdPositions.add(getAdapterPositionKey(adapterId, position));
	}
	
	/**
	 * 功能		将持有的adapterId和图片序列移除集合
	 * @param adapterId
	 * 				adapterId
	 * @param position
	 * 				第几幅图片
	 */
	private void removeAdapterPosition(int adapterId, int position)
	{
		holdPositions.remove(getAdapterPositionKey(adapterId, position));
	}
	
	/**
	 * 功能		判断是否持有改图片
	 * @param adapterId
	 * 				adapterId
	 * @param position
	 * 				第几幅图片
	 * @return
	 * 				是否存在该图片
	 */
	private boolean containAdapterPosition(int adapterId, int position)
	{
		return holdPositions.contains(getAdapterPositionKey(adapterId, position));
	}
	
	/**
	 * 功能		当appendView触发了滚动出现的方法
	 * 说明		当添加头部或者尾部的view后，滚动动作时，将触发此函数
	 */
	private void fillCharpterView(int startAdapterId, int startPosition)
	{
		// With no pages and no start position there is nothing to extend or recycle.
		if (usesViews.isEmpty() && startPosition == -1)
		{
			return;
		}
		
		int i;
		int cnt = mCharpterContainer.getChildCount();
		int contentHeight = 0;
		int containerHeight = getHeight();
		int position = 0;
		
		int adapterId = -1;
		boolean isFirst = true;
		// With a start position, position is set one lower so the increment below lands on the
		// start page when the container holds only a header and footer.
		if (startPosition != -1)
		{
			position = startPosition - 1;
		}
		
		if (startAdapterId != -1)
		{
			adapterId = startAdapterId;
		}
		
		/**
		 * 计算是否需要回调changePage的函数
		 */
		for (i = 0; i < cnt; i++)
		{			
			// Sums unscaled heights, header included, and leaves position and adapterId at the
			// last page. The first page whose scaled bottom lies below the scroll top is reported
			// as current. Example: three 800 px pages, factor 1, scrollY 1000: 800 - 1000 is
			// negative and 1600 - 1000 is positive, so the second page is reported.
			View view = mCharpterContainer.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			contentHeight += lp.height + lp.topMargin + lp.bottomMargin;

			if ((isSetHeader && i == 0) || (isSetFooter && i == cnt - 1))
			{
				continue;
			}
			position = (Integer) view.getTag(R.id.positionKey);
			adapterId = (Integer) view.getTag(R.id.adapterId);
			
			if (contentHeight * mScaleFactor - getScrollY() > 0 && isFirst)
			{
				if (mOnChangePageListener != null)
				{
					mOnChangePageListener.triggerChangePage(getAdapter(adapterId), position);
				}
				isFirst = false;
			}
		}
				
		/**
		 * addCharpterView逻辑
		 * 如果内容视图低于容器高度或者指定了起始位置则触发
		 */
		if (contentHeight * mScaleFactor <= containerHeight || startPosition >= 0)
		{
			// When the content fits in the view, or a start page was given, one page after the
			// last (or the start page itself) is appended and the call ends. Further pages come
			// from later calls triggered by scrolling or height changes.
			position++;
			addCharpterView(adapterId, position, false);
			return ;
		}
		
		// No pages are added or removed while zooming.
		if (isScale)
		{
			return ;
		}
		
		/**
		 * 删除内容滚出区域的view
		 */
		if (startPosition < 0)
		{
			int tmpContentHeight = contentHeight;
			int countOffsetScreen = 0;
			// Walks up from the bottom. belowScreen is the scaled distance from a child's bottom
			// to the viewport's bottom, and pages lying more than their own height below are
			// counted. Example: viewport 1000 at scrollY 0 with four 800 px pages gives 2200 and
			// 1400 (counted), then 600 (stop), so the count is 2.
			for (i = cnt - 1; i >= 0; i--)
			{
				View view = mCharpterContainer.getChildAt(i);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
				
				int viewHeight = (int) ((lp.height + lp.topMargin + lp.bottomMargin) * mScaleFactor);
				int belowScreen = (int) (tmpContentHeight * mScaleFactor - getScrollY() - containerHeight);
				tmpContentHeight -= lp.height + lp.topMargin + lp.bottomMargin;
				
				// The footer's height is already taken off tmpContentHeight above, so the walk
				// continues with the page above it.
				if (isSetFooter && i == cnt - 1)
				{
					continue;
				}
				
				if (belowScreen > viewHeight)
				{
					countOffsetScreen++;
				}
				else
				{
					break;
				}
			}
			
			// No page fully below the screen means the last page is close to view, so the next one
			// is appended unless already held.
			if (countOffsetScreen == 0)
			{
				View view = usesViews.getLast();
				position = (Integer) view.getTag(R.id.positionKey);
				adapterId = (Integer) view.getTag(R.id.adapterId);
				if (!containAdapterPosition(adapterId, position + 1))
				{
					addCharpterView(adapterId, position + 1, false);
				}
			}
			else if (countOffsetScreen > 1)
			{
				// Removes pages from the end until exactly one spare page below the screen
				// remains; each is detached, hidden, unregistered and handed back to its adapter
				// through removeItem.
				for (i = cnt - 1; i >= 0; i--)
				{
					View view = usesViews.removeLast();
					idleViews.push(view);
					mCharpterContainer.removeView(view);
					
					view.setVisibility(View.GONE);
					position = ((Integer) view.getTag(R.id.positionKey)).intValue();
					adapterId = (Integer) view.getTag(R.id.adapterId);
					removeAdapterPosition(adapterId, position);
					
					RollReaderAdapter adapter = getAdapter(adapterId);
					if (adapter != null)
					{
						adapter.removeItem(view, position);
					}
					countOffsetScreen--;
					if (countOffsetScreen == 1)
					{
						break;
					}
				}
			}
			
			// Same count for the top: pages whose scaled bottom is above the scroll top. The
			// header's height is counted but the header itself is skipped.
			tmpContentHeight = 0;
			countOffsetScreen = 0;
			position = -1;
			for (i = 0; i < cnt; i++)
			{
				View view = mCharpterContainer.getChildAt(i);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
				tmpContentHeight += lp.height + lp.topMargin + lp.bottomMargin;

				if (isSetHeader && i == 0)
				{
					continue;
				}
				
				position = ((Integer) view.getTag(R.id.positionKey)).intValue();
				adapterId = (Integer) view.getTag(R.id.adapterId);
								
				if (tmpContentHeight * mScaleFactor < getScrollY())
				{
					countOffsetScreen++;
				}
				else
				{
					break;
				}
			}
			
			/**
			 * addCharpterView逻辑
			 */
			if (position != -1)
			{
				// position is the first page that is not fully above the screen; a count of 0
				// means that page is partly visible, so the page before it is prepended, possibly
				// from the previous adapter.
				if (countOffsetScreen == 0)
				{
					position--;
					if (!containAdapterPosition(adapterId, position))
					{
						addCharpterView(adapterId, position, true);
					}
				}
				else if (countOffsetScreen > 1)
				{
					// Removes pages from the front until one spare page above the screen remains.
					for (i = 0; i < cnt; i++)
					{
						View view = usesViews.removeFirst();
						idleViews.push(view);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
						
						view.setVisibility(View.GONE);
						mCharpterContainer.removeView(view);
						position = ((Integer) view.getTag(R.id.positionKey)).intValue();
						adapterId = (Integer) view.getTag(R.id.adapterId);
						removeAdapterPosition(adapterId, position);
						
						RollReaderAdapter adapter = getAdapter(adapterId);
						if (adapter != null)
						{
							adapter.removeItem(view, position);
						}

						// Scrolls back up by each removed page's scaled height, so what is on
						// screen does not move after the content above shrinks.
						scrollBy(0, (int) -((lp.height + lp.bottomMargin + lp.topMargin) * mScaleFactor));
						countOffsetScreen--;
						
						if (countOffsetScreen == 1)
						{
							break;
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * 功能		设置触碰中心区域的监听方法
	 * @param tabListener
	 * 			监听方法
	 */
	public void setOnTabListener(OnTabListener tabListener)
	{
		this.mOnTabListener = tabListener;
	}
	
	/**
	 * 功能		设置翻页回调方法
	 * @param changePageListener
	 * 			翻页回调函数
	 */
	public void setOnChangePageListener(RollReaderOnChangePageListener changePageListener)
	{
		this.mOnChangePageListener = changePageListener;
	}
	
	/**
	 * 功能		获取滑动类
	 */
	private void initOrResetVelocityTracker() 
    {
        // One tracker is kept and cleared for each new gesture instead of being obtained every
        // time.
        if (mVelocityTracker == null)
        {
            mVelocityTracker = VelocityTracker.obtain();
        } 
        else 
        {
            mVelocityTracker.clear();
        }
    }
	
	/**
	 * 功能		回收VelocityTracker
	 */
	 private void recycleVelocityTracker() 
	 {
        if (mVelocityTracker != null) 
        {
            // After this, onTouchEvent skips addMovement until the next ACTION_DOWN creates a
            // tracker again.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
	 
	/**
	 * 功能		界面中触屏事件所触发的方法
	 * 			用于处理单手滚动屏幕,双击动作和双手缩放手势
	 * 			同时用于触发屏幕中的上下左右的单击动作
	 * @param event
	 * 			触发事件
	 * @return
	 * 			是否当前界面可触发事件,true
	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	/* 这里负责转发所有的双击,拖动,缩放,滚动手势的情况 */
    	mScaleDetector.onTouchEvent(event);
    	// Both detectors see every event before the view's own handling, so a pinch sets isScale
    	// before the matching move events arrive.
    	mGestureDetector.onTouchEvent(event);
    	
    	// A copy goes to the velocity tracker and is recycled after use.
    	MotionEvent vtev = MotionEvent.obtain(event);
    	
    	int action = event.getActionMasked();
    	
    	switch (action)
    	{
    		case MotionEvent.ACTION_DOWN:
    		{
    			if (getChildCount() == 0)
    			{
    				return false;
    			}
    			initOrResetVelocityTracker();
    			// Touching the screen stops any running fling or page turn.
    			if (!mScroller.isFinished()) 
    			{
                   mScroller.abortAnimation();
                }
    			
    			mLastMotionX = (int) event.getX();
    			mLastMotionY = (int) event.getY();
    			mActivePointerId = event.getPointerId(0);
    			break;
    		}
    		case MotionEvent.ACTION_UP:
    		{
    			if (!isScale)
    			{
    				final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity in pixels per second, capped at the system maximum fling speed.
                    velocityTracker.computeCurrentVelocity(1000 /* px/s */, mMaximumVelocity);
                    
                    float initialVelocityY =  velocityTracker.getYVelocity(mActivePointerId);
                    
                    float initialVelocityX = velocityTracker.getXVelocity(mActivePointerId) * 1.5f;
                    // Both components are boosted by 1.5, so a 2000 px/s swipe flings as if at
                    // 3000.
                    initialVelocityY *= 1.5f;
                    
                    if ((Math.abs(initialVelocityY) > mMinimumVelocity))
                    {
                    	// 处理滚动事件
                    	mLastScrollX = getScrollX();
                        mLastScrollY = getScrollY();
                        // Velocities are negated because a finger moving down lowers scrollY. The
                        // scroll is bounded to 0 through the current ranges, with half the view
                        // size allowed as overscroll.
                        mScroller.fling(
                        		mLastScrollX, mLastScrollY,
                        		(int) -initialVelocityX, (int) -initialVelocityY,
                        		0 , getScrollXRange(),
                        		0 , getScrollYRange(),
                        		getWidth() / 2 , getHeight() / 2
                        );                        
                    }
                    // The fling itself is stepped in onDraw, so a redraw is needed to start it.
                    postInvalidate();
    			}
                break;
    		}
    		case MotionEvent.ACTION_MOVE:
    		{
   				final int activePointerIndex = event.findPointerIndex(mActivePointerId);
    			// findPointerIndex gives -1 once the tracked pointer is no longer in the event,
    			// and the move is then ignored.
    			if (activePointerIndex != -1)
    			{
    				// 获取当前触摸点位置Y
    				final int y = (int) event.getY(activePointerIndex);
    				final int x = (int) event.getX(activePointerIndex);
    				// Last minus current: dragging the finger up gives a positive delta, which
    				// scrolls content upward.
    				final int deltaY = mLastMotionY - y;
    				final int deltaX = mLastMotionX - x;
    				
    				mLastMotionY = y;
    				mLastMotionX = x;
    				
    				if (!isScale)
    				{
    					checkBoundAndScrollBy(deltaX, deltaY);
    				}
    			}
    			
    			break;
    		}
    		default :
    			break;			
    	}
        
        if (mVelocityTracker != null) 
        {
            mVelocityTracker.addMovement(vtev);
        }

        vtev.recycle();
        // All events are consumed, so the gesture stream continues to this view.
        return true;
    }
    

	
	private void checkBoundAndScrollBy(int deltaX, int deltaY)
	{
		// Computes the target offset, clamps it, then scrolls by the difference; from scrollY 100
		// a delta of -300 becomes scrollBy(0, -100).
		int x = getScrollX();
		int y = getScrollY();
		
		x += deltaX;
		y += deltaY;
		
		if (x < 0)
		{
			x = 0;
		}
		else if (x > getScrollXRange())
		{
			x = getScrollXRange();
		}
		
		if (y < 0)
		{
			// The vertical lower bound is 0; the upper bound comes from getScrollYRange below.
			y = 0;
		}
		
		int rangeY = getScrollYRange();
		// 内容没有可滚动范围时，以屏幕高度作为上限
		if (rangeY == 0)
		{
			// Falls back to the display height, taken through the older getHeight call on
			// platforms before the getSize API level.
			WindowManager winManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			int height;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				height = winManager.getDefaultDisplay().getHeight();
			}
			else
			{
				Point size = new Point();
				winManager.getDefaultDisplay().getSize(size);
				height = size.y;
			}
			rangeY = height;
		}
		
		if (y > rangeY)
		{
			y = rangeY;
		}

		// scrollBy leads to onScrollChanged, which calls fillCharpterView.
		scrollBy(x - getScrollX(), y - getScrollY());
	}
	
	private int getScrollXRange()
	{
		
		float scrollRange = 0;
		if (getChildCount() > 0)
		{
			// Scaled container width minus the inner width; a 1080 px container in a 1080 px view
			// at factor 2 allows 1080 px of horizontal scroll.
			scrollRange = Math.max(0, getChildAt(0).getWidth() * mScaleFactor - (getWidth() - getPaddingLeft() - getPaddingRight()));
		}
		
		return (int) scrollRange;
	}
	
	private int getScrollYRange()
	{
		float scrollRange = 0;
		int cnt = mCharpterContainer.getChildCount();
		if (cnt > 0)
		{
			// Uses the container's laid-out, unscaled height times the zoom; 5000 px of pages at
			// factor 1 in a 1600 px view allows 3400 px of scroll.
			scrollRange = Math.max(0, mCharpterContainer.getHeight() * mScaleFactor - (getHeight() - getPaddingBottom() - getPaddingTop()));
		}
		
		return (int) scrollRange;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// With an unspecified height the FrameLayout measurement is kept as it is.
		if (heightMode == MeasureSpec.UNSPECIFIED)
		{
			return ;
		}
		
		if (getChildCount() > 0)
		{
			View child = getChildAt(0);
			int height = getMeasuredHeight();
			
			FrameLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
			
			int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width);
			height -= getPaddingTop();
			// The container is measured with an unbounded height so it can hold more pages than
			// fit on screen; the view's inner height is passed only as a size hint.
			int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height - getPaddingBottom() , MeasureSpec.UNSPECIFIED);
			
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		// 这里需要处理触发加载下一章的操作
		// 或者当前章节改变之类的操作
		fillCharpterView(-1, -1);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int x, y;
		// Steps the fling or page-turn scroller and applies only the change since the last frame;
		// scrollBy invalidates the view when the offset actually changes, which brings the next
		// step.
		if (mScroller.computeScrollOffset())
		{
			x = mScroller.getCurrX();
			y = mScroller.getCurrY();
			if (mLastScrollX != x || mLastScrollY != y)
			{
				checkBoundAndScrollBy(x - mLastScrollX, y - mLastScrollY);
				mLastScrollY = y;
				mLastScrollX = x;
			}
		}
		
	}
	
	
	/**
	 * 功能		当按照View的树形结构遍历过程中，dispatchDraw被调用，这里是触发所有绘制事件的起始位置
	 * 说明		只对当前View的一层子View做放大操作
	 * @param canvas
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Scales the container's drawing about the top-left corner; the scroll ranges and height
		// sums apply the same factor.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(mScaleFactor, mScaleFactor);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
	
	
	/**
	 * 功能		用于封装缩放动画的状态的处理
	 * 说明		负责记录缩放产生偏移时的位移幅度等变量数据维护和更新
	 */
	private class ScalePedometer
	{
		private long mStartTime;
		// 这是单位步长
		private float stepUnit;

		/**
		 * With a duration of 1, stepUnit equals the whole scale change per elapsed millisecond.
		 */
		private final int default_duration = 1;
		private float mStartScaleFactor = 0;
		private float mEndScaleFactor = 0;
		private float mCurrentScaleFactor = 0;
		private boolean isZoomIn = true;
		private float mCurrentDeltaY = 0;
		private float mCurrentDeltaX = 0;
		
		private float mScaleRangeY = 0;
		private float mScaleRangeX = 0;

		/**
		 * Version counter: each startScale increments it, so the loop of any earlier animation
		 * thread sees a mismatch and exits.
		 */
		private int mCurrentVer = 0;
		
		public void startScale(float startScaleFactor, float endScaleFactor, float scaleRangeX, float scaleRangeY)
		{
			// Any previous animation is first jumped to its end value.
			abortAnimation();
			if (startScaleFactor < endScaleFactor)
			{
				isZoomIn = true;
			}
			else
			{
				isZoomIn = false;
			}
			mStartScaleFactor = startScaleFactor;
			mCurrentScaleFactor = startScaleFactor;
			mEndScaleFactor = endScaleFactor;
			// From 1 to 2, stepUnit is 1; from 2 to 1 it is -1.
			stepUnit = (endScaleFactor - startScaleFactor) / default_duration;
			mStartTime = AnimationUtils.currentAnimationTimeMillis();
			
			mScaleRangeX = scaleRangeX;
			mScaleRangeY = scaleRangeY;
			
			mCurrentVer++;
			
			// Frames are computed on a separate thread and applied through mHandler, which posts
			// to the thread that created the view.
			new Thread(new MyRunning(mCurrentVer)).start();
		}
		
		private class MyRunning implements Runnable
		{
			private int currentVer;
			
			public MyRunning(int ver)
			{
				currentVer = ver;
			}
			
			public void run()
			{
				// Posts a frame roughly every 10 ms until the factor reaches its end or a newer
				// animation starts, then clears isScale.
				while(mCurrentVer == currentVer && computeScaleOffset())
				{
					mHandler.sendEmptyMessage(0);
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
					}
				}
				isScale = false;
			}
		
		}
		
		
		/**
		 * 功能		计算过程量和当前量
		 * 说明		这里是动画开始,滚动的时候需要实时调用的方法
		 */
		public boolean computeScaleOffset()
		{
			// Reports false once the current factor equals the end factor.
			boolean running = false;
			if (mCurrentScaleFactor == mEndScaleFactor)
			{
				running = false;
			}
			else
			{
				running = true;
				float lastScaleFactor = mCurrentScaleFactor;
				long currentTime = AnimationUtils.currentAnimationTimeMillis();
				// The factor is start plus elapsed milliseconds times stepUnit, clamped to the end
				// in the direction of the zoom. With start 1, end 2 and 0.4 ms elapsed it is 1.4;
				// from 1 ms on it is 2.
				mCurrentScaleFactor = (currentTime - mStartTime) * stepUnit;
				mCurrentScaleFactor += mStartScaleFactor;
				if (isZoomIn)
				{					
					mCurrentScaleFactor = mCurrentScaleFactor < mEndScaleFactor ? mCurrentScaleFactor : mEndScaleFactor;
				}
				else
				{
					mCurrentScaleFactor = mCurrentScaleFactor > mEndScaleFactor ? mCurrentScaleFactor : mEndScaleFactor;
				}
				
				// Scroll change that keeps the tapped content point fixed on screen; a scale range
				// of 500 going from factor 1 to 2 gives a delta of 500.
				mCurrentDeltaX = mScaleRangeX * mCurrentScaleFactor - mScaleRangeX * lastScaleFactor;
				mCurrentDeltaY = mScaleRangeY * mCurrentScaleFactor - mScaleRangeY * lastScaleFactor;
			}
			
			return running;
		}
		
		public float getCurrentScaleFactor()
		{
			return mCurrentScaleFactor;
		}
		
		public float getCurrentScrollOffsetY()
		{
			return mCurrentDeltaY;
		}
		
		public float getCurrentScrollOffsetX()
		{
			return mCurrentDeltaX;
		}
		
		/**
		 * 功能		将类中属性状态迁移到终点状态(终止动画时需要调用)
		 */
		public void abortAnimation()
		{
			// Start, current and end all become the end value, so computeScaleOffset then returns
			// false.
			mCurrentScaleFactor = mStartScaleFactor = mEndScaleFactor;
		}
	}
	
	/**
	 * Applies one animation frame: sets the zoom factor, then scrolls by the pedometer's offsets
	 * through the clamping scroll.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			L.i("cc", "正在缩放: " + mScalePedometer.getCurrentScrollOffsetX() + ", " + mScalePedometer.getCurrentScrollOffsetY());
			mScaleFactor = mScalePedometer.getCurrentScaleFactor();
			checkBoundAndScrollBy((int) mScalePedometer.getCurrentScrollOffsetX(), (int) mScalePedometer.getCurrentScrollOffsetY());	
		};
	};
	
	public void turnUpPage()
	{
		mLastScrollX = getScrollX();
		mLastScrollY = getScrollY();
		// Scrolls up by a full view height over 2000 ms; onDraw steps the scroller, and the
		// delayed invalidate starts it.
		mScroller.startScroll(mLastScrollX, mLastScrollY, 0, -getHeight(), 2000);
		postInvalidateDelayed(100);
	}
	
	/**
	 * 
	 * 功能 	翻到下一页 
	 */
	public void turnDownPage()
	{
		mLastScrollX = getScrollX();
		mLastScrollY = getScrollY();
		// The step is three quarters of the height in landscape and half in portrait; a 1600 px
		// view moves 1200 or 800 px.
		mScroller.startScroll(
				mLastScrollX, mLastScrollY, 
				0, (mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? (int)(getHeight() * 0.75) : getHeight() / 2, 2000);
		postInvalidateDelayed(100);
	}
	
	
	
	/**
	 * 这个类用来处理监听缩放事件
	 *
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		private int beginScrollX;
		private int beginScrollY;
		private float mFocusX;
		private float mFocusY;

		private float mScaleRangeX;
		private float mScaleRangeY;
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			beginScrollX = getScrollX();
			beginScrollY = getScrollY();
			mFocusX = detector.getFocusX();
			mFocusY = detector.getFocusY();
			
			// Focus point in unscaled content coordinates; a focus y of 400 with scrollY 600 at
			// factor 2 gives 500.
			mScaleRangeX = (mFocusX + beginScrollX) / mScaleFactor;
			mScaleRangeY = (mFocusY + beginScrollY) / mScaleFactor;
			
			isScale = true;
			return true;
		}
		
        @Override
        public boolean onScale(ScaleGestureDetector detector) 
        {
        	float lastScaleFactor =  mScaleFactor; 
            mScaleFactor *= detector.getScaleFactor();
            // 这里是对缩放因子的限定
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 3.0f));
            
            // Scrolls by how far that anchor point moved under the new factor, so the content
            // under the starting focus stays in place; no redraw happens between scroll and
            // invalidate.
            float deltaX = mScaleRangeX * mScaleFactor - mScaleRangeX * lastScaleFactor;
			float deltaY = mScaleRangeY * mScaleFactor - mScaleRangeY * lastScaleFactor;
			
			checkBoundAndScrollBy((int) deltaX, (int) deltaY);
            
            invalidate();
            return true;
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        	// Ends the pinch so drags, flings and recycling resume.
        	isScale = false;
        }
	}
	
	/**
	 * 这个类用来放置监听双击触屏和点击事件
	 *
	 */
	private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener
	{
	
		private float mScaleRangeX = 0;
		private float mScaleRangeY = 0;
		
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// 实现双击放大缩小功能
			float endScaleFactor;
			float lastScaleFactor = mScaleFactor ;
			// 如果当前缩放加载1.0以上表示图片已经被放大，这时候可以缩放为原始大小
			if (mScaleFactor > 1.0f)
			{
				// Any factor above 1 animates back to 1; otherwise the target is 2.
				endScaleFactor = 1.0f;
			}
			else
			{
				endScaleFactor = 2.0f;
			}
			
			// Set before the animation thread starts; the thread clears it when its loop ends.
			isScale = true;
			// The tapped point in unscaled content coordinates, used as the anchor for the
			// animated zoom.
			mScaleRangeX = (e.getX() + getScrollX()) / lastScaleFactor;
			mScaleRangeY = (e.getY() + getScrollY()) / lastScaleFactor;
			
			mScalePedometer.startScale(lastScaleFactor, endScaleFactor, mScaleRangeX, mScaleRangeY);
			
			return true;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			float y;
			// A tap stops any running fling or page turn before deciding what to do.
			if(!mScroller.isFinished())
			{
				mScroller.abortAnimation();
			}
			// 根据点击的y坐标落在View的上、中、下三分之一区域决定翻页或触发控制栏
			y = e.getY();
			int viewHeight = getHeight();  // View的高度
			
			// Splits the view height into thirds; in a 1500 px view, y below 500 turns up, 500 to
			// below 1000 goes to the center listener, and the rest turns down.
			float unit = viewHeight / 3f;  // 1/3判定触发范围
			if (y < unit)  // 如果是处于屏幕最上边的1/3的位置
			{	
				// 这里为不需要加载控制栏
				if (mOnTabListener != null)
				{
					mOnTabListener.onTabNotInCenter(e);
				}
				turnUpPage();
			}
			else if(y >= unit && y < (2 * unit))  // 如果是屏幕中心要求加载控制栏
			{
				// 这里处理触发控制栏
				
				if (mOnTabListener != null)
				{
					mOnTabListener.onTabInCenter(e);
				}
			}
			else  // 如果是屏幕的最底边要求转动屏幕到下一页
			{
				// 这里为不需要加载控制栏
				if (mOnTabListener != null)
				{
					mOnTabListener.onTabNotInCenter(e);
				}
				turnDownPage();
			}
			
			return true;
		}
	}
	
	/**
	 * 触碰中心监听接口
	 *
	 */
	public interface OnTabListener
	{
		/**
		 * Called from single taps: onTabInCenter for the middle third, onTabNotInCenter for the
		 * top or bottom third, just before the page turn.
		 */
		abstract void onTabInCenter(MotionEvent event);
		abstract void onTabNotInCenter(MotionEvent event);
	}
	
	/**
	 * 触碰顶部或者尾部的监听接口
	 *
	 */
	public interface OnReachListener
	{
		/**
		 * Called from addCharpterView when a page before the first or after the last adapter in
		 * the list is requested, once per time the adapter's reach flag is set.
		 */
		abstract void onReachTop(RollReaderAdapter adapter);
		abstract void onReachBottom(RollReaderAdapter adapter);
	}

	
}
