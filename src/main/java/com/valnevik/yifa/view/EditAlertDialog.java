/*
 * Wraps an AlertDialog rather than extending Dialog: it builds the dialog around an inflated view
 * with a title, message, input field and two buttons, and shows it in the constructor. The setters
 * therefore update views that are already on screen. OK runs the stored listener and then
 * dismisses, cancel only dismisses, and show and dismiss reopen or close the same instance, which
 * keeps the text and input it last had.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valnevik.yifa.R;

/**
 * 带标题、说明文字和一个输入框的对话框，有“取消”和“确定”两个按钮。
 * 构造时即显示；不要输入框时调用 getEditText().setVisibility(View.GONE)。
 * 点“确定”先回调 setOkBtnClickListener 设置的监听，再关闭对话框。
 */
public class EditAlertDialog {

    private AlertDialog mDialog;
    private TextView tvTitle;
    private TextView tvContent;
    private EditText etContent;
    private TextView tvOk;
    private View.OnClickListener mOkListener;

    public EditAlertDialog(Context context) {
        // Null root because the builder supplies the parent, so layout_ attributes on the layout's
        // root are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.view_edit_alert_dialog, null);
        tvTitle = (TextView) view.findViewById(R.id.edit_alert_title);
        tvContent = (TextView) view.findViewById(R.id.edit_alert_content);
        etContent = (EditText) view.findViewById(R.id.edit_alert_edit);
        tvOk = (TextView) view.findViewById(R.id.edit_alert_ok);
        mDialog = new AlertDialog.Builder(context).setView(view).create();
        view.findViewById(R.id.edit_alert_cancel).setOnClickListener(v -> mDialog.dismiss());
        tvOk.setOnClickListener(v -> {
            // The listener can still read getEditText here; once it returns the dialog closes
            // whatever it did, so the listener cannot keep it open by itself.
            if (mOkListener != null) {
                mOkListener.onClick(v);
            }
            mDialog.dismiss();
        });
        mDialog.show();
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitle(int resId) {
        tvTitle.setText(resId);
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    public void setContent(int resId) {
        tvContent.setText(resId);
    }

    /**
     * 确定按钮的文字
     */
    public void setOkText(String text) {
        tvOk.setText(text);
    }

    public EditText getEditText() {
        return etContent;
    }

    public void setOkBtnClickListener(View.OnClickListener listener) {
        mOkListener = listener;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
