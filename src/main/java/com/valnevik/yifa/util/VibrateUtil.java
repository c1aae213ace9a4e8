/*
 * Vibrates for the given duration through the activity's vibrator service, doing nothing when that
 * service is unavailable.
 */
package com.valnevik.yifa.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * 描述:震动提示（需要VIBRATE权限）
 */
public class VibrateUtil {

    /**
     * 震动指定毫秒数
     */
    public static void Vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }
}
