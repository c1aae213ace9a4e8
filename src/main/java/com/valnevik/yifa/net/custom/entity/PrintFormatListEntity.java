/*
 * Holds a result envelope of row count, error flag, loosely typed Information, MValue, PageInfo
 * and Tag, and a Value list of ValueEntity records, each with an id, display text, group, ordinal,
 * shortcut, department data and modification details.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class PrintFormatListEntity extends EmptyEntity{

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity {
        public int DepartmentId;
        public String DepartmentIdPath;
        public String Group;
        public int Id;
        public boolean IsInternal;
        public String ModifiedDescription;
        /**
         * A long, unlike the int fields here, so it can hold values beyond int range.
         */
        public long ModifiedTime;
        public String ModifiedUser;
        public int Ordinal;
        public int Shortcut;
        public String Text;
    }
}
