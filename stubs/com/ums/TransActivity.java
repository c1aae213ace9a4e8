// Stand-in for the bank-card POS terminal's payment screen, written for this project.
package com.ums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 替身终端的交易界面：不显示内容，立即以 RESULT_OK 结束，结果 JSON 里 resCode "00" 为成功，
 * 其余为拒绝。默认拒绝（"05" 未付款），{@link AppHelper#approveForTest} 为 true 时成功。
 */
public class TransActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        JSONObject result = new JSONObject();
        try {
            if (AppHelper.approveForTest) {
                result.put("resCode", "00");
                result.put("resDesc", "交易成功");
            } else {
                result.put("resCode", "05");
                result.put("resDesc", "交易拒绝，未付款");
            }
            String transData = request.getStringExtra(AppHelper.EXTRA_TRANS_DATA);
            result.put("amt", new JSONObject(transData == null ? "{}" : transData).opt("amt"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent data = new Intent();
        data.putExtra(AppHelper.EXTRA_APP_NAME, request.getStringExtra(AppHelper.EXTRA_APP_NAME));
        data.putExtra(AppHelper.EXTRA_TRANS_ID, request.getStringExtra(AppHelper.EXTRA_TRANS_ID));
        data.putExtra(AppHelper.EXTRA_TRANS_DATA, result.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
