/*
 * Binds sale detail rows from the Value list of the entity given at construction to a ListView.
 * getView fills in the product, bill code, trader and date, then a quantity line and the line
 * total. Numeric fields go through NumberUtil.formatDouble2String, and BillDate, which is in
 * seconds, is converted to milliseconds before DateUtil formats it. Count and item lookups treat a
 * null entity or a null Value as empty.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.SalesOutBillDetailsListEntity;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.NumberUtil;

/**
 * 销售报表明细：每行是已记账销售单的一条商品明细，显示商品、单号、客户、日期、数量、单价和金额。
 */
public class SaleReportAdapter extends BaseAdapter {
    private final Context mContext;
    private final SalesOutBillDetailsListEntity mData;

    public SaleReportAdapter(Context context, SalesOutBillDetailsListEntity data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        // A null entity or a null Value both count as empty.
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
        // Reads Value without a null check. This is safe only because getCount returns zero when
        // Value is null, so the ListView asks for no rows.
        SalesOutBillDetailsListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder viewHolder;
        // Views are inflated once per row and cached in the ViewHolder tag for recycling.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_sale_report, viewGroup, false);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
            viewHolder.tvCode = (TextView) view.findViewById(R.id.tvCode);
            viewHolder.tvTrader = (TextView) view.findViewById(R.id.tvTrader);
            viewHolder.tvTime = (TextView) view.findViewById(R.id.tvTime);
            viewHolder.tvQuantity = (TextView) view.findViewById(R.id.tvQuantity);
            viewHolder.tvTotal = (TextView) view.findViewById(R.id.tvTotal);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tvName.setText(item.ProductName);
        viewHolder.tvCode.setText(item.Code);
        viewHolder.tvTrader.setText(item.TraderName);
        // BillDate 是秒
        viewHolder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        // 数量、单位 × 实际单价
        viewHolder.tvQuantity.setText(NumberUtil.formatDouble2String(item.Quantity) + (item.UnitName == null ? "" : item.UnitName)
                + " × " + NumberUtil.formatDouble2String(item.ActualPrice));
        // TotalPrice is shown as given in the entity and is not recomputed here from quantity and
        // price.
        viewHolder.tvTotal.setText(NumberUtil.formatDouble2String(item.TotalPrice));
        return view;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvCode;
        TextView tvTrader;
        TextView tvTime;
        TextView tvQuantity;
        TextView tvTotal;
    }
}
