/*
 * Builds guide popups from a view or an image resource and records each one so reset or freeAll
 * can dismiss them together. Every popup has a transparent background, does not take focus or
 * react to outside touches, and closes when its content view is tapped.
 */
package com.ralnozo.app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class UserGuideManage {

	private ArrayList<PopupWindow> mPopupWindows;

	public UserGuideManage() {
		this.mPopupWindows = new ArrayList<PopupWindow>();
	}

	/**
	 * Dismisses each recorded popup, ignoring exceptions from dismiss, then starts a new empty
	 * list. Popups closed by a tap stay in the list until this runs.
	 */
	public void reset() {
		if (this.mPopupWindows != null) {
			for (PopupWindow pop : this.mPopupWindows) {
				if (pop != null) {
					try {
						pop.dismiss();
					} catch (Exception ex) {
					}
				}
			}

			this.mPopupWindows = new ArrayList<PopupWindow>();
		}
	}

	public PopupWindow makeTip(View view, final Context context, int width,
			int height) {
		final PopupWindow popupWindow = new PopupWindow(view, width, height);
		Drawable bg = context.getResources().getDrawable(
				android.R.color.transparent);
		popupWindow.setBackgroundDrawable(bg);
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		this.mPopupWindows.add(popupWindow);

		return popupWindow;
	}
	
	public PopupWindow makeTip(View view, final Context context) {
		return this.makeTip(view, context, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The image is stretched with FIT_XY to fill the popup, and the popup fills its parent.
	 */
	public PopupWindow makeTip(int resId, Context context) {
		ImageView image = new ImageView(context);
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageResource(resId);

		return this.makeTip(image, context, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	public void freeAll() {
		this.reset();
	}
}
