/*
 * Holds the result of a request that returns a list of detail rows. Each ValueEntity combines
 * bill-level data (trader, employee, department, warehouse, dates and statuses) with one product
 * line's quantities, prices and properties. Only public fields are declared, with no initializers
 * or methods, so every reference field is null and every number 0 until set.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class SalesOutBillDetailsListEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public String Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    /**
     * Rows of the result; nothing initializes the list, so it is null until set.
     */
    public List<ValueEntity> Value;

    public static class ValueEntity {


        public int Id;
        public String Mnemonic;
        public long DeliveryDate;
        public int Status;
        public String CustomStatusName;
        public int BillTypeId;
        public int TraderId;
        public String DeliveryAddress;
        public int Commerce;
        public int EmployeeId;
        public String EmployeeName;
        public int DepartmentId;
        public long BillDate;
        public String TraderName;
        public String PriceSystem;
        public String CreateUserName;
        public long CreatedTime;
        public String DepartmentName;
        public String TraderClassName;
        public int TraderClassId;
        public String TraderTypeName;
        public int TraderTypeId;
        public String SalesName;
        public String CAddressAndPhone;
        public String ContactName;
        public String OutTypeName;
        public String Remark;
        public String WarehouseName;
        public int WarehouseId;
        public int ProductId;
        public String Code;
        public String ProductMaster;
        public String ProductName;
        public double Discount;
        public String ProductCode;
        public int SalesOutId;
        public String FinishedStatus;
        public String SalesTypeName;
        public String BrandName;
        public String CategoryName;
        public String UnitName;
        public String PackString;
        public String BatchId;
        public double EndCostPrice;
        public String SalesOrderCode;
        public String PackSpec;
        public double RebateAmount;
        public double BasicUnitPrice;
        public double Quantity;

        public double ActualPrice;
        public double TotalPrice;
        public long BeginTime;
        public long EndTime;
        public String WarehouseRemark;
        public double UnitPrice;
        public double ActualUnitPrice;
        /**
         * A float, as in SaleGoodsItem, while the other rates and amounts here are doubles.
         */
        public float TaxRate;
        public int ReferenceBillId;
        public int ReferenceBillItemId;
        /**
         * ProperyName1 and ProperyName2 carry property names as plain strings, where SaleGoodsItem
         * keeps property ids and entity lists.
         */
        public String ProperyName1;

        public String ProperyName2;
        public String AuditedStatus;
        public String ExecutedStatus;
        public String ExMnemonic;
        public String ExDepartmentIdPath;
        public int ReferenceBillTypeId;
        public double ReferencedQuantity;
        public String SettledStatus;
        public String LocationName;

        /************************** 铝合金配件行业商品属性 *****************/
        public String AluminumColor;
        /**
         * The same string attributes as in SaleGoodsItem.ValueEntity, but without "" defaults
         * here, so each is null when unset.
         */
        public String GlassColor;
        public String Pedestal;
        public String Direction;
        public String Lengthc;
        public String width;
        public String high;
        public String area;//商品规格项数值(面积)

        /**
         * IsActivity and IsVip are false when unset, while the unset strings above are null.
         */
        public boolean IsActivity;
        public boolean IsVip;
    }
}
