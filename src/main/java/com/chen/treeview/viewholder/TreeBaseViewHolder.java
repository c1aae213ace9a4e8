/*
 * Base holder whose helpers show or hide a check mark, set a row's text, and indent a row's view
 * by its tree level.
 */
package com.chen.treeview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * Common ViewHolder.
 */
public class TreeBaseViewHolder extends RecyclerView.ViewHolder {
    // View 左侧的距离
    private static final int LEVEL_MARGIN = 30;

    protected TreeBaseViewHolder(View view) {
        super(view);
    }

    /**
     * 设置是否选中
     *
     * @param ivCheckbox
     * @param isChecked
     */
    protected void setChecked(View ivCheckbox, boolean isChecked) {
        // GONE rather than INVISIBLE, so an unchecked box takes no space in the row.
        if (isChecked) {
            ivCheckbox.setVisibility(View.VISIBLE);
        } else {
            ivCheckbox.setVisibility(View.GONE);
        }
    }

    /**
     * 设置节点文本内容
     *
     * @param tvName
     * @param label
     */
    protected void setText(TextView tvName, String label) {
        tvName.setText(label);
    }

    /**
     * 设置节点显示层级
     *
     * @param view
     * @param level
     */
    protected void setLevelMargin(View view, int level) {
        // The cast needs the view to sit directly in a RecyclerView; level 2 gives a 60-pixel left
        // margin, and setting the params again triggers a new layout.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        params.leftMargin = level * LEVEL_MARGIN;
        view.setLayoutParams(params);
    }
}
