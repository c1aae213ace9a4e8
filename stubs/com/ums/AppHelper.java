// Stand-in for the bank-card POS terminal's payment app (com.ums.AppHelper), written for this project: only what the app calls.
package com.ums;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身收单应用：callTrans 以 requestCode 1000 打开 {@link TransActivity}，它像终端一样以
 * RESULT_OK 返回交易结果。这里是计费服务，默认回答拒绝（未付款）。
 */
public class AppHelper {

    /**
     * 交易的请求码，结果回到调用方的 onActivityResult。
     */
    public static final int TRANS_REQUEST_CODE = 1000;

    /**
     * 只供测试设置：为 true 时终端回答交易成功。应用本身不改它。
     */
    public static boolean approveForTest = false;

    static final String EXTRA_APP_NAME = "appName";
    static final String EXTRA_TRANS_ID = "transId";
    static final String EXTRA_TRANS_DATA = "transData";

    /**
     * @param appName   收单应用里的功能名，如 "银行卡收款"
     * @param transId   交易类型，如 "消费"
     * @param transData 交易参数，如 {amt: 金额（分）}
     */
    public static void callTrans(Activity activity, String appName, String transId, JSONObject transData) {
        Intent intent = new Intent(activity, TransActivity.class);
        intent.putExtra(EXTRA_APP_NAME, appName);
        intent.putExtra(EXTRA_TRANS_ID, transId);
        intent.putExtra(EXTRA_TRANS_DATA, transData.toString());
        activity.startActivityForResult(intent, TRANS_REQUEST_CODE);
    }

    /**
     * 把终端返回的 Intent 拆成键值：appName、transId、transData（交易结果 JSON：resCode、resDesc、amt）。
     */
    public static Map<String, String> filterTransResult(Intent data) {
        Map<String, String> result = new HashMap<>();
        result.put(EXTRA_APP_NAME, data.getStringExtra(EXTRA_APP_NAME));
        result.put(EXTRA_TRANS_ID, data.getStringExtra(EXTRA_TRANS_ID));
        result.put(EXTRA_TRANS_DATA, data.getStringExtra(EXTRA_TRANS_DATA));
        return result;
    }
}
