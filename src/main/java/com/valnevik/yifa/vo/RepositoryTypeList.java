/*
 * Builds the fixed set of warehouse types, each with a bit-flag type value (1, 2, 4, 8, 16) and a
 * UI index. It also builds a parallel name list, where typeNames.get(index) gives that type's
 * name.
 */
package com.valnevik.yifa.vo;

import java.util.ArrayList;
import java.util.List;

public class RepositoryTypeList {
    //仓库名字
    public List<String> typeNames = new ArrayList<>();
    public List<RepositoryType> types = new ArrayList<>();

    public static class RepositoryType {
        public String name;
        //仓库类型
        public int type;
        //用于UI显示，一般从0开始  通过它来拿到对应的仓库名字
        public int index;

        public RepositoryType(String name, int type, int index) {
            this.name = name;
            this.type = type;
            this.index = index;
        }

        public RepositoryType() {
        }
    }

    public RepositoryTypeList() {
        types.add(new RepositoryType("样品仓", 1, 0));
        types.add(new RepositoryType("成品仓", 2, 1));
        types.add(new RepositoryType("半成品仓", 4, 2));
        types.add(new RepositoryType("辅料仓", 8, 3));
        types.add(new RepositoryType("工厂辅料仓", 16, 4));

        // add(index, name) inserts at the type's index. This only works because the indexes are
        // added in order 0 to 4; an index past the current size would throw
        // IndexOutOfBoundsException.
        for (RepositoryType type : types) {
            typeNames.add(type.index, type.name);
        }
    }
}
