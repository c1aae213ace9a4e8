/*
 * Shows a quantity-input dialog on construction and puts focus in its field. Confirm only forwards
 * to the stored listener and leaves the dialog open, so the caller can check getEditText's content
 * and call dismiss itself; cancel closes first, then forwards. Both listeners are read at click
 * time, so setting them after construction works.
 */
package com.valnevik.yifa.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.valnevik.yifa.R;

/**
 * 输入数量的对话框：标题、数字输入框、“取消”和“确定”按钮。构造时即显示。
 * 点“确定”只回调 setConfirmClickListener 设置的监听，由调用方决定何时 dismiss()；
 * 点“取消”先关闭再回调 setCancelClickListener 设置的监听。
 */
public class CzechYuanEditDialog extends Dialog {

    private EditText etInput;
    private View.OnClickListener mConfirmListener;
    private View.OnClickListener mCancelListener;

    /**
     * @param themeResId 对话框主题，调用方传 R.style.CzechYuanDialog
     */
    public CzechYuanEditDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.view_czech_yuan_edit_dialog);
        etInput = (EditText) findViewById(R.id.czech_edit_dialog_edit);
        findViewById(R.id.czech_edit_dialog_confirm).setOnClickListener(v -> {
            // There is no dismiss in this path: with no confirm listener set, the button does
            // nothing.
            if (mConfirmListener != null) {
                mConfirmListener.onClick(v);
            }
        });
        findViewById(R.id.czech_edit_dialog_cancel).setOnClickListener(v -> {
            dismiss();
            if (mCancelListener != null) {
                mCancelListener.onClick(v);
            }
        });
        show();
        // Requested after show, once the dialog's window exists.
        etInput.requestFocus();
    }

    public EditText getEditText() {
        return etInput;
    }

    public void setConfirmClickListener(View.OnClickListener listener) {
        mConfirmListener = listener;
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        mCancelListener = listener;
    }
}
