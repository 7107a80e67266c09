/*
 * Exposes methods that a WebView page can call from JavaScript. The page can read a config and the
 * current user, reload, open screens or more browser windows with typed extras, show toasts and
 * dialogs whose buttons call back into page JavaScript, and store one string. View updates are
 * posted to the BrowserView, and dialogs and intents use the Activity given at construction.
 * setBrowserView must be called before any method that touches mBrowserView. Typed params build up
 * in mParams and are copied onto the Intent of every later openWindow until clearParam replaces
 * them.
 */
package com.ralnozo.app.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralnozo.app.data.GlobalData;
import com.ralnozo.app.struct.ErrorCodeType;
import com.ralnozo.app.struct.JsParamVO;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.struct.WebConfVO;
import com.ralnozo.app.ui.common.MyAlertDialog;
import com.ralnozo.app.util.L;

import java.util.ArrayList;

/**
 * JavaScript接口处理
 *
 */
public class JavaScriptInterface {

    /**
     * A single string slot written by setData and returned by getData. It starts null, so getData
     * returns null until a page sets it.
     */
    private String data = null;

    /**
     * Typed extras gathered by setIntParam and setStringParam. It is null until the first set or
     * clearParam, and it is kept across openWindow calls until clearParam swaps in an empty list.
     */
    private JsParamVO mParams = null;

    private Activity mActivity = null;

    private BrowserView mBrowserView = null;

    public JavaScriptInterface(Activity act) {
        mActivity = act;
    }

    public void setBrowserView(BrowserView bv) {
        mBrowserView = bv;
    }

    /**
     * 配置指定的web页面
     *
     * @param json json格式的配置参数
     */
    @JavascriptInterface
    public void setConf(String json) {

        WebConfVO vo = null;
        try {
            // If the JSON is malformed, the exception is logged and vo stays null, so the view's
            // setConf receives null.
            vo = new Gson().fromJson(json, WebConfVO.class);
        } catch (JsonSyntaxException e) {
            L.i("JavaScriptInterface", "gson解析失败 - " + e.getMessage());
        }

        final WebConfVO confVO = vo;
        // Methods called from JavaScript run on a WebView background thread, so the view update is
        // posted to the view's UI thread. confVO is a final copy so the Runnable can capture it.
        mBrowserView.post(new Runnable() {
            @Override
            public void run() {
                mBrowserView.setConf(confVO);
            }
        });
    }

    /**
     * 取得用户信息
     */
    @JavascriptInterface
    public String getUser() {
        UserVO.User user = GlobalData.getInstance().getUser();
        if (user == null) {
            return null;
        } else {
            // Returns the user as JSON, or null when no user is stored.
            return new Gson().toJson(user);
        }
    }

    /**
     * 重新载入指定url
     */
    @JavascriptInterface
    public void refresh(final String url) {
        // Posted for the same UI-thread reason as setConf.
        mBrowserView.post(new Runnable() {
            @Override
            public void run() {
                mBrowserView.refresh(url);
            }
        });
    }

    /**
     * 打开新窗口
     */
    @JavascriptInterface
    public void openWindow(String uri) {
        // With no callback name, the window is started without waiting for a result.
        openWindow(uri, null);
    }

    /**
     * 打开新窗口
     *
     * @param uri 指定act或指定url
     * @param fun return时回调本页的函数名
     */
    @JavascriptInterface
    public void openWindow(String uri, String fun) {

        // A null class means an act# name that did not resolve, and in that case nothing is
        // opened.
        Class<?> cls = parseUri(uri);
        if (cls != null) {
            Intent i = new Intent(mActivity, cls);

            if (mParams != null) {
                // Stored params are applied to every intent opened while they are set.
                mParams.setIntent(i);
            }
            // Only the browser screen receives the raw uri as its url extra. Screens loaded by
            // class name do not.
            if (cls.getName().equalsIgnoreCase("com.ralnozo.app.browser.BrowserAct")) {
                i.putExtra("url", uri);
            }
            // With a callback name, the window is started for a result and the name travels as the
            // fun extra. For example, openWindow("page.html", "onBack") starts BrowserAct with url
            // and fun extras under BrowserAct.REQUEST_CODE.
            if (fun == null || fun.isEmpty()) {
                mActivity.startActivity(i);
            } else {
                i.putExtra("fun", fun);
                mActivity.startActivityForResult(i, BrowserAct.REQUEST_CODE);
            }
        }
    }

    /**
     * 取得指定的act或url
     */
    private Class<?> parseUri(String uri) {

        Class<?> cls = null;
        // Any uri without the act# marker is treated as a web page, so "page.html" yields
        // BrowserAct.
        if (!uri.contains("act#")) {
            return BrowserAct.class;
        }

        // Each act# occurrence is replaced with a fixed package prefix, so "act#Foo" becomes that
        // prefix followed by Foo before Class.forName loads it. An unknown class leaves cls null.
        String actname = uri.replace("act#", "com.mwmall.zmr.module.");
        try {
            cls = Class.forName(actname);
        } catch (ClassNotFoundException e) {
        }
        return cls;
    }

