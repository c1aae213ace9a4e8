/*
 * Lists other stock-in bills, keeping the full list passed in and a filtered copy that the list
 * shows. setFilterIndex stores an index, filterData maps it to a bill status and rebuilds the
 * copy, and the list is then redrawn. Each row shows warehouse, code, bill date and amount.
 * Tapping a row opens the detail screen with the bill id, the stock type given at construction and
 * a show type chosen by the filter index, expecting a result under request code 10.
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
import com.valnevik.yifa.net.custom.entity.OtherInsListEntity;
import com.valnevik.yifa.ui.activity.OtherInsDetailActivity;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.NumberUtil;

import java.util.ArrayList;

public class OtherInstorageAdapter extends BaseAdapter {
    private final Activity mActivity;
    private OtherInsListEntity mData;
    /**
     * Source list for filterData; its Value list must be non-null because it is iterated without a
     * check.
     */
    private final OtherInsListEntity mOrderList;
    private int filterIndex;
    /**
     * Passed unchanged to the detail screen as "intent_content_type".
     */
    private final int stockType;

    public OtherInstorageAdapter(Activity activity, OtherInsListEntity orderList, int stockType) {
        mActivity = activity;
        mOrderList = orderList;
        this.stockType = stockType;
        mData = new OtherInsListEntity();
        mData.Value = new ArrayList<>();
        filterData();
    }


    public void filterData() {
        // Index 0 keeps bills with Status 1 and index 1 those with Status 2; any other index
        // leaves 0, so only bills with Status exactly 0 are kept.
        int status = 0;
        switch (filterIndex) {
            case 0:
                status = 1;
                break;
            case 1:
                status = 2;
                break;
        }
        // Clearing first means repeated filter passes never add a bill twice.
        mData.Value.clear();
        for (OtherInsListEntity.ValueEntity value : mOrderList.Value) {
            if (value.Status == status) {
                mData.Value.add(value);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OtherInsListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Reuses the sale-order row layout and fills only four of its fields.
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_sale_order, parent, false);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvOrderId = (TextView) convertView.findViewById(R.id.tvOrderId);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(item.WarehouseName);
        holder.tvOrderId.setText(item.Code);
        // BillDate is scaled from seconds to milliseconds; the long literal keeps the product in
        // long range.
        holder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        holder.tvPrice.setText(NumberUtil.formatDouble2String(item.Amount));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Index 0 sends show type 2 and index 1 show type 3; any other index builds no
                // intent, so the tap is ignored.
                switch (filterIndex) {
                    case 0:
                        intent = new Intent(mActivity,
                                OtherInsDetailActivity.class);
                        intent.putExtra("intent_show_type", 2);
                        break;
                    case 1:
                        intent = new Intent(mActivity,
                                OtherInsDetailActivity.class);
                        intent.putExtra("intent_show_type", 3);
                        break;
                }
                if (intent != null) {
                    intent.putExtra("instorageId", item.Id);
                    intent.putExtra("intent_content_type", stockType);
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
    }
}
