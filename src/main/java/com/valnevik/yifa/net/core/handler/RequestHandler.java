/*
 * Callbacks for a request's start, coded error, failure with a throwable, and finish.
 */
package com.valnevik.yifa.net.core.handler;

/**
 * 结果处理接口
 */
@SuppressWarnings("ALL")
public interface RequestHandler {
    public void onStart();

    public void onError(int what, String error);

    public void onFailure(int what, String error, Throwable e);

    public void onFinish(boolean haveError);
}
