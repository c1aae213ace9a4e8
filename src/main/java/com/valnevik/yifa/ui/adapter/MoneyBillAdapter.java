/*
 * Shows the money bills whose status matches the selected tab, and opens MoneyBillDetailActivity
 * for a tapped row. It follows the same pattern as the in-storage list. filterData rebuilds mData
 * from the full list with an exact status match. The list view reads only mData. filterIndex picks
 * both the kept status and the show type sent with the tap.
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
import com.valnevik.yifa.net.custom.entity.MoneyBillInfoListEntity;
import com.valnevik.yifa.ui.activity.MoneyBillDetailActivity;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.NumberUtil;

import java.util.ArrayList;

public class MoneyBillAdapter extends BaseAdapter {

    private final MoneyBillInfoListEntity mOrderList;
    /**
     * Rows currently shown; it has its own list, so clear() never empties mOrderList.
     */
    private MoneyBillInfoListEntity mData;
    private final Activity mActivity;
    /**
     * Tab 0 keeps Status 1 and tab 1 keeps Status 2. Any other index leaves status at 0 and keeps
     * only entries with Status exactly 0.
     */
    private int filterIndex;

    public MoneyBillAdapter(Activity activity, MoneyBillInfoListEntity orderList) {
        mActivity = activity;
        mOrderList = orderList;
        mData = new MoneyBillInfoListEntity();
        mData.Value = new ArrayList<>();
        filterData();
    }

    public void filterData() {

        int status = 0;
        switch (filterIndex) {
            case 0:
                status = 1;
                break;
            case 1:
                status = 2;
                break;
        }
        mData.Value.clear();
        // The loop reads mOrderList.Value directly, so it must be non-null when the adapter is
        // built or refiltered.
        for (MoneyBillInfoListEntity.ValueEntity o : mOrderList.Value) {
            if (o.Status == status) {
                mData.Value.add(o);
            }
        }
    }


    @Override
    public int getCount() {
        return mData != null && mData.Value != null ? mData.Value.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list; otherwise the position goes straight to get().
        return mData != null && mData.Value != null ? mData.Value.size() == 0 ? null : mData.Value.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MoneyBillInfoListEntity.ValueEntity item = mData.Value.get(position);

        ViewHolder holder;

        // A new row caches its TextViews in a ViewHolder tag; a recycled row reads them back from
        // the tag.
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

        holder.tvName.setText(item.TraderName);
        holder.tvOrderId.setText(item.Code);
        // The 1000L factor makes the multiplication run in long arithmetic, so a large BillDate
        // cannot overflow int.
        holder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        holder.tvPrice.setText(NumberUtil.formatDouble2String(item.Amount));


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // filterIndex is read at tap time: tab 0 sends show type 2, tab 1 sends show type
                // 3, and any other index opens nothing.
                switch (filterIndex) {
                    case 0:
                        intent = new Intent(mActivity, MoneyBillDetailActivity.class);
                        intent.putExtra("intent_show_type", 2);
                        break;
                    case 1:
                        intent = new Intent(mActivity, MoneyBillDetailActivity.class);
                        intent.putExtra("intent_show_type", 3);
                        break;
                }
                if (intent != null) {
                    intent.putExtra("MoneyBillId", item.Id);
                    // Request code 10 returns the detail screen's result to the host activity's
                    // onActivityResult.
                    mActivity.startActivityForResult(intent, 10);
                }
            }
        });

        return convertView;
    }

    public void setFilterIndex(int index) {
        filterIndex = index;
        // Refilter before notifying, so the redraw sees the new mData count and rows.
        filterData();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvName, tvOrderId, tvTime, tvPrice;
    }
}
