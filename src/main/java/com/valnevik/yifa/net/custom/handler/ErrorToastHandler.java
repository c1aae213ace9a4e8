/*
 * A request handler that, after the base class has handled an error, shows the error message as a
 * long toast unless the error code is in an exception list. The list starts null and is filled by
 * the constructors or by addExceptedErrorCode. While the list is null or empty, every error with a
 * non-empty message is toasted.
 */
package com.valnevik.yifa.net.custom.handler;

import com.valnevik.yifa.net.core.handler.BaseHandler;
import com.valnevik.yifa.net.core.handler.RequestHandler;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 错误时提示Toast
 */
public class ErrorToastHandler extends BaseHandler {

    private List<Integer> exceptedErrorCodeList;

    public ErrorToastHandler() {
    }

    public ErrorToastHandler(final int exceptedErrorCode) {
        if (null == exceptedErrorCodeList) {
            exceptedErrorCodeList = new ArrayList<>();
        }
        exceptedErrorCodeList.add(exceptedErrorCode);
    }

    /**
     * Keeps the given list itself rather than a copy, so addExceptedErrorCode later appends to the
     * caller's list.
     */
    public ErrorToastHandler(final List<Integer> exceptedErrorCodeList) {
        this.exceptedErrorCodeList = exceptedErrorCodeList;
    }

    public ErrorToastHandler(final RequestHandler requestHandler) {
        super(requestHandler);
    }

    public ErrorToastHandler(final RequestHandler requestHandler, final List<Integer> exceptedErrorCodeList) {
        super(requestHandler);
        this.exceptedErrorCodeList = exceptedErrorCodeList;
    }

    /**
     * Creates the list on first use, so codes can still be added after the constructors that take
     * no list.
     */
    public void addExceptedErrorCode(final int exceptedErrorCode) {
        if (null == exceptedErrorCodeList) {
            exceptedErrorCodeList = new ArrayList<>();
        }
        exceptedErrorCodeList.add(exceptedErrorCode);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        super.onError(errorCode, errorMsg);
        if (exceptedErrorCodeList != null) {
            for (final Integer code : exceptedErrorCodeList) {
                // The Integer is unboxed and compared by value; the first match returns before any
                // toast is shown.
                if (code == errorCode) {
                    return;
                }
            }
        }
        if (!StringUtil.isEmpty(errorMsg)) {
            ToastUtil.showToastLong(errorMsg);
        }
    }
}
