/*
 * Carries the result of a sale-order selection as a status envelope plus a Value list of
 * ValueEntity rows, one per order, each with its id, code, trader and amount totals. PageInfo is
 * an untyped Object because the sample returns null there, and no code in the class converts or
 * checks the values.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class SelectSaleOrderEntity extends EmptyEntity {

    /**
     * AffectedRowCount : 1
     * HasError : false
     * MValue : null
     * Value : [{"Id":3274,"BillTypeId":23000000,"BillDate":16557456000000,"Code":"SA171224003","TraderId":893,"Amount":0,"Remark":"","BillTypeName":"销售订单","TraderName":"","UnfinishedAmount":0,"FinishedAmount":0}]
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
         * Id : 3274
         * BillTypeId : 23000000
         * BillDate : 1173979648000000
         * Code : SA171224003
         * TraderId : 893
         * Amount : 0.0
         * Remark :
         * BillTypeName : 销售订单
         * TraderName :
         * UnfinishedAmount : 0.0
         * FinishedAmount : 0.0
         */

        public int Id;
        public int BillTypeId;
        /**
         * Held as a long because the sample values are larger than an int can hold.
         */
        public long BillDate;
        public String Code;
        public int TraderId;
        public double Amount;
        public String Remark;
        public String BillTypeName;
        public String TraderName;
        public double UnfinishedAmount;
        public double FinishedAmount;

    }
}
