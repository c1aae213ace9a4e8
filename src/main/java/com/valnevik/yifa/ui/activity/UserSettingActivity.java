/*
 * Shows the user settings layout with the name field filled in from the stored "user_name"
 * preference; the title bar's left icon closes the screen.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;

public class UserSettingActivity extends BaseActivity {

    CustomEditItem ciName;

    TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        initView();
    }

    private void initView() {
        ciName = (CustomEditItem) findViewById(R.id.ciName);
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The field is filled once at creation, and this class reads nothing back from it.
        ciName.getEditText().setText(PreferencesUtil.getString("user_name"));
    }
}
