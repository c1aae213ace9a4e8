/*
 * Holds a result envelope in which Information and Value are both typed as String, not Object.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class LoginEntity extends EmptyEntity {

    public boolean HasError;
    public String Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public String Value;
}
