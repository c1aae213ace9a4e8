/*
 * Has the same shape as the memory sales price result: Value holds one named setting, and that
 * setting's own Value string, Text, bounds and IsSysParam flag sit under the envelope's Value.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class NotifyUseMemoryPriceEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public ValueEntity Value;

    public static class ValueEntity {

        public boolean IsSysParam;
        public String Name;
        public String Text;
        public String Value;
        public Object Minimum;
        public Object Maximum;
    }
}
