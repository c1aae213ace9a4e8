/*
 * Typed get and put wrappers over the app's default SharedPreferences, reached through the
 * application context on each call. The one-argument getters supply null, false or 0 for absent
 * keys, and every put saves asynchronously with apply().
 */
package com.valnevik.yifa.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnevik.yifa.ui.BaseApplication;

/**
 * 描述:本地参数存取（应用默认的SharedPreferences）
 */
public class PreferencesUtil {

    private static SharedPreferences getPreferences() {
        // Looked up on each call rather than cached; the application context makes it usable from
        // any screen or thread.
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getContext());
    }

    /**
     * 未保存过时返回null
     */
    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply() updates the in-memory copy at once, so a following get sees the new value, then
        // writes to disk in the background without reporting failure.
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * 未保存过时返回false
     */
    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // Reading a key that was stored under another type throws ClassCastException.
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * 未保存过时返回0
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return getPreferences().getFloat(key, defValue);
    }

    public static void putFloat(String key, float value) {
        getPreferences().edit().putFloat(key, value).apply();
    }
}
