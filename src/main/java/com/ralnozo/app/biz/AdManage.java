/*
 * Ad policy stub that always allows ads and ignores context and clicks.
 */
package com.ralnozo.app.biz;

import android.content.Context;

public class AdManage {
    public AdManage(Context context) {}
    public boolean isShowAd() { return true; }
    public void setAdClick() {}
}
