/*
 * Models one node of a brand tree: Id, Name and ParentId are strings marked with the node id, name
 * and parent annotations, and ChildList holds the child nodes.
 */
package com.valnevik.yifa.net.custom.entity;

import com.chen.treeview.model.NodeChild;
import com.chen.treeview.model.NodeId;
import com.chen.treeview.model.NodeName;
import com.chen.treeview.model.NodePid;

import java.util.ArrayList;
import java.util.List;

public class ProductBrandConvert {


    @NodeId
    public String Id;

    public int Level;

    @NodeName
    public String Name;

    public int Ordinal;

    @NodePid
    public String ParentId;
    public String Path;
    public int ProductCount;
    @NodeChild
    public List<ProductBrandConvert> ChildList = new ArrayList<>();

}
