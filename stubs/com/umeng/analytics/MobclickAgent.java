// Stand-in for Umeng analytics (com.umeng.analytics), written for this project: only what the app calls.
package com.umeng.analytics;

import android.content.Context;

/**
 * 统计入口。本替身不收集也不上报数据。
 */
public final class MobclickAgent {

    private MobclickAgent() {
    }

    /** 进程将被结束前调用，用于保存统计数据；这里没有要保存的。 */
    public static void onKillProcess(Context context) {
    }
}
