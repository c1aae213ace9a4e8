/*
 * Builds the fixed set of sale and stock movement types, each with a bit-flag type, a UI index and
 * a stock factor. It also builds a name list indexed by UI index.
 */
package com.valnevik.yifa.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 进货出货各种状态集合
 */
public class SaleTypeList {
    //进货出货名字
    public List<String> typeNames = new ArrayList<>();
    public List<SaleType> types = new ArrayList<>();

    public static class SaleType {
        public String name;
        //存库影响因子，1为正，-1为负，0为无
        public int factor;
        //进货出货类型
        public int type;
        //用于UI显示，一般从0开始  通过它来拿到对应的进货出货名字
        public int index;

        public SaleType(String name, int type, int index, int factor) {
            this.name = name;
            this.type = type;
            this.index = index;
            this.factor = factor;
        }

        public SaleType() {
        }
    }

    public SaleTypeList() {
        // factor is the fourth argument, after index. For example, 退 has type 2, index 1 and
        // factor -1, so it lowers stock, while 售 and 调 raise it.
        types.add(new SaleType("售", 1, 0, 1));
        types.add(new SaleType("退", 2, 1, -1));
        types.add(new SaleType("补", 4, 2, 0));
        types.add(new SaleType("换", 8, 3, 0));
        types.add(new SaleType("赠", 16, 4, 0));
        types.add(new SaleType("返", 32, 5, 0));
        types.add(new SaleType("调", 64, 6, 1));
        types.add(new SaleType("兑", 128, 7, 0));

        // As with the warehouse list, the indexes must run 0 to 7 in insertion order for
        // add(index, ...) to succeed and keep names aligned with their types.
        for (SaleType type : types) {
            typeNames.add(type.index, type.name);
        }
    }
}
