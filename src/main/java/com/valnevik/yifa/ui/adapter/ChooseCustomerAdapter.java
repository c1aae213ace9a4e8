/*
 * Supplies an AdapterView with customers and suppliers from a CustomerListEntity, one row per
 * entry in its Value list. getView reuses rows through a ViewHolder stored as the view's tag. It
 * then sets the name, the full name and the balance, along with labels chosen by each entry's
 * Flag.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.CustomerListEntity;
import com.valnevik.yifa.util.NumberUtil;

public class ChooseCustomerAdapter extends BaseAdapter {

    private final Context mContext;
    private final CustomerListEntity mData;

    public ChooseCustomerAdapter(Context context, CustomerListEntity data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        // A null entity or a null Value list counts as empty. getView, which reads mData.Value
        // directly, is therefore reached only when both exist.
        return mData != null && mData.Value != null ? mData.Value.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty or missing list. For a non-empty list the position must be in
        // range.
        return mData != null && mData.Value != null && mData.Value.size() != 0 ? mData.Value.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        final CustomerListEntity.ValueEntity item = mData.Value.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_choose_customer, parent, false);
            holder.tvName = convertView.findViewById(R.id.tvName);
            holder.tvDesc = convertView.findViewById(R.id.tvDesc);
            holder.titleFullName = convertView.findViewById(R.id.titleFullName);
            holder.titleBalanceAmount = convertView.findViewById(R.id.titleBalanceAmount);
            holder.tvBalanceAmount = convertView.findViewById(R.id.tvBalanceAmount);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText(item.Name);
        // Flag 1 labels the row as a customer and Flag 2 as a supplier. Any other value leaves the
        // labels as the layout or the reused row had them.
        if (item.Flag == 1) {
            holder.titleFullName.setText(R.string.customer_name);
            holder.titleBalanceAmount.setText(R.string.customer_balance_amount);
        } else if (item.Flag == 2) {
            holder.titleFullName.setText(R.string.supplier_name);
            holder.titleBalanceAmount.setText(R.string.supplier_balance_amount);
        }
        // An exact zero balance shows the fixed text "￥0.00". Other amounts go through
        // NumberUtil.formatDouble2String.
        if (item.BalanceAmount == 0) {
            holder.tvBalanceAmount.setText("￥0.00");
        } else {
            holder.tvBalanceAmount.setText("￥" + NumberUtil.formatDouble2String(item.BalanceAmount));
        }
        // A null or empty FullName shows the nothing string instead.
        holder.tvDesc.setText(item.FullName != null && !item.FullName.equals("") ? item.FullName : mContext.getString(R.string.nothing));

        return convertView;
    }

    static class ViewHolder {
        TextView tvName, tvDesc, tvBalanceAmount, titleFullName, titleBalanceAmount;
    }
}
