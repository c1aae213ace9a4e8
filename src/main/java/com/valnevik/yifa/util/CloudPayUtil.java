/*
 * Payment helpers whose only shared state is the last order time: getOrderNO gives increasing
 * time-based order numbers, amountFormat turns yuan text into fen, sortASCII builds the text to be
 * signed, encrypt digests text into lowercase hex, and Create2DCode draws content as a QR bitmap.
 * Apart from getOrderNO, each method works only on its arguments.
 */
package com.valnevik.yifa.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 描述:云支付辅助：商户订单号、签名串（按键名ASCII排序）、摘要签名、收款二维码
 */
public class CloudPayUtil {

    /**
     * 二维码边长（像素）
     */
    private static final int QRCODE_SIZE = 400;

    /**
     * Last millisecond handed out; read and written only inside the synchronized getOrderNO and
     * only moves forward, so numbers keep increasing within a process even if the clock steps
     * back.
     */
    private static long lastOrderTime;

    /**
     * 商户订单号：下单时间 yyyyMMddHHmmssSSS（17位）。退款界面按这个格式从订单号解析下单时间，
     * 同一毫秒内再次生成时顺延1毫秒，保证不重复。
     */
    public static synchronized String getOrderNO() {
        long now = System.currentTimeMillis();
        // Example: two calls in millisecond 1000 give 1000 and 1001; if the clock then reads 990,
        // the next call gives 1002.
        if (now <= lastOrderTime) {
            now = lastOrderTime + 1;
        }
        lastOrderTime = now;
        // Locale.US keeps the digits ASCII whatever the device language; the device time zone is
        // used.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(now));
    }

    /**
     * 元转为分，如 "12.5" -> "1250"；不是数字时为 "0"
     */
    public static String amountFormat(String amount) {
        try {
            // Example: " 12.555 " trims to 12.555, becomes 1255.5 and rounds half up to 1256. Null
            // or non-numeric text throws a RuntimeException, which is caught below and gives "0".
            return new BigDecimal(amount.trim()).movePointRight(2)
                    .setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (RuntimeException e) {
            return "0";
        }
    }

    /**
     * 签名串：参数按键名ASCII升序排列，拼成 key1=value1&key2=value2；值为null或空串的参数及sign本身不参加签名
     */
    public static String sortASCII(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts keys in String order, which is ASCII order for ASCII keys, and
        // leaves the caller's map untouched. Example: {b=2, a=1, sign=x, c=""} gives "a=1&b=2".
        for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
            String value = entry.getValue();
            if ("sign".equals(entry.getKey()) || value == null || value.length() == 0) {
                continue;
            }
            // The separator goes only between kept pairs, so skipped entries leave no leading or
            // doubled '&'.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(value);
        }
        return sb.toString();
    }

    /**
     * 对UTF-8文本做摘要（algorithm 如 "SHA-256"），返回小写十六进制
     */
    public static String encrypt(String text, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes exactly two hex digits, high nibble first; masking drops sign
                // extension, so byte 0x0A gives "0a" and -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked exception carrying that name.
            throw new IllegalArgumentException(algorithm, e);
        }
    }

    /**
     * 生成收款二维码图片（黑码白底）；内容为空时抛出WriterException
     */
    public static Bitmap Create2DCode(String content) throws WriterException {
        if (content == null || content.length() == 0) {
            throw new WriterException("empty qrcode content");
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII content be encoded; margin 1 keeps a one-module quiet border.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE,
                QRCODE_SIZE, QRCODE_SIZE, hints);
        // Dimensions come from the matrix, not QRCODE_SIZE, because the writer may return a size
        // that differs from the one requested.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index y * width + x matches setPixels below, which uses width as the
                // stride.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
