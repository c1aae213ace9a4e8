package com.chen.treeview.listener;

import com.chen.treeview.model.Node;

/**
 * The listener to listen node switch event.
 */
public interface OnNodeSwitchListener {
    void onExpand(Node node, int position);

    void onShrink(Node node, int position);
}
