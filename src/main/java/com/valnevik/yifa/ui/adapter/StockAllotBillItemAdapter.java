/*
 * Lists the items of one stock allot bill with product name, pack spec, pack string and total
 * price. Row views are reused through holders stored as the view tag.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.StockAllotBillEntity;

@Deprecated
public class StockAllotBillItemAdapter extends BaseAdapter {
    private final Context mContext;

    private final StockAllotBillEntity.ValueEntity mData;

    public StockAllotBillItemAdapter(Context context, StockAllotBillEntity.ValueEntity itemList) {
        mContext = context;
        mData = itemList;
    }

    @Override
    public int getCount() {
        // Zero rows when either the bill or its item list is null.
        return mData == null || mData.StockAllotBillItemList == null ? 0 : mData.StockAllotBillItemList.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this expects mData and its item list to be non-null; it returns null
        // only when the list is empty.
        return mData.StockAllotBillItemList.size() == 0 ? null : mData.StockAllotBillItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity item = mData.StockAllotBillItemList.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_stock_allot_bill_item, parent, false);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvPackSpec = (TextView) convertView.findViewById(R.id.tvPackSpec);
            viewHolder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
            viewHolder.tvTotalPrice = (TextView) convertView.findViewById(R.id.tvTotalPrice);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(item.ProductName);
        // Null pack spec and pack string are shown as empty text, not as "null".
        viewHolder.tvPackSpec.setText(item.PackSpec == null ? "" : item.PackSpec);
        viewHolder.tvCount.setText(item.PackString == null ? "" : item.PackString);
        // The price goes through String.valueOf with no NumberUtil formatting, so it appears in
        // Java's default text form.
        viewHolder.tvTotalPrice.setText(String.valueOf((item.TotalPrice)));
        return convertView;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvPackSpec;
        TextView tvCount;
        TextView tvTotalPrice;
    }
}
