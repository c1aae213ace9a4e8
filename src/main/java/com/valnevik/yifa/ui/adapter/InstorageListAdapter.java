/*
 * Shows the subset of an in-storage record list whose status matches the selected tab, and opens a
 * detail screen when a row is tapped. The constructor and setFilterIndex both run filterData,
 * which clears mData and refills it from the full list. The list view then reads only mData
 * through getCount, getItem and getView. filterIndex is the shared state: it picks which status is
 * kept, and when a row is tapped it also picks the extras sent to InstorageDetailActivity.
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
import com.valnevik.yifa.net.custom.entity.InstorageListEntity;
import com.valnevik.yifa.ui.activity.InstorageDetailActivity;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.NumberUtil;

import java.util.ArrayList;

public class InstorageListAdapter extends BaseAdapter {

    /**
     * Full unfiltered list as given to the constructor; it is only read, and every refilter
     * rebuilds mData from its Value list.
     */
    private final InstorageListEntity mOrderList;
    /**
     * Rows currently shown; getCount, getItem and getView read only this list, never mOrderList.
     */
    private InstorageListEntity mData;
    private final Activity mActivity;
    /**
     * Selected tab, 0 to 3; it starts at 0, so the constructor's filterData call first shows
     * entries with Status 1.
     */
    private int filterIndex;

    public InstorageListAdapter(Activity activity, InstorageListEntity orderList) {
        mActivity = activity;
        mOrderList = orderList;
        // mData gets its own empty list, so clear() in filterData never empties the source list.
        mData = new InstorageListEntity();
        mData.Value = new ArrayList<>();
        filterData();
    }

    public void filterData() {

        // An index outside 0 to 3 leaves status at 0, so only entries whose Status is exactly 0
        // are kept.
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
        // The loop reads mOrderList.Value directly, so it must be non-null whenever the adapter is
        // built or refiltered.
        for (InstorageListEntity.ValueEntity o : mOrderList.Value) {
            // status 32 is a flag bit and may be combined with other states
            if (status == 32) {
                // Example: an entry with Status 33 (1 plus 32) passes this test under tab 3, but
                // under tab 0 it fails the exact match against 1.
                if ((o.Status & 32) == 32) {
                    mData.Value.add(o);
                }
            } else {
                if (o.Status == status) {
                    mData.Value.add(o);
                }
            }

        }
    }


    @Override
    public int getCount() {
        return mData != null && mData.Value != null ? mData.Value.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is empty; otherwise the position is passed straight to get().
        return mData != null && mData.Value != null ? mData.Value.size() == 0 ? null : mData.Value.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final InstorageListEntity.ValueEntity item = mData.Value.get(position);

        ViewHolder holder;

        // A new row stores its four TextViews in a ViewHolder tag, so a recycled row skips the
        // findViewById lookups.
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
        // Multiplying by 1000L makes the product a long, e.g. 1,600,000,000 becomes
        // 1,600,000,000,000, a value beyond the int range.
        holder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        holder.tvPrice.setText(NumberUtil.formatDouble2String(item.Amount));


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // filterIndex is read when the row is tapped, not when it was bound. Tab 3 sends
                // hideButton instead of intent_show_type, and any other index starts nothing.
                switch (filterIndex) {
                    case 0:
                        intent = new Intent(mActivity, InstorageDetailActivity.class);
                        intent.putExtra("intent_show_type", 1);
                        break;
                    case 1:
                        intent = new Intent(mActivity, InstorageDetailActivity.class);
                        intent.putExtra("intent_show_type", 2);
                        break;
                    case 2:
                        intent = new Intent(mActivity, InstorageDetailActivity.class);
                        intent.putExtra("intent_show_type", 3);
                        break;
                    case 3:
                        intent = new Intent(mActivity, InstorageDetailActivity.class);
                        intent.putExtra("hideButton", true);
                        break;
                }
                if (intent != null) {
                    intent.putExtra("instorageId", item.Id);
                    // Request code 10 brings the result back to the host activity's
                    // onActivityResult.
                    mActivity.startActivityForResult(intent, 10);
                }
            }
        });

        return convertView;
    }

    public void setFilterIndex(int index) {
        filterIndex = index;
        // Refilter before notifying, so the list view reads the new count and rows from mData.
        filterData();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvName, tvOrderId, tvTime, tvPrice;
    }
}
