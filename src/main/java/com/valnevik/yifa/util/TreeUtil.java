/*
 * Turns flat category or brand lists into trees in place. Each item is appended to the ChildList
 * of every item whose Id equals its ParentId, then only items with ParentId "0" are kept, and the
 * same list object is returned.
 */
package com.valnevik.yifa.util;

import com.valnevik.yifa.net.custom.entity.ProductBrandConvert;
import com.valnevik.yifa.net.custom.entity.ProductCategoryConvert;

import java.util.Iterator;
import java.util.List;

public class TreeUtil {
    /**
     * Nesting works through the shared objects, so deeper levels survive the removal. With A (Id
     * "5", ParentId "0") and B (Id "7", ParentId "5"), B goes into A's ChildList, B is removed
     * from the list and the result is [A]. The pairwise pass costs n × n comparisons.
     */
    public static List<ProductCategoryConvert> getTreeProductCategoryList(List<ProductCategoryConvert> productCategoryConverts) {
        for (ProductCategoryConvert children : productCategoryConverts) {
            for (ProductCategoryConvert parent : productCategoryConverts) {
                if (parent.Id.equals(children.ParentId)) {
                    parent.ChildList.add(children);
                }
            }
        }
        // 只保留根节点
        Iterator<ProductCategoryConvert> iterator = productCategoryConverts.iterator();
        while (iterator.hasNext()) {
            ProductCategoryConvert productCategoryConvert = iterator.next();
            if (!productCategoryConvert.ParentId.equals("0")) {
                iterator.remove();
            }
        }

        return productCategoryConverts;
    }

    /**
     * Same two passes as the category version, applied to brands.
     */
    public static List<ProductBrandConvert> getTreeProductBrandList(List<ProductBrandConvert> productBrandConverts) {
        for (ProductBrandConvert children : productBrandConverts) {
            for (ProductBrandConvert parent : productBrandConverts) {
                if (parent.Id.equals(children.ParentId)) {
                    parent.ChildList.add(children);
                }
            }
        }
        // 只保留根节点
        Iterator<ProductBrandConvert> iterator = productBrandConverts.iterator();
        while (iterator.hasNext()) {
            ProductBrandConvert productBrandConvert = iterator.next();
            if (!productBrandConvert.ParentId.equals("0")) {
                iterator.remove();
            }
        }

        return productBrandConverts;
    }
}
