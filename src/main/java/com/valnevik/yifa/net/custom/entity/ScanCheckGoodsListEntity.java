/*
 * Holds one page of goods rows, each with dispatched and not-dispatched quantities, as public
 * fields that repeat the keys of the sample response in the class comment, casing included. The
 * outer object carries the call's status fields, a PageInfoEntity that describes the page, and a
 * Value list with one ValueEntity per goods row. Nothing here computes or validates, so each value
 * is kept exactly as it was filled in.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class ScanCheckGoodsListEntity extends EmptyEntity {


    /**
     * AffectedRowCount : 1
     * HasError : false
     * MValue : null
     * Value : [{"ProductPictureList":null,"Name":"多快好省（黑黑黑OO)","Code":"1231","Mnemonic":"","Id":1629,"PackSpec":"黑","CategoryName":"全部分类","BrandName":"全部品牌","AlreadyDispatchQuantity":"0","NotDispatchQuantity":"100"}]
     * Tag : null
     * PageInfo : {"TotalCount":1,"PageIndex":1,"PageLength":15,"SortedColumn":"","SortOrder":0}
     * Information : null
     */

    public int AffectedRowCount;
    public Object MValue;
    public Object Tag;
    public Object Information;
    /**
     * Unlike the sibling entities, which leave PageInfo as an untyped Object, this one is a nested
     * class; the sample shows PageIndex 1 and PageLength 15 with a TotalCount of 1.
     */
    public PageInfoEntity PageInfo;
    public List<ValueEntity> Value;

    public boolean HasError;

    public static class PageInfoEntity {
        /**
         * TotalCount : 1
         * PageIndex : 1
         * PageLength : 15
         * SortedColumn :
         * SortOrder : 0
         */

        public int TotalCount;
        public int PageIndex;
        public int PageLength;
        public String SortedColumn;
        public int SortOrder;
    }

    public static class ValueEntity {
        /**
         * ProductPictureList : null
         * Name : 多快好省（黑黑黑OO)
         * Code : 1231
         * Mnemonic :
         * Id : 1629
         * PackSpec : 黑
         * CategoryName : 全部分类
         * BrandName : 全部品牌
         * AlreadyDispatchQuantity : 0
         * NotDispatchQuantity : 100
         */

        public List<ProductPicture> ProductPictureList;
        public String Name;
        public String Code;
        public String Mnemonic;
        public int Id;
        public String PackSpec;
        public String CategoryName;
        public String BrandName;
        /**
         * Both dispatch quantities arrive quoted, such as "0" and "100" in the sample, so they are
         * Strings and must be parsed before any arithmetic.
         */
        public String AlreadyDispatchQuantity;
        public String NotDispatchQuantity;
    }
}
