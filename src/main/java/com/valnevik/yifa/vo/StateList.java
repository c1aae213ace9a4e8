/*
 * Builds the status options shown in the UI. The constructor's type picks either the six goods
 * statuses or a two-entry disable/enable set, and a parallel string list is indexed by each
 * state's index.
 */
package com.valnevik.yifa.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品状态集合
 */
public class StateList {
    //UI显示在界面上的状态，可复用，外层判断是use goods 还是 use custom end 在内部进行赋值

    public List<State> datas = new ArrayList<>();
    public List<String> statusStrs;
    public static final int TYPE_GOODS = 1;
    public static final int TYPE_OTHER = 0;

    public static class State {
        public int index;
        //后台返回的状态
        public int status;
        //客户端自己用于标识的
        public String statusStr;

        public State(int status, String statusStr, int index) {
            this.index = index;
            this.status = status;
            this.statusStr = statusStr;
        }
    }


    /**
     * Any type other than TYPE_GOODS, not just TYPE_OTHER, gets the two-entry list.
     */
    public StateList(int type) {
        /*
        ** 商品状态
        * 1 新品 2 启用 4 停用 8淘汰 64 促销 128 推荐
         */
        if (type == TYPE_GOODS) {
            datas.add(new State(1, "新品", 0));
            datas.add(new State(2, "启用", 1));
            datas.add(new State(4, "停用", 2));
            datas.add(new State(8, "淘汰", 3));
            datas.add(new State(64, "促销", 4));
            datas.add(new State(128, "推荐", 5));
        } else {
            // Indexes are reassigned in this set, so index 0 is 停用 (status 4) rather than 新品.
            // Status values, not indexes, stay the same across the two sets.
            datas.add(new State(4, "停用", 0));
            datas.add(new State(2, "启用", 1));
        }

        // Filled after datas, whose indexes run from 0 upward in insertion order, so each
        // add(index, ...) appends.
        statusStrs = new ArrayList<>();
        for (State item : datas) {
            statusStrs.add(item.index, item.statusStr);
        }
    }
}
