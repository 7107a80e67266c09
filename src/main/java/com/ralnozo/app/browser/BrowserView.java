/*
 * FrameLayout that stacks an inner WebView under a LoaderView overlay and routes page loads
 * through a LoaderWebPageHandler. loadUrl loads nothing itself: it hands the URL to the handler's
 * onCheckUrlHandler, and only checkUrlComplete puts a URL into the WebView. JavaScript functions
 * run by posting javascript: URLs to the WebView, a configuration passed to setConf is kept and
 * announced to the NoticeDataChanger, and scroll changes go to the PageScrollHandler. The client
 * and handler setters link to each other, so after construction the current BrowserClient reports
 * to the current handler whichever was set last.
 */
package com.ralnozo.app.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralnozo.app.R;
import com.ralnozo.app.struct.WebConfVO;
import com.ralnozo.app.ui.common.LoaderView;

public class BrowserView extends FrameLayout {
    private MyBrowser mBrowser = null;
    private LoaderView mLoaderView = null;
    private BrowserClient mBrowserClient = null;
    private BrowserChromeClient mBrowserChromeClient = null;
    private LoaderWebPageHandler mLoaderWebPageHandler = null;
    private PageScrollHandler mPageScrollHandler = null;
    private NoticeDataChanger mNoticeDataChanger = null;
    private WebConfVO mWebConfVO = null;

    public BrowserView(Context context) {
        super(context);
        initView(context);
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BrowserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BrowserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        mLoaderView = new LoaderView(context);
        addView(mLoaderView);
        mLoaderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mBrowser = new MyBrowser(context);
        // Inserted at index 0, below the loader view added first, so the overlay draws on top of
        // the page.
        addView(mBrowser, 0);
        mBrowser.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // mLoaderWebPageHandler is still null here; the setLoaderWebPageHandler call below then
        // links a new handler into this client.
        setWebViewClient(new BrowserClient());
        setWebChromeClient(new BrowserChromeClient());
        setLoaderWebPageHandler(new LoaderWebPageHandler());
    }

    public void useDefaultJavascriptInterface(Activity act) {
        addJavascriptInterface(new JavaScriptInterface(act));
    }

    @SuppressLint("AddJavascriptInterface")
    public void addJavascriptInterface(JavaScriptInterface instance) {
        // The interface object gets this view before being exposed to page scripts under the given
        // global name.
        instance.setBrowserView(this);
        mBrowser.addJavascriptInterface(instance, "MengWu");
    }

    public void setWebViewClient(BrowserClient client) {
        mBrowserClient = client;
        mBrowserClient.setLoaderWebPageListener(mLoaderWebPageHandler);
        mBrowser.setWebViewClient(client);
    }

    public void setWebChromeClient(BrowserChromeClient client) {
        mBrowserChromeClient = client;
        mBrowser.setWebChromeClient(client);
    }

    public void setLoaderWebPageHandler(LoaderWebPageHandler listener) {
        mLoaderWebPageHandler = listener;
        // Each handler gets this view, and any client already set is switched to report to it.
        mLoaderWebPageHandler.setBrowserView(this);
        if (mBrowserClient != null) {
            mBrowserClient.setLoaderWebPageListener(mLoaderWebPageHandler);
        }
    }

    public void refresh(String url) {
        // Reloading is left to the handler; BrowserAct's handler stores the URL and starts a fresh
        // load.
        mLoaderWebPageHandler.refresh(url);
    }

    public void loadUrl(String url) {
        // This only starts the handler's URL check; checkUrlComplete does the actual WebView load.
        mLoaderWebPageHandler.onCheckUrlHandler(url);
    }

    public void checkUrlComplete(String url) {
        mBrowser.loadUrl(url);
    }

    public void excuteJS(final String method) {
        // Posting runs the call on the WebView's thread, so callers on other threads, such as
        // JavaScript interface methods that WebView invokes off the UI thread, can use it; method
        // "init" becomes javascript:init().
        mBrowser.post(new Runnable() {
            @Override
            public void run() {
                mBrowser.loadUrl("javascript:" + method + "()");
            }
        });
    }

