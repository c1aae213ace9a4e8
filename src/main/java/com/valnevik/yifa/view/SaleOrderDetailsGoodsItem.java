/*
 * Inflates a product row layout with eight TextViews and exposes setters that copy text or string
 * resources into them. Construction stores the context and inflates once. After that, each setter
 * writes only to a view found at that time and skips any view that was not found. setProductRemark
 * is the one setter that also changes visibility, and it uses the stored context to build a
 * labelled string.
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

public class SaleOrderDetailsGoodsItem extends RelativeLayout {
    private TextView tvName;
    private TextView tvStock;
    private TextView tvDiscount;
    private TextView tvMemoryPrice;
    private TextView tvTotalPrice;
    private TextView tvSpec;
    private TextView tvSpecification;
    private TextView tvProductRemark;
    /**
     * Kept so that setProductRemark can resolve its label string resource.
     */
    private Context mContext;

    public SaleOrderDetailsGoodsItem(Context context) {
        super(context);
        mContext=context;
        initContent(context);
    }

    public SaleOrderDetailsGoodsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        initContent(context);
    }

    public SaleOrderDetailsGoodsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext=context;
        initContent(context);
    }

    private void initContent(Context context) {
        initContent(context, null);
    }

    private void initContent(Context context, TypedArray typedArray) {
        // findViewById yields null when the layout lacks an id, which is why every setter checks
        // its field for null before writing.
        View view = LayoutInflater.from(context).inflate(R.layout.part_sale_order_details_goods_item, this, false);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvStock = (TextView) view.findViewById(R.id.tvStock);
        tvMemoryPrice = (TextView) view.findViewById(R.id.tvMemoryPrice);
        tvDiscount = (TextView) view.findViewById(R.id.tvDiscount);
        tvTotalPrice = (TextView) view.findViewById(R.id.tvTotalPrice);
        tvSpec = (TextView) view.findViewById(R.id.tvSpec);
        tvSpecification=(TextView)view.findViewById(R.id.tvSpecification);
        tvProductRemark=(TextView)view.findViewById(R.id.tvProductRemark);
        addView(view);
    }

    /**
     * Empty names are ignored rather than clearing the view, so calling this again with empty text
     * keeps the earlier name.
     */
    public void setName(String name) {
        if (!StringUtil.isEmpty(name) && tvName != null) {
            tvName.setText(name);
        }
    }

    public void setSpecification(String name) {
        if (!StringUtil.isEmpty(name) && tvSpecification != null) {
            tvSpecification.setText(name);
        }
    }


    public void setName(int resId) {
        if (resId != 0 && tvName != null) {
            tvName.setText(resId);
        }
    }

    public void setStock(String stock) {
        if (!StringUtil.isEmpty(stock) && tvStock != null) {
            tvStock.setText(stock);
        }
    }

    /**
     * Writes into tvStock, the same view setStock uses, so whichever of setStock and setUnit runs
     * last decides what is shown.
     */
    public void setUnit(int resId) {
        if (resId != 0 && tvStock != null) {
            tvStock.setText(resId);
        }
    }

    /**
     * Unlike the other string setters, this checks only for null, so an empty string does clear
     * tvStock.
     */
    public void setUnit(String unit) {
        if (unit != null && tvStock != null) {
            tvStock.setText(unit);
        }
    }

    public void setDiscount(String discount) {
        if (!StringUtil.isEmpty(discount) && tvDiscount != null) {
            tvDiscount.setText(discount);
        }
    }

    public void setDiscount(int resId) {
        if (resId != 0 && tvDiscount != null) {
            tvDiscount.setText(resId);
        }
    }

    public void setMemoryPrice(String memoryPrice) {
        if (!StringUtil.isEmpty(memoryPrice) && tvMemoryPrice != null) {
            tvMemoryPrice.setText(memoryPrice);
        }
    }

    public void setMemoryPrice(int resId) {
        if (resId != 0 && tvMemoryPrice != null) {
            tvMemoryPrice.setText(resId);
        }
    }

    /**
     * Returns the view itself rather than its text, letting callers change more than the text,
     * such as style or visibility.
     */
    public TextView getMemoryPrice() {
        return tvMemoryPrice;
    }

    public void setTotalPrice(String totalPrice) {
        if (!StringUtil.isEmpty(totalPrice) && tvTotalPrice != null) {
            tvTotalPrice.setText(totalPrice);
        }
    }

    public void setTotalPrice(int resId) {
        if (resId != 0 && tvTotalPrice != null) {
            tvTotalPrice.setText(resId);
        }
    }

    public void setSpec(String spec) {
        if (!StringUtil.isEmpty(spec) && tvSpec != null) {
            tvSpec.setText(spec);
        }
    }

    /**
     * For remark "fragile" the view is made visible and reads the product_remark string, then a
     * full-width colon, then "fragile". An empty remark leaves both text and visibility as they
     * were, so a view that starts out hidden stays hidden.
     */
    public void setProductRemark(String remark) {
        if (tvProductRemark != null) {
            if (!StringUtil.isEmpty(remark)){
                tvProductRemark.setVisibility(VISIBLE);
                tvProductRemark.setText(mContext.getString(R.string.product_remark)+"："+remark);
            }

        }
    }


}
