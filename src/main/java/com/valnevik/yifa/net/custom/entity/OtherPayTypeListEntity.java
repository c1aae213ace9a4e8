/*
 * Holds a list result of pay type rows, each with an Id, Name, Ordinal and numeric Type; this
 * class does not sort the rows by Ordinal.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class OtherPayTypeListEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public List<ValueEntity> Value;

    public static class ValueEntity {

        public int Id;
        public String Name;
        public int Ordinal;
        public int Type;
    }
}
