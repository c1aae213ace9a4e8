// Stand-in for Umeng analytics (com.umeng.analytics), written for this project: only what the app calls.
package com.umeng.analytics;

/**
 * 统计设置。本替身不上报任何数据，只记下设置。
 */
public final class AnalyticsConfig {

    private static boolean encryptEnabled;

    private AnalyticsConfig() {
    }

    /** 是否加密上报的日志。 */
    public static void enableEncrypt(boolean enable) {
        encryptEnabled = enable;
    }

    public static boolean isEncryptEnabled() {
        return encryptEnabled;
    }
}
