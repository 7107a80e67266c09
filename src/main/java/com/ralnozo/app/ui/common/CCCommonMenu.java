/*
 * A vertical LinearLayout that hosts itself in a focusable PopupWindow to act as a drop-down menu.
 * addItem inflates a row, tags it with an integer id and wires it to one shared click handler.
 * Clicking a row hides the popup and reports the id to the registered IItemClickListener.
 * removeItem finds rows by that tag. show places the popup below an anchor view, with offsets
 * given in dp.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnozo.app.R;

public class CCCommonMenu extends LinearLayout {

    private PopupWindow popupWin = null;
    private OnClickHandler clickHandler = null;
    private IItemClickListener itemClick = null;
    /**
     * Layout inflated for each row; it must contain menu_item_txt and menu_item_hr.
     */
    private int defaultResId = R.layout.cc_common_menu_item;

    public CCCommonMenu(Context context) {
        super(context);
        this.initView(context);
    }

    public CCCommonMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public CCCommonMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    public CCCommonMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initView(context);
    }

    private void initView(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundResource(R.color.common_black);
        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // This view is the popup's content, so rows added later appear inside it; the final true
        // makes the popup focusable.
        this.popupWin = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.popupWin.setTouchable(true);
        this.popupWin.setFocusable(true);
        // A background drawable is set too, because PopupWindow on older platform versions
        // dismisses on outside touches only when it has one.
        this.popupWin.setOutsideTouchable(true);
        Drawable d = this.getResources().getDrawable(R.drawable.common_rec_border);
        this.popupWin.setBackgroundDrawable(d);

        this.clickHandler = new OnClickHandler();
    }

    public void show(View anchor) {
        // By default the popup sits 0dp across and 2dp below the anchor.
        this.show(anchor, 0, 2);
    }

    public void show(View anchor, int xoffDip, int yoffDip) {
        try {
            // An already showing popup is left alone, so repeated calls do not stack, and
            // exceptions thrown while showing are swallowed.
            if (anchor != null && this.popupWin != null && this.popupWin.isShowing() == false) {
                int xoff = this.dipToPixels(xoffDip);
                int yoff = this.dipToPixels(yoffDip);
                this.popupWin.showAsDropDown(anchor, xoff, yoff);
            }
        } catch (Exception e) {
        }
    }

    public void hide() {
        try {
            if (this.popupWin != null && this.popupWin.isShowing()) {
                this.popupWin.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public void setItemClickListener(IItemClickListener listener) {
        this.itemClick = listener;
    }

    public void addItem(int itemId, CharSequence title) {
        // Each new row reveals the separator of the row before it and hides its own, so every row
        // except the last shows a divider.
        if (this.getChildCount() > 0) {
            View lastItem = this.getChildAt(this.getChildCount() - 1);
            if (lastItem != null) {
                lastItem.findViewById(R.id.menu_item_hr).setVisibility(View.VISIBLE);
            }
        }

        View item = inflate(this.getContext(), this.defaultResId, null);
        this.addView(item);

        // The id is autoboxed to an Integer; removeItem and the click handler read it back with an
        // (int) cast.
        item.setTag(itemId);
        item.setOnClickListener(clickHandler);

        TextView txt = (TextView) item.findViewById(R.id.menu_item_txt);
        txt.setText(title);

        item.findViewById(R.id.menu_item_hr).setVisibility(View.GONE);
    }

    public void removeItem(int itemId) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View item = this.getChildAt(i);
            // addItem does not check ids for uniqueness, so only the first row with a matching id
            // is removed.
            int tagId = (int) item.getTag();
            if (itemId == tagId) {
                this.removeViewAt(i);
                break;
            }
        }
    }

    private class OnClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With no listener set, a click does nothing, and the popup is not hidden either.
            if (itemClick != null) {
                hide();
                itemClick.onClick((int) v.getTag(), v);
            }
        }
    }

    public interface IItemClickListener {
        void onClick(int itemId, View view);
    }

    /**
     * The conversion truncates, so fractional pixel values are dropped.
     */
    private int dipToPixels(int dip) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }
}
