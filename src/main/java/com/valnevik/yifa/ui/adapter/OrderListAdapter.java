/*
 * Shows sale orders in a list view, keeping the full order list passed in and a filtered copy that
 * the list actually displays. setFilterIndex stores a filter index, filterData turns it into a
 * status value and rebuilds the filtered copy, and the list is then told to redraw. Each row shows
 * trader, code, bill date, amount and printed count. Tapping a row opens an order screen chosen by
 * the same filter index, passing the order id and waiting for a result under request code 10.
 */
package com.valnevik.yifa.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.SaleOrderListEntity;
import com.valnevik.yifa.ui.activity.CreateOrderActivity;
import com.valnevik.yifa.ui.activity.EditOrderActivity;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {
    private final Activity mActivity;
    /**
     * Filtered rows that every list callback reads; filterData clears and refills this same list
     * rather than replacing it.
     */
    private SaleOrderListEntity mData;
    /**
     * Source list for filterData, whose Value list must be non-null because it is iterated without
     * a check.
     */
    private final SaleOrderListEntity mOrderList;
    /**
     * Starts at 0, so the first filter pass at construction keeps orders with Status 1.
     */
    private int filterIndex;

    public OrderListAdapter(Activity activity, SaleOrderListEntity orderList) {
        mActivity = activity;
        mOrderList = orderList;
        mData = new SaleOrderListEntity();
        mData.Value = new ArrayList<>();
        // Must run after mData.Value is created, because filterData clears and fills it.
        filterData();
    }


    public void filterData() {
        // Index 0 maps to 1, 1 to 2, 2 to 4 and 3 to 32; any other index leaves 0, so only orders
        // whose Status is exactly 0 are kept.
        int status = 0;
        switch (filterIndex) {
            case 0:
                status = 1;
                break;
            case 1:
                status = 2;
                break;
            case 2:
                status = 4;
                break;
            case 3:
                status = 32;
                break;
        }
        mData.Value.clear();
        for (SaleOrderListEntity.ValueEntity value : mOrderList.Value) {
            // For index 3 the test is a bit test, so any status with the 32 bit set passes: 96 (64
            // + 32) is kept, while 64 is not.
            if (status == 32) {
                if ((value.Status & 32) == 32) {
                    mData.Value.add(value);
                }
            } else {
                if (value.Status == status) {
                    mData.Value.add(value);
                }
                // For index 2, orders with Status 68 or 132 are kept as well as those with exactly
                // 4; neither equals 4, so no order is added twice.
                if (status == 4) {
                    if (value.Status == 68) {
                        mData.Value.add(value);
                    } else if (value.Status == 132) {
                        mData.Value.add(value);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mData == null || mData.Value == null ? 0 : mData.Value.size();
    }

    @Override
    public Object getItem(int position) {
        return mData == null || mData.Value == null || mData.Value.size() == 0 ? null : mData.Value.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so it changes whenever the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SaleOrderListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder holder;
        // A row is inflated once and its text views cached in a ViewHolder tag; recycled rows
        // reuse that holder and only get new values below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_sale_order, parent, false);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvOrderId = (TextView) convertView.findViewById(R.id.tvOrderId);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.tvPrintedCount = (TextView) convertView.findViewById(R.id.tvPrintedCount);
            holder.tvPrintedCountTitle = (TextView) convertView.findViewById(R.id.tvPrintedCountTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility and colour are set on every bind because a recycled row keeps whatever state
        // it last had.
        holder.tvPrintedCount.setVisibility(View.VISIBLE);
        holder.tvPrintedCountTitle.setVisibility(View.VISIBLE);

        // A printed count above zero is drawn in the green colour; zero or less uses the normal
        // item colour.
        if (item.PrintedCount > 0) {
            holder.tvPrintedCount.setTextColor(mActivity.getResources().getColor(R.color.main_green));
        } else {
            holder.tvPrintedCount.setTextColor(mActivity.getResources().getColor(R.color.text_item));
        }
        holder.tvPrintedCount.setText(String.valueOf(item.PrintedCount));

        holder.tvName.setText(item.TraderName);
        holder.tvOrderId.setText(item.Code);
        // BillDate is scaled from seconds to milliseconds; the long literal keeps the product in
        // long range even if BillDate is an int.
        holder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        holder.tvPrice.setText(NumberUtil.formatDouble2String(item.Amount));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // filterIndex is read at click time, so the filter current when the row is tapped
                // decides the target.
                switch (filterIndex) {
                    // Index 0 opens the create screen; 1 and 2 open the edit screen with the
                    // order's Status as "type"; 3 opens the edit screen with "hideButton" set.
                    case 0:
                        intent = new Intent(mActivity,
                                CreateOrderActivity.class);
                        break;
                    case 1:
                        intent = new Intent(mActivity,
                                EditOrderActivity.class);
                        intent.putExtra("type", item.Status);
                        break;
                    case 2:
                        intent = new Intent(mActivity,
                                EditOrderActivity.class);
                        intent.putExtra("type", item.Status);
                        break;
                    case 3:
                        intent = new Intent(mActivity,
                                EditOrderActivity.class);
                        intent.putExtra("hideButton", true);
                        break;
                }
                // For any other index no intent is built and the tap does nothing.
                if (intent != null) {
                    intent.putExtra("orderId", item.Id);
                    LogUtil.e("orderId", item.Id + "");
                    mActivity.startActivityForResult(intent, 10);
                }
            }
        });
        return convertView;
    }

    public void setFilterIndex(int index) {
        this.filterIndex = index;
        // The filtered rows are rebuilt before notifying, so the redraw reads the new data.
        filterData();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvOrderId;
        TextView tvTime;
        TextView tvPrice;
        TextView tvPrintedCount;
        TextView tvPrintedCountTitle;
    }
}
