/*
 * Shows settlement methods from SettleMethodListEntity.Value, one row per entry with its name and,
 * for the default entry, a label. Row taps go to an optional OnItemClickListener. The entity
 * passed in must be non-null, because both getItemCount and binding dereference it.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.SettleMethodEntity;
import com.valnevik.yifa.net.custom.entity.SettleMethodListEntity;

public class SettleMethodRecycleViewAdapter extends RecyclerView.Adapter {

    private final Context mContext;

    private final SettleMethodListEntity mData;

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public SettleMethodRecycleViewAdapter(Context context, SettleMethodListEntity itemList) {
        mContext = context;
        mData = itemList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_settle_method_item, parent, false);
        SettleMethodRecycleViewHolder holder = new SettleMethodRecycleViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        SettleMethodRecycleViewHolder viewHolder = (SettleMethodRecycleViewHolder) holder;
        // Positions come from getItemCount, which returns 0 when Value is null, so Value is
        // non-null whenever a bind happens.
        SettleMethodEntity.ValueEntity item = mData.Value.get(position);
        viewHolder.tvName.setText(item.Name);

        // Only the default method gets the label text; this bind clears tvDefault for
        // other items.
        if (item.IsDefault) {
            viewHolder.tvDefault.setText(R.string.string_default);
        } else {
            viewHolder.tvDefault.setText("");
        }

        // The listener must be set before rows bind. Rows bound while it is null get no click
        // listener from this bind.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens rather than captured at bind, so
                    // it stays correct if the row has moved since.
                    mOnItemClickListener.onItemClick(v, holder.getLayoutPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData.Value == null ? 0 : mData.Value.size();
    }

    static class SettleMethodRecycleViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvDefault;

        public SettleMethodRecycleViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvDefault = (TextView) itemView.findViewById(R.id.tvDefault);
        }
    }
}
