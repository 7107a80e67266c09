package com.ralnozo.app.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;

import org.apache.http.Header;

/**
 * 载入服务端数据
 *
 */
public class BaseDataLoader {

    public static final int SUCCESS = 0;

    public static final int FAILURE = 1;

    public static final int PARSEERR = 2;

    /** GET(不使用缓存) */
    public static final int GET = 0;
    /** POST(不使用缓存) */
    public static final int POST = 1;
    /** GET(使用缓存) */
    public static final int GET_CACHE = 2;
    /** 先显示缓存数据，然后再进行请求从服务端拉取新数据。 */
    public static final int GET_AFTERSHOW = 3;
    /** POST(使用缓存) */
    public static final int POST_CACHE = 4;

    /** 数据过期时间[秒] [1小时] */
    private int dataExpire = 60 * 60;

    /** 连接超时时间 [10秒] */
    private int connectTimeout = AppConfig.api_request_timeout;

    private String API_URL = "http://api.example:21889/android";

    /** Context */
    private Context context = null;

    /**
     * 构造函数
     *
     * @param ctx Context
     */
    public BaseDataLoader(Context ctx) {
        context = ctx;
    }

    public BaseDataLoader(Context ctx, String url) {
        context = ctx;
        setUrl(url);
    }

    /**
     * 载入服务端数据
     *
     * @param loadType {@link BaseDataLoader#GET} {@link BaseDataLoader#POST}
     *            {@link BaseDataLoader#GET_CACHE} {@link BaseDataLoader#GET_AFTERSHOW}
     * @param apiType {@link ApiType}参照
     * @param url 接口url
     * @param params 请求参数1&2&3&...
     */
    public void load(int loadType, int apiType, String url, String key, RequestParams params) {
        load(loadType, apiType, url, key, params, null, null, null);
    }

    /**
     * 载入服务端数据
     *
     * @param loadType {@link BaseDataLoader#GET} {@link BaseDataLoader#POST}
     *            {@link BaseDataLoader#GET_CACHE} {@link BaseDataLoader#GET_AFTERSHOW}
     * @param apiType {@link ApiType}参照
     * @param url 接口url
     * @param params 请求参数
     * @param cls 服务器结果VO类
     * @param handler 回调(客户端Handler)
     */
    public void load(int loadType, int apiType, String url, String key, RequestParams params, Class<?> cls,
            Handler handler) {
        load(loadType, apiType, url, key, params, cls, handler, null);
    }

    /**
     * 载入服务端数据
     *
     * @param loadType {@link BaseDataLoader#GET} {@link BaseDataLoader#POST}
     *            {@link BaseDataLoader#GET_CACHE} {@link BaseDataLoader#GET_AFTERSHOW}
     * @param apiType {@link ApiType}参照
     * @param url 接口url
     * @param params 请求参数
     * @param cls 服务器结果VO类
     * @param handler 回调(客户端Handler)
     * @param clientData 客户端数据
     */
    public void load(int loadType, int apiType, String url, String key, RequestParams params, Class<?> cls,
            Handler handler, Object clientData) {

        AsyncHttpCacheClient client = new AsyncHttpCacheClient();
        client.setConnectTimeout(connectTimeout);
        ResponseHandler responseHandler = new ResponseHandler(apiType, cls, handler, clientData);

        switch (loadType) {
            case GET:
                client.get(context, url, key, params, responseHandler, dataExpire);
                break;
            case POST:
                client.post(context, url, key, params, responseHandler, dataExpire);
                break;
            case GET_CACHE:
                client.get(context, url, key, params, responseHandler, dataExpire);
                break;
            case GET_AFTERSHOW:
                client.getAfterShow(context, url, key, params, responseHandler, dataExpire);
                break;
            case POST_CACHE:
                client.post(context, url, key, params, responseHandler, dataExpire);
                break;
        }
    }

    /**
     * 同步方式载入服务端数据
     *
     * @param loadType {@link BaseDataLoader#GET} {@link BaseDataLoader#POST}
     *            {@link BaseDataLoader#GET_CACHE} {@link BaseDataLoader#GET_AFTERSHOW}
     * @param apiType {@link ApiType}参照
     * @param url 接口url
     * @param params 请求参数
     * @param cls 服务器结果VO类
     * @param handler 回调(客户端Handler)
     * @param clientData 客户端数据
     */
    public void syncLoad(int loadType, int apiType, String url, RequestParams params, Class<?> cls, Handler handler,
            Object clientData) {

        SyncHttpClient client = new SyncHttpClient();
        client.setConnectTimeout(connectTimeout);
        ResponseHandler responseHandler = new ResponseHandler(apiType, cls, handler, clientData);

        switch (loadType) {
            case GET:
                client.get(context, url, params, responseHandler);
                break;
            case POST:
                client.post(context, url, params, responseHandler);
                break;
        }
    }

