/*
 * Shows a list of ValueEntity entries in a RecyclerView, one CustomItem row per entry, titled with
 * its Name. The caller passes the list and context to the constructor. onCreateViewHolder inflates
 * item_accsubject_list and onBindViewHolder fills in the title. Clicks go to an optional
 * OnItemClickListener together with the row's current layout position.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.AccSubjectListEntity;
import com.valnevik.yifa.view.CustomItem;

import java.util.List;

public class AccSubjectListAdapter extends RecyclerView.Adapter {
    private List<AccSubjectListEntity.ValueEntity> mAccSubjectListEntityList;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;


    public AccSubjectListAdapter(List<AccSubjectListEntity.ValueEntity> accSubjectListEntityList, Context context) {
        mAccSubjectListEntityList = accSubjectListEntityList;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AccSubjectListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_accsubject_list, parent, false));
    }

    /**
     * This takes effect only for rows bound after the call, because the click handler is attached
     * in onBindViewHolder.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        AccSubjectListViewHolder viewHolder = (AccSubjectListViewHolder) holder;

        AccSubjectListEntity.ValueEntity item = mAccSubjectListEntityList.get(position);

        viewHolder.ciAccSubject.setTitle(item.Name);

        // With no listener set, no click handler is attached here. The position is read with
        // getLayoutPosition when the click happens rather than taken from position, so it matches
        // the row as currently laid out.
        if (mOnItemClickListener != null)
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return mAccSubjectListEntityList == null ? 0 : mAccSubjectListEntityList.size();
    }

    static class AccSubjectListViewHolder extends RecyclerView.ViewHolder {
        CustomItem ciAccSubject;

        public AccSubjectListViewHolder(View itemView) {
            super(itemView);
            ciAccSubject = itemView.findViewById(R.id.ciAccSubject);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
