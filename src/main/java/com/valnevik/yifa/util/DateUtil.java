/*
 * Formats epoch milliseconds as date or date-time text in the device time zone; each call builds
 * its own formatter, so nothing is shared between calls.
 */
package com.valnevik.yifa.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 描述:日期格式化，参数为毫秒
 */
public class DateUtil {

    /**
     * 如 2024-01-31
     */
    public static String getFormatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 如 2024-01-31 08:05:09
     */
    public static String getFormatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
