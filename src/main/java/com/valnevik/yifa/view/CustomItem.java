/*
 * Inflates a title-and-arrow layout into this RelativeLayout and fills the title from the ciTitle
 * styled attribute; setTitle and setTextColor change it later.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;

/**
 * 可点击的单行菜单项：左侧标题，右侧箭头。标题可在布局中用 app:ciTitle 写。
 */
public class CustomItem extends RelativeLayout {

    private TextView tvTitle;

    public CustomItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_custom_item, this, true);
        tvTitle = (TextView) findViewById(R.id.custom_item_title);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomItem);
        tvTitle.setText(a.getText(R.styleable.CustomItem_ciTitle));
        a.recycle();
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * @param colorResId 标题的颜色资源 id，如 R.color.main_desc
     */
    public void setTextColor(int colorResId) {
        // Expects a colour resource id, not an ARGB value; ContextCompat looks the id up, so
        // passing a raw colour fails that lookup.
        tvTitle.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }
}
