/*
 * Shows the help screen from its static layout; onCreate only wires the title bar's left icon to
 * close the activity.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;

import com.valnevik.yifa.R;
import com.valnevik.yifa.view.TitleView;

/**
 * 学堂：软件的使用帮助
 */
public class YifaSchoolActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yifa_school);

        TitleView titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftIconClickListener(v -> finish());
    }
}
