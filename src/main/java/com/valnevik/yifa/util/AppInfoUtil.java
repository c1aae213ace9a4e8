/*
 * Static helpers used across the app: network and package queries, a cached device identifier,
 * token and base URL storage in preferences, logout and pay-type requests, picture URL building,
 * stack trace formatting and cache cleanup. Version name, version code and device id are cached in
 * static fields for the life of the process, each filled on its first successful lookup. Several
 * helpers branch on DataSaver.getCurrentAccount(). When it is true, logout and picture URLs use
 * EXPERIENCE_URL, otherwise BASE_URL, which resetBaseUrl can replace at runtime.
 */
package com.valnevik.yifa.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.LoginEntity;
import com.valnevik.yifa.net.custom.entity.PhonePayTypeListEntity;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

public class AppInfoUtil {

    /**
     * Zero or less means not yet loaded; a failed lookup stores 0, so the next call retries.
     */
    private static int mVersionCode;
    /**
     * Stays null after a failed lookup, so later calls retry.
     */
    private static String mVersionName;
    /**
     * Shared by all callers once getDeviceId has set it.
     */
    private static String deviceID;

    /**
     * False when there is no active network, since getActiveNetworkInfo then returns null.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    /**
     * Maps the single-bit values 1 through 128 to one-character labels. Anything else, including 0
     * or a combination such as 3 (1|2), falls to default and gets the same label as 1.
     */
    public static String getSaleTypeName(int saleType) {
        String saleTypeName;
        switch (saleType) {
            case 1:
                saleTypeName = "售";
                break;
            case 2:
                saleTypeName = "退";
                break;
            case 4:
                saleTypeName = "补";
                break;
            case 8:
                saleTypeName = "换";
                break;
            case 16:
                saleTypeName = "赠";
                break;
            case 32:
                saleTypeName = "返";
                break;
            case 64:
                saleTypeName = "调";
                break;
            case 128:
                saleTypeName = "兑";
                break;
            default:
                saleTypeName = "售";
                break;
        }
        return saleTypeName;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * PackageManager returns null when the package is not installed or has no launcher activity.
     */
    public static Intent getLaunchAppIntent(String pkg, Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * A successful result is cached. On failure the literal 1.0 is returned without caching it.
     */
    public static String getVersionName(Context context) {
        if (mVersionName == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
                mVersionName = pInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                return "1.0";
            }
        }
        return mVersionName;
    }

    public static int getVersionCode(Context context) {
        // Any non-positive code counts as unloaded, so the lookup runs again.
        if (mVersionCode <= 0) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
                mVersionCode = pInfo.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
                mVersionCode = 0;
            }
        }
        return mVersionCode;
    }

    /**
     * Resolves an id once per process and caches it. It tries the telephony id first, then
     * ANDROID_ID, then a stored id, and finally a new random UUID that is saved for later runs.
     */
    public static String getDeviceId(Activity activity) {
        if (deviceID == null) {
            // The second null check inside the lock keeps concurrent first calls from running the
            // lookup twice.
            synchronized (AppInfoUtil.class) {
                if (deviceID == null) {
                    TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        // On M and above, a missing READ_PHONE_STATE grant leads either to an
                        // explanation dialog that links to app settings or to a permission
                        // request. Both are asynchronous, so the getDeviceId call right after runs
                        // before the user answers. Any exception it throws is caught below, and
                        // the fallbacks take over.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                                    b.setTitle(activity.getString(R.string.becareful));
                                    b.setMessage(R.string.read_phone_state_refuse);
                                    b.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                                            dialog.dismiss();
                                        }
                                    });
                                    b.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    b.create().show();
                                } else {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 69);
                                }
                                deviceID = tm.getDeviceId();
                            } else {
                                deviceID = tm.getDeviceId();
                            }
                        } else {
                            deviceID = tm.getDeviceId();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // ANDROID_ID is used as is and not stored. Only a generated UUID is written to
                    // preferences under deviceId, which the stored-id step reads on later runs.
                    if (StringUtil.isEmpty(deviceID)) {
                        deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (StringUtil.isEmpty(deviceID)) {
                            deviceID = PreferencesUtil.getString("deviceId", null);
                        }
                        if (deviceID == null) {
                            deviceID = UUID.randomUUID().toString();
                            PreferencesUtil.putString("deviceId", deviceID);
                        }
                    }
                }
            }
        }
        return deviceID;
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
     * IPv6. Returns null when there is none or enumeration fails.
     */
    public static String getIPAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.e("WifiPreference IpAddress", ex.toString());
        }
        return null;
    }

    /************************
     * <p/>
     * 登录相关信息
     * <p/>
     ************************/

    public static String getToken() {
        // Empty string when no token is stored; isLogin derives the login state from this alone.
        return PreferencesUtil.getString("token", "");
    }

    public static void restoreToken(String token) {
        PreferencesUtil.putString("token", token);
    }

    public static boolean isLogin() {
        return !StringUtil.isEmpty(getToken());
    }
    /**
     * Always replaces the in-memory BASE_URL that later requests and picture URLs read. It is
     * persisted under login_domain only when storeToPref is true.
     */
    public static void resetBaseUrl(String baseUrl, boolean storeToPref) {
        if (storeToPref)
            PreferencesUtil.putString("login_domain", baseUrl);

        Constants.CUrl.BASE_URL = baseUrl;
    }

    /**
     * Posts the current token to the Exit endpoint of the experience server or the regular server,
     * chosen by the same account flag as genPicUrl; the listener receives the parsed LoginEntity.
     */
    public static void doLogout(RequestListener<LoginEntity> listener) {
        RequestParams params = new RequestParams();
        params.put("Body", "");
        params.put("Param", "");
        params.put("Token", getToken());
        if (DataSaver.getCurrentAccount()) {
            Requester.post(
                    Constants.CUrl.EXPERIENCE_URL + "/Exit",
                    params, LoginEntity.class, listener);
        } else
            Requester.post(
                    Constants.CUrl.BASE_URL + "/Exit",
                    params, LoginEntity.class, listener);
    }

    /************************
     * <p/>
     * 商品相关信息
     * <p/>
     ************************/

    public static String genPicUrl(String picName) {

        String accountId;
        String filterStr;
        // The account flag picks either a fixed account id with the experience server, or the
        // stored account_id with the base server.
        if(!DataSaver.getCurrentAccount()){
            accountId = PreferencesUtil.getString("account_id");
            filterStr = Constants.CUrl.BASE_URL.substring(7);
        }else{
            accountId = String.valueOf(58);
            filterStr = Constants.CUrl.EXPERIENCE_URL.substring(7);
        }

        String temp = accountId + "/product/" + picName;

        String tempFilterStr = filterStr.substring(0, filterStr.indexOf("/"));

        String picUrl = "http://" + tempFilterStr + "/" + temp;
        return picUrl;
    }

    @NonNull
    public static String getStackTrace(Throwable th) {
        // Writes the throwable line and then one line per frame, then recurses into the cause
        // after a Caused by: prefix. A null throwable gives an empty string, which keeps the
        // NonNull promise.
        if (th != null) {
            StringBuilder temp = new StringBuilder();
            temp.append(th.toString()).append("\n");
            StackTraceElement[] stackElements = th.getStackTrace();
            if (stackElements != null) {
                for (StackTraceElement stackElement : stackElements) {
                    temp.append(stackElement.toString()).append("\n");
                }
                Throwable cause = th.getCause();
                if (cause != null) {
                    temp.append("Caused by: ");
                    temp.append(getStackTrace(cause));
                }
            }
            return temp.toString();
        } else {
            return "";
        }
    }

    // 判断当前的activity是否已经销毁
    public static boolean getCurrentActivityStatus(Activity activity) {
        boolean destroyed = false;
        // isDestroyed exists only from API 17, so older devices always get false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        }
        return destroyed;
    }

    public static void getPhonePayTypeList(String baseUrl) {
        // The department id defaults to 100 when no current user is set. For example, department 7
        // sends the Body "id =7".
        int id = 100;
        if (DataSaver.getCurrentUser() != null)
            id = DataSaver.getCurrentUser().DepartmentId;

        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PhonePayType");
        params.put("Body", "id =" + id);
        params.put("Token", getToken());
        params.put("Param", "");
        // Only onSuccess is overridden. It stores the list in DataSaver when there is no error and
        // a value is present. A response with HasError or a null Value is only logged and leaves
        // the stored list unchanged.
        Requester.post(baseUrl + "/Fetch", params, PhonePayTypeListEntity.class, new RequestListener<PhonePayTypeListEntity>() {
            @Override
            public void onSuccess(PhonePayTypeListEntity entity) {
                super.onSuccess(entity);
                if (entity.HasError || entity.Value == null) {
                    LogUtil.e("获取收付款方式接口", "Failure");
                } else {
                    DataSaver.setPhonePayTypeList(entity.Value);
                    LogUtil.e("获取收付款方式接口", "Success");
                }
            }
        });
    }

    //清除缓存
    public static void clearAppCache(Context context) {//获取App的外部存储目录
        // Deletes only the direct entries of the external cache directory, and nothing happens
        // when that directory is unavailable. File.delete removes a directory only when it is
        // empty, so non-empty subdirectories stay, and failed deletes are ignored.
        File dir = context.getExternalCacheDir();
        //获取此App外部存储目录下的所有目录或文件的File对象数组
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            //对所有文件进行遍历，进而删除,files数组内存放的是File抽象路径名数组
            for (File f : files) {
                //删除文件或文件夹
                f.delete();
            }
        }
    }
}
