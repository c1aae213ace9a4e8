/*
 * Inflates a sale-order summary layout with six TextViews and offers a String setter and a
 * resource-id setter for each view. The views are looked up once during construction. Each setter
 * then writes to one view and does nothing when its argument is empty or zero, or when its view
 * was not found. setActualAmount fills tvAmount rather than a view matching its own name.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.StringUtil;

public class SelectSaleOrderItem extends RelativeLayout {
    /**
     * These view fields have package access, so other classes in this package can reach the views
     * directly and bypass the setter guards.
     */
    TextView tvOrderType;
    TextView tvOrderId;
    TextView tvAmount;
    TextView tvBillAmount;
    TextView tvUnfinishedAmount;
    TextView tvFinishedAmount;

    public SelectSaleOrderItem(Context context) {
        super(context);
        initContent(context);
    }

    public SelectSaleOrderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContent(context);
    }

    public SelectSaleOrderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContent(context);
    }

    /**
     * Every constructor calls this, so the fields are assigned before the instance is returned.
     */
    private void initContent(Context context) {
        initContent(context, null);
    }

    private void initContent(Context context, TypedArray typedArray) {
        // Inflating against this container with attachToRoot false gives the root LayoutParams
        // suited to a RelativeLayout, and addView then attaches it as a child.
        View view = LayoutInflater.from(context).inflate(R.layout.part_select_sale_order_item, this, false);
        tvOrderType = (TextView) view.findViewById(R.id.tvOrderType);
        tvOrderId = (TextView) view.findViewById(R.id.tvOrderId);
        tvAmount=(TextView)view.findViewById(R.id.tvAmount);
        tvBillAmount=(TextView)view.findViewById(R.id.tvBillAmount);
        tvUnfinishedAmount = (TextView) view.findViewById(R.id.tvUnfinishedAmount);
        tvFinishedAmount=(TextView)view.findViewById(R.id.tvFinishedAmount);
        addView(view);
    }

    public void setOrderType(String title) {
        if (!StringUtil.isEmpty(title) && tvOrderType != null) {
            tvOrderType.setText(title);
        }
    }

    public void setOrderType(int resId) {
        if (resId != 0 && tvOrderType != null) {
            tvOrderType.setText(resId);
        }
    }

    public void setOrderId(String orderId) {
        if (!StringUtil.isEmpty(orderId) && tvOrderId != null) {
            tvOrderId.setText(orderId);
        }
    }

    public void setOrderId(int resId) {
        if (resId != 0 && tvOrderId != null) {
            tvOrderId.setText(resId);
        }
    }

    /**
     * Writes its argument into tvBillAmount; empty text is skipped, so an earlier value stays
     * shown.
     */
    public void setBillAmount(String deliveryDate) {
        if (!StringUtil.isEmpty(deliveryDate) && tvBillAmount != null) {
            tvBillAmount.setText(deliveryDate);
        }
    }

    public void setBillAmount(int resId) {
        if (resId != 0 && tvBillAmount != null) {
            tvBillAmount.setText(resId);
        }
    }

    public void setUnfinishedAmount(String unfinishedAmount) {
        if (!StringUtil.isEmpty(unfinishedAmount) && tvUnfinishedAmount != null) {
            tvUnfinishedAmount.setText(unfinishedAmount);
        }
    }

    /**
     * A resId of 0 means no resource and is skipped; TextView.setText resolves any other id to a
     * string resource.
     */
    public void setUnfinishedAmount(int resId) {
        if (resId != 0 && tvUnfinishedAmount != null) {
            tvUnfinishedAmount.setText(resId);
        }
    }

    public void setActualAmount(String actualAmount) {
        if (!StringUtil.isEmpty(actualAmount) && tvAmount != null) {
            tvAmount.setText(actualAmount);
        }
    }

    public void setActualAmount(int resId) {
        if (resId != 0 && tvAmount != null) {
            tvAmount.setText(resId);
        }
    }

    /**
     * As with the other pairs, the String form cannot blank the view: passing empty text keeps the
     * previous finished amount.
     */
    public void setFinishedAmount(String finishedAmount) {
        if (!StringUtil.isEmpty(finishedAmount) && tvFinishedAmount != null) {
            tvFinishedAmount.setText(finishedAmount);
        }
    }

    public void setFinishedAmount(int resId) {
        if (resId != 0 && tvFinishedAmount != null) {
            tvFinishedAmount.setText(resId);
        }
    }
}
