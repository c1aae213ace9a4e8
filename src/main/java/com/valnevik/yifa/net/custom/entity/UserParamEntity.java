package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class UserParamEntity extends EmptyEntity {

    /**
     * HasError : false
     * Value : {"UserId":2,"SysParamName":"POS_修改商品价格","Value":"false","Maximum":"","Minimum":""}
     * Information :
     * PageInfo :
     * Tag :
     * MValue :
     * AffectedRowCount : 0
     */

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public Object Tag;
    public Object MValue;
    public int AffectedRowCount;
    public ValueEntity Value;

    public static class ValueEntity {
        /**
         * UserId : 2
         * SysParamName : POS_修改商品价格
         * Value : false
         * Maximum : null
         * Minimum : null
         */

        public int UserId;
        public String SysParamName;
        /**
         * The parameter value arrives as text ("false" in the sample), so a caller must parse
         * booleans and numbers itself.
         */
        public String Value;
        /**
         * Typed Object because the sample sends null here, while the envelope sample shows an
         * empty string.
         */
        public Object Maximum;
        public Object Minimum;
    }
}
