/*
 * Holds a result envelope whose Value is one price record keyed by trader, product, unit and price
 * system ids, with Price and Discount held as doubles.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class ProductPriceEntity extends EmptyEntity{

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    public static class ValueEntity {
        public int TraderId;
        public int ProductId;
        public int ProductUnitId;
        public double Price;
        public int PriceSystemId;
        public double Discount;

    }
}
