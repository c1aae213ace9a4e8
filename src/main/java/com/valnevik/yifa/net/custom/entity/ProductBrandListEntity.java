/*
 * Holds a result envelope whose Value is a list of brand records, each with an int id and parent
 * id, name, path, level, ordinal and product count.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class ProductBrandListEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity {
        public int Id;
        public String Name;
        /**
         * Kept as an int; ProductBrandConvert stores the same ids as strings, so moving a record
         * into that tree type needs a conversion.
         */
        public int ParentId;
        public String Path;
        public int Level;
        public int Ordinal;
        public int ProductCount;

    }
}
