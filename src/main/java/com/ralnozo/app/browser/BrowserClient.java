package com.ralnozo.app.browser;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports page loading to the LoaderWebPageHandler: start shows the loading view, a finished page
 * hides it, and an error shows the error view with its code. The finish that follows an error
 * reports nothing, so the error view stays.
 */
public class BrowserClient extends WebViewClient {
    /** BrowserView sets this after creating the client, so it is null at first. */
    private LoaderWebPageHandler mLoaderWebPageHandler = null;
    /** Set by an error of the page being loaded, cleared when the next page starts. */
    private boolean mHasError = false;

    public void setLoaderWebPageListener(LoaderWebPageHandler listener) {
        mLoaderWebPageHandler = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mHasError = false;
        if (mLoaderWebPageHandler != null) {
            mLoaderWebPageHandler.onStartHandler();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!mHasError && mLoaderWebPageHandler != null) {
            mLoaderWebPageHandler.onFinishHandler(LoaderWebPageHandler.STATUS_OK);
        }
    }

    /** Called for the main page only (newer WebViews forward main-frame errors here). */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        mHasError = true;
        if (mLoaderWebPageHandler != null) {
            mLoaderWebPageHandler.onFinishHandler(errorCode);
        }
    }
}
