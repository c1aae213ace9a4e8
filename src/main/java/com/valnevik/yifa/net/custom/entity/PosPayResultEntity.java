/*
 * Two strings with getters and setters and no validation. Both stay null until set, so callers
 * must handle null before comparing resCode.
 */
package com.valnevik.yifa.net.custom.entity;

/**
 * POS 刷卡交易的结果（收单应用返回的 transData）。resCode 为 "00" 表示交易成功，否则 resDesc 是
 * 失败说明。setter 供反序列化使用。
 */
public class PosPayResultEntity {

    private String resCode;
    private String resDesc;

    public String getResCode() {
        return resCode;
    }

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }

    public String getResDesc() {
        return resDesc;
    }

    public void setResDesc(String resDesc) {
        this.resDesc = resDesc;
    }
}
