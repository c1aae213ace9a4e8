// Stand-in for the Pgyer update service (com.pgyersdk.update.PgyUpdateManager), written for this project: only what the app calls.
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 替身更新检查：不连更新服务，每次都在主线程回答“没有更新”（onNoUpdateAvailable）。
 * 回答前已 unregister 的检查不再回调。
 */
public class PgyUpdateManager {
    private static UpdateManagerListener sListener;

    public static void register(Activity activity, String fileProviderAuthority, final UpdateManagerListener listener) {
        sListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sListener == listener) {
                    listener.onNoUpdateAvailable();
                }
            }
        });
    }

    public static void unregister() {
        sListener = null;
    }
}
