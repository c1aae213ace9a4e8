/*
 * Holds a result envelope in which, unlike most envelopes here, Tag is typed as ValueEntity while
 * Value stays an untyped Object.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class PrintMoneyBillEntity extends EmptyEntity{

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public ValueEntity Tag;
    public Object Value;

    public static class ValueEntity {
        /**
         * One file string, alongside a separate list of file name strings.
         */
        public String PhonePrintFile;
        public List<String> PhonePrintFileNameList;

    }
}
