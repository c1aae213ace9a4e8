// Stand-in for xUtils 2 (com.lidroid.xutils.util.LogUtils), written for this project: only what the app calls.
package com.lidroid.xutils.util;

import android.util.Log;

/**
 * 日志工具：以调用处的类名为 tag 写入 android.util.Log。
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void e(String content) {
        Log.e(callerTag(), content);
    }

    private static String callerTag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            return "LogUtils";
        }
        String className = stack[2].getClassName();
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
