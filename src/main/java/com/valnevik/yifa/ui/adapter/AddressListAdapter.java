/*
 * Adapts a caller-owned list of delivery address entities to a ListView, one row per entry, and
 * shows only each entry's Address text. The constructor stores the caller's list reference itself,
 * so adds, removes and edits made through that reference appear once the caller refreshes the
 * view.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.TradeDeliveryAddressEntity;

import java.util.List;

/**
 * 往来单位的收货地址列表，每行一个地址。列表由 EditAddressActivity 直接增删改后调用 notifyDataSetChanged。
 */
public class AddressListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<TradeDeliveryAddressEntity> mData;

    public AddressListAdapter(Context context, List<TradeDeliveryAddressEntity> data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView never asks getView for a row.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list. Otherwise the position must be below getCount,
        // because List.get throws out of range.
        return (mData == null || mData.size() == 0) ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TradeDeliveryAddressEntity item = mData.get(position);
        ViewHolder viewHolder;
        // A row view is inflated only when none is offered for reuse. Its ViewHolder is stored in
        // the tag so recycled rows skip findViewById.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_address, viewGroup, false);
            viewHolder.tvAddress = (TextView) view.findViewById(R.id.tvAddress);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tvAddress.setText(item.Address);
        return view;
    }

    static class ViewHolder {
        TextView tvAddress;
    }
}
