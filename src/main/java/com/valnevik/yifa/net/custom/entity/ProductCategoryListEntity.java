/*
 * Holds a result envelope whose Value is a list of category records, each with the same fields as
 * the single record in ProductCategoryEntity.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class ProductCategoryListEntity extends EmptyEntity{

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity {
        /**
         * Id and ParentId are ints here, whereas ProductCategoryConvert holds them as strings, so
         * copying into that tree type needs a conversion.
         */
        public int Id;
        public String Name;
        public int ParentId;
        public String Path;
        public int Level;
        public int Ordinal;
        public int ProductCount;
        public double GQIntermediaryRate;
        public String Abbreviate;

    }
}