    /**
     * 解析服务端返回的json数据
     *
     * @param cls VO类
     * @param json json格式的数据
     */
    public Object parseGosn(Class<?> cls, String json) {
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

    /**
     * 设置请求URL
     *
     * @param url
     */
    public void setUrl(String url) {
        this.API_URL = url;
    }

    /**
     * 设置连接超时时间
     *
     * @param seconds 超时时间,单位:秒
     */
    public void setConnectTimeout(int seconds) {
        connectTimeout = seconds;
    }

    /**
     * 载入服务端数据（GET）
     *
     * @param api 请求接口名
     * @param params 请求参数
     * @param cls 服务器结果VO类
     * @param handler 回调(客户端Handler)
     */
    public void get(String api, RequestParams params, Class<?> cls, Handler handler) {
        load(GET, api, params, cls, handler, null);
    }

    /**
     * 载入服务端数据（GET+cache）
     *
     * @param api 请求接口名
     * @param params 请求参数
     * @param cls 服务器结果VO类
     * @param handler 回调(客户端Handler)
     */
    public void getAndCache(String api, RequestParams params, Class<?> cls, Handler handler) {
        load(GET_CACHE, api, params, cls, handler, null);
    }

    /**
     * 载入服务端数据（POST）
     *
     * @param api 请求接口名
     * @param params 请求参数
     * @param cls 服务器结果VO类
     * @param handler 回调(客户端Handler)
     */
    public void post(String api, RequestParams params, Class<?> cls, Handler handler) {
        load(POST, api, params, cls, handler, null);
    }

    /**
     * 载入服务端数据（POST）+cache
     *
     * @param api 请求接口名
     * @param params 请求参数
     * @param cls 服务器结果VO类
     * @param handler 回调(客户端Handler)
     */
    public void postAndCache(String api, RequestParams params, Class<?> cls, Handler handler) {
        load(POST_CACHE, api, params, cls, handler, null);
    }

    /**
     * 载入服务端数据
     *
     * @param loadType {@link BaseDataLoader#GET} {@link BaseDataLoader#POST}
     *            {@link BaseDataLoader#GET_CACHE} {@link BaseDataLoader#GET_AFTERSHOW}
     * @param api 请求接口名
     * @param params 请求参数
     * @param cls 服务器结果VO类
     * @param handler 回调(客户端Handler)
     * @param clientData 客户端自定义数据类
     */
    public void load(int loadType, String api, RequestParams params, Class<?> cls, Handler handler, Object clientData) {

        AsyncHttpCacheClient client = new AsyncHttpCacheClient();
        client.setConnectTimeout(connectTimeout);

        String url = API_URL + api;
        NewResponseHandler responseHandler = new NewResponseHandler(api, cls, handler, clientData);

        switch (loadType) {
            case GET:
                client.get(context, url, params, responseHandler);
                break;
            case POST:
                client.post(context, url, params, responseHandler);
                break;
            case GET_CACHE:
                client.get(context, url, getCacheKey(api, params), params, responseHandler, dataExpire);
                break;
            case GET_AFTERSHOW:
                client.getAfterShow(context, url, getCacheKey(api, params), params, responseHandler, dataExpire);
                break;
            case POST_CACHE:
                client.post(context, url, getCacheKey(api, params), params, responseHandler, dataExpire);
                break;
        }
    }

    /**
     * 载入服务端数据
     *
     * @param loadType {@link BaseDataLoader#GET} {@link BaseDataLoader#POST}
     *            {@link BaseDataLoader#GET_CACHE} {@link BaseDataLoader#GET_AFTERSHOW}
     * @param api 请求接口名
     * @param params 请求参数
     * @param cls 服务器结果VO类
     * @param handler 回调(客户端Handler)
     * @param clientData 客户端自定义数据类
     */
    public void syncLoad(int loadType, String api, RequestParams params, Class<?> cls, Handler handler, Object clientData) {

        SyncHttpClient client = new SyncHttpClient();
        client.setConnectTimeout(connectTimeout);

        String url = API_URL + api;
        NewResponseHandler responseHandler = new NewResponseHandler(api, cls, handler, clientData);

        switch (loadType) {
            case GET:
                client.get(context, url, params, responseHandler);
                break;
            case POST:
                client.post(context, url, params, responseHandler);
                break;
        }
    }

    /**
     * 取得cache key
     */
    private String getCacheKey(String api, RequestParams params) {

        String key = null;
        if (api != null && !api.isEmpty()) {
            StringBuffer buf = new StringBuffer(api);
            buf.append("&");
            if (params != null) {
                buf.append(params.toString());
            }
            key = buf.toString();
        }
        return key;
    }

    /** 服务端请求结果回调 */
    private class NewResponseHandler extends TextHttpResponseHandler {

        /** Handler回调标识 */
        private String api = null;

        /** 服务端请求结果VO类 */
        private Class<?> cls = null;

        /** 回调Handler */
        private Handler handler = null;

        /** 客户端自定义数据 */
        private Object clientData = null;

        public NewResponseHandler(String api, Class<?> cls, Handler handler, Object clientData) {
            this.cls = cls;
            this.api = api;
            this.handler = handler;
            this.clientData = clientData;
        }

        /** 请求成功 */
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

            int status = BaseDataLoader.SUCCESS;
            Object data = null;
            if (cls != null) {
                try {
                    data = parseGosn(cls, responseString);
                } catch (JsonSyntaxException e) {
                    status = PARSEERR;
                    data = null;
                    L.e("服务端响应", "请求结果gson解析失败! [" + cls.getName() + "] - " + responseString);
                    L.e("服务端响应", "gson解析失败 - " + e.getMessage());
                }
                if (data == null) {
                    status = PARSEERR;
                }
            }

            send(status, data);
        }

        /** 请求失败 */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            send(BaseDataLoader.FAILURE, null);
        }

