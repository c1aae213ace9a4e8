/*
 * The about screen shows the app version and turns six rows into shortcuts: one opens another
 * activity, one opens the dialer, and four open QQ chats. On each resume it registers with
 * PgyUpdateManager, but only while the user has not cancelled an update and the stored server
 * version reaches a threshold. An available update brings up a dialog that can start the download.
 * onPause unregisters, so each visible period gets its own registration, and isCancelUpdate and
 * serverVersion survive recreation through the saved-instance bundle.
 */
package com.valnevik.yifa.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.valnevik.yifa.R;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.view.TitleView;

/**
 * 关于界面
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    TextView tvVersion;

    TitleView titleView;

    /**
     * 微信公众号布局
     */
    RelativeLayout rlWeChatPublicNumber;

    /**
     * 客服电话布局
     */
    RelativeLayout rlCustomerNumber;

    RelativeLayout rlQ4;

    RelativeLayout rlQ3;

    RelativeLayout rlQ2;

    RelativeLayout rlQ1;

    /**
     * 升级弹框
     */
    private AlertDialog mAlertDialog;
    /**
     * Reset in initView, restored from saved state, and set to true only by the dialog's cancel
     * button; it is never written to preferences, so a fresh launch checks again.
     */
    private boolean isCancelUpdate;//记录用户取消升级的状态
    private int serverVersion;//服务器版本

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putInt("SERVERVERSION", serverVersion);
        outState.putBoolean("ISCANCELUPDATE", isCancelUpdate);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate and before onResume, so the saved values overwrite
        // what initView just set, and the resume check sees them.
        isCancelUpdate = savedInstanceState.getBoolean("ISCANCELUPDATE", false);
        serverVersion = savedInstanceState.getInt("SERVERVERSION");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
    }

    private void initView() {
        tvVersion = (TextView) findViewById(R.id.tvVersion);
        titleView = (TitleView) findViewById(R.id.titleView);
        rlWeChatPublicNumber = (RelativeLayout) findViewById(R.id.rlWeChatPublicNumber);
        rlCustomerNumber = (RelativeLayout) findViewById(R.id.rlCustomerNumber);
        rlQ4 = (RelativeLayout) findViewById(R.id.rlQ4);
        rlQ3 = (RelativeLayout) findViewById(R.id.rlQ3);
        rlQ2 = (RelativeLayout) findViewById(R.id.rlQ2);
        rlQ1 = (RelativeLayout) findViewById(R.id.rlQ1);

        rlWeChatPublicNumber.setOnClickListener(this);
        rlCustomerNumber.setOnClickListener(this);
        rlQ4.setOnClickListener(this);
        rlQ3.setOnClickListener(this);
        rlQ2.setOnClickListener(this);
        rlQ1.setOnClickListener(this);

        isCancelUpdate = false;

        // With a version name of 3.1, the text is the software name string followed by V3.1.
        tvVersion.setText(getString(R.string.yifa_software) + "V" + AppInfoUtil.getVersionName(AboutActivity.this));

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.this.finish();
            }
        });
        serverVersion = PreferencesUtil.getInt("server_version");
    }

    @Override
    protected void onResume() {
        super.onResume();
        //更新检查
        if (!isCancelUpdate && serverVersion >= 3010329) {//判断用户没取消升级并且服务器版本足够新
            // Runs on every resume, so returning to the screen checks again until the user
            // cancels; a stored version of 3010328, for example, skips registration entirely.
            PgyUpdateManager.register(AboutActivity.this,
                    "com.valnevik.yifa.fileprovider",
                    new UpdateManagerListener() {
                        @Override
                        public void onUpdateAvailable(final String result) {
                            // The raw result string is parsed into an AppBean by the listener's
                            // inherited helper, giving the version details and the download URL
                            // used below.
                            final AppBean appBean = getAppBeanFromString(result);
                            LogUtil.e("版本更新检查", appBean.getVersionCode());
                            LogUtil.e("版本更新检查", appBean.getVersionName());
                            //创建对话框展示
                            mAlertDialog = new AlertDialog.Builder(AboutActivity.this)
                                    .setTitle(R.string.update)
                                    .setMessage(R.string.update_dialog_title)
                                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int which) {
                                            // mAlertDialog is assigned as soon as show() returns,
                                            // so it is already set before any button can be
                                            // clicked.
                                            mAlertDialog.dismiss();
                                            // The positive button carries the cancel label;
                                            // setting the flag stops later onResume calls from
                                            // registering again.
                                            isCancelUpdate = true;
                                        }
                                    })
                                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            // The negative button carries the ok label and hands
                                            // the AppBean's download URL to the library's download
                                            // task; the dialog closes on its own after the click.
                                            UpdateManagerListener.startDownloadTask(
                                                    AboutActivity.this,
                                                    appBean.getDownloadURL());
                                        }
                                    })
                                    .show();
                        }

                        @Override
                        public void onNoUpdateAvailable() {
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so update callbacks stop while the screen is
        // not in front.
        PgyUpdateManager.unregister();
    }

    @Override
    public void onClick(View v) {
        // Views not listed here fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.rlWeChatPublicNumber:
                //跳转到新界面
                startActivity(new Intent(AboutActivity.this, YifaWeChatActivity.class));
                break;
            case R.id.rlCustomerNumber:
                //打电话
                callPhone("4000000001");
                break;
            case R.id.rlQ1:
                openQQ("10000001");
                break;
            case R.id.rlQ2:
                openQQ("10000002");
                break;
            case R.id.rlQ3:
                openQQ("10000003");
                break;
            case R.id.rlQ4:
                openQQ("10000004");
                break;
        }
    }

    /**
     * 拨号
     *
     * @param phone 需要拨打的电话号码
     */
    public void callPhone(String phone) {
        Intent intent = new Intent();
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is involved.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    /**
     * 打开QQ会话
     *
     * @param groupNumber QQ号码
     */
    private void openQQ(String groupNumber) {
        // Builds the chat URI from the number and leaves it to whichever app handles that scheme
        // through ACTION_VIEW.
        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + groupNumber;
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(intent);
    }
}
