/*
 * Binds the Value list of a check-list entity to a ListView and makes each row open that bill for
 * editing. getView fills the code, status, warehouse, employee and a formatted date. It then
 * attaches a click listener that starts CreateCheckBillActivity for a result, passing the row's Id
 * under the "id" extra. Because the launch goes through the stored activity, the result comes back
 * to that activity's onActivityResult under REQUEST_CREATE_CHECK.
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
import com.valnevik.yifa.net.custom.entity.CheckListEntity;
import com.valnevik.yifa.ui.activity.CheckListActivity;
import com.valnevik.yifa.ui.activity.CreateCheckBillActivity;
import com.valnevik.yifa.util.DateUtil;

/**
 * 盘点单列表：显示单号、状态、仓库、业务员和单据日期；点一行用 "id" 打开 CreateCheckBillActivity，
 * 请求码是 CheckListActivity.REQUEST_CREATE_CHECK，单据有改动时列表页据此刷新。
 */
public class CheckListAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final CheckListEntity mData;

    public CheckListAdapter(Activity activity, CheckListEntity data) {
        this.mActivity = activity;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final so the anonymous click listener below can capture this row's item.
        final CheckListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder holder;
        // A fresh row inflates the layout and caches its five text views in a ViewHolder tag. A
        // recycled row reads them back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_check_list, parent, false);
            holder.tvCode = (TextView) convertView.findViewById(R.id.tvCode);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            holder.tvWarehouse = (TextView) convertView.findViewById(R.id.tvWarehouse);
            holder.tvEmployee = (TextView) convertView.findViewById(R.id.tvEmployee);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvCode.setText(item.Code);
        holder.tvStatus.setText(item.StatusName);
        // A label resource is followed by the name. A null name would otherwise be concatenated as
        // the text "null", so it is replaced with an empty string.
        holder.tvWarehouse.setText(mActivity.getString(R.string.check_list_item_warehouse) + (item.WarehouseName == null ? "" : item.WarehouseName));
        holder.tvEmployee.setText(mActivity.getString(R.string.check_list_item_employee) + (item.EmployeeName == null ? "" : item.EmployeeName));
        // BillDate 是秒
        holder.tvTime.setText(DateUtil.getFormatDate(item.BillDate * 1000L));
        // A new listener is set on every bind, replacing the one from the row's previous position.
        // A recycled row therefore always opens the bill it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CreateCheckBillActivity.class);
                intent.putExtra("id", item.Id);
                mActivity.startActivityForResult(intent, CheckListActivity.REQUEST_CREATE_CHECK);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView tvCode;
        TextView tvStatus;
        TextView tvWarehouse;
        TextView tvEmployee;
        TextView tvTime;
    }
}
