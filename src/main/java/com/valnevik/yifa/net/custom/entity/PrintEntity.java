/*
 * Holds a result whose Value pairs a single PhonePrintFile string with PhonePrintFileNameList, a
 * list of file names; nothing here keeps the two in step.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class PrintEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public ValueEntity Value;

    public static class ValueEntity {

        public String PhonePrintFile;
        public List<String> PhonePrintFileNameList;
    }
}
