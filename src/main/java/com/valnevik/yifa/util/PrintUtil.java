/*
 * Drives one network printer through a shared SmartPrint held in static fields along with the
 * activity, handler and last read status. init must come first: it stores the activity and
 * handler, builds the printer, opens and links Wi-Fi, then polls the link status on the handler
 * until it leaves the connecting code. isWifiConnected and getWifiConnectStatus read that status.
 * printPdf renders PDF pages and sends them on a background thread using scale, offset and
 * rotation preferences, and destroy closes the link and clears all state.
 */
package com.valnevik.yifa.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.print.PrintHelper;

import com.fendario.print.PdfPrint;
import com.fendario.print.SmartPrint;

/**
 * 打印相关工具类
 */

public class PrintUtil {

    /**
     * 打印单据类型
     */
    public static final int SALE_PRINT_INFO = 1;
    public static final int PURCHASE_PRINT_INFO = 3;
    public static final int MONEY_PRINT_INFO = 2;
    public static final int OTHER_PRINT_INFO = 4;

    /**
     * 打印方式
     */
    public static final int PC_PRINT_TYPE = 2;
    public static final int BLUETOOTH_PRINT_TYPE = 4;
    public static final int PDA_PRINT_TYPE = 3;
    public static final int WIFI_PRINT_TYPE = 1;
    public static final int TASK_PRINT_TYPE = 5; // 任务打印

    /**
     * 打印缩放比例配置键
     */
    public static final String H_SCALE = "hScale";
    public static final String W_SCALE = "wScale";

    /**
     * 页面偏移变量
     */
    public static final String OFFSET_X = "offsetX";
    public static final String OFFSET_Y = "offsetY";

    /**
     * 页面是否旋转配置信息
     */
    public static final String ROTATION_PAGE = "rotatePage";

    /**
     * 连接状态
     */
    public static final String CONNECTING = "0"; // 连接中
    public static final String PARAMS_ERROR = "1"; // 数据错误
    public static final String CONNECT_ERROR = "3"; // 链接错误


    /**
     * Expects mSmartPrint to have been created by init or getSmartPrint already; this method does
     * not create one.
     */
    public static boolean resetPrint() {
        return mSmartPrint.DSReset();
    }

    /**
     * Only the SUCCESS code asks the printer for its live Wi-Fi state. Every other stored code,
     * including CONNECTING, and a null status before init or after destroy all give false.
     */
    public static boolean isWifiConnected() {
        boolean rs = false;
        if (mStatus == null) {
            return rs;
        }
        switch (mStatus) {
            case PARAMS_ERROR:
                break;
            case CONNECT_ERROR:
                break;
            case SUCCESS:
                rs = mSmartPrint.DSWifiState();
                break;
            case DISCONNECTED:
                break;
            case CONNECTING:
                break;
            default:
                break;
        }

        return rs;
    }

    public static String getWifiConnectStatus() {
        return mStatus;
    }

    /**
     * Clearing the handler stops a running printPdf job from posting page toasts, and nulling
     * mSmartPrint makes a pending getStatus poll do nothing. The Wi-Fi link is closed before the
     * reference is dropped, and the next getSmartPrint builds a new printer.
     */
    public static void destroy() {
        mHandler = null;
        mActivity = null;
        mStatus = null;

        if (mSmartPrint != null) {
            mSmartPrint.DSCloseWifi();
        }
        mSmartPrint = null;
    }

    /**
     * Lazily builds the shared printer with the activity and handler stored at that moment, so
     * init must set them first. Later calls return the same instance until destroy clears it, and
     * the second null check inside the lock keeps two threads from both building one.
     */
    public static SmartPrint getSmartPrint() {
        if (mSmartPrint == null) {
            synchronized (PrintUtil.class) {
                if (mSmartPrint == null) {
                    mSmartPrint = new SmartPrint(mActivity, mHandler, 2);
                }
            }

        }
        return mSmartPrint;
    }

    /**
     * Each call builds a separate PdfPrint; nothing here caches it.
     */
    public static PdfPrint getPdfPrint(String printFilePath) {
        return new PdfPrint(printFilePath);
    }

