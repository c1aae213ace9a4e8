// Stand-in for the Pgyer update SDK's callback (com.pgyersdk.update.UpdateManagerListener), written for this project: only what the app calls.
package com.pgyersdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pgyersdk.javabean.AppBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新检查的回调。是抽象类而不是接口：应用的匿名子类直接调用继承来的静态方法 getAppBeanFromString。
 */
public abstract class UpdateManagerListener {

    /**
     * @param result 新版本信息（JSON，字段 versionCode、versionName、downloadURL）
     */
    public abstract void onUpdateAvailable(String result);

    public abstract void onNoUpdateAvailable();

    public static AppBean getAppBeanFromString(String result) {
        try {
            JSONObject json = new JSONObject(result);
            return new AppBean(json.optString("versionCode"), json.optString("versionName"),
                    json.optString("downloadURL"));
        } catch (JSONException e) {
            return new AppBean("", "", "");
        }
    }

    /**
     * 交给系统打开下载地址。
     */
    public static void startDownloadTask(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
