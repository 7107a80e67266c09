/*
 * Text view that shows how long ago a Unix time in seconds was, using the largest fitting unit
 * from under a minute up to days, or a date once 30 days or more have passed.
 */
package com.ralnozo.app.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.util.ReplaceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/* 时间显示控件 */
public class TimeTextView extends TextView {

	private static final long ONE_MINUTE = 60;
	private static final long ONE_HOUR = 3600;
	private static final long ONE_DAY = 24 * 3600;
	private static final long ONE_MONTH = 30 * 24 * 60 * 60;
	
	private long time = 0;
	private String msg = null;
	
	public TimeTextView(Context context) {
		super(context);
	}

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
    public TimeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long t) {
		time = t;// 秒
		
		String msgTmp = null;
		// Measured from the device clock when setTime runs; the text is not refreshed afterwards.
		long now = System.currentTimeMillis() / 1000;// 当前时间（秒）
		long elapsed = now - time;// 距今秒数
		
		// A future time gives a negative elapsed value and also lands in this first bucket.
		if (ONE_MINUTE > elapsed) {
			elapsed = 1;
			msgTmp = getResources().getString(R.string.time_0);
		} else if (ONE_HOUR > elapsed) {
			elapsed /= ONE_MINUTE;
			msgTmp = getResources().getString(R.string.time_1);
		} else if (ONE_DAY > elapsed) {
			// Integer division rounds down: 5400 seconds fails the hour test, passes the day test
			// and shows 1 with time_2.
			elapsed /= ONE_HOUR;
			msgTmp = getResources().getString(R.string.time_2);
		} else if (ONE_MONTH > elapsed) {
			elapsed /= ONE_DAY;
			msgTmp = getResources().getString(R.string.time_3);
		} else {
			elapsed = 1;
			msgTmp = getResources().getString(R.string.time_4);
			// time_4 gets the date first, and the count 1 is then passed to replace as in every
			// other bucket.
			msgTmp = ReplaceUtil.replace(msgTmp, getStrTime(time));
		}
		msgTmp = ReplaceUtil.replace(msgTmp, (int) elapsed);
		
		msg = msgTmp;
		
		super.setText(msg);
	}

	/* 获取年月日 */
	@SuppressLint("SimpleDateFormat")
	private String getStrTime(long time) { 
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
	    // Seconds are scaled to milliseconds for Date and formatted in the device's default time
	    // zone.
	    return sdf.format(new Date(time * 1000)); 
	} 
}
