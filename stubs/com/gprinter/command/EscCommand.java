// Stand-in for the Gprinter SDK's ESC/POS command builder (com.gprinter.command.EscCommand), written for this project: only what the app calls.
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Vector;

/**
 * 拼装 ESC/POS 票据指令，getCommand() 取回全部字节。
 */
public class EscCommand {

    /**
     * Only CENTER is defined here, while the SDK's enum also has LEFT and RIGHT.
     */
    public enum JUSTIFICATION {
        CENTER(1);

        private final int value;

        JUSTIFICATION(int value) {
            this.value = value;
        }
    }

    /**
     * The SDK also defines FONTB. With only FONTA here, addSelectPrintModes never sets the font
     * bit.
     */
    public enum FONT {
        FONTA
    }

    public enum ENABLE {
        OFF,
        ON
    }

    private final Vector<Byte> command = new Vector<>();

    /**
     * ESC @ 初始化打印机
     */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    /**
     * ESC a n 对齐方式
     */
    public void addSelectJustification(JUSTIFICATION just) {
        add(0x1B, 0x61, just.value);
    }

    /**
     * ESC ! n 打印模式：字体 A/B、加粗、倍高、倍宽、下划线
     */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        int n = 0;
        if (font != FONT.FONTA) n |= 0x01;
        if (emphasized == ENABLE.ON) n |= 0x08;
        if (doubleHeight == ENABLE.ON) n |= 0x10;
        if (doubleWidth == ENABLE.ON) n |= 0x20;
        if (underline == ENABLE.ON) n |= 0x80;
        add(0x1B, 0x21, n);
    }

    /**
     * GS v 0 光栅位图：图片按宽度 nWidth 点等比缩放，深色点打印。
     *
     * @param nMode 0 正常，1 倍宽，2 倍高，3 倍宽倍高
     */
    public void addRastBitImage(Bitmap bitmap, int nWidth, int nMode) {
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        int width = (nWidth + 7) / 8 * 8;
        int height = Math.max(1, srcH * width / srcW);
        int[] pixels = new int[srcW * srcH];
        bitmap.getPixels(pixels, 0, srcW, 0, 0, srcW, srcH);
        int bytesPerRow = width / 8;
        add(0x1D, 0x76, 0x30, nMode, bytesPerRow & 0xFF, (bytesPerRow >> 8) & 0xFF, height & 0xFF, (height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            int sy = y * srcH / height;
            for (int b = 0; b < bytesPerRow; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int sx = (b * 8 + bit) * srcW / width;
                    int c = pixels[sy * srcW + sx];
                    int gray = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
                    if (Color.alpha(c) >= 0x80 && gray < 0x80) {
                        value |= 0x80 >> bit;
                    }
                }
                command.add((byte) value);
            }
        }
    }

    /**
     * DLE EOT 2 查询打印机状态，打印机收到后回报状态
     */
    public void addQueryPrinterStatus() {
        add(0x10, 0x04, 0x02);
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }
}
