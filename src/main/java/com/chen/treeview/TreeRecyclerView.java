/*
 * Shows a tree of caller data in a RecyclerView by turning each data object into a Node through
 * reflection on its @NodeName and @NodeChild fields, keeping the whole tree in mRoots and only the
 * rows on screen in mVisibleNodes. The adapter reads mVisibleNodes alone, and each row holder
 * sends arrow clicks to mSwitchListener and row clicks to mCheckListener. Those listeners change
 * mVisibleNodes or the checked flags, then notify the adapter. setData must run first: until then
 * both lists are empty and nothing shows.
 */
package com.chen.treeview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chen.treeview.listener.OnNodeCheckListener;
import com.chen.treeview.listener.OnNodeSwitchListener;
import com.chen.treeview.model.Node;
import com.chen.treeview.model.NodeChild;
import com.chen.treeview.model.NodeName;
import com.chen.treeview.viewholder.TreeBaseViewHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 按层级显示一棵树的 RecyclerView。setData 传入根节点数据，数据类用 @NodeName 标出显示名、
 * 用 @NodeChild 标出子列表（List）。开始时只显示根节点；点节点左边的箭头展开或收起它的子节点，
 * 点一行选中或取消选中它；getSelectedItems 取回选中的数据。
 */
public class TreeRecyclerView extends RecyclerView {

    /**
     * setData 的选择方式：单选，选中一个时其余的都取消。其他值为多选。
     */
    public static final int MODE_SINGLE_SELECT = 1;

    /**
     * The two view types keep leaf rows and node rows in separate holder pools, so a recycled leaf
     * holder never carries an arrow click listener left from a node row.
     */
    private static final int TYPE_NODE = 0;
    private static final int TYPE_LEAF = 1;

    /**
     * mRoots holds every node, hidden ones included. mVisibleNodes is the pre-order flattening of
     * the expanded part of that tree, so each expanded node is directly followed by its visible
     * descendants, and any level higher than a row's level belongs to that row's subtree.
     */
    private final List<Node> mRoots = new ArrayList<>();
    private final List<Node> mVisibleNodes = new ArrayList<>();
    private final TreeAdapter mAdapter = new TreeAdapter();
    /**
     * Applies until setData replaces it.
     */
    private int mSelectMode = MODE_SINGLE_SELECT;

    /**
     * Expanding inserts only the direct children. This is correct because a node that is not
     * visible always has expanded false: nodes start collapsed, and onShrink collapses every
     * descendant it hides.
     */
    private final OnNodeSwitchListener mSwitchListener = new OnNodeSwitchListener() {
        @Override
        public void onExpand(Node node, int position) {
            node.setExpanded(true);
            mVisibleNodes.addAll(position + 1, node.getChildren());
            // Rebinds the expanded row so its arrow rotation follows the new expanded flag.
            mAdapter.notifyItemChanged(position);
            mAdapter.notifyItemRangeInserted(position + 1, node.getChildren().size());
        }

        @Override
        public void onShrink(Node node, int position) {
            node.setExpanded(false);
            // 去掉紧跟其后、层级更深的所有可见子孙，并把它们也收起
            int count = 0;
            // For visible rows A(0), B(1), C(2), D(1), E(0), shrinking A at position 0 removes B,
            // C and D and stops at E, so count is 3. Shrinking B at 1 removes only C and stops at
            // its sibling D.
            while (position + 1 < mVisibleNodes.size()
                    && mVisibleNodes.get(position + 1).getLevel() > node.getLevel()) {
                mVisibleNodes.remove(position + 1).setExpanded(false);
                count++;
            }
            mAdapter.notifyItemChanged(position);
            mAdapter.notifyItemRangeRemoved(position + 1, count);
        }
    };

    private final OnNodeCheckListener mCheckListener = new OnNodeCheckListener() {
        @Override
        public void onCheck(boolean isChecked, int position, Node node) {
            // In single mode, checking walks the whole tree, hidden nodes included, so only one
            // node is checked anywhere. Unchecking skips the walk.
            if (isChecked && mSelectMode == MODE_SINGLE_SELECT) {
                uncheckAll(mRoots);
            }
            node.setChecked(isChecked);
            // A full refresh is needed because single mode may have cleared a checkbox on any
            // visible row.
            mAdapter.notifyDataSetChanged();
        }
    };

    public TreeRecyclerView(Context context) {
        this(context, null);
    }

