/*
 * Auto-playing image banner: a ViewPager stacked over a centred ProgressBar. Its pages come from
 * an IFocusImageAdapter wrapped by an inner PagerAdapter that reports Integer.MAX_VALUE pages and
 * maps each page to an image by modulo, so swiping seldom meets an end. A Handler moves one page
 * on every five seconds while its isPlay flag is set. Touches, showLoading and detaching stop the
 * rotation; touch release, hideLoading and setting an adapter restart it. Page clicks reach the
 * IItemClick listener as an image index.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

// 广告图片
public class FocusImage extends FrameLayout {
	
	private static final int PLAY_INTERVAL = 5000;// 轮播间隔
	private IItemClick iClick = null;
	/**
	 * Created on the thread that builds the view, so page advances run on that thread's looper.
	 */
	private MyHandler myHandler = null;// 消息循环对象
	private IFocusImageAdapter iAdapter = null;// 适配器
	/**
	 * A single listener is shared by all page views; it reports the pager's current item rather
	 * than the position the view was built for.
	 */
	private MyClickHandler clickHandler = null;
	
	private ProgressBar loading = null;// 加载中
	private ViewPager viewPager = null;// 广告
	
	public FocusImage(Context context) {
		super(context);
		initView(context);
	}

	public FocusImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public FocusImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public FocusImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}
	
	private void initView(Context context) {
		// 添加加载中界面
		loading = new ProgressBar(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER; 
		loading.setLayoutParams(layoutParams);
		addView(loading);
		// 添加广告图片
		viewPager = new ViewPager(context);
		viewPager.setOnTouchListener(new MyTouchHandler());// 按下停止轮播，抬起开始轮播
		viewPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		addView(viewPager);
		myHandler = new MyHandler();
		clickHandler = new MyClickHandler();
	}
	
	public IFocusImageAdapter getFocusImageAdapter() {
		return iAdapter;
	}

	public void setFocusImageAdapter(IFocusImageAdapter adapter) {
		iAdapter = adapter;
		// Each call installs a fresh MyAdapter, so the pager rebuilds its pages from the new
		// IFocusImageAdapter.
		viewPager.setAdapter(new MyAdapter());
		// Starting mid-range leaves about a billion pages to swipe each way, and subtracting the
		// remainder lands on image 0. With 4 images: 2147483647 / 2 = 1073741823, and 1073741823 %
		// 4 = 3, so the pager starts at 1073741820, which maps to index 0.
		int position = viewPager.getAdapter().getCount() / 2;
		viewPager.setCurrentItem(position - turnPosition(position));
		// Restarts auto-play, so the first advance comes five seconds after the adapter is set.
		myHandler.start();
	}

	public void setItemClickListener(IItemClick click) {
		iClick = click;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Auto-play that was running when the view left the window runs on again.
		if (myHandler.isPlay) {
			myHandler.sleep(PLAY_INTERVAL);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The pending advance would keep the view and its screen alive and turning pages.
		myHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}

	public void notifyDataSetChanged() {
		if (viewPager != null && viewPager.getAdapter() != null) {
			viewPager.getAdapter().notifyDataSetChanged();
		}
	}
	
	/* 将无限轮播的位置换算为图片下标 */
	private int turnPosition(int position) {
		// Guards the modulo against division by zero; with no adapter or no images every position
		// maps to 0.
		if (iAdapter == null || iAdapter.getCount() == 0) {
			return 0;
		}
		
		return position % iAdapter.getCount();
	}

	public void showLoading() {
		// Pausing keeps the hidden pager from advancing; hideLoading restarts the five-second
		// countdown.
		myHandler.pause();
		loading.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
	}
	
	public void hideLoading() {
		myHandler.start();
		loading.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
	}
	
	private class MyAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return Integer.MAX_VALUE;// 模拟无线轮播
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page is built again after notifyDataSetChanged, so new images are shown.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = iAdapter.getView(turnPosition(position));
			view.setOnClickListener(clickHandler);
			container.addView(view);
			return view;
		}
	}
	
	public interface IFocusImageAdapter {

		int getCount();// 图片总数量
		
		View getView(int position);// 获取视图
	}
	
	public interface IItemClick {
		void onClick(int position);
	}
	
	private class MyHandler extends Handler {

		/**
		 * Starts true, so rotation runs as soon as a message is queued; only pause clears it.
		 */
		public boolean isPlay = true;// 是否轮播
		
		@Override
		public void handleMessage(Message msg) {
			if (isPlay) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				sleep(PLAY_INTERVAL);// 轮播间隔
			}
		}
		
		public void sleep(long delayMillis) {
			// Dropping any pending message first keeps at most one advance queued, so repeated
			// start or sleep calls never speed up the rotation.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

		/* 暂停轮播 */
		public void pause() {
			isPlay = false;
			removeMessages(0);
		}

		/* 开始轮播 */
		public void start() {
			isPlay = true;
			sleep(PLAY_INTERVAL);
		}
	}
	
	/* 触摸事件监听器 */
	private class MyTouchHandler implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Up and cancel (a parent took the touch) resume auto-play. Down and move pause it.
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				myHandler.start();
			} else {
				myHandler.pause();
			}
			// true -- 消费事件; false -- 传递事件
			return false;
		}
	}
	
	private class MyClickHandler implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			if (iClick != null) {
				// Folds the pager's huge current index back into the adapter's image range.
				iClick.onClick(turnPosition(viewPager.getCurrentItem()));
			}
		}
	}
}
