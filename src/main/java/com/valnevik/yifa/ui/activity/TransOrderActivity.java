/*
 * Shows a static layout whose only behaviour is that the title bar's left icon closes the screen.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.valnevik.yifa.R;
import com.valnevik.yifa.view.TitleView;

public class TransOrderActivity extends BaseActivity {

    TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_order);

        titleView = (TitleView) findViewById(R.id.titleView);
        // The left icon calls finish(), returning to whichever screen started this one.
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
