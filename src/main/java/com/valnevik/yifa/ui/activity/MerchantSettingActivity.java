/*
 * Views and edits the merchant payment settings that the server stores for this device, keyed by
 * its ANDROID_ID. On create it picks the server base URL by account type. Unless the
 * "not_init_query" extra equals 1002, it locks the form and fetches the saved config from /Fetch,
 * then decrypts it with DesUtil and splits it into the fields. Pressing the button either goes to
 * the authorization-password step or validates the fields. After validation it builds a key=value
 * string, encrypts it, wraps it in gzipped JSON and posts it to /Save, closing the screen on
 * success. The flags isFirst and inputPwdRight decide which path a press takes.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.MerchantSettingEntity;
import com.valnevik.yifa.ui.BaseApplication;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DesUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NetworkUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;

public class MerchantSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the "not_init_query" extra (0 when absent); the value 1002 skips the initial fetch and
     * also bypasses the password gate in onClick.
     */
    private int temp;
    /**
     * Set true when the server returns no config content, which lets the first save go through
     * without the authorization password.
     */
    private boolean isFirst = false;//服务端无配置信息标识
    /**
     * Set by the dialog's OK handler; once true, button presses go to validation and saving.
     */
    private boolean inputPwdRight = false;//授权密码是否输入正确的标识
    TitleView titleView;
    Button bt_merchant_setting;
    EditText et_merchant_key;
    EditText et_merchant_id;
    EditText et_terminal_id;
    EditText et_authorization_pwd;
    EditText et_refund_pwd;
    /**
     * These five are filled by checkInputInfor with trimmed field text and then read by onClick to
     * build the config string.
     */
    private String merchantKey;
    private String merchantId;
    private String terminalId;
    private String authorizationPwd;
    private String refundPwd;
    /**
     * Prefix for both the /Fetch and /Save endpoints.
     */
    String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_setting);
        temp = getIntent().getIntExtra("not_init_query", 0);
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
        // Locks the whole form before querying, so nothing is editable until the response decides:
        // stored content enables only the button, while no content enables everything.
        if (temp != 1002) {
            isEnable(false);
            merchantInforQuery();
        }
    }

    /**
     * @param isEnabled 设置界面是否可以编辑
     */
    private void isEnable(boolean isEnabled) {
        et_merchant_key.setEnabled(isEnabled);
        et_merchant_id.setEnabled(isEnabled);
        et_terminal_id.setEnabled(isEnabled);
        et_authorization_pwd.setEnabled(isEnabled);//授权密码是否可编辑
        et_refund_pwd.setEnabled(isEnabled);
        bt_merchant_setting.setEnabled(isEnabled);
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        bt_merchant_setting = (Button) findViewById(R.id.bt_merchant_setting);
        bt_merchant_setting.setOnClickListener(this);
        et_merchant_key = (EditText) findViewById(R.id.et_merchant_key);
        et_merchant_id = (EditText) findViewById(R.id.et_merchant_id);
        et_terminal_id = (EditText) findViewById(R.id.et_terminal_id);
        et_authorization_pwd = (EditText) findViewById(R.id.et_authorization_pwd);
        et_refund_pwd = (EditText) findViewById(R.id.et_refund_pwd);
        titleView.setLeftIconClickListener(v -> finish());
    }

    /**
     * The dialog input accepts digits only, masked as a password, at most 6 characters. On OK it
     * compares the entry with the authorization password currently in the form, which came from
     * the server through dataDisplay. A match sets inputPwdRight and unlocks the form; a mismatch
     * clears the flag and shows a toast.
     */
    private void initDialog() {
        EditAlertDialog editAlertDialog = new EditAlertDialog(this);
        editAlertDialog.setTitle(R.string.please_input);
        editAlertDialog.setContent(R.string.authorization_pwd);
        EditText et_dialog_pwd = editAlertDialog.getEditText();
        et_dialog_pwd.setSingleLine(true);
        et_dialog_pwd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        et_dialog_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        editAlertDialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputPwd = et_dialog_pwd.getText().toString();
                String pwd = et_authorization_pwd.getText().toString();
                if (pwd.equals(inputPwd)) {
                    inputPwdRight = true;
                    isEnable(true);
                } else {
                    inputPwdRight = false;
                    ToastUtil.showToastShort(R.string.authorization_pwd_input_error);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // With server config loaded, the password not yet confirmed and no 1002 extra, a press
        // goes to the password step; otherwise the fields are validated and saved.
        if (!isFirst && !inputPwdRight && temp != 1002) {
            initDialog();
        } else {
            boolean bTemp = checkInputInfor();
            if (bTemp) {
                //对数据加密
                String configContent = "merchantKey=" + merchantKey + "&merchantId="
                        + merchantId + "&terminalId=" + terminalId + "&authorizationPwd=" + authorizationPwd
                        + "&refundPwd=" + refundPwd;
                // Builds the same format dataDisplay parses, e.g.
                // "merchantKey=K&merchantId=M&terminalId=T&authorizationPwd=123456&refundPwd=654321".
                // If encryption fails, a toast is shown and nothing is sent.
                try {
                    configContent = DesUtil.encrypt(configContent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToastShort(R.string.save_failure);
                    return;
                }
                merchantInforSave(configContent);
            }
        }
    }

    /**
     * @return 验证用户输入数据的格式
     */
    private boolean checkInputInfor() {
        // Checks the fields in a fixed order and stops at the first failure with one toast. For
        // example, with a key present and an empty merchant id, only the merchant-id toast appears
        // and the method returns false. Both passwords must be at least 6 characters after
        // trimming.
        boolean result = false;
        merchantKey = et_merchant_key.getText().toString().trim();
        merchantId = et_merchant_id.getText().toString().trim();
        terminalId = et_terminal_id.getText().toString().trim();
        authorizationPwd = et_authorization_pwd.getText().toString().trim();
        refundPwd = et_refund_pwd.getText().toString().trim();

        if (merchantKey == null || "".equals(merchantKey)) {
            ToastUtil.showToastShort(R.string.merchant_key_not_null);
        } else {
            if (merchantId == null || "".equals(merchantId)) {
                ToastUtil.showToastShort(R.string.merchant_id_not_null);
            } else {
                if (terminalId == null || "".equals(terminalId)) {
                    ToastUtil.showToastShort(R.string.terminal_id_not_null);
                } else {
                    if (authorizationPwd == null || "".equals(authorizationPwd)) {
                        ToastUtil.showToastShort(R.string.authorization_pwd_not_null);
                    } else {
                        if (authorizationPwd.length() < 6) {
                            ToastUtil.showToastShort(R.string.authorization_pwd_too_short);
                        } else {
                            if (refundPwd == null || "".equals(refundPwd)) {
                                ToastUtil.showToastShort(R.string.refund_pwd_not_null);
                            } else {
                                if (refundPwd.length() < 6) {
                                    ToastUtil.showToastShort(R.string.refund_pwd_too_short);
                                } else {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param content 数据解析并显示到各个信息项
     */
    private void dataDisplay(String content) {
        // Splits on "&", then on the first "=" only (limit 2), so a value may itself contain "=":
        // "merchantKey=a=b" puts "a=b" in the key field. Names that match no case are ignored.
        String[] strings = content.split("&");
        for (int i = 0; i < strings.length; i++) {
            String[] temps = strings[i].split("=", 2);
            switch (temps[0]) {
                case "merchantKey":
                    et_merchant_key.setText(temps[1]);
                    break;
                case "merchantId":
                    et_merchant_id.setText(temps[1]);
                    break;
                case "terminalId":
                    et_terminal_id.setText(temps[1]);
                    break;
                case "authorizationPwd":
                    et_authorization_pwd.setText(temps[1]);
                    break;
                case "refundPwd":
                    et_refund_pwd.setText(temps[1]);
                    break;
            }
        }
    }

    private void merchantInforQuery() {
        // The device's ANDROID_ID identifies the record both when fetching and when saving.
        String androidId = Settings.Secure.getString(BaseApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PhonePaymentConfig");
        params.put("Param", "");
        // The record is selected by a filter string with the device id inside single quotes.
        params.put("Body", "PhoneCode='" + androidId + "'");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(mainUrl + "/Fetch", params, MerchantSettingEntity.class, new RequestListener<MerchantSettingEntity>() {
            // Created only when the network is available, so onFinish dismisses it only if it
            // exists.
            LoadingDialog d;

            @Override
            public void onStart() {
                super.onStart();
                if (NetworkUtil.isNetworkAvailable()) {
                    d = new LoadingDialog(MerchantSettingActivity.this, R.string.loading);
                    d.show();
                }
            }

            @Override
            public void onSuccess(MerchantSettingEntity entity) {
                super.onSuccess(entity);
                if (entity != null) {
                    // A missing entity, a missing value or a server error all end in the same
                    // loading-error toast, leaving the form locked.
                    if (entity.getValue() != null && !entity.isHasError()) {
                        if (entity.getValue().getConfigContent() != null) {
                            String content = entity.getValue().getConfigContent();
                            try {
                                // If decryption fails, a toast is shown and the method returns
                                // before anything is unlocked.
                                content = DesUtil.decrypt(content);//数据解密
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtil.showToastShort(R.string.merchant_infor_loading_error);
                                return;
                            }
                            // Existing config enables only the button, labelled as modify; the
                            // fields stay locked until the password dialog succeeds.
                            isFirst = false;
                            bt_merchant_setting.setEnabled(true);
                            bt_merchant_setting.setText(R.string.merchant_modify);
                            dataDisplay(content);
                        } else {
                            // No stored config: the form opens fully editable, and isFirst lets
                            // the save skip the password step.
                            isFirst = true;
                            isEnable(true);
                            bt_merchant_setting.setText(R.string.ok);
                        }
                    } else {
                        ToastUtil.showToastShort(R.string.merchant_infor_loading_error);
                    }
                } else {
                    ToastUtil.showToastShort(R.string.merchant_infor_loading_error);
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Dismissal errors, for example after the screen has closed, are only logged.
                try {
                    if (d != null) {
                        d.dismiss();
                    }
                } catch (Exception e) {
                    LogUtil.i("MerchantSettingActivity", "MerchantSettingActivity e = " + e.toString());
                }
            }
        });
    }

    private void merchantInforSave(String configContent) {
        String androidId = Settings.Secure.getString(BaseApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The body carries the device id and the encrypted config; fastjson turns it into JSON and
        // ZipUtil gzips it before it is sent.
        MerchantSettingEntity.ValueBean body = new MerchantSettingEntity.ValueBean();
        body.setPhoneCode(androidId);
        body.setConfigContent(configContent);
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PhonePaymentConfig");
        params.put("Param", "");
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(body)));
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(mainUrl + "/Save", params, MerchantSettingEntity.class, new RequestListener<MerchantSettingEntity>() {
            LoadingDialog d;

            @Override
            public void onStart() {
                super.onStart();
                if (NetworkUtil.isNetworkAvailable()) {
                    d = new LoadingDialog(MerchantSettingActivity.this, R.string.saving);
                    d.show();
                }
            }

            @Override
            public void onSuccess(MerchantSettingEntity entity) {
                super.onSuccess(entity);
                if (entity != null) {
                    // A successful save closes the screen; an error flag or a null entity only
                    // shows the failure toast and keeps the form open.
                    if (!entity.isHasError()) {
                        ToastUtil.showToastShort(R.string.save_success);
                        finish();
                    } else {
                        ToastUtil.showToastShort(R.string.save_failure);
                    }
                } else {
                    ToastUtil.showToastShort(R.string.save_failure);
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Dismissal errors here are only logged, as in the fetch listener.
                try {
                    if (d != null) {
                        d.dismiss();
                    }
                } catch (Exception e) {
                    LogUtil.i("MerchantSettingActivity", "MerchantSettingActivity e = " + e.toString());
                }
            }
        });
    }

}
