/*
 * Holds a result envelope whose Value is a single category record: the brand-style tree fields
 * plus GQIntermediaryRate as a double and an Abbreviate string.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class ProductCategoryEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    public static class ValueEntity {
        public int Id;
        public String Name;
        /**
         * An int here, while ProductCategoryConvert keeps ParentId as a String.
         */
        public int ParentId;
        public String Path;
        public int Level;
        public int Ordinal;
        public int ProductCount;
        public double GQIntermediaryRate;
        public String Abbreviate;
    }
}
