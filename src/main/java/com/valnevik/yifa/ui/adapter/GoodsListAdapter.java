/*
 * Shows a product list as rows of item_goods with name and category, pack spec, code and the first
 * product picture. getView recycles rows through a ViewHolder and greys rows whose Status is 4 or
 * 8. It marks a row selected when the product appears in any of four item lists read from
 * DataSaver, writing the selected quantity into tvNumber. Picture taps go to the
 * OnImageClickListener with the row position.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.PurchaseEnterBillItem;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.StockAllotBillEntity;
import com.valnevik.yifa.net.custom.entity.StockInBillItem;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.NumberUtil;

import java.util.List;

public class GoodsListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference; rows are its Value list, and a null entity or a null list counts as zero
     * rows.
     */
    private final GoodsListEntity mData;
    /**
     * Must be set before a picture is tapped on a row that has pictures, since the click handler
     * calls it directly.
     */
    private OnImageClickListener mOnImageClickListener;

    public GoodsListAdapter(Context context, GoodsListEntity list) {
        mContext = context;
        mData = list;
    }

    public void setOnImageClickListener(OnImageClickListener mOnImageClickListener) {
        this.mOnImageClickListener = mOnImageClickListener;
    }

    @Override
    public int getCount() {
        if (mData == null || mData.Value == null)
            return 0;
        return mData.Value.size();
    }

    @Override
    public Object getItem(int position) {
        return mData == null || mData.Value == null || mData.Value.size() == 0 ? null : mData.Value.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Read before inflation so the click lambda below can capture this row's product and
        // position.
        final GoodsListEntity.ValueEntity item = mData.Value.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_goods, parent, false);
            viewHolder.rlContentBg = (RelativeLayout) convertView.findViewById(R.id.rlContentBg);
            // The layout's own background is saved once per inflated row so a recycled row can
            // return to it after being greyed.
            viewHolder.defaultBg = viewHolder.rlContentBg.getBackground();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvSpec = (TextView) convertView.findViewById(R.id.tvSpec);
            viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            viewHolder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Status 4 or 8 gets the line_color background; every other row restores the saved one, so
        // recycling never carries the grey over.
        if (item.Status == 4 || item.Status == 8) {
            viewHolder.rlContentBg.setBackground(mContext.getResources().getDrawable(R.color.line_color));
        } else {
            viewHolder.rlContentBg.setBackground(viewHolder.defaultBg);
        }

        // The category is appended in brackets only when non-empty: Name "Cola" with CategoryName
        // "Drinks" shows "Cola(Drinks)".
        String productName = "";
        if (TextUtils.isEmpty(item.CategoryName)) {
            productName = item.Name;
        } else {
            productName = item.Name + "(" + item.CategoryName + ")";
        }
        viewHolder.tvName.setText(productName);
        viewHolder.tvSpec.setText(item.PackSpec);
        // Cleared here; only a match in one of the lists below writes text back.
        viewHolder.tvNumber.setText("");
        // tvPrice is filled with the product Code.
        viewHolder.tvPrice.setText(item.Code);
        // Reset so a recycled row with no pictures does not keep the previous product's image.
        // Only the first entry of ProductPictureList is loaded, with both Glide caches bypassed.
        viewHolder.ivPic.setImageResource(R.drawable.default_image);
        if (item.ProductPictureList != null && item.ProductPictureList.size() > 0)
            Glide.with(mContext)
                    .load(AppInfoUtil.genPicUrl(item.ProductPictureList.get(0).Path))
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.default_image)
                    .dontAnimate()
                    .into(viewHolder.ivPic);
        // The tap is reported only when the product has pictures.
        viewHolder.ivPic.setOnClickListener(v -> {
            if (item.ProductPictureList != null && item.ProductPictureList.size() > 0)
                mOnImageClickListener.onImageClick(position);
        });
        // 未选择不染色
        viewHolder.rlContentBg.setSelected(false);
        // Each DataSaver list is checked with its own running total. Every entry whose ProductId
        // equals this product's Id marks the row selected, adds its Quantity and rewrites
        // tvNumber, so the text ends with that list's total. Entries of 2 and 3 show the selected
        // label, 5, the unit name and the right parenthesis.
        List<SaleGoodsItem.ValueEntity> goodsItems = DataSaver.getCurrentGoodsItemList();
        if (goodsItems != null && goodsItems.size() > 0) {
            double selectedTotal;
            double totalAmount = 0;
            for (SaleGoodsItem.ValueEntity goodsItem : goodsItems) {
                if (goodsItem.ProductId == item.Id) {
                    viewHolder.rlContentBg.setSelected(true);
                    String unit = "";
                    // With no break, the unit name is the last unit in the entry's list whose Id
                    // equals UnitId, and with several matching entries the last entry's unit is
                    // shown.
                    if (goodsItem.ProductUnitList != null) {
                        for (ProductUnitEntity.ValueEntity valueEntity : goodsItem.ProductUnitList) {
                            if (valueEntity.Id == goodsItem.UnitId) {
                                unit = valueEntity.Name;
                            }
                        }
                    }
                    totalAmount += goodsItem.Quantity;
                    selectedTotal = totalAmount;
                    viewHolder.tvNumber.setText(mContext.getString(R.string.selected) + NumberUtil.formatDouble2String(selectedTotal) + unit + mContext.getString(R.string.right_parenthesis));
                }
            }
        }

        //采购入库
        List<PurchaseEnterBillItem.ValueEntity> instorageItems = DataSaver.getCurrentInstorageItemList();
        // Checked after the sale goods list; if the product is in both, this list's total and unit
        // replace the earlier text, while the selected state stays set.
        if (instorageItems != null && instorageItems.size() > 0) {
            double selectedTotal;
            double totalAmount = 0;
            for (PurchaseEnterBillItem.ValueEntity instorageItem : instorageItems) {
                if (instorageItem.ProductId == item.Id) {
                    viewHolder.rlContentBg.setSelected(true);
                    String unit = "";
                    if (instorageItem.ProductUnitList != null) {
                        for (ProductUnitEntity.ValueEntity valueEntity : instorageItem.ProductUnitList) {
                            if (valueEntity != null && valueEntity.Id == instorageItem.UnitId) {
                                unit = valueEntity.Name;
                            }
                        }
                    }
                    totalAmount += instorageItem.Quantity;
                    selectedTotal = totalAmount;
                    viewHolder.tvNumber.setText(mContext.getString(R.string.selected) + NumberUtil.formatDouble2String(selectedTotal) + unit + mContext.getString(R.string.right_parenthesis));
                }
            }
        }

        //其他入库
        List<StockInBillItem.ValueEntity> otherInsItems = DataSaver.getOtherInsItemList();
        // The same steps for the other stock-in list; a match here overwrites any text written by
        // the lists above.
        if (otherInsItems != null && otherInsItems.size() > 0) {
            double selectedTotal;
            double totalAmount = 0;
            for (StockInBillItem.ValueEntity instorageItem : otherInsItems) {
                if (instorageItem.ProductId == item.Id) {
                    viewHolder.rlContentBg.setSelected(true);
                    String unit = "";
                    if (instorageItem.ProductUnitList != null) {
                        for (ProductUnitEntity.ValueEntity valueEntity : instorageItem.ProductUnitList) {
                            if (valueEntity.Id == instorageItem.UnitId) {
                                unit = valueEntity.Name;
                            }
                        }
                    }
                    totalAmount += instorageItem.Quantity;
                    selectedTotal = totalAmount;
                    viewHolder.tvNumber.setText(mContext.getString(R.string.selected) + NumberUtil.formatDouble2String(selectedTotal) + unit + mContext.getString(R.string.right_parenthesis));
                }
            }
        }

        //调拨单
        List<StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity> stockAllotItems = DataSaver.getCurrentStockAllotItemList();
        // The StockAllot list is checked last, so its total is what tvNumber shows when the
        // product also appears in an earlier list.
        if (stockAllotItems != null && stockAllotItems.size() > 0) {
            double selectedTotal;
            double totalAmount = 0;
            for (StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity instorageItem : stockAllotItems) {
                if (instorageItem.ProductId == item.Id) {
                    viewHolder.rlContentBg.setSelected(true);
                    String unit = "";
                    if (instorageItem.ProductUnitList != null) {
                        for (ProductUnitEntity.ValueEntity valueEntity : instorageItem.ProductUnitList) {
                            if (valueEntity.Id == instorageItem.UnitId) {
                                unit = valueEntity.Name;
                            }
                        }
                    }
                    totalAmount += instorageItem.Quantity;
                    selectedTotal = totalAmount;
                    viewHolder.tvNumber.setText(mContext.getString(R.string.selected) + NumberUtil.formatDouble2String(selectedTotal) + unit + mContext.getString(R.string.right_parenthesis));
                }
            }
        }
        return convertView;
    }

    /**
     * One holder per inflated row, stored as its tag; defaultBg keeps the background the layout
     * was inflated with.
     */
    static class ViewHolder {
        RelativeLayout rlContentBg;
        Drawable defaultBg;
        TextView tvName;
        TextView tvSpec;
        TextView tvNumber;
        TextView tvPrice;
        ImageView ivPic;
    }

    /**
     * Receives the adapter position of a row whose picture was tapped; called only when that
     * product has at least one picture.
     */
    public interface OnImageClickListener {
        void onImageClick(int position);
    }
}
