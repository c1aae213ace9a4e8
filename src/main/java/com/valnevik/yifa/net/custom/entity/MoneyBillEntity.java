/*
 * Holds a result whose Value is one money bill: header fields, subject and discarded-subject
 * amounts, and the bill's lines in MoneyBillItemList. Tag is typed as the same ValueEntity as
 * Value rather than Object, so whatever is bound to Tag must have the bill's shape. These classes
 * have no parceling, unlike the item type whose list they hold.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class MoneyBillEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public ValueEntity Tag;
    public Object MValue;
    public ValueEntity Value;

    public static class ValueEntity {

        public int AccMonthId;
        public int AccSubjectId;
        public String AccSubjectName;
        public double Amount;
        public long AuditedTime;
        public int AuditedUserId;
        public long BillDate;
        public int BillTypeId;
        public String Code;
        public String CreatedDevice;
        public long CreatedTime;
        public int CreatedUserId;
        public int DepartmentId;
        public String DepartmentName;
        public int DiscardedAccSubjectId;
        public String DiscardedAccSubjectName;
        public double DiscardedAmount;
        public int EmployeeId;
        public String EmployeeName;
        public int Id;
        public String ModifiedDescription;
        public String ModifiedDevice;
        public long ModifiedTime;
        public int ModifiedUserId;
        public int PrintedCount;
        public String Remark;
        public int Status;
        public int TraderId;
        public String TraderName;
        /**
         * The element type is MoneyBillItemEntity.ValueEntity, the Parcelable line record defined
         * in that class.
         */
        public List<MoneyBillItemEntity.ValueEntity> MoneyBillItemList;
    }
}
