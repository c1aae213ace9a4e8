/*
 * Models one node of a category tree with the same node annotations as ProductBrandConvert, adding
 * an Abbreviate string and a double GQIntermediaryRate.
 */
package com.valnevik.yifa.net.custom.entity;

import com.chen.treeview.model.NodeChild;
import com.chen.treeview.model.NodeId;
import com.chen.treeview.model.NodeName;
import com.chen.treeview.model.NodePid;

import java.util.ArrayList;
import java.util.List;

public class ProductCategoryConvert {

    public String Abbreviate;
    public double GQIntermediaryRate;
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
    public List<ProductCategoryConvert> ChildList = new ArrayList<>();
}
