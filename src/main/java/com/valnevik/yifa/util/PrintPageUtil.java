/*
 * Drives printing of bills: a caller picks a print method, either from a popup or from the one
 * configured printer, and the matching print formats are fetched from the server and shown in a
 * wheel dialog. Confirming a format posts the gzipped bill to the server's Execute endpoint. The
 * reply is routed by print type. WIFI stores a base64 PDF in the shared printString, checks the
 * storage permission, writes print.pdf and hands it to SmartPrint over IP or Bluetooth. PC and
 * print-task replies only show a toast, while PDA and Bluetooth decode base64 images into bitmaps
 * and print them. Static fields carry state between these asynchronous steps, so their order
 * matters.
 */
package com.valnevik.yifa.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fendario.print.PdfPrint;
import com.fendario.print.SmartPrint;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.InstorageDetailEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillEntity;
import com.valnevik.yifa.net.custom.entity.OtherInsDetailEntity;
import com.valnevik.yifa.net.custom.entity.PrintEntity;
import com.valnevik.yifa.net.custom.entity.PrintFormatListEntity;
import com.valnevik.yifa.net.custom.entity.PrintMoneyBillEntity;
import com.valnevik.yifa.ui.activity.BluetoothPrintingActivity;
import com.valnevik.yifa.ui.activity.PcPrintSettingActivity;
import com.valnevik.yifa.ui.activity.PrintSettingActivity;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 打印功能集合类，UI 跳转、请求数据、调打印 SDK
 */


public class PrintPageUtil {

    /**
     * Format list from the last successful FetchList reply. The wheel dialog's OK handler reads
     * the chosen Id from this static field at click time, so a newer fetch replaces what an older
     * dialog would read.
     */
    private static List<PrintFormatListEntity.ValueEntity> printFormatList;

    /**
     * Base64 PDF text from the last WIFI print reply. genPrintFileAndPrint decodes it, including
     * when it is called later, after the storage permission request returns, without the data
     * being passed again.
     */
    private static String printString;

    /**
     * Built-in PDA printer. pdaPrint creates it anew at the first page of each run and reuses it
     * for the remaining pages of that run.
     */
    private static PrinterManager printerManager;

    /**
     * PC printer name resolved by doPrint from preferences or DataSaver. The request builders
     * embed it in the Param for print type 2, so doPrint must run before them.
     */
    private static String mPrinterName;


    /**
     * Checks that the chosen print type has a target configured before fetching print data. Type 1
     * needs a stored Bluetooth address or printIp, otherwise it opens PrintSettingActivity. Type 2
     * needs a printer name, otherwise it opens PcPrintSettingActivity. For example, type 2 with no
     * printer_name preference but a current printer in DataSaver still goes on and uses that name.
     */
    private static <T> void doPrint(Activity mActivity, T t, int requestCode, String url, int id, int type) {
        mPrinterName = PreferencesUtil.getString("printer_name");
        String address = PreferencesUtil.getString("BluetoothAddress");
        // Falls back to DataSaver only when the preference is null; an empty string read from
        // preferences is kept as the name.
        if (mPrinterName == null) {
            mPrinterName = DataSaver.getCurrentPrinter();
        }
        //手机打印机地址
        String ip = PreferencesUtil.getString("printIp");
        // In each branch that opens a settings screen no request is made, so the user has to start
        // the print again after configuring.
        switch (type) {
            case 1:

                // When a Bluetooth address is present the IP is not checked at all;
                // genPrintFileAndPrint later chooses Bluetooth over IP by the same address.
                if (StringUtil.isEmpty(address)) {
                    // Only a null IP opens the settings screen; an empty string passes through to
                    // the request.
                    if (ip == null) {
                        // 进入打印相关设置 Activity
                        Intent intent = new Intent(mActivity, PrintSettingActivity.class);
                        mActivity.startActivity(intent);
                    } else
                        getPrintData(mActivity, t, requestCode, url, id, type);
                } else
                    getPrintData(mActivity, t, requestCode, url, id, type);
                break;

            // Only a null name leads to PcPrintSettingActivity; any non-null name, even empty,
            // goes straight to the request.
            case 2:
                //进入PC打印相关设置 Activity
                if (mPrinterName != null) {
                    getPrintData(mActivity, t, requestCode, url, id, type);
                } else {
                    Intent intent = new Intent(mActivity, PcPrintSettingActivity.class);
                    mActivity.startActivity(intent);
                }
                break;
            // PDA, Bluetooth and print-task types need no stored target here and go straight to
            // the request.
            default:
                getPrintData(mActivity, t, requestCode, url, id, type);
                break;
        }
    }

    /**
     * @param requestCode 申请权限时使用的 requestCode
     * @param printType   打印机类型,1：手机打印（WIFI），2：PC 打印（PC），3：pda打印，4：手机打印（蓝牙），5：发送打印任务
     */
    private static <T> void getPrintData(Activity mActivity, T t, int requestCode, String url, int id, int printType) {
        // Dispatches on the runtime type of the bill entity to the request builder for that bill.
        // Any other entity type makes no request and gives no feedback.
        if (t instanceof InstorageDetailEntity.ValueEntity) {
            getInstoragePrintData(url, mActivity, (InstorageDetailEntity.ValueEntity) t, requestCode, id, printType);
        } else if (t instanceof CreateOrderEntity.ValueEntity) {
            getSalesOutBillPrintData(url, mActivity, (CreateOrderEntity.ValueEntity) t, requestCode, id, printType);
        } else if (t instanceof OtherInsDetailEntity.ValueEntity) {
            getOtherInstoragePrintData(url, mActivity, (OtherInsDetailEntity.ValueEntity) t, requestCode, id, printType);
        } else if (t instanceof MoneyBillEntity.ValueEntity) {
            getMoneyBillPrintData(url, mActivity, (MoneyBillEntity.ValueEntity) t, requestCode, id, printType);
        }
    }


