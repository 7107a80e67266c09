/*
 * A base HTTP text response handler that carries an api type string, the BaseActivity to update
 * and optional client data. Its success and failure callbacks do nothing, so subclasses supply
 * them. Subclasses then call the helpers here to show the network failure prompt or to pass
 * results to the activity's update together with the api type.
 */
package com.ralnozo.app.data;

import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.R;
import com.ralnozo.app.ui.BaseActivity;

import org.apache.http.Header;

public class BaseResponseHandler extends TextHttpResponseHandler {

    /** 接口类型 */
    private String apiType = null;

    /** 当前Activity */
    private BaseActivity act = null;

    private Object clentData = null;

    public BaseResponseHandler(String apiType, BaseActivity act) {
        this.act = act;
        this.apiType = apiType;
    }

    public BaseResponseHandler(String apiType, BaseActivity act, Object clentData) {
        this.act = act;
        this.apiType = apiType;
        this.clentData = clentData;
    }

    /**
     * Empty: without a subclass override, a successful response is dropped.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

    }

    /**
     * 通信失败提示文言
     */
    public void commonFailPrompt() {

        BaseActivity act = getAct();
        // Skips UI calls when the activity is null or finishing, so a closed screen is never
        // touched.
        if (act != null && !act.isFinishing()) {
            act.hideLoading();
            act.showPrompt(R.string.common_network_request_fail);
        }
    }

    /**
     * 通信失败提示文言
     * 通知画面，更新画面
     */
    public void noticeFailPrompt() {
        // Shows the prompt first, then calls update with null data so the screen can refresh after
        // the failed call.
        commonFailPrompt();
        noticeView();
    }

    /**
     * 通知画面，更新画面
     */
    public void noticeView() {

        // 更新界面
        BaseActivity act = getAct();
        if (act != null && !act.isFinishing()) {
            act.update(getApiType(), null);
        }
    }

    /**
     * 通知画面，更新画面
     */
    public void noticeView(Object data) {

        // 更新界面
        BaseActivity act = getAct();
        if (act != null && !act.isFinishing()) {
            act.update(getApiType(), data);
        }
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    /**
     * BaseData passes this activity to the cache client as the request context.
     */
    public BaseActivity getAct() {
        return act;
    }

    public void setAct(BaseActivity act) {
        this.act = act;
    }

    public Object getClentData() {
        return clentData;
    }

    public void setClentData(Object clentData) {
        this.clentData = clentData;
    }
}
