/*
 * Extends a text field with a suggestion dropdown: a ListView inside a PopupWindow anchored just
 * under the field and sized to its width. Callers supply the adapter, build rows with
 * getEditCompleteItem so taps reach the IItemClick listener and close the popup, and call
 * showComplete when suggestions are ready. Text changes are forwarded to the ITextChange listener,
 * and clearing the text hides the popup. touchOutsideByParent can also hook every view in the
 * window so touching elsewhere closes it.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnozo.app.R;

public class EditCompleteView extends EditText {
	private ListView completeView = null;
	private PopupWindow popupWin = null;
	private IItemClick click_item = null;
	private ITextChange text_change = null;
	private OnClickHandler clickHandler = null;

	public interface IItemClick {
		public void onClick(View v);
	}

	public interface ITextChange {
		public void onTextChange(CharSequence s);

		public void afterTextChanged(Editable s);
	}

	public EditCompleteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	public EditCompleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public EditCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public EditCompleteView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.addTextChangedListener(new OnTextChangedHandler());
		clickHandler = new OnClickHandler();
		completeView = new ListView(context);
		completeView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Built focusable, then set non-focusable right after, so the popup does not take input
		// focus away from the field while the user keeps typing.
		popupWin = new PopupWindow(completeView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWin.setTouchable(true);
		popupWin.setFocusable(false);
		popupWin.setOutsideTouchable(false);
		setCompleteBackground(R.drawable.edit_bg_normal);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (popupWin != null) {
			// Matching the field's width on every resize keeps the dropdown aligned with it.
			popupWin.setWidth(w);
			popupWin.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public void touchOutsideByParent() {
		// Needs the field to have a parent: getRootView returns the topmost ancestor, or the field
		// itself when detached, and the field is not a ViewGroup.
		ViewGroup vg = (ViewGroup) this.getRootView();
		setViewTouchListener(vg);
	}

	private class OnTouchHandler implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			// Touches on the field itself keep the popup open; returning false lets every hooked
			// view still handle its own touch normally.
			if (v != EditCompleteView.this) {
				hideComplete();
			}
			return false;
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		if (completeView != null) {
			completeView.setAdapter(adapter);
		}
	}
	
	public BaseAdapter getAdapter() {
		return (completeView != null) ? (BaseAdapter)completeView.getAdapter() : null;
	}

	public void setCompleteBackground(Drawable background) {
		if (popupWin != null) {
			popupWin.setBackgroundDrawable(background);
		}
	}

	public void setCompleteBackground(int resId) {
		setCompleteBackground(this.getResources().getDrawable(resId));
	}

	public boolean isShow() {
		return (popupWin != null) ? popupWin.isShowing() : false;
	}

	/**
	 * Drops the popup 2 pixels below the field; any exception from showing is swallowed, so a
	 * failed show is silent.
	 */
	public void showComplete() {
		try {
			if (popupWin != null && !popupWin.isShowing()) {
				popupWin.showAsDropDown(this, 0, 2);
			}
		} catch (Exception e) {

		}
	}

	public void hideComplete() {
		try {
			if (popupWin != null && popupWin.isShowing()) {
				popupWin.dismiss();
			}
		} catch (Exception e) {

		}
	}

	public void setOnItemClickListener(IItemClick itemClick) {
		this.click_item = itemClick;
	}

	public void setOnTextChangeListener(ITextChange textChange) {
		this.text_change = textChange;
	}

	public View getEditCompleteItem(int resource) {
		View v = LayoutInflater.from(this.getContext()).inflate(resource, null);
		// Every row built here shares one click handler, which notifies the listener before hiding
		// the popup.
		v.setOnClickListener(clickHandler);
		return v;
	}

	public String getTextToString() {
		Editable txt = this.getText();
		return (txt == null) ? "" : txt.toString().trim();
	}

	private class OnTextChangedHandler implements TextWatcher {

		public void afterTextChanged(Editable s) {
			// The check uses trimmed text, so whitespace-only input also closes the popup.
			if (EditCompleteView.this.getTextToString().equals("")) {
				EditCompleteView.this.hideComplete();
			}
			if (EditCompleteView.this.text_change != null) {
				EditCompleteView.this.text_change.afterTextChanged(s);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (EditCompleteView.this.text_change != null) {
				EditCompleteView.this.text_change.onTextChange(s);
			}
		}
	}

	private class OnClickHandler implements View.OnClickListener {
		public void onClick(View v) {
			if (EditCompleteView.this.click_item != null) {
				EditCompleteView.this.click_item.onClick(v);
			}
			EditCompleteView.this.hideComplete();
		}
	}

	/**
	 * Depth-first walk in which each ViewGroup gets a handler and is then searched, and each leaf
	 * gets one too. setOnTouchListener replaces any listener a view already had, and views added
	 * later are not covered.
	 */
	private void setViewTouchListener(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			if (vg.getChildAt(i) instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) vg.getChildAt(i);
				if (g != null) {
					g.setOnTouchListener(new OnTouchHandler());
					setViewTouchListener(g);
				}
			} else {
				View v = vg.getChildAt(i);
				if (v != null) {
					v.setOnTouchListener(new OnTouchHandler());
				}
			}
		}
	}
}
