/*
 * Activity that hosts a BrowserView for the URL in the intent extra "url", with layout and
 * title-bar behaviour picked by the "pagetype" extra. In default mode the bar shows without title
 * text while a page loads, hides once loading ends with STATUS_OK or CHECK_FINISH, and reappears
 * with opacity growing as the page scrolls; in top mode bar and title stay shown. A page
 * configuration set on the view refills the title-bar buttons, whose clicks run named JavaScript
 * functions, and results returned with REQUEST_CODE reach a named function as one quoted string.
 */
package com.ralnozo.app.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.struct.WebConfVO;
import com.ralnozo.app.ui.BaseActivity;

public class BrowserAct extends BaseActivity {
    public static final int REQUEST_CODE = 11223344;
    public static final int DEFAULT_TYPE = 0;//非顶部模式
    public static final int TOP_TYPE = 1;//顶部模式
    private BrowserView mWebView = null;

    private View mTitleBar = null;
    private TextView mTitleTxt = null;
    private BarButtonGroup mTitleBtn = null;
    private String mUrl = null;
    private int mPageType = DEFAULT_TYPE;

    private BrowserView.PageScrollHandler mPageScrollHandler = new BrowserView.PageScrollHandler() {
        // Holds the last opacity after the adjustments below, so a repeated value returns early.
        private int mAlpha = 0;

        @Override
        public void onScroll(int l, int t, int oldl, int oldt) {
            // Opacity is the scroll offset plus 20: t=5 gives 25, at most 30, so the bar hides and
            // 20 is stored; t=100 gives 120, shown at that opacity; t=500 gives 520, capped at
            // 255.
            int alpha = Math.abs(t) + 20;
            if (mAlpha == alpha) return;
            mAlpha = alpha;

            if (mAlpha <= 30) {
                mAlpha = 20;
                hideTitleBar();
            } else {
                if (mAlpha > 255) {
                    mAlpha = 255;
                }
                showTitleBar();
                setAlpha(mAlpha);
            }
        }
    };

    private LoaderWebPageHandler mLoaderWebPageHandler = new LoaderWebPageHandler() {
        @Override
        public void onStartHandler() {
            super.onStartHandler();
            // Each new load starts from a fully opaque bar with the button group hidden until a
            // configuration arrives.
            resetTitleBar();
        }

        @Override
        public void onFinishHandler(int code) {
            super.onFinishHandler(code);
            if (code == LoaderWebPageHandler.STATUS_OK || code == LoaderWebPageHandler.CHECK_FINISH) {
                if (mPageType == DEFAULT_TYPE) {
                    setAlpha(0);
                    hideTitleBar();
                }
            }
        }

        @Override
        public void refresh(String url) {
            // Stored before reloading so the new URL is the one onSaveInstanceState keeps.
            mUrl = url;
            initWebPage();
        }
    };

