/*
 * Shows a web page in a WebView for the "url" intent extra. The "isShowUrl" extra (default true)
 * chooses between an editable address field and a read-only field that shows the page title.
 * Without a url only a toast appears and initView never runs, so the views stay null; onKeyDown
 * checks mWebView for this. The header OK button either reloads the current url or opens the typed
 * address. The back key walks the page history first. The view client keeps every link inside this
 * WebView, toggles the progress bar and replaces failed loads with a local error page.
 */
package com.ralnozo.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;

public class CCWebBrowserAct extends Activity 
{
    private WebView mWebView;
    private ProgressBar mLoadBar;
    private EditText mBrowserInput;
    private String mCurrentUrl;
    /**
     * True: the field holds an editable address. False: it is read-only and onReceivedTitle fills
     * it with page titles.
     */
    private boolean mIsShowUrl;
    
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_webview);
        
        Intent intent = getIntent();
        mCurrentUrl = intent.getStringExtra("url"); 
        mIsShowUrl = intent.getBooleanExtra("isShowUrl", true);  
        if (mCurrentUrl == null)
        {
            Toast toast = Toast.makeText(this, "url参数不能为空!", Toast.LENGTH_SHORT);
            toast.show();
        }else
        {
            initView();  
        }
    }
    
    private void initView()
    { 
        mWebView = (WebView) findViewById(R.id.webview);
        mLoadBar = (ProgressBar) findViewById(R.id.loadbar);
        mBrowserInput = (EditText)findViewById(R.id.browserurl);
        if (!mIsShowUrl)
        {
            // Removing the key listener stops the field from taking typed input.
            mBrowserInput.setKeyListener(null);
        }
        
        ImageView btn_back = (ImageView) findViewById(R.id.header_btn_back);  
        btn_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        WebSettings webSettings = mWebView.getSettings();
        // Pages run with JavaScript, the app's own user agent from AppConfig, and app cache,
        // database and DOM storage turned on.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(AppConfig.getHttpUa());
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeViewClient());
        mWebView.loadUrl(mCurrentUrl);  
        if (mIsShowUrl)
        {
            // In title mode the field stays empty until onReceivedTitle supplies a title.
            mBrowserInput.setText(mCurrentUrl);
        }
        mWebView.requestFocus();
       
        Button button = (Button) findViewById(R.id.header_btn_ok);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In title mode mCurrentUrl never changes, so the button reloads the launch url.
                if (!mIsShowUrl)
                {
                    mWebView.loadUrl(mCurrentUrl);
                }else
                {
                    String url = mBrowserInput.getText().toString();
                    // toString never returns null here, so only the empty check matters. An empty
                    // field does nothing.
                    if (url != null && !url.isEmpty())
                    {
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                        {
                            url = "http://"+url;
                        }
                        mCurrentUrl = url;
                        mWebView.loadUrl(mCurrentUrl);
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean rc = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            // The first back press steps back in page history; with no history left, it closes the
            // activity.
            if ((mWebView != null) && mWebView.canGoBack())
            {
                mWebView.goBack();
            }else
            {
                finish();
            }
        }else
        {
            rc = super.onKeyDown(keyCode, event);
        }
        
        return rc;  
    }
    
    private class MyWebViewClient extends WebViewClient 
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (mWebView != null)
            {
                // Each link is loaded in this WebView, and returning true tells it the load was
                // handled here. Neither mCurrentUrl nor the address field is updated for such
                // loads.
                mWebView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            mLoadBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // INVISIBLE hides the bar but keeps its space in the layout.
            mLoadBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl)
        {
            String errorHtml = "<!DOCTYPE html><html>"
                    + "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><title>出错了！</title></head>"
                    + "<body>"
                    + "<h1>出错了</h1>"
                    + "<br/>" + "error code=" + errorCode + "</body></html>";
            // The error page replaces the failed one and shows only the error code. Loading it
            // fires onPageStarted and onPageFinished again, which toggle the bar.
            view.loadData(errorHtml, "text/html; charset=UTF-8", null);
        }

    }
    
    private class MyWebChromeViewClient extends WebChromeClient 
    {
        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);
            // Titles are written only in title mode, so an address the user is typing is never
            // overwritten.
            if (!mIsShowUrl && title != null)
            {
                mBrowserInput.setText(title);
            }
        } 
    }
}
