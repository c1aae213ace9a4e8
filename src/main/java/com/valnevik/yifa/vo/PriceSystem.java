/*
 * Wraps the list of price systems; each entry carries an id, name, ordinal, enabled flag and
 * IsOrderMeetingPrice flag.
 */
package com.valnevik.yifa.vo;

import java.util.List;

/**
 * 商品处理：所有价格体系实体类
 */
public class PriceSystem {

    public List<PriceSystemListEntity> PriceSystemList;

    public static class PriceSystemListEntity {
        public int Id;
        public String Name;
        public int Ordinal;
        public boolean Enable;
        public boolean IsOrderMeetingPrice;
    }
}
