/*
 * Holds the result of a request for one bill: envelope fields plus a header ValueEntity that nests
 * its line items as SalesDispatchBillItemListEntity objects. Every class here declares only public
 * fields and no methods, so callers read the values straight off the objects. Value and Tag are
 * both declared as ValueEntity, so either can carry a full header with its items.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

/**
 * 功能描述：销售调度单
 */
public class SalesDispatchBillEntity extends EmptyEntity {

    public String Information;
    public ValueEntity Value;

    public Object PageInfo;
    public Object MValue;
    /**
     * Typed as the same ValueEntity as Value, so it can hold a second header of identical shape,
     * unlike the Object-typed PageInfo and MValue.
     */
    public ValueEntity Tag;
    public int AffectedRowCount;
    public boolean HasError;

    public static class ValueEntity {

        public int Id;
        public String Code;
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
        public String DepartmentName;
        public String ExTraderName;
        public String EmployeeName;
        public int BillTypeId;
        public String ExWarehouseName;
        public String SalesOutRemark;
        public String SalesOutCode;
        public String PayMethod;
        public int AccMonthId;
        /**
         * PackCount and ReferencedPackCount are ints in this header, while the item class's
         * PackCount is a double.
         */
        public int PackCount;
        public int PrintedCount;
        public int CheckEmployeeID;
        public String CheckEmployeeName;
        public String TraderPhone;
        public int ContactId;
        public String ContactName;
        public int ReferencedPackCount;
        public long AuditedTime;
        public int AuditedUserId;
        public int CustomStatus;
        public String CustomStatusName;
        /**
         * Item lines of the bill; nothing initializes the list, so it stays null until set, and
         * callers should check it before iterating.
         */
        public List<SalesDispatchBillItemListEntity> SalesDispatchBillItemList;

        public static class SalesDispatchBillItemListEntity {

            public int Id;
            public int BillId;
            public String PackString;
            public double BasicFactor;
            public double Quantity;
            public double BasicQuantity;
            public double BasicUnitPrice;
            public String Remark;
            public int ProductUnitId;
            public int ProductId;
            public String DetailRemark;
            public String StorageCondition;
            public int ReferencedBillItemId;
            public int SalesProductUnitId;
            public int ReferencedBillId;
            public String ExSalesOutCode;
            public String PackNo;
            public String ExDispatcher;
            public int Dispatcher;
            public int Checker;
            public String ExChecker;
            public String ExProductUnitName;
            public String ExProductName;
            public String ExProductCode;
            public String property1;
            public String property2;
            public String PackSpec;
            public String ExBrandName;
            public String ExCategoryName;
            public String SalesTypeName;
            public String property5;
            public String SalesOutRemark;
            public String property3;
            public String property4;
            public int SalesType;
            public double TotalPrice;
            public String DefaultLocationName;
            public double ExAlreadyQuantity;
            public double ExSalesQuantity;
            /**
             * Reuses the same unit entity as SaleGoodsItem's ProductUnitList; it has no default,
             * so it is null until set.
             */
            public List<ProductUnitEntity.ValueEntity> ProductUnitList;
            public double PackCount;
        }
    }
}
