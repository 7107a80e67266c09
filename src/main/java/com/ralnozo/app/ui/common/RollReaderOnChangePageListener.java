/*
 * Calls onChangePage only when the adapter differs by reference from the stored one or the
 * position changes. A first call with a non-null adapter fires even at position 0, and a repeat of
 * the same pair is ignored.
 */
package com.ralnozo.app.ui.common;

/* 到车指定页数监听器 */
public abstract class RollReaderOnChangePageListener {

	private int mPosition = 0;
	private RollReaderAdapter mAdapter = null;
	
	public void triggerChangePage(RollReaderAdapter adapter, int position) {
		if (adapter != mAdapter) {// 切换漫画
			mAdapter = adapter;
			mPosition = position;
			onChangePage(adapter, position);
		} else if (position != mPosition) {// 翻页
			mPosition = position;
			onChangePage(adapter, position);
		}
	}
	
	public abstract void onChangePage(RollReaderAdapter adapter, int position);// 指定页数的监听器
}
