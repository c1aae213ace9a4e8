/*
 * Lists the cost calculation methods, each pairing a display name with a numeric id. The static
 * helpers convert between name and id by scanning values() in declaration order.
 */
package com.valnevik.yifa.vo;

import java.util.ArrayList;
import java.util.List;

public enum CostCalcMethod {
    WEIGHTED_MEAN_METHOD("加权平均法", 1),
    CUSTOM_COST_PRICE("自定义成本价", 2),
    PURCHASE_PRICE("采购价", 4),
    RECENT_PURCHASE_PRICE("最近采购价", 5),
    MOVING_WEIGHTED_MEAN_METHOD("移动加权平均法", 6);

    private CostCalcMethod(String Name, int Id) {
        this.Name = Name;
        this.Id = Id;
    }

    private String Name;
    private int Id;

    public String getName() {
        return Name;
    }

    /**
     * The setters change state shared by the single enum constant, so a change affects every later
     * lookup below.
     */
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
     * Returns the id of the first constant whose name equals name, or 0 when none matches. A null
     * name also gives 0, since equals is called on the constant's name.
     */
    public static int getId(String name) {
        int Id = 0;
        for (CostCalcMethod info : CostCalcMethod.values()) {
            if (info.Name.equals(name)) {
                Id = info.Id;
                break;
            }
        }
        return Id;
    }

    /**
     * Returns null for an id with no constant; for example 3 gives null because the ids skip it.
     */
    public static String getName(int id) {
        String Name = null;
        for (CostCalcMethod info : CostCalcMethod.values()) {
            if (info.Id == id) {
                Name = info.Name;
                break;
            }
        }
        return Name;
    }

    /**
     * Names come in declaration order, so list position i matches values()[i], not the id.
     */
    public static List<String> getNameList() {
        List<String> nameList = new ArrayList<>();
        for (CostCalcMethod info : CostCalcMethod.values()) {
            nameList.add(info.Name);
        }
        return nameList;
    }
}
