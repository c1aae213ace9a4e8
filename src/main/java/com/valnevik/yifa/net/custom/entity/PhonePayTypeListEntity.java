/*
 * Plain fields filled from the response, with no logic. A key missing from the response leaves its
 * id at the default 0, which reads the same as an account that is not set.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

/**
 * 手机收款方式对应的收款账户：Fetch PhonePayType 的应答。尽管名字里有 List，Value 是一个对象。
 */
public class PhonePayTypeListEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    /**
     * 每种收款方式对应的会计科目（AccSubject）Id，0 表示未设置。
     */
    public static class ValueEntity {

        public int WeiXinPayId;      //微信
        public int ZhiFuBaoPayId;    //支付宝
        public int YinLianPosPayId;  //银联 POS
        public int XianJinPosPayId;  //现金
    }
}
