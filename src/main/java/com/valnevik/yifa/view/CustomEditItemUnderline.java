/*
 * Reuses CustomEditItem with the underline layout, draws the name label underlined, and lets the
 * label take its own click listener, separate from the row's.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valnevik.yifa.R;

/**
 * 名称带下划线、可单独点击的表单输入项，点名称可打开选择页或选择框。
 */
public class CustomEditItemUnderline extends CustomEditItem {

    public CustomEditItemUnderline(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.view_custom_edit_item_underline);
        TextView name = getNameView();
        // OR-ing the flag keeps any paint flags that are already set.
        name.setPaintFlags(name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * 名称的点击事件
     */
    public void setTitleNameOnclickListener(OnClickListener listener) {
        getNameView().setOnClickListener(listener);
    }
}
