/*
 * Lets the user turn each print method on or off and decides whether the screen may be left. Each
 * switch listener writes its new state both to a field and to PreferencesUtil under a fixed key,
 * so the exit check reads the live choice without re-reading preferences. The title-bar back icon
 * and the hardware back key run the same check. In normal mode all five switches count, and a
 * choice with only the print task on needs a confirmation dialog. When the "Configure" intent
 * extra is true, the print-task row is hidden and only the four printer methods count.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sevenheaven.iosswitch.ShSwitchView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomItem;
import com.valnevik.yifa.view.TitleView;

public class MainPrintSettingsActivity extends BaseActivity implements View.OnClickListener{

    /**
     * These five flags mirror the stored switch states; they are loaded by initSpData, updated by
     * the switch listeners and read by both exit checks.
     */
    private boolean isPDAPrinter;
    private boolean isBluetooth;
    private boolean isWIFI;
    private boolean isPC;
    /**
     * Taken from the "Configure" intent extra; when true the print-task row is hidden and the
     * print-task flag is ignored on exit.
     */
    private boolean isConfigure;
    private boolean isPrintTask;

    CustomItem ciPdaPrint;
    CustomItem ciWiFiPrint;
    CustomItem ciPCPrint;
    CustomItem ciBluetoothPrint;
    TitleView titleView;
    CustomItem ciPrintTask;
    ShSwitchView switchViewBluetooth;
    ShSwitchView switchViewPDA;
    ShSwitchView switchViewWIFI;
    ShSwitchView switchViewPC;
    ShSwitchView switchViewPrintTask;

    RelativeLayout rlPda;
    RelativeLayout rlPrintTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_print_settings);
        initView();
    }

    /**
     * Only "PCPrinter" defaults to true, so on a first run with nothing stored, PC printing
     * already counts as selected and the exit check passes.
     */
    private void initSpData() {
        isBluetooth = PreferencesUtil.getBoolean("BluetoothPrinter", false);
        isPDAPrinter = PreferencesUtil.getBoolean("PDAPrinter", false);
        isWIFI = PreferencesUtil.getBoolean("WIFIPrinter", false);
        isPC = PreferencesUtil.getBoolean("PCPrinter", true);
        isPrintTask = PreferencesUtil.getBoolean("PrintTask", false);
    }

    private void initView() {
        // Read from the "I9000S" preference; when false the PDA row is hidden further down.
        boolean isPDA = PreferencesUtil.getBoolean("I9000S", false);
        isConfigure = getIntent().getBooleanExtra("Configure", false);
        // Must run before the setOn calls below so the switches show the stored states rather than
        // the field defaults.
        initSpData();
        ciPdaPrint = (CustomItem) findViewById(R.id.ciPdaPrint);
        ciWiFiPrint = (CustomItem) findViewById(R.id.ciWiFiPrint);
        ciPCPrint = (CustomItem) findViewById(R.id.ciPCPrint);
        ciBluetoothPrint = (CustomItem) findViewById(R.id.ciBluetoothPrint);
        titleView = (TitleView) findViewById(R.id.titleView);
        ciPrintTask = (CustomItem) findViewById(R.id.ciPrintTask);
        switchViewBluetooth = (ShSwitchView) findViewById(R.id.switchViewBluetooth);
        switchViewPDA = (ShSwitchView) findViewById(R.id.switchViewPDA);
        switchViewWIFI = (ShSwitchView) findViewById(R.id.switchViewWIFI);
        switchViewPC = (ShSwitchView) findViewById(R.id.switchViewPC);
        switchViewPrintTask = (ShSwitchView) findViewById(R.id.switchViewPrintTask);
        rlPda = (RelativeLayout) findViewById(R.id.rlPda);
        rlPrintTask = (RelativeLayout) findViewById(R.id.rlPrintTask);
        switchViewBluetooth.setOnSwitchStateChangeListener(isOn -> {
            isBluetooth = isOn;
            PreferencesUtil.putBoolean("BluetoothPrinter", isOn);
        });
        switchViewPDA.setOnSwitchStateChangeListener(isOn -> {
            PreferencesUtil.putBoolean("PDAPrinter", isOn);
            isPDAPrinter = isOn;
        });
        switchViewWIFI.setOnSwitchStateChangeListener(isOn -> {
            isWIFI = isOn;
            PreferencesUtil.putBoolean("WIFIPrinter", isOn);
        });
        switchViewPC.setOnSwitchStateChangeListener(isOn -> {
            PreferencesUtil.putBoolean("PCPrinter", isOn);
            isPC = isOn;
        });
        switchViewPrintTask.setOnSwitchStateChangeListener(isOn -> {
            isPrintTask = isOn;
            PreferencesUtil.putBoolean("PrintTask", isOn);
        });

        // Pushes the loaded states into the switches so the screen opens showing the saved choice.
        switchViewBluetooth.setOn(isBluetooth);
        switchViewPDA.setOn(isPDAPrinter);
        switchViewWIFI.setOn(isWIFI);
        switchViewPC.setOn(isPC);
        switchViewPrintTask.setOn(isPrintTask);

        // Only these three items get a click listener, so onClick handles just their ids; the
        // Bluetooth and print-task items open no sub-screen.
        ciPdaPrint.setOnClickListener(this);
        ciWiFiPrint.setOnClickListener(this);
        ciPCPrint.setOnClickListener(this);

        // Same decision as the back-key branch in onKeyDown; a change to one must be made in the
        // other too.
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isConfigure){
                    // Everything off: a toast is shown and the screen stays open.
                    if (!isBluetooth && !isPDAPrinter && !isPC && !isWIFI && !isPrintTask) {
                        ToastUtil.showToastShort(getString(R.string.select_at_least_one_printing_method));
                    } else if (isBluetooth || isPDAPrinter || isPC || isWIFI) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        // OK returns RESULT_OK and closes; Cancel only dismisses.
                        // setCancelable(false) is applied to the shown dialog, so it can be closed
                        // only through its buttons.
                        new AlertDialog.Builder(MainPrintSettingsActivity.this)
                                .setTitle(getString(R.string.receive_dialog_title))
                                .setMessage(R.string.main_print_settings_remind)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }).show().setCancelable(false);
                    }
                } else {
                    // The print task is not counted here; for example, with only the print task
                    // on, the toast is shown and the screen stays open.
                    if (!isBluetooth && !isPDAPrinter && !isPC && !isWIFI) {
                        ToastUtil.showToastShort(R.string.select_at_least_one_printing_method);
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }
        });

        /********是否隐藏PDA打印方式***********/
        if (!isPDA) {
            // Only the row is hidden; the stored PDA flag is still loaded and still counts in the
            // exit check.
            rlPda.setVisibility(View.GONE);
        }

        /********Configure 模式下隐藏打印任务***********/
        if (isConfigure) {
            rlPrintTask.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the settings screen for the tapped method; these screens do not return a result to
     * this one.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ciPdaPrint:
                intent = new Intent(mActivity, PdaPrintSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.ciWiFiPrint:
                intent = new Intent(mActivity, PrintSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.ciPCPrint:
                intent = new Intent(mActivity, PcPrintSettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * The back key is always consumed by returning true, even when only a toast is shown, so the
     * system never closes the screen on its own; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isConfigure) {
                if (!isBluetooth && !isPDAPrinter && !isPC && !isWIFI && !isPrintTask) {
                    ToastUtil.showToastShort(R.string.select_at_least_one_printing_method);
                } else if (isBluetooth || isPDAPrinter || isPC || isWIFI) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    new AlertDialog.Builder(MainPrintSettingsActivity.this)
                            .setTitle(getString(R.string.receive_dialog_title))
                            .setMessage(R.string.main_print_settings_remind)
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }).show().setCancelable(false);
                }
            } else {
                if (!isBluetooth && !isPDAPrinter && !isPC && !isWIFI) {
                    ToastUtil.showToastShort(R.string.select_at_least_one_printing_method);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


}
