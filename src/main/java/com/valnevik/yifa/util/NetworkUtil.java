/*
 * Reports the device's connectivity through a ConnectivityManager fetched once at class load. It
 * answers whether any network is connected, gives the active access point name, says whether the
 * active network is mobile or Wi-Fi, and builds a coarse "WIFI"/"3G"/"2G" label from the
 * connection type and telephony subtype. It also checks for enabled location providers. A private
 * receiver, set up by registerNetworkChangeReceiver and kept with the listener in static fields,
 * reruns these checks on each connectivity broadcast and sends one code to the listener, until
 * unregisterNetworkChangeReceiver removes it.
 */
package com.valnevik.yifa.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valnevik.yifa.ui.BaseApplication;

import java.util.List;

/**
 * 获取网络状态相关类
 * 需要权限: <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
 */
public class NetworkUtil {

    // 3G 4G
    public static final String Network_3G = "3G";
    // 2G
    public static final String Network_2G = "2G";
    // wifi
    public static final String Network_WIFI = "WIFI";
    // 无效接入点
    public static final String INVALID_ACCESS_POINT = "None";
    // 当前连接状态
    public static int STATUS_CONNECTED = 1;
    public static int STATUS_DISCONNECTED = 2;
    // 连接的网络状态
    public static int TYPE_UNKNOWN = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_WIFI = 3;
    // 广播类型
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private static OnNetworkChangeListener mOnNetworkChangeListener;
    private static NetworkChangeReceiver networkReceiver;

    /**
     * Fetched once when the class loads, so BaseApplication.getContext() must already return a
     * context before any member here is first used; every method except isWifiActive shares this
     * one instance.
     */
    private static ConnectivityManager mConnectivityManager =
            (ConnectivityManager) BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Looks at every network the manager reports, not just the active one, and returns true as
     * soon as any of them is CONNECTED; a null array or no connected entry gives false.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo[] info = mConnectivityManager.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回接入点名称: 移动网络返回附加信息中的接入点名称（若有），否则返回网络类型名；没网络就返回“None”
     */
    public static String getAccessPoint() {
        String accessPoint = INVALID_ACCESS_POINT;
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            accessPoint = info.getTypeName();
            // The comparison ignores case, so a type name of "wifi" or "WIFI" keeps the type name
            // and skips the extra info lookup.
            if (null != accessPoint && !accessPoint.equalsIgnoreCase(Network_WIFI)) {
                String mobiName = info.getExtraInfo();
                if (null != mobiName && !mobiName.equals("")) {
                    accessPoint = mobiName;
                }
            }
        }
        return accessPoint;
    }

    /**
     * 当前活动网络是否为可用的移动网络
     */
    public static boolean isMobileNetworkActive() {
        NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // An active mobile network that is not available still yields false, as do any
                // other active type and no active network at all.
                return activeNetInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 当前活动网络是否为可用的Wi-Fi
     */
    public static boolean isWifiActive() {
        NetworkInfo info = null;
        boolean result = false;
        try {
            // Unlike the other checks, this one looks up its own manager and runs inside a catch,
            // so any exception during the lookup returns false instead of propagating.
            ConnectivityManager connManager = (ConnectivityManager) BaseApplication
                    .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                info = connManager.getActiveNetworkInfo();
            }
            if (info == null || !info.isAvailable()) {
                return false;
            }
            // Availability is checked first, so an active but unavailable Wi-Fi network returns
            // false here.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                result = true;
            }

        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 开启了GPS
     */
    public static boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) BaseApplication.getContext().getSystemService(
                Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers, so any enabled provider, not only GPS,
        // makes this return true; a null or empty list gives false.
        List<String> accessibleProviders = locationManager.getProviders(true);
        return accessibleProviders != null && accessibleProviders.size() > 0;
    }

    /**
     * 3G网络是否可用
     */
    public static boolean is3G() {
        // True for every subtype grouped under "3G" below, which includes LTE, so a 4G connection
        // also counts.
        return Network_3G.equals(getNetworkType());
    }

    /**
     * 获取活动的网络类型 3G\wifi\2G，没网络返回“None”
     */
    public static String getNetworkType() {
        String netType = INVALID_ACCESS_POINT;
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            // The telephony subtype is read even for Wi-Fi, but getMobileNetworkType ignores it
            // unless the type is mobile.
            int mobileNetType = info.getType();
            TelephonyManager mTelephonyManager = (TelephonyManager) BaseApplication.getContext()
                    .getSystemService(
                            Context.TELEPHONY_SERVICE);
            int subType = mTelephonyManager.getNetworkType();
            netType = getMobileNetworkType(mobileNetType, subType);
        }
        return netType;
    }

    /**
     * 获取移动网络类型
     */
    private static String getMobileNetworkType(int mMobileNetType, int subType) {
        String typeName;

        // Wi-Fi maps to "WIFI" and mobile with LTE maps to "3G". Mobile with GPRS, or with any
        // subtype not listed, falls to default and maps to "2G", and any other connection type,
        // such as Ethernet, also reports "2G".
        if (mMobileNetType == ConnectivityManager.TYPE_WIFI) {
            typeName = Network_WIFI;
        } else if (mMobileNetType == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                // 3G 4G
                case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
                    typeName = Network_3G;
                    break;
                // 2G
                case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_IDEN: // ~ 25 kbps
                default:
                    typeName = Network_2G;
                    break;
            }
        } else {
            typeName = Network_2G;
        }
        return typeName;
    }

    private static class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks run in order: no connected network first, then an active mobile network, then
            // active Wi-Fi. If a network is connected but the active one is neither mobile nor
            // available Wi-Fi, no callback is made, and nothing happens when no listener is set.
            if (TextUtils.equals(intent.getAction(), NetworkUtil.CONNECTIVITY_CHANGE_ACTION)) {
                if (mOnNetworkChangeListener != null) {
                    if (!NetworkUtil.isNetworkAvailable()) {
                        mOnNetworkChangeListener.onChange(OnNetworkChangeListener.TYPE_NO_NETWORK);
                    } else if (NetworkUtil.isMobileNetworkActive()) {
                        mOnNetworkChangeListener.onChange(OnNetworkChangeListener.TYPE_MOBILE);
                    } else if (NetworkUtil.isWifiActive()) {
                        mOnNetworkChangeListener.onChange(OnNetworkChangeListener.TYPE_WIFI);
                    }
                }
            }
        }
    }

    /**
     * Each call builds a fresh receiver and replaces both static references, so
     * unregisterNetworkChangeReceiver only reaches the most recent receiver and only the latest
     * listener is notified.
     */
    public static void registerNetworkChangeReceiver(Context context, OnNetworkChangeListener onNetworkChangeListener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(NetworkUtil.CONNECTIVITY_CHANGE_ACTION);
        filter.setPriority(1000);
        networkReceiver = new NetworkChangeReceiver();
        mOnNetworkChangeListener = onNetworkChangeListener;
        context.registerReceiver(networkReceiver, filter);
    }

    /**
     * Needs a context the receiver was registered on. The listener reference is left in place, and
     * a second call does nothing because the receiver field is cleared.
     */
    public static void unregisterNetworkChangeReceiver(Context context) {
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * Codes passed to onChange; they differ from the class's own TYPE_ ints, since mobile is 0
     * here but 2 there.
     */
    public interface OnNetworkChangeListener {
        int TYPE_MOBILE = 0;
        int TYPE_WIFI = 1;
        int TYPE_NO_NETWORK = 2;

        void onChange(int type);
    }
}
