/*
 * Inflates a fixed layout holding two CustomEditItem rows and a LinearLayout, keeps references to
 * them, and adds the inflated tree as a child of this layout. Callers then fill the rows through
 * the setters and attach a click listener to the inner LinearLayout. Every setter works on the
 * references stored during construction.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.StringUtil;

public class ProductLocationItem extends LinearLayout {
    private CustomEditItem ciSlot;
    private CustomEditItem ciRemark;

    private LinearLayout llView;

    public ProductLocationItem(Context context) {
        super(context);

        initContent(context);
    }

    public ProductLocationItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContent(context);
    }

    public ProductLocationItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContent(context);
    }

    /**
     * Every constructor ends up here, so the views are inflated once per instance, before any
     * setter can run.
     */
    private void initContent(Context context) {
        initContent(context, null);
    }

    private void initContent(Context context, TypedArray typedArray) {
        // Passing this as parent with attachToRoot false turns the layout root's attributes into
        // LayoutParams for this container, while addView below does the attaching.
        View view = LayoutInflater.from(context).inflate(R.layout.part_product_location_item, this, false);
        ciSlot = (CustomEditItem) view.findViewById(R.id.ciSlot);
        ciRemark = (CustomEditItem) view.findViewById(R.id.ciRemark);
        llView = (LinearLayout) view.findViewById(R.id.llView);
        addView(view);
    }

    /**
     * Text that StringUtil.isEmpty reports as empty, or a missing ciSlot, leaves the current text
     * unchanged, so this setter cannot clear the field.
     */
    public void setSlot(String slot) {
        if (!StringUtil.isEmpty(slot) && ciSlot != null) {
            ciSlot.getEditText().setText(slot);


        }
    }

    /**
     * Resource id 0 never names a resource, so it is treated as no value and skipped.
     */
    public void setSlot(int resId) {
        if (resId != 0 && ciSlot != null) {
            ciSlot.getEditText().setText(resId);
        }
    }

    public void setRemark(String remark) {
        if (!StringUtil.isEmpty(remark) && ciRemark != null) {
            ciRemark.getEditText().setText(remark);
        }
    }

    public void setRemark(int resId) {
        if (resId != 0 && ciRemark != null) {
            ciRemark.getEditText().setText(resId);
        }
    }

    public void setOnViewItemClickListener(OnClickListener listener) {
        if (llView != null)
            llView.setOnClickListener(listener);
    }
}
