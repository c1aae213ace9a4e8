// Stand-in for the Pgyer update SDK's version info (com.pgyersdk.javabean.AppBean), written for this project: only what the app calls.
package com.pgyersdk.javabean;

/**
 * 一个可下载版本的信息。
 */
public class AppBean {
    private String versionCode;
    private String versionName;
    private String downloadURL;

    public AppBean(String versionCode, String versionName, String downloadURL) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadURL = downloadURL;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
