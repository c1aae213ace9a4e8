/*
 * Holds one cart line: a goods record plus the sale type, price system, warehouse and unit chosen
 * for it. Count, price and discount are set separately after construction, and count starts at 0.
 */
package com.valnevik.yifa.vo;

import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;

/**
 * 已经加入购物车的商品相关数据
 */
public class ChosenGoodsDetail {
    //数量
    public int count = 0;
    //单价
    public float price;
    //折扣
    public double discount;
    //商品基本信息
    public GoodsListEntity.ValueEntity goodsEntity;
    //商品销售类型
    public SaleTypeList.SaleType saleType;
    //商品价格体系
    public PriceSystem.PriceSystemListEntity priceSystem;
    //商品仓库
    public RepositoryListEntity.ValueEntity repository;
    //商品单位
    public ProductUnitEntity.ValueEntity unit;
    //商品id
    public int goodsId;

    public ChosenGoodsDetail(GoodsListEntity.ValueEntity goodsEntity, SaleTypeList.SaleType saleType, PriceSystem.PriceSystemListEntity priceSystem,
                             RepositoryListEntity.ValueEntity repository, ProductUnitEntity.ValueEntity unit) {
        this.goodsEntity = goodsEntity;
        this.saleType = saleType;
        this.priceSystem = priceSystem;
        this.repository = repository;
        this.unit = unit;
        // goodsId is copied from goodsEntity.Id here, so a null goodsEntity throws
        // NullPointerException. Later reassigning goodsEntity does not update goodsId.
        this.goodsId = goodsEntity.Id;
    }
}
