/*
 * Holds a result envelope whose ValueBean payload carries version data as strings plus an int
 * versionNumber; here MValue is typed String rather than Object.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class GetServerVersionEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public String MValue;
    public ValueBean Value;

    public static class ValueBean {

        public String accSetVersionString;
        public String smallVersion;
        public String versionString;
        public int versionNumber;
    }
}
