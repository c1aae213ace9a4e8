// Stand-in for the desugar runtime (com.google.devtools.build.android.desugar.runtime), written for this project: only what the app calls.
package com.google.devtools.build.android.desugar.runtime;

/**
 * 构建工具为旧系统补的 Throwable 方法；这里直接交给 Throwable 本身。
 */
public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
