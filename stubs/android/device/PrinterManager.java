// Stand-in for the Urovo PDA's built-in printer (android.device.PrinterManager), written for this project: only what the app calls.
// On the device the system class of the same name is used instead.
package android.device;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 替身 PDA 打印机：每页画上的图片在 printPage 时存进 {@link #PRINTED}，不连真实设备。
 */
public class PrinterManager {

    /**
     * 已打印的图片，按打印次序。
     */
    public static final List<Bitmap> PRINTED = Collections.synchronizedList(new ArrayList<Bitmap>());

    /**
     * 最近一次设置的灰度和速度，以及累计走纸的点行数。
     */
    public static int grayLevel;
    public static int speedLevel;
    public static int paperFed;

    private final List<Bitmap> page = new ArrayList<>();

    public PrinterManager() {
    }

    public int setupPage(int pageWidth, int pageHeight) {
        page.clear();
        return 0;
    }

    public int drawBitmap(Bitmap bitmap, int xDest, int yDest) {
        page.add(bitmap);
        return 0;
    }

    /**
     * @return 0 表示打印成功
     */
    public int printPage(int rotate) {
        PRINTED.addAll(page);
        page.clear();
        return 0;
    }

    public int setGrayLevel(int level) {
        grayLevel = level;
        return 0;
    }

    public int setSpeedLevel(int level) {
        speedLevel = level;
        return 0;
    }

    public int prn_paperForWard(int length) {
        paperFed += length;
        return 0;
    }
}
