/*
 * Holds a list result whose Value rows summarise money bills. Each row pairs its ids (trader,
 * department, employee, users) with display names and carries AuditedStatus as text beside the
 * numeric Status. PageInfo stays an untyped Object here, unlike the list entities that type it as
 * PageInfoEntity, so paging values can only be read from it by casting.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class MoneyBillInfoListEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public List<ValueEntity> Value;

    public static class ValueEntity {

        public int AccSubjectId;
        public String AccSubjectName;
        public double Amount;
        public String AuditedStatus;
        public long AuditedTime;
        public int AuditedUserId;
        public String AuditedUserName;
        public long BillDate;
        public int BillTypeId;
        public String Code;
        public long CreatedTime;
        public int CreatedUserId;
        public String CreatedUserName;
        public int DepartmentId;
        public String DepartmentName;
        public double DiscardedAmount;
        public int EmployeeId;
        public String EmployeeName;
        public String ExDepartmentIdPath;
        public int Id;
        public String Mnemonic;
        public String ModifiedDescription;
        public String ModifiedDevice;
        public long ModifiedTime;
        public int ModifiedUserId;
        public String ModifiedUserName;
        public int PrintedCount;
        public String Remark;
        public int Status;
        public int TraderId;
        public String TraderName;
    }
}
