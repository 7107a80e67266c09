/*
 * Horizontal, centered row of 60dp square buttons rebuilt from a list of button configurations: an
 * entry with a non-empty normal URL becomes an image BarButton, otherwise one with a non-null
 * label becomes a text Button, and entries with neither are skipped. Each button's tag holds the
 * entry's function name, and one shared click listener hands that string to the registered
 * OnButtonClickLisntener.
 */
package com.ralnozo.app.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralnozo.app.R;
import com.ralnozo.app.struct.WebConfVO;
import com.ralnozo.app.util.DisplayUtil;

import java.util.ArrayList;

public class BarButtonGroup extends LinearLayout {
    private int ITEMSIZE = 0;

    public BarButtonGroup(Context context) {
        super(context);
        initView(context);
    }

    public BarButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BarButtonGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BarButtonGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);
        ITEMSIZE = DisplayUtil.dip2px(context, 60);
    }

    public void setData(ArrayList<WebConfVO.BtnConf> data) {
        // Old buttons are cleared first, so each call replaces the row; a null or empty list
        // leaves it empty.
        removeAllViews();
        if (data != null && data.size() != 0) {
            int count = data.size();
            for (int i = 0; i < count; i++) {
                WebConfVO.BtnConf btnConf = data.get(i);
                // The image form wins when an entry has both a URL and a label; an empty label
                // still yields a blank text button.
                if (btnConf.getNormalUrl() != null && !btnConf.getNormalUrl().isEmpty()) {
                    createImgeButton(btnConf.getNormalUrl(), btnConf.getFocusedUrl(), btnConf.getFun());
                } else if (btnConf.getLabel() != null) {
                    createButton(btnConf.getLabel(), btnConf.getFun());
                }
            }
        }
    }

    private void createButton(String label, String method) {
        Button button = new Button(getContext());
        addView(button);
        // Inside a LinearLayout subclass, LayoutParams here is LinearLayout.LayoutParams, giving
        // the fixed ITEMSIZE square.
        button.setLayoutParams(new LayoutParams(ITEMSIZE, ITEMSIZE));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(getColorStateList(Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK));
        button.setBackgroundResource(R.drawable.browser_titlebar_btn);
        button.setText(label);
        button.setTag(method);
        button.setOnClickListener(mClickListener);
    }

    /**
     * ColorStateList uses the first row of states that matches, so order matters: pressed and
     * enabled gives white, enabled and focused gives the focused color, plain enabled gives
     * normal; a disabled view falls through to the focused, window-focused or empty row, and the
     * empty row matches anything.
     */
    private ColorStateList getColorStateList(int normal, int pressed, int focused, int unable) {
        int[] colors = new int[]{pressed, focused,
                normal, focused,
                unable, normal};
        int[][] states = new int[][]{{android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled, android.R.attr.state_focused},
                {android.R.attr.state_enabled}, {android.R.attr.state_focused},
                {android.R.attr.state_window_focused}, {}};
        return new ColorStateList(states, colors);
    }

    private void createImgeButton(String normal, String focused, String method) {
        BarButton imageButton = new BarButton(getContext());
        addView(imageButton);
        imageButton.setLayoutParams(new LayoutParams(ITEMSIZE, ITEMSIZE));
        imageButton.setNormalUrl(normal);
        imageButton.setFocusedUrl(focused);
        imageButton.setTag(method);
        imageButton.setOnClickListener(mClickListener);
    }

    private OnButtonClickLisntener mOnButtonClickLisntener = null;
    private View.OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnButtonClickLisntener != null) {
                // BarButton extends ImageButton, not Button, so both types are checked before the
                // tag is cast to String.
                if (view instanceof Button || view instanceof BarButton) {
                    mOnButtonClickLisntener.onClick((String) view.getTag());
                }
            }
        }
    };

    public interface OnButtonClickLisntener {
        void onClick(String method);
    }

    public void setOnButtonClickLisntener(OnButtonClickLisntener lisntener) {
        // Passing null makes later clicks do nothing.
        mOnButtonClickLisntener = lisntener;
    }
}
