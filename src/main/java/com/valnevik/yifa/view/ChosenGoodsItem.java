/*
 * A row view for one chosen goods item: it inflates part_chosen_goods_item, caches its name, unit,
 * price, discount, total and sales-type text views, and attaches the tree to itself. Callers fill
 * the row through the setters after construction. XML attributes are handed only to the
 * superclass, and no styled values are read here. Each setter ignores empty strings or zero ids
 * and leaves the previous text in place, so a row cannot be cleared through them.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.StringUtil;

/**
 * 已选商品单项
 */

public class ChosenGoodsItem extends RelativeLayout {

    /**
     * Each of these is null only if the layout lacks the id, and every setter checks before
     * writing.
     */
    private TextView tvName;
    private TextView tvUnit;
    private TextView tvPrice;
    private TextView tvDiscount;
    private TextView tvTotalPrice;
    private TextView tvSalesType;

    /**
     * In this code-only constructor, initContent must come before setNameFormat so that tvName
     * already exists when the truncation is applied.
     */
    public ChosenGoodsItem(Context context, boolean setNameFormat) {
        super(context);
        initContent(context);
        if(setNameFormat){
            setNameFormat();
        }
    }

    public ChosenGoodsItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        initContent(context);
    }

    public ChosenGoodsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initContent(context);
    }

    private void initContent(Context context) {
        initContent(context, null);
    }

    private void initContent(Context context, TypedArray ta) {
        // The layout is inflated detached and then added, so the root gets RelativeLayout params
        // from this parent.
        final View rootView = LayoutInflater.from(context).inflate(R.layout.part_chosen_goods_item, this, false);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvUnit = (TextView) rootView.findViewById(R.id.tvUnit);
        tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
        tvDiscount = (TextView) rootView.findViewById(R.id.tvDiscount);
        tvTotalPrice = (TextView) rootView.findViewById(R.id.tvTotalPrice);
        tvSalesType = (TextView) rootView.findViewById(R.id.tvSalesType);

        addView(rootView);
    }

    public void setName(String name) {
        if (!StringUtil.isEmpty(name)) {
            if (tvName != null) {
                tvName.setText(name);
            }
        }
    }

    /**
     * The int overloads pass a string resource id to TextView.setText(int), so 0, meaning no
     * resource, is skipped.
     */
    public void setName(int name) {
        if (name != 0) {
            if (tvName != null) {
                tvName.setText(name);
            }
        }
    }

    /**
     * Limits the name to one line about 9 ems wide and cuts the overflow with a trailing ellipsis,
     * so long names don't widen the row.
     */
    public void setNameFormat() {
        if (tvName != null) {
            tvName.setEllipsize(TextUtils.TruncateAt.END);
            tvName.setEms(9);
            tvName.setMaxLines(1);
        }
    }

    public void setUnit(String unit) {
        if (!StringUtil.isEmpty(unit)) {
            if (tvUnit != null) {
                tvUnit.setText(unit);
            }
        }
    }

    public void setUnit(int unit) {
        if (unit != 0) {
            if (tvUnit != null) {
                tvUnit.setText(unit);
            }
        }
    }

    public void setDiscount(String discount) {
        if (!StringUtil.isEmpty(discount)) {
            if (tvDiscount != null) {
                tvDiscount.setText(discount);
            }
        }
    }

    public void setDiscount(int discount) {
        if (discount != 0) {
            if (tvDiscount != null) {
                tvDiscount.setText(discount);
            }
        }
    }

    public void setPrice(String price) {
        if (!StringUtil.isEmpty(price)) {
            if (tvPrice != null) {
                tvPrice.setText(price);
            }
        }
    }

    public void setPrice(int price) {
        if (price != 0) {
            if (tvPrice != null) {
                tvPrice.setText(price);
            }
        }
    }

    public void setTotalPrice(String totalPrice) {
        if (!StringUtil.isEmpty(totalPrice)) {
            if (tvTotalPrice != null) {
                tvTotalPrice.setText(totalPrice);
            }
        }
    }

    public void setTotalPrice(int totalPrice) {
        if (totalPrice != 0) {
            if (tvTotalPrice != null) {
                tvTotalPrice.setText(totalPrice);
            }
        }
    }

    public void setSalesType(String SalesType) {
        if (!StringUtil.isEmpty(SalesType)) {
            if (tvSalesType != null) {
                tvSalesType.setText(SalesType);
            }
        }
    }
}
