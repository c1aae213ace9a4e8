/*
 * Holds a paged list result of stock-in bill rows. PageInfo is typed as PageInfoEntity, so
 * TotalCount, PageIndex, PageLength and the sort settings can be read without a cast. Rows keep
 * the numeric Status beside StatusName text, and ids beside display names.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class OtherInsListEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public PageInfoEntity PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public List<ValueEntity> Value;

    /**
     * This type is separate from InstorageListEntity.PageInfoEntity even though the fields match.
     * The two are not assignable to each other, so shared paging code must either copy the fields
     * or accept each type.
     */
    public static class PageInfoEntity {

        public int TotalCount;
        public int PageIndex;
        public int PageLength;
        public int SortOrder;
        public String SortedColumn;
    }

    public static class ValueEntity {

        public long CreatedTime;
        public long BillDate;
        public String CreatedDevice;
        public String Code;
        public double Amount;
        public int DepartmentId;
        public String DepartmentName;
        public int EmployeeId;
        public String EmployeeName;
        public int Status;
        public String ModifiedDescription;
        public String ModifiedDevice;
        public long ModifiedTime;
        public int ModifiedUserId;
        public String ModifiedUserName;
        public int CreatedUserId;
        public int AuditedUserId;
        public long AuditedTime;
        public String Remark;
        public int WarehouseId;
        public String WarehouseName;
        public int Id;
        public String ExDepartmentIdPath;
        public String MakeVouncherName;
        public String CheckName;
        public int BillTypeId;
        public int PrintedCount;
        public String StatusName;
    }
}
