/*
 * Binds the Value list of a repository-list entity to a ListView, one row per warehouse. Each row
 * shows the name, code, type name and status name taken straight from the entity. Count and item
 * lookups treat a null entity or a null Value as empty. getView reads Value directly and relies on
 * the ListView only asking for positions below getCount.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;

/**
 * 仓库列表：显示仓库名称、编码、类型和状态。点击由 RepositoryManagementActivity 的 OnItemClickListener 处理。
 */
public class RepositoryListAdapter extends BaseAdapter {
    private final Context mContext;
    private final RepositoryListEntity mData;

    public RepositoryListAdapter(Context context, RepositoryListEntity data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        return (mData == null || mData.Value == null) ? 0 : mData.Value.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for empty data. Otherwise the position must lie within Value.
        return (mData == null || mData.Value == null || mData.Value.size() == 0) ? null : mData.Value.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes if the list is reordered or filtered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        RepositoryListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder viewHolder;
        // Inflates and caches the four text views only for a new row. A recycled row reads them
        // back from its tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_repository, viewGroup, false);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
            viewHolder.tvCode = (TextView) view.findViewById(R.id.tvCode);
            viewHolder.tvType = (TextView) view.findViewById(R.id.tvType);
            viewHolder.tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // All four texts are set on every bind, so a recycled row never keeps a previous
        // warehouse's values. A null field shows as blank text.
        viewHolder.tvName.setText(item.Name);
        viewHolder.tvCode.setText(item.Code);
        viewHolder.tvType.setText(item.TypeName);
        viewHolder.tvStatus.setText(item.StatusName);
        return view;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvCode;
        TextView tvType;
        TextView tvStatus;
    }
}
