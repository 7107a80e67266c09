package com.ralnozo.app.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;

public class BaseData {

    /** 数据过期时间[秒] [1小时] */
    private int dataExpire = 60 * 60;

    /** 连接超时时间 [10秒] */
    private int connectTimeout = AppConfig.api_request_timeout;


    /**
     * GET请求
     *
     * @param api 请求URL
     * @param key 缓存key
     * @param params 请求参数
     * @param responseHandler 回调(需要客户端实现)
     */
    public void getRequest(String api, String key, RequestParams params, BaseResponseHandler responseHandler) {

        //异步请求
        AsyncHttpCacheClient client = new AsyncHttpCacheClient();
        client.setConnectTimeout(connectTimeout);

        BaseActivity act = responseHandler.getAct();
        client.get(act, api, key, params, responseHandler, dataExpire);
    }

    /**
     * POST请求
     *
     * @param api 请求URL
     * @param key 缓存key
     * @param params 请求参数
     * @param responseHandler 异步请求处理Handler(需要客户端实现)
     */
    public void postRequest(String api, String key, RequestParams params, BaseResponseHandler responseHandler) {

        //异步请求
        AsyncHttpCacheClient client = new AsyncHttpCacheClient();
        client.setConnectTimeout(connectTimeout);

        BaseActivity act = responseHandler.getAct();
        client.post(act, api, key, params, responseHandler, dataExpire);
    }

    /**
     * 解析服务端返回的json数据
     *
     * @param cls VO类
     * @param json json格式的数据
     */
    protected Object parseGosn(Class<?> cls, String json) {
        Object vo = null;
        try {
            vo = new Gson().fromJson(json, cls);
        } catch (JsonSyntaxException e) {
            L.e("服务端响应", "gson解析失败 - " + e.getMessage());
        }

        if (vo == null) {
            L.e("服务端响应", "请求结果gson解析失败! [" + cls.getName() + "] - " + json);
        }
        return vo;
    }
}
