/*
 * Runs sign-in as a chain of asynchronous requests and opens the main screen only when every step
 * succeeds. login posts the credentials. Then checkServerVersion, getPermissions and
 * getCurrentUser each start the next request from their success callback, all against the same
 * base URL. The shared mLoadingDialog is shown in login and closed either by loginFailed at the
 * step that fails or by the final step. Separate controls fetch the server and account set from a
 * key code, or pick a set from the server's list.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.entity.EmptyEntity;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CurrentUserEntity;
import com.valnevik.yifa.net.custom.entity.DownPhoneUserInfoEntity;
import com.valnevik.yifa.net.custom.entity.GetServerVersionEntity;
import com.valnevik.yifa.net.custom.entity.LoginEntity;
import com.valnevik.yifa.net.custom.entity.UploadPhoneUserInfoEntity;
import com.valnevik.yifa.net.custom.entity.UserPermissionListEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录：服务器地址、账套、用户名和密码（或授权码、体验账套），登录后取当前用户、权限和服务器版本，再进入首页
 */
public class LoginActivity extends BaseActivity {

    EditText etKeyCode;
    EditText etIp;
    EditText etPort;
    TextView tvAccount;
    EditText etUserName;
    EditText etPassword;

    /**
     * Created for each login attempt. loginFailed and getCurrentUser dismiss it, so they must run
     * only after login has assigned it.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * 账套列表
     */
    public static class AccountListEntity extends EmptyEntity {
        public boolean HasError;
        public Object Information;
        public List<AccountEntity> Value;

        public static class AccountEntity {
            public int Id;
            public String Name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etKeyCode = (EditText) findViewById(R.id.etKeyCode);
        etIp = (EditText) findViewById(R.id.etIp);
        etPort = (EditText) findViewById(R.id.etPort);
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        etUserName = (EditText) findViewById(R.id.etUserName);
        etPassword = (EditText) findViewById(R.id.etPassword);

        // Each field is prefilled from values saved by an earlier key-code lookup, account choice
        // or successful login, or left empty.
        etKeyCode.setText(PreferencesUtil.getString(Constants.CPreference.LOGIN_KEY_CODE, ""));
        etIp.setText(PreferencesUtil.getString(Constants.CPreference.LOGIN_IP, ""));
        etPort.setText(PreferencesUtil.getString(Constants.CPreference.LOGIN_PORT, ""));
        tvAccount.setText(PreferencesUtil.getString(Constants.CPreference.ACC_SET_NAME, ""));
        etUserName.setText(PreferencesUtil.getString(Constants.CPreference.USER_NAME, ""));
        etPassword.setText(PreferencesUtil.getString(Constants.CPreference.PASSWORD, ""));

        // The lambdas ignore the clicked view, and the trial link reuses login with experience set
        // to true.
        findViewById(R.id.btnKeyCode).setOnClickListener(v -> downPhoneUserInfo());
        tvAccount.setOnClickListener(v -> getAccountList());
        findViewById(R.id.btnLogin).setOnClickListener(v -> login(false));
        findViewById(R.id.tvTrial).setOnClickListener(v -> login(true));
    }

    private String getServerUrl() {
        // Host and port are trimmed and joined with a colon under plain http. Each caller adds its
        // own path.
        return "http://" + etIp.getText().toString().trim() + ":" + etPort.getText().toString().trim();
    }

