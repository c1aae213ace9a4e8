/*
 * Null-tolerant emptiness check; whitespace-only text is not empty.
 */
package com.valnevik.yifa.util;

/**
 * 描述:字符串工具
 */
public class StringUtil {

    /**
     * null或长度为0时为空
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
