package com.valnevik.yifa.ui;

import android.app.Application;
import android.content.Context;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * 应用入口：保存全局Context，初始化本地数据库
 */
public class BaseApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        FlowManager.init(this);
    }

    public static Context getContext() {
        return context;
    }
}
