/*
 * Callback for a clicked item of type T, with a separate follow-up call.
 */
package com.chen.treeview.listener;

public interface OnNodeItemClickListener<T> {
    void onItemClick(T t);
    void onPostItemClick();
}
