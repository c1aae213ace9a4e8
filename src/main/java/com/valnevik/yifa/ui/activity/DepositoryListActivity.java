/*
 * Shows the depository list layout under a title bar and wires just the title's left icon, which
 * closes the screen; this class itself loads no data and sets no other listeners.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.valnevik.yifa.R;
import com.valnevik.yifa.view.TitleView;

public class DepositoryListActivity extends BaseActivity {
    TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depository_list);
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
