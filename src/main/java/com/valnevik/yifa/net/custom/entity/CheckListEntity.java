/*
 * Holds one check-list response: a wrapper with status fields and a list of ValueEntity rows, each
 * a flat set of public fields. No method here reads or checks the data. Whatever fills an instance
 * writes the fields directly, and callers read them back the same way.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class CheckListEntity extends EmptyEntity {

    public boolean HasError;
    public int AffectedRowCount;
    public Object MValue;
    public Object PageInfo;
    public Object Information;
    public Object Tag;
    public List<ValueEntity> Value;

    /**
     * One row of Value. Any field left unset keeps its Java default of 0, false or null.
     */
    public static class ValueEntity {

        public String Code;
        public int Id;
        /**
         * Times are plain long values. Nothing in this class fixes their unit or epoch, so callers
         * must convert them themselves.
         */
        public long AuditedTime;
        public int AuditedUserId;
        public long BillDate;
        public int CreatedUserId;
        public String CreatedUserName;
        public int Status;
        public String StatusName;
        public int WarehouseId;
        public String WarehouseName;
        public int DepartmentId;
        public String DepartmentName;
        public int EmployeeId;
        public String EmployeeName;
        public int PrintedCount;
        public int ModifiedUserId;
        public String ModifiedUserName;
        public long ModifiedTime;
        public String ModifiedDescription;
        public long CreatedTime;
        public String CreatedDevice;
        public String ModifiedDevice;
        public double Amount;
        public String Remark;
        public String CheckName;
        public String Batch;
        public String ExDepartmentIdPath;
    }
}
