/*
 * Provides a fixed list of local measurement units, embedded as JSON text and parsed by fastjson
 * into one shared LocalUnit object on first use. getInstance builds that object lazily with
 * double-checked locking, and getLocalUnitName reads its LocalUnitList to return the unit names in
 * list order. Every caller shares the same parsed object, so changes made to it through
 * getInstance are seen by all later callers.
 */
package com.valnevik.yifa.util;

import com.alibaba.fastjson.JSON;
import com.valnevik.yifa.vo.LocalUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:本地主单位创建器
 */

public class LocalUnitGenerator {

    /**
     * The field is volatile so that a thread taking the first, unlocked null check in getInstance
     * sees either null or a fully built object. Double-checked locking depends on this.
     */
    private static volatile LocalUnit LocalUnit;
    /**
     * The text lists 29 units, with Ordinal values "1" to "29" written as quoted strings.
     * Converting them to the field types of LocalUnit is left to fastjson.
     */
    private static String localUnitStr = "{\n" +
            "    \"LocalUnitList\": [\n" +
            "        {\n" +
            "            \"Name\": \"包\",\n" +
            "            \"Ordinal\": \"1\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"条\",\n" +
            "            \"Ordinal\": \"2\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"件\",\n" +
            "            \"Ordinal\": \"3\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"双\",\n" +
            "            \"Ordinal\": \"4\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"把\",\n" +
            "            \"Ordinal\": \"5\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"个\",\n" +
            "            \"Ordinal\": \"6\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"克\",\n" +
            "            \"Ordinal\": \"7\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"张\",\n" +
            "            \"Ordinal\": \"8\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"米\",\n" +
            "            \"Ordinal\": \"9\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"对\",\n" +
            "            \"Ordinal\": \"10\",\n" +
            "        },\n" +
            "        {\n" +
            "            \"Name\": \"袋\",\n" +
            "            \"Ordinal\": \"11\",\n" +
            "        },\n" +
            "        {\n" +
            "            \"Name\": \"套\",\n" +
            "            \"Ordinal\": \"12\",\n" +
            "        },\n" +
            "        {\n" +
            "            \"Name\": \"只\",\n" +
            "            \"Ordinal\": \"13\",\n" +
            "        },\n" +
            "        {\n" +
            "            \"Name\": \"箱\",\n" +
            "            \"Ordinal\": \"14\",\n" +
            "        },\n" +
            "        {\n" +
            "            \"Name\": \"Kg\",\n" +
            "            \"Ordinal\": \"15\",\n" +
            "        },\n" +
            "        {\n" +
            "            \"Name\": \"斤\",\n" +
            "            \"Ordinal\": \"16\",\n" +
            "        },\n" +
            "        {\n" +
            "            \"Name\": \"盒\",\n" +
            "            \"Ordinal\": \"17\",\n" +
            "        },\n" +
            "        {\n" +
            "            \"Name\": \"台\",\n" +
            "            \"Ordinal\": \"18\",\n" +
            "        },\n" +
            "        {\n" +
            "            \"Name\": \"瓶\",\n" +
            "            \"Ordinal\": \"19\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"平方\",\n" +
            "            \"Ordinal\": \"20\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"颗\",\n" +
            "            \"Ordinal\": \"21\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"罐\",\n" +
            "            \"Ordinal\": \"22\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"幅\",\n" +
            "            \"Ordinal\": \"23\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"吨\",\n" +
            "            \"Ordinal\": \"24\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"立方\",\n" +
            "            \"Ordinal\": \"25\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"桶\",\n" +
            "            \"Ordinal\": \"26\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"之\",\n" +
            "            \"Ordinal\": \"27\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"本\",\n" +
            "            \"Ordinal\": \"28\",\n" +
            "        }\n" +
            "        {\n" +
            "            \"Name\": \"副\",\n" +
            "            \"Ordinal\": \"29\",\n" +
            "        }\n" +
            "    ]\n" +
            "}";

    public static LocalUnit getInstance(){
        // This unlocked check lets every call after the first return at once, without taking the
        // class lock.
        if(LocalUnit==null){
            synchronized (LocalUnitGenerator.class) {
                // The second check inside the lock is needed because another thread may have
                // finished parsing while this one waited. Without it, the text would be parsed
                // again and the shared object replaced.
                if (LocalUnit == null) {
                    // The class literal is written with its fully qualified name, which keeps it
                    // apart from the static field also called LocalUnit.
                    LocalUnit = JSON.parseObject(localUnitStr, com.valnevik.yifa.vo.LocalUnit.class);
                }
            }
        }
        return LocalUnit;
    }

    /**
     * A new list is built on each call, so callers can change the returned list without touching
     * the shared LocalUnit.
     */
    public static List<String> getLocalUnitName(){
        List<String> unitNames = new ArrayList<>();
        LocalUnit localUnit = LocalUnitGenerator.getInstance();
        // If the parsed object has no LocalUnitList, this loop throws NullPointerException.
        // Otherwise it yields the names in the order the JSON text lists them, starting with "包".
        for(com.valnevik.yifa.vo.LocalUnit.LocalUnitEntity item : localUnit.LocalUnitList){
            unitNames.add(item.Name);
        }
        return unitNames;
    }
}
