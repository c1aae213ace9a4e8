/*
 * Lists sales out bills for picking one: each row shows trader, code, date, department and
 * employee. A tap hands the bill's Id back to the calling screen as the activity result and closes
 * this activity. The adapter keeps the entity it was given by reference, so changes to its Value
 * list appear after notifyDataSetChanged.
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
import com.valnevik.yifa.net.custom.entity.SelectSalesOutBillListEntity;
import com.valnevik.yifa.ui.activity.CreateSalesDispatchBillActivity;
import com.valnevik.yifa.util.DateUtil;

public class SelectSalesOutBillListAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final SelectSalesOutBillListEntity mData;

    public SelectSalesOutBillListAdapter(Activity activity, SelectSalesOutBillListEntity orderList) {
        mActivity = activity;
        mData = orderList;
    }

    @Override
    public int getCount() {
        return mData != null && mData.Value != null ? mData.Value.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there is no entity, no list or an empty list; otherwise the entry at
        // position.
        return mData == null || mData.Value == null || mData.Value.size() == 0 ? null : mData.Value.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No null check here because getCount returns 0 whenever mData or its Value is null, and
        // the list then never asks for a view.
        final SelectSalesOutBillListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_select_out_bill_list, parent, false);
            viewHolder.tvTraderName = (TextView) convertView.findViewById(R.id.tvTraderName);
            viewHolder.tvBillCode = (TextView) convertView.findViewById(R.id.tvBillCode);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            viewHolder.tvDepartment = (TextView) convertView.findViewById(R.id.tvDepartment);
            viewHolder.tvAgent = (TextView) convertView.findViewById(R.id.tvAgent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvTraderName.setText(item.TraderName == null ? "" : item.TraderName);
        viewHolder.tvBillCode.setText(item.Code);
        // The 1000L keeps the multiplication in long arithmetic, so a value like 1500000000
        // becomes 1500000000000 without int overflow.
        viewHolder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        viewHolder.tvDepartment.setText(item.DepartmentName);
        viewHolder.tvAgent.setText(item.EmployeeName == null ? "" : item.EmployeeName);

        // The listener is replaced on every bind, so a recycled row always returns the item it now
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CreateSalesDispatchBillActivity.class);
                intent.putExtra("intent_show_type", 1);
                intent.putExtra("type", 1);
                intent.putExtra("BillId", item.Id);
                // The intent names CreateSalesDispatchBillActivity but is only delivered as this
                // activity's result; the caller reads BillId and the two type extras from it.
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView tvTraderName;
        TextView tvBillCode;
        TextView tvTime;
        TextView tvDepartment;
        TextView tvAgent;
    }
}
