/*
 * All methods are static and share state only through the single client, so a setting such as the
 * User-Agent applies to every request. Results reach the caller only through the supplied handler,
 * never as return values. The JSON overloads first turn the object into a body via jsonEntity.
 */
package com.valnevik.yifa.net.core.request;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.valnevik.yifa.util.Constants;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * 网络请求客户端（loopj AsyncHttpClient），供 Requester 使用：GET/POST，参数为表单 RequestParams、
 * JSON（以 application/json 的UTF-8正文发送）或没有参数；统一带上 Constants.COMMON_UA_STR 作为User-Agent。
 */
public class RequestClient {

    private static final String CONTENT_TYPE_JSON = "application/json";

    // 每个请求用自己的 HttpContext：共用一个时，同时进行的请求改写彼此的连接，一个请求会用上另一个已释放的连接而失败
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // A BasicHttpContext built on a parent looks up missing attributes in the parent,
            // while attributes set during this request stay local to it.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    static {
        // Runs once when the class loads, before any method here can send a request.
        client.setUserAgent(Constants.COMMON_UA_STR);
    }

    public static void get(String url, ResponseHandlerInterface responseHandler) {
        client.get(url, responseHandler);
    }

    /**
     * 参数拼在url的查询串里
     */
    public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.get(url, params, responseHandler);
    }

    /**
     * JSON作为请求正文发送
     */
    public static void get(String url, JSONObject jsonParams, ResponseHandlerInterface responseHandler) {
        // Passing a null Context means the request is not grouped under any Context, so the
        // client's per-Context cancellation cannot reach it.
        client.get(null, url, jsonEntity(jsonParams), CONTENT_TYPE_JSON, responseHandler);
    }

    public static void post(String url, ResponseHandlerInterface responseHandler) {
        client.post(url, responseHandler);
    }

    /**
     * 参数以表单（application/x-www-form-urlencoded, UTF-8）发送
     */
    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(url, params, responseHandler);
    }

    public static void post(String url, JSONObject jsonParams, ResponseHandlerInterface responseHandler) {
        // Same entity and content type as the JSON get, sent with POST.
        client.post(null, url, jsonEntity(jsonParams), CONTENT_TYPE_JSON, responseHandler);
    }

    private static StringEntity jsonEntity(JSONObject jsonParams) {
        // jsonParams must not be null because toString is called on it. For example, {"Id":1}
        // becomes a body of those 8 characters encoded as UTF-8.
        return new StringEntity(jsonParams.toString(), "UTF-8");
    }
}
