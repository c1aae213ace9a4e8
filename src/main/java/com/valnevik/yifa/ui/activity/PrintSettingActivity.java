/*
 * Edits the settings for a network printer: its address, width and height scales, X and Y offsets,
 * and page rotation, all kept in preferences. initView fills the fields from stored values or
 * defaults. The rotation switch writes its value as soon as it is toggled. The other fields are
 * written only by onSave, which the title bar button runs.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.widget.RelativeLayout;

import com.sevenheaven.iosswitch.ShSwitchView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;

public class PrintSettingActivity extends BaseActivity {
    TitleView titleView;
    CustomEditItem ciIp;
    CustomEditItem ciWScale;
    CustomEditItem ciHScale;
    CustomEditItem ciOffsetX;
    CustomEditItem ciOffsetY;
    ShSwitchView switchView;
    RelativeLayout viewRotate;
    CustomEditItem ciPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_setting);

        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        ciPort = (CustomEditItem) findViewById(R.id.ciPort);
        ciIp = (CustomEditItem) findViewById(R.id.ciIp);
        ciWScale = (CustomEditItem) findViewById(R.id.ciXScale);
        ciHScale = (CustomEditItem) findViewById(R.id.ciYScale);
        ciOffsetX = (CustomEditItem) findViewById(R.id.ciOffsetX);
        ciOffsetY = (CustomEditItem) findViewById(R.id.ciOffsetY);
        switchView = (ShSwitchView) findViewById(R.id.switchView);
        viewRotate = (RelativeLayout) findViewById(R.id.viewRotate);

        titleView.setLeftIconClickListener(v -> finish());

        titleView.setRightTextClickListener(v -> onSave());

        // Rotation is stored immediately, so leaving the screen without saving still keeps a
        // changed rotation.
        switchView.setOnSwitchStateChangeListener(isOn -> PreferencesUtil.putBoolean("rotatePage", isOn));

        // A numeric keypad with a decimal point and no sign flag, so these fields cannot take a
        // minus sign.
        ciPort.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ciWScale.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ciHScale.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ciOffsetX.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ciOffsetY.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ciWScale.getEditText().setHint(getString(R.string.between));
        ciHScale.getEditText().setHint(getString(R.string.between));
        ciIp.getEditText().setText(PreferencesUtil.getString("printIp", ""));
        // The port is always shown as 9100 and cannot be edited, and onSave does not store it.
        ciPort.getEditText().setText("9100");
        ciPort.setEditable(false);
        // Defaults used when nothing is stored: width scale 1.0, height scale 0.47 and both
        // offsets 0.0.
        ciWScale.getEditText().setText(String.valueOf(PreferencesUtil.getFloat("wScale", 1.0f)));
        ciHScale.getEditText().setText(String.valueOf(PreferencesUtil.getFloat("hScale", 0.47f)));
        ciOffsetX.getEditText().setText(String.valueOf(PreferencesUtil.getFloat("offsetX", 0.0f)));
        ciOffsetY.getEditText().setText(String.valueOf(PreferencesUtil.getFloat("offsetY", 0.0f)));
        switchView.setOn(PreferencesUtil.getBoolean("rotatePage", false));
    }

    /**
     * All four numbers must parse before anything is written. An empty or malformed field, e.g.
     * "1.2.3", makes the method return silently, leaving the screen open and the IP unsaved as
     * well.
     */
    private void onSave() {
        float wScale, hScale, offsetX, offsetY;
        try {
            wScale = Float.parseFloat(ciWScale.getEditText().getText().toString());
            hScale = Float.parseFloat(ciHScale.getEditText().getText().toString());
            offsetX = Float.parseFloat(ciOffsetX.getEditText().getText().toString());
            offsetY = Float.parseFloat(ciOffsetY.getEditText().getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // The IP is trimmed but otherwise stored as typed, with no format check.
        PreferencesUtil.putString("printIp", ciIp.getEditText().getText().toString().trim());
        PreferencesUtil.putFloat("wScale", wScale);
        PreferencesUtil.putFloat("hScale", hScale);
        PreferencesUtil.putFloat("offsetX", offsetX);
        PreferencesUtil.putFloat("offsetY", offsetY);
        finish();
    }
}
