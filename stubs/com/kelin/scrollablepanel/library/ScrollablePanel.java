// Stand-in for ScrollablePanel (com.kelin.scrollablepanel.library), written for this project: only what the app calls.
package com.kelin.scrollablepanel.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 可上下、左右滚动的表格：每行是一个横向 LinearLayout，格子由 PanelAdapter 创建并绑定。
 * 行列数和格子类型不变时 notifyDataSetChanged 只重新绑定已有格子，否则整张表重建。
 * 没有表头冻结。
 */
public class ScrollablePanel extends FrameLayout {

    private final LinearLayout table;
    private PanelAdapter panelAdapter;
    private RecyclerView.ViewHolder[][] holders = new RecyclerView.ViewHolder[0][0];
    private int[][] viewTypes = new int[0][0];

    public ScrollablePanel(Context context) {
        this(context, null);
    }

    public ScrollablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScrollView vertical = new ScrollView(context);
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);
        horizontal.addView(table, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        vertical.addView(horizontal, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(vertical, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPanelAdapter(PanelAdapter panelAdapter) {
        this.panelAdapter = panelAdapter;
        rebuild();
    }

    public void notifyDataSetChanged() {
        if (panelAdapter == null) {
            return;
        }
        int rows = panelAdapter.getRowCount();
        int columns = panelAdapter.getColumnCount();
        if (rows != holders.length || (rows > 0 && columns != holders[0].length)) {
            rebuild();
            return;
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (panelAdapter.getItemViewType(row, column) != viewTypes[row][column]) {
                    rebuild();
                    return;
                }
            }
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                panelAdapter.onBindViewHolder(holders[row][column], row, column);
            }
        }
    }

    /**
     * Every cell is created and bound up front, with no view recycling, unlike the library, which
     * lays out rows and columns with RecyclerViews that create only the cells on screen.
     */
    private void rebuild() {
        table.removeAllViews();
        if (panelAdapter == null) {
            holders = new RecyclerView.ViewHolder[0][0];
            viewTypes = new int[0][0];
            return;
        }
        int rows = panelAdapter.getRowCount();
        int columns = panelAdapter.getColumnCount();
        holders = new RecyclerView.ViewHolder[rows][columns];
        viewTypes = new int[rows][columns];
        for (int row = 0; row < rows; row++) {
            LinearLayout line = new LinearLayout(getContext());
            line.setOrientation(LinearLayout.HORIZONTAL);
            table.addView(line);
            for (int column = 0; column < columns; column++) {
                int viewType = panelAdapter.getItemViewType(row, column);
                RecyclerView.ViewHolder holder = panelAdapter.onCreateViewHolder(line, viewType);
                panelAdapter.onBindViewHolder(holder, row, column);
                line.addView(holder.itemView);
                holders[row][column] = holder;
                viewTypes[row][column] = viewType;
            }
        }
    }
}
