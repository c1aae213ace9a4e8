/*
 * Shows the official-account screen. onCreate inflates the layout, looks up the title bar and the
 * name view, and hides both right-hand title items. It makes the left icon close the screen.
 * Tapping the name copies the string resource yifa_wechat_name to the clipboard as plain text and
 * then shows a short toast.
 */
package com.valnevik.yifa.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;

/**
 * 微信公众号：显示公众号名称和关注方法，点名称复制到剪贴板，方便在微信里搜索。由关于页面打开。
 */
public class YifaWeChatActivity extends BaseActivity {

    TitleView titleView;
    TextView tvWeChatName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yifa_wechat);
        titleView = (TitleView) findViewById(R.id.titleView);
        tvWeChatName = (TextView) findViewById(R.id.tvWeChatName);

        titleView.setTitle(getString(R.string.yifa_wechat_title));
        titleView.setRightImageVisibility(View.GONE);
        titleView.setRightTextVisibility(View.GONE);
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvWeChatName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // getSystemService can return null for the clipboard service. In that case the tap
                // does nothing and no toast appears, so the user is never told a copy happened
                // when it did not.
                if (clipboard != null) {
                    // The clip label is null because only the text matters when pasting it into a
                    // search box.
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, getString(R.string.yifa_wechat_name)));
                    ToastUtil.showToastShort(getString(R.string.yifa_wechat_copied));
                }
            }
        });
    }
}
