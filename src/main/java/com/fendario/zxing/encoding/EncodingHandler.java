/*
 * Encodes text with zxing into a BitMatrix and copies set cells to opaque black pixels and unset
 * cells to fully transparent zero pixels. createQRCode passes a UTF-8 hint and lets
 * WriterException reach the caller, while createCode128 uses default hints and returns null on
 * failure.
 */
package com.fendario.zxing.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * 用 zxing 生成二维码和 Code128 条码图片：码为黑色，底为透明（像素值 0）。
 * SmartPrint 按像素是否为 0 决定出不出墨，所以底不能用白色。
 */
public class EncodingHandler {
    private static final int BLACK = 0xFF000000;
    private static final int BLANK = 0x00000000;

    /**
     * 生成正方形二维码（UTF-8）。
     *
     * @param widthAndHeight 边长（像素）
     */
    public static Bitmap createQRCode(String str, int widthAndHeight) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Without this hint, text outside zxing's default character set would not encode
        // correctly.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE,
                widthAndHeight, widthAndHeight, hints);
        return toBitmap(matrix);
    }

    /**
     * 生成 Code128 条码。内容无法编码时返回 null。
     */
    public static Bitmap createCode128(int width, int height, String content) {
        try {
            // Both WriterException and IllegalArgumentException are caught, so invalid content or
            // bad sizes give null instead of an exception.
            return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height));
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row, so cell (x, y) is at index y * width + x. The
                // bitmap takes its size from the matrix, not from the requested arguments.
                pixels[y * width + x] = matrix.get(x, y) ? BLACK : BLANK;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
