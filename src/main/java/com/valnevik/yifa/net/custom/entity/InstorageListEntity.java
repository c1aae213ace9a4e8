/*
 * Holds a paged list result: Value is a list of summary rows, and PageInfo is typed as
 * PageInfoEntity instead of the bare Object used by other envelopes. Rows carry ids alongside
 * display names such as TraderName, WarehouseName and the user names, plus status text. They are
 * not Parcelable, so unlike the detail entity they cannot be put into a Parcel as they are.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class InstorageListEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public PageInfoEntity PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public List<ValueEntity> Value;

    /**
     * Paging metadata, stored as given with no check that PageIndex or PageLength are positive or
     * consistent with TotalCount.
     */
    public static class PageInfoEntity {

        public int TotalCount;
        public int PageIndex;
        public int PageLength;
        public int SortOrder;
        public String SortedColumn;
    }

    public static class ValueEntity {

        public String ExDepartmentIdPath;
        public int Id;
        public String Code;
        public long BillDate;
        public long AccountedTime;
        public int AccountedUserId;
        public String AccountedUserName;
        public long AuditedTime;
        public int AuditedUserId;
        public String AuditedUserName;
        public String CreateUserName;
        public String CreatedDevice;
        public long CreatedTime;
        public double CreatedUserId;
        public double Amount;
        public int DepartmentId;
        public String DepartmentName;
        public Object Driver;
        public int DriverID;
        public int EmployeeId;
        public String EmployeeName;
        public double FinishedAmount;
        public long FinishedTime;
        public String ModifiedDescription;
        public String ModifiedDevice;
        public long ModifiedTime;
        public int ModifiedUserId;
        public String ModifiedUserName;
        public String PayMethod;
        public int PrintedCount;
        public int Qty;
        public String Remark;
        public int Status;
        public int TraderId;
        public String TraderName;
        /**
         * UnFinishedAmount is carried as its own field; nothing in this class derives it from
         * Amount and FinishedAmount, so the three can disagree if the source sends them that way.
         */
        public double UnFinishedAmount;
        public String AuditedStatus;
        public String SettledStatus;
        public int WarehouseId;
        public String WarehouseName;
    }
}
