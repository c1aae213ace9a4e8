/*
 * Forwards each RequestHandler callback to an optional wrapped handler, so subclasses can override
 * only the callbacks they need and let the rest pass through unchanged.
 */
package com.valnevik.yifa.net.core.handler;

/**
 * 结果基础处理类
 */
@SuppressWarnings("ALL")
public class BaseHandler implements RequestHandler {

    /**
     * Stays null with the no-argument constructor, and then every callback here does nothing.
     */
    protected RequestHandler requestHandler;

    public BaseHandler() {
        super();
    }

    public BaseHandler(RequestHandler handler) {
        this.requestHandler = handler;
    }

    @Override
	public void onStart() {
        if (null != this.requestHandler)
            this.requestHandler.onStart();
    }

    @Override
	public void onError(int what, String error) {
        if (null != this.requestHandler)
            this.requestHandler.onError(what, error);
    }

    @Override
	public void onFailure(int what, String error, Throwable e) {
        if (null != this.requestHandler)
            this.requestHandler.onFailure(what, error, e);
    }

    @Override
	public void onFinish(boolean haveError) {
        if (null != this.requestHandler)
            this.requestHandler.onFinish(haveError);
    }

}
