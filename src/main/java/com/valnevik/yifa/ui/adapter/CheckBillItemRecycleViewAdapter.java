/*
 * Shows the goods on a check bill in a RecyclerView: name, pack spec, quantity with its unit name,
 * and a total price that is masked when prices may not be viewed. The data comes through setItems
 * after construction, and getItemCount reports zero until then. onBindViewHolder finds the unit by
 * matching UnitId against each item's own ProductUnitList. Row clicks go to an optional
 * OnItemClickListener.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.CheckBillItem;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.util.NumberUtil;

import java.util.List;

public class CheckBillItemRecycleViewAdapter extends RecyclerView.Adapter {
    private List<CheckBillItem.ValueEntity> mData;
    private final Context mContext;

    private CheckBillItemRecycleViewAdapter.OnItemClickListener mOnItemClickListener;

    /**
     * Fixed at construction. When false, every row shows a mask instead of the total price.
     */
    private boolean isViewPrice;

    public CheckBillItemRecycleViewAdapter(Context context, boolean viewPrice) {
        mContext = context;
        isViewPrice = viewPrice;
    }

    public void setOnItemClickListener(CheckBillItemRecycleViewAdapter.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CheckBillItemRecycleViewAdapter.CheckBillItemRecycleViewHolder(LayoutInflater.from(mContext).
                inflate(R.layout.part_chosen_goods_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        CheckBillItemRecycleViewAdapter.CheckBillItemRecycleViewHolder viewHolder = (CheckBillItemRecycleViewAdapter.CheckBillItemRecycleViewHolder) holder;

        CheckBillItem.ValueEntity item = mData.get(position);
        viewHolder.tvName.setText(item.ProductName);
        viewHolder.tvUnit.setText(item.PackSpec);

        // Each item carries its own unit list, which must be non-null. The loop does not stop at a
        // match, so when Ids repeat the last match wins. With no match, tvPrice is not set here
        // and keeps whatever the reused row held.
        for (ProductUnitEntity.ValueEntity unitItem : item.ProductUnitList) {
            if (unitItem.Id == item.UnitId) {
                viewHolder.tvPrice.setText(mContext.getString(R.string.warehouse_title) + NumberUtil.formatDouble2String(item.Quantity) + unitItem.Name);
            }
        }
        if (isViewPrice) {
            String tempTotalPrice = NumberUtil.formatDouble2String(item.TotalPrice);
            // Only the exact string "-0" is replaced by "￥0". Any other formatted value, including
            // other negative ones, is shown as is after the currency sign.
            if (tempTotalPrice.equals("-0")) {
                viewHolder.tvTotalPrice.setText("￥" + "0");
            } else {
                viewHolder.tvTotalPrice.setText("￥" + tempTotalPrice);
            }
        } else {
            viewHolder.tvTotalPrice.setText("•••");
        }

        if (mOnItemClickListener != null)
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, holder.getLayoutPosition());
                }
            });
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Replaces the list reference without calling any notify method, so the caller must notify the
     * adapter before the RecyclerView redraws with the new items.
     */
    public void setItems(List<CheckBillItem.ValueEntity> itemList) {
        mData = itemList;
    }

    static class CheckBillItemRecycleViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvUnit, tvPrice,
                tvDiscount, tvSalesType, tvTotalPrice;

        public CheckBillItemRecycleViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvUnit = itemView.findViewById(R.id.tvUnit);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvDiscount = itemView.findViewById(R.id.tvDiscount);
            tvTotalPrice = itemView.findViewById(R.id.tvTotalPrice);
            tvSalesType = itemView.findViewById(R.id.tvSalesType);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
