/*
 * Holds a reply whose Value list pairs a Mark and a ColumnName with a double TotalPrice; these
 * items are plain fields with no Parcelable support.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class BusinessConditionEntity extends EmptyEntity {
    public boolean HasError;
    public Object Information;
    public Object Tag;
    public Object PageInfo;
    public Object MValue;
    public int AffectedRowCount;
    public List<ValueEntity> Value;

    public static class ValueEntity {
        public String Mark;
        public String ColumnName;
        public double TotalPrice;
    }
}
