package com.valnevik.yifa.vo;

/**
 * 已选属性
 */
 public class SelectedPropery {
        //库存
        public String Stock;
        //条码编号
        public String Number;
        //已选属性1的id
        public int ProperyId1;
        //已选属性2的id
        public int ProperyId2;
        //属性1下标
        public int Row;
        //属性2下标
        public int Column;
    }
