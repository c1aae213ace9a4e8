/*
 * Holds a server response that lists resource permissions for a user, one ValueEntity per resource
 * with its Allow flag. It is a plain data holder with no logic.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class UserPermissionListEntity extends EmptyEntity {

    /**
     * HasError : false
     * Value : [{"UserId":1,"ResourceId":"POS_修改商品价格","ResourceName":"POS_修改商品价格","ParentId":"","Allow":true},{"UserId":1,"ResourceId":"销售","ResourceName":"销售","ParentId":"","Allow":true},{"UserId":1,"ResourceId":"关店","ResourceName":"关店","ParentId":"","Allow":true},{"UserId":1,"ResourceId":"促销管理","ResourceName":"促销管理","ParentId":"促销","Allow":true},{"UserId":1,"ResourceId":"拉取数据","ResourceName":"拉取数据","ParentId":"","Allow":true}]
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
    public List<ValueEntity> Value;

    /**
     * In the sample, ParentId is empty for most entries and holds another entry's name for one.
     * Allow is a primitive boolean, so an entry that never had it set reads as false.
     */
    public static class ValueEntity {
        /**
         * UserId : 1
         * ResourceId : POS_修改商品价格
         * ResourceName : POS_修改商品价格
         * ParentId :
         * Allow : true
         */

        public int UserId;
        public String ResourceId;
        public String ResourceName;
        public String ParentId;
        public boolean Allow;
    }
}
