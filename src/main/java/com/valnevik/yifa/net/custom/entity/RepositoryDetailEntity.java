/*
 * Data holder for one record with code, name, status and trader fields, two location lists sharing
 * one element type, and department links. It has no methods, so callers read and assign the public
 * fields directly.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

/**
 * 获取仓库详情实体
 */

public class RepositoryDetailEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public String Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    public static class ValueEntity {

        public int Id;
        /**
         * These text fields start as empty strings, so a newly constructed instance holds no null
         * in them until something assigns null.
         */
        public String Code="";
        public String Name="";
        public String Sign="";
        public int Status;
        public int TypeId;
        public boolean LockStock;
        public int TraderId;
        public String TraderName="";
        public List<ProductLocationEntity.ValueEntity> ProductLocationList;
        public List<ProductLocationEntity.ValueEntity> DeletedLocationList;
        public List<DepartmentWarehouseListEntity> DepartmentWarehouseList;

        public static class DepartmentWarehouseListEntity{
            public String DepartmentName = "";
            public int DepartmentId;
            public boolean SalesDefault;
            public boolean PurchaseDefault;
            public boolean TopUse;
            public boolean BottomUse;
            public int WarehouseId;
        }
    }
}
