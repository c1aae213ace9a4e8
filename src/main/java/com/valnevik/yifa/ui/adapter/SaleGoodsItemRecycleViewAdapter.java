/*
 * Fills RecyclerView rows for sale goods lines, using the same item layout as the purchase adapter
 * plus a sales type label. Each row shows the picture, name, spec, discount, quantity and unit,
 * price, total and selected properties. Data arrives through setItems and an optional row callback
 * through setOnItemClickListener. onBindViewHolder reads both, so a listener set after binding
 * only reaches rows bound later. Prices are always shown, the sales type text is looked up in the
 * shared type list kept by DataSaver, and tapping the picture opens a large view of it.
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
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.ProductPictureUtil;

import java.util.List;

public class SaleGoodsItemRecycleViewAdapter extends RecyclerView.Adapter {
    private final Context mContext;
    private List<SaleGoodsItem.ValueEntity> mData;
    private OnItemClickListener mOnItemClickListener;

    public SaleGoodsItemRecycleViewAdapter(Context context) {
        mContext = context;

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SaleGoodsItemRecycleViewHolder holder = new SaleGoodsItemRecycleViewHolder(LayoutInflater.from(mContext).inflate(R.layout.part_chosen_goods_item2, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        SaleGoodsItemRecycleViewHolder viewHolder = (SaleGoodsItemRecycleViewHolder) holder;
        final SaleGoodsItem.ValueEntity item = mData.get(position);

        // Both caches are off, so every bind loads the picture afresh. The placeholder stays until
        // it arrives, and the decoded size is bounded to 300x300 with fitCenter.
        Glide.with(mContext)
                .load(ProductPictureUtil.getProductImageUrl(item.ProductId,item.ProductCode))
                .override(300, 300)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)//跳过内存缓存
                .placeholder(R.drawable.default_image)
                .dontAnimate()
                .into(viewHolder.ivImage);


        // A null name or spec is replaced by an empty string before display.
        viewHolder.tvName.setText(item.ProductName == null ? "" : item.ProductName);
        viewHolder.tvSpec.setText(item.PackSpec == null ? "" : item.PackSpec);
        // DataSaver maps the line's SalesType code to an index, and that index picks the display
        // name from the saved sales type list. The list must already be loaded and must hold that
        // index.
        viewHolder.tvSalesType.setText(DataSaver.getSaleTypeList().typeNames.get(DataSaver.determineSalesTypeIndex(item.SalesType)));
        viewHolder.tvDiscount.setText(mContext.getString(R.string.discount_title) + NumberUtil.formatDiscount(item.Discount));
        // The unit whose Id equals UnitId supplies the name after the formatted quantity; for
        // example, 2 with unit name "box" shows "2box". With no break the last match wins, and
        // with no match, tvUnit keeps the recycled row's earlier text.
        for (ProductUnitEntity.ValueEntity unitItem : item.ProductUnitList) {
            if (unitItem.Id == item.UnitId) {
                viewHolder.tvUnit.setText(NumberUtil.formatDouble2String(item.Quantity) + unitItem.Name);
            }
        }
        // If the formatter returns the text "-0", the row shows "0" instead. Any other text is
        // shown unchanged.
        String tempTotalPrice = NumberUtil.formatDouble2String(item.TotalPrice);
        if (tempTotalPrice.equals("-0")) {
            viewHolder.tvTotalPrice.setText("0");//-0
        } else {
            viewHolder.tvTotalPrice.setText(tempTotalPrice);
        }
        viewHolder.tvPrice.setText(NumberUtil.formatDouble2String(item.ActualPrice));


        // The property row is hidden only when both property ids are 0. Otherwise both lists are
        // searched, and a null or empty list leaves its label as it was.
        if (item.ProperyId1 == 0 && item.ProperyId2 == 0)
            viewHolder.llPropery.setVisibility(View.GONE);
        else {
            viewHolder.llPropery.setVisibility(View.VISIBLE);

            //初始化属性1
            if (item.ProperyList1 != null && item.ProperyList1.size() > 0) {
                for (SaleGoodsItem.ValueEntity.ProperyListEntity propery : item.ProperyList1) {
                    if (propery.Id == item.ProperyId1) {
                        viewHolder.tvPropery1.setText(propery.Name);
                        LogUtil.e("propery.Name1", propery.Name);
                    }
                }
            }

            //初始化属性2
            if (item.ProperyList2 != null && item.ProperyList2.size() > 0) {
                // Both property lookups log what they see. The last matching entry in each list
                // decides the label.
                LogUtil.e("item.ProperyId2", item.ProperyId2 + "");
                for (SaleGoodsItem.ValueEntity.ProperyListEntity propery : item.ProperyList2) {
                    if (propery.Id == item.ProperyId2) {
                        viewHolder.tvPropery2.setText(propery.Name);
                        LogUtil.e("propery.Name2", propery.Name);
                    }
                }
            }
        }

        // The row listener exists only if a callback was set before this bind.
        if (mOnItemClickListener != null) {
            // 为ItemView设置监听器
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken at click time, so a row that has moved or been
                    // recycled reports where it is now rather than where it was bound.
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
     * Keeps the given list reference. getItemCount reports zero until a non-null list is set, and
     * the caller must notify the adapter for rows to change.
     */
    public void setItems(List<SaleGoodsItem.ValueEntity> itemList) {
        this.mData = itemList;
    }

    /**
     * Caches every child view of the row layout once per holder, including the sales type label
     * that the purchase holder lacks.
     */
    static class SaleGoodsItemRecycleViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvUnit;
        TextView tvPrice;
        TextView tvDiscount;
        TextView tvTotalPrice;
        TextView tvSalesType;
        TextView tvPropery1;
        TextView tvPropery2;
        LinearLayout llPropery;
        TextView tvSpec;
        ImageView ivImage;

        public SaleGoodsItemRecycleViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvUnit = (TextView) itemView.findViewById(R.id.tvUnit);
            tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
            tvDiscount = (TextView) itemView.findViewById(R.id.tvDiscount);
            tvTotalPrice = (TextView) itemView.findViewById(R.id.tvTotalPrice);
            tvSalesType = (TextView) itemView.findViewById(R.id.tvSalesType);
            tvPropery1 = (TextView) itemView.findViewById(R.id.tvPropery1);
            tvPropery2 = (TextView) itemView.findViewById(R.id.tvPropery2);
            llPropery = (LinearLayout) itemView.findViewById(R.id.llPropery);
            tvSpec = (TextView) itemView.findViewById(R.id.tvSpec);
            ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        }
    }
}
