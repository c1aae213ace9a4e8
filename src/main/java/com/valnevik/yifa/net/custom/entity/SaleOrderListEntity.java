/*
 * A response envelope for one page of bill summaries. Each row holds only seven fields, with no
 * line items and no Parcelable support.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

/**
 * 销售出库单查询：FetchList SalesOutBillInfoList 的应答，Value 是一页单据行，分页到空列表为止。
 */
public class SaleOrderListEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    /**
     * 一张单据。Status 低 3 位：1 草稿、2 已审核、4 已记账（68、132 也按已记账显示）；BillDate 是
     * Unix 秒。
     */
    public static class ValueEntity {

        public int Id;
        public String Code;
        public long BillDate;
        public String TraderName;
        public double Amount;
        /**
         * Mask with 7 to get the state: 68 is 1000100 in binary and 132 is 10000100, so both give
         * 4, posted.
         */
        public int Status;
        public int PrintedCount;
    }
}
