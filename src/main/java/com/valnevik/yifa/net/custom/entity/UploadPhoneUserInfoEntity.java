package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class UploadPhoneUserInfoEntity extends EmptyEntity {

    /**
     * HasError : false
     * Value : 用户 版本更新成功
     * Information : null
     * PageInfo : null
     * Tag : null
     * MValue : null
     * AffectedRowCount : 0
     */

    public boolean HasError;
    /**
     * Value here is a plain text message, not a nested object.
     */
    public String Value;
    public Object Information;
    public Object PageInfo;
    public Object Tag;
    public Object MValue;
    public int AffectedRowCount;
}
