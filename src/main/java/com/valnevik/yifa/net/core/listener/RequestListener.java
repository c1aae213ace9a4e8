/*
 * Listener for one request, typed by the expected response entity. The four lifecycle callbacks
 * are handed to an optional RequestHandler, while onSuccess receives the parsed entity and does
 * nothing unless a subclass overrides it.
 */
package com.valnevik.yifa.net.core.listener;

import com.valnevik.yifa.net.core.entity.JsonEntity;
import com.valnevik.yifa.net.core.handler.RequestHandler;

/**
 * 基础的结果监听类
 * 可以提供默认的结果监听处理
 */
@SuppressWarnings("ALL")
public abstract class RequestListener<T extends JsonEntity> {

    /**
     * Null with the no-argument constructor, which turns the four lifecycle callbacks into no-ops.
     */
    private RequestHandler resultHandler;

    public RequestListener() {
    }

    public RequestListener(RequestHandler handler) {
        resultHandler = handler;
    }

    public void onStart() {
        if (null != resultHandler) {
            resultHandler.onStart();
        }
    }

    public void onError(int what, String error) {
        if (null != resultHandler) {
            resultHandler.onError(what, error);
        }
    }

    public void onFailure(int what, String error, Throwable e) {
        if (null != resultHandler) {
            resultHandler.onFailure(what, error, e);
        }
    }

    public void onFinish(boolean haveError) {
        if (null != resultHandler) {
            resultHandler.onFinish(haveError);
        }
    }

    /**
     * Empty by default; a subclass overrides it to use the entity, which is never passed on to the
     * handler.
     */
    public void onSuccess(T entity) {

    }
}
