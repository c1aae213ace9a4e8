/*
 * Holds a result whose Value is one stock-in bill header, with warehouse, department, employee and
 * audit stamps, and the bill's lines in StockInBillItemList. Unlike the purchase detail entity,
 * ValueEntity here is not Parcelable, so a bill built from this class cannot go into an Intent or
 * Bundle as a Parcelable.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class OtherInsDetailEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public ValueEntity Value;

    public static class ValueEntity {

        public int WarehouseId;
        public String WarehouseName;
        public int AuditedUserId;
        public int DepartmentId;
        public int EmployeeId;
        public double Amount;
        public long AuditedTime;
        public long CreatedTime;
        public int CreatedUserId;
        public long ModifiedTime;
        public int ModifiedUserId;
        public String Remark;
        public int AccMonthId;
        public long BillDate;
        public String Code;
        public String CreatedDevice;
        public String DepartmentName;
        public String EmployeeName;
        public int Id;
        public String ModifiedDescription;
        public String ModifiedDevice;
        public int PrintedCount;
        public int Status;
        public int BillTypeId;
        public List<StockInBillItem.ValueEntity> StockInBillItemList;
    }
}
