/*
 * Holds a department list response: status fields and a list of ValueEntity rows, as plain public
 * fields with no logic.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class DepartmentListEntity extends EmptyEntity {

    public boolean HasError;
    public int AffectedRowCount;
    public Object MValue;
    public Object PageInfo;
    public Object Information;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity {

        public String Name;
        public String Abbreviate;
        public int Id;
        public int Level;
        public int Ordinal;
        public int ParentId;
        /**
         * Path strings are kept as received; nothing here splits them or checks them against
         * ParentId or Level.
         */
        public String IdPath;
        public String NamePath;
    }
}
