/*
 * Lazily builds one shared PriceSystem with ten enabled entries whose id and ordinal both run from
 * 1 to 10, and offers create and names as package helpers reused by PriceSystemGeneratorComplete.
 * Every caller gets the same list object, so a change to it is seen by all later callers.
 */
package com.valnevik.yifa.util;

import com.valnevik.yifa.vo.PriceSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:开单可选的价格体系：Id 1 到 10，对应货品的 Price1 到 Price10（名称同货品详情里的价格1 到 价格10）。
 * 采购价（Price0）不在其中，调拨单用的完整列表见 PriceSystemGeneratorComplete。
 */
public class PriceSystemGenerator {

    private static PriceSystem priceSystem;

    /**
     * 第一次调用时生成，之后一直返回同一个对象
     */
    public static synchronized PriceSystem getInstance() {
        // The class lock makes the null check and the build happen only once, even with several
        // threads.
        if (priceSystem == null) {
            priceSystem = new PriceSystem();
            priceSystem.PriceSystemList = new ArrayList<>();
            for (int id = 1; id <= 10; id++) {
                // Example: id 3 gets the name "价格" + 3, ordinal 3, Enable true and
                // IsOrderMeetingPrice false.
                priceSystem.PriceSystemList.add(create(id, "价格" + id, id));
            }
        }
        return priceSystem;
    }

    /**
     * 与 getInstance().PriceSystemList 同序的名称列表，每次返回新列表
     */
    public static List<String> getPriceSystemName() {
        return names(getInstance());
    }

    static PriceSystem.PriceSystemListEntity create(int id, String name, int ordinal) {
        PriceSystem.PriceSystemListEntity entity = new PriceSystem.PriceSystemListEntity();
        entity.Id = id;
        entity.Name = name;
        entity.Ordinal = ordinal;
        entity.Enable = true;
        entity.IsOrderMeetingPrice = false;
        return entity;
    }

    static List<String> names(PriceSystem system) {
        List<String> names = new ArrayList<>();
        for (PriceSystem.PriceSystemListEntity item : system.PriceSystemList) {
            // Names keep list order, so name i belongs to entry i.
            names.add(item.Name);
        }
        return names;
    }
}
