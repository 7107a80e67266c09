/*
 * WebChromeClient whose title callback just calls the platform default; BrowserAct subclasses it
 * to show titles.
 */
package com.ralnozo.app.browser;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BrowserChromeClient extends WebChromeClient {

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }
}
