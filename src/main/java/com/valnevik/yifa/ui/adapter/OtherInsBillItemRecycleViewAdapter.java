/*
 * Shows the product lines of a stock-in bill in a RecyclerView: image, name, spec, quantity with
 * unit, optional attributes and, when allowed, prices. The caller supplies rows through setItems
 * and an optional click listener through setOnItemClickListener; binding reads both directly, so
 * they take effect for rows bound after they are set. Tapping a row reports its current position
 * to the listener, and tapping the image opens a larger view of the same product picture.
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
import com.valnevik.yifa.net.custom.entity.StockInBillItem;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.ProductPictureUtil;

import java.util.List;

/**
 * 其他入库单商品列表的适配器
 */

public class OtherInsBillItemRecycleViewAdapter extends RecyclerView.Adapter {
    private final Context mContext;
    /**
     * Null until setItems is called; getItemCount treats null as an empty list.
     */
    private List<StockInBillItem.ValueEntity> mData;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Fixed at construction; when false both price fields show a masked placeholder instead of a
     * value.
     */
    private boolean isViewPrice;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public OtherInsBillItemRecycleViewAdapter(Context context, boolean isViewPrice) {
        mContext = context;
        this.isViewPrice = isViewPrice;
    }

    public void setItems(List<StockInBillItem.ValueEntity> itemList) {
        // Stores the caller's list reference and does not notify the RecyclerView, so the caller
        // has to request a refresh afterwards.
        mData = itemList;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        OtherInsBillItemRecycleViewHolder holder = new OtherInsBillItemRecycleViewHolder(LayoutInflater.from(mContext).inflate(R.layout.part_chosen_goods_item2, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        OtherInsBillItemRecycleViewHolder viewHolder = ((OtherInsBillItemRecycleViewHolder) holder);
        final StockInBillItem.ValueEntity item = mData.get(position);
        // The image is loaded at 300 by 300 with disk and memory caching both turned off, so each
        // bind fetches it again; the placeholder covers the wait and hides a recycled row's old
        // picture.
        Glide.with(mContext).load(ProductPictureUtil.getProductImageUrl(item.ProductId, item.ProductCode)).override(300, 300).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.default_image).dontAnimate().into(viewHolder.ivImage);
        viewHolder.tvName.setText(item.ProductName);
        // Both price fields are written on every bind, real or masked, so a recycled row never
        // shows the previous item's price.
        if (isViewPrice) {
            viewHolder.tvPrice.setText(NumberUtil.formatDouble2String(item.BasicUnitPrice));
            viewHolder.tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(item.TotalPrice));
        } else {
            viewHolder.tvPrice.setText("•••");
            viewHolder.tvTotalPrice.setText("•••");
        }
        viewHolder.tvSpec.setText(item.PackSpec);

        // The unit text comes from the unit whose Id equals the line's UnitId: the warehouse-in
        // string, then the formatted Quantity, then that unit's name. Null entries are skipped,
        // ProductUnitList itself must be non-null, and if no unit matches the text is left as it
        // was.
        for (ProductUnitEntity.ValueEntity unitItem : item.ProductUnitList) {
            if (unitItem != null) {
                if (unitItem.Id == item.UnitId) {
                    viewHolder.tvUnit.setText(mContext.getString(R.string.warehouse_in) + NumberUtil.formatDouble2String(item.Quantity) + unitItem.Name);
                }
            }
        }

        // The attribute row is hidden only when both attribute ids are 0; otherwise each label
        // takes the name of the matching entry in its list, and a missing list or no match leaves
        // that label unchanged.
        if (item.ProperyId1 == 0 && item.ProperyId2 == 0) {
            viewHolder.llPropery.setVisibility(View.GONE);
        } else {
            viewHolder.llPropery.setVisibility(View.VISIBLE);
            if (item.ProperyList1 != null && item.ProperyList1.size() > 0) {
                for (StockInBillItem.ValueEntity.ProperyListEntity propery : item.ProperyList1) {
                    if (propery.Id == item.ProperyId1) {
                        viewHolder.tvPropery1.setText(propery.Name);
                        LogUtil.e("propery.Name1", propery.Name);
                    }
                }
            }
            if (item.ProperyList2 != null && item.ProperyList2.size() > 0) {
                for (StockInBillItem.ValueEntity.ProperyListEntity propery : item.ProperyList2) {
                    if (propery.Id == item.ProperyId2) {
                        viewHolder.tvPropery2.setText(propery.Name);
                    }
                }
            }
        }

        // The row click handler is attached only if a listener is set at bind time.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition is read at click time, so the reported index is the row's
                    // current position, not the one it had when bound.
                    mOnItemClickListener.onItemClick(v, holder.getLayoutPosition());
                }
            });
        }
        viewHolder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductPictureUtil.createLargeImageDialog(mContext, ProductPictureUtil.getProductImageUrl(item.ProductId, item.ProductCode));
            }
        });

    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Looks up the row's views once per inflated layout so each bind only sets values.
     */
    static class OtherInsBillItemRecycleViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvUnit;
        TextView tvTotalPrice;
        TextView tvDiscount;
        TextView tvPrice;
        TextView tvPropery1;
        TextView tvPropery2;
        TextView tvSpec;
        LinearLayout llPropery;
        ImageView ivImage;

        public OtherInsBillItemRecycleViewHolder(View itemView) {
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