    private BrowserChromeClient mBrowserChromeClient = new BrowserChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title of exactly "-" shows as an empty title.
            if (title.equalsIgnoreCase("-")) {
                mTitleTxt.setText("");
            } else {
                mTitleTxt.setText(title);
            }
        }
    };

    private BrowserView.NoticeDataChanger mNoticeDataChanger = new BrowserView.NoticeDataChanger() {
        @Override
        public void noticeConfChanger() {
            // setConf stores the configuration before calling this, so this read returns the new
            // value.
            WebConfVO webConfVO = mWebView.getWebConf();
            if (webConfVO != null) {
                mTitleBtn.setData(webConfVO.getBtnConfs());
                // resetTitleBar hides the group at each page start; it becomes visible again only
                // here, once a configuration arrives.
                if (mTitleBtn.getVisibility() != View.VISIBLE) {
                    mTitleBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mUrl = intent.getStringExtra("url");
            mPageType = intent.getIntExtra("pagetype", DEFAULT_TYPE);
        }

        // Either layout has to provide webView, titleBar, titleTitle, backBtn and titleBtn, since
        // the code below uses them without null checks.
        if (mPageType == TOP_TYPE) {
            setContentView(R.layout.browser_top_act);
        } else {
            setContentView(R.layout.browser_act);
        }

        mWebView = (BrowserView) findViewById(R.id.webView);
        mWebView.useDefaultJavascriptInterface(this);
        mWebView.setWebChromeClient(mBrowserChromeClient);
        mWebView.setLoaderWebPageHandler(mLoaderWebPageHandler);
        if (mPageType == DEFAULT_TYPE) {
            // Top mode registers no scroll handler, so its title bar never fades with scrolling.
            mWebView.setPageScrollHandler(mPageScrollHandler);
        }
        mWebView.setNoticeDataChanger(mNoticeDataChanger);

        mTitleBar = findViewById(R.id.titleBar);
        mTitleTxt = (TextView) findViewById(R.id.titleTitle);
        BarButton backBtn = (BarButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(mClickListener);
        backBtn.setNormalUrl("drawable://" + R.drawable.browser_back_normal);
        backBtn.setFocusedUrl("drawable://" + R.drawable.browser_back_pressed);
        mTitleBtn = (BarButtonGroup) findViewById(R.id.titleBtn);
        mTitleBtn.setOnButtonClickLisntener(mButtonClickListener);
        // Must come after the view lookups, since resetTitleBar and loadUrl use those fields.
        initWebPage();
    }

    private void initWebPage() {
        resetTitleBar();
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", mUrl);
        outState.putInt("pagetype", mPageType);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so the layout was already chosen from the
        // intent; these values matter for later reloads and saves.
        mUrl = savedInstanceState.getString("url");
        mPageType = savedInstanceState.getInt("pagetype", DEFAULT_TYPE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (data != null) {
                String fun = data.getStringExtra("fun");
                String result = data.getStringExtra("result");
                onCallFun(fun, result);
            }
        }
    }

    private void onCallFun(String fun, String result) {
        if (fun != null && !fun.isEmpty()) {
            if (result != null && !result.isEmpty()) {
                // escape so the value stays inside the single-quoted JS string
                String escaped = result.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // With result it's the escaped text is it\'s and the call becomes fun('it\'s');
                // backslashes are doubled first so those added for quotes and newlines are not
                // doubled again.
                mWebView.excuteJS(fun, "'" + escaped + "'");
            } else {
                // A null or empty result calls the function with no arguments.
                mWebView.excuteJS(fun);
            }
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backBtn:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private BarButtonGroup.OnButtonClickLisntener mButtonClickListener = new BarButtonGroup.OnButtonClickLisntener() {
        @Override
        public void onClick(String method) {
            if (method != null) {
                // method is the tag string BarButtonGroup took from the button configuration, run
                // as a no-argument JavaScript call.
                mWebView.excuteJS(method);
            }
        }
    };

    /**
     * Bar fully opaque and buttons hidden; default mode shows the bar but hides the title text
     * until scrolling reveals it, while top mode shows both.
     */
    private void resetTitleBar() {
        setAlpha(255);
        mTitleBtn.setVisibility(View.GONE);
        if (mPageType == TOP_TYPE) {
            showTitleBar();
        } else {
            mTitleBar.setVisibility(View.VISIBLE);
            mTitleTxt.setVisibility(View.GONE);
        }
    }

    private void hideTitleBar() {
        if (mTitleBar.getVisibility() != View.GONE) {
            mTitleBar.setVisibility(View.GONE);
        }
        if (mTitleTxt.getVisibility() != View.GONE) {
            mTitleTxt.setVisibility(View.GONE);
        }
    }

    private void showTitleBar() {
        if (mTitleBar.getVisibility() != View.VISIBLE) {
            mTitleBar.setVisibility(View.VISIBLE);
        }
        if (mTitleTxt.getVisibility() != View.VISIBLE) {
            mTitleTxt.setVisibility(View.VISIBLE);
        }
    }

    private void setAlpha(int alpha) {
        // Needs titleBar to have a background drawable; alpha runs 0 to 255 and is applied both to
        // that background and to the black title text.
        mTitleBar.getBackground().setAlpha(alpha);
        mTitleTxt.setTextColor(Color.argb(alpha, 0, 0, 0));
    }
}
