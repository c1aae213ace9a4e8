/*
 * Shows a switch for the scan-preview setting. getSpData reads the "ScanPreview" preference
 * (default false) before initView sets the switch from it, and each toggle writes the new value
 * back.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;

import com.sevenheaven.iosswitch.ShSwitchView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.view.CustomItem;
import com.valnevik.yifa.view.TitleView;

public class ScanSettingsActivity extends BaseActivity {
    /**
     * Mirrors the stored preference while the screen is open.
     */
    private boolean scanPreview;

    CustomItem ciName;
    TitleView titleView;
    ShSwitchView switchViewScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_settings);
        getSpData();
        initView();
    }

    public void getSpData() {
        scanPreview = PreferencesUtil.getBoolean("ScanPreview", false);
    }

    private void initView() {
        ciName = (CustomItem) this.findViewById(R.id.ciName);
        titleView = (TitleView) this.findViewById(R.id.titleView);
        switchViewScan = (ShSwitchView) this.findViewById(R.id.switchViewScan);
        // Registered before setOn, so if setOn notifies listeners it only writes back the value
        // just read.
        switchViewScan.setOnSwitchStateChangeListener(isOn -> {
            scanPreview = isOn;
            PreferencesUtil.putBoolean("ScanPreview", isOn);
        });
        switchViewScan.setOn(scanPreview);
        titleView.setLeftIconClickListener(v -> finish());
    }

}