    /**
     * 授权码换取服务器地址和账套
     */
    private void downPhoneUserInfo() {
        final String keyCode = etKeyCode.getText().toString().trim();
        if (StringUtil.isEmpty(keyCode)) {
            ToastUtil.showToastShort(R.string.login_key_code_empty);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("KeyCode", keyCode);
        Requester.post(Constants.CUrl.PHONE_USER_INFO_URL + Constants.CUrl.PHONEUSERINFO_DOWNLOAD, params,
                DownPhoneUserInfoEntity.class, new RequestListener<DownPhoneUserInfoEntity>() {
                    @Override
                    public void onSuccess(DownPhoneUserInfoEntity entity) {
                        // A reply flagged as an error, or one without a Value, shows the server's
                        // Information text and changes nothing.
                        if (entity.HasError || entity.Value == null) {
                            ToastUtil.showToastShort(String.valueOf(entity.Information));
                            return;
                        }
                        // The key code and account id are saved only on success, and the host,
                        // port and account fields are then filled from the reply.
                        DataSaver.setPhoneUserInfo(entity.Value);
                        PreferencesUtil.putString(Constants.CPreference.LOGIN_KEY_CODE, keyCode);
                        PreferencesUtil.putString(Constants.CPreference.ACCOUNT_ID, String.valueOf(entity.Value.AccsetId));
                        etIp.setText(entity.Value.Host);
                        etPort.setText(String.valueOf(entity.Value.Port));
                        tvAccount.setText(String.valueOf(entity.Value.AccsetId));
                    }

                    @Override
                    public void onFailure(int what, String error, Throwable e) {
                        ToastUtil.showToastShort(R.string.network_exception);
                    }
                });
    }

    private void getAccountList() {
        // Unlike the login URL, this one has no account id segment, so it can be called before any
        // set is chosen.
        Requester.post(getServerUrl() + "/yifa.asmx" + Constants.CUrl.GET_ACCOUNT_LIST, new RequestParams(),
                AccountListEntity.class, new RequestListener<AccountListEntity>() {
                    @Override
                    public void onSuccess(AccountListEntity entity) {
                        if (entity.HasError || entity.Value == null) {
                            ToastUtil.showToastShort(String.valueOf(entity.Information));
                            return;
                        }
                        // The dialog lists the names in reply order, so a selected position
                        // indexes straight back into accounts to find the matching id.
                        final List<AccountListEntity.AccountEntity> accounts = entity.Value;
                        List<String> names = new ArrayList<>();
                        for (AccountListEntity.AccountEntity account : accounts) {
                            names.add(account.Name);
                        }
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                        dialog.setWheelData(names);
                        dialog.setOnWheelItemSelectedListener((position, o) -> {
                            // Choosing a set stores its id for login and shows its name. The name
                            // itself is saved only after a successful login.
                            PreferencesUtil.putString(Constants.CPreference.ACCOUNT_ID, String.valueOf(accounts.get(position).Id));
                            tvAccount.setText(accounts.get(position).Name);
                        });
                        dialog.show();
                    }

                    @Override
                    public void onFailure(int what, String error, Throwable e) {
                        ToastUtil.showToastShort(R.string.network_exception);
                    }
                });
    }

    /**
     * 登录；体验账套登录到演示服务器
     */
    private void login(final boolean experience) {
        final String userName = etUserName.getText().toString().trim();
        // The user name is trimmed, but the password is taken as typed, so leading or trailing
        // spaces are part of it.
        final String password = etPassword.getText().toString();
        if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(password)) {
            ToastUtil.showToastShort(R.string.login_user_password_empty);
            return;
        }
        final String baseUrl;
        if (experience) {
            baseUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            String accountId = PreferencesUtil.getString(Constants.CPreference.ACCOUNT_ID, "");
            // A normal login needs both a host and a stored account id, while the port may be
            // empty.
            if (StringUtil.isEmpty(etIp.getText().toString().trim()) || StringUtil.isEmpty(accountId)) {
                ToastUtil.showToastShort(R.string.login_server_empty);
                return;
            }
            // The account id becomes a path segment before the service name, so every later
            // request in this chain goes to that set.
            baseUrl = getServerUrl() + "/" + accountId + "/yifa.asmx";
        }
        mLoadingDialog = new LoadingDialog(mActivity, R.string.login_loading);
        mLoadingDialog.show();

        RequestParams params = new RequestParams();
        params.put("UserName", userName);
        params.put("Password", password);
        Requester.post(baseUrl + Constants.CUrl.LOGIN, params, LoginEntity.class, new RequestListener<LoginEntity>() {
            @Override
            public void onSuccess(LoginEntity entity) {
                if (entity.HasError) {
                    loginFailed(entity.Information);
                    return;
                }
                // The Tag of a successful reply is cast to a fastjson JSONObject and read below
                // for the administrator flag and the user id.
                JSONObject tag = (JSONObject) entity.Tag;
                // The token must be stored before the next steps, because tokenParams reads it for
                // every following request.
                AppInfoUtil.restoreToken(entity.Value);
                // Trial logins skip resetting the base URL and saving the server fields, so the
                // entered server stays as it was.
                if (!experience) {
                    AppInfoUtil.resetBaseUrl(baseUrl, true);
                    PreferencesUtil.putString(Constants.CPreference.LOGIN_IP, etIp.getText().toString().trim());
                    PreferencesUtil.putString(Constants.CPreference.LOGIN_PORT, etPort.getText().toString().trim());
                    PreferencesUtil.putString(Constants.CPreference.ACC_SET_NAME, tvAccount.getText().toString());
                }
                PreferencesUtil.putString(Constants.CPreference.USER_NAME, userName);
                // User name and password are saved for both kinds of login and prefill the form
                // next time.
                PreferencesUtil.putString(Constants.CPreference.PASSWORD, password);
                DataSaver.setCurrentAccount(experience);
                DataSaver.setAdministrator(tag.getBooleanValue("IsAdministrator"));
                DataSaver.setCurrentUserId(tag.getIntValue("UserId"));
                // Continues the chain; the loading dialog stays up until the last step finishes or
                // a step fails.
                checkServerVersion(baseUrl);
            }

            @Override
            public void onFailure(int what, String error, Throwable e) {
                loginFailed(getString(R.string.network_exception));
            }
        });
    }

    /**
     * Shared failure exit for every step after login starts: it closes the loading dialog and
     * shows the message.
     */
    private void loginFailed(String message) {
        mLoadingDialog.dismiss();
        ToastUtil.showToastShort(message);
    }

