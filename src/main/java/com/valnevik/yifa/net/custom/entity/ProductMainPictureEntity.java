/*
 * Holds a result envelope whose Value is a single picture record for a product: id, product id,
 * image and file strings, name, description, ordinal and path.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class ProductMainPictureEntity extends EmptyEntity{

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    public static class ValueEntity {
        public int Id;
        public int ProductId;
        public String Image;
        public String Name;
        public String Description;
        /**
         * A separate string from Image; the class keeps both without relating them.
         */
        public String ProductPictureFile;
        public int Ordinal;
        public String Path;

    }
}
