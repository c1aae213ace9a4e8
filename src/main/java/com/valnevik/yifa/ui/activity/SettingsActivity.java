/*
 * Settings menu screen where each entry opens its own settings activity, and the title's left icon
 * closes the screen. initView looks up the views and registers this activity as click listener for
 * every entry, so onClick is the one dispatch point. It maps the clicked view's id to a handler
 * that starts the matching activity. The receive-method and payment-method entries open the same
 * settle-method screen and differ only in the SettleMethod extra they pass.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valnevik.yifa.R;
import com.valnevik.yifa.view.CustomItem;
import com.valnevik.yifa.view.TitleView;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Menu entries; each gets this activity as its click listener in initView.
     */
    CustomItem ciAbout;
    CustomItem ciPrint;
    CustomItem ciUser;
    TitleView titleView;
    CustomItem ciAccSubject;
    CustomItem ciSearch;
    CustomItem ciReceiveMethod;
    CustomItem ciPaymentMethod;
    CustomItem ciScan;
    CustomItem ciOtherSettings;
    CustomItem ciMerchantSetting;
    View view1;
    View view2;
    View view3;
    View view4;
    View view5;
    View view6;
    View view7;
    View view8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initView();
    }

    private void initView() {
        ciAbout = (CustomItem) findViewById(R.id.ciAbout);
        ciPrint = (CustomItem) findViewById(R.id.ciPrint);
        ciUser = (CustomItem) findViewById(R.id.ciUser);
        titleView = (TitleView) findViewById(R.id.titleView);
        ciAccSubject = (CustomItem) findViewById(R.id.ciAccSubject);
        ciSearch = (CustomItem) findViewById(R.id.ciSearch);
        ciReceiveMethod = (CustomItem) findViewById(R.id.ciReceiveMethod);
        ciPaymentMethod = (CustomItem) findViewById(R.id.ciPaymentMethod);
        ciScan = (CustomItem) findViewById(R.id.ciScan);
        ciOtherSettings = (CustomItem) findViewById(R.id.ciOtherSettings);
        ciMerchantSetting = (CustomItem) findViewById(R.id.ciMerchantSetting);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        view4 = findViewById(R.id.view4);
        view5 = findViewById(R.id.view5);
        view6 = findViewById(R.id.view6);
        view7 = findViewById(R.id.view7);
        view8 = findViewById(R.id.view8);

        // Every entry shares this activity's onClick, which tells them apart by view id.
        ciPrint.setOnClickListener(this);
        ciUser.setOnClickListener(this);
        ciAbout.setOnClickListener(this);
        ciAccSubject.setOnClickListener(this);
        ciSearch.setOnClickListener(this);
        ciReceiveMethod.setOnClickListener(this);
        ciPaymentMethod.setOnClickListener(this);
        ciScan.setOnClickListener(this);
        ciOtherSettings.setOnClickListener(this);
        ciMerchantSetting.setOnClickListener(this);

        // The title's back icon has its own listener, so its clicks never reach onClick.
        titleView.setLeftIconClickListener(v -> finish());
    }

    /**
     * Each handler starts its screen with startActivity and asks for no result, so this screen
     * stays underneath on the back stack.
     */
    private void onPrintItemClick() {
        Intent intent = new Intent(SettingsActivity.this, MainPrintSettingsActivity.class);
        startActivity(intent);
    }

    private void onUserClick() {
        Intent intent = new Intent(SettingsActivity.this, UserSettingActivity.class);
        startActivity(intent);
    }

    private void onAboutClick() {
        Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
        startActivity(intent);
    }

    private void onAccsubjectSettingsClick() {
        Intent intent = new Intent(SettingsActivity.this, AccSubjectSettingsActivity.class);
        startActivity(intent);
    }

    private void onSearchSettingsClick() {
        Intent intent = new Intent(SettingsActivity.this, SearchSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the same SettleMethodSettingsActivity as the payment entry; the SettleMethod extra is
     * the only difference between the two launches.
     */
    private void onReceiveMethodSettingsClick() {
        Intent intent = new Intent(SettingsActivity.this, SettleMethodSettingsActivity.class);
        intent.putExtra("SettleMethod", 1); //Received = 1
        startActivity(intent);
    }

    private void onPaymentMethodSettingsClick() {
        Intent intent = new Intent(SettingsActivity.this, SettleMethodSettingsActivity.class);
        intent.putExtra("SettleMethod", 2); //Paid = 2
        startActivity(intent);
    }

    private void onScanSettingsClick() {
        Intent intent = new Intent(SettingsActivity.this, ScanSettingsActivity.class);
        startActivity(intent);
    }

    private void onOtherSettingsClick() {
        Intent intent = new Intent(SettingsActivity.this, OtherSettingsActivity.class);
        startActivity(intent);
    }

    private void onMerchantSettingClick() {
        Intent intent = new Intent(SettingsActivity.this, MerchantSettingActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Ids without a case fall through the switch and do nothing; a new entry needs both a
        // setOnClickListener call in initView and a case here.
        switch (v.getId()) {
            case R.id.ciAbout:
                onAboutClick();
                break;
            case R.id.ciAccSubject:
                onAccsubjectSettingsClick();
                break;
            case R.id.ciMerchantSetting:
                onMerchantSettingClick();
                break;
            case R.id.ciOtherSettings:
                onOtherSettingsClick();
                break;
            case R.id.ciPaymentMethod:
                onPaymentMethodSettingsClick();
                break;
            case R.id.ciPrint:
                onPrintItemClick();
                break;
            case R.id.ciReceiveMethod:
                onReceiveMethodSettingsClick();
                break;
            case R.id.ciScan:
                onScanSettingsClick();
                break;
            case R.id.ciSearch:
                onSearchSettingsClick();
                break;
            case R.id.ciUser:
                onUserClick();
                break;
        }
    }
}
