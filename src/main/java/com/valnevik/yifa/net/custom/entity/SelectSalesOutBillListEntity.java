/*
 * Holds a list of sales-out bill headers: status fields around a Value list whose ValueEntity rows
 * carry each bill's id, code, dates, audit and accounting state, employee and trader. Unlike most
 * sibling entities, Information is typed as a String here. Time fields are longs, and state is
 * given both as an int Status and as readable strings, all kept exactly as sent.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class SelectSalesOutBillListEntity extends EmptyEntity {

    /**
     * AffectedRowCount : 1
     * HasError : false
     * MValue : null
     * Value : [{"Status":1,"AuditedTime":1509355252000,"BillTypeId":24000000,"Id":2925,"Code":"SO171031001","BillDate":1509379200000,"ContactName":"非特定客户","Remark":"ttt","AuditedUserName":"","EmployeeId":1,"EmployeeName":"管理员","DepartmentName":"","DeliveryAddress":"","DeliveryDate":0,"WarehouseRemark":"","CreatedUserName":"","AuditedStatus":"审核","ExecutedStatus":"","TraderId":894,"TraderName":"非特定客户","AccountedUserName":"未记账","AccountedTime":0}]
     * Tag : null
     * PageInfo : null
     * Information : null
     */

    public int AffectedRowCount;
    public Object MValue;
    public Object Tag;
    public Object PageInfo;
    public String Information;
    public List<ValueEntity> Value;

    public boolean HasError;

    public static class ValueEntity {
        /**
         * Status : 1
         * AuditedTime : 1509355252000
         * BillTypeId : 24000000
         * Id : 2925
         * Code : SO171031001
         * BillDate : 1509379200000
         * ContactName : 非特定客户
         * Remark : ttt
         * AuditedUserName :
         * EmployeeId : 1
         * EmployeeName : 管理员
         * DepartmentName :
         * DeliveryAddress :
         * DeliveryDate : 0
         * WarehouseRemark :
         * CreatedUserName :
         * AuditedStatus : 审核
         * ExecutedStatus :
         * TraderId : 894
         * TraderName : 非特定客户
         * AccountedUserName : 未记账
         * AccountedTime : 0
         */

        public int Status;
        /**
         * Timestamps are longs because the sample values exceed the int range; DeliveryDate and
         * AccountedTime arrive as 0 in the sample.
         */
        public long AuditedTime;
        public int BillTypeId;
        public int Id;
        public String Code;
        public long BillDate;
        public String ContactName;
        public String Remark;
        public String AuditedUserName;
        public int EmployeeId;
        public String EmployeeName;
        public String DepartmentName;
        public String DeliveryAddress;
        public long DeliveryDate;
        public String WarehouseRemark;
        public String CreatedUserName;
        /**
         * AuditedStatus, ExecutedStatus and AccountedUserName are display strings sent alongside
         * the numeric Status, and nothing here keeps them consistent with one another.
         */
        public String AuditedStatus;
        public String ExecutedStatus;
        public int TraderId;
        public String TraderName;
        public String AccountedUserName;
        public long AccountedTime;

    }
}
