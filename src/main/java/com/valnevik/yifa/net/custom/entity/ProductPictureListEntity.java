/*
 * Holds a result envelope whose Value is a list of picture records, each with the same fields as
 * the single record in ProductMainPictureEntity.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class ProductPictureListEntity extends EmptyEntity{

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity {
        public int Id;
        public int ProductId;
        public String Image;
        public String Name;
        public String Description;
        public String ProductPictureFile;
        /**
         * Only stored here; nothing in this class sorts the list by it.
         */
        public int Ordinal;
        public String Path;

    }
}
