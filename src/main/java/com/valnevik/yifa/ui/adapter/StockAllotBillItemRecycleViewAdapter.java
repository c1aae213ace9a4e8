/*
 * Shows the items of one stock allot bill in a RecyclerView: product name, pack spec, the quantity
 * with its unit name, and either the total price or a mask when prices are not to be shown. Row
 * taps go to an optional OnItemClickListener with the position read at tap time. The bill passed
 * in must be non-null, because getItemCount and binding dereference it.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.StockAllotBillEntity;
import com.valnevik.yifa.util.NumberUtil;

public class StockAllotBillItemRecycleViewAdapter extends RecyclerView.Adapter {

    private final Context mContext;

    private final StockAllotBillEntity.ValueEntity mData;

    private OnItemClickListener mOnItemClickListener;

    /**
     * Set only by the constructor. It decides for every row whether the amount or the mask is
     * shown.
     */
    private boolean isViewPrice;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public StockAllotBillItemRecycleViewAdapter(Context context, StockAllotBillEntity.ValueEntity itemList, boolean isViewPrice) {
        mContext = context;
        mData = itemList;
        this.isViewPrice = isViewPrice;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_stock_allot_bill_item, parent, false);
        StockAllotBillItemRecycleViewHolder holder = new StockAllotBillItemRecycleViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        StockAllotBillItemRecycleViewHolder viewHolder = (StockAllotBillItemRecycleViewHolder) holder;
        // Positions come from getItemCount, which returns 0 for a null item list, so the list is
        // non-null here.
        StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity item = mData.StockAllotBillItemList.get(position);
        viewHolder.tvName.setText(item.ProductName);
        viewHolder.tvPackSpec.setText(item.PackSpec == null ? "" : item.PackSpec);
        // The quantity is followed directly by the name of the unit whose Id equals UnitId, with
        // no space. ProductUnitList must be non-null. If several units match, the last wins; if
        // none match, tvCount is left empty.
        viewHolder.tvCount.setText("");
        for (ProductUnitEntity.ValueEntity unitItem : item.ProductUnitList) {
            if (unitItem.Id == item.UnitId) {
                viewHolder.tvCount.setText(NumberUtil.formatDouble2String(item.Quantity) + unitItem.Name);
            }
        }

        // When true, the formatted price follows the yuan sign. When false, the mask hides the
        // amount and no formatting is done.
        if (isViewPrice) {
            viewHolder.tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(item.TotalPrice));
        } else {
            viewHolder.tvTotalPrice.setText("•••");
        }

        // The listener must be set before rows bind; rows bound while it is null get no click
        // listener from this bind.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken when the tap happens, so it still matches the row if
                    // items moved after binding.
                    mOnItemClickListener.onItemClick(v, holder.getLayoutPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData.StockAllotBillItemList == null ? 0 : mData.StockAllotBillItemList.size();
    }

    static class StockAllotBillItemRecycleViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvPackSpec;
        TextView tvCount;
        TextView tvTotalPrice;

        public StockAllotBillItemRecycleViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvPackSpec = (TextView) itemView.findViewById(R.id.tvPackSpec);
            tvCount = (TextView) itemView.findViewById(R.id.tvCount);
            tvTotalPrice = (TextView) itemView.findViewById(R.id.tvTotalPrice);
        }
    }
}
