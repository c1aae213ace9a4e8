/*
 * Feeds a ListView with bill rows from a list of CreateOrderEntity.ValueEntity, one row per
 * element, each inflated from the item_sale_order layout. getView reuses a recycled row through
 * the holder stored in its tag. It fills in the trader name, code, bill date and amount, plus a
 * print count whose color depends on whether it is above zero. The list is held by reference and
 * only read here.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.NumberUtil;

import java.util.List;

public class ScanCheckAdapter extends BaseAdapter
{
    private final Context mContext;
    private List<CreateOrderEntity.ValueEntity> mData;

    public ScanCheckAdapter(Context mContext, List<CreateOrderEntity.ValueEntity> mData)
    {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty. getItem and getView index the list directly, so the
        // ListView only calls them when it holds data.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CreateOrderEntity.ValueEntity item = mData.get(position);
        // The holder type is OrderListAdapter's, whose fields match the views looked up below; a
        // recycled row gets it back from its tag instead of repeating findViewById.
        OrderListAdapter.ViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder = new OrderListAdapter.ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_sale_order, parent, false);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvOrderId = (TextView) convertView.findViewById(R.id.tvOrderId);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            viewHolder.tvPrintedCount = (TextView) convertView.findViewById(R.id.tvPrintedCount);
            viewHolder.tvPrintedCountTitle = (TextView) convertView.findViewById(R.id.tvPrintedCountTitle);
            convertView.setTag(viewHolder);
        } else
        {
            viewHolder = (OrderListAdapter.ViewHolder) convertView.getTag();
        }
        // Both print-count views are made visible on every bind, whatever state the inflated or
        // recycled layout was left in.
        viewHolder.tvPrintedCount.setVisibility(View.VISIBLE);
        viewHolder.tvPrintedCountTitle.setVisibility(View.VISIBLE);
        // The color is set in both branches because a recycled row may still carry the other one:
        // a count of 0 uses the plain item color, and 1 or more uses green.
        if (item.PrintedCount > 0)
        {
            viewHolder.tvPrintedCount.setTextColor(mContext.getResources().getColor(R.color.main_green));
        } else
        {
            viewHolder.tvPrintedCount.setTextColor(mContext.getResources().getColor(R.color.text_item));
        }
        viewHolder.tvPrintedCount.setText(String.valueOf(item.PrintedCount));
        viewHolder.tvName.setText(item.TraderName);
        viewHolder.tvOrderId.setText(item.Code);
        // BillDate is converted to long before the multiplication, so the product is computed in
        // long arithmetic. For 1,600,000,000 seconds the result, 1,600,000,000,000 milliseconds,
        // is far beyond int range.
        viewHolder.tvTime.setText(DateUtil.getFormatDate(((long)item.BillDate) * 1000));
        viewHolder.tvPrice.setText(NumberUtil.formatDouble2String(item.Amount));
        return convertView;
    }

    static class ViewHolder
    {
        TextView tvName;
        TextView tvOrderId;
        TextView tvTime;
        TextView tvPrice;
        TextView tvPrintedCount;
        TextView tvPrintedCountTitle;
    }
}