    /**
     * Builds the common body for the token-authenticated requests: the data type to read, a filter
     * Body, an empty Param and the token stored at login.
     */
    private RequestParams tokenParams(String dataTypeName, String body) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", dataTypeName);
        params.put("Body", body);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        return params;
    }

    /**
     * 服务器版本高于应用支持的最高版本时不能登录
     */
    private void checkServerVersion(final String baseUrl) {
        Requester.post(baseUrl + Constants.CUrl.FETCH, tokenParams("ServerVersion", ""), GetServerVersionEntity.class,
                new RequestListener<GetServerVersionEntity>() {
                    @Override
                    public void onSuccess(GetServerVersionEntity entity) {
                        if (entity.HasError || entity.Value == null) {
                            loginFailed(String.valueOf(entity.Information));
                        } else if (entity.Value.versionNumber > Constants.MAX_SERVER_VERSION) {
                            loginFailed(getString(R.string.login_server_version_high));
                        } else {
                            // The accepted version is kept in preferences before permissions are
                            // loaded.
                            PreferencesUtil.putInt(Constants.CPreference.SERVER_VERSION, entity.Value.versionNumber);
                            getPermissions(baseUrl);
                        }
                    }

                    @Override
                    public void onFailure(int what, String error, Throwable e) {
                        loginFailed(getString(R.string.network_exception));
                    }
                });
    }

    /**
     * 权限资源98.xx写入偏好设置“<资源名>_permission”，各界面据此判断
     */
    private void getPermissions(final String baseUrl) {
        // The body filters the permission list to the logged-in user, using the id saved from the
        // login Tag.
        Requester.post(baseUrl + Constants.CUrl.FETCH_LIST, tokenParams("UserPermissionList", "UserId = " + DataSaver.getCurrentUserId()),
                UserPermissionListEntity.class, new RequestListener<UserPermissionListEntity>() {
                    @Override
                    public void onSuccess(UserPermissionListEntity entity) {
                        if (entity.HasError || entity.Value == null) {
                            loginFailed(String.valueOf(entity.Information));
                            return;
                        }
                        // Every public field of UserPermissionResourceId produces one preference.
                        // Resources missing from the reply are therefore stored as false rather
                        // than kept from an earlier login.
                        for (Field field : Constants.UserPermissionResourceId.class.getFields()) {
                            // The key drops the RESOURCENAME_ prefix and lowercases the rest, so a
                            // field named RESOURCENAME_FOO becomes foo_permission.
                            String key = field.getName().substring("RESOURCENAME_".length()).toLowerCase() + "_permission";
                            boolean allow = false;
                            for (UserPermissionListEntity.ValueEntity permission : entity.Value) {
                                try {
                                    // A resource is allowed when any entry with Allow set has a
                                    // ResourceId equal to the field's value. Because of the |=, a
                                    // later matching entry with Allow false cannot clear it.
                                    allow |= permission.Allow && permission.ResourceId.equals(field.get(null));
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                            PreferencesUtil.putBoolean(key, allow);
                        }
                        getCurrentUser(baseUrl);
                    }

                    @Override
                    public void onFailure(int what, String error, Throwable e) {
                        loginFailed(getString(R.string.network_exception));
                    }
                });
    }

    private void getCurrentUser(String baseUrl) {
        Requester.post(baseUrl + Constants.CUrl.FETCH, tokenParams("CurrentUser", ""), CurrentUserEntity.class,
                new RequestListener<CurrentUserEntity>() {
                    @Override
                    public void onSuccess(CurrentUserEntity entity) {
                        if (entity.HasError || entity.Value == null) {
                            loginFailed(String.valueOf(entity.Information));
                            return;
                        }
                        // The user is stored and the dialog closed before navigating. MainActivity
                        // is started and this screen finished, so back does not return to login.
                        DataSaver.setCurrentUser(entity.Value);
                        mLoadingDialog.dismiss();
                        // Sent without waiting; its listener overrides nothing, so neither success
                        // nor failure is reported.
                        uploadPhoneUserInfo();
                        startActivity(new Intent(mActivity, MainActivity.class));
                        finish();
                    }

                    @Override
                    public void onFailure(int what, String error, Throwable e) {
                        loginFailed(getString(R.string.network_exception));
                    }
                });
    }

    /**
     * 向手机用户信息服务报告本机登录的用户，不等待结果
     */
    private void uploadPhoneUserInfo() {
        RequestParams params = new RequestParams();
        params.put("KeyCode", PreferencesUtil.getString(Constants.CPreference.LOGIN_KEY_CODE, ""));
        params.put("UserCode", PreferencesUtil.getString(Constants.CPreference.USER_NAME, ""));
        params.put("MainUrl", Constants.CUrl.BASE_URL);
        // The device model is sent in the Version field, along with the saved key code, the user
        // name and the base URL constant.
        params.put("Version", Build.MODEL);
        Requester.post(Constants.CUrl.PHONE_USER_INFO_URL + Constants.CUrl.PHONEUSERINFO_UPLOAD, params,
                UploadPhoneUserInfoEntity.class, new RequestListener<UploadPhoneUserInfoEntity>() {
                });
    }
}