    public void excuteJS(final String method, final String params) {
        mBrowser.post(new Runnable() {
            @Override
            public void run() {
                // params goes in verbatim, so callers pass ready JavaScript literals: params 'ok'
                // with its quotes gives javascript:fn('ok').
                mBrowser.loadUrl("javascript:" + method + "(" + params + ")");
            }
        });
    }

    public void showLoading() {
        mLoaderView.showLoading();
    }

    public void showLoading(String msg) {
        mLoaderView.showLoading(msg);
    }

    public void hideLoading() {
        mLoaderView.hide();
    }

    public void showError(int code) {
        String msg;
        // Only NETWORK_CONNECT_FAIL gets the no-network text; every other code gets the generic
        // loading error, and the code itself is passed on to the overlay.
        if (code == LoaderWebPageHandler.NETWORK_CONNECT_FAIL) {
            msg = (String) getContext().getText(R.string.common_no_network);
        } else {
            msg = (String) getContext().getText(R.string.common_loading_err);
        }
        mLoaderView.showError(code, msg);
    }

    public void hideError() {
        // Same call as hideLoading: one overlay shows both the loading and the error state, so
        // hiding it clears either.
        mLoaderView.hide();
    }

    public void setConf(WebConfVO conf) {
        // Stored before notifying so the listener's getWebConf sees this value; a null conf also
        // triggers the notice.
        mWebConfVO = conf;
        if (mNoticeDataChanger != null) {
            mNoticeDataChanger.noticeConfChanger();
        }
    }

    public WebConfVO getWebConf() {
        return mWebConfVO;
    }

    public WebSettings getSettings() {
        return mBrowser.getSettings();
    }

    public void setPageScrollHandler(PageScrollHandler listener) {
        // Null stops scroll forwarding; only one handler is kept.
        mPageScrollHandler = listener;
    }

    public void setNoticeDataChanger(NoticeDataChanger listener) {
        mNoticeDataChanger = listener;
    }

    public interface PageScrollHandler {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    public interface NoticeDataChanger {
        void noticeConfChanger();
    }

    //WebView默认长按会弹出菜单
    private class MyBrowser extends WebView {

        public MyBrowser(Context context) {
            super(context);
            initView();
        }

        public MyBrowser(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView();
        }

        public MyBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initView();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public MyBrowser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            initView();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public MyBrowser(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
            super(context, attrs, defStyleAttr, privateBrowsing);
            initView();
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void initView() {
            // JavaScript, DOM storage, databases and the app cache are switched on for pages
            // loaded here, with UTF-8 as the default text encoding.
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            WebSettings settings = getSettings();
            settings.setUserAgentString(getHttpUa());
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDefaultTextEncodingName("UTF-8");
            settings.setJavaScriptEnabled(true);
            setOnLongClickListener(mLongClickListener);
        }

        private OnLongClickListener mLongClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consuming every long press keeps WebView from acting on it.
                return true;
            }
        };

        private String getHttpUa() {
            // Only the OS release and device model vary; for release 9 and model X the text reads
            // Android 9; zh-cn; X Build/JDQ39 and the rest is fixed.
            String version = Build.VERSION.RELEASE;
            String model = Build.MODEL;
            return "Mozilla/5.0 "
                    + "(Linux; U; " + "Android " + version + "; " + "zh-cn" + "; " + model + " Build/JDQ39)"
                    + " AppleWebKit/537.36 (KHTML, like Gecko)Version/4.0 MQQBrowser/5.7 Mobile Safari/537.36";
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // t is the vertical scroll offset in pixels, which BrowserAct turns into the title
            // bar's opacity.
            if (mPageScrollHandler != null) {
                mPageScrollHandler.onScroll(l, t, oldl, oldt);
            }
        }
    }
}
