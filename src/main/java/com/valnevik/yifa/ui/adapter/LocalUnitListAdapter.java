/*
 * Binds a list of UnitModel rows to a RecyclerView. Each row shows the unit name and a selected
 * mark, inside a SlidingMenu with top, edit and delete buttons. Button taps and content taps are
 * passed to an external OnClickListener together with the row position. The adapter holds a
 * reference to one open menu: outside code registers it through holdOpenMenu, and each button tap
 * closes that menu before the callback runs.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.database.model.UnitModel;
import com.valnevik.yifa.view.SlidingMenu;

import java.util.List;

public class LocalUnitListAdapter extends RecyclerView.Adapter {

    private List<UnitModel> localUnitList;
    private Context mContext;

    private OnClickListener mOnClickListener;

    /**
     * Menu last registered as open; closeOpenMenu closes it and drops the reference.
     */
    private SlidingMenu mOpenMenu;
    /**
     * Only stored and returned by the getter and setter; nothing else in the adapter reads it.
     */
    private SlidingMenu mScrollingMenu;

    public SlidingMenu getScrollingMenu() {
        return mScrollingMenu;
    }

    public void setScrollingMenu(SlidingMenu scrollingMenu) {
        mScrollingMenu = scrollingMenu;
    }

    public void holdOpenMenu(SlidingMenu menu) {
        mOpenMenu = menu;
    }

    public void closeOpenMenu() {
        // If the held menu is already closed, the reference stays until holdOpenMenu replaces it.
        if (mOpenMenu != null && mOpenMenu.isOpen()) {
            mOpenMenu.closeMenu();
            mOpenMenu = null;
        }
    }

    public LocalUnitListAdapter(Context context, List<UnitModel> localUnitList) {
        this.localUnitList = localUnitList;
        this.mContext = context;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row inflates the same layout.
        LocalUnitListViewHolder holder = new LocalUnitListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_local_unit_list, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final LocalUnitListViewHolder viewHolder = (LocalUnitListViewHolder) holder;
        final UnitModel unitModel = localUnitList.get(position);

        viewHolder.tvUnitName.setText(unitModel.Name);
        // Both branches set visibility because a recycled holder keeps the state left by the unit
        // it showed before.
        if (unitModel.isSelected == 1) {
            viewHolder.ivSelected.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivSelected.setVisibility(View.GONE);
        }

        viewHolder.menuTextTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before the listener check, so the row slides shut even when
                // no listener is set.
                closeOpenMenu();
                if (mOnClickListener != null) {
                    mOnClickListener.onMenuTopClick(position);
                }
            }
        });

        viewHolder.menuTextEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOpenMenu();
                if (mOnClickListener != null) {
                    mOnClickListener.onMenuEditClick(position);
                }
            }
        });

        viewHolder.menuTextDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOpenMenu();
                if (mOnClickListener != null) {
                    mOnClickListener.onMenuDeleteClick(position);
                }
            }
        });

        // Content taps arrive through the SlidingMenu's own callback and, unlike the three
        // buttons, do not close the open menu here.
        viewHolder.slidingMenu.setCustomOnClickListener(new SlidingMenu.CustomOnClickListener() {
            @Override
            public void onClick() {
                if (mOnClickListener != null) {
                    mOnClickListener.onContentClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return localUnitList == null ? 0 : localUnitList.size();
    }


    /**
     * Swaps the list without notifying; the caller must call a notify method afterwards for the
     * RecyclerView to redraw.
     */
    public void setItems(List<UnitModel> items) {
        localUnitList = items;
    }

    static class LocalUnitListViewHolder extends RecyclerView.ViewHolder {

        TextView tvUnitName;
        ImageView ivSelected;
        SlidingMenu slidingMenu;
        TextView menuTextDelete, menuTextEdit, menuTextTop;

        public LocalUnitListViewHolder(View itemView) {
            super(itemView);

            tvUnitName = (TextView) itemView.findViewById(R.id.tvUnitName);
            ivSelected = (ImageView) itemView.findViewById(R.id.ivSelected);

            slidingMenu = (SlidingMenu) itemView.findViewById(R.id.slidingMenu);
            menuTextDelete = (TextView) itemView.findViewById(R.id.menuTextDelete);
            menuTextEdit = (TextView) itemView.findViewById(R.id.menuTextEdit);
            menuTextTop = (TextView) itemView.findViewById(R.id.menuTextTop);

        }
    }

    /**
     * Each callback receives the position the row had when it was bound.
     */
    public interface OnClickListener {
        void onContentClick(int position);
        void onMenuTopClick(int position);
        void onMenuEditClick(int position);
        void onMenuDeleteClick(int position);
    }
}
