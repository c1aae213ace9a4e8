/*
 * A detail row for one goods line, inflated from part_details_goods_item, showing name, unit,
 * price, discount, total and spec. Construction only inflates the layout and caches the views.
 * Callers then fill the views through setters that ignore empty strings and zero resource ids. Two
 * further methods switch the price and total views to the numeric password input type so that
 * their digits are masked.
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

/**
 * 商品明细单项
 */

public class DetailsGoodsItem extends RelativeLayout {

    /**
     * Each of these is null only if the layout lacks the id, and every method checks before use.
     */
    private TextView tvName;
    private TextView tvUnit;
    private TextView tvPrice;
    private TextView tvDiscount;
    private TextView tvTotalPrice;
    private TextView tvSpec;

    public DetailsGoodsItem(Context context) {
        super(context);
        initContent(context);
    }

    public DetailsGoodsItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        initContent(context);
    }

    public DetailsGoodsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initContent(context);
    }

    private void initContent(Context context) {
        initContent(context, null);
    }

    private void initContent(Context context, TypedArray ta) {
        // The layout is inflated detached and added afterwards, so the root gets RelativeLayout
        // params from this parent.
        final View rootView = LayoutInflater.from(context).inflate(R.layout.part_details_goods_item, this, false);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvUnit = (TextView) rootView.findViewById(R.id.tvUnit);
        tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
        tvDiscount = (TextView) rootView.findViewById(R.id.tvDiscount);
        tvTotalPrice = (TextView) rootView.findViewById(R.id.tvTotalPrice);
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

    /**
     * This is treated as a string resource id by TextView.setText(int), so 0 is skipped.
     */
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

    /**
     * The text goes to the spec view, whatever the parameter name suggests.
     */
    public void setSpec(String salesType) {
        if (!StringUtil.isEmpty(salesType)) {
            if (tvSpec != null) {
                tvSpec.setText(salesType);
            }
        }
    }

    /**
     * Changing the input type also changes how the text is transformed, so the setting applies to
     * a price already shown as well as to later ones.
     */
    public void setPriceInputTypePassword(){
        if (tvPrice != null) {
            // numeric password input type
            tvPrice.setInputType(18);
        }
    }

    public void setTotalPriceInputTypePassword(){
        if (tvTotalPrice != null) {
            // This applies the same input type as setPriceInputTypePassword to the total, so both
            // amounts are masked when both methods are called.
            tvTotalPrice.setInputType(18);
        }
    }
}
