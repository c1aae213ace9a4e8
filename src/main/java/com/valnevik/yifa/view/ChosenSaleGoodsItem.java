/*
 * A row view for a chosen sale goods item, built on part_chosen_goods_item2. Besides name, unit,
 * price, discount, total and sales type, it shows a spec line and two property values inside a
 * container that can be hidden. All three constructors reduce to initContent(Context, TypedArray),
 * which inflates the layout, caches each child view and attaches the tree; attributes are never
 * read. Callers then push values through the setters. Each setter skips empty strings or zero
 * resource ids, so earlier text persists until it is replaced with a non-empty value.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.StringUtil;

/**
 * 已选商品单项
 */

public class ChosenSaleGoodsItem extends RelativeLayout {

    /**
     * Each of these is null only if the layout lacks the id, which is why every setter checks it
     * first.
     */
    private TextView tvName;
    private TextView tvUnit;
    private TextView tvPrice;
    private TextView tvDiscount;
    private TextView tvTotalPrice;
    private TextView tvSalesType;
    private TextView tvPropery1;
    private TextView tvPropery2;
    /**
     * This is the container for both property views, so hiding it removes both together.
     */
    private LinearLayout llPropery;
    private TextView tvSpec;

    public ChosenSaleGoodsItem(Context context) {
        super(context);
        initContent(context);
    }

    public ChosenSaleGoodsItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        initContent(context);
    }

    public ChosenSaleGoodsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initContent(context);
    }

    private void initContent(Context context) {
        initContent(context, null);
    }

    private void initContent(Context context, TypedArray ta) {
        // The layout is inflated detached and added at the end, so the root receives
        // RelativeLayout params from this parent.
        final View rootView = LayoutInflater.from(context).inflate(R.layout.part_chosen_goods_item2, this, false);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvUnit = (TextView) rootView.findViewById(R.id.tvUnit);
        tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
        tvDiscount = (TextView) rootView.findViewById(R.id.tvDiscount);
        tvTotalPrice = (TextView) rootView.findViewById(R.id.tvTotalPrice);
        tvSalesType = (TextView) rootView.findViewById(R.id.tvSalesType);
        tvPropery1 = (TextView) rootView.findViewById(R.id.tvPropery1);
        tvPropery2 = (TextView) rootView.findViewById(R.id.tvPropery2);
        llPropery = (LinearLayout) rootView.findViewById(R.id.llPropery);
        tvSpec = (TextView) rootView.findViewById(R.id.tvSpec);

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
     * The spec is written to its own view, outside the property container, so it stays visible
     * when that container is hidden.
     */
    public void setSpec(String spec) {
        if (!StringUtil.isEmpty(spec)) {
            if (tvSpec != null) {
                tvSpec.setText(spec);
            }
        }
    }

    /**
     * GONE, unlike INVISIBLE, frees the container's space so the row collapses, and no method here
     * shows it again.
     */
    public void setProperyLayoutGone() {
        if (llPropery != null) {
            llPropery.setVisibility(View.GONE);
        }
    }

    /**
     * This passes a string resource id to TextView.setText(int); 0 means no resource and is
     * skipped.
     */
    public void setName(int name) {
        if (name != 0) {
            if (tvName != null) {
                tvName.setText(name);
            }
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

    /**
     * The property setters still write while the container is GONE; the text is kept but not
     * displayed.
     */
    public void setPropery1(String Propery1) {
        if (!StringUtil.isEmpty(Propery1)) {
            if (tvPropery1 != null) {
                tvPropery1.setText(Propery1);
            }
        }
    }

    public void setPropery2(String Propery2) {
        if (!StringUtil.isEmpty(Propery2)) {
            if (tvPropery2 != null) {
                tvPropery2.setText(Propery2);
            }
        }
    }
}
