/*
 * Data holder for a list of per-warehouse, per-product rows carrying property ids and names, batch
 * and date values, and several quantity figures. It has no methods.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

/**
 * 仓库商品列表
 */
public class RepositoryInfoListEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public String Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity {

        public int WarehouseId;
        public String WarehouseName;
        public int ProductId;
        public String ProductName;
        public int ProperyId1;
        public String ProperyName1;
        public int ProperyId2;
        public String ProperyName2;
        public long BirthDate;
        public long InvalidDate;
        public String BatchId;
        /**
         * Quantity, OutQuantity and SalesQuantity each have a matching PackString text field;
         * SalesOrderQuantity and SalesOutBillQuantity have none.
         */
        public double Quantity;
        public double OutQuantity;
        public double SalesOrderQuantity;
        public double SalesOutBillQuantity;
        public double SalesQuantity;
        public String QuantityPackString;
        public String OutQuantityPackString;
        public String SalesQuantityPackString;
    }
}
