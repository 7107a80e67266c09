package com.ralnozo.app.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small round count drawn over target. The constructor puts target into a FrameLayout in its
 * place in the parent (same index and layout params) and adds the badge on top of it, hidden until
 * show(). setBadgePosition gives the badge's left edge as a percentage of the target's width; the
 * badge sits at the target's top edge.
 */
public class BadgeView extends TextView {
	private View target;
	private int badgePosition = 0;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;

		float density = getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.rgb(0xf0, 0x3c, 0x3c));
		background.setCornerRadius(8 * density);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		int padding = (int) (4 * density);
		setPadding(padding, 0, padding, 0);
		setVisibility(View.GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, lp);
			// the container takes target's size rule; target fills it, or wraps when target wrapped
			container.addView(target, new FrameLayout.LayoutParams(
					lp.width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
					lp.height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
		}
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		requestLayout();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		setTranslationX(target.getWidth() * badgePosition / 100f);
	}
}
