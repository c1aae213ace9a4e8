/*
 * Holds a result envelope with a String Information and a Value list of ValueEntity items, each a
 * name with a selection flag.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class PrinterListEntity extends EmptyEntity{

    public int AffectedRowCount;
    public boolean HasError;
    public String Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity {
        /**
         * Starts false on every new item and is the only lowercase field name in this class.
         */
        public boolean isSelected;
        public String Name;

    }
}
