/*
 * Shared Gson instance with one exclusion strategy per direction, each looking only at the @Expose
 * flag for its own direction. Fields without @Expose are always included, unlike Gson's
 * excludeFieldsWithoutExposeAnnotation mode.
 */
package com.valnevik.yifa.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * 描述:实体与JSON互转（Gson）。字段按名称原样输出；标了 @Expose(serialize = false) 的本地字段
 * 不写入JSON，标了 @Expose(deserialize = false) 的不从JSON读取。
 */
public class JsonUtils {

    /**
     * Built once and reused by every call; Gson instances can be shared between threads.
     */
    private static final Gson GSON = new GsonBuilder()
            .addSerializationExclusionStrategy(new ExposeStrategy(true))
            .addDeserializationExclusionStrategy(new ExposeStrategy(false))
            .create();

    public static String serialize(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    private static class ExposeStrategy implements ExclusionStrategy {
        private final boolean serialize;

        ExposeStrategy(boolean serialize) {
            this.serialize = serialize;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            Expose expose = f.getAnnotation(Expose.class);
            if (expose == null) {
                return false;
            }
            // Example: @Expose(serialize = false) drops the field from output but still reads it
            // from input.
            return serialize ? !expose.serialize() : !expose.deserialize();
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // No whole class is ever excluded.
            return false;
        }
    }
}
