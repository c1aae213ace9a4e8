/*
 * Lists product types with display names and ids 1 to 3, and maps between name and id by scanning
 * values() in declaration order.
 */
package com.valnevik.yifa.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品的类型
 */

public enum ProductType {
    FINISHED("成品", 1),
    SEMIFINISHED("半成品", 2),
    ACCESSORIES("辅料", 3);

    private ProductType(String Name, int Id) {
        this.Name = Name;
        this.Id = Id;
    }

    private String Name;
    private int Id;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        this.Id = id;
    }

    /**
     * Order follows declaration, so index 0 holds FINISHED's name.
     */
    public static List<String> getNameList() {
        List<String> nameList = new ArrayList<>();
        for (ProductType info : ProductType.values()) {
            nameList.add(info.Name);
        }
        return nameList;
    }

    /**
     * Calls name.equals, so a null name throws NullPointerException. An unknown name returns 0,
     * which no constant uses.
     */
    public static int getTypeId(String name) {
        int id = 0;
        for (ProductType info : ProductType.values()) {
            if (name.equals(info.Name)) {
                id = info.Id;
                break;
            }
        }
        return id;
    }

    /**
     * Returns null for any id outside 1 to 3.
     */
    public static String getTypeName(int id) {
        String name = null;
        for (ProductType info : ProductType.values()) {
            if (id == info.Id) {
                name = info.Name;
                break;
            }
        }
        return name;
    }

}
