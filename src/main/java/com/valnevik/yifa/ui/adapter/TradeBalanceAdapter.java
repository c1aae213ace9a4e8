/*
 * Binds trade balance rows from the Value list of the entity given at construction to a ListView.
 * Each row shows the trader name, trader type name and month name as given. It also shows the end
 * receivable and end payable amounts, each prefixed by a string-resource label and formatted by
 * NumberUtil.formatDouble2String. Count and item lookups treat a null entity or a null Value as
 * empty.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.TradeBalanceListEntity;
import com.valnevik.yifa.util.NumberUtil;

/**
 * 往来账户余额表：每行一个往来单位（客户或供应商）在一个会计月末的应收、应付余额。
 */
public class TradeBalanceAdapter extends BaseAdapter {
    private final Context mContext;
    private final TradeBalanceListEntity mData;

    public TradeBalanceAdapter(Context context, TradeBalanceListEntity data) {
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
        // Reads Value directly and relies on getCount having been zero whenever Value is null.
        TradeBalanceListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder viewHolder;
        // Inflates and caches the five text views only for a new row. A recycled row gets them
        // from its tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_trade_balance, viewGroup, false);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
            viewHolder.tvType = (TextView) view.findViewById(R.id.tvType);
            viewHolder.tvMonth = (TextView) view.findViewById(R.id.tvMonth);
            viewHolder.tvReceivable = (TextView) view.findViewById(R.id.tvReceivable);
            viewHolder.tvPayable = (TextView) view.findViewById(R.id.tvPayable);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The three descriptive texts are set straight from the entity without labels. Only the
        // two amount lines get a label prefix.
        viewHolder.tvName.setText(item.TraderName);
        viewHolder.tvType.setText(item.TraderTypeName);
        viewHolder.tvMonth.setText(item.AccMonthName);
        // The label and the formatted amount are joined with no separator, so any colon or space
        // must come from the label resource itself.
        viewHolder.tvReceivable.setText(mContext.getString(R.string.trade_balance_item_receivable) + NumberUtil.formatDouble2String(item.EndReceivableAmount));
        viewHolder.tvPayable.setText(mContext.getString(R.string.trade_balance_item_payable) + NumberUtil.formatDouble2String(item.EndPayableAmount));
        return view;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvType;
        TextView tvMonth;
        TextView tvReceivable;
        TextView tvPayable;
    }
}
