/*
 * Application start-up keeps the application Context in a static field for code that has no
 * Context of its own, initialises the DBFlow database and records in preferences whether the
 * device model is i9000S.
 */
package com.valnevik.yifa.ui;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.valnevik.yifa.util.PreferencesUtil;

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
        // 带内置打印机的 PDA（i9000S）才提供 PDA 打印
        PreferencesUtil.putBoolean("I9000S", "i9000S".equalsIgnoreCase(Build.MODEL));
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
