/*
 * Base activity that gives subclasses a loading dialog that closes itself after a timeout, short
 * prompts through Tips, and resource-string lookup. It also runs the overridable initView hook
 * from onCreate. showLoading, hideLoading and update share one dialog and one handler; update is a
 * result callback whose default only closes the dialog.
 */
package com.ralnozo.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.app.ui.common.Tips;

import java.util.ArrayList;

public class BaseActivity extends Activity {
    //最多loading多久
    private static final int OUT_TIME = 10 * 1000;

    private Handler loadingHandler = null;
    private ProgressDialog loadingDialog = null;

    /**
     * showLoading posts this with the OUT_TIME delay, so a dialog left open closes after 10 000
     * ms; hideLoading removes it again.
     */
    private Runnable loadingRun = new Runnable() {
      @Override
      public void run() {
        hideLoading();
      }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    protected void initView() {

    }

    @Override
    protected void onDestroy() {
        // The loading dialog and its pending timeout go with the screen.
        hideLoading();
        super.onDestroy();
    }

    public void update(String type, Object obj) {
        hideLoading();
    }

    public void showLoading(int strId) {
        // Hiding first cancels the timeout from any earlier call, so each call restarts the full
        // 10 s window on the reused dialog.
        hideLoading();
        String msg = getResText(strId);
        if(loadingDialog == null) {
            loadingDialog = ProgressDialog.show(this, "", msg, true);
        } else {
            loadingDialog.setMessage(msg);
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
        // Created lazily on the calling thread's looper and kept afterwards, so removeCallbacks in
        // hideLoading acts on the same queue the timeout was posted to.
        if(loadingHandler == null) {
            loadingHandler = new Handler();
        }
        loadingHandler.postDelayed(loadingRun, OUT_TIME);
    }

    public void hideLoading() {
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if(loadingHandler != null) {
            loadingHandler.removeCallbacks(loadingRun);
        }
    }

    /**
     * With a non-null parent the inflated layout is attached to it and the parent is returned, not
     * the new view.
     */
    protected View getViewInflater(int layId, ViewGroup parent) {
        return LayoutInflater.from(this).inflate(layId, parent);
    }

    /**
     * Each overload without a duration uses Tips.LENGTH_SHORT.
     */
    public void showPrompt(int msgId) {
    	showPrompt(getResText(msgId), Tips.LENGTH_SHORT);
    }

    public void showPrompt(CharSequence text) {
    	showPrompt(text, Tips.LENGTH_SHORT);
    }

    public void showPrompt(CharSequence text, int duration) {
    	Tips.makeText(this, text, duration).show();
    }

    public void showPrompt(ArrayList<String> list, int duration) {
        Tips.makeText(this, list, duration).show();
    }

    public String getResText(int strId) {
        return getResources().getString(strId);
    }
}
