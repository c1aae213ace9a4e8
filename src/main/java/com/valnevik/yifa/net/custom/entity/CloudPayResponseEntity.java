/*
 * Carries a cloud-pay reply as flat public String fields, including amount and sign. Nothing here
 * parses or validates them, and nothing checks the signature.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class CloudPayResponseEntity extends EmptyEntity {

    public String respcd;
    public String terminalid;
    public String charset;
    public String version;
    public String inscd;
    public String qrcode;
    public String busicd;
    public String txndir;
    public String mchntid;
    public String origOrderNum;
    public String orderNum;
    public String transTime;
    public String signType;
    public String sign;
    public String errorDetail;
    public String txamt;
    public String chcd;
}
