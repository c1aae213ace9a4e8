/*
 * Holds a list of stock-allot bill summaries, one ValueEntity per bill, inside the usual status
 * fields. Each row carries header data only: creation, modification and audit stamps, warehouse
 * and location ids with names, department, employee, driver and total. Item lines appear only in
 * StockAllotBillEntity.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class StockAllotBillInfoListEntity extends EmptyEntity {


    /**
     * AffectedRowCount : 1
     * HasError : false
     * MValue : null
     * Value : [{"ExDepartmentIdPath":"10000101","Id":11,"BillTypeId":0,"CreatedUserId":10000,"CreatedUserName":"","CreatedTime":1510196377000,"ModifiedTime":1510198118000,"ModifiedUserId":10000,"ModifiedUserName":"","ModifiedDevice":"","Code":"","BillDate":1510104000000,"DepartmentId":10000101,"EmployeeId":24,"OutWarehouseId":2,"OutLocationId":0,"InWarehouseId":0,"InLocationId":0,"Remark":"2","PrintedCount":0,"CreatedDevice":"","DepartmentName":"aa","AuditedTime":1510198128000,"AuditedUserId":10000,"AuditedUserName":"","Status":1,"EmployeeName":"","OutWarehouseName":"2","OutLocationName":"","InWarehouseName":"","InLocationName":"","StatusName":"未审核","Driver":"","DriverID":0,"ModifiedDescription":"","TotalPrice":0}]
     * Tag : null
     * PageInfo : null
     * Information : null
     */

    public int AffectedRowCount;
    public Object MValue;
    public Object Tag;
    public Object PageInfo;
    public Object Information;
    public List<ValueEntity> Value;

    public boolean HasError;

    public static class ValueEntity {
        /**
         * ExDepartmentIdPath : 10000101
         * Id : 11
         * BillTypeId : 0
         * CreatedUserId : 10000
         * CreatedUserName :
         * CreatedTime : 1510196377000
         * ModifiedTime : 1510198118000
         * ModifiedUserId : 10000
         * ModifiedUserName :
         * ModifiedDevice :
         * Code :
         * BillDate : 1510104000000
         * DepartmentId : 10000101
         * EmployeeId : 24
         * OutWarehouseId : 2
         * OutLocationId : 0
         * InWarehouseId : 0
         * InLocationId : 0
         * Remark : 2
         * PrintedCount : 0
         * CreatedDevice :
         * DepartmentName : aa
         * AuditedTime : 1510198128000
         * AuditedUserId : 10000
         * AuditedUserName :
         * Status : 1
         * EmployeeName :
         * OutWarehouseName : 2
         * OutLocationName :
         * InWarehouseName :
         * InLocationName :
         * StatusName : 未审核
         * Driver :
         * DriverID : 0
         * ModifiedDescription :
         * TotalPrice : 0.0
         */

        public String ExDepartmentIdPath;
        public int Id;
        public int CreatedUserId;
        public String CreatedUserName;
        /**
         * Creation, modification and audit times are longs because the sample values exceed the
         * int range.
         */
        public long CreatedTime;
        public long ModifiedTime;
        public int ModifiedUserId;
        public String ModifiedUserName;
        public String ModifiedDevice;
        public String Code;
        public long BillDate;
        public int DepartmentId;
        public int EmployeeId;
        public int OutWarehouseId;
        public int OutLocationId;
        public int InWarehouseId;
        public int InLocationId;
        public String Remark;
        public int PrintedCount;
        public String CreatedDevice;
        public String DepartmentName;
        public long AuditedTime;
        public int AuditedUserId;
        public String AuditedUserName;
        /**
         * Status is the numeric state and StatusName its display text; both are stored as sent,
         * with no mapping between them here.
         */
        public int Status;
        public String EmployeeName;
        public String OutWarehouseName;
        public String OutLocationName;
        public String InWarehouseName;
        public String InLocationName;
        public String StatusName;
        /**
         * A String here, whereas StockAllotBillEntity keeps Driver as an Object.
         */
        public String Driver;
        public int DriverID;
        public String ModifiedDescription;
        /**
         * The sample's integer 0 is held as 0.0.
         */
        public double TotalPrice;
    }
}
