/*
 * Among the Loader hooks only loadStart and loadFinished act: one shows the dialog and the other
 * dismisses it. The success and failure hooks leave it open, so it closes through loadFinished
 * whatever the outcome.
 */
package com.valnevik.yifa.net.core.loadview;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中对话框：转圈加一行提示文字，点外面不关闭。作为 Loader 时请求开始显示、结束关闭。
 */
public class LoadingDialog extends ProgressDialog implements Loader {

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
    }

    public LoadingDialog(Context context, int messageResId) {
        // Resolves the resource to text through the context and delegates, so both constructors
        // set up the dialog the same way.
        this(context, context.getString(messageResId));
    }

    @Override
    public void loadStart() {
        show();
    }

    @Override
    public void loadFailure() {
    }

    @Override
    public void loadSuccess() {
    }

    @Override
    public void loadFinished() {
        dismiss();
    }
}
