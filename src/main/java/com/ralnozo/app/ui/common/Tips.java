/*
 * Process-wide queue of toast-style messages drawn as TYPE_TOAST windows through the application's
 * WindowManager. makeText inflates a tip and appends it to the singleton's queue. show pops the
 * head, posts its window add and posts a hide after its duration. Each hide removes the window and
 * shows the next tip, so queued tips play one after another.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnozo.app.CccomicApp;
import com.ralnozo.app.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class Tips 
{
	/* 两秒常量 */
	public static final int LENGTH_SHORT =  2000;
	
	/* 三秒半常量 */
	public static final int LENGTH_LONG =   1000 * 3 + 500;
	
	private static Tips instance = null;
	private Tip mTip = null;
	/**
	 * Window adds and timed hides are posted to the looper of the thread that first calls
	 * getInstance.
	 */
	private final Handler mHandler = new Handler();
	
	private LinkedList<Tip> mListData = new LinkedList<Tip>();
	
	private WindowManager mWindowManager = null;
	private WindowManager.LayoutParams mParams = null;
	
	public Tips()
	{
		mParams = new WindowManager.LayoutParams();
		mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// Tips take neither touches nor focus, so the app underneath keeps receiving input.
		mParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParams.format = PixelFormat.TRANSLUCENT;
		mParams.windowAnimations = android.R.style.Animation_Toast;
		mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		mParams.setTitle("Toast");
		mParams.gravity = Gravity.BOTTOM;
		mParams.horizontalWeight = 1.0F;
		mParams.verticalWeight = 1.0F;
		mParams.x = 0;
		// With BOTTOM gravity, this raises the tip 160 pixels above the bottom edge.
		mParams.y = 160;
		mParams.verticalMargin = 0.0F;
		mParams.horizontalMargin = 0.0F;
		
		mWindowManager = (WindowManager) CccomicApp.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}
	
	/* 单实例 */
	public static Tips getInstance()
	{
		if (instance == null)
		{
			instance = new Tips();
		}
		return instance;
	}
	
	public static Tips makeText(Context context, CharSequence cs, int duration)
	{
		Tip tip = new Tip(context);
		
		tip.duration = duration;
		tip.message.setText(cs);
		
		getInstance().mListData.add(tip);
		
		return getInstance();
	}
	
	public static Tips makeText(Context context, ArrayList<String> msgs, int duration)
	{
		
		if (msgs == null || msgs.size() == 0)
		{
			return getInstance();
		}
		int count = msgs.size();
		for(int i = 0; i < count; i++)
		{
			// Each string is parsed as HTML and queued as its own tip with the same duration, in
			// list order.
			makeText(context, Html.fromHtml(msgs.get(i)), duration);
		}
		
		return getInstance();
	}
	
	/* 显示队列中的下一条提示 */
	public void show()
	{
		if (mListData.size() == 0)
		{
			return;
		}

		// Calling show while a tip is up removes that tip at once and moves on to the next.
		clear();
		mTip = mListData.pop();
		if (mTip == null)
		{
			return;
		}
		
		if (mTip.duration <= 0)
		{
			// A tip with zero or negative duration is dropped without being drawn, and the next
			// one is shown.
			hideHandle();
		}else
		{
			mHandler.post(mShow);
			// When the duration ends, hideHandle removes this tip and shows the next, so the queue
			// drains in order. The timed hide of the tip shown before is dropped first.
			mHandler.removeCallbacks(mHide);
			mHandler.postDelayed(mHide, mTip.duration);
		}
	}
	
	private final Runnable mShow = new Runnable()
	{

		@Override
		public void run()
		{
			showHandle();
		}
		
	};
	
	private void showHandle()
	{
		// The parent check keeps a view from being added to the window manager twice.
		if (mTip != null && mTip.view.getParent() == null)
		{
			mWindowManager.addView(mTip.view, mParams);
		}
	}
	
	public void hide()
	{
		mHandler.removeCallbacks(mHide);
		// Removing the timed hide first keeps it from also firing, which would skip one more tip.
		mHandler.post(mHide);
	}
	
	private final Runnable mHide = new Runnable()
	{

		@Override
		public void run()
		{
			hideHandle();
		}
		
	};
	
	private void hideHandle()
	{
		clear();
		show();
	}
	
	private void clear()
	{
		if (mTip != null && mTip.view.getParent() != null)
		{
			mWindowManager.removeView(mTip.view);
		}
		mTip = null;
	}
	
	private static class Tip
	{
		public int duration = Tips.LENGTH_SHORT;
		public int gravity = Gravity.CENTER;
		public TextView message;
		public View view;
		
		public Tip(Context context)
		{
			view = View.inflate(context, R.layout.tips, null);
			message = (TextView) view.findViewById(R.id.message);
		}
	}
}
