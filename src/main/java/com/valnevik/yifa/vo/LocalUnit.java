/*
 * Holds a list of units, each with a name and an ordinal.
 */
package com.valnevik.yifa.vo;

import java.util.List;

public class LocalUnit {

    public List<LocalUnitEntity> LocalUnitList;

    public static class LocalUnitEntity {
        public String Name;
        public int Ordinal;
    }

}
