/*
 * Common base activity that stores itself as both mActivity and mContext, so subclasses and their
 * anonymous listeners can reach it. Subclasses must call super.onCreate before using these fields.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

/**
 * 所有界面的基类：Retrofit请求通过bindToLifecycle()随界面销毁而取消
 */
public class BaseActivity extends RxAppCompatActivity {

    protected Activity mActivity;
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mContext = this;
    }
}
