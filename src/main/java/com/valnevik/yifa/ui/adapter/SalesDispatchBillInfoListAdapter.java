/*
 * Shows sales dispatch bills filtered by status and opens a bill screen when a row is tapped. The
 * full list given to the constructor stays in mOrderList, and filterData rebuilds mData from it.
 * Every count, item and view call reads only mData. setFilterIndex sets the filter, refilters and
 * notifies the list. The click handler reads the same filterIndex to decide which screen mode to
 * open.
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
import com.valnevik.yifa.net.custom.entity.SalesDispatchBillInfoListEntity;
import com.valnevik.yifa.ui.activity.CreateSalesDispatchBillActivity;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;

import java.util.ArrayList;

public class SalesDispatchBillInfoListAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final SalesDispatchBillInfoListEntity mOrderList;
    /**
     * The filtered subset. Its Value list is created once in the constructor, then cleared and
     * refilled on each filterData call.
     */
    private SalesDispatchBillInfoListEntity mData;
    /**
     * Starts at 0, so a new adapter shows bills with status 1.
     */
    private int filterIndex;

    public SalesDispatchBillInfoListAdapter(Activity activity, SalesDispatchBillInfoListEntity orderList) {
        this.mActivity = activity;
        this.mOrderList = orderList;
        mData = new SalesDispatchBillInfoListEntity();
        mData.Value = new ArrayList<>();
        filterData();
    }

    public void filterData() {
        int statusIndex = 0;
        mData.Value.clear();
        // Filter index 0 keeps status 1 and index 1 keeps status 2. Any other index leaves
        // statusIndex at 0 and keeps bills whose Status is 0.
        switch (filterIndex) {
            case 0:
                statusIndex = 1;
                break;
            case 1:
                statusIndex = 2;
                break;
        }
        // Matching bills are copied in their original order, and mOrderList.Value must be
        // non-null.
        for (SalesDispatchBillInfoListEntity.ValueEntity value : mOrderList.Value) {
            if (value.Status == statusIndex) {
                mData.Value.add(value);
            }
        }
    }

    @Override
    public int getCount() {
        return mData != null && mData.Value != null ? mData.Value.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mData != null && mData.Value != null && mData.Value.size() != 0) ? mData.Value.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SalesDispatchBillInfoListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_sale_order, parent, false);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvOrderId = (TextView) convertView.findViewById(R.id.tvOrderId);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(item.ExTraderName);
        holder.tvOrderId.setText(item.Code);
        // Multiplying by 1000L keeps the arithmetic in long, so large BillDate values do not
        // overflow on the way to DateUtil.
        holder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        holder.tvPrice.setText(NumberUtil.formatDouble2String(item.Amount));

        // 设置点击事件，点击进入单据界面
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Index 0 opens the bill with intent_show_type 2 and type 1, and index 1 with show
                // type 3 and type 2. Any other index builds no intent, so the tap does nothing.
                switch (filterIndex) {
                    case 0:
                        intent = new Intent(mActivity, CreateSalesDispatchBillActivity.class);
                        intent.putExtra("intent_show_type", 2);
                        intent.putExtra("type", 1);
                        break;
                    case 1:
                        intent = new Intent(mActivity, CreateSalesDispatchBillActivity.class);
                        intent.putExtra("intent_show_type", 3);
                        intent.putExtra("type", 2);
                        break;
                }
                if (intent != null){
                    intent.putExtra("orderId", item.Id);
                    LogUtil.e("orderId", item.Id + "");
                    // Request code 10 is what the host activity receives in onActivityResult when
                    // the bill screen returns.
                    mActivity.startActivityForResult(intent, 10);
                }
            }
        });
        return convertView;
    }

    /**
     * Calling this rather than only changing the field keeps mData and the displayed rows in step
     * with the new filter.
     */
    public void setFilterIndex(int i) {
        filterIndex = i;
        filterData();
        this.notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvOrderId;
        TextView tvTime;
        TextView tvPrice;
    }
}