    public static void printPdf(final SmartPrint smartPrint, final PdfPrint pdfPrint, final PrintHelper.OnPrintFinishCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread so the caller is not blocked. For a 3-page file, pages 0, 1
                // and 2 are each rendered to a bitmap, sent with the stored offsets and followed
                // by a form feed before the next page starts.
                int pageNo = pdfPrint.getTotalNum();

                for (int i = 0; i < pageNo; ++i) {
                    //是否旋转页面
                    boolean rotate = PreferencesUtil.getBoolean(ROTATION_PAGE, false);
                    //向打印机传输数据
                    Bitmap bitmap = pdfPrint.getPage(i, rotate, PreferencesUtil.getFloat(W_SCALE, 0.47f), PreferencesUtil.getFloat(H_SCALE, 0.47f));
                    LogUtil.d("PrintUtil", "打印, page:" + i);
                    pdfPrint.pdf2print(smartPrint, bitmap,
                            PreferencesUtil.getFloat(OFFSET_X, 0), PreferencesUtil.getFloat(OFFSET_Y, 0));

                    LogUtil.d("PrintUtil", "打印数据发送完成, 调用换页");
                    final boolean result = smartPrint.DSFormFeed();
                    final int constI = i;
                    // The handler is read into a local on each page, so after destroy sets it to
                    // null the remaining pages still print but no longer post a toast.
                    final Handler handler = mHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToastShort(result ? "本页打印成功" : "本页打印失败, 页码index为" + constI);
                            }
                        });
                    }

                }
                // Called on the worker thread once every page has been sent, whatever each page's
                // form feed result was.
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }).start();
    }


    public static final String SUCCESS = "2"; // 连接成功
    public static final String DISCONNECTED = "4"; // 连接断开

    /**
     * Shared by every static method; init fills these and destroy clears them all.
     */
    private static SmartPrint mSmartPrint; // 打印控制对象

    private static String mStatus; // 网络打印状态
    private static Handler mHandler; // 消息句柄
    private static Activity mActivity;

    /**
     * PDA打印常量
     */
    public final class PdaPrintConstants {
        // 打印纸宽度
        public static final int iPageWidth = 384;
        /**
         * Each row height is the font size plus 5, e.g. 26 + 5 = 31 for normal text, 34 + 5 = 39
         * for big and 18 + 5 = 23 for small.
         */
        public static final int iNormalFontSize = 26;
        public static final int iBigFontSize = 34;
        public static final int iSmallFontSize = 18;
        public static final int iPerNormalRowHeight = 31;
        public static final int iPerBigRowHeight = 39;
        public static final int iPerSmallRowHeight = 23;
        // 打印字体
        public static final String sFontName = "黑体";
        // 打印测试报文
        public static final String CfgStr = "打印机测试\r\n"
                + "商户号：8668999816888\r\n" + "商户名：示例商户\r\n"
                + "终端号：168201799\r\n" + "批次号：000099\r\n"
                + "流水号：000001\r\n" + "票据号：000001\r\n"
                + "日期时间：20170303\r\n" + "金额：RMB 1688\r\n"
                + "------------------------------------------------\r\n"
                + "备注：\r\n"
                + "------------------------------------------------\r\n";

        // PDA打印广播监听
        public static final String PRNT_ACTION = "android.prnt.message";

        public static final String IS_PDA_PRINT = "pdaPrint";
        // 打印机浓度设置值
        public static final int MAX_PRINTER_HUE_VALUE = 4;
        /**
         * Allowed ranges are hue 0 to 4 with default 2 and speed 0 to 9 with default 9.
         */
        public static final int DEF_PRINTER_HUE_VALUE = 2;
        public static final int MIN_PRINTER_HUE_VALUE = 0;
        public static final String PRINTER_HUE_NAME = "打印灰度";
        // 打印速度
        public static final int MAX_PRINTER_SPEED_VALUE = 9;
        public static final int DEF_PRINTER_SPEED_VALUE = 9;
        public static final int MIN_PRINTER_SPEED_VALUE = 0;
        public static final String PRINTER_SPEED_NAME = "打印速度";
    }


    /**
     * 打印机类型
     */
    public static final String Printer_PDA = "PDAPrinter";
    public static final String Printer_Bluetooth = "BluetoothPrinter";
    public static final String Printer_WIFI = "WIFIPrinter";
    public static final String WIFI_PRINT = "wifiPrint";
    public static final String Printer_PC = "PCPrinter";

    public static final String PRINT_IP = "printIp";
    public static final String PRINT_PORT = "printPort";


    public static final String PRINT_TASK = "PrintTask";


    /**
     * 初始化并连接网络打印机
     *
     * @param handler
     * @param printAddress
     */
    public static void init(Activity activity, Handler handler, String printAddress) {
        // The activity and handler are stored before getSmartPrint, so a newly built printer
        // receives them; an existing printer is reused with the values it was built with. Opening
        // and linking run on the caller's thread, and the first status read is delayed 200 ms on
        // the handler.
        mActivity = activity;
        mHandler = handler;

        getSmartPrint();
        mSmartPrint.DSOpenWifi();// 打开打印机并且初始化
        mSmartPrint.DSLinkWifi(printAddress);// 连接打印机

        // 需要等待一段时间
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getStatus(); // 获取连接状态
            }
        }, 200);
    }

    /**
     * Stores the status in mStatus and, while it equals CONNECTING, reads again every 500 ms; any
     * other code ends the polling. For example, reads of "0", "0", "2" leave SUCCESS about 1.2 s
     * after init (200 + 500 + 500 ms).
     */
    private static void getStatus() {
        if (mSmartPrint != null) {
            mStatus = mSmartPrint.DSReadStat();// 读取状态
            if (mStatus.equals(CONNECTING)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getStatus();
                    }
                }, 500);
            }
        }
    }
}
