/*
 * Lets the user switch searching by name, mnemonic and barcode on or off. Each flag starts from
 * PreferencesUtil, defaulting to true. Each switch writes its new state both into the matching
 * field and back to the preferences right away. The back icon finishes the screen only while at
 * least one of the three flags is on; otherwise it shows a reminder toast.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;

import com.sevenheaven.iosswitch.ShSwitchView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomItem;
import com.valnevik.yifa.view.TitleView;

public class SearchSettingsActivity extends BaseActivity {
    private boolean name;
    private boolean mnemonic;
    private boolean barcode;

    CustomItem ciName;
    CustomItem ciMnemonic;
    CustomItem ciBarcode;
    TitleView titleView;
    ShSwitchView switchViewName;
    ShSwitchView switchViewMnemonic;
    ShSwitchView switchViewBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_settings);

        getSpData();
        initView();
    }

    /**
     * Loads the three flags under the keys "Name", "Mnemonic" and "Barcode". Each defaults to true
     * when it has never been saved.
     */
    public void getSpData() {
        name = PreferencesUtil.getBoolean("Name", true);
        mnemonic = PreferencesUtil.getBoolean("Mnemonic", true);
        barcode = PreferencesUtil.getBoolean("Barcode", true);
    }

    private void initView() {
        ciName = (CustomItem) findViewById(R.id.ciName);
        ciMnemonic = (CustomItem) findViewById(R.id.ciMnemonic);
        ciBarcode = (CustomItem) findViewById(R.id.ciBarcode);
        titleView = (TitleView) findViewById(R.id.titleView);
        switchViewName = (ShSwitchView) findViewById(R.id.switchViewName);
        switchViewMnemonic = (ShSwitchView) findViewById(R.id.switchViewMnemonic);
        switchViewBarcode = (ShSwitchView) findViewById(R.id.switchViewBarcode);

        // Each listener keeps its field and the stored preference the same, so the exit check
        // below sees the latest state without reading preferences again.
        switchViewName.setOnSwitchStateChangeListener(isOn -> {
                    name = isOn;
                    PreferencesUtil.putBoolean("Name", isOn);
                }
        );

        switchViewMnemonic.setOnSwitchStateChangeListener(isOn -> {
                    mnemonic = isOn;
                    PreferencesUtil.putBoolean("Mnemonic", isOn);
                }
        );

        switchViewBarcode.setOnSwitchStateChangeListener(isOn -> {
                    barcode = isOn;
                    PreferencesUtil.putBoolean("Barcode", isOn);
                }
        );

        // Sets the switches to the loaded values after the listeners are attached.
        switchViewName.setOn(name);
        switchViewMnemonic.setOn(mnemonic);
        switchViewBarcode.setOn(barcode);

        titleView.setLeftIconClickListener(v -> {
            // When all three flags are off, the user stays on this screen and sees a reminder. Any
            // single flag being on is enough to finish.
            if (!name && !mnemonic && !barcode) {
                ToastUtil.showToastLong(getString(R.string.remind_search_settings));
            } else {
                finish();
            }
        });
    }
}
