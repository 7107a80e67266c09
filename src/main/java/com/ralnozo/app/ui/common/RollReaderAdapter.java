/*
 * Abstract adapter for a scrolling reader. Subclasses supply page views, an id and a page count,
 * and remove views. The base class keeps two flags, both starting true, that mark the first time
 * the bottom or the top is reached.
 */
package com.ralnozo.app.ui.common;

import android.view.View;
import android.view.ViewGroup;

/* 滚动阅读的适配器 */
public abstract class RollReaderAdapter {

	// 是否第一次到底
	private boolean mIsFirstReachBottom = true;
	// 是否第一次到顶部
	private boolean mIsFirstReachTop = true;
	
	public boolean isFirstReachBottom() {
		return mIsFirstReachBottom;
	}

	public void setFirstReachBottom(boolean isFirst) {
		mIsFirstReachBottom = isFirst;
	}
		
	public boolean isFirstReachTop() {
		return mIsFirstReachTop;
	}
	
	public void setFirstReachTop(boolean isFirst) {
		mIsFirstReachTop = isFirst;
	}
	
	public abstract View getView(int position, View view, ViewGroup viewGroup);
	
	public abstract int getId();
	
	public abstract int getCount();// 总页数
	
	public abstract void removeItem(View view, int position);// 从控件中删除
}
