/*
 * Lazily builds a separate shared PriceSystem whose list starts with the Id 0 entry and then holds
 * the ten entries from PriceSystemGenerator, so index equals Id for all eleven.
 */
package com.valnevik.yifa.util;

import com.valnevik.yifa.vo.PriceSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:完整的价格体系列表（调拨价用）：第一项为采购价（Id 0，对应 Price0，也是新建调拨单的默认调拨价），
 * 其后是 PriceSystemGenerator 的价格1 到 价格10（Id 1 到 10）。
 */
public class PriceSystemGeneratorComplete {

    private static PriceSystem priceSystem;

    /**
     * 第一次调用时生成，之后一直返回同一个对象
     */
    public static synchronized PriceSystem getInstance() {
        if (priceSystem == null) {
            priceSystem = new PriceSystem();
            priceSystem.PriceSystemList = new ArrayList<>();
            priceSystem.PriceSystemList.add(PriceSystemGenerator.create(0, "采购价", 0));
            // Only references are copied: the ten entry objects are shared by both lists, so a
            // change to one shows in both, while the lists themselves stay separate.
            priceSystem.PriceSystemList.addAll(PriceSystemGenerator.getInstance().PriceSystemList);
        }
        return priceSystem;
    }

    /**
     * 与 getInstance().PriceSystemList 同序的名称列表，每次返回新列表
     */
    public static List<String> getPriceSystemName() {
        return PriceSystemGenerator.names(getInstance());
    }
}
