/*
 * Configures the built-in receipt printer through PrinterManager. Gray level and speed are edited
 * as single digits, checked on save, applied to the printer and stored in preferences. Two buttons
 * drive the printer directly: one feeds paper and the other prints a fixed sample receipt. Typed
 * values take effect only when onSave accepts both; otherwise the screen stays open and shows a
 * toast for each bad field.
 */
package com.valnevik.yifa.ui.activity;

import android.device.PrinterManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;

public class PdaPrintSettingsActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    CustomEditItem ciSetGrayLevel;
    CustomEditItem ciSetSpeed;
    Button btnForward;
    Button btnPreview;
    PrinterManager printer = new PrinterManager();
    /**
     * Set by each onSave from the latest check of each field; both must be true for the save to go
     * through.
     */
    private boolean flagBlack = false;
    private boolean flagSpeed = false;
    private int mPrinterBlack;
    private int mPrinterSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pda_print_settings);

        initView();
    }

    private void initView() {
        ciSetGrayLevel = (CustomEditItem) findViewById(R.id.ciSetGrayLevel);
        ciSetSpeed = (CustomEditItem) findViewById(R.id.ciSetSpeed);
        titleView = (TitleView) findViewById(R.id.titleView);
        btnForward = (Button) findViewById(R.id.btnForward);
        btnPreview = (Button) findViewById(R.id.btnPreview);
        // The stored values fill the edit fields, with 2 and 9 used when nothing has been saved.
        mPrinterBlack = PreferencesUtil.getInt("打印灰度", 2);
        mPrinterSpeed = PreferencesUtil.getInt("打印速度", 9);
        btnForward.setOnClickListener(this);
        btnPreview.setOnClickListener(this);
        ciSetGrayLevel.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ciSetSpeed.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The one-character limit means each field holds a single digit or a decimal point, and
        // the range checks narrow it further.
        ciSetGrayLevel.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        ciSetSpeed.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});

        ciSetGrayLevel.getEditText().setText(String.valueOf(mPrinterBlack));
        ciSetSpeed.getEditText().setText(String.valueOf(mPrinterSpeed));

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
    }

    private void onSave() {
        // Starts at 0 so that an empty or unparsable entry, such as a lone ".", fails the range
        // check below instead of being saved.
        int printerBlack = 0;
        try {
            printerBlack = Integer.parseInt(ciSetGrayLevel.getEditText().getText().toString().trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Gray level accepts 1 to 4; for example, 5 or 0 shows the gray-level toast.
        if (printerBlack > 0 && printerBlack <= 4) {
            mPrinterBlack = printerBlack;
            flagBlack = true;
        } else {
            ToastUtil.showToastShort(getString(R.string.pda_print_black_toast));
            flagBlack = false;
        }
        int printSpeed = 0;
        try {
            printSpeed = Integer.parseInt(ciSetSpeed.getEditText().getText().toString().trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Speed accepts 1 to 9, so among single digits only 0 fails this check.
        if (printSpeed > 0 && printSpeed <= 9) {
            mPrinterSpeed = printSpeed;
            flagSpeed = true;
        } else {
            ToastUtil.showToastShort(getString(R.string.pda_print_speed_toast));
            flagSpeed = false;
        }
        // Values reach the printer and preferences only when both checks pass. If either fails,
        // the old stored values and the open screen remain.
        if (flagSpeed && flagBlack) {
            ToastUtil.showToastShort(getString(R.string.save_success));
            printer.setGrayLevel(mPrinterBlack);
            printer.setSpeedLevel(mPrinterSpeed);
            PreferencesUtil.putInt("打印灰度", mPrinterBlack);
            PreferencesUtil.putInt("打印速度", mPrinterSpeed);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnForward:
                // Passes 10 to the PrinterManager paper-feed call without saving anything.
                printer.prn_paperForWard(10);
                break;
            case R.id.btnPreview:
                ToastUtil.showToastShort(getString(R.string.pda_print_test));
                // Prints the fixed sample text below through PrintPageUtil. The values typed in
                // the fields are not applied to the printer first.
                PrintPageUtil.doPrintWork("打印机测试\r\n" +
                                "商户号：8668999816888\r\n" +
                                "商户名：示例商户\r\n" +
                                "终端号：168201799\r\n" +
                                "批次号：000099\r\n" +
                                "流水号：000001\r\n" +
                                "票据号：000001\r\n" +
                                "日期时间：20170303\r\n" +
                                "金额：RMB 1688\r\n" +
                                "------------------------------------------------\r\n" +
                                "备注：\r\n" +
                                "------------------------------------------------\r\n"
                        , mActivity);
                break;
            default:
                break;
        }
    }
}
