/*
 * Holds per-day totals: each ValueEntity pairs a DateDay timestamp with the Amount for that day,
 * inside the usual status fields, where Information is a String. The sample returns one day with
 * Amount 0.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class StatisticsAmountByDayEntity extends EmptyEntity {

    /**
     * AffectedRowCount : 1
     * HasError : false
     * MValue : null
     * Value : [{"DateDay":1510704000000,"Amount":0}]
     * Tag : null
     * PageInfo : null
     * Information :
     */

    public int AffectedRowCount;
    public Object MValue;
    public Object Tag;
    public Object PageInfo;
    public String Information;
    public List<ValueEntity> Value;

    public boolean HasError;

    public static class ValueEntity {
        /**
         * DateDay : 1510704000000
         * Amount : 0.0
         */

        public long DateDay;
        public double Amount;
    }
}
