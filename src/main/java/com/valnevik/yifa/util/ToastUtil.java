/*
 * Each public method goes through show(), which makes the toast with the application context right
 * away on the main thread, or posts the same call to the main looper from any other thread, so
 * callers may call from any thread.
 */
package com.valnevik.yifa.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valnevik.yifa.ui.BaseApplication;

/**
 * 描述:统一弹出Toast提示，使用Application的Context；在其他线程调用时转到主线程显示
 */
public class ToastUtil {

    public static void showToastShort(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showToastShort(int resId) {
        // The resource string is resolved on the calling thread before any posting.
        show(BaseApplication.getContext().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToastLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(final String text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(BaseApplication.getContext(), text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseApplication.getContext(), text, duration).show();
                }
            });
        }
    }
}
