package com.chen.treeview.listener;

import com.chen.treeview.model.Node;

/**
 * The listener to listen node check event.
 */
public interface OnNodeCheckListener {
    void onCheck(boolean isChecked, int position, Node node);
}
