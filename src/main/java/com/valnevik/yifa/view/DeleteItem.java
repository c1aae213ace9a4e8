/*
 * Inflates the delete-button layout into this FrameLayout and keeps its title view so setTitle can
 * replace the default text with a string or a resource id. Click handling uses the view's ordinary
 * click listener.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;

/**
 * 详情页底部的删除按钮行，默认文字为“删除”。
 */
public class DeleteItem extends FrameLayout {

    private TextView tvTitle;

    public DeleteItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_delete_item, this, true);
        tvTitle = (TextView) findViewById(R.id.delete_item_title);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitle(int resId) {
        tvTitle.setText(resId);
    }
}
