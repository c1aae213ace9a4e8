/*
 * Plain data holder with no methods: envelope status fields plus a Value list in which each entry
 * describes one option by Id, Type, Name, default flag and Ordinal.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

/**
 * 收款方式列表
 */
public class ReceiveMethodListEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity {

        public int Id;
        public int Type;
        public String Name;
        public boolean IsDefault;
        public int Ordinal;
    }
}