    /**
     * 获取其它入库单打印数据
     */
    private static void getOtherInstoragePrintData(String url, Activity mActivity, OtherInsDetailEntity.ValueEntity instorageInfo, int requestCode, int id, int printType) {
        // Read before the request so the type 1 reply handler can pass it on; a non-empty address
        // makes the PDF go out over Bluetooth instead of IP.
        String address = PreferencesUtil.getString("BluetoothAddress");
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockInOutBill");
        // The bill is serialized with fastjson and gzipped by ZipUtil before being put in Body.
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(instorageInfo)));
        // Param is a JSON-like array string built by concatenation. With id 12, type 1 gives
        // [303,"PhonePrint",12], types 3 and 4 give [303,"PhonePrint","YifaPda",12], and type 5 or
        // an unknown type sends no Param.
        switch (printType) {
            case 1:
                params.put("Param", "[303,\"PhonePrint\"," + id + "]");

                break;
            case 2:
                // With printer name P and id 12 this builds [303,"PhonePrintServer","P",12]; the
                // name comes from the static field doPrint filled.
                String tempParams = "[303,\"PhonePrintServer\",\"" + mPrinterName + "\"," + id + "]";
                params.put("Param", tempParams);
                break;
            case 3:
                params.put("Param", "[303,\"PhonePrint\",\"YifaPda\"," + id + "]");
                break;
            case 4:
                params.put("Param", "[303,\"PhonePrint\",\"YifaPda\"," + id + "]");

                break;
            default:
                break;
        }

        // The token is added last, after Body and Param, for every print type.
        params.put("Token", AppInfoUtil.getToken());

        // Posts to url plus /Execute. The anonymous listener owns a LoadingDialog created in
        // onStart, and the end callbacks each dismiss it.
        Requester.post(url + "/Execute", params, PrintEntity.class, new RequestListener<PrintEntity>() {

                    // Created in onStart, so the other callbacks depend on onStart having run
                    // before them.
                    private LoadingDialog d;

                    @Override
                    public void onStart() {
                        super.onStart();
                        d = new LoadingDialog(mActivity, mActivity.getString(R.string.requesting_print_data));
                        d.show();
                    }

                    @Override
                    public void onSuccess(PrintEntity entity) {
                        super.onSuccess(entity);

                        // HasError false means the reply carries the print payload; what is read
                        // from it depends on printType.
                        if (!entity.HasError) {
                            switch (printType) {
                                case 1:      //wifi 打印
                                    if (entity.Value != null) {
                                        // Kept in the static field because the permission may need
                                        // to be requested first, and genPrintFileAndPrint is then
                                        // called without the data as an argument.
                                        printString = entity.Value.PhonePrintFile;
                                        getPermission(mActivity, requestCode, address);
                                    }
                                    break;

                                case 2:        //pc 打印
                                    // Records that a PC print succeeded; showPopupWindow reads
                                    // this flag when it builds its entries.
                                    DataSaver.setCurrentPcPrintIsSuccess(true);
                                    // Server text is preferred over the local success message when
                                    // the reply carries Information.
                                    ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.print_request_success) : entity.Information.toString());
                                    break;

                                case 3:  //pda 打印
                                    if (entity.Value != null) {
                                        // PDA printing reads the image list, not the single PDF
                                        // field used by type 1.
                                        pdaPrint(mActivity, entity.Value.PhonePrintFileNameList);
                                    }
                                    break;

                                case 4:       //bluetooth 打印
                                    if (entity.Value != null) {
                                        // The loading dialog is dismissed before the bitmaps are
                                        // decoded and handed to BluetoothPrintingActivity.
                                        d.dismiss();
                                        bluetoothPrint(mActivity, entity.Value.PhonePrintFileNameList);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // On HasError the server's Information text is shown when present,
                            // otherwise a generic network message.
                            ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.network_exception) : entity.Information.toString());
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        // Transport failures show one message whatever the error code or cause.
                        ToastUtil.showToastShort(mActivity.getString(R.string.data_request_failed));
                        d.dismiss();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        ToastUtil.showToastShort(mActivity.getString(R.string.data_request_failed));
                        d.dismiss();
                    }


                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);
                        // onFinish dismisses again regardless of the outcome, so the dialog is
                        // closed on reply paths that did not dismiss it themselves.
                        d.dismiss();
                    }
                }
        );
    }


    /**
     * 获取销售订单打印数据
     */
    private static void getSalesOutBillPrintData(String url, Activity mActivity, CreateOrderEntity.ValueEntity orderInfo, int requestCode, int id, int printType) {
        String address = PreferencesUtil.getString("BluetoothAddress");
        RequestParams params = new RequestParams();
        // Same flow as the stock in/out builder but with its own Param arrays.
        params.put("DataTypeName", "SalesOutBill");
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(orderInfo)));
        // With id 12: type 1 gives [8,12], type 2 with printer P gives [9,"P",12], types 3 and 4
        // give [8,"YifaPda",12], and type 5 gives [8,"PrintTask",12].
        switch (printType) {
            case 1:
                params.put("Param", "[8," + id + "]");
                break;

            case 2:
                String tempParams = "[9,\"" + mPrinterName + "\"," + id + "]";
                params.put("Param", tempParams);
                break;
            case 3:
                // PDA and Bluetooth send the same Param; the reply for both is read as a list of
                // base64 images and only the handling on the device differs.
                params.put("Param", "[8,\"YifaPda\"," + id + "]");
                break;
            case 4:
                params.put("Param", "[8,\"YifaPda\"," + id + "]");
                break;
            case 5:
                params.put("Param", "[8,\"PrintTask\"," + id + "]");
                break;
            default:
                break;
        }

        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Execute", params, PrintEntity.class, new RequestListener<PrintEntity>() {

                    private LoadingDialog d;

                    @Override
                    public void onStart() {
                        super.onStart();
                        d = new LoadingDialog(mActivity, mActivity.getString(R.string.requesting_print_data));
                        d.show();
                    }

                    @Override
                    public void onSuccess(PrintEntity entity) {
                        super.onSuccess(entity);

                        if (!entity.HasError) {
                            switch (printType) {
                                case 1:
                                    if (entity.Value != null) {
                                        printString = entity.Value.PhonePrintFile;
                                        getPermission(mActivity, requestCode, address);
                                    }
                                    break;
                                case 2:
                                    DataSaver.setCurrentPcPrintIsSuccess(true);
                                    ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.print_request_success) : entity.Information.toString());
                                    break;

                                case 3:
                                    if (entity.Value != null) {
                                        pdaPrint(mActivity, entity.Value.PhonePrintFileNameList);
                                    }
                                    break;

                                case 4:
                                    if (entity.Value != null) {
                                        d.dismiss();
                                        bluetoothPrint(mActivity, entity.Value.PhonePrintFileNameList);
                                    }
                                    break;
                                case 5:
                                    // Type 5 only reports that the print task was sent; nothing is
                                    // printed on this device.
                                    ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.send_print_task_request_success) : entity.Information.toString());
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.network_exception) : entity.Information.toString());
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        ToastUtil.showToastShort(mActivity.getString(R.string.data_request_failed));
                        d.dismiss();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        ToastUtil.showToastShort(mActivity.getString(R.string.data_request_failed));
                        d.dismiss();
                    }

                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);
                        d.dismiss();
                    }
                }
        );
    }

    /**
     * 获取销售收款单打印数据
     */
    private static void getMoneyBillPrintData(String url, Activity mActivity, MoneyBillEntity.ValueEntity moneyBillInfo, int requestCode, int id, int printType) {
        String address = PreferencesUtil.getString("BluetoothAddress");

        RequestParams params = new RequestParams();
        // The reply is parsed as PrintMoneyBillEntity, whose print file and image list are read
        // from Tag rather than Value.
        params.put("DataTypeName", "MoneyBill");
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(moneyBillInfo)));
        // Same Param arrays as the sales bill for types 1 to 4; type 5 is not handled and sends no
        // Param.
        switch (printType) {
            case 1:
                params.put("Param", "[8," + id + "]");
                break;

            case 2:
                String tempParams = "[9,\"" + mPrinterName + "\"," + id + "]";
                params.put("Param", tempParams);
                break;
            case 3:
                params.put("Param", "[8,\"YifaPda\"," + id + "]");
                break;
            case 4:
                params.put("Param", "[8,\"YifaPda\"," + id + "]");
                break;
            default:
                break;
        }

        params.put("Token", AppInfoUtil.getToken());

        // Apart from the reply class and reading from Tag, the callbacks behave as in the sales
        // bill builder.
        Requester.post(url + "/Execute", params, PrintMoneyBillEntity.class, new RequestListener<PrintMoneyBillEntity>() {

                    private LoadingDialog d;

                    @Override
                    public void onStart() {
                        super.onStart();
                        d = new LoadingDialog(mActivity, mActivity.getString(R.string.requesting_print_data));
                        d.show();
                    }

                    @Override
                    public void onSuccess(PrintMoneyBillEntity entity) {
                        super.onSuccess(entity);

                        if (!entity.HasError) {
                            switch (printType) {
                                case 1:
                                    if (entity.Value != null) {
                                        printString = entity.Tag.PhonePrintFile;
                                        getPermission(mActivity, requestCode, address);
                                    }
                                    break;
                                case 2:
                                    DataSaver.setCurrentPcPrintIsSuccess(true);
                                    ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.print_request_success) : entity.Information.toString());
                                    break;

                                case 3:
                                    if (entity.Value != null) {
                                        pdaPrint(mActivity, entity.Tag.PhonePrintFileNameList);
                                    }
                                    break;

                                case 4:
                                    if (entity.Value != null) {
                                        d.dismiss();
                                        bluetoothPrint(mActivity, entity.Tag.PhonePrintFileNameList);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.network_exception) : entity.Information.toString());
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        ToastUtil.showToastShort(mActivity.getString(R.string.data_request_failed));
                        d.dismiss();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        ToastUtil.showToastShort(mActivity.getString(R.string.data_request_failed));
                        d.dismiss();
                    }

                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);
                        d.dismiss();
                    }
                }
        );
    }

    /**
     * 获取入库单打印数据
     */
    private static void getInstoragePrintData(String url, Activity mActivity, InstorageDetailEntity.ValueEntity instorageInfo, int requestCode, int id, int printType) {
        String address = PreferencesUtil.getString("BluetoothAddress");

        RequestParams params = new RequestParams();
        // Purchase enter bills use the same Param arrays as the sales bill, type 5 included.
        params.put("DataTypeName", "PurchaseEnterBill");
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(instorageInfo)));
        switch (printType) {
            case 1:
                params.put("Param", "[8," + id + "]");
                break;

            case 2:
                String tempParams = "[9,\"" + mPrinterName + "\"," + id + "]";
                params.put("Param", tempParams);
                break;
            case 3:
                params.put("Param", "[8,\"YifaPda\"," + id + "]");
                break;
            case 4:
                params.put("Param", "[8,\"YifaPda\"," + id + "]");
                break;
            case 5:
                params.put("Param", "[8,\"PrintTask\"," + id + "]");
                break;
            default:
                break;
        }

        params.put("Token", AppInfoUtil.getToken());

        // Reply handling matches the sales bill builder, including the type 5 print-task toast.
        Requester.post(url + "/Execute", params, PrintEntity.class, new RequestListener<PrintEntity>() {

                    private LoadingDialog d;

                    @Override
                    public void onStart() {
                        super.onStart();
                        d = new LoadingDialog(mActivity, mActivity.getString(R.string.requesting_print_data));
                        d.show();
                    }

                    @Override
                    public void onSuccess(PrintEntity entity) {
                        super.onSuccess(entity);

                        if (!entity.HasError) {
                            switch (printType) {
                                case 1:
                                    if (entity.Value != null) {
                                        printString = entity.Value.PhonePrintFile;
                                        getPermission(mActivity, requestCode, address);
                                    }
                                    break;
                                case 2:
                                    DataSaver.setCurrentPcPrintIsSuccess(true);
                                    ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.print_request_success) : entity.Information.toString());
                                    break;

                                case 3:
                                    if (entity.Value != null) {
                                        pdaPrint(mActivity, entity.Value.PhonePrintFileNameList);
                                    }
                                    break;

                                case 4:
                                    if (entity.Value != null) {
                                        d.dismiss();
                                        bluetoothPrint(mActivity, entity.Value.PhonePrintFileNameList);
                                    }
                                    break;
                                case 5:
                                    ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.send_print_task_request_success) : entity.Information.toString());
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ToastUtil.showToastShort(entity.Information == null ? mActivity.getString(R.string.network_exception) : entity.Information.toString());
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        ToastUtil.showToastShort(mActivity.getString(R.string.data_request_failed));
                        d.dismiss();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        ToastUtil.showToastShort(mActivity.getString(R.string.data_request_failed));
                        d.dismiss();
                    }

                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);
                        d.dismiss();
                    }
                }
        );
    }

    /**
     * 动态获取读写 SDCard 权限
     *
     * @param activity
     * @param requestCode requestCode 用于回调
     * @param address
     */
    private static void getPermission(Activity activity, int requestCode, String address) {
        // Below Android M the storage permission is granted at install time, so the file is
        // written at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // 第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale ()返回true
                //向用户解释为什么需要这个权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // After an earlier refusal this explains the need and offers the application
                    // settings screen; neither button continues printing, so the user has to start
                    // again.
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle(activity.getString(R.string.becareful));
                    b.setMessage(activity.getString(R.string.sdcard_permission_refuse));
                    b.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the list of applications, where the user can grant the storage
                            // permission by hand.
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                            dialog.dismiss();
                        }
                    });
                    b.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.create().show();
                } else {
                    // The result goes to the activity's permission callback with this requestCode;
                    // printing continues only if that callback calls genPrintFileAndPrint, which
                    // still finds the data in printString.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            } else {
                genPrintFileAndPrint(activity, address);
            }

        } else {
            genPrintFileAndPrint(activity, address);
        }
    }

    /**
     * 从 API 获取的文档生成 文件
     */
    public static void genPrintFileAndPrint(Activity activity, String address) {
        // printString must have been set by a WIFI print reply before this is called, since it is
        // the only source of the PDF bytes.
        byte[] b = Base64.decode(printString, Base64.DEFAULT);
        // Always the same path, print.pdf at the root of external storage, so each print replaces
        // the previous file; PrintThread's default path names the same file.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "print" + ".pdf");
        if (file.exists()) {
            // Deleted first so that createNewFile can make a fresh empty file for the new bytes.
            file.delete();
        }
        try {
            boolean result = file.createNewFile();
            // createNewFile returns false when a file is still there; the bytes are written only
            // on true, but the print step below runs in both branches.
            if (result) {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(b);
                fos.flush();
                fos.close();
            } else {
                ToastUtil.showToastShort(activity.getString(R.string.could_not_create_file));
            }
            // 连接打印机
            if (StringUtil.isEmpty(address)) {
                // No Bluetooth address means the IP path, which connects using the stored printIp;
                // the Handler is bound to the calling thread's looper.
                printPdf(activity, new Handler(), file);
            } else {
                btPrintPdf(activity, new Handler(), file, address);
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            ToastUtil.showToastLong(activity.getString(R.string.file_handling_failed));
        }

    }

    /**
     * 等待打印机连接状态再决定是否执行打印操作
     *
     * @param activity 用于获取 Context
     * @param handler  用于延迟再次检测、传递操作运行队列
     * @param file     已经生成的打印文件
     * @param d        LoadingDialog 实例
     * @param timer    timer 实例
     */
    private static void waitOrPrintPdf(final Activity activity, final Handler handler, final File file, final LoadingDialog d, final CountDownTimer timer) {
        // Checks PrintUtil's connection status: "2" prints, "0" schedules another check in 500 ms,
        // and any other non-null value stops the timer, reports busy or failure and tears down
        // PrintUtil. A null status ends the checks with no message.
        String status = PrintUtil.getWifiConnectStatus();
        Log.d("PrintPageUtil", "print connect status : " + status);
        if (status != null) {
            if ("2".equals(status)) {
                //连接成功，执行打印操作
                if (d != null) d.dismiss();
                // timer is dereferenced without a check, so callers must pass a non-null timer,
                // while d may be null.
                timer.cancel();
                ToastUtil.showToastShort("打印机连接成功");
                printPdf(activity, handler, file);
            } else {
                if ("0".equals(status)) {//正在连接
                    // Re-posts itself on the same handler, so each check runs on that handler's
                    // thread, one every 500 ms, until the status changes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitOrPrintPdf(activity, handler, file, d, timer);
                        }
                    }, 500L);
                } else {      //打印机忙或连接失败
                    if (d != null) d.dismiss();
                    timer.cancel();
                    // For example, status "3x" reports the printer as busy, while "1" reports a
                    // failed connection with the raw status appended.
                    if (status.startsWith("3")) {
                        ToastUtil.showToastShort("当前打印机忙，请稍后打印");
                    } else {
                        ToastUtil.showToastShort("打印机连接失败, " + status);
                    }
                    // PrintUtil is torn down on busy and failure, but not after a successful
                    // connection.
                    PrintUtil.destroy();
                }
            }
        }
    }


    /**
     * 连接成功后调用第三方库进行打印
     */
    private static void printPdf(Activity activity, Handler handler, File file) {
        // The third SmartPrint argument is 2 on this IP path and 1 on the Bluetooth path.
        SmartPrint mSmartPrint = new SmartPrint(activity, handler, 2);

        // Layout preferences default to no rotation, width scale 1.0, height scale 0.47 and zero
        // offsets; both print paths read the same keys with the same defaults.
        boolean rotation = PreferencesUtil.getBoolean("rotatePage", false);
        float widthScale = PreferencesUtil.getFloat("wScale", 1.0f);
        float heightScale = PreferencesUtil.getFloat("hScale", 0.47f);
        float xpos = PreferencesUtil.getFloat("offsetX", 0.0f);
        float ypos = PreferencesUtil.getFloat("offsetY", 0.0f);

        String ip = PreferencesUtil.getString("printIp");
        // Connection and printing both happen inside this one SmartPrint call, using the stored
        // printIp and the PDF's absolute path.
        mSmartPrint.DSConnectAndPrintPdf(activity, handler, mSmartPrint, ip, file.getAbsolutePath(), rotation, xpos, ypos, widthScale, heightScale);
    }

    /**
     * 连接蓝牙打印机后调用第三方库进行打印
     */
    private static void btPrintPdf(Activity activity, Handler handler, File file, String address) {

        SmartPrint mSmartPrint = new SmartPrint(activity, handler, 1);

        boolean rotation = PreferencesUtil.getBoolean("rotatePage", false);
        float widthScale = PreferencesUtil.getFloat("wScale", 1.0f);
        float heightScale = PreferencesUtil.getFloat("hScale", 0.47f);
        float xpos = PreferencesUtil.getFloat("offsetX", 0.0f);
        float ypos = PreferencesUtil.getFloat("offsetY", 0.0f);

        // Starts the Bluetooth link, then prints on a worker thread so that PrintThread's waits,
        // five seconds per page, stay off the calling thread.
        mSmartPrint.DSLinkBT(address);
        // PrintThread switches this dialog's text to the printing message and dismisses it when
        // the job ends.
        final LoadingDialog mLoadingDialog = new LoadingDialog(activity, activity.getString(R.string.connecting));
        mLoadingDialog.show();

        new PrintThread(activity, mSmartPrint, mLoadingDialog, handler, rotation, file.getAbsolutePath(), xpos, ypos, widthScale, heightScale).start();

    }

    /**
     * setCancelable(false) is applied to the dialog returned by show, so the back key does not
     * close it and only the OK button does.
     */
    public static void pcPrintDialog(Context context, String messag) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.receive_dialog_title))
                .setMessage(messag)
                .setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show()
                .setCancelable(false);
    }


    /**
     * 获取打印格式列表
     *
     * @param requestCode 请求代码
     * @param printType   打印机类型
     */
    public static <T> void getPrintFormatList(final Activity mActivity, final T t, final int requestCode, final String url, final int printType) {
        // Fetches the report formats for the bill's group, shows their Text values in a bottom
        // wheel dialog, and on OK prints through doPrint with the Id of the selected format.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ReportConfigInfoList");

        // Body is a filter on the report group. Stock in/out bills pick the stock-in group for
        // BillTypeId 303 and the stock-out group for 304; any other BillTypeId or entity type
        // sends no Body.
        if (t instanceof InstorageDetailEntity.ValueEntity) {
            params.put("Body", "[Group] = 'Purchase.PurchaseEnterBill'");
        } else if (t instanceof CreateOrderEntity.ValueEntity) {
            params.put("Body", "[Group] = 'Sales.SalesOutBill'");
        } else if (t instanceof OtherInsDetailEntity.ValueEntity && ((OtherInsDetailEntity.ValueEntity) t).BillTypeId == 303) {
            params.put("Body", "[Group] = 'Inventory.StockInBill'");
        } else if (t instanceof OtherInsDetailEntity.ValueEntity && ((OtherInsDetailEntity.ValueEntity) t).BillTypeId == 304) {
            params.put("Body", "[Group] = 'Inventory.StockOutBill'");
        } else if (t instanceof MoneyBillEntity.ValueEntity) {
            params.put("Body", "[Group] = 'Finance.ReceiveBill'");
        }
        // Param and PageInfo are sent empty, so the server receives no extra arguments or paging.
        params.put("Param", "");
        params.put("PageInfo", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, PrintFormatListEntity.class, new RequestListener<PrintFormatListEntity>() {

                    // Index of the wheel item last reported as selected. It starts at 0, so
                    // pressing OK without scrolling prints with the first format.
                    int mPosition;

                    @Override
                    public void onSuccess(PrintFormatListEntity entity) {
                        super.onSuccess(entity);

                        // A reply with HasError false but a null Value is also reported as a
                        // failure to get the list.
                        if (!entity.HasError && entity.Value != null) {
                            printFormatList = entity.Value;
                            WheelViewBottomDialog wheelViewBottomDialog = new WheelViewBottomDialog(mActivity);
                            List<String> wheelData = new ArrayList<>();
                            // Wheel rows keep the order of printFormatList, so a wheel position
                            // indexes straight into the list.
                            for (PrintFormatListEntity.ValueEntity data : printFormatList) {
                                wheelData.add(data.Text);
                            }
                            wheelViewBottomDialog.setWheelData(wheelData);
                            wheelViewBottomDialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                                @Override
                                public void onItemSelected(int position, Object o) {
                                    mPosition = position;
                                }
                            });
                            // The OK handler reads the static list at click time, and the dialog
                            // stays open while the print flow starts.
                            wheelViewBottomDialog.setOkBtnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //打印
                                    doPrint(mActivity, t, requestCode, url, printFormatList.get(mPosition).Id, printType);
                                }
                            });
                            wheelViewBottomDialog.setTitle(mActivity.getString(R.string.select_printer_format));
                            wheelViewBottomDialog.show();
                        } else {
                            ToastUtil.showToastShort(mActivity.getString(R.string.failed_to_get_print_format_list));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        ToastUtil.showToastShort(mActivity.getString(R.string.failed_to_get_print_format_list));
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        ToastUtil.showToastShort(mActivity.getString(R.string.failed_to_get_print_format_list));
                    }
                }

        );

    }

    //字符串转bitmap
    private static Bitmap stringToBitmap(String data, Activity mActivity) {

        // Decodes base64 image data with the screen density as both source and target density, so
        // no density scaling is applied. It returns null when the base64 decode throws, and
        // BitmapFactory also returns null for bytes that do not form an image.
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(data, Base64.DEFAULT);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Asks for a 32-bit pixel format, four bytes per pixel, so getByteCount logged by the
            // callers equals width times height times four.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inDensity = mActivity.getResources().getDisplayMetrics().densityDpi;
            opts.inTargetDensity = mActivity.getResources().getDisplayMetrics().densityDpi;
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length, opts);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            LogUtil.e("stringToBitmap", "转换为Bitmap失败");
        }

        return bitmap;
    }


    /**
     * Each base64 image is decoded, enlarged 1.5 times and printed as its own page. After each
     * page, the printPage result is broadcast as the "ret" extra of an android.prnt.message
     * intent.
     */
    private static void pdaPrint(Activity mActivity, List<String> phonePrintFileNameList) {
        List<Bitmap> printBitmap = new ArrayList<>();
        for (String printFile : phonePrintFileNameList) {
            Bitmap bitmap = stringToBitmap(printFile, mActivity);
            Bitmap tempBitmap = resizeBitmap(bitmap);           //放大1.5倍
            printBitmap.add(tempBitmap);
            LogUtil.e("bitmap 大小", String.valueOf(bitmap.getByteCount()));
            LogUtil.e("bitmap 高度", String.valueOf(bitmap.getHeight()));
        }
        if (printBitmap.size() > 0) {
            for (int i = 0; i < printBitmap.size(); i++) {
                // The printer is created only for the first page, so all pages of one call share
                // one instance, and an empty list creates none.
                if (i == 0) printerManager = new PrinterManager();
                // The first argument is fixed at 384 while the second follows each scaled bitmap's
                // height; a 256 by 800 image becomes 384 by 1200 after the 1.5 scale.
                printerManager.setupPage(384, printBitmap.get(i).getHeight());
                printerManager.drawBitmap(printBitmap.get(i), 0, 0);
                int ret = printerManager.printPage(0);
                Intent intent1 = new Intent("android.prnt.message");
                intent1.putExtra("ret", ret);
                mActivity.sendBroadcast(intent1);
                LogUtil.e("PDA打印第" + i, "张");
            }
        }
    }


    /**
     * Decodes the images at their own size, without the 1.5 scaling of the PDA path, and hands the
     * list to BluetoothPrintingActivity; an empty list only shows a toast.
     */
    private static void bluetoothPrint(Activity mActivity, List<String> phonePrintFileNameList) {
        List<Bitmap> printBitmap = new ArrayList<>();
        for (String printFile : phonePrintFileNameList) {
            Bitmap bitmap = stringToBitmap(printFile, mActivity);
            printBitmap.add(bitmap);
            LogUtil.e("bitmap 大小", String.valueOf(bitmap.getByteCount()));
            LogUtil.e("bitmap 高度", String.valueOf(bitmap.getHeight()));
        }
        if (printBitmap.size() > 0) {
            LogUtil.e("printBitmap size", "" + printBitmap.size());
            BluetoothPrintingActivity.getPrintImageList(printBitmap, mActivity);
        } else {
            ToastUtil.showToastShort(mActivity.getString(R.string.bitmap_is_null));
        }
    }

    /**
     * 给 Service 传递打印参数
     *
     * @param msg 打印参数字符串
     */
    public static void doPrintWork(String msg, Activity mActivity) {
        // Starts PrintBillService with the print parameters in the SPRT extra; each call sends a
        // new start request to the service.
        Intent intentService = new Intent(mActivity, PrintBillService.class);
        intentService.putExtra("SPRT", msg);
        mActivity.startService(intentService);

    }


    /**
     * Scales both sides by 1.5 with filtering enabled and returns a new bitmap; a 200 by 400 input
     * gives 300 by 600.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        float scale = 1.5f;    //放大倍数
        matrix.postScale(scale, scale);  //长和宽放大缩小的比例
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 获取打印机是否开启状态
     */

    public static Map<String, Boolean> getPrinter(boolean isSaleOrder) {
        // Returns only the enabled printer kinds, each key mapped to true. PC is on unless turned
        // off, the others are off unless turned on, and PrintTask is considered only for sale
        // orders. For example, with all defaults and isSaleOrder false the map is
        // {PCPrinter=true}.
        boolean bluetooth = PreferencesUtil.getBoolean("BluetoothPrinter", false);
        boolean pda = PreferencesUtil.getBoolean("PDAPrinter", false);
        boolean wifi = PreferencesUtil.getBoolean("WIFIPrinter", false);
        boolean pc = PreferencesUtil.getBoolean("PCPrinter", true);
        boolean printTask = PreferencesUtil.getBoolean("PrintTask", false);
        Map<String, Boolean> printerMap = new HashMap<>();
        printerMap.put("BluetoothPrinter", bluetooth);
        printerMap.put("PDAPrinter", pda);
        printerMap.put("WIFIPrinter", wifi);
        printerMap.put("PCPrinter", pc);
        if (isSaleOrder)
            printerMap.put("PrintTask", printTask);

        // Entries are removed through the iterator, which avoids a ConcurrentModificationException
        // while looping over keySet.
        Iterator it = printerMap.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            boolean value = printerMap.get(key);
            if (!value) {
                it.remove();
            }
        }
        return printerMap;
    }


    /**
     * 当设置中只设置有一种打印机是默认直接打印
     */
    public static <T> void singlePrinter(Activity activity, int requestCode, int printInfoType, T printInfo, String url, String printer) {
        // Starts printing directly with the one printer kind given, whose names match getPrinter's
        // keys. A null printer falls back to PC printing, and an unknown name does nothing.
        if (printer != null) {
            switch (printer) {
                case "BluetoothPrinter":
                    // Bluetooth printing hands the bill over through DataSaver and finishes the
                    // current activity, so the calling screen closes.
                    DataSaver.setOrderPrintInfo(printInfo);
                    Intent intent = new Intent(activity, BluetoothPrintingActivity.class);
                    intent.putExtra("REQUEST_CODE", requestCode);
                    intent.putExtra("PRINT_INFO_TYPE", printInfoType);
                    activity.startActivity(intent);
                    activity.finish();
                    break;
                case "PDAPrinter":
                    getPrintFormatList(activity, printInfo, requestCode, url, 3);
                    break;
                case "WIFIPrinter":
                    getPrintFormatList(activity, printInfo, requestCode, url, 1);
                    break;
                case "PCPrinter":
                    getPrintFormatList(activity, printInfo, requestCode, url, 2);
                    break;
                case "PrintTask":
                    getPrintFormatList(activity, printInfo, requestCode, url, 5);
                    break;
                default:
                    break;
            }
        } else {
            getPrintFormatList(activity, printInfo, requestCode, url, 2);
        }

    }


    /**
     * 弹出打印方式选择栏
     */
    public static <T> void showPopupWindow(Activity activity, int requestCode, int printInfoType, T printInfo, String url, TitleView titleView) {

        // Settings and the PC success flag are read once while the popup is built, so changes made
        // while it is open do not affect it.
        boolean isPcPrintSuccess = DataSaver.getCurrentPcPrintIsSuccess();
        boolean isPDA = PreferencesUtil.getBoolean("I9000S", false);
        boolean bluetooth = PreferencesUtil.getBoolean("BluetoothPrinter", false);
        boolean pda = PreferencesUtil.getBoolean("PDAPrinter", false);
        boolean wifi = PreferencesUtil.getBoolean("WIFIPrinter", false);
        boolean pc = PreferencesUtil.getBoolean("PCPrinter", true);
        boolean printTask = PreferencesUtil.getBoolean("PrintTask", false);

        PopupWindow popupWindow = new PopupWindow();
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(activity).inflate(R.layout.popupwindow_order, null);

        TextView bluetoothPrint = view.findViewById(R.id.tvBluetoothPrint);
        TextView wifiPrint = view.findViewById(R.id.tvWifiPrint);
        TextView pcPrint = view.findViewById(R.id.tvPcPrint);
        TextView pdaPrint = view.findViewById(R.id.tvPdaPrint);
        TextView tvPrintTask = view.findViewById(R.id.tvPrintTask);
        // Each entry starts the format-list flow with its print type: 1 WIFI, 2 PC, 3 PDA and 5
        // print task; Bluetooth goes to its own activity instead.
        wifiPrint.setOnClickListener(v -> {
            getPrintFormatList(activity, printInfo, requestCode, url, 1);
            popupWindow.dismiss();
        });
        // If a PC print already succeeded in this session, this click disables the entry and greys
        // its text instead of printing; the popup closes in both cases.
        pcPrint.setOnClickListener(v -> {
            if (!isPcPrintSuccess)
                getPrintFormatList(activity, printInfo, requestCode, url, 2);
            else {
                pcPrint.setEnabled(false);
                pcPrint.setTextColor(activity.getResources().getColor(R.color.text_desc));
            }
            popupWindow.dismiss();
        });
        // Same handover as singlePrinter: the bill goes through DataSaver to
        // BluetoothPrintingActivity, and this activity is finished.
        bluetoothPrint.setOnClickListener(v -> {
            DataSaver.setOrderPrintInfo(printInfo);
            Intent intent = new Intent(activity, BluetoothPrintingActivity.class);
            intent.putExtra("REQUEST_CODE", requestCode);
            intent.putExtra("PRINT_INFO_TYPE", printInfoType);
            activity.startActivity(intent);
            popupWindow.dismiss();
            activity.finish();
        });
        pdaPrint.setOnClickListener(v -> {
            getPrintFormatList(activity, printInfo, requestCode, url, 3);
            popupWindow.dismiss();
        });
        tvPrintTask.setOnClickListener(v -> {
            getPrintFormatList(activity, printInfo, requestCode, url, 5);
            popupWindow.dismiss();
        });
        // The PDA entry needs both the I9000S device flag and the PDAPrinter setting to stay
        // visible.
        if (!isPDA || !pda) pdaPrint.setVisibility(View.GONE);
        if (!bluetooth) bluetoothPrint.setVisibility(View.GONE);
        if (!wifi) wifiPrint.setVisibility(View.GONE);
        if (!pc) pcPrint.setVisibility(View.GONE);
        // The print-task entry shows only when enabled and the bill is a sales or purchase enter
        // bill, the two builders that send a Param for type 5.
        if (!printTask) {
            tvPrintTask.setVisibility(View.GONE);
        } else {
            if (!(printInfo instanceof CreateOrderEntity.ValueEntity || printInfo instanceof InstorageDetailEntity.ValueEntity))
                tvPrintTask.setVisibility(View.GONE);
        }
        popupWindow.setContentView(view);
        // Focusable and outside-touchable, so a tap outside the popup dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.color.content_bg));
        // Anchored below the image view of the supplied title view.
        popupWindow.showAsDropDown(titleView.getImageViewContent());
    }


    /**
     * Worker that renders each page of the PDF to a bitmap, sends it to the linked Bluetooth
     * printer, then closes the link and the loading dialog.
     */
    static class PrintThread extends Thread {
        Activity mActivity;
        LoadingDialog mLoadingDailog;
        PdfPrint pdfPrint;
        SmartPrint mSmartPrint;
        /**
         * This default path is replaced by the constructor's path argument.
         */
        String pdfPathString = Environment
                .getExternalStorageDirectory().toString()
                + "/print.pdf";
        Handler thisHandler;
        boolean pRotation;
        double xpos, ypos;
        double wScale, hScale;


        /**
         * Stores the linked SmartPrint, the dialog, the calling thread's handler and the page
         * layout; offsets and scales arrive as doubles and are narrowed to float only for
         * pdf2print.
         */
        public PrintThread(Activity activity, SmartPrint mSmartPrintTemp, LoadingDialog ld, Handler myHandler,
                           boolean pdfRotation, String path, double xpostemp, double ypostemp, double widthScale, double heightScale) {
            this.mSmartPrint = mSmartPrintTemp;
            this.pdfPathString = path;
            this.xpos = xpostemp;
            this.ypos = ypostemp;
            this.wScale = widthScale;
            this.hScale = heightScale;
            this.pRotation = pdfRotation;
            this.thisHandler = myHandler;
            this.mLoadingDailog = ld;

            mActivity = activity;


        }

        @Override
        public void run() {

            // The dialog text change is posted to the handler after 20 ms instead of being made on
            // this worker thread.
            thisHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoadingDailog.setMessage(mActivity.getString(R.string.printing));
                }
            }, 20);
            pdfPrint = new PdfPrint(pdfPathString);
            // Pages are printed one by one: rendered with the rotation and scales, sent at the
            // offsets, then a five-second wait, then a form feed.
            int pageCount = pdfPrint.getTotalNum();
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                Bitmap bmp = pdfPrint.getPage(pageIndex, pRotation, wScale,
                        hScale);
                pdfPrint.pdf2print(mSmartPrint, bmp, (float) xpos, (float) ypos);
                try {
                    // Fixed five-second wait per page before the form feed; a three-page PDF
                    // spends at least 15 seconds in this loop.
                    Thread.sleep(5*1000);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                mSmartPrint.DSFormFeed();
            }
            try {
                // One more second after the last page before the Bluetooth link is closed.
                Thread.sleep(1 * 1000);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // The link is closed even when the PDF has no pages, one second after the empty loop.
            mSmartPrint.DSCloseBT();
            mLoadingDailog.dismiss();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }

        }

    }

}
