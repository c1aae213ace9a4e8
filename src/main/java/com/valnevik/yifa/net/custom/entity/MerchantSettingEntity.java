/*
 * Holds a result envelope like its siblings, but with private fields behind getters and setters
 * and a ValueBean payload that pairs PhoneCode with ConfigContent text. Callers must go through
 * the accessors, because direct field access as on the other entities does not compile here.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class MerchantSettingEntity extends EmptyEntity {

    private boolean HasError;
    private Object Information;
    private Object PageInfo;
    private int AffectedRowCount;
    private Object Tag;
    private Object MValue;
    private ValueBean Value;

    public ValueBean getValue() {
        return Value;
    }

    public void setValue(ValueBean Value) {
        this.Value = Value;
    }

    /**
     * The boolean getter uses the is-prefix form, so it is isHasError rather than getHasError, and
     * code that looks up accessors by name must use that name.
     */
    public boolean isHasError() {
        return HasError;
    }

    public void setHasError(boolean HasError) {
        this.HasError = HasError;
    }

    public Object getInformation() {
        return Information;
    }

    public void setInformation(Object Information) {
        this.Information = Information;
    }

    public Object getPageInfo() {
        return PageInfo;
    }

    public void setPageInfo(Object PageInfo) {
        this.PageInfo = PageInfo;
    }

    public int getAffectedRowCount() {
        return AffectedRowCount;
    }

    public void setAffectedRowCount(int AffectedRowCount) {
        this.AffectedRowCount = AffectedRowCount;
    }

    public Object getTag() {
        return Tag;
    }

    public void setTag(Object Tag) {
        this.Tag = Tag;
    }

    public Object getMValue() {
        return MValue;
    }

    public void setMValue(Object MValue) {
        this.MValue = MValue;
    }

    public static class ValueBean {

        /**
         * ConfigContent is kept as raw text; this class does not parse it.
         */
        private String PhoneCode;
        private String ConfigContent;

        public String getPhoneCode() {
            return PhoneCode;
        }

        public void setPhoneCode(String PhoneCode) {
            this.PhoneCode = PhoneCode;
        }

        public String getConfigContent() {
            return ConfigContent;
        }

        public void setConfigContent(String ConfigContent) {
            this.ConfigContent = ConfigContent;
        }
    }
}
