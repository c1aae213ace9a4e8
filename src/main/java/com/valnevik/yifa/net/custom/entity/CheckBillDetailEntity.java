/*
 * Holds a reply for one bill: Value is a single ValueEntity rather than a list, and it carries
 * header fields plus a StockCheckBillItemList of CheckBillItem.ValueEntity rows. Neither class
 * here implements Parcelable, so the header cannot be written to a Parcel as it stands.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class CheckBillDetailEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object Tag;
    public Object PageInfo;
    public Object MValue;
    public int AffectedRowCount;
    public ValueEntity Value;

    public static class ValueEntity {

        public int Id;
        public int AccMonthId;
        public long BillDate;
        public String Code;
        public String Remark;
        public int DepartmentId;
        public String DepartmentName;
        public int EmployeeId;
        public String EmployeeName;
        public int Status;
        public String Batch;
        public int AuditedUserId;
        public long AuditedTime;
        public int PrintedCount;
        public int WarehouseId;
        public String WarehouseName;
        public double Amount;
        public String CreatedDevice;
        public int CreatedUserId;
        public long CreatedTime;
        public int ModifiedUserId;
        public long ModifiedTime;
        public String ModifiedDevice;
        public String ModifiedDescription;
        public int BillTypeId;
        /**
         * The rows reuse CheckBillItem's nested type, so each row supports clone and Parcel
         * transfer even though this header does neither.
         */
        public List<CheckBillItem.ValueEntity> StockCheckBillItemList;
    }
}
