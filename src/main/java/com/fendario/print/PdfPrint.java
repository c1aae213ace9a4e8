/*
 * Opens the PDF afresh on every call and keeps no state except the path. getTotalNum counts pages,
 * getPage renders one page at printer resolution, and pdf2print turns that bitmap into opaque
 * black and zero pixels before passing it to SmartPrint.pic2print. getPage's bitmap is the
 * expected input to pdf2print, and a null bitmap makes pdf2print return false.
 */
package com.fendario.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * 把 PDF 文件逐页渲染成位图（PdfRenderer），再经 SmartPrint 的图片指令送到打印机。
 * 页面按打印机 180 点/英寸的原大换算，宽、高再分别乘缩放比例（0 到 1 之间，例如高 0.47
 * 把 A4 高度压到二等分纸上）。
 */
public class PdfPrint {
    /** SmartPrint 图片指令（ESC * 39）的分辨率，点/英寸 */
    private static final float PRINTER_DPI = 180f;
    /** PDF 页面尺寸的单位：1/72 英寸 */
    private static final float POINTS_PER_INCH = 72f;
    /** 二值化阈值：灰度低于它的点出墨 */
    private static final int THRESHOLD = 0x80;

    private final String path;

    public PdfPrint(String path) {
        this.path = path;
    }

    /**
     * @return 页数；文件打不开时为 0
     */
    public int getTotalNum() {
        // Both resources are closed automatically. An IOException from open or the renderer gives
        // 0 pages.
        try (ParcelFileDescriptor fd = open(); PdfRenderer renderer = new PdfRenderer(fd)) {
            return renderer.getPageCount();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 渲染一页（白底）。
     *
     * @param rotate 为 true 时页面顺时针转 90° 后打印，打印宽度来自页面高度
     * @param wScale 打印宽度的缩放比例
     * @param hScale 打印高度的缩放比例
     * @return 页面位图；文件打不开时为 null
     */
    public Bitmap getPage(int index, boolean rotate, double wScale, double hScale) {
        try (ParcelFileDescriptor fd = open(); PdfRenderer renderer = new PdfRenderer(fd);
             PdfRenderer.Page page = renderer.openPage(index)) {
            // 180 / 72 gives 2.5 printer dots per PDF point. An A4 page (595 × 842 pt) with wScale
            // 1 and hScale 0.47 gives sx 2.5 and sy 1.175, so the bitmap is 1488 × 989 dots.
            float dots = PRINTER_DPI / POINTS_PER_INCH;
            // 旋转后页面的宽变成打印的高，所以页面两条边的比例互换
            float sx = (float) (dots * (rotate ? hScale : wScale));
            float sy = (float) (dots * (rotate ? wScale : hScale));
            // Math.max keeps each side at least 1, because a zero-sized bitmap cannot be created
            // when the scale is very small.
            int width = Math.max(1, Math.round(page.getWidth() * sx));
            int height = Math.max(1, Math.round(page.getHeight() * sy));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // PdfRenderer draws only page content, so the white fill gives an opaque background,
            // which pdf2print later maps to blank.
            bitmap.eraseColor(Color.WHITE);
            Matrix matrix = new Matrix();
            matrix.setScale(sx, sy);
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            if (rotate) {
                Matrix rotation = new Matrix();
                rotation.postRotate(90);
                // A 90° clockwise rotation swaps the bitmap's width and height. The page is closed
                // after this block returns, but the rendered bitmap stays valid.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, rotation, true);
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把一页位图二值化后打印：深色点出墨，其余为空白（像素值 0）。
     *
     * @param x 左边距（英寸）
     * @param y 上边距（英寸）
     * @return 是否全部发送成功
     */
    public boolean pdf2print(SmartPrint smartPrint, Bitmap bitmap, float x, float y) {
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Integer luma with 30/59/11 weights. Pure red (255, 0, 0) gives 76, which is below
            // 0x80 and so prints, while mid grey 128 does not print.
            int gray = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
            // Mostly transparent pixels become blank whatever their colour, and only opaque dark
            // pixels become black.
            pixels[i] = (Color.alpha(c) >= THRESHOLD && gray < THRESHOLD) ? Color.BLACK : 0;
        }
        Bitmap mono = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mono.setPixels(pixels, 0, width, 0, 0, width, height);
        return smartPrint.pic2print(mono, x, y);
    }

    private ParcelFileDescriptor open() throws IOException {
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
