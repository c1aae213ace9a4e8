/*
 * Wraps one data object with its display name, its depth and a child list that the builder fills
 * in place. The expanded and checked flags both start false and are changed only from outside
 * through the setters.
 */
package com.chen.treeview.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 树的一个节点：包着调用方的一条数据（content），记下显示名、层级（根为 0）、子节点，以及展开和
 * 选中状态。由 TreeRecyclerView 按数据类上 @NodeName / @NodeChild 标注的字段建立。
 */
public class Node {

    private final Object content;
    private final String name;
    private final int level;
    private final List<Node> children = new ArrayList<>();
    private boolean expanded;
    private boolean checked;

    public Node(Object content, String name, int level) {
        this.content = content;
        this.name = name;
        this.level = level;
    }

    public Object getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public List<Node> getChildren() {
        return children;
    }

    /**
     * Computed on every call, so adding a child to a leaf turns it into a node.
     */
    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
