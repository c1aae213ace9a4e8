/*
 * Renders inventory rows from the Value list of the entity given at construction. Each row shows
 * the name, a labelled code and spec, an optional warehouse line, the end quantity with its unit
 * and optional pack breakdown, and the end amount. Numbers go through
 * NumberUtil.formatDouble2String. Missing text fields pass through nonNull so that no label ends
 * in the word null.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.InventoryListEntity;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.StringUtil;

/**
 * 库存列表：每行一个商品（按仓库查询时是该仓库的一行），显示名称、编码、规格、仓库、期末数量和金额。
 * 调用者分页时往同一个 entity 的 Value 里追加，再调用 notifyDataSetChanged。
 */
public class InventoryAdapter extends BaseAdapter {
    private final Context mContext;
    private final InventoryListEntity mData;

    public InventoryAdapter(Context context, InventoryListEntity data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        // A null entity or a null Value both count as empty, so no rows are requested.
        return (mData == null || mData.Value == null) ? 0 : mData.Value.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for empty data. Otherwise the position must lie within Value.
        return (mData == null || mData.Value == null || mData.Value.size() == 0) ? null : mData.Value.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Reads Value without a null check. This relies on the ListView only asking for positions
        // below getCount, which is zero when Value is null.
        InventoryListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder viewHolder;
        // Views are inflated once per row and cached in the ViewHolder tag, then reused on
        // recycling.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_inventory, viewGroup, false);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
            viewHolder.tvCode = (TextView) view.findViewById(R.id.tvCode);
            viewHolder.tvSpec = (TextView) view.findViewById(R.id.tvSpec);
            viewHolder.tvWarehouse = (TextView) view.findViewById(R.id.tvWarehouse);
            viewHolder.tvQuantity = (TextView) view.findViewById(R.id.tvQuantity);
            viewHolder.tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tvName.setText(item.ProductName);
        viewHolder.tvCode.setText(mContext.getString(R.string.inventory_item_code) + nonNull(item.Code));
        viewHolder.tvSpec.setText(mContext.getString(R.string.inventory_item_spec) + nonNull(item.ProductPackSpec));
        // 汇总查询不分仓库，没有仓库名时隐藏这一行
        if (StringUtil.isEmpty(item.WarehouseName)) {
            // The other branch restores VISIBLE because rows are recycled. Without it, a row
            // hidden for a summary item would stay hidden for a later item that has a warehouse.
            viewHolder.tvWarehouse.setVisibility(View.GONE);
        } else {
            viewHolder.tvWarehouse.setVisibility(View.VISIBLE);
            viewHolder.tvWarehouse.setText(mContext.getString(R.string.inventory_item_warehouse) + item.WarehouseName);
        }
        // 期末数量和基本单位，有包装换算时跟在全角括号里
        String quantity = NumberUtil.formatDouble2String(item.EndQuantity) + nonNull(item.BasicUnitName);
        // For example, unit "pcs" and pack string "1 box" produce the formatted quantity followed
        // by "pcs（1 box）". A null or empty pack string leaves only the number and unit.
        if (!StringUtil.isEmpty(item.EndPackString)) {
            quantity += "（" + item.EndPackString + "）";
        }
        viewHolder.tvQuantity.setText(mContext.getString(R.string.inventory_item_quantity) + quantity);
        // The end amount is formatted the same way as the quantity and placed after its label.
        viewHolder.tvAmount.setText(mContext.getString(R.string.inventory_item_amount) + NumberUtil.formatDouble2String(item.EndAmount));
        return view;
    }

    /**
     * Turns null into an empty string so concatenation never prints "null".
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvCode;
        TextView tvSpec;
        TextView tvWarehouse;
        TextView tvQuantity;
        TextView tvAmount;
    }
}
