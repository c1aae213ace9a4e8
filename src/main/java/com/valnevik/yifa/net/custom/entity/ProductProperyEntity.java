/*
 * Holds a result envelope whose Value is one property record with the same tree fields as the
 * brand record: int id and parent id, name, path, level, ordinal and product count.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class ProductProperyEntity extends EmptyEntity{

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
        public int ParentId;
        public String Path;
        public int Level;
        public int Ordinal;
        public int ProductCount;

    }
}
