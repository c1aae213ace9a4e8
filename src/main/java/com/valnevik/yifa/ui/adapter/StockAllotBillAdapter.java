/*
 * Shows stock allot bills from the list passed in, filtered by status according to a category
 * index. Index 0 keeps Status 1, index 1 keeps Status 2, and any other index keeps Status 0.
 * mOrderList keeps the full list while filterData clears and refills mData.Value, and
 * setFilterIndex refilters and refreshes the list. Tapping a row opens
 * CreateStockAllotBillActivity for a result, passing a type derived from the same index and the
 * bill Id.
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
import com.valnevik.yifa.net.custom.entity.StockAllotBillInfoListEntity;
import com.valnevik.yifa.ui.activity.CreateStockAllotBillActivity;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;

import java.util.ArrayList;

public class StockAllotBillAdapter extends BaseAdapter {
    private final Activity mActivity;

    /**
     * Holds the filtered bills. The same list object is reused across filters; only its contents
     * change.
     */
    private StockAllotBillInfoListEntity mData;

    private final StockAllotBillInfoListEntity mOrderList;

    //调拨单分类
    private int filterIndex;

    /**
     * filterIndex is still 0 here, so the first list shows the Status 1 bills. orderList and its
     * Value must be non-null for filterData.
     */
    public StockAllotBillAdapter(Activity activity, StockAllotBillInfoListEntity orderList) {
        mActivity = activity;
        mOrderList = orderList;
        mData = new StockAllotBillInfoListEntity();
        mData.Value = new ArrayList<>();
        filterData();
    }

    public void filterData() {
        // Stays 0 for any index other than 0 or 1, so those indexes select Status 0 bills.
        int status = 0;
        mData.Value.clear();
        switch (filterIndex) {
            case 0:
                status = 1;
                break;
            case 1:
                status = 2;
                break;

        }
        // Keeps the source order and any duplicates; the entries are shared with mOrderList, not
        // copied.
        for (StockAllotBillInfoListEntity.ValueEntity value : mOrderList.Value) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final StockAllotBillInfoListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_stock_allotbill_order, parent, false);
            viewHolder.tvTotalPrice = (TextView) convertView.findViewById(R.id.tvTotalPrice);
            viewHolder.tvOrderId = (TextView) convertView.findViewById(R.id.tvOrderId);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            viewHolder.tvOutWarehouse = (TextView) convertView.findViewById(R.id.tvOutWarehouse);
            viewHolder.tvInWarehouse = (TextView) convertView.findViewById(R.id.tvInWarehouse);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvOutWarehouse.setText(item.OutWarehouseName);
        viewHolder.tvInWarehouse.setText(item.InWarehouseName);
        viewHolder.tvOrderId.setText(item.Code);
        // The 1000L keeps the multiplication in long arithmetic, so a value like 1500000000
        // becomes 1500000000000 without int overflow.
        viewHolder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        viewHolder.tvTotalPrice.setText(NumberUtil.formatDouble2String(item.TotalPrice));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = null;
                // Reads filterIndex at click time. Index 0 opens with type 1 and index 1 with type
                // 2; for any other index no activity is started.
                switch (filterIndex) {
                    case 0:
                        i = new Intent(mActivity, CreateStockAllotBillActivity.class);
                        i.putExtra("type", 1);
                        break;
                    case 1:
                        i = new Intent(mActivity, CreateStockAllotBillActivity.class);
                        i.putExtra("type", 2);
                        break;

                }
                if (i != null) {
                    i.putExtra("orderId", item.Id);
                    LogUtil.e("orderId", item.Id + "");
                    // The caller's onActivityResult sees request code 10 for this screen's result.
                    mActivity.startActivityForResult(i, 10);
                }
            }
        });
        return convertView;
    }

    /**
     * For example, setFilterIndex(1) keeps only the Status 2 bills and redraws; those rows then
     * open with type 2.
     */
    public void setFilterIndex(int index) {
        filterIndex = index;
        filterData();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvOrderId;
        TextView tvTime;
        TextView tvOutWarehouse;
        TextView tvInWarehouse;
        TextView tvTotalPrice;
    }
}
