/*
 * Holds the result of a list request: Value carries any number of bill summaries. Each summary is
 * a flat ValueEntity of ids, names, statuses, times and counts, with no nested item lines. The
 * classes only declare public fields, so callers read the values straight off them.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class SalesDispatchBillInfoListEntity extends EmptyEntity {

    public Object MValue;
    public Object Information;
    public Object PageInfo;
    public Object Tag;
    /**
     * One entry per bill; the field starts null, so an unset list has to be told apart from an
     * empty result.
     */
    public List<ValueEntity> Value;
    public int AffectedRowCount;
    public boolean HasError;

    public static class ValueEntity {

        public int Id;
        public String Code;
        public String Mnemonic;
        public int TraderId;
        public long BillDate;
        public double Amount;
        public String DeliveryAddress;
        public String Remark;
        public int WarehouseId;
        public int EmployeeId;
        public int Status;
        public int ModifiedUserId;
        public long ModifiedTime;
        public int CreatedUserId;
        public String CreatedDevice;
        public long CreatedTime;
        public String ModifiedDevice;
        public String ModifiedDescription;
        public int DepartmentId;
        public String ContactName;
        public int BillTypeId;
        public String SalesOutCode;
        public String PayMethod;
        public String TraderPhone;
        public int CustomStatus;
        public String CustomStatusName;
        public String ExDepartmentIdPath;
        public String SalesOutRemark;
        public String ExEmployeeName;
        public String ExecutedStatus;
        public String AuditedStatus;
        public String ExDispatcher;
        public String ExChecker;

        public String ExDepartmentName;
        public String ExTraderName;
        public String ExWarehouseName;
        public String ExModifiedUserName;
        public String ExCreateUserName;
        public String ExAuditUserName;
        public long AuditedTime;
        public int AuditedUserId;
        public int PrintedCount;
        /**
         * PackCount and ReferencedPackCount are doubles here, unlike the int fields of the same
         * names in SalesDispatchBillEntity's header, so moving a value between the two needs a
         * conversion.
         */
        public double PackCount;
        public double ReferencedPackCount;

    }
}
