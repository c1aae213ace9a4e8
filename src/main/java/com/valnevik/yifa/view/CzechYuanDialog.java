/*
 * Shows a confirmation dialog as soon as it is constructed, so setContent and
 * setConfirmClickListener act on a dialog that is already visible. Cancel only dismisses; confirm
 * dismisses and then calls the stored listener. The listener is read at click time, so setting it
 * after construction still takes effect.
 */
package com.valnevik.yifa.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valnevik.yifa.R;

/**
 * 确认对话框：标题“提示”、一段说明文字、“取消”和“确定”按钮。构造时即显示。
 * 点“确定”先关闭再回调 setConfirmClickListener 设置的监听，点“取消”只关闭。
 */
public class CzechYuanDialog extends Dialog {

    private TextView tvContent;
    private View.OnClickListener mConfirmListener;

    /**
     * @param themeResId 对话框主题，调用方传 R.style.CzechYuanDialog
     */
    public CzechYuanDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.view_czech_yuan_dialog);
        tvContent = (TextView) findViewById(R.id.czech_dialog_content);
        findViewById(R.id.czech_dialog_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.czech_dialog_confirm).setOnClickListener(v -> {
            // Dismissing first means the listener runs after the dialog has closed.
            dismiss();
            if (mConfirmListener != null) {
                mConfirmListener.onClick(v);
            }
        });
        show();
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    public void setContent(int resId) {
        tvContent.setText(resId);
    }

    public void setConfirmClickListener(View.OnClickListener listener) {
        mConfirmListener = listener;
    }
}