    public TreeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TreeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A vertical linear layout gives one row per visible node, in the order of mVisibleNodes.
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(mAdapter);
    }

    /**
     * 显示一棵新树，原来的节点和选中状态都丢掉。data 为 null 时清空。
     *
     * @param data       根节点数据
     * @param selectMode MODE_SINGLE_SELECT 为单选，其他值为多选
     */
    public <T> void setData(List<T> data, int selectMode) {
        // The whole tree is built here in one pass. Every node starts collapsed and unchecked, and
        // only the roots become visible.
        mSelectMode = selectMode;
        mRoots.clear();
        mVisibleNodes.clear();
        if (data != null) {
            for (T item : data) {
                mRoots.add(toNode(item, 0));
            }
            mVisibleNodes.addAll(mRoots);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 选中的数据，按树的先序（父在子前）排列；没有选中的时为空列表。
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getSelectedItems() {
        List<T> selected = new ArrayList<>();
        // Each element is the original data object. The cast to T is not checked, so a mismatched
        // T only fails when the caller uses an element.
        collectChecked(mRoots, (List<Object>) selected);
        return selected;
    }

    /**
     * Adds a node before recursing into its children, which gives the parent-before-child order.
     * Checked nodes inside collapsed branches are included.
     */
    private static void collectChecked(List<Node> nodes, List<Object> out) {
        for (Node node : nodes) {
            if (node.isChecked()) {
                out.add(node.getContent());
            }
            collectChecked(node.getChildren(), out);
        }
    }

    private static void uncheckAll(List<Node> nodes) {
        for (Node node : nodes) {
            node.setChecked(false);
            uncheckAll(node.getChildren());
        }
    }

    /**
     * 按 @NodeName / @NodeChild 字段把一条数据和它的子孙变成节点。
     */
    private static Node toNode(Object item, int level) {
        Object name = null;
        List<?> childList = null;
        try {
            // Scans the item's class and then each superclass up to Object. If more than one field
            // carries the same annotation, the field seen last wins, which is the one in the
            // highest superclass.
            for (Class<?> c = item.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(NodeName.class)) {
                        field.setAccessible(true);
                        name = field.get(item);
                    } else if (field.isAnnotationPresent(NodeChild.class)) {
                        field.setAccessible(true);
                        // A @NodeChild field must hold a List. Any other value throws
                        // ClassCastException, and a null value simply gives a node with no
                        // children.
                        childList = (List<?>) field.get(item);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrows as an unchecked exception, because setAccessible should have made the field
            // readable.
            throw new IllegalStateException(e);
        }
        // With no @NodeName field, or a null value, the name is "". Any other value is shown
        // through toString().
        Node node = new Node(item, name == null ? "" : name.toString(), level);
        if (childList != null) {
            for (Object child : childList) {
                // Children are built depth-first at level + 1, so a root is level 0 and its
                // grandchildren are level 2.
                node.getChildren().add(toNode(child, level + 1));
            }
        }
        return node;
    }

    private class TreeAdapter extends Adapter<TreeItemViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Whether a node is a leaf depends only on whether it has children now. A node whose
            // @NodeChild list is empty shows as a leaf, with no arrow.
            return mVisibleNodes.get(position).isLeaf() ? TYPE_LEAF : TYPE_NODE;
        }

        @NonNull
        @Override
        public TreeItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_LEAF) {
                // The leaf layout uses a different id for its name view, so the holder receives
                // that id instead of looking up a fixed one.
                return new TreeItemViewHolder(inflater.inflate(R.layout.listitem_tree_leaf, parent, false), R.id.tv_label);
            }
            return new TreeItemViewHolder(inflater.inflate(R.layout.listitem_tree_node, parent, false), R.id.tv_name);
        }

        @Override
        public void onBindViewHolder(@NonNull TreeItemViewHolder holder, int position) {
            holder.bind(mVisibleNodes.get(position));
        }

        @Override
        public int getItemCount() {
            return mVisibleNodes.size();
        }
    }

    /**
     * 一行：节点行的图标是展开箭头（展开时转 90 度），叶子行的图标是灰点。
     */
    private class TreeItemViewHolder extends TreeBaseViewHolder {

        private final View rlContent;
        private final ImageView ivIcon;
        private final TextView tvName;
        private final View ivCheckbox;

        TreeItemViewHolder(View view, int nameId) {
            super(view);
            rlContent = view.findViewById(R.id.rl_content);
            ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
            tvName = (TextView) view.findViewById(nameId);
            ivCheckbox = view.findViewById(R.id.iv_checkbox);
        }

        /**
         * Listeners are set again on every bind because holders are recycled. Each new listener
         * captures the node now bound, not the node the holder showed before.
         */
        void bind(final Node node) {
            setLevelMargin(itemView, node.getLevel());
            setText(tvName, node.getName());
            setChecked(ivCheckbox, node.isChecked());
            if (!node.isLeaf()) {
                ivIcon.setRotation(node.isExpanded() ? 90 : 0);
                ivIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, not when the row was bound,
                        // because earlier expand and shrink calls shift the rows. NO_POSITION
                        // means the adapter has changes that have not been laid out yet, so the
                        // click is dropped.
                        int position = getAdapterPosition();
                        if (position == NO_POSITION) {
                            return;
                        }
                        if (node.isExpanded()) {
                            mSwitchListener.onShrink(node, position);
                        } else {
                            mSwitchListener.onExpand(node, position);
                        }
                    }
                });
            }
            rlContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != NO_POSITION) {
                        // Each click flips the node's current checked state. In single mode,
                        // checking one node clears all the others.
                        mCheckListener.onCheck(!node.isChecked(), position, node);
                    }
                }
            });
        }
    }
}
