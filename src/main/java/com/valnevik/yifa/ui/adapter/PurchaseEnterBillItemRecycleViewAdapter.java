/*
 * Binds purchase-entry bill lines into RecyclerView rows built from part_chosen_goods_item2. Each
 * row shows the picture, name, spec, discount, quantity with unit name and any chosen properties.
 * The caller supplies data through setItems and an optional row callback through
 * setOnItemClickListener. Both are read at bind time, so a listener set after rows are bound
 * reaches only rows bound later. The isViewPrice flag, fixed at construction, decides whether unit
 * price and total are shown or masked, and tapping the picture opens a large preview of the same
 * image URL.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.PurchaseEnterBillItem;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.ProductPictureUtil;

import java.util.List;

public class PurchaseEnterBillItemRecycleViewAdapter extends RecyclerView.Adapter {
    private final Context mContext;
    private List<PurchaseEnterBillItem.ValueEntity> mData;
    private OnItemClickListener mOnItemClickListener;
    /**
     * When false, every bound row shows "•••" in place of both the unit price and the total. There
     * is no setter, so the choice holds for the adapter's whole lifetime.
     */
    private boolean isViewPrice;

    public PurchaseEnterBillItemRecycleViewAdapter(Context context, boolean isViewPrice) {
        mContext = context;
        this.isViewPrice = isViewPrice;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Stores the list reference as given, and getItemCount treats null as zero rows. Nothing here
     * calls notifyDataSetChanged, so the caller must do so for the rows to refresh.
     */
    public void setItems(List<PurchaseEnterBillItem.ValueEntity> itemList) {
        this.mData = itemList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PurchaseEnterBillItemRecycleViewHolder holder = new PurchaseEnterBillItemRecycleViewHolder(LayoutInflater.from(mContext).inflate(R.layout.part_chosen_goods_item2, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        PurchaseEnterBillItemRecycleViewHolder viewHolder = (PurchaseEnterBillItemRecycleViewHolder) holder;
        final PurchaseEnterBillItem.ValueEntity item = mData.get(position);

        // Both disk and memory caching are turned off, so each bind requests the picture again
        // instead of reusing a cached copy. The default image shows until it arrives, and
        // override(300, 300) with fitCenter bounds the decoded size.
        Glide.with(mContext)
                .load(ProductPictureUtil.getProductImageUrl(item.ProductId, item.ProductCode))
                .override(300, 300)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)//跳过内存缓存
                .placeholder(R.drawable.default_image)
                .dontAnimate()
                .into(viewHolder.ivImage);

        viewHolder.tvName.setText(item.ExProductName);
        viewHolder.tvSpec.setText(item.PackSpec);
        viewHolder.tvDiscount.setText(mContext.getString(R.string.discount_title) + NumberUtil.formatDiscount(item.Discount));
        if (isViewPrice) {
            viewHolder.tvPrice.setText(NumberUtil.formatDouble2String(item.ActualPrice));
            viewHolder.tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(item.TotalPrice));
        }else{
            viewHolder.tvPrice.setText("•••");
            viewHolder.tvTotalPrice.setText("•••");
        }
        // The unit label comes from matching each unit's Id against the line's UnitId, and null
        // entries are skipped. With no break the last match wins, and if none matches, tvUnit
        // keeps whatever text the recycled row last had.
        for (ProductUnitEntity.ValueEntity unitItem : item.ProductUnitList) {
            if (unitItem == null) continue;
            if (unitItem.Id == item.UnitId) {
                viewHolder.tvUnit.setText(mContext.getString(R.string.warehouse_in) + NumberUtil.formatDouble2String(item.Quantity) + unitItem.Name);
            }
        }

        // The property row is hidden only when both property ids are 0. If either is set, both
        // lists are searched, and a null or empty list leaves its text view unchanged.
        if (item.ProperyId1 == 0 && item.ProperyId2 == 0)
            viewHolder.llPropery.setVisibility(View.GONE);
        else {
            viewHolder.llPropery.setVisibility(View.VISIBLE);

            //初始化属性1
            if (item.ProperyList1 != null && item.ProperyList1.size() > 0) {
                // Each property whose Id equals ProperyId1 sets the first label, so with
                // duplicates the last one is shown.
                for (PurchaseEnterBillItem.ValueEntity.ProperyListEntity propery : item.ProperyList1) {
                    if (propery.Id == item.ProperyId1) {
                        viewHolder.tvPropery1.setText(propery.Name);
                        LogUtil.e("propery.Name1", propery.Name);
                    }
                }
            }

            //初始化属性2
            if (item.ProperyList2 != null && item.ProperyList2.size() > 0) {
                for (PurchaseEnterBillItem.ValueEntity.ProperyListEntity propery : item.ProperyList2) {
                    if (propery.Id == item.ProperyId2)
                        viewHolder.tvPropery2.setText(propery.Name);

                }
            }
        }

        // The row listener is attached only while a callback is set. A row bound before
        // setOnItemClickListener was called keeps no listener until it is bound again.
        if (mOnItemClickListener != null) {
            // 为ItemView设置监听器
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens rather than captured at bind, so
                    // a recycled or moved row reports its current place.
                    int position = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
        }
        // 为点击的图片绑定监听器
        (viewHolder.ivImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductPictureUtil.createLargeImageDialog(mContext,
                        ProductPictureUtil.getProductImageUrl(item.ProductId,item.ProductCode));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Looks up the child views of the inflated layout once per holder, so each bind reuses the
     * references instead of searching the tree again.
     */
    static class PurchaseEnterBillItemRecycleViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvUnit;
        TextView tvTotalPrice;
        TextView tvDiscount;
        TextView tvPrice;
        TextView tvPropery1;
        TextView tvPropery2;
        LinearLayout llPropery;
        TextView tvSpec;
        ImageView ivImage;

        public PurchaseEnterBillItemRecycleViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvUnit = (TextView) itemView.findViewById(R.id.tvUnit);
            tvTotalPrice = (TextView) itemView.findViewById(R.id.tvTotalPrice);
            tvDiscount = (TextView) itemView.findViewById(R.id.tvDiscount);
            tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
            tvPropery1 = (TextView) itemView.findViewById(R.id.tvPropery1);
            tvPropery2 = (TextView) itemView.findViewById(R.id.tvPropery2);
            llPropery = (LinearLayout) itemView.findViewById(R.id.llPropery);
            tvSpec = (TextView) itemView.findViewById(R.id.tvSpec);
            ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        }
    }
}