    /**
     * 显示指定id的错误消息
     */
    @JavascriptInterface
    public void errAlert(int errcode) {
        // ErrorCodeType turns the numeric code into message text, which is then shown as a toast.
        flyAlert(ErrorCodeType.getErr(errcode));
    }

    /**
     * 在屏幕上闪出指定消息
     */
    @JavascriptInterface
    public void flyAlert(String msg) {
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示指定的对话框
     *
     * @param title 提示框标题
     * @param msg 提示框内容
     * @param enterlabel 确认按钮上显示内容
     * @param enterListener 确认按钮回调函数
     */
    @JavascriptInterface
    public void alert(String title, String msg, String enterlabel, String enterListener) {
        // Shows only the confirm button: the middle and left labels and callbacks are passed as
        // null.
        alert(title, msg, enterlabel, enterListener, null, null, null, null);
    }

    /**
     * 显示指定的对话框
     *
     * @param title 提示框标题
     * @param msg 提示框内容
     * @param enterlabel 确认按钮上显示内容
     * @param enterFun 确认按钮回调函数
     * @param cancellabel 取消按钮上显示内容
     * @param cancelFun 取消按钮回调函数
     */
    @JavascriptInterface
    public void alert(String title, String msg, String enterlabel, String enterFun, String cancellabel,
            String cancelFun) {
        // The cancel button becomes the left (negative) button, and the middle button is left out.
        alert(title, msg, enterlabel, enterFun, null, null, cancellabel, cancelFun);
    }

    /**
     * 显示指定的对话框
     *
     * @param title 提示框标题
     * @param msg 提示框内容
     * @param enterlabel 确认按钮上显示内容
     * @param enterFun 确认按钮回调函数
     * @param midlabel 中间按钮上显示内容
     * @param midFun 中间按钮回调函数
     * @param leftlabel 二按钮时,左侧按钮显示内容；三按钮时,最左侧按钮上显示内容
     * @param leftFun 二按钮时,左侧按钮回调函数；三按钮时,最左侧按钮回调函数
     */
    @JavascriptInterface
    public void alert(String title, String msg, String enterlabel, String enterFun, String midlabel, String midFun,
            String leftlabel, String leftFun) {

        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(msg);

        // One listener serves all three buttons and picks the callback by which button was
        // pressed.
        DialogButtonClickListener listener = new DialogButtonClickListener();
        listener.setPositiveListener(enterFun);
        listener.setNeutralListener(midFun);
        listener.setNegativeListener(leftFun);
        // Each label is passed as given, including null for omitted buttons.
        builder.setPositiveButton(enterlabel, listener);
        builder.setNeutralButton(midlabel, listener);
        builder.setNegativeButton(leftlabel, listener);

        builder.create().show();
    }

    @JavascriptInterface
    public String getData() {
        return data;
    }

    @JavascriptInterface
    public void setData(String json) {
        data = json;
    }

    @JavascriptInterface
    public void clearParam() {
        mParams = new JsParamVO();
        // Starts an empty list so putData can append right away.
        mParams.setData(new ArrayList<JsParamVO.Param>());
    }

    @JavascriptInterface
    public void setIntParam(String key, int value) {
        // Created on first use, so a page can set params without calling clearParam first.
        if (mParams == null) {
            clearParam();
        }
        // The type tag records which extra type the value carries.
        mParams.putData("Integer", key, value);
    }

    @JavascriptInterface
    public void setStringParam(String key, String value) {
        if (mParams == null) {
            clearParam();
        }
        mParams.putData("String", key, value);
    }

    /** 对话框 */
    private class DialogButtonClickListener implements DialogInterface.OnClickListener {

        /** 回调函数 */
        private String mPositiveListener = null;
        /**
         * Names of page JavaScript functions. Null or empty means that button runs no script.
         */
        private String mNeutralListener = null;
        private String mNegativeListener = null;

        public void setPositiveListener(String listener) {
            mPositiveListener = listener;
        }

        public void setNeutralListener(String listener) {
            mNeutralListener = listener;
        }

        public void setNegativeListener(String listener) {
            mNegativeListener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // 处理点击事件
            dialog.dismiss();
            // The dialog is dismissed before the callback runs. The callback receives "0" for
            // confirm, "1" for middle and "2" for left.
            switch (which) {
            // 确定按钮
            case DialogInterface.BUTTON_POSITIVE:
                if (mPositiveListener != null && !mPositiveListener.isEmpty()) {
                    mBrowserView.excuteJS(mPositiveListener, "0");
                }
                break;
            // 中间按钮
            case DialogInterface.BUTTON_NEUTRAL:
                if (mNeutralListener != null && !mNeutralListener.isEmpty()) {
                    mBrowserView.excuteJS(mNeutralListener, "1");
                }
                break;
            // 取消按钮
            case DialogInterface.BUTTON_NEGATIVE:
                if (mNegativeListener != null && !mNegativeListener.isEmpty()) {
                    mBrowserView.excuteJS(mNegativeListener, "2");
                }
                break;
            }
        }
    };
}