        private void send(int status, Object data) {

            if (handler != null) {
                LoaderInfo info = new LoaderInfo();
                info.api = api;
                info.status = status;
                info.serverData = data;
                info.clientData = clientData;

                Message msg = new Message();
                msg.what = status;
                msg.obj = info;
                handler.sendMessage(msg);
            }
        }
    }

    /** 服务端请求结果回调 */
    private class ResponseHandler extends TextHttpResponseHandler {

        /** Handler回调标识 */
        private int type = BaseDataLoader.GET;

        /** 服务端请求结果VO类 */
        private Class<?> cls = null;

        /** 回调Handler */
        private Handler handler = null;

        /** 客户端自定义数据 */
        private Object clientData = null;

        public ResponseHandler(int type, Class<?> cls, Handler handler, Object clientData) {
            this.cls = cls;
            this.type = type;
            this.handler = handler;
            this.clientData = clientData;
        }

        /** 请求成功 */
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

            Object data = (cls != null) ? parseGosn(cls, responseString) : null;
            send(BaseDataLoader.SUCCESS, data);
        }

        /** 请求失败 */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            send(BaseDataLoader.FAILURE, null);
        }

        /**
         * 通知处理结果。
         *
         * @param status 处理结果标识(SUCCESS/FAILURE)
         * @param serverData 服务端请求结果VO。
         */
        private void send(int status, Object serverData) {

            if (handler != null) {
                LoaderInfo info = new LoaderInfo();
                info.status = status;
                info.serverData = serverData;
                info.clientData = clientData;

                Message msg = new Message();
                msg.what = type;
                msg.obj = info;
                handler.sendMessage(msg);
            }
        }
    }

    /** 载入服务端数据信息 */
    public class LoaderInfo {

        private int status = BaseDataLoader.GET;

        /** Handler回调标识 */
        private String api = null;

        private Object clientData = null;

        private Object serverData = null;

        /**
         * 取得载入服务端数据时的处理结果
         *
         * @return 处理结果
         */
        public int getStatus() {
            return status;
        }

        /**
         * 取得API接口名
         *
         * @return 接口名
         */
        public String getApi() {
            return api;
        }

        /**
         * 取得客户端发送的数据
         *
         * @return 只需要强制类型转换为客户端发送数据时的类型即可
         */
        public Object getClientData() {
            return clientData;
        }

        /**
         * 取得服务端返回的数据
         *
         * @return 只需要强制类型转换为服务端返回时的类型即可
         */
        public Object getServerData() {
            return serverData;
        }
    }
}
