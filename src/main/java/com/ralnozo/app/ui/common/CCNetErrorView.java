/*
 * A panel, hidden at first, that shows a network error message with a refresh button and a check
 * button. Refresh hides the panel and then runs the caller's listener. Check runs a chain of
 * diagnostics: it reads the connection state from NetWorkUtil; if connected, it times a fixed HTTP
 * GET; if that succeeds and setCheckTask4Image gave a URL, it fetches that image and tries to
 * decode it. Each step appends a coloured status line to checkStatusContainer, and an animated
 * LoadTextView marks the step in progress.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnozo.app.R;
import com.ralnozo.app.util.DisplayUtil;
import com.ralnozo.app.util.NetWorkUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class CCNetErrorView extends LinearLayout {

    private Button refreshButton;
    private Button checkButton;
    private LinearLayout checkStatusContainer;
    private TextView errorTitle;
    private TextView errorContent;

    /**
     * Optional image URL and Referer for the last diagnostic step; while the URL is null, that
     * step is skipped.
     */
    private String checkImageUrl = null;
    private String checkImageUrlReferer = null;

    public CCNetErrorView(Context context) {
        super(context);
        this.initView();
    }

    public CCNetErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public CCNetErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView();
    }

    public CCNetErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initView();
    }

    public void initView() {
        // The layout is inflated without a parent and added as the single child, so this panel's
        // centring gravity positions it.
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.cc_net_load_error, null);
        this.addView(view);
        this.setGravity(Gravity.CENTER);
        // The panel starts hidden and becomes visible only through one of the show methods.
        this.setVisibility(View.GONE);

        this.refreshButton = (Button) view.findViewById(R.id.cc_net_error_btn_refresh);
        this.checkButton = (Button) view.findViewById(R.id.cc_net_error_btn_check);
        this.checkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStatusContainer.removeAllViews();
                checkNetStatus();
            }
        });
        this.checkStatusContainer = (LinearLayout) view.findViewById(R.id.cc_net_error_check_status_msg);
        this.errorTitle = (TextView) view.findViewById(R.id.cc_net_error_tip_title);
        this.errorContent = (TextView) view.findViewById(R.id.cc_net_error_tip);
    }

    public void setCheckTask4Image(String url, String refer) {
        this.checkImageUrl = url;
        this.checkImageUrlReferer = refer;
    }

    /**
     * The refresh button has no handler until this is called; the panel hides before the listener
     * runs, so the listener can show it again on a new failure.
     */
    public void setOnRefreshClickListener(final View.OnClickListener listener) {
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                listener.onClick(v);
            }
        });
    }

    /**
     * Title and text come from string resources; unlike show(String), this keeps the status lines
     * of an earlier check.
     */
    public void show() {
        this.setVisibility(View.VISIBLE);
        Resources resources = this.getResources();
        this.errorTitle.setText(resources.getString(R.string.cc_load_net_tip));
        this.errorContent.setText(resources.getString(R.string.cc_load_net_error_tip));
    }

    public void show(String msg) {
        this.errorTitle.setText("提示：");
        this.errorContent.setText(msg);
        this.setVisibility(View.VISIBLE);
        this.resetCheckStatus();
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public void resetCheckStatus() {
        this.checkStatusContainer.removeAllViews();
    }

    private void checkNetStatus() {
        // Results of a previous run are cleared first, so repeated checks do not pile up lines.
        this.checkStatusContainer.removeAllViews();
        this.checkStatusContainer.setVisibility(View.VISIBLE);
        boolean isConnect = false;

        this.checkStatusContainer.addView(this.createMsg("· 开始检测网络...", true));

        // Values 1 and 2 count as connected, each with its own message; any other value counts as
        // disconnected and ends the check.
        int net = NetWorkUtil.getEnv(this.getContext());
        switch (net) {
            case 1:
                isConnect = true;
                this.checkStatusContainer.addView(this.createMsg("· 网络连接正常，网络类型：移动网络.", true));
                break;
            case 2:
                isConnect = true;
                this.checkStatusContainer.addView(this.createMsg("· 网络连接正常，网络类型：WIFI.", true));
                break;
            default:
                isConnect = false;
                this.checkStatusContainer.addView(this.createMsg("· 该设备未连接联网", false));
                break;
        }

        if (isConnect) {
            final LoadTextView loading = new LoadTextView(getContext());
            loading.setText("· 开始检测网络是否稳定");
            loading.start();
            this.checkStatusContainer.addView(loading);

            AsyncHttpClient client = new AsyncHttpClient();
            // Timeout of 5000 ms, so a slow or dead link fails within a few seconds instead of
            // waiting on the client default.
            client.setTimeout(5 * 1000);
            final long current = System.currentTimeMillis();
            client.get("http://libs.baidu.com/jquery/1.9.0/jquery.js", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Integer division truncates the elapsed time to whole seconds: 850 ms gives 0
                    // and the first message, 1999 ms gives 1 and the second.
                    long second = (System.currentTimeMillis() - current) / 1000;
                    if (second < 1.0f) {
                        checkStatusContainer.addView(createMsg("· 网络状态很好", true));
                    } else {
                        checkStatusContainer.addView(createMsg("· 网络状态一般", true));
                    }

                    // The image step runs only after the speed test succeeds; a failed test ends
                    // the chain.
                    if (checkImageUrl != null) {
                        checkImageTask();
                    }

                    loading.stop();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A status of 0 means no HTTP response arrived, for example after a timeout,
                    // and gets its own message apart from HTTP error codes.
                    if (statusCode == 0) {
                        checkStatusContainer.addView(createMsg("· 网络状态较差", false));
                    } else {
                        checkStatusContainer.addView(createMsg("· 检测失败", false));
                    }
                    loading.stop();
                }
            });
        }
    }

    private void checkImageTask() {
        final LoadTextView loading = new LoadTextView(getContext());
        loading.setText("· 开始检测图片状态");
        loading.start();
        this.checkStatusContainer.addView(loading);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(5 * 1000);
        // Each check builds a new client, so the Referer header is sent only when one was given
        // and never carries over between runs.
        if (this.checkImageUrlReferer != null) {
            client.addHeader("Referer", this.checkImageUrlReferer);
        }
        client.get(this.checkImageUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null) {
                    checkStatusContainer.addView(createMsg("· 图片损坏", false));
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // A sample size of 8 decodes at 1/8 width and height, so a 1600×1200 image
                    // decodes as 200×150, enough to tell a valid image from a broken one.
                    options.inSampleSize = 8;

                    try {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length, options);
                        // decodeByteArray returns null when the bytes are not a decodable image.
                        if (bitmap == null) {
                            checkStatusContainer.addView(createMsg("· 图片损坏", false));
                        } else {
                            checkStatusContainer.addView(createMsg("· 正常加载图片.", true));
                        }
                    } catch (OutOfMemoryError e) {
                        checkStatusContainer.addView(createMsg("· 检测失败，内存不足", false));
                    }
                }

                loading.stop();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String msg = "";
                // 0 means no response and 404 a missing resource; any other code is shown as a
                // number.
                switch (statusCode) {
                    case 0:
                        msg = "· 加载图片超时";
                        break;
                    case 404:
                        msg = "· 当前页面缺图";
                        break;
                    default:
                        msg = "· 无法加载图片 错误码：" + statusCode;
                        break;
                }
                checkStatusContainer.addView(createMsg(msg, false));
                loading.stop();
            }
        });
    }

    /**
     * Builds one 13sp status line, coloured by success or failure, with a fixed width of 223dp so
     * long messages wrap.
     */
    private TextView createMsg(String msg, boolean isSuccess) {
        TextView tv = new TextView(this.getContext());
        tv.setText(msg);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        Resources res = getResources();
        if (isSuccess) {
            tv.setTextColor(res.getColor(R.color.cc_net_status_success));
        } else {
            tv.setTextColor(res.getColor(R.color.cc_net_status_failure));
        }
        tv.setWidth(DisplayUtil.dip2px(this.getContext(), 223));
        return tv;
    }

    /**
     * A TextView that animates trailing dots. A Timer thread posts to a Handler created in
     * initView, so the text changes run on that Handler's thread rather than on the Timer thread.
     */
    private class LoadTextView extends TextView {
        private String baseText;
        private Timer timer;
        private Handler handler;
        private int step = 0;

        public LoadTextView(Context context) {
            super(context);
            this.initView();
        }

        public LoadTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.initView();
        }

        public LoadTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.initView();
        }

        public LoadTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            this.initView();
        }

        /**
         * The first tick comes after 100 ms, then one every 1000 ms. The Timer is created once and
         * cannot schedule again after cancel(), so each instance can run only once.
         */
        public void start() {
            this.step = 0;
            this.timer.schedule(new TimerTask() {
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            }, 100, 1000);
        }

        public void stop() {
            this.timer.cancel();
        }

        private void initView() {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
            this.setTextColor(getResources().getColor(R.color.cc_net_status_success));
            this.baseText = "";
            this.timer = new Timer();
            this.handler = new Handler() {
                public void handleMessage(Message msg) {
                    // The first tick captures the label set before start() as the base text.
                    if (baseText.isEmpty()) {
                        baseText = getText().toString();
                    }
                    // With the label "X", the ticks show "X.", "X..", "X...", and then "X." again,
                    // because step is set to 0 and then incremented to 1, so the cycle repeats.
                    if (step < 3) {
                        setText(getText() + ".");
                    } else {
                        setText(baseText + ".");
                        step = 0;
                    }
                    step++;
                    super.handleMessage(msg);
                }
            };
        }
    }
}
