/*
 * Holds a result envelope whose Value is one ValueEntity of three code strings (country,
 * enterprise and custom); Tag is typed as String here rather than Object.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class ProductBarcodeRuleEntity extends EmptyEntity{

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public String Tag;
    public ValueEntity Value;

    public static class ValueEntity {
        public String CountryCode;
        public String EnterpriseCode;
        public String CustomCode;

    }
}
