/*
 * Wraps a list of settle methods in the standard status fields. It declares no row type of its own
 * and reuses SettleMethodEntity.ValueEntity, so each element has whatever fields that class
 * defines; the sample row shows ids, a method name and several amount totals.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class SettleMethodListEntity extends EmptyEntity {


    /**
     * AffectedRowCount : 1
     * HasError : false
     * MValue : null
     * Value : [{"Type":2,"ContactId":893,"SettleMethodId":5401001,"SettleMethodName":"现金结算","Amount":0,"ReceivedPrincipal":0,"Discount":0,"ShouldReceived":0,"Summary":null,"AccountId":0,"AccountName":null,"ReceiveBillId":0,"AgencyCommission":0,"RefundoBillId":0,"TotalPrice":0,"FinishAmount":0,"PaidAmount":0,"TotalAmount":0,"SettlementAmount":0,"TotalCost":0,"BillId":0,"FlowerGifts":0,"ProfitMargin":0}]
     * Tag : null
     * PageInfo : null
     * Information : null
     */

    public int AffectedRowCount;
    public Object MValue;
    public Object Tag;
    public Object PageInfo;
    public Object Information;
    public List<SettleMethodEntity.ValueEntity> Value;

    public boolean HasError;
}
