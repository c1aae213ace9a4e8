/*
 * Lists sale orders with a check box per row and tracks which rows are checked in a map from row
 * position to boolean. The map is a static field, so every instance and any caller of
 * getIsSelected or setIsSelected share it, and each constructor replaces it. initData seeds the
 * map from a draft's money bill lines, from a selection kept by DataSaver, or with all false.
 * getView then reads the entry for its position to set the check box, so the map needs an entry
 * for every row.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.MoneyBillItemEntity;
import com.valnevik.yifa.net.custom.entity.SelectSaleOrderEntity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.LogUtil;

import java.util.HashMap;
import java.util.List;

public class SaleOrderListAdapter extends BaseAdapter {
    private final Context mContext;
    private final SelectSaleOrderEntity mOrderList;


    //用于记录每个条目CheckBox的选中状态
    private static HashMap<Integer, Boolean> isSelected;

    /**
     * orderList and its Value list must be non-null, since their size is logged before anything
     * else runs.
     */
    public SaleOrderListAdapter(Context context, SelectSaleOrderEntity orderList, boolean isDraft) {
        LogUtil.e("SaleOrderListAdapter", orderList.Value.size() + "");
        mContext = context;
        mOrderList = orderList;
        isSelected = new HashMap<Integer, Boolean>();
         initData(isDraft);
    }

    // 初始化isSelected的数据
    private void initData(boolean isDraft) {
        // In a draft with existing bill lines, each row starts false and becomes true when any
        // line's ReferenceBillId equals that order's Id. For example, orders with Ids 5 and 7 and
        // one line referencing 7 give {0=false, 1=true}.
        List<MoneyBillItemEntity.ValueEntity> mMoneyBillItemList = DataSaver.getCurrentMoneyBillItemList();
        if (isDraft && mMoneyBillItemList.size() > 0) {
            for (int i = 0; i < mOrderList.Value.size(); i++) {
                getIsSelected().put(i, false);//全部初始化成false
                for (MoneyBillItemEntity.ValueEntity billItem : mMoneyBillItemList) {
                    if (billItem.ReferenceBillId == mOrderList.Value.get(i).Id) {
                        getIsSelected().put(i, true);
                    }
                }
            }
        } else if (DataSaver.getCurrentSelectSaleOrderList()==null) {
            for (int i = 0; i < mOrderList.Value.size(); i++) {
                getIsSelected().put(i, false);//全部初始化成false
            }
        } else {
            // Otherwise the map DataSaver returns becomes the shared map. Its keys are the
            // positions it was saved with, so they only line up if the order list has the same
            // order.
            isSelected = DataSaver.getCurrentSelectSaleOrderList();
        }
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        SaleOrderListAdapter.isSelected = isSelected;
    }

    @Override
    public int getCount() {
        return mOrderList != null && mOrderList.Value != null ? mOrderList.Value.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when the list is missing or empty; otherwise the position must be in
        // range.
        return (mOrderList != null && mOrderList.Value != null && mOrderList.Value.size() != 0) ?
                mOrderList.Value.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SelectSaleOrderEntity.ValueEntity item = mOrderList.Value.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_sale_order_list, parent, false);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvOrderId = (TextView) convertView.findViewById(R.id.tvOrderId);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.tvFinishedAmount = (TextView) convertView.findViewById(R.id.tvFinishedAmount);
            holder.tvUnfinishedAmount = (TextView) convertView.findViewById(R.id.tvUnfinishedAmount);

            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        holder.tvName.setText(item.BillTypeName);
        holder.tvOrderId.setText(item.Code);
        // The 1000L literal makes the product a long, so a value such as 1,500,000,000 scaled by
        // 1000 does not wrap as int arithmetic would.
        holder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        holder.tvPrice.setText(String.valueOf(item.Amount));

        // The stored Boolean is unboxed here, so the map must hold an entry for this position.
        holder.checkBox.setChecked(getIsSelected().get(position));
        holder.tvFinishedAmount.setText(String.valueOf(item.FinishedAmount));
        holder.tvUnfinishedAmount.setText(String.valueOf(item.UnfinishedAmount));
        return convertView;
    }

    public static class ViewHolder {
        TextView tvName;
        TextView tvOrderId;
        TextView tvTime;
        TextView tvPrice;
        /**
         * The check box is public, unlike the other fields, so code outside this class that holds
         * the tag can reach it.
         */
        public CheckBox checkBox;
        TextView tvFinishedAmount;
        TextView tvUnfinishedAmount;

    }
}
