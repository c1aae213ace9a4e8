/*
 * Holds a result whose Value is a list of stock rows per product and warehouse. Each row has
 * opening, in, out and end quantities and amounts as doubles, their pack-string forms as text, and
 * the product's units in ProductUnitList. Rows are plain public fields with no parceling and no
 * computed members.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class InventoryListEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public List<ValueEntity> Value;

    public static class ValueEntity {

        public int WarehouseId;
        public String WarehouseName;
        public String StatusName;
        public String ProductPackSpec;
        public String ProductStockValue;
        public String ProductStockCount;
        public String CategoryName;
        public String BrandName;
        public int Status;
        public String AccMonthName;
        public int AccMonthId;
        public String BatchId;
        public double InitQuantity;
        public double InitCostPrice;
        public double InQuantity;
        public double OutQuantity;
        public String ProperyName1;
        public String ProperyName2;
        public int ProductId;
        public String Code;
        public String Mnemonic;
        public String ProductName;
        public String BasicUnitName;
        public int BasicUnitId;
        public String InPackString;
        public String OutPackString;
        /**
         * EndQuantity is stored as sent; no code here computes it from InitQuantity, InQuantity
         * and OutQuantity, so nothing keeps it in step with them.
         */
        public double EndQuantity;
        public String EndPackString;
        public double EndAmount;
        public String InitPackString;
        public List<ProductUnitEntity.ValueEntity> ProductUnitList;
    }
}
