// Stand-in for ScrollablePanel (com.kelin.scrollablepanel.library), written for this project: only what the app calls.
package com.kelin.scrollablepanel.library;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * ScrollablePanel 的数据源：一张 getRowCount() 行、getColumnCount() 列的表，
 * 每个格子按 (行, 列) 建 ViewHolder 并绑定。
 */
public abstract class PanelAdapter {

    public abstract int getRowCount();

    public abstract int getColumnCount();

    /** 格子的类型，传给 onCreateViewHolder；默认都是 0。 */
    public int getItemViewType(int row, int column) {
        return 0;
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int row, int column);

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
}
