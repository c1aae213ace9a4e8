/*
 * Holds a result envelope whose Value is a list of ValueEntity items, each linking one barcode
 * string to an int product id, with an ordinal for its position.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class ProductBarcodeListEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity {
        public String Barcode;
        public int ProductId;
        public int Ordinal;

    }
}
