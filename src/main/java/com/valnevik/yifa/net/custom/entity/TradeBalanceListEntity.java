/*
 * Holds a server response that lists per-trader balances for an accounting month, one ValueEntity
 * per trader, alongside HasError and the row count. It is a plain data holder with no methods.
 * Nothing here is parceled or computed, so every amount is exactly what the response supplied.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class TradeBalanceListEntity extends EmptyEntity {

    /**
     * HasError : false
     * Value : [{"AccMonthId":16,"AccMonthName":"2016年12月","TraderId":1001,"TraderType":"C","TraderTypeName":"客户","TraderLevelName":"级别1","TraderClassName":"试验分类1","TraderName":"竞寻客户","TraderMnemonic":"JXKH","TraderFullName":"","StartReceivableAmount":0,"StartPayableAmount":0,"ReceivableAmount":18000,"PayableAmount":0,"EndReceivableAmount":18000,"EndPayableAmount":0,"EndBalance":0,"Detail":0},{"AccMonthId":16,"AccMonthName":"2016年12月","TraderId":1002,"TraderType":"C","TraderTypeName":"客户","TraderLevelName":"级别1","TraderClassName":"试验分类1","TraderName":"硕登客户","TraderMnemonic":"ZDKH","TraderFullName":"","StartReceivableAmount":0,"StartPayableAmount":0,"ReceivableAmount":4700,"PayableAmount":0,"EndReceivableAmount":4700,"EndPayableAmount":0,"EndBalance":0,"Detail":0},{"AccMonthId":16,"AccMonthName":"2016年12月","TraderId":1004,"TraderType":"S","TraderTypeName":"供应商","TraderLevelName":"级别1","TraderClassName":"试验供应商分类1","TraderName":"每天最多供应商","TraderMnemonic":"MTZDGYS","TraderFullName":"","StartReceivableAmount":0,"StartPayableAmount":0,"ReceivableAmount":0,"PayableAmount":8760,"EndReceivableAmount":0,"EndPayableAmount":8760,"EndBalance":0,"Detail":0},{"AccMonthId":16,"AccMonthName":"2016年12月","TraderId":1005,"TraderType":"S","TraderTypeName":"供应商","TraderLevelName":"","TraderClassName":"","TraderName":"硕登供应商","TraderMnemonic":"ZDGYS","TraderFullName":"","StartReceivableAmount":0,"StartPayableAmount":0,"ReceivableAmount":0,"PayableAmount":48900,"EndReceivableAmount":0,"EndPayableAmount":48900,"EndBalance":0,"Detail":0}]
     * Information :
     * PageInfo :
     * Tag :
     * MValue :
     * AffectedRowCount : 0
     */

    public boolean HasError;
    /**
     * Declared as String here, whereas the sibling response classes type this slot as Object.
     */
    public String Information;
    public Object PageInfo;
    public Object Tag;
    public Object MValue;
    public int AffectedRowCount;
    /**
     * There is one element per trader. In the sample, customers (TraderType C) and suppliers (S)
     * share one list and are told apart only by TraderType and TraderTypeName.
     */
    public List<ValueEntity> Value;

    public static class ValueEntity {
        /**
         * AccMonthId : 16
         * AccMonthName : 2016年12月
         * TraderId : 1001
         * TraderType : C
         * TraderTypeName : 客户
         * TraderLevelName : 级别1
         * TraderClassName : 试验分类1
         * TraderName : 竞寻客户
         * TraderMnemonic : JXKH
         * TraderFullName :
         * StartReceivableAmount : 0
         * StartPayableAmount : 0
         * ReceivableAmount : 18000
         * PayableAmount : 0
         * EndReceivableAmount : 18000
         * EndPayableAmount : 0
         * EndBalance : 0
         * Detail : 0
         */

        public int AccMonthId;
        public String AccMonthName;
        public int TraderId;
        public String TraderType;
        public String TraderTypeName;
        public String TraderLevelName;
        public String TraderClassName;
        public String TraderName;
        public String TraderMnemonic;
        public String TraderFullName;
        /**
         * Start, period and end amounts are stored separately. In the sample the end figure equals
         * start plus period, for example 0 + 18000 = 18000 for receivables, but no code here
         * computes or checks that. All amounts are doubles, so fractional values carry binary
         * rounding.
         */
        public double StartReceivableAmount;
        public double StartPayableAmount;
        public double ReceivableAmount;
        public double PayableAmount;
        public double EndReceivableAmount;
        public double EndPayableAmount;
        public double EndBalance;
        /**
         * A String field, while the sample response shows a number in this position.
         */
        public String Detail;
    }
}
