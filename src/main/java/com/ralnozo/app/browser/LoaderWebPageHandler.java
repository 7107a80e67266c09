/*
 * Checks that a URL can be reached before the BrowserView shows it. With no network it reports an
 * error; otherwise it shows the loading indicator and sends an HTTP HEAD request. The reply's
 * status code is passed as a message to a Handler. The Handler turns 200 into a check-finished
 * signal that calls checkUrlComplete with the stored URL, and reports any other status as an
 * error. setBrowserView must run first, since it sets both the view and the Handler that the reply
 * uses.
 */
package com.ralnozo.app.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.CccomicApp;
import com.ralnozo.app.util.NetWorkUtil;

import java.lang.ref.WeakReference;

import org.apache.http.Header;

/**
 * 载入Web页面
 *
 */
public class LoaderWebPageHandler {

    /**
     * When onFinishHandler receives this value it only hides the loading indicator. A HEAD reply
     * of 200 arrives there as CHECK_FINISH instead.
     */
    public static final int STATUS_OK = 200;

    /** 网络连接失败 */
    public static final int NETWORK_CONNECT_FAIL = -10002;
    /** 检测完成 */
    public static final int CHECK_FINISH = 10000;
    /** 自定义Handler */
    private MyHandler mHandler = null;
    /** 浏览器组件 */
    private BrowserView mBrowserView = null;

    /** 当前载入的url */
    private String mLoadUrl = null;

    /**
     * 设定浏览器组件
     */
    public void setBrowserView(BrowserView bv) {
        mBrowserView = bv;
        // The Handler binds to the looper of the thread calling this method, so results are
        // delivered on that thread.
        mHandler = new MyHandler(this);
    }

    /**
     * 重新载入指定url
     *
     * @param url url
     */
    public void refresh(String url) {
        mBrowserView.loadUrl(url);
    }

    /**
     * 可否连接网络
     *
     * @return true:可以链接，false:不可连接
     */
    public boolean onCheckNetWork() {

        Context ctx = CccomicApp.getInstance().getApplicationContext();
        // Only env 0 counts as offline; any other value is treated as connected.
        int env = NetWorkUtil.getEnv(ctx);
        // 0: 无网络
        if (env == 0) {
            return false;
        }
        return true;
    }

    /**
     * URL格式检测回调
     *
     * @param url
     */
    public void onCheckUrlHandler(String url) {

        // url检测
        if (url == null) {
            // A null url is stored as an empty string before the check.
            url = "";
        }

        // 当前载入URL
        mLoadUrl = url;

        // 网络检测
        if (!onCheckNetWork()) {
            // Returns without sending a request, so checkUrlComplete is not called.
            mBrowserView.showError(NETWORK_CONNECT_FAIL);
            return;
        }

        // 远程文件检测
        onStartHandler();

        AsyncHttpClient client = new AsyncHttpClient();
        // A HEAD request fetches only headers, which is enough to learn the status code.
        client.head(url, mResponseHandler);
    }

    /**
     * 开始载入页面, 显示进度条并载入指定url
     */
    public void onStartHandler() {
        mBrowserView.showLoading();
    }

    /**
     * 完成载入页面, 关闭进度条
     */
    public void onFinishHandler(int status) {
        // For example, a 404 reply arrives here as 404 and shows that error, while a 200 reply was
        // changed to CHECK_FINISH and goes on to load mLoadUrl.
        switch (status) {
        case STATUS_OK:
            mBrowserView.hideLoading();
            break;
        case CHECK_FINISH:
            mBrowserView.checkUrlComplete(mLoadUrl);
            break;
        default:
            mBrowserView.showError(status);
            break;
        }
    }

    /** 远程文件检测回调, 自定义Handler */
    private AsyncHttpResponseHandler mResponseHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Success and failure alike forward just the status code; the body is ignored.
            send(statusCode);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            send(statusCode);
        }

        private void send(int status) {
            Message msg = Message.obtain();
            msg.what = MyHandler.CHECKFILE;
            msg.arg1 = status;
            mHandler.sendMessage(msg);
        }
    };

    /** 自定义Handler, 防止内存溢出 */
    private static class MyHandler extends Handler {

        /** 检测远程文件 */
        public static final int CHECKFILE = 10;

        /**
         * Held weakly so pending messages do not keep the loader alive. If the loader has been
         * collected, the message is dropped.
         */
        private WeakReference<LoaderWebPageHandler> mReference = null;

        public MyHandler(LoaderWebPageHandler handler) {
            mReference = new WeakReference<LoaderWebPageHandler>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            LoaderWebPageHandler handler = get();
            if (handler == null) {
                return;
            }
            switch (msg.what) {
            case CHECKFILE:

                int status = msg.arg1;
                // 远程文件检测成功
                if (msg.arg1 == STATUS_OK) {
                    // Maps a 200 reply to CHECK_FINISH so onFinishHandler continues loading rather
                    // than only hiding the indicator.
                    status = CHECK_FINISH;
                }

                handler.onFinishHandler(status);
                break;
            default:
                break;
            }
        }

        public LoaderWebPageHandler get() {
            return mReference.get();
        }
    };
}
