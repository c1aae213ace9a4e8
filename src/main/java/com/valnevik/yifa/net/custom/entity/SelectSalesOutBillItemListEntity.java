/*
 * Describes the lines of a sales-out bill: a status envelope whose Value list holds one
 * ValueEntity per product line, with quantities, units, prices, trader, warehouse and location
 * data. Each line embeds the product's units as ProductUnitEntity.ValueEntity objects instead of
 * declaring its own unit type. No method reads or combines the fields, so values such as
 * TotalPrice are kept as delivered and never recomputed here.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class SelectSalesOutBillItemListEntity extends EmptyEntity {


    /**
     * AffectedRowCount : 1
     * HasError : false
     * MValue : null
     * Value : [{"Id":4647,"BillId":2925,"ReferenceBillTypeId":23000000,"ReferenceBillId":2768,"ReferenceBillItemId":4647,"Quantity":100,"ReferencedQuantity":100,"UnitId":51000000,"BasicUnitId":51000000,"BasicQuantity":100,"SalesType":0,"ProductId":882,"LocationId":0,"OrderCode":"SA171022001","SalesTypeName":"正常销售","ProductMnemonic":"QCY（白）","PackSpec":"白","PackString":"1GSP","BasicFactor":0,"ProperyName2":"白","ProperyName1":"","DefaultLocationName":"","LocationName":"","ProperyId2":1756,"ProperyId1":0,"ReceiveMethod":"","BatchId":"","UnitPrice":0,"TotalPrice":0,"WarehouseId":0,"Remark":"","DeliveryAddress":"","DetailRemark":"","ContactId":895,"Trader":"","TraderId":895,"Amount":0,"ExProductName":"漆产-QCY（白）","ExProductUnitName":"GSP","ExBrandName":"全部品牌","ExCategoryName":"全部分类","Discount":0,"BasicUnitPrice":0,"ProductCode":"003011","WarehouseRemark":"","WarehouseName":"","TraderName":"","SalesOutRemark":"Code","TaxRate":0,"Specification":null,"Volume":null,"PriceSystemId":287,"ContactName":"","TraderPhone":"","DefaultLocationId":0,"ProductUnitList":[{"Mnemonic":"GSPX","Code":"","Remark":"","Name":"套","Scale":0,"ProductUnitId":51000001,"ProductId":0,"BasicProductUnitId":51000000},{"Mnemonic":"GSP","Code":"","Remark":"","Name":"GSP","Scale":1,"ProductUnitId":51000000,"ProductId":0,"BasicProductUnitId":51000000}]}]
     * Tag : null
     * PageInfo : null
     * Information : null
     */

    public int AffectedRowCount;
    public Object MValue;
    public Object Tag;
    public Object PageInfo;
    public Object Information;
    /**
     * One ValueEntity per bill line; the sample carries a single line.
     */
    public List<ValueEntity> Value;

    public boolean HasError;

    /**
     * One bill line. The Reference fields point at another bill and item; in the sample
     * ReferenceBillItemId equals Id (both 4647) and ReferencedQuantity equals Quantity (both 100).
     */
    public static class ValueEntity {
        /**
         * Id : 4647
         * BillId : 2925
         * ReferenceBillTypeId : 23000000
         * ReferenceBillId : 2768
         * ReferenceBillItemId : 4647
         * Quantity : 100.0
         * ReferencedQuantity : 100.0
         * UnitId : 51000000
         * BasicUnitId : 51000000
         * BasicQuantity : 100.0
         * SalesType : 0
         * ProductId : 882
         * LocationId : 0
         * OrderCode : SA171022001
         * SalesTypeName : 正常销售
         * ProductMnemonic : QCY（白）
         * PackSpec : 白
         * PackString : 1GSP
         * BasicFactor : 0.0
         * ProperyName2 : 白
         * ProperyName1 :
         * DefaultLocationName :
         * LocationName :
         * ProperyId2 : 1756
         * ProperyId1 : 0
         * ReceiveMethod :
         * BatchId :
         * UnitPrice : 0.0
         * TotalPrice : 0.0
         * WarehouseId : 0
         * Remark :
         * DeliveryAddress :
         * DetailRemark :
         * ContactId : 895
         * Trader :
         * TraderId : 895
         * Amount : 0.0
         * ExProductName : 漆产-QCY（白）
         * ExProductUnitName : GSP
         * ExBrandName : 全部品牌
         * ExCategoryName : 全部分类
         * Discount : 0.0
         * BasicUnitPrice : 0.0
         * ProductCode : 003011
         * WarehouseRemark :
         * WarehouseName :
         * TraderName :
         * SalesOutRemark : Code
         * TaxRate : 0.0
         * Specification : null
         * Volume : null
         * PriceSystemId : 287
         * ContactName :
         * TraderPhone :
         * DefaultLocationId : 0
         * ProductUnitList : [{"Mnemonic":"GSPX","Code":"","Remark":"","Name":"套","Scale":0,"ProductUnitId":51000001,"ProductId":0,"BasicProductUnitId":51000000},{"Mnemonic":"GSP","Code":"","Remark":"","Name":"GSP","Scale":1,"ProductUnitId":51000000,"ProductId":0,"BasicProductUnitId":51000000}]
         */

        public int Id;
        public int BillId;
        public int ReferenceBillTypeId;
        public int ReferenceBillId;
        public int ReferenceBillItemId;
        /**
         * Doubles, so fractional quantities fit; the sample's integer 100 is held as 100.0.
         */
        public double Quantity;
        public double ReferencedQuantity;
        public int UnitId;
        public int BasicUnitId;
        /**
         * In the sample UnitId and BasicUnitId match, and BasicQuantity equals Quantity at 100.
         */
        public double BasicQuantity;
        public int SalesType;
        public int ProductId;
        public int LocationId;
        /**
         * Code has no key in the sample payload; as a String it keeps its default null when no
         * value is supplied.
         */
        public String Code;
        public String OrderCode;
        public String SalesTypeName;
        public String ProductMnemonic;
        public String PackSpec;
        public String PackString;
        public double BasicFactor;
        public String ProperyName2;
        public String ProperyName1;
        public String DefaultLocationName;
        public String LocationName;
        /**
         * Property slots pair by number, ProperyId2 with ProperyName2 (1756 with a non-empty name
         * in the sample) and ProperyId1 with ProperyName1 (0 with an empty name).
         */
        public int ProperyId2;
        public int ProperyId1;
        public String ReceiveMethod;
        public String BatchId;
        /**
         * Prices and totals are taken as sent; nothing here multiplies UnitPrice by Quantity to
         * check TotalPrice, and all are 0 in the sample.
         */
        public double UnitPrice;
        public double TotalPrice;
        public int WarehouseId;
        public String Remark;
        public String DeliveryAddress;
        public String DetailRemark;
        public int ContactId;
        public String Trader;
        public int TraderId;
        public double Amount;
        public String ExProductName;
        public String ExProductUnitName;
        public String ExBrandName;
        public String ExCategoryName;
        public double Discount;
        public double BasicUnitPrice;
        public String ProductCode;
        public String WarehouseRemark;
        public String WarehouseName;
        public String TraderName;
        public String SalesOutRemark;
        public double TaxRate;
        /**
         * Typed as Object because the sample only shows null for them, so readers must inspect or
         * cast these values before use.
         */
        public Object Specification;
        public Object Volume;
        public int PriceSystemId;
        public String ContactName;
        public String TraderPhone;
        /**
         * Reuses ProductUnitEntity.ValueEntity; the sample lists two units, one with Scale 0 and
         * one with Scale 1 whose ProductUnitId equals its BasicProductUnitId.
         */
        public List<ProductUnitEntity.ValueEntity> ProductUnitList;
    }
}
