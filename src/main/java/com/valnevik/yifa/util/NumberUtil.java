/*
 * Rounds half up through BigDecimal to two or four places, with NaN and infinities becoming zero;
 * dateToString is the only method that does not use round.
 */
package com.valnevik.yifa.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 描述:数字格式化工具（金额、数量保留两位小数，折扣保留四位小数，四舍五入）
 */
public class NumberUtil {

    /**
     * 保留两位小数，如 19.754 -> 19.75
     */
    public static double formatDouble(double value) {
        return round(value, 2).doubleValue();
    }

    /**
     * 保留两位小数并去掉末尾的0，如 12.50 -> "12.5"，3.00 -> "3"
     */
    public static String formatDouble2String(double value) {
        BigDecimal decimal = round(value, 2);
        // Zero is returned as plain "0" directly, so 0.00 and -0.00 never reach
        // stripTrailingZeros.
        if (decimal.signum() == 0) {
            return "0";
        }
        // toPlainString prevents scientific notation: 1200.00 strips to 1.2E+3 but prints as
        // "1200".
        return decimal.stripTrailingZeros().toPlainString();
    }

    /**
     * 折扣（如 0.95 表示九五折）保留四位小数
     */
    public static double formatDiscount(double discount) {
        return round(discount, 4).doubleValue();
    }

    /**
     * 当前日期的字符串，如 20240131，用作批号
     */
    public static String dateToString() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static BigDecimal round(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return BigDecimal.ZERO;
        }
        // valueOf goes through the double's shortest decimal text, so 2.675 rounds to 2.68 rather
        // than the 2.67 that new BigDecimal(2.675) would give.
        return BigDecimal.valueOf(value).setScale(scale, BigDecimal.ROUND_HALF_UP);
    }
}
