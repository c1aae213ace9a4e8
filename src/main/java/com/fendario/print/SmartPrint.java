/*
 * Drives one printer over USB, Bluetooth or Wi-Fi, chosen by the constructor's type 0, 1 or 2, and
 * turns layout and drawing requests into command bytes for it. Most builders funnel their bytes
 * through Print_Send, which dispatches on cdevice to DasPrint, BluetoothService or WifiAdmin.
 * Inches become dot counts at 180, 360, 60, 144 or 203 per inch depending on the command family,
 * and long moves are split into repeated commands. DSDrawBegin and DSDrawEnd share a bitmap,
 * canvas and paint; the finished bitmap goes to DSPrintDrawImage or DSZPLPrintDrawImage, which
 * rotate it by the direction field. DSConnectAndPrintPdf hands a PDF job to a polling worker
 * thread.
 */
package com.fendario.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;

import com.fendario.print.until.BITMAPHEAD;
import com.fendario.zxing.encoding.EncodingHandler;
import com.google.zxing.WriterException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmartPrint {
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	/**
	 * Connection type fixed by the constructor: 0 USB, 1 Bluetooth, 2 Wi-Fi. Only the matching
	 * transport field below is created, so any method that calls one transport without checking
	 * cdevice needs an instance built with that type.
	 */
	private int cdevice;
	private DasPrint mUsb;
	private BluetoothService bt;
	private WifiAdmin mWifiAdmin;
	/**
	 * Number of quarter turns, applied as direction * 90 degrees when DSPrintDrawImage and
	 * DSZPLPrintDrawImage rotate a bitmap before rasterising. DSSetDirection and
	 * DSPrintTemplateImage write it, and it keeps its value between calls.
	 */
	private int direction = 0;
	/**
	 * Created and shown by DSConnectAndPrintPdf, then updated and dismissed by its worker thread.
	 */
	ProgressDialog mpDialog;
	// 图片二值化阈值
	private int picThread = 0x80;
	/**
	 * These four are created together by DSDrawBegin and cleared by DSDrawEnd. The text, line and
	 * image draw calls return false while any of bitmap, canvas or paint is null.
	 */
	Bitmap bitmap = null; // 画图模式是画的图片
	Canvas canvas = null; // 画图模式的总画布
	Paint paint = null; // 画笔
	Typeface font = null; // 字体样式

	/**
	 * Only types 0, 1 and 2 create a transport. With any other type all three stay null, and
	 * Print_Send logs the wrong type and returns false for every command. The type is logged
	 * before anything is created.
	 */
	public SmartPrint(Activity parentContext, Handler handler, int type) {
		mylog("Get a SmartPrint instance and Print type is" + type + "\r\n");

		if (type == 0) {
			mUsb = new DasPrint(parentContext);
		} else if (type == 1) {
			bt = new BluetoothService(parentContext, handler);

		} else if (type == 2) {

			mWifiAdmin = new WifiAdmin(parentContext, handler);
		}
		cdevice = type;
	}

	/**
	 * 获取连接类型
	 * 
	 * @return 连接类型
	 */
	public int getDevice() {
		return cdevice;
	}

	public String getVersion() {
		return "";
	}

	/**
	 * USB设备搜索
	 * 
	 * @return 是否搜索到USB设备
	 */
	public boolean DSScanUsb() {
		// The USB wrappers from here down forward to DasPrint only when cdevice is 0. Otherwise
		// they return a fixed fallback (false, null or a negative value) without contacting any
		// printer.
		if (cdevice == 0) {

			return mUsb.DSScanUsb();
		} else {

			return false;

		}
	}

	/**
	 * USB设备连接
	 * 
	 * @return 是否连接成功
	 */
	public boolean DSOpenUsb() {
		if (cdevice == 0) {
			return mUsb.DSOpenUsb();
		} else {

			return false;

		}
	}

	/**
	 * USB设备权限判断
	 * 
	 * @return 是否具有USB设备权限
	 */
	public boolean DSHasPermission() {
		if (cdevice == 0) {

			return mUsb.DSHasPermission();
		} else {
			return false;

		}
	}

	/**
	 * 断开USB设备
	 */
	public void DSCloseUsb() {
		if (cdevice == 0) {
			mUsb.DSCloseUsb();
		}

	}

	/**
	 * 通过USB设备,从打印机获得反馈信息
	 * 
	 * @param send
	 *            打印机指令
	 * @return 反馈信息
	 */
	public byte[] DSGetFromPrinter(byte[] send) {

		// Unlike its neighbours this skips the cdevice check, so it needs an instance built with
		// type 0.
		return mUsb._getFromPrint(send);

	}

	/***********************************************
	 * 获取USB打印机状态信息
	 **********************************************/

	/**
	 * USB打印机状态码
	 * 
	 * @return 状态码，非USB连接时返回-1
	 */
	public byte DSGetStatus() {
		// The fallback (byte) 0xFF reads as -1 as a signed Java byte, which is the value the doc
		// describes.
		return cdevice == 0 ? mUsb.DSGetStatus() : (byte) 0xFF;
	}

	/**
	 * 打印机设备状态
	 * 
	 * @return 设备状态码，非USB连接时返回null
	 */
	public byte[] DSGetDeviceStatus() {
		return cdevice == 0 ? mUsb.DSGetDeviceStatus() : null;
	}

	/**
	 * 获取打印机型号
	 * 
	 * @return 打印机型号
	 */
	public String DSGetPrinterModel() {
		return cdevice == 0 ? mUsb.DSGetPrinterModel() : null;
	}

	/**
	 * 获取制造商信息
	 * 
	 * @return 制造商信息
	 */
	public String DSGetMFG() {
		return cdevice == 0 ? mUsb.DSGetMFG() : null;
	}

	/**
	 * USB打印机清除打印数据缓存。
	 * 
	 * @return 是否成功清空打印机缓存
	 */
	public boolean DSClearCache() {
		return cdevice == 0 ? mUsb.DSClearCache() : false;
	}

	/**
	 * 获取打印机打印纸页面大小
	 * 
	 * @return 打印纸页面大小，非USB连接时返回-1
	 */
	public double DSGetPageLen() {
		return cdevice == 0 ? mUsb.DSGetPageLen() : -1;
	}

	/***********************************************
	 * 发送/接受状态码
	 **********************************************/

	/**
	 * 通过USB设备发送检测打印页面大小的指令
	 * 
	 * @return 是否包含页面大小指令
	 */
	public boolean DSGetPageLenCmd() {
		return cdevice == 0 ? mUsb.DSGetPageLenCmd() : false;
	}

	/**
	 * 通过USB设备发送检测打印机切纸刀的指令
	 * 
	 * @return 是否包含检测切纸刀指令
	 */
	public boolean DSGetPaperCutCmd() {
		return cdevice == 0 ? mUsb.DSGetPaperCutCmd() : false;
	}

	/**
	 * USB打印机标记
	 * 
	 * @param mark
	 *            打印机标记
	 * @return 是否添加标记成功
	 */
	public boolean DSSetUsbPortMark(String mark) {
		return cdevice == 0 ? mUsb.DSSetUsbPortMark(mark) : false;
	}

	/**
	 * 获取USB打印机标记
	 * 
	 * @return 打印机标记
	 */
	public String DSGetUsbPortMark() {
		return cdevice == 0 ? mUsb.DSGetUsbPortMark() : null;
	}

	/**
	 * 获取打印机ID号
	 * 
	 * @return USB或WIFI连接时返回打印机ID，蓝牙连接时返回null
	 */
	public String DSGetPrID() {
		// Chained conditional: type 0 asks the USB printer and type 2 the Wi-Fi printer. Bluetooth
		// or any other type yields null.
		return cdevice == 0 ? mUsb.DSGetPrID() : cdevice == 2 ? mWifiAdmin
				._WFGetPrID() : null;
	}

	/**
	 * 发送打印机重启指令
	 * 
	 * @return 是否成功发送重启指令
	 */
	public boolean DSReboot() {
		return cdevice == 0 ? mUsb.DSReboot() : false;
	}

	/***********************************************
	 * 以下的函数用于WIFI连接
	 **********************************************/

	/**
	 * 当使用WIFI进行打印时，读取反馈消息长度
	 * 
	 * @return 消息长度
	 */
	public int read_MessageLength() {
		// The Wi-Fi methods below call mWifiAdmin directly without checking cdevice, so they need
		// an instance built with type 2. Most wrap the call in entry and result lines written
		// through mylog.
		mylog("Enter read_MessageLength()" + "\r\n");
		int temp = mWifiAdmin.readMessageLength();
		mylog("read_MessageLength() returned:" + temp + "\r\n");
		return temp;
	}

	/**
	 * 当使用WIFI进行打印时，读取连接状态
	 * 
	 * @return 连接状态
	 */
	public String DSReadStat() {
		mylog("Enter DSReadStat()" + "\r\n");
		String tempString = mWifiAdmin.ReadStat();
		mylog("DSReadStat() returned:" + tempString + "\r\n");
		return tempString;

	}

	/**
	 * 当使用WIFI进行打印时，打开Wifi
	 */

	public void DSOpenWifi() {
		mylog("Enter DSOpenWifi()" + "\r\n");
		mWifiAdmin.WFOpen();
	}

	/**
	 * 当使用WIFI进行打印时，尝试链接打印机
	 */

	public void DSLinkWifi(String ipa) {
		mylog("Enter DSLinkWifi() and param is:" + ipa + "\r\n");

		mWifiAdmin.WIFILink(ipa);
	}

	/**
	 * 当使用WIFI进行打印时，查询wifi链接状态
	 */
	public boolean DSWifiState() {
		mylog("Enter DSWifiState()" + "\r\n");
		boolean res = mWifiAdmin.WIFIState();
		mylog("DSWifiState() returned:" + res + "\r\n");
		return res;
	}

	/**
	 * Wifi关闭WIFI连接
	 */
	public void DSCloseWifi() {
		mylog("Enter DSCloseWifi()" + "\r\n");
		mWifiAdmin.WIFIClose();
	}

	/**
	 * 关闭WiFi连接
	 */
	public void DSCloseWF() {
		mylog("Enter DSCloseWF()" + "\r\n");
		mWifiAdmin.WFClose();
	}

	/**
	 * 使用wifi连接时读取打印机状态
	 * 
	 * @return 打印机状态
	 */
	public String DSReadWFPrinterStatus() {
		mylog("Enter DSReadWFPrinterStatus()" + "\r\n");
		String string = mWifiAdmin._WFGetStatus();
		mylog("DSReadWFPrinterStatus() returned:" + string + "\r\n");
		return string;

	}

	/**
	 * 检查WIFI连接
	 */
	public void checkWifiState() {
		mWifiAdmin.checkConnect();
	}

	public boolean getCheckResult() {
		return mWifiAdmin.getCheckState();
	}

	/***********************************************
	 * 以下的函数只针对连接蓝牙打印机 接受反馈状态信息
	 **********************************************/

	/**
	 * 读取打印机反馈信息
	 * 
	 * @return 打印机反馈信息
	 */
	public String ReadStat() {
		// Reads a static field of BluetoothService, so it returns whatever that class last stored.
		// It works even when this instance has no Bluetooth service of its own.
		return BluetoothService.readMessage;
	}

	/***********************************************
	 * 蓝牙打印机状态信息
	 **********************************************/

	/**
	 * 获取蓝牙连接错误码
	 * 
	 * @return 错误码
	 */
	public String GetBTConErrorCode() {
		return bt._getErrorCode();
	}

	/**
	 * 打开蓝牙适配器设备
	 */
	public void DSOpenBT(Context context) {
		// Static call on BluetoothService. Unlike the other Bluetooth methods it does not use the
		// bt field, so it works for any instance type.
		BluetoothService.BT_Open(context);
	}

	/**
	 * 通过地址连接打印机
	 * 
	 * @param address
	 *            打印机蓝牙地址
	 * @return 是否连接成功
	 */
	public boolean DSLinkBT(String address) {
		// The Bluetooth methods from here down use bt directly, and only the type 1 constructor
		// path creates it.
		return bt.BT_Link(address);
	}

	/**
	 * 启动连接打印设备
	 */
	public void DSLinkBT() {
		bt.BT_Link();
	}

	/**
	 * 关闭打印设备连接
	 */
	public void DSCloseBT() {
		bt.BT_Close();
	}

	/**
	 * 检测打印机是否处于链接状态
	 * 
	 * @return 链接状态
	 */
	public int DSIsLinkedBT() {
		return bt.BT_isLinked();
	}

	/**
	 * 通过蓝牙向打印机发送指令
	 * 
	 * @param out
	 *            打印机指令
	 */
	public void Send_BT(byte[] out) {
		bt.BT_Send(out);
	}

	public void BT_done() {
		bt.BTdone();
	}

	/**
	 * Return the current connection state. 打印机当前的连接状态
	 */
	public int DSGetState() {
		return bt.getState();
	}

	/**
	 * 获取蓝牙地址
	 * 
	 * @return 蓝牙地址
	 */
	public String DSGetBTAddress() {
		return bt.BT_GetBTAddress();
	}

	/***********************************************
	 * 以下的函数对三种控制方式有效。
	 **********************************************/

	/**
	 * 根据字符串生成二维码图片并进行打印
	 * 
	 * @param xpos
	 *            x坐标
	 * @param ypos
	 *            y坐标
	 * @param mdware
	 *            二维码宽度(英寸)
	 * @param text
	 *            二维码内容
	 * @return 是否打印成功
	 */
	public boolean DSPrintQRcode(double xpos, double ypos, double mdware,
			String text) {
		boolean flag = false;
		Bitmap bitmap;

		// The QR side in pixels is the requested width in inches at 180 per inch, so 1.5 inches
		// gives a 270 by 270 code. pic2print then rasterises it. Any exception from encoding or
		// sending leaves the result false.
		int nwidth = (int) (180 * mdware);

		try {
			bitmap = EncodingHandler.createQRCode(text, nwidth);
			flag = pic2print(bitmap, xpos, ypos);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.toString());
		}

		return flag;
	}

	/**
	 * 打印Code128条码
	 * 
	 * @param xpos
	 *            x坐标
	 * @param ypos
	 *            y坐标
	 * @param hfWidth
	 *            条宽(2-5)
	 * @param hRatio
	 *            条高(1-9)
	 * @param oMode
	 *            可读字符模式(1-2)
	 * @param text
	 *            条码内容(1-232个字符)
	 * @return 是否打印成功
	 */
	public boolean DSPrintCode128(double xpos, double ypos, int hfWidth,
			int hRatio, int oMode, String text) {

		// Argument checks run before anything is sent, so a false from these early returns means
		// no bytes reached the printer.
		if (hfWidth < 2 || hfWidth > 5 || hRatio < 1 || hRatio > 9
				|| oMode < 1 || oMode > 2 || text.equals(null)
				|| text.equals("")) {
			return false;
		}
		// The 232-character limit keeps the length byte built below, text bytes plus one, within a
		// single byte for single-byte text.
		if (text.length() > 232 || text.length() < 1) {
			return false;
		}
		boolean res1 = true, res2 = true;
		// Positioning is sent first and its result is ignored; only the two barcode transfers
		// decide the return value.
		DSSetLocation(xpos, ypos);
		// Readable-text mode 2 goes on the wire as 3, while mode 1 is sent unchanged.
		if (oMode == 2) {
			oMode = 3;
		}
		// The selector byte depends on the content. An all-digit text of even length, such as
		// "1234", gets 0x8a, while "123" or "12A4" keep 0x89.
		int num = 0x89;
		boolean result = text.matches("[0-9]+");
		if (result && (text.length() % 2) == 0) {
			num = 0x8a;
		}
		// The length field counts the text bytes in the platform default encoding plus one, so
		// "1234" gives 5.
		int len = text.getBytes().length;
		byte[] send = { 0x1c, 'P', 0x08, (byte) hfWidth, (byte) hRatio,
				(byte) oMode, (byte) (len + 1), (byte) num };
		// The eight-byte header and the raw text go as two separate transfers. The text is sent
		// even when the header fails, and the method reports success only if both transfers did.
		res1 = Print_Send(send);
		byte[] send2 = text.getBytes();
		res2 = Print_Send(send2);

		return res1 && res2;
	}

	/**
	 * Turns each pair of hex digits into one byte, high digit first. The string is upper-cased
	 * first, so "1b40" becomes {0x1B, 0x40}. A trailing odd digit is dropped because length is
	 * half the string length rounded down. Null or empty input returns null.
	 */
	private byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * The digit's position in the upper-case digit string is its value 0 to 15; indexOf gives -1
	 * for anything else.
	 */
	private byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * os1 and bos1 belong to the initFile/closeFile pair. os and bos are reopened and closed by
	 * every mylog call, so they hold nothing between calls.
	 */
	OutputStream os1 = null;
	BufferedOutputStream bos1 = null;
	OutputStream os = null;
	BufferedOutputStream bos = null;

	/**
	 * Opens printdata.txt in the external storage root for writing from the start; an existing
	 * file is deleted and recreated first. Exceptions are swallowed, which leaves the streams
	 * null. closeFile must be called afterwards to flush them.
	 */
	public void initFile() {
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/printdata.txt");
		try {

			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			os1 = new FileOutputStream(file);
			bos1 = new BufferedOutputStream(os1);
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Flushes and closes the buffered stream before the file stream, then clears both fields. If
	 * initFile never opened them, the resulting NullPointerException is caught and printed.
	 */
	public void closeFile() {
		try {
			bos1.flush();
			bos1.close();
			os1.close();
			bos1 = null;
			os1 = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按当前连接类型发送打印指令
	 * 
	 * @param data
	 *            打印机指令
	 * @return 是否传输成功
	 */
	public boolean Print_Send(byte[] data) {
		// Central dispatch used by almost every command builder: the array goes to DasPrint for
		// type 0, BluetoothService for type 1 and WifiAdmin for type 2. The length is logged
		// first, so a null array throws before any transport is reached.
		mylog("Enter Print_Send() and the paramLen=" + data.length + "\r\n");
		boolean res = false;
		if (cdevice == 0) {
			res = mUsb.DSPrint(data, data.length);
			mylog("Print_Send() returned:" + res + "\r\n");
		} else if (cdevice == 1) {

			res = bt.BT_Send(data);

			// BT_done is called after every Bluetooth transfer, whatever its result.
			BT_done();

			mylog("Print_Send() returned:" + res + "\r\n");
		} else if (cdevice == 2) {

			res = mWifiAdmin.WFSend(data);
			mylog("Print_Send() returned:" + res + "\r\n");
		} else {
			mylog("Print_Send() returned:false and the error is that printerType is not 012"
					+ res + "\r\n");
		}

		return res;
	}

	/**
	 * 按模板打印文字
	 * 
	 * @param data
	 *            二维String数组，每行为一项：<br>
	 *            <dd>第0个为x坐标。<br>
	 *            <dd>第1个为y坐标。<br>
	 *            <dd>第2个为data内容。<br>
	 *            <dd>第3个为x方向字号比例。<br>
	 *            <dd>第4个为y方向字号比例。
	 * @return 是否打印成功
	 */
	public boolean DSPrintTemplate(String[][] data) {
		// Each row's y is absolute in inches. The first row's y is advanced once up front. Each
		// later row advances only by its positive difference from the previous row, after a
		// carriage return, so rows must be sorted by y. Example: ys of 0.5, 0.5 and 1.2 give one
		// 0.5 advance, nothing for the second row, then a return and a 0.7 advance. An empty array
		// throws on data[0], and a non-numeric field throws NumberFormatException.
		int num = data.length;
		boolean res = true;
		res = DSAdvancePosition(Double.parseDouble(data[0][1]));
		if (res == false) {
			return false;
		}

		for (int i = 0; i < num; i++) {
			boolean res4 = true;
			boolean res3 = true;
			boolean res2 = true;
			boolean res1 = true;
			if (i == 0) {
				res1 = DSSetHPosition(Double.parseDouble(data[i][0]));
				res3 = DSScaleCharacters(Double.parseDouble(data[i][3]),
						Double.parseDouble(data[i][4]));
				res4 = DSPrintData(data[i][2], false);

			} else {

				double y = Double.parseDouble(data[i][1])
						- Double.parseDouble(data[i - 1][1]);
				// A zero or negative difference keeps the row on the current line. The result of
				// DSCarriageReturn is not checked.
				if (y > 0) {
					DSCarriageReturn();
					res2 = DSAdvancePosition(y);

				}
				res1 = DSSetHPosition(Double.parseDouble(data[i][0]));
				res3 = DSScaleCharacters(Double.parseDouble(data[i][3]),
						Double.parseDouble(data[i][4]));
				res4 = DSPrintData(data[i][2], false);

			}
			// The first failing step of any row stops the whole template; rows already sent stay
			// printed.
			if (res1 == false || res2 == false || res3 == false || res4 == false) {

				return false;
			}

		}
		return true;

	}

	/**
	 * 把模板文字画到图片上并打印
	 * 
	 * @param paper_width
	 *            纸张宽度(英寸)
	 * @param paper_height
	 *            纸张高度(英寸)
	 * @param data
	 *            每行为x坐标、y坐标、文字内容、字号
	 * @param pageType
	 *            打印方向(0或1)
	 * @return 是否打印成功
	 */
	public boolean DSPrintTemplateImage(double paper_width,
			double paper_height, String[][] data, int pageType) {
		// Draws the rows onto an off-screen bitmap at 180 pixels per inch and prints that bitmap
		// instead of sending text commands. pageType 0 removes a 0.6 inch left margin and a 0.2
		// inch top margin; pageType 1 removes only a 0.2 inch left margin. A 4 by 6 inch page with
		// pageType 0 gives a 612 by 1044 bitmap. Any other pageType returns false before drawing.
		int num = data.length;
		Bitmap bitmap = null;
		boolean res = true;
		DSSetLeftMargin(0);
		res = DSCarriageReturn();
		if (pageType == 0 || pageType == 1) {
			if (pageType == 0) {
				bitmap = Bitmap.createBitmap((int) ((paper_width - 0.6) * 180),
						(int) ((paper_height - 0.2) * 180), Bitmap.Config.ARGB_8888);
			} else if (pageType == 1) {
				bitmap = Bitmap.createBitmap((int) ((paper_width - 0.2) * 180),
						(int) ((paper_height) * 180), Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(bitmap);
			Paint p = new Paint();
			try {
				double xpos = 0;
				double ypos = 0;
				int fontsize;
				for (int i = 0; i < num; i++) {
					if (pageType == 0) {
						xpos = Double.parseDouble(data[i][0]);
						ypos = Double.parseDouble(data[i][1]);
						fontsize = Integer.parseInt(data[i][3]);
						p.setTextSize(fontsize);
						// Rows that start inside a removed margin are skipped entirely rather than
						// clipped, for example x = 0.5 with pageType 0.
						if (xpos < 0.6 || ypos < 0.2) {
							continue;
						} else {
							// drawText takes y as the baseline, so adding the text size puts the
							// top of the text at the given position. Example: x 1.0, y 0.5 and
							// size 24 draw at (72, 78).
							canvas.drawText(data[i][2], (float) ((xpos - 0.6) * 180), (float) ((ypos - 0.2) * 180) + p.getTextSize(), p);
							
						}
					} else if (pageType == 1) {
						xpos = Double.parseDouble(data[i][0]);
						ypos = Double.parseDouble(data[i][1]);
						fontsize = Integer.parseInt(data[i][3]);
						p.setTextSize(fontsize);
						if (xpos < 0.2) {
							continue;
						} else {				
							canvas.drawText(data[i][2], (float) ((xpos - 0.2) * 180), (float) (ypos * 180) + p.getTextSize(), p);
						}

					}
				}
			} catch (Exception e) {
				// A short row or an unparsable number aborts the whole job with false before
				// anything is printed.
				System.out.println(e.toString());
				return false;
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			

		} else {
			return false;
		}
		Bitmap b = bitmap;
		// Records the page orientation so that DSPrintDrawImage turns the bitmap by 0 or 90
		// degrees. The value persists for later image prints.
		switch (pageType) {
		case 0:
			direction = 0;
			break;
		case 1:
			direction = 1;
			break;
		default:
			return false;

		}

		File f = new File(Environment.getExternalStorageDirectory().toString());
		try {
			FileOutputStream out = new FileOutputStream(f.getPath() + "");
			b.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The offsets are 0 because the margins are already built into the bitmap coordinates.
		return DSPrintDrawImage(0, 0, b);
	}

	/**
	 * 打印数据
	 * 
	 * @param data
	 *            数据
	 * @param ascii
	 *            数据类型 ( true 为16进制，false 为字符串 )
	 * @return 是否打印成功
	 */
	public boolean DSPrintData(String data, boolean ascii) {
		// With ascii true the data is hex text and is decoded to bytes; otherwise the text is
		// encoded as GBK. USB hands both cases to DasPrint unchanged. On Wi-Fi, decoded hex goes
		// straight to WFSend without passing through Print_Send, while GBK text goes through
		// Print_Send as on the Bluetooth path.
		mylog("Enter DSPrintData() and the paramLen=" + data.length()
				+ ",hex=" + ascii + "\r\n");
		boolean res = false;
		if (cdevice == 0) {

			res = mUsb.DSPrintData(data, ascii);
			mylog("DSPrintData() returned :" + res + "\r\n");
		} else if (cdevice == 1) {
			if (ascii) {
				byte[] send = hexStringToBytes(data);
				res = Print_Send(send);
				mylog("DSPrintData() returned :" + res + "\r\n");
			} else {
				byte[] send;
				try {
					send = data.getBytes("GBK");
					res = Print_Send(send);
					mylog("DSPrintData() returned :" + res + "\r\n");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					mylog("DSPrintData() returned :false with exception:"
							+ e.toString() + "\r\n");
				}

			}

		} else if (cdevice == 2) {
			if (ascii) {
				byte[] send = hexStringToBytes(data);
				res = mWifiAdmin.WFSend(send);
				mylog("DSPrintData() returned :" + res + "\r\n");
			} else {
				byte[] send;
				try {
					send = data.getBytes("GBK");
					res = Print_Send(send);
					mylog("DSPrintData() returned :" + res + "\r\n");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					mylog("DSPrintData() returned :false with exception:"
							+ e.toString() + "\r\n");
				}

			}

		} else {

			mylog("DSPrintData() returned :false because wrong printer type."
					+ "\r\n");
		}
		return res;

	}

	/***********************************************
	 * 基本的初始化命令
	 **********************************************/

	/**
	 * 选择打印模式(0、1、2)
	 * 
	 * @param mode
	 *            打印模式
	 * @return 是否添加成功
	 */
	public boolean DSSetSpeedMode(int mode) {
		mylog("Enter DSSetSpeedMode() and the param=" + mode + "\r\n");
		boolean res = false;
		// Modes outside 0 to 2 send nothing and return false.
		if (mode == 0 || mode == 1 || mode == 2) {
			byte[] send = { 0x1b, 'x', (byte) mode };
			res = Print_Send(send);
			mylog("DSSetSpeedMode() returned :" + res + "\r\n");
		}

		return res;
	}

	/**
	 * 重置打印机
	 * 
	 * @return 是否成功重置打印机
	 */
	public boolean DSReset() {
		mylog("Enter DSReset()" + "\r\n");
		boolean res = true;
		byte[] send = {};
		res = Print_Send(send);
		mylog("DSReset() returned :" + res + "\r\n");
		return res;
	}

	/**
	 * 设置纸页长度指令
	 * 
	 * @param bool
	 *            选择发送的指令
	 * @return 是否成功设置打印机
	 */
	public boolean DSSetPageLenCmd(boolean bool) {
		mylog("Enter DSSetPageLenCmd() and the param=" + bool + "\r\n");
		boolean res = true;
		if (bool) {
			byte[] send = {};
			res = Print_Send(send);
			mylog("DSSetPageLenCmd() returned :" + res + "\r\n");
		} else {
			byte[] send = { 29, 4, 0x0e, 0 };
			res = Print_Send(send);
			mylog("DSSetPageLenCmd() returned :" + res + "\r\n");
		}
		return res;
	}

	/**
	 * 纸页大小设置
	 * 
	 * @param modePage
	 *            纸页长度(英寸)
	 * @return 是否成功设置页面
	 */
	public boolean DSSetPageLen(double modePage) {
		mylog("Enter DSSetPageLen() and the param=" + modePage + "\r\n");
		int page = (int) (360 * modePage);
		byte[] send = {};
		boolean res = false;
		res = Print_Send(send);
		mylog("DSSetPageLen() returned :" + res + "\r\n");
		return res;
	}

	/**
	 * 设置纸页大小
	 * 
	 * @param modePage
	 *            纸页长度(英寸)
	 * @return 是否成功设置页面
	 */
	public boolean DSSetPageLenOnce(double modePage) {

		mylog("Enter DSSetPageLenOnce() and the param=" + modePage + "\r\n");
		int page = (int) (360 * modePage);
		byte[] send = {};
		boolean res = false;
		res = Print_Send(send);
		mylog("DSSetPageLenOnce() returned :" + res + "\r\n");
		return res;
	}

	/**
	 * 设置切刀类型
	 * 
	 * @param bool
	 *            切刀模式
	 * @return 是否添加成功
	 */
	public boolean DSSetPaperCutCmd(boolean bool) {
		mylog("Enter DSSetPaperCutCmd() and the param=" + bool + "\r\n");
		boolean res = true;
		if (bool) {
			byte[] send = {};
			res = Print_Send(send);
			mylog("DSSetPaperCutCmd() returned :" + res + "\r\n");
		} else {
			byte[] send = { 0x1d, 'Y', 0x00 };
			res = Print_Send(send);
			mylog("DSSetPaperCutCmd() returned :" + res + "\r\n");
		}
		return res;
	}

	/**
	 * 设置纸张检测阈值电压
	 * 
	 * @param speedH
	 *            高阈值电压(0-3.3V)
	 * @param speedL
	 *            低阈值电压(0-3.3V)
	 * @return 是否设置成功
	 */
	public boolean DSSetPaperThreshold(double speedH, double speedL) {
		// Both voltages must lie strictly between 0 and 3.3; the endpoints themselves are
		// rejected.
		if (speedH >= 3.3 || speedH <= 0 || speedL >= 3.3 || speedL <= 0) {
			return false;
		}
		// Scales a voltage to a 10-bit reading: 1.1 V gives (int)(1.1 * 1024 / 3.3) = 341, printed
		// as low byte 85 and high byte 1.
		int hspeed = (int) (speedH * 1024 / 3.3);
		int lspeed = (int) (speedL * 1024 / 3.3);

		System.out.println((byte) ((hspeed) & 0xff) + " "
				+ (byte) ((hspeed >> 8) & 0xff) + " "
				+ (byte) ((lspeed) & 0xff) + " "
				+ (byte) ((lspeed >> 8) & 0xff));
		byte[] send = {};
		return Print_Send(send);

	}

	/**
	 * 前进移纸
	 * 
	 * @param page
	 *            距离(英寸)
	 * @return 是否成功移纸
	 */
	public boolean DSPaperForward(double page) {
		int pages = (int) (360 * page);
		byte[] data = {};
		return Print_Send(data);
	}

	/**
	 * 后退移纸
	 * 
	 * @param page
	 *            距离(英寸)
	 * @return 是否成功移纸
	 */
	public boolean DSPaperBackward(double page) {
		// Converts inches to 1/360 inch counts split little-endian: 1 inch gives 360, sent as 0x68
		// then 0x01.
		int pages = (int) (360 * page);
		byte[] data = { 0x1d, 'a', 0, (byte) (pages & 0xff),
				(byte) ((pages >> 8) & 0xff) };
		return Print_Send(data);
	}

	/**
	 * 退回到标志位
	 * 
	 * @return 是否成功退回到标志位
	 */
	public boolean DSPaperBacklast() {
		byte[] data = {};
		return Print_Send(data);
	}

	/**
	 * 设置行间距
	 * 
	 * @param modeLineSpace
	 *            行间距(英寸)
	 * @return 是否设置成功
	 */
	public boolean DSSetLineSpace(double modeLineSpace) {
		mylog("Enter DSSetLineSpace() and the param=" + modeLineSpace + "\r\n");
		boolean res = false;
		// Spacing is counted in 1/180 inch. 1/8 inch, where 360 times the value truncates to
		// exactly 45, is handled first. Any other value above 255 units, about 1.42 inches, is
		// rejected.
		int linespace = (int) (180 * modeLineSpace);

		if (((int) (360 * modeLineSpace)) == 45) {
			byte[] data = {};
			res = Print_Send(data);
			mylog("DSSetLineSpace() returned :" + res + "\r\n");
			return res;
		}
		if (linespace > 255) {
			mylog("DSSetLineSpace() returned :false because param too big"
					+ "\r\n");
			return false;
		} else {
			byte[] data = {};
			res = Print_Send(data);
			mylog("DSSetLineSpace() returned :" + res + "\r\n");
			return res;
		}

	}

	/**
	 * 设置左边距
	 * 
	 * @param modeLeftMargin
	 *            左边距(最大50)
	 * @return 是否成功设置左边距
	 */
	public boolean DSSetLeftMargin(int modeLeftMargin) {
		mylog("Enter DSSetLeftMargin() and the param=" + modeLeftMargin + "\r\n");
		boolean res = false;
		// Only the upper limit is checked; negative values are accepted and sent.
		if (modeLeftMargin > 50) {
			return false;
		} else {
			byte[] data = {};
			res = Print_Send(data);
			mylog("DSSetLeftMargin() returned :" + res + "\r\n");
			return res;
		}
	}

	/**
	 * 设置横向打印位置
	 * 
	 * @param xpos
	 *            横向位置(英寸)
	 * @return 是否成功设置位置
	 */
	public boolean DSSetHPosition(double xpos) {
		mylog("Enter DSSetHPosition() and the param=" + xpos + "\r\n");
		boolean res1 = true;
		boolean res2 = true;
		// Counted in 1/60 inch, the threshold of 300 is 5 inches. Beyond it, one command is sent,
		// and the distance past 5 inches is covered in 1/180 inch counts by repeated four-byte
		// commands: whole 180-unit steps, then the remainder as a little-endian pair. Example:
		// 7.25 inches gives 405 units, so two steps of 180 and one of 45.
		int page = (int) (60 * xpos);
		if (page > 300) {
			res1 = Print_Send(new byte[] {});
			int pagetimes = (int) (180 * (xpos - 5));
			int itimes = pagetimes / (180);
			int iRemaining = pagetimes % 180;
			for (int i = 0; i < itimes; i++) {
				// The first failed step stops the method. (byte) 180 travels as 0xB4.
				if (!Print_Send(new byte[] { 0x1b, 0x5c, (byte) 180, 0x00 })) {
					mylog("DSSetHPosition() returned :false1" + "\r\n");
					return false;
				}
			}
			if (iRemaining > 0) {
				byte data1 = (byte) (iRemaining & 0xff);
				byte data2 = (byte) ((iRemaining & 0xff00) >> 8);
				res2 = Print_Send(new byte[] { 0x1b, 0x5c, data1, data2 });
			}
			mylog("DSSetHPosition() returned :" + (res1 && res2) + "\r\n");
			return res1 && res2;
		} else {
			res1 = Print_Send(new byte[] {});
			mylog("DSSetHPosition() returned :" + res1 + "\r\n");
			return res1;
		}
	}

	/**
	 * 设置字间距
	 * 
	 * @param targetDis
	 *            字间距(毫米,0-17)
	 * @return 是否成功设置字间距
	 */
	public boolean DSSetCharSpace(double targetDis) {
		boolean res = false;

		// The allowed range is 0 to 17 mm inclusive.
		if (targetDis > 17 || targetDis < 0) {
			return false;
		} else {
			// Converts millimetres to 1/180 inch dots, truncated: 2 mm gives 14 and 17 mm gives
			// 120, so the value always fits the single byte sent.
			int wpoints = (int) ((targetDis) / 25.4 * 180);
			byte[] data = { 0x1c, 'S', 0x00, (byte) wpoints };
			res = Print_Send(data);
		}
		return res;
	}

	/**
	 * 设置默认字间距（3）.
	 * 
	 * @return 是否成功设置字间距
	 */
	public boolean DSSetCharSpaceDefault() {
		// Same command layout as DSSetCharSpace, with a fixed value of 3.
		byte[] data = { 0x1c, 'S', 0x00, (byte) 3 };
		return Print_Send(data);
	}

	/**
	 * 粗体设置
	 * 
	 * @param mode
	 *            是否粗体
	 * @return 是否成功设置粗体
	 */
	public boolean DSSetFontBold(boolean mode) {
		boolean result = false;
		byte[] send = {};
		byte[] off = {};
		if (mode) {
			result = Print_Send(send);
		} else {
			result = Print_Send(off);
		}
		return result;
	}

	/**
	 * 斜体设置
	 * 
	 * @param mode
	 *            是否斜体
	 * @return 是否成功设置字体样式
	 */
	public boolean DSSetFontItalic(boolean mode) {
		boolean result = false;
		byte[] send = {};
		byte[] off = {};

		if (mode) {
			result = Print_Send(send);
		} else {
			result = Print_Send(off);
		}
		return result;
	}

	/**
	 * 设置字体比例大小
	 * 
	 * @param mdwmode
	 *            宽度比例
	 * @param mdhmode
	 *            高度比例
	 * @return 是否成功设置字体比例，最多支持400%
	 */
	public boolean DSScaleCharacters(double mdwmode, double mdhmode) {
		if (mdwmode > 4 || mdhmode > 4 || mdwmode < 0 || mdhmode < 0) {
			return false;
		}
		// Ratios are turned into 1/24 steps: 1.0 gives 24, and the 4.0 limit gives 96. If both are
		// zero, the reset command is sent. Otherwise each must land in 8 to 96, so a ratio below
		// one third, or zero on only one axis, is rejected. Height goes before width in the
		// command.
		int mdw = (int) (mdwmode * 24) & 0xff;
		int mdh = (int) (mdhmode * 24) & 0xff;
		if (mdw == 0 && mdh == 0) {
			byte[] senddata = {};
			return Print_Send(senddata);
		}
		if (mdw < 8 || mdw > 96 || mdh < 8 || mdh > 96) {
			return false;
		}
		byte[] senddata = { 0x1c, 'e', (byte) (mdh), (byte) (mdw) };
		return Print_Send(senddata);

	}

	/**
	 * 坐标定位
	 * 
	 * @param xpos
	 *            x坐标
	 * @param ypos
	 *            y坐标
	 * @return 是否成功设置位置
	 */
	public boolean DSSetLocation(double xpos, double ypos) {
		mylog("Enter DSSetLocation() and the params=" + xpos + "," + ypos
				+ "\r\n");
		// Negative coordinates are rejected before anything is sent. The vertical move runs first,
		// and the horizontal position is set only if it succeeded.
		if (xpos < 0 || ypos < 0) {
			return false;
		}
		boolean ret = false;
		// 纵向移纸到指定位置
		boolean retY = DSAdvancePosition(ypos);
		// 假如没有成功就直接返回
		if (!retY) {
			mylog("DSSetLocation() returned :false" + "\r\n");
			return false;
		}

		// 横向位置设置到指定值，获得返回值
		ret = DSSetHPosition(xpos);
		mylog("DSSetLocation() returned :" + ret + "\r\n");
		return ret;

	}

	/**
	 * 纵坐标前进方向移纸
	 * 
	 * @param ypos
	 *            纵坐标
	 * @return 是否成功前进移纸
	 */
	public boolean DSAdvancePosition(double ypos) {
		mylog("Enter DSAdvancePosition() and the params=" + ypos + "\r\n");
		boolean res = false;
		// Distance is counted in 1/180 inch. Beyond 255 units the loop makes one transfer per full
		// 255, then a final one, stopping at the first failure. For example, 2 inches gives 360
		// units: one loop transfer plus the final one.
		int page = (int) (180 * ypos);
		if (page > 255) {
			int temptimes = page / 255;
			for (int i = 0; i < temptimes; i++) {
				res = Print_Send(new byte[] {});
				if (!res) {
					return res;
				}
			}
		}
		res = Print_Send(new byte[] {});
		return res;
	}

	/**
	 * 纵坐标后退方向移纸
	 * 
	 * @param ypos
	 *            纵坐标
	 * @return 是否成功后退移纸
	 */
	public boolean DSReversePosition(double ypos) {
		mylog("Enter DSReversePosition() and the params=" + ypos + "\r\n");
		boolean res = false;

		// Mirrors DSAdvancePosition in the reverse direction, with the same 1/180 inch count and
		// 255-unit split.
		int page = (int) (180 * ypos);
		if (page > 255) {
			int temptimes = page / 255;
			for (int i = 0; i < temptimes; i++) {
				res = Print_Send(new byte[] { });
				if (!res) {
					return res;
				}
			}
		}
		res = Print_Send(new byte[] { });
		return res;
	}

	/**
	 * 进页
	 * 
	 * @return 是否进页成功
	 */
	public boolean DSFormFeed() {
		mylog("Enter DSFormFeed()" + "\r\n");
		boolean res = Print_Send(new byte[]{});
		mylog("DSFormFeed() returned :" + res + "\r\n");
		return res;
	}

	/**
	 * 回车
	 * 
	 * @return 是否回车成功
	 */
	public boolean DSCarriageReturn() {
		mylog("Enter DSCarriageReturn()" + "\r\n");
		boolean res = Print_Send(new byte[]{});
		mylog("DSCarriageReturn() returned :" + res + "\r\n");
		return res;
	}

	/**
	 * 换行
	 * 
	 * @return 是否换行成功
	 */
	public boolean DSLineFeed() {
		mylog("Enter DSLineFeed()" + "\r\n");
		boolean res = Print_Send(new byte[]{});
		mylog("DSLineFeed() returned :" + res + "\r\n");
		return res;
	}

	/**
	 * 切纸
	 * 
	 * @param modeCut
	 *            切纸模式(0、1、2)
	 * @return 是否切纸成功
	 * */
	public boolean DSCutPaper(int modeCut) {
		boolean res = false;
		// Modes outside 0 to 2 match no case, send nothing and return false.
		switch (modeCut) {
		case 0:
			byte[] send0 = {};
			res = Print_Send(send0);
			break;
		case 1:
			byte[] send1 = {};
			res = Print_Send(send1);
			break;
		case 2:
			byte[] send2 = {};
			res = Print_Send(send2);
			break;

		}
		return res;
	}

	/**
	 * 设置 ZPL 指令打印，打印序列中切纸刀模式
	 * 
	 * @param labelNumbers
	 *            打印数量
	 * @param bCutterOrNot
	 *            是否设置开启切纸刀
	 * 
	 * @return 切刀设置是否成功
	 */
	public boolean DSZPLSetCutter(int labelNumbers, boolean bCutterOrNot) {
		// Zero or negative counts are rejected. The count is written as decimal text and sent
		// through DSPrintData's text path.
		if (labelNumbers <= 0) {
			return false;
		}
		String res = "";
		if (bCutterOrNot) {
			res = res + labelNumbers + "";
			return DSPrintData(res, false);
		} else {
			res = res + labelNumbers + "";
			return DSPrintData(res, false);
		}
	}

	/**
	 * 页面的最大长度
	 * 
	 * @param len
	 *            页面长度
	 * @return 是否成功设置页面长度
	 */
	public boolean SetPageLength(double len) {
		boolean res = false;
		// Converts to 203 dots per inch and accepts 1 to 4466 dots. So 22 inches, exactly 4466,
		// passes, and anything below about 0.005 inch truncates to 0 and is rejected.
		int leng = (int) (203 * len);
		if (leng > 4466 || leng < 1) {
			return false;
		} else {
			String str = "" + leng + "";
			try {
				res = Print_Send(str.getBytes(""));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				res = false;
			}

		}
		return res;
	}

	/**
	 * 设置打印方向
	 * 
	 * @param dir
	 *            打印方向(0-3)
	 * @return 是否成功设置打印方向
	 */
	public boolean DSSetDirection(int dir) {
		String s = "";

		// Values 0 to 3 set direction directly; anything else resets it to 0. The field changes
		// before the send, so it keeps the new value even if the send fails.
		switch (dir) {
		case 0:
			s = "";
			direction = 0;
			break;
		case 1:
			s = "";
			direction = 1;
			break;
		case 2:
			s = "";
			direction = 2;
			break;
		case 3:
			s = "";
			direction = 3;
			break;
		default:
			s = "";
			direction = 0;

		}

		boolean res = false;
		try {
			res = Print_Send(s.getBytes(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 旋转图片
	 * 
	 * @param bitmap
	 *            原图
	 * @param pos
	 *            旋转角度
	 * @return 旋转后的图片
	 */
	private Bitmap createMatrixImage(Bitmap bitmap, int pos) {
		// Rotates by pos degrees into a new bitmap. 90 or 270 swaps width and height, which the
		// raster printers read back afterwards.
		Matrix mt = new Matrix();
		mt.postRotate(pos);
		Bitmap side = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), mt, false);
		return side;
	}

	/***********************************************
	 * 以下的函数针对ZPL指令方式
	 **********************************************/
	/**
	 * 打印文字
	 * 
	 * @param control
	 *            控制类型(0-3)
	 * @param toneCorrection
	 *            打印浓度(0-30)
	 * @param xpos
	 *            x坐标(英寸)
	 * @param ypos
	 *            y坐标(英寸)
	 * @param heightMul
	 *            字高倍数(1-10)
	 * @param widthMul
	 *            字宽倍数(1-10)
	 * @param content
	 *            文字内容
	 * @return 是否打印成功
	 */
	public boolean PrintText(int control, int toneCorrection, double xpos,
			double ypos, int heightMul, int widthMul,
			String content) {

		// Controls 0 and 1 validate and build the same text command. Controls 2 and 3 send a
		// single fixed string with no checks on the other arguments, and any other control returns
		// false. Coordinates use 203 dots per inch and must land in 0 to 32000 dots.
		switch (control) {
		case 0:
			String sendtone = "";
			// Tone is sent as two digits: 5 becomes "05", 10 to 30 go unchanged, and anything else
			// is rejected.
			if (toneCorrection >= 0 && toneCorrection <= 9) {
				sendtone = "0" + toneCorrection + "";
			} else if (toneCorrection >= 10 && toneCorrection <= 30) {
				sendtone = toneCorrection + "";
			} else {
				return false;
			}
			// Truncates to whole dots: 1.5 inches gives 304.
			int xdir = (int) (xpos * 203);
			int ydir = (int) (ypos * 203);
			if (xdir < 0 || xdir > 32000) {
				return false;
			}
			if (ydir < 0 || ydir > 32000) {
				return false;
			}
			String xdata = xdir + "";
			String ydata = ydir + "";

			if (heightMul < 1 || heightMul > 10) {
				return false;
			}
			if (widthMul < 1 || widthMul > 10) {
				return false;
			}

			// Multiples 1 to 10 map to 12, 36, 60 and so on up to 228 dots: 24 dots per step,
			// starting from 12.
			String heightdata = ((heightMul - 1) * 24 + 12) + "";
			String widthdata = ((widthMul - 1) * 24 + 12) + "";
			String sendtext = sendtone + "" + xdata + "," + ydata + ""
					+ heightdata + "," + widthdata + "" + content + "";
			boolean res;
			try {
				res = Print_Send(sendtext.getBytes(""));
				if (res == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;

		case 1:
			// 打印浓度调整

			String sendtone1 = "";
			if (toneCorrection >= 0 && toneCorrection <= 9) {
				sendtone1 = "0" + toneCorrection + "";
			} else if (toneCorrection >= 10 && toneCorrection <= 30) {
				sendtone1 = toneCorrection + "";
			} else {
				System.out.println(1);
				return false;
			}
			int xdir2 = (int) (xpos * 203);
			int ydir2 = (int) (ypos * 203);
			if (xdir2 < 0 || xdir2 > 32000) {
				System.out.println(2);
				return false;
			}
			if (ydir2 < 0 || ydir2 > 32000) {
				System.out.println(2);
				return false;
			}
			String xdata2 = xdir2 + "";
			String ydata2 = ydir2 + "";

			if (heightMul < 1 || heightMul > 10) {
				return false;
			}
			if (widthMul < 1 || widthMul > 10) {
				return false;
			}

			String heightdata2 = ((heightMul - 1) * 24 + 12) + "";
			String widthdata2 = ((widthMul - 1) * 24 + 12) + "";
			String sendtext2 = sendtone1 + "" + xdata2 + "," + ydata2 + ""
					+ heightdata2 + "," + widthdata2 + "" + content + "";
			boolean res2;
			try {
				res2 = Print_Send(sendtext2.getBytes(""));
				if (res2 == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 2:

			try {
				boolean res3 = Print_Send("".getBytes(""));
				if (res3 == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 3:
			try {
				boolean res4 = Print_Send("".getBytes(""));
				if (res4 == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;

		default:
			return false;
		}

		return true;
	}

	/**
	 * 设置 Barcode 默认值
	 * 
	 * @param n
	 *            窄条宽度
	 * @param r
	 *            宽窄条比例
	 * @return 是否设置成功
	 */
	public boolean DSSetBarcodeDefaults(int n, double r) {
		// The ratio is formatted with one decimal and HALF_EVEN rounding. 2.5 stays "2.5", 3
		// becomes "3.0", and 0.5 becomes ".5" because the integer digit is optional. The fixed 10
		// follows as the third field.
		boolean res = false;
		DecimalFormat df = new DecimalFormat("#.0");
		String rstr = df.format(r);
		String s = "" + n + "," + rstr + "," + 10 + "";
		try {
			res = Print_Send(s.getBytes(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 打印条形码
	 * 
	 * @param control
	 *            控制类型(0-3)
	 * @param toneCorrection
	 *            打印浓度(0-30)
	 * @param xpos
	 *            x坐标(英寸)
	 * @param ypos
	 *            y坐标(英寸)
	 * @param height
	 *            条码的高度(英寸)
	 * @param heightMul
	 *            可读字符高度(10-32000)
	 * @param widthMul
	 *            可读字符宽度(10-32000)
	 * @param showNumber
	 *            是否显示可读字符
	 * @param vertical_horizontal
	 *            可读字符位置
	 * @param content
	 *            条码内容
	 * @return 是否设置成功
	 */
	public boolean PrintCode128(int control, int toneCorrection, double xpos,
			double ypos, double height, int heightMul,
			int widthMul, boolean showNumber, boolean vertical_horizontal,
			String content) {

		// Same control handling and tone and coordinate rules as PrintText. Readable-character
		// height and width are passed through as numbers from 10 to 32000 rather than as
		// multiples. Bar height is in inches at 203 dots per inch and must come to 1 to 32000
		// dots, so 0.5 inch gives 101.
		switch (control) {
		case 0:
			String sendtone = "";
			if (toneCorrection >= 0 && toneCorrection <= 9) {
				sendtone = "0" + toneCorrection + "";
			} else if (toneCorrection >= 10 && toneCorrection <= 30) {
				sendtone = toneCorrection + "";
			} else {
				return false;
			}
			int xdir = (int) (xpos * 203);
			int ydir = (int) (ypos * 203);
			if (xdir < 0 || xdir > 32000) {
				return false;
			}
			if (ydir < 0 || ydir > 32000) {
				return false;
			}
			String xdata = xdir + "";
			String ydata = ydir + "";

			if (heightMul < 10 || heightMul > 32000) {
				return false;
			}
			if (widthMul < 10 || widthMul > 32000) {
				return false;
			}

			String heightdata = heightMul + "";
			String widthdata = widthMul + "";
			int zipHeight = (int) (height * 203);
			if (zipHeight < 1 || zipHeight > 32000) {
				return false;
			}
			String zipHeightdata = zipHeight + "";

			String showNumDat = "";
			if (showNumber) {
				showNumDat = "";
			} else {
				if (showNumber) {
					return false;
				}
				showNumDat = "";
			}
			String rotation = "";
			if (vertical_horizontal) {
				rotation = "";
			} else {
				if (vertical_horizontal) {
					return false;
				}
				rotation = "";
			}

			String sendtext = sendtone + "" + xdata + "," + ydata + ""
					+ heightdata + "," + widthdata + ""
					+ zipHeightdata + "," + showNumDat + "," + rotation + ""
					+ content + "";
			boolean res;
			try {
				res = Print_Send(sendtext.getBytes(""));
				if (res == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;

		case 1:
			// 打印浓度调整

			String sendtone1 = "";
			if (toneCorrection >= 0 && toneCorrection <= 9) {
				sendtone1 = "0" + toneCorrection + "";
			} else if (toneCorrection >= 10 && toneCorrection <= 30) {
				sendtone1 = toneCorrection + "";
			} else {
				return false;
			}
			int xdir2 = (int) (xpos * 203);
			int ydir2 = (int) (ypos * 203);
			if (xdir2 < 0 || xdir2 > 32000) {
				return false;
			}
			if (ydir2 < 0 || ydir2 > 32000) {
				return false;
			}
			String xdata2 = xdir2 + "";
			String ydata2 = ydir2 + "";

			if (heightMul < 10 || heightMul > 32000) {
				return false;
			}
			if (widthMul < 10 || widthMul > 32000) {
				return false;
			}

			String heightdata2 = heightMul + "";
			String widthdata2 = widthMul + "";
			int zipHeight2 = (int) (height * 203);
			if (zipHeight2 < 1 || zipHeight2 > 32000) {
				return false;
			}
			String zipHeightdata2 = zipHeight2 + "";

			String showNumDat2 = "";
			if (showNumber) {
				showNumDat2 = "";
			} else {
				if (showNumber) {
					return false;
				}
				showNumDat2 = "";
			}
			String rotation2 = "";
			if (vertical_horizontal) {
				rotation2 = "";
			} else {
				if (vertical_horizontal) {
					return false;
				}
				rotation2 = "";
			}

			String sendtext2 = sendtone1 + "" + xdata2 + "," + ydata2 + ""
					+ heightdata2 + "," + widthdata2 + ""
					+ zipHeightdata2 + "," + showNumDat2 + "," + rotation2 + ""
					+ content + "";
			boolean res2;
			try {
				res2 = Print_Send(sendtext2.getBytes(""));
				if (res2 == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			break;
		case 2:

			try {
				boolean res3 = Print_Send("".getBytes(""));
				if (res3 == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 3:

			try {
				boolean res4 = Print_Send("".getBytes(""));
				if (res4 == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;

		default:
			return false;
		}

		return true;
	}

	/**
	 * 打印横线
	 * 
	 * @param control
	 *            控制类型(0-3)
	 * @param xpos
	 *            x坐标
	 * @param ypos
	 *            y坐标
	 * @param width
	 *            横线的长度
	 * @param thick
	 *            横线的厚度
	 * @return 是否设置成功
	 */
	public boolean Print_HLine(int control, double xpos, double ypos,
			double width, double thick) {

		// All four values are converted at 203 dots per inch before the control switch, but only
		// controls 0 and 1 check them. Width and thickness need at least one dot, so a thickness
		// under 1/203 inch truncates to 0 and is rejected. A 2 inch by 0.02 inch line gives 406 by
		// 4.
		int dotx = (int) (xpos * 203);
		int doty = (int) (ypos * 203);
		int dotwidth = (int) (width * 203);
		int dotthick = (int) (thick * 203);
		String str;
		boolean resat = false;
		switch (control) {
		case 0:
			if (dotx < 0 || dotx > 32000) {
				return false;
			}
			if (doty < 0 || doty > 32000) {
				return false;
			}
			if (dotwidth < 1 || dotwidth > 32000) {
				return false;
			}
			if (dotthick < 1 || dotthick > 32000) {
				return false;
			}

			str = dotx + "," + doty + "" + dotwidth + "," + 0 + ","
					+ dotthick + "";
			try {
				resat = Print_Send(str.getBytes(""));
				if (resat == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 1:

			if (dotx < 0 || dotx > 32000) {
				return false;
			}

			if (doty < 0 || doty > 32000) {
				return false;
			}
			if (dotwidth < 1 || dotwidth > 32000) {
				return false;
			}
			if (dotthick < 1 || dotthick > 32000) {
				return false;
			}

			str = dotx + "," + doty + "" + dotwidth + "," + 0 + ","
					+ dotthick + "";
			try {
				boolean res = Print_Send(str.getBytes(""));
				if (res == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 2:

			try {
				resat = Print_Send("".getBytes(""));
				if (resat == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 3:

			try {
				boolean res2 = Print_Send("".getBytes(""));
				if (res2 == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		default:
			return false;
		}

		return true;

	}

	/**
	 * 画竖线函数。
	 * 
	 * @param control
	 *            控制类型(0-3)
	 * @param xpos
	 *            x坐标
	 * @param ypos
	 *            y坐标
	 * @param height
	 *            竖线的长度
	 * @param thick
	 *            竖线的厚度
	 * @return 是否设置成功
	 */
	public boolean Print_VLine(int control, double xpos, double ypos,
			double height, double thick) {
		// Same conversion and limits as Print_HLine, with height in place of width. The command
		// carries only height and thickness, with no fixed 0 field between them.
		int dotx = (int) (xpos * 203);
		int doty = (int) (ypos * 203);
		int dotheight = (int) (height * 203);
		int dotthick = (int) (thick * 203);
		String str;
		boolean resat = false;
		switch (control) {
		case 0:
			if (dotx < 0 || dotx > 32000) {
				return false;
			}
			if (doty < 0 || doty > 32000) {
				return false;
			}
			if (dotheight < 1 || dotheight > 32000) {
				return false;
			}
			if (dotthick < 1 || dotthick > 32000) {
				return false;
			}

			str = dotx + "," + doty + "" + dotheight + "," + dotthick + "";
			try {
				resat = Print_Send(str.getBytes(""));
				if (resat == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 1:

			if (dotx < 0 || dotx > 32000) {
				return false;
			}

			if (doty < 0 || doty > 32000) {
				return false;
			}
			if (dotheight < 1 || dotheight > 32000) {
				return false;
			}
			if (dotthick < 1 || dotthick > 32000) {
				return false;
			}

			str = dotx + "," + doty + "" + dotheight + "," + dotthick + "";
			try {
				boolean res = Print_Send(str.getBytes(""));
				if (res == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 2:

			try {
				resat = Print_Send("".getBytes(""));
				if (resat == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 3:

			try {
				boolean res2 = Print_Send("".getBytes(""));
				if (res2 == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		default:
			return false;
		}

		return true;

	}

	/**
	 * 画二维码函数。
	 * 
	 * @param control
	 *            控制类型(0-3)
	 * @param toneCorrection
	 *            打印浓度(0-30)
	 * @param xpos
	 *            x坐标
	 * @param ypos
	 *            y坐标
	 * @param ECClevel
	 *            纠错等级：H,Q,M,和L
	 * @param content
	 *            二维码内容
	 * @return 是否打印成功
	 */

	public boolean Print_QRCode(int control, int toneCorrection, double xpos,
			double ypos, char ECClevel, String content) {

		String str;
		boolean resat = false;
		// Tone here is range-checked 0 to 30 but sent without the zero padding PrintText uses, so
		// 5 goes as "5".
		int dotx = (int) (xpos * 203);
		int doty = (int) (ypos * 203);

		switch (control) {
		case 0:
			if (dotx < 0 || dotx > 32000) {
				return false;
			}
			if (doty < 0 || doty > 32000) {
				return false;
			}
			if (toneCorrection < 0 || toneCorrection > 30) {
				return false;
			}
			// Only the upper-case letters H, Q, M and L are accepted; 'h' is rejected.
			if (ECClevel != 'H' && ECClevel != 'Q' && ECClevel != 'M'
					&& ECClevel != 'L') {
				return false;
			}

			// Caret and tilde are stripped from the content, so "a^b~c" is sent as "abc"; in ZPL
			// these characters begin commands.
			String textData = content.replace("^", "").replace("~", "");
			str = toneCorrection + "" + "" + dotx + "," + doty + ""
					+ ECClevel + "" + textData + "";
			try {

				resat = Print_Send(str.getBytes(""));
				if (resat == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 1:

			if (dotx < 0 || dotx > 32000) {
				return false;
			}
			if (doty < 0 || doty > 32000) {
				return false;
			}
			if (toneCorrection < 0 || toneCorrection > 30) {
				return false;
			}
			if (ECClevel != 'H' && ECClevel != 'Q' && ECClevel != 'M'
					&& ECClevel != 'L') {
				return false;
			}
			String SendText = content.replace("^", "").replace("~", "");

			String senddata = toneCorrection + "" + "" + dotx + "," + doty
					+ "" + ECClevel + "" + SendText + "";

			try {

				boolean res = Print_Send(senddata.getBytes(""));
				System.out.println(senddata + "" + res);
				if (res == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		case 2:

			try {
				resat = Print_Send("".getBytes(""));
				if (resat == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();

				return false;
			}
			break;
		case 3:

			try {
				boolean res2 = Print_Send("".getBytes(""));
				if (res2 == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();

				return false;
			}
			break;
		default:
			return false;
		}

		return true;

	}

	/***********************************************
	 * 以下是图片打印函数
	 **********************************************/

	private boolean printpic(byte[] date, double xdata, double ydata) {
		// Packs the pixel data in date, laid out as the shared BITMAPHEAD describes, into 1-bit
		// rows, then sends it in 24-row bands, each preceded by a horizontal position of xdata
		// times 60. The vertical offset is covered first by one transfer per 255 units of 1/180
		// inch, plus one more. The header fields are rewritten after packing to describe the 1-bit
		// result.
		mylog("Enter printpic()" + "\r\n");
		int iheight = (int) (180 * ydata);
		boolean res;
		int param = iheight;
		if (param > 255) {
			for (int j = 0; j < param / 255; j++) {
				res = Print_Send(new byte[] {});
			}
		}
		res = Print_Send(new byte[] {});

		BITMAPHEAD head = BITMAPHEAD.getbitmaphead();
		// Source rows are padded to whole 4-byte words: 100 pixels at 24 bits take 300 bytes, and
		// 101 pixels take 304.
		long newsizeline = (long) ((head.biWidth * head.biBitCount / 8 + 3) / 4) * 4;
		byte[] pNew = null;
		long dwOldSize = head.biSizeImage;
		long dwSize = 0;
		if (dwOldSize == 0) {
			dwSize = head.bfSize - 54;
		}

		long remainder = head.biWidth % 4;

		if (remainder > 0)
			remainder = 4 - remainder;
		long dwNewSize = remainder + head.biWidth;
		// Output rows take one bit per pixel, rounded up to whole bytes and then to a multiple of
		// 4: 100 pixels need 13 bytes, padded to 16.
		long dwNewSizeWidth = (head.biWidth / 8);
		byte tmp = (byte) (head.biWidth % 8);
		if (tmp == 0) {
			dwNewSizeWidth = head.biWidth / 8;
		} else {
			dwNewSizeWidth = (head.biWidth / 8) + 1;
		}

		if (dwNewSizeWidth % 4 != 0) {
			remainder = 4 - dwNewSizeWidth % 4;
			dwNewSizeWidth = remainder + dwNewSizeWidth;
		}

		dwNewSize = dwNewSizeWidth * head.biHeight;
		pNew = new byte[(int) dwNewSize];
		int btmp = 0;
		int[] btmpary = new int[8];
		int iwidthpixelsize = (int) head.biWidth;
		int iheightpixelsize = (int) head.biHeight;
		for (int iheight1 = 0; iheight1 < iheightpixelsize; iheight1++) {
			int dwOldIndex = 0;
			for (int iwidth1 = 0; iwidth1 < iwidthpixelsize; iwidth1++) {
				for (int iindex = 0; iindex < 8; iindex++) {
					int R2 = date[(int) (iheight1 * newsizeline + iwidth1 * 3 + 2)];
					int G = date[(int) (iheight1 * newsizeline + iwidth1 * 3 + 1)];
					int B = date[(int) (iheight1 * newsizeline + iwidth1 * 3)];
					int maxcolor = (R2 + G + B) / 3;
					if (maxcolor >= 0) {
						btmpary[iindex] = 1;
					} else {
						btmpary[iindex] = 0;
					}
					// Bits fill from the most significant end, so the leftmost of eight pixels
					// becomes bit 7. The inner loop advances iwidth1 itself, so each outer pass
					// consumes up to eight pixels.
					btmp = btmp | (btmpary[iindex] << (7 - iindex));
					if (iindex == 7) {

					} else {
						iwidth1++;
					}
					if (iwidth1 >= iwidthpixelsize) {
						break;
					}

				}
				dwOldIndex = (int) (iheight1 * dwNewSizeWidth + (iwidth1 - 1)
						/ 8);

				pNew[dwOldIndex] = (byte) btmp;
				btmp = 0;
				for (int idataindex1 = 0; idataindex1 < 8; idataindex1++) {
					btmpary[idataindex1] = 0;
				}

			}
		}

		head.bfSize = 62 + dwNewSize;
		head.bfOffBits = head.bfSize - dwNewSize;
		head.biBitCount = 1;
		head.biSizeImage = dwNewSize;

		byte[] bcommand_head = new byte[] { 0x1b, 0x2a };
		byte[] bcommand_size = new byte[2];
		byte[] bcommand_tail = new byte[] {};

		int temp_x = (int) (60 * xdata);
		byte[] postionx = new byte[] { 0x1b, '$', (byte) (temp_x & 0xff),
				(byte) ((temp_x & 0xff00) >> 8) };

		int ihbytesize = (int) (pNew.length / head.biHeight);
		int wid_dot = (int) (ihbytesize * 8);
		int bvdot = 0;
		// Bands are 24 rows tall, rounded up: 50 rows give 3 bands.
		if ((head.biHeight % 24) == 0) {
			bvdot = (byte) (head.biHeight / 24);
		} else {
			bvdot = (byte) (head.biHeight / 24) + 1;
		}
		System.out.println("$$$V bytes=" + bvdot);

		bcommand_size[0] = (byte) (wid_dot & 0xff);
		bcommand_size[1] = (byte) ((wid_dot >> 8) & 0xff);

		int icommandsize = 3 * wid_dot + 5 + 4;

		byte[] bcommand = new byte[icommandsize];
		byte[] bcontentcol = new byte[24];

		int ifilesize = pNew.length;

		for (int i24 = 0; i24 < bvdot; i24++) {
			int iindex = 0;
			this.Print_Send(postionx);
			for (int i = 0; i < bcommand_head.length; i++) {
				bcommand[iindex++] = bcommand_head[i];
			}

			bcommand[iindex++] = 39; // xl
			for (int i = 0; i < bcommand_size.length; i++) {
				bcommand[iindex++] = bcommand_size[i];
			}

			// For each byte column, the band's 24 row bytes are collected, with rows past the end
			// of the data read as 0. They are then transposed so each dot column comes out as 3
			// bytes of 8 vertical dots, with the top dot in the high bit.
			for (int iline = 0; iline < ihbytesize; iline++) {

				for (int ipincol = 0; ipincol < 24; ipincol++) {
					int ipinindex = i24 * 24 * ihbytesize
							+ (ipincol * ihbytesize + iline);
					if (ipinindex >= ifilesize) {
						bcontentcol[ipincol] = 0;
					} else {
						bcontentcol[ipincol] = pNew[ipinindex];
					}
				}

				byte[] bdata = new byte[24];
				byte bsep = 0;
				byte btmp1 = 0;
				byte inbtmp = 0;
				for (int j = 0; j < 8; j++) {
					bsep = 0;
					for (int m = 0; m < 3; m++) {
						for (int iinb = 0; iinb < 8; iinb++) {
							inbtmp = (byte) (((bcontentcol[bsep * 8 + iinb] & (1 << (7 - j))) << j) >> iinb);
							btmp1 = (byte) (btmp1 | inbtmp);
						}
						bdata[j * 3 + bsep] = btmp1;
						btmp1 = 0;
						inbtmp = 0;
						bsep++;
					}
					for (int i = 0; i < 3; i++) {

						bcommand[iindex++] = bdata[j * 3 + i];
					}
				}
			}
			for (int i = 0; i < bcommand_tail.length; i++) {
				bcommand[iindex++] = bcommand_tail[i];
			}
			// A failed band stops the image; earlier bands are already printed.
			res = Print_Send(bcommand);
			if (res == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Table state shared by DSTableBegin, DSAddCell and DSPrintTable. headData holds the top
	 * border, midData the accumulated rows, and tailData the bottom border of the row being built.
	 * width is the table width in cell units.
	 */
	String headData = "";
	String midData = "";
	String tailData = "";
	int width = 0;

	/**
	 * 表格初始化
	 * 
	 * @param mode_W
	 *            打印宽度 单位字符
	 */
	public void DSTableBegin(int mode_W) {
		// Must be called before the first DSAddCell. It clears all three buffers and sets the
		// width that full-width cells are compared against.
		headData = "";
		midData = "";
		tailData = "";
		width = mode_W;
	}

	/**
	 * 表格添加单元
	 * 
	 * @param m_row
	 *            行属性 0:首行1：中间行 2:末行
	 * @param m_col
	 *            列属性 0:首列1：中间列 2:末列
	 * @param m_width
	 *            字符数目
	 * @param mode_align
	 *            对齐模式 0:左对齐1：居中 2:右对齐
	 * @param mode_vline
	 *            右下边框类型(0-3)
	 * @param mode_text
	 *            填充内容
	 * @return 根据参数类型正确或者错误
	 */
	public boolean DSAddCell(int m_row, int m_col, int m_width, int mode_align,
			int mode_vline, String mode_text) {

		// Cells are added left to right, row by row. Each width unit is two text columns. textlen
		// is a byte count, so text whose characters encode to more than one byte fills more
		// columns than its character count. If encoding fails, textlen stays 0 and the text is
		// padded as if it were empty.
		int mode_w = m_width;
		int mode_row = m_row;
		int mode_col = m_col;

		int textlen = 0;
		try {
			textlen = mode_text.getBytes("").length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		int mode_align2 = mode_align;

		int distance = 0;
		// The first cell of the first row clears headData and midData, so every table body starts
		// here. A first cell wider than the table is rejected.
		if (mode_row == 0) {
			if (mode_col == 0) {
				headData = "";
				midData = "";
				tailData = tailData + "";

				for (int i = 0; i < mode_w; i++) {
					headData = headData + "";
					tailData = tailData + "";
				}
				if (m_width < width) {
					headData = headData + "";
				} else if (m_width == width) {
					headData = headData + "";
				} else {
					return false;
				}

				switch (mode_align2) {
				case 0:
					// 左对齐
					midData = midData + mode_text;

					// Left alignment pads to 2 * mode_w columns after the text. Longer text gets
					// no padding and is not cut.
					for (int i = 0; i < 2 * mode_w - textlen; i++) {
						midData = midData + " ";
					}
					midData = midData + "";
					break;

				case 1:
					// Centring puts half the spare columns, rounded down, on the left and the rest
					// on the right. Width 5 with a 2-byte text leaves 8 spare, so 4 and 4; a
					// 3-byte text leaves 7, so 3 and 4.
					distance = (2 * mode_w - textlen) / 2;
					// 居中
					for (int i = 0; i < distance; i++) {
						midData = midData + " ";
					}
					midData = midData + mode_text;
					for (int i = 0; i < 2 * mode_w - distance - textlen; i++) {
						midData = midData + " ";
					}
					midData = midData + "";

					break;
				case 2:
					// 右对齐
					distance = 2 * mode_w - textlen;
					// Right alignment puts all the spare columns before the text; with width 5 and
					// a 2-byte text, that is 8 spaces.
					for (int i = 0; i < distance; i++) {
						midData = midData + " ";
					}
					midData = midData + mode_text;
					midData = midData + "";

					break;
				default:
					return false;
				}
			} else if (mode_col == 1) {
				for (int i = 0; i < mode_w; i++) {
					headData = headData + "";
					tailData = tailData + "";
				}
				headData = headData + "";

				switch (mode_align2) {
				case 0:
					// 左对齐
					midData = midData + mode_text;

					for (int i = 0; i < 2 * mode_w - textlen; i++) {
						midData = midData + " ";
					}
					midData = midData + "";

					break;

				case 1:
					distance = (2 * mode_w - textlen) / 2;

					// 居中
					for (int i = 0; i < distance; i++) {
						midData = midData + " ";
					}
					midData = midData + mode_text;
					for (int i = 0; i < 2 * mode_w - distance - textlen; i++) {
						midData = midData + " ";
					}
					midData = midData + "";

					break;
				case 2:
					// 右对齐

					distance = 2 * mode_w - textlen;
					for (int i = 0; i < distance; i++) {
						midData = midData + " ";
					}
					midData = midData + mode_text;
					midData = midData + "";
					break;

				default:
					return false;
				}
			} else if (mode_col == 2) {
				for (int i = 0; i < mode_w; i++) {
					headData = headData + "";
					tailData = tailData + "";
				}
				headData = headData + "";

				switch (mode_align2) {
				case 0:
					// 左对齐
					midData = midData + mode_text;

					for (int i = 0; i < 2 * mode_w - textlen; i++) {
						midData = midData + " ";
					}
					midData = midData + "";

					break;

				case 1:
					distance = (2 * mode_w - textlen) / 2;

					// 居中
					for (int i = 0; i < distance; i++) {
						midData = midData + " ";
					}
					midData = midData + mode_text;
					for (int i = 0; i < 2 * mode_w - distance - textlen; i++) {
						midData = midData + " ";
					}
					midData = midData + "";
					break;
				case 2:
					// 右对齐

					distance = 2 * mode_w - textlen;
					for (int i = 0; i < distance; i++) {
						midData = midData + " ";
					}
					midData = midData + mode_text;
					midData = midData + "";

					break;
				default:
					return false;
				}
			} else {
				return false;
			}

			switch (mode_vline) {
			case 0:
				tailData = tailData + "";
				break;

			case 1:
				tailData = tailData + "";
				break;
			case 2:

				tailData = tailData + "";
				break;

			case 3:
				tailData = tailData + "";
				break;

			default:
				return false;

			}

			// A row ends at the last column, or at a first-column cell as wide as the table. Only
			// then is the pending bottom border appended after a line break and cleared for the
			// next row.
			if (m_col == 0 && m_width == width) {
				midData = midData + "\r\n";
				tailData = tailData + "\r\n";
				midData = midData + tailData;

				tailData = "";
			} else if (m_col == 2) {
				midData = midData + "\r\n";
				tailData = tailData + "\r\n";
				midData = midData + tailData;
				tailData = "";
			}

		} else if (mode_row == 1) {
			if (mode_col == 0) {
				midData = midData + "";
				tailData = tailData + "";
			}

			switch (mode_align2) {
			case 0:
				// 左对齐
				midData = midData + mode_text;

				for (int i = 0; i < 2 * mode_w - textlen; i++) {
					midData = midData + " ";
				}
				midData = midData + "";

				break;

			case 1:
				distance = (2 * mode_w - textlen) / 2;

				// 居中
				for (int i = 0; i < distance; i++) {
					midData = midData + " ";
				}
				midData = midData + mode_text;
				for (int i = 0; i < 2 * mode_w - distance - textlen; i++) {
					midData = midData + " ";
				}
				midData = midData + "";
				break;
			case 2:
				// 右对齐
				distance = 2 * mode_w - textlen;
				for (int i = 0; i < distance; i++) {
					midData = midData + " ";
				}
				midData = midData + mode_text;
				midData = midData + "";

				break;

			default:
				return false;
			}

			for (int i = 0; i < mode_w; i++) {
				tailData = tailData + "";
			}

			switch (mode_vline) {
			case 0:
				tailData = tailData + "";
				break;

			case 1:
				tailData = tailData + "";

				break;
			case 2:

				tailData = tailData + "";

				break;

			case 3:

				tailData = tailData + "";
				break;

			default:
				return false;

			}

			if (m_col == 0 && m_width == width) {
				midData = midData + "\r\n";
				tailData = tailData + "\r\n";
				midData = midData + tailData;

				tailData = "";
			} else if (mode_col == 2) {
				midData = midData + "\r\n";
				tailData = tailData + "\r\n";
				midData = midData + tailData;
				tailData = "";
			}
		}
		else if (mode_row == 2) {
			// In the last row, the bottom border built for each cell is appended to midData right
			// after that cell instead of being held until the row ends.
			if (mode_col == 0) {
				midData = midData + "";
				tailData = tailData + "";
			}

			switch (mode_align2) {
			case 0:
				// 左对齐
				midData = midData + "";
				midData = midData + mode_text;

				for (int i = 0; i < 2 * mode_w - textlen; i++) {
					midData = midData + " ";
				}
				midData = midData + "";

				break;

			case 1:
				distance = (2 * mode_w - textlen) / 2;

				// 居中
				for (int i = 0; i < distance; i++) {
					midData = midData + " ";
				}
				midData = midData + mode_text;
				for (int i = 0; i < 2 * mode_w - distance - textlen; i++) {
					midData = midData + " ";
				}
				midData = midData + "";
				break;
			case 2:
				// 右对齐
				distance = 2 * mode_w - textlen;
				for (int i = 0; i < distance; i++) {
					midData = midData + " ";
				}
				midData = midData + mode_text;
				midData = midData + "";

				break;

			default:
				return false;
			}
			if (m_col == 0 && m_width == width) {
				midData = midData + "\r\n";

			} else if (mode_col == 2) {
				midData = midData + "\r\n";

			}

			for (int i = 0; i < mode_w; i++) {
				tailData = tailData + "";

			}

			tailData = tailData + "";

			midData = midData + tailData;

			tailData = "";
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 表格打印
	 */
	public boolean DSPrintTable() {
		// Sends the top border, then the rows, as GBK text. The rows are sent even if the border
		// failed, and the result is true only if both succeeded.
		boolean res1 = true;
		res1 = DSPrintData(headData, false);
		boolean res2 = true;
		res2 = DSPrintData(midData, false);
		return res1 && res2;
	}

	/**
	 * Turns a bitmap into 24-dot bit-image bands and also writes each command it sends to
	 * picdata.txt in external storage. Only pixels whose ARGB value is exactly 0 stay blank; every
	 * other colour, white included, prints a dot.
	 */
	public boolean pic2print(Bitmap bm, double xdata, double ydata) {
		mylog("");
		OutputStream os = null;
		BufferedOutputStream bos = null;
		boolean res = false;
		System.out.println("@@@@@@@@@@@@@@start"
				+ System.currentTimeMillis()
				/ 100);
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/picdata.txt");
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			os = new FileOutputStream(file);
			bos = new BufferedOutputStream(os);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] yindex = { 0x1b, 0x4a, 0x12 };
		// The vertical offset is sent as one fixed three-byte command per tenth of an inch, so
		// ydata 0.5 sends five. The first failed send ends the print.
		for (int i = 0; i < (int) (10 * ydata); i++) {
			res = Print_Send(yindex);
			if (res == false) {
				mylog("");
				return false;
			}
			try {
				if (bos != null)
					bos.write(yindex);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		int WIDTH = bm.getWidth(), HEIGTH = bm.getHeight();
		// Height is rounded up to a multiple of 24 so the image splits into whole bands: 50
		// becomes 72, and 48 stays 48. Padding rows stay 0 and print nothing.
		if (HEIGTH % 24 != 0) {
			HEIGTH = ((HEIGTH + 24) / 24) * 24;
		}
		byte[] dots = new byte[WIDTH * HEIGTH];
		byte[] dots_byte = new byte[WIDTH * HEIGTH / 8];
		int Y_BYTES = HEIGTH / 8;
		for (int y = 0; y < bm.getHeight(); y++) {
			for (int x = 0; x < WIDTH; x++) {
				dots[x + y * WIDTH] = (byte) (bm.getPixel(x, y) == 0 ? 0
						: 1);

			}
		}

		{
			int index_dots_bytes = 0;
			// Packs column by column. For each x, the column's dots become HEIGTH / 8 bytes from
			// top to bottom, with the top dot in bit 7, so dots_byte holds Y_BYTES bytes per
			// column.
			for (int x = 0; x < WIDTH; x++) {
				for (int y = 0; y < HEIGTH; y += 8) {
					if ((HEIGTH - y) / 8 != 0) {
						for (int n = 0; n < 8; n++) {
							dots_byte[index_dots_bytes] |= dots[WIDTH * y
									+ x + WIDTH * n] << (7 - n);
						}
						index_dots_bytes++;
						continue;
					}

				}
			}

			// Each band command is a 5-byte header (three fixed bytes, then width low and high),
			// followed by 3 bytes per column. A 200-pixel-wide image gives 605-byte chunks.
			int chunk_size = WIDTH * 3 + 5;
			int offset = 0;
			int ctItems = 0;
			byte[] chunk = new byte[chunk_size];
			byte[] cmd_ready = new byte[4];
			byte[] feedline = new byte[3];
			while (offset < Y_BYTES) {
				int k = 0;
				chunk[k++] = 0x1B;
				chunk[k++] = 0x2A;
				chunk[k++] = 0x27;
				chunk[k++] = (byte) (WIDTH % 256);
				chunk[k++] = (byte) (WIDTH / 256);
				for (int x = 0; x < WIDTH; x++) {
					for (int i = 0; i < 3; i++) {
						chunk[k++] = dots_byte[ctItems * 3 + i + Y_BYTES
								* x];
					}
				}
				cmd_ready[0] = 0x1B;
				cmd_ready[1] = 0x24;
				// The horizontal position is xdata times 60, truncated and sent little-endian:
				// xdata 1.0 gives 60, 0. It is resent before every band.
				cmd_ready[2] = (byte) ((int) (60 * xdata) % 256);
				cmd_ready[3] = (byte) ((int) (60 * xdata) / 256);
				res = Print_Send(cmd_ready);

				res = Print_Send(chunk);

				offset += 3;
				ctItems++;
				feedline[0] = 0x1B;
				feedline[1] = 0x4A;
				// The value 0x18 is 24, the height of one band in dots, sent after each band.
				feedline[2] = 0x18;
				res = Print_Send(feedline);

				// Only the feed's result decides whether to stop; the results of the position and
				// band sends are overwritten before this check.
				if (res == false) {
					mylog("");
					return false;
				}
				try {
					if (bos != null) {
						bos.write(cmd_ready);
						bos.write(chunk);
						bos.write(feedline);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (bos != null)
					bos.close();
				if (os != null)
					os.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		System.out.println("@@@@@@@@@@@@@@end"
				+ System.currentTimeMillis()
				/ 100);
		mylog(res + "\r\n");
		return res;

	}

	private void saveBitmap(Bitmap bm) {
		File f = new File("/storage/emulated/0/tmp/", "");
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a null path. BitmapFactory also gives null when the file cannot be decoded.
	 */
	public Bitmap getPicture(String path) {
		Bitmap bitmap = null;
		if (path != null) {
			bitmap = BitmapFactory.decodeFile(path);
		}
		return bitmap;
	}

	/**
	 * 以ZPL指令打印图片
	 * 
	 * @param lType
	 *            控制类型(0-3)
	 * @param leftPos
	 *            图像左上角的x坐标(英寸)
	 * @param topPos
	 *            图像左上角的y坐标(英寸)
	 * @param bitmap
	 *            图片
	 * @param paperWidth
	 *            纸张宽度(英寸)，图片超宽时按比例缩小
	 * @return 是否打印成功
	 */
	public boolean DSZPLPrintImage(int lType, double leftPos, double topPos,
			Bitmap bitmap, double paperWidth) {
		boolean ressomething = false;
		// Type 0 prints the image alone. Type 1 wraps it between two fixed strings and sends the
		// image only if the first string succeeded. Types 2 and 3 send a single fixed string and
		// no image, and other values return false.
		switch (lType) {
		case 0:
			ressomething = _ZPLPrintImage(leftPos, topPos, bitmap, paperWidth);
			break;
		case 1:
			String tpcs1 = "";
			boolean res1 = Print_Send(tpcs1.getBytes());
			if (res1) {
				boolean res2 = _ZPLPrintImage(leftPos, topPos, bitmap, paperWidth);
				String tpcs2 = "";
				boolean res3 = Print_Send(tpcs2.getBytes());
				ressomething = (res2 && res3);
			} else {
				ressomething = false;
			}
			break;
		case 2:
			String tpcs3 = "";
			boolean res4 = Print_Send(tpcs3.getBytes());
			ressomething = res4;

			break;

		case 3:
			String tpcs4 = "";
			boolean res5 = Print_Send(tpcs4.getBytes());
			ressomething = res5;
			break;
		default:
			ressomething = false;
			break;
		}
		return ressomething;
	}

	private boolean _ZPLPrintImage(double leftPos, double topPos,
			Bitmap bitmap, double paperWidth) {
		// Position and paper width use 203 dots per inch. An image wider than the paper is scaled
		// down with its aspect ratio kept; for example, 900 pixels on 4 inches (812 dots) are
		// scaled by about 0.902.
		int xpos = (int) (leftPos * 203);
		int ypos = (int) (topPos * 203);
		int width = bitmap.getWidth(); // bitmap宽
		int height = bitmap.getHeight(); // bitmap高
		double paperW = paperWidth * 203; // 纸张可打印宽度(点)，每英寸203点

		if (width > paperW) {
			// 按纸宽缩放
			float scale = (float) (paperW / width);
			System.out.println("width=" + width + ";paperW=" + paperW
					+ ";scale=" + scale);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale); // 长和宽放大缩小的比例
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
					true);
			// 重新得到缩放后的bitmap宽高
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		int temp = width;
		// Rows are padded to whole bytes, and temp keeps the real width so the padding pixels
		// become 0. Example: 812 pixels pad to 816, leaving 4 blank bits per row.
		if (width % 8 != 0) {
			width = (width / 8 + 1) * 8;
		}

		byte[] picData = new byte[width * height / 8]; // width*height是bitmap宽高
		int index = 0;
		int col0 = 0x0, col1 = 0x0, col2 = 0x0, col3 = 0x0, col4 = 0x0, col5 = 0x0, col6 = 0x0, col7 = 0x0;
		int g = 0x0, b = 0x0, r = 0x0;
		int tmp = 0x0;
		for (int h = 0; h < height; h++) {
			for (int w = 0; w < width; w += 8) {
				// Only the last 8-pixel group of a row can run past the real width, so only that
				// group checks each position against temp. Its first pixel is always inside,
				// because padding adds fewer than 8.
				if (w == (width - 8)) { // 每行最后8个点，超出原图宽度的补0
					if ((w + 1) >= temp) {
						col1 = 0;
					} else {
						col1 = bitmap.getPixel((w + 1), h);
						r = (col1 & 0xff0000) >> 16;
						g = (col1 & 0xff00) >> 8;
						b = (col1 & 0xff);
						// Grey = 0.3 R + 0.59 G + 0.11 B, compared against picThread; anything
						// below it becomes a 1 bit. Alpha is ignored, so a fully transparent pixel
						// (all zero) counts as black.
						col1 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
						if (col1 < picThread) {
							col1 = 1; // 黑色点
						} else {
							col1 = 0; // 白色点
						}
					}
					if ((w + 2) >= temp) {
						col2 = 0;
					} else {
						col2 = bitmap.getPixel((w + 2), h);
						r = (col2 & 0xff0000) >> 16;
						g = (col2 & 0xff00) >> 8;
						b = (col2 & 0xff);
						col2 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
						if (col2 < picThread) {
							col2 = 1; // 黑色点
						} else {
							col2 = 0; // 白色点
						}
					}
					if ((w + 3) >= temp) {
						col3 = 0;
					} else {
						col3 = bitmap.getPixel((w + 3), h);
						r = (col3 & 0xff0000) >> 16;
						g = (col3 & 0xff00) >> 8;
						b = (col3 & 0xff);
						col3 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
						if (col3 < picThread) {
							col3 = 1; // 黑色点
						} else {
							col3 = 0; // 白色点
						}
					}
					if ((w + 4) >= temp) {
						col4 = 0;
					} else {
						col4 = bitmap.getPixel((w + 4), h);
						r = (col4 & 0xff0000) >> 16;
						g = (col4 & 0xff00) >> 8;
						b = (col4 & 0xff);
						col4 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
						if (col4 < picThread) {
							col4 = 1; // 黑色点
						} else {
							col4 = 0; // 白色点
						}
					}
					if ((w + 5) >= temp) {
						col5 = 0;
					} else {
						col5 = bitmap.getPixel((w + 5), h);
						r = (col5 & 0xff0000) >> 16;
						g = (col5 & 0xff00) >> 8;
						b = (col5 & 0xff);
						col5 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
						if (col5 < picThread) {
							col5 = 1; // 黑色点
						} else {
							col5 = 0; // 白色点
						}
					}
					if ((w + 6) >= temp) {
						col6 = 0;
					} else {
						col6 = bitmap.getPixel((w + 6), h);
						r = (col6 & 0xff0000) >> 16;
						g = (col6 & 0xff00) >> 8;
						b = (col6 & 0xff);
						col6 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
						if (col6 < picThread) {
							col6 = 1; // 黑色点
						} else {
							col6 = 0; // 白色点
						}
					}
					if ((w + 7) >= temp) {
						col7 = 0;
					} else {
						col7 = bitmap.getPixel((w + 7), h);
						r = (col7 & 0xff0000) >> 16;
						g = (col7 & 0xff00) >> 8;
						b = (col7 & 0xff);
						col7 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
						if (col7 < picThread) {
							col7 = 1; // 黑色点
						} else {
							col7 = 0; // 白色点
						}
					}
					col0 = bitmap.getPixel(w, h);
					r = (col0 & 0xff0000) >> 16;
					g = (col0 & 0xff00) >> 8;
					b = (col0 & 0xff);
					col0 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
					if (col0 < picThread) {
						col0 = 1; // 黑色点
					} else {
						col0 = 0; // 白色点
					}
					// The leftmost pixel of the group lands in bit 7.
					tmp = (col0 << 7) | (col1 << 6) | (col2 << 5) | (col3 << 4)
							| (col4 << 3) | (col5 << 2) | (col6 << 1)
							| (col7 << 0);
				} else {
					col0 = bitmap.getPixel(w, h);
					r = (col0 & 0xff0000) >> 16;
					g = (col0 & 0xff00) >> 8;
					b = (col0 & 0xff);
					col0 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
					if (col0 < picThread) {
						col0 = 1; // 黑色点
					} else {
						col0 = 0; // 白色点
					}
					col1 = bitmap.getPixel((w + 1), h);
					r = (col1 & 0xff0000) >> 16;
					g = (col1 & 0xff00) >> 8;
					b = (col1 & 0xff);
					col1 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
					if (col1 < picThread) {
						col1 = 1; // 黑色点
					} else {
						col1 = 0; // 白色点
					}
					col2 = bitmap.getPixel((w + 2), h);
					r = (col2 & 0xff0000) >> 16;
					g = (col2 & 0xff00) >> 8;
					b = (col2 & 0xff);
					col2 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
					if (col2 < picThread) {
						col2 = 1; // 黑色点
					} else {
						col2 = 0; // 白色点
					}
					col3 = bitmap.getPixel((w + 3), h);
					r = (col3 & 0xff0000) >> 16;
					g = (col3 & 0xff00) >> 8;
					b = (col3 & 0xff);
					col3 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
					if (col3 < picThread) {
						col3 = 1; // 黑色点
					} else {
						col3 = 0; // 白色点
					}
					col4 = bitmap.getPixel((w + 4), h);
					r = (col4 & 0xff0000) >> 16;
					g = (col4 & 0xff00) >> 8;
					b = (col4 & 0xff);
					col4 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
					if (col4 < picThread) {
						col4 = 1; // 黑色点
					} else {
						col4 = 0; // 白色点
					}
					col5 = bitmap.getPixel((w + 5), h);
					r = (col5 & 0xff0000) >> 16;
					g = (col5 & 0xff00) >> 8;
					b = (col5 & 0xff);
					col5 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
					if (col5 < picThread) {
						col5 = 1; // 黑色点
					} else {
						col5 = 0; // 白色点
					}
					col6 = bitmap.getPixel((w + 6), h);
					r = (col6 & 0xff0000) >> 16;
					g = (col6 & 0xff00) >> 8;
					b = (col6 & 0xff);
					col6 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
					if (col6 < picThread) {
						col6 = 1; // 黑色点
					} else {
						col6 = 0; // 白色点
					}
					col7 = bitmap.getPixel((w + 7), h);
					r = (col7 & 0xff0000) >> 16;
					g = (col7 & 0xff00) >> 8;
					b = (col7 & 0xff);
					col7 = (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));// 灰度值,范围0-255
					if (col7 < picThread) {
						col7 = 1; // 黑色点
					} else {
						col7 = 0; // 白色点
					}
					tmp = (col0 << 7) | (col1 << 6) | (col2 << 5) | (col3 << 4)
							| (col4 << 3) | (col5 << 2) | (col6 << 1)
							| (col7 << 0);
				}
				picData[index++] = (byte) tmp;
			}
		}
		// 启动发送
		String picParam1 = "";
		// Sent in a fixed order: the byte counts, then the Z64-encoded data, then the position.
		// All three transfers are attempted even if one fails, and the result is true only if all
		// succeeded. Example: 816 by 100 pixels give "10200,102,".
		picParam1 = picParam1 + (height * width / 8) + "," + (width / 8) + ","; // 图片的字节数，图片一行的字节数
		String picParam2 = "";
		picParam2 = picParam2 + xpos + "," + ypos + "";
		boolean res1 = Print_Send(picParam1.getBytes());
		boolean res2 = false;
		try {
			res2 = Print_Send(Z64coder.encode(picData, 0, picData.length));
		} catch (IOException e) {
			e.printStackTrace();
		}
		boolean res3 = Print_Send(picParam2.getBytes());
		return res1 && res2 && res3;
	}

	public boolean DSDMSetLineSpacing(double space) {
		// Units are 1/144 inch. 1.77 inches gives 254, the largest value that fits one byte, and
		// setLineSpace returns null for anything more.
		if (space > 1.77) {
			return false;
		} else {
			boolean res = Print_Send(setLineSpace(space)) ? true : false;
			return res;
		}

	}

	public boolean DSDMSetAlignment(int alignment) {
		// Only values above 2 are rejected. The command built by setAlign starts with an extra
		// 0x0d byte.
		if (alignment > 2) {
			return false;
		} else {
			boolean res = Print_Send(setAlign(alignment));
			return res;
		}
	}

	public boolean DSDMAdvanceLine(int nums) {
		// A count of zero or less sends nothing and returns true; otherwise the loop stops at the
		// first failed line.
		for (int i = 0; i < nums; i++) {
			boolean res = Print_Send(advanceOneLine());
			if (res == false) {
				return false;
			}

		}

		return true;

	}

	public boolean DSDMAdvancePosition(double targetDis) {
		
		// Units are 1/144 inch. 2.5 inches gives 360, so two passes of advanceInch and a final
		// feed of 72. The remainder, 0 to 143, always fits one byte and is sent even when it is 0.
		int totalDis=(int)(144*targetDis);
		int nInch=totalDis/144;
		int smallInch=totalDis%144;
		for (int i = 0; i < nInch; i++) {
			boolean res = Print_Send(advanceInch());
			if (res==false) {
				return false;
			}
		}
		
		boolean res1=Print_Send(advanceSmallInch(smallInch));
		return res1;
	}
	
	public boolean DSDMEnableCutter(boolean iscut) {
		
		boolean res=Print_Send(setCutter(iscut));
		return res;
	}
	
	public boolean DSDMCutPaper(int mode) {
		// Mode 0 selects 0x6d and mode 1 selects 0x69 as the second byte; other modes return
		// false.
		if ((mode>=0)&&(mode <= 1)) {
			boolean res=Print_Send(halfCut(mode));
			return res;
		} else {
			return false;
		}

	}
	//SET PRINT W&H DOUBLE
	public boolean DSDMSetFontStyle(boolean width,boolean height) {
		boolean res=Print_Send(HVdouble(width,height));
		return res;
	}
	//Enable Black mark
	public boolean DSDMEnableBlackMark(boolean enableBlack) {
		boolean res=Print_Send(enableBlack(enableBlack));
		return res;
		
	}
	
	public boolean DSDMSetBlackMarkOffset(int measure,double dis) {
		// These bounds repeat the ones in Setoffset, so Print_Send never receives the null that
		// Setoffset returns for bad input.
		if ((measure>2)||(measure<1)) {
			return false;
		}
		if ((dis>299)||(dis<0)) {
			return false;
		}
		boolean res = Print_Send(Setoffset(measure, dis));
		return res;
			
	}
	
	public boolean DSDMFeedBlackMarkPosition() {
	boolean res=Print_Send(feedPos(2));
		return res;
	}
	
	

	private byte[] setLineSpace(double space) {
		int iSpacing = (int) (144 * space);
		if (iSpacing > 255) {
			return null;
		}
		byte[] CMDS = { 0x1b, 0x33, (byte) iSpacing };
		return CMDS;
	}

	private byte[] setAlign(int alignmode) {
		if (alignmode > 2) {
			return null;
		}
		byte[] CMDS = { 0x0d, 0x1b, 0x61, (byte) (alignmode) };
		return CMDS;

	}

	private byte[] advanceOneLine() {
		byte[] CMDS = {};
		return CMDS;

	}

	private byte[] advanceInch() {
		byte[] CMDS = {};
		return CMDS;
	}

	
	private byte[] advanceSmallInch(int dots) {
		byte[] CMDS = { 0x1b,0x4a,(byte)dots };
		return CMDS;
	}
	
	private byte[] setCutter(boolean iscut) {
		byte[] CMDS = { 0x1c,(byte)0xaa,0x23,(byte)(iscut ? 1:0 )};
		return CMDS;
	}
	
	private byte[] halfCut(int mode) {
		byte[] CMDS = new byte[2];
		CMDS[0]= 0x1b;
		if (mode==0) {
			CMDS[1]=0x6d;
		} else {
			CMDS[1]=0x69;
		} 

		return CMDS;
	}
	
	
	/**
	 * Eight bytes: a two-byte prefix, then two three-byte commands whose mode bytes sit at index 4
	 * and 7. Width sets 0x20 and 0x04, and height sets 0x10 and 0x08. Both give 0x30 and 0x0C;
	 * neither leaves both mode bytes 0.
	 */
	private byte[] HVdouble(boolean width,boolean height) {
		byte[] CMDS = new byte[8];
		CMDS[0]=0x1c;
		CMDS[1]=0x26;
		CMDS[2]=0x1b;
		CMDS[3]=0x21;
		if (width) {
			CMDS[4] |= 0x20;
			CMDS[7] |= 0x04;
		}
		
		if (height) {
			CMDS[4] |=0x10;
			CMDS[7] |=0x08;
		}
		
		CMDS[5]=0x1c;
		CMDS[6]=0x21;
		return CMDS;
	}
	
	private byte[] enableBlack(boolean black) {
		byte[] CMDS = { 0x1c,(byte)0xaa,0x11,(byte)(black ? 1:0)};
		return CMDS;
	}
	
	private byte[] Setoffset(int measure,double dis) {
		if ((measure>2)||(measure<1)) {
			return null;
		} 
		if ((dis>299)||(dis<0)) {
			return null;
		}
		// Divides the distance by 0.176, truncates, and splits the result into low and high bytes.
		// A distance of 10 gives 56, 0; the maximum of 299 gives 1698, sent as 162, 6.
		int offsend= (int)(dis/0.176);
		int nL=offsend%256;
		int nH=offsend/256;
		byte[] CMDS={0x1d,(byte)0x28,0x46,0x04,0x00,(byte)measure,0x00,(byte)nL,(byte)nH};
		return CMDS;		
	}
	
	/**
	 * Modes 1 and 2 select different byte sequences; any other mode returns null.
	 */
	private byte[] feedPos(int mode) {
		if (mode==1) {
			byte[] CMDS = { 0x1d,0x0c };
			return CMDS;
		}
		if (mode==2) {
			byte[] CMDS = { };
			return CMDS;
		}
		return null;
	}


	public boolean DSZPLLabelStart() {
		
	return	Print_Send("".getBytes());
	}

	/**
	 * 画图模式初始化
	 * 
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @return 是否初始化成功
	 */
	public boolean DSDrawBegin(int width, int height) {

		// Replaces any drawing in progress without printing it. A new ARGB_8888 bitmap starts
		// fully transparent, which the alpha-based raster printers treat as blank paper.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // 生成一张空白的bitmap
		canvas = new Canvas(bitmap);
		paint = new Paint();
		return true;
	}

	/**
	 * 获取文字的宽度 注意：这是一个估算值
	 * 
	 * @param charSize
	 *            字体大小
	 * @param content
	 *            文字内容
	 * @return 宽度
	 */
	public int DSGetDrawTextWidth(int charSize, String content) {
		// A rough estimate only: characters times size, plus 10. For example, 5 characters at size
		// 24 give 130.
		int charLen = content.length();
		return charLen * charSize + 10;
	}

	/**
	 * 设置画图模式的文字样式
	 * 
	 * @param charSize
	 *            字体大小
	 * @param bold
	 *            是否加粗
	 * @param italy
	 *            是否斜体
	 * @return 是否设置成功
	 */
	public boolean DSSetDrawTextStyle(int charSize, boolean bold, boolean italy) {
		if (bitmap == null || canvas == null || paint == null)
			return false;
		// The two flags select one of four default typefaces. Size and typeface stay on paint for
		// every later text draw.
		if (bold == false && italy == false)
			font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		else if (bold == true && italy == false)
			font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		else if (bold == false && italy == true)
			font = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
		else
			font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);

		paint.setTextSize(charSize);
		paint.setTypeface(font);
		return true;
	}

	/**
	 * 根据坐标，绘制文字
	 * 
	 * @param xPos
	 *            X坐标
	 * @param yPos
	 *            Y坐标
	 * @param content
	 *            文字内容
	 * @return 是否绘制
	 */
	public boolean DSDrawText(int xPos, int yPos, String content) {
		if (bitmap == null || canvas == null || paint == null)
			return false;
		// As in DSPrintTemplateImage, y is treated as the top of the text by adding the text size
		// to the baseline.
		canvas.drawText(content, xPos, yPos + paint.getTextSize(), paint);
		return true;
	}

	/**
	 * 根据坐标和参数，绘制直线
	 * 
	 * @param startX
	 *            起始点X坐标
	 * @param startY
	 *            起始点Y坐标
	 * @param endX
	 *            最终点X坐标
	 * @param endY
	 *            最终点Y坐标
	 * @param width
	 *            线宽
	 * @return 是否绘制
	 */
	public boolean DSDrawLine(int startX, int startY, int endX, int endY,
			int width) {
		if (bitmap == null || canvas == null || paint == null)
			return false;
		// The stroke width is stored on the shared paint and carries over to later draws.
		paint.setStrokeWidth(width);
		canvas.drawLine(startX, startY, endX, endY, paint);
		return true;
	}

	/**
	 * 根据坐标，将图片二值化后绘制
	 * 
	 * @param xPos
	 *            左上角X坐标
	 * @param yPos
	 *            左上角y坐标
	 * @param bmp
	 *            图片
	 * @return 是否绘制
	 */
	public boolean DSDrawImage(int xPos, int yPos, Bitmap bmp) {
		if (bitmap == null || canvas == null || paint == null)
			return false;

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// Works on a mutable copy, so the caller's bitmap is not changed. Grey values of 0x96 or
		// below become opaque black and anything lighter becomes fully transparent, matching the
		// alpha test DSPrintDrawImage uses. The source's own alpha is ignored.
		Bitmap binarymap = bmp.copy(Bitmap.Config.ARGB_8888, true);
		for (int col = 0; col < w; col++) {
			for (int row = 0; row < h; row++) {
				int pixelValue = binarymap.getPixel(col, row);
				int r = (pixelValue & 0xFF0000) >> 16;
				int g = (pixelValue & 0xFF00) >> 8;
				int b = (pixelValue & 0xFF);
				int avg = (int) ((float) r * 0.3 + (float) g * 0.59 + (float) b * 0.11);// 灰度值,范围0-255
				int color, thread = 0x96;
				if (avg <= thread)
					color = 0xFF000000;
				else
					color = 0x00000000;
				binarymap.setPixel(col, row, color);
			}
		}
		canvas.drawBitmap(binarymap, xPos, yPos, paint);

		return true;
	}

	/**
	 * 根据坐标和参数，绘制一维码
	 * 
	 * @param xPos
	 *            左上角X坐标
	 * @param yPos
	 *            左上角y坐标
	 * @param width
	 *            条码宽度
	 * @param height
	 *            条码高度
	 * @param content
	 *            条码内容
	 * @return 是否绘制
	 */
	public boolean DSDrawCode128(int xPos, int yPos, int width, int height,
			String content) {
		// Returns false only when the encoder gives null, and nothing is drawn in that case.
		Bitmap code128 = EncodingHandler.createCode128(width, height, content);
		if (code128 != null)
			canvas.drawBitmap(code128, xPos, yPos, paint);
		return code128 != null;
	}

	/**
	 * 根据坐标和参数，绘制二维码
	 * 
	 * @param xPos
	 *            左上角X坐标
	 * @param yPos
	 *            左上角y坐标
	 * @param qrLength
	 *            二维码宽度
	 * @param content
	 *            二维码内容
	 * @return 是否绘制
	 */
	public boolean DSDrawQRCode(int xPos, int yPos, int qrLength, String content) {
		boolean flag = false;
		Bitmap bitmap;
		try {
			// Only WriterException is caught. The QR code is drawn as produced, without
			// binarisation.
			bitmap = EncodingHandler.createQRCode(content, qrLength);
			canvas.drawBitmap(bitmap, xPos, yPos, paint);
			flag = true;
		} catch (WriterException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/**
	 * 结束画图
	 * 
	 * @return 画好的图片，未初始化时返回null
	 */
	public Bitmap DSDrawEnd() {
		Bitmap b;
		if (bitmap == null || canvas == null || paint == null)
			return null;
		// Hands the bitmap to the caller and clears the three fields, so later draw calls return
		// false until DSDrawBegin runs again.
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		b = bitmap;
		bitmap = null;
		canvas = null;
		paint = null;
		return b;
	}

	/**
	 * 将画好的图片打印
	 * 
	 * @return 是否打印成功
	 */
	public boolean DSPrintDrawImage(double xdata, double ydata, Bitmap mbitMap) {
		// Rotates by direction quarter turns, sends one fixed feed command per tenth of an inch of
		// ydata, then prints the image in 24-row bands. Blank bands send no image data. In other
		// bands, leading empty columns are skipped with a position command and trailing empty ones
		// are left out of a narrower band.
		Bitmap bitmap = createMatrixImage(mbitMap, direction * 90);
		byte[] yindex = { 0x1b, 'J', 0x12 };
		for (int y = 0; y < (int) (10 * ydata); y++) {
			boolean res = Print_Send(yindex);
			if (res == false) {
				return false;
			}

		}

		int WIDTH = bitmap.getWidth(), HEIGTH = bitmap.getHeight();
		// Height is rounded up to a multiple of 24. getPixels fills only the real rows, so the
		// padding rows stay 0 and print nothing.
		if (HEIGTH % 24 != 0) {
			HEIGTH = ((HEIGTH + 24) / 24) * 24;
		}
		int solution_line = HEIGTH / 24;
		byte[] solution_bytes = new byte[WIDTH * 3];
		int[] piexs = new int[WIDTH * HEIGTH];
		bitmap.getPixels(piexs, 0, WIDTH, 0, 0, WIDTH, bitmap.getHeight());
		byte[] feedline = {};
		byte[] xpos_ready = new byte[] { 0x0D, 0x1B, '$',
				(byte) ((int) (60 * xdata) % 256),
				(byte) ((int) (60 * xdata) / 256) };
		byte[] picPos = new byte[] { 0x1B, 0x5C, 0x00, 0x00 };
		for (int line_index = 0; line_index < solution_line; line_index++) {
			int index = 0;
			boolean isnotempty = false;
			int start_index = 0;
			for (int x = 0; x < WIDTH; x++) {
				// Each column of a band becomes three bytes of eight vertical dots, with the top
				// dot in bit 7. Each dot uses one alpha bit chosen by its row position. Opaque
				// pixels (alpha 0xFF) always set it and transparent ones (alpha 0) never do, so
				// images with only those two alphas print exactly.
				solution_bytes[index++] = (byte) (((piexs[line_index * 24
						* WIDTH + WIDTH * 0 + x] >> 24) & 0x80)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 1 + x]) >> 24) & 0x40)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 2 + x]) >> 24) & 0x20)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 3 + x]) >> 24) & 0x10)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 4 + x]) >> 24) & 0x8)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 5 + x]) >> 24) & 0x4)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 6 + x]) >> 24) & 0x2)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 7 + x]) >> 24) & 0x1));

				solution_bytes[index++] = (byte) (((piexs[line_index * 24
						* WIDTH + WIDTH * 8 + x] >> 24) & 0x80)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 9 + x]) >> 24) & 0x40)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 10 + x]) >> 24) & 0x20)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 11 + x]) >> 24) & 0x10)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 12 + x]) >> 24) & 0x8)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 13 + x]) >> 24) & 0x4)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 14 + x]) >> 24) & 0x2)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 15 + x]) >> 24) & 0x1));

				solution_bytes[index++] = (byte) (((piexs[line_index * 24
						* WIDTH + WIDTH * 16 + x] >> 24) & 0x80)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 17 + x]) >> 24) & 0x40)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 18 + x]) >> 24) & 0x20)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 19 + x]) >> 24) & 0x10)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 20 + x]) >> 24) & 0x8)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 21 + x]) >> 24) & 0x4)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 22 + x]) >> 24) & 0x2)
						| (((piexs[line_index * 24 * WIDTH + WIDTH
								* 23 + x]) >> 24) & 0x1));

				// start_index records the index just after the first non-empty column, so that
				// column is start_index / 3 - 1.
				if (isnotempty == false
						&& ((solution_bytes[index - 1] != 0)
								|| (solution_bytes[index - 2] != 0) || (solution_bytes[index - 3] != 0))) {
					isnotempty = true;
					if (start_index == 0) {
						start_index = index;
					}
				}
			}

			if (isnotempty == true) {
				Print_Send(xpos_ready);
				// When the first inked column lies beyond 900, the position value is split into
				// 900 (0x0384) plus the rest: column 1000 is sent as 900 and then 100.
				if (((start_index / 3) - 1) > 900) {
					picPos[2] = (byte) 0x84;
					picPos[3] = 0x03;
					Print_Send(picPos);

					picPos[2] = (byte) (((start_index / 3) - 1 - 900) % 256);
					picPos[3] = (byte) (((start_index / 3) - 1 - 900) / 256);
					Print_Send(picPos);
				} else {
					picPos[2] = (byte) (((start_index / 3) - 1) % 256);
					picPos[3] = (byte) (((start_index / 3) - 1) / 256);
					Print_Send(picPos);
				}

				int real_stop = 0;
				// Finds the last non-zero byte; real_stop / 3 is the last dot column with ink.
				for (int i = WIDTH * 3 - 1; i > 0; i--) {
					if (solution_bytes[i] != 0) {
						real_stop = i;
						break;
					}
				}

				if (((real_stop / 3) + 1) == ((start_index / 3))) {
					byte to_send[] = { 0x1b, 42, 39, (byte) (1), 0,
							solution_bytes[start_index - 3],
							solution_bytes[start_index - 2],
							solution_bytes[start_index - 1] };
					Print_Send(to_send);
				} else {
					// The width counts columns from the first to the last inked column inclusive.
					// First column 10 (start_index 33) and last column 40 give 31, copied as 93
					// bytes after the 5-byte header.
					int w = ((real_stop / 3) + 1) - (start_index / 3) + 1;
					byte to_send[] = new byte[5 + w * 3];
					to_send[0] = 0x1b;
					to_send[1] = 42;
					to_send[2] = 39;
					to_send[3] = (byte) (w % 256);
					to_send[4] = (byte) (w / 256);
					System.arraycopy(solution_bytes, start_index - 3, to_send,
							5, w * 3);
					Print_Send(to_send);
				}
			}

			// Sent after every band, blank or not, and its result alone decides whether to stop.
			boolean res = Print_Send(feedline);
			if (res == false) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Rotates like DSPrintDrawImage, pads each row to a multiple of 8, and packs 8 pixels per byte
	 * using alpha bits. getPixels uses the padded width as stride, so the padding columns stay 0.
	 * x and y are passed through as given, unlike _ZPLPrintImage, which converts inches.
	 */
	public boolean DSZPLPrintDrawImage(int x, int y, Bitmap mbitMap) {

		Bitmap bitmap = createMatrixImage(mbitMap, direction * 90);
		int width = bitmap.getWidth(); // bitmap宽
		int height = bitmap.getHeight(); // bitmap高

		if (width % 8 != 0) {
			width = (width / 8 + 1) * 8;
		}
		byte[] picData = new byte[width * height / 8]; // width*height是bitmap宽高
		int index = 0;

		System.out.println("");

		int pix[] = new int[width * height];
		bitmap.getPixels(pix, 0, width, 0, 0, bitmap.getWidth(), height);
		System.out.println();
		for (int h = 0; h < height; h++) {
			for (int w = 0; w < bitmap.getWidth(); w += 8) {
				picData[index++] = (byte) (((pix[w + 0 + h * width] >> 24) & 0x80)
						| ((pix[w + 1 + h * width] >> 24) & 0x40)
						| ((pix[w + 2 + h * width] >> 24) & 0x20)
						| ((pix[w + 3 + h * width] >> 24) & 0x10)
						| ((pix[w + 4 + h * width] >> 24) & 0x8)
						| ((pix[w + 5 + h * width] >> 24) & 0x4)
						| ((pix[w + 6 + h * width] >> 24) & 0x2) | ((pix[w + 7
						+ h * width] >> 24) & 0x1));
			}
		}
		System.out.println("");
		int iBytesAll = height * width / 8;
		int iBytesPerRow = width / 8;
		// 启动发送
		String picParam1 = "";
		picParam1 += iBytesAll + "," + iBytesPerRow + ","; // 图片的字节数，图片一行的字节数
		String picParam2 = "";
		picParam2 = picParam2 + (x) + "," + (y) + "";
		boolean res1 = Print_Send(picParam1.getBytes());
		boolean res2 = false;
		try {
			// The data is Z64-encoded once for sending, then twice more only to print the size
			// comparison.
			res2 = Print_Send(Z64coder.encode(picData, 0, picData.length));
			System.out.println("压缩前字节数:" + picData.length + ";压缩后字节数:"
					+ Z64coder.encode(picData, 0, picData.length).length);
			System.out
					.println(""
							+ (double) Z64coder.encode(picData, 0, picData.length).length
							/ (double) picData.length);

		} catch (IOException e) {
			System.out.println(e.toString());
		}
		boolean res3 = Print_Send(picParam2.getBytes());
		return res1 && res2 && res3;
	}

	public boolean DSZPLLabelEnd() {
		return Print_Send("".getBytes());
	}

	/**
	 * The worker thread receives widthSame as its rotation flag, paperWidth_0 and blacklength_0 as
	 * x and y offsets, and imgWidth and imgHeight as scale factors. The link appends port 9100 to
	 * the address. The dialog shown here is dismissed by the thread, not by this method.
	 */
	public void DSConnectAndPrintPdf(Activity activity, Handler handler,SmartPrint mSmartPrint,
			String printerip, String pdfPath, boolean widthSame,
			double paperWidth_0, double blacklength_0, double imgWidth,
			double imgHeight) {
		mpDialog = new ProgressDialog(activity);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSmartPrint.DSLinkWifi(printerip + ":9100");
		mpDialog.setMessage("正在连接打印机");
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setCancelable(false);
		mpDialog.show();
		printThread printThread = new printThread(mSmartPrint, handler, widthSame,
				pdfPath, paperWidth_0, blacklength_0, imgWidth, imgHeight);
		printThread.start();
	}

	/**
	 * Polls the Wi-Fi connection state, then renders and prints each PDF page, reporting progress
	 * through mpDialog.
	 */
	class printThread extends Thread {
		SmartPrint mSmartPrint;
		PdfPrint pdfPrint;
		String pdfPathString = Environment.getExternalStorageDirectory()
				.toString() + "/print.pdf";
		boolean isConnecting = false;
		double xpos, ypos, wScale, hScale;
		boolean pRotation;
		Handler thisHandler;

		public printThread(SmartPrint mSmartPrintTemp,Handler myHandler,
				boolean pdfRotation, String path, double xpostemp,
				double ypostemp, double widthScale, double heightScale) {
			mSmartPrint = mSmartPrintTemp;
			pdfPathString = path;
			xpos = xpostemp;
			ypos = ypostemp;
			wScale = widthScale;
			hScale = heightScale;
			pRotation = pdfRotation;
			thisHandler = myHandler;
		}

		/**
		 * Polls up to 10 times. A "0" waits one second and retries; a "2" prints every page and
		 * stops; anything else shows an error, waits 3 seconds and closes the link. Ten "0"
		 * answers in a row, about 10 seconds, leave isConnecting true and trigger the timeout
		 * message.
		 */
		public void run() {
			for (int i = 0; i < 10; i++) {
				String constate = mSmartPrint.DSReadStat();
					if (constate.equals("2")) {
						// Dialog messages are posted through the handler with a 20 ms delay, so
						// they run on the handler's thread rather than on this worker.
						thisHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mpDialog.setMessage("打印中。。。");
							}
						}, 20);

						pdfPrint = new PdfPrint(pdfPathString);
						int totalNum = pdfPrint.getTotalNum();
						// Pages are printed one at a time, with a 5-second pause before each form
						// feed.
						for (int p_count = 0; p_count < totalNum; p_count++) {
							Bitmap bmp = pdfPrint.getPage(p_count,
									pRotation, wScale, hScale);
							pdfPrint.pdf2print(mSmartPrint,bmp, (float) xpos,
									(float) ypos);
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							mSmartPrint.DSFormFeed();
						}
						boolean res = mSmartPrint.DSCarriageReturn();
						if (!res) {
							thisHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									mpDialog.setMessage("打印失败,手机端掉线了");
								}
							}, 20);
						}

						try {
							sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}

						mSmartPrint.DSCloseWifi();
						mpDialog.dismiss();
						isConnecting = false;
						break;
					} else if (constate.equals("0")) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						isConnecting = true;
						continue;
					} else {

						if (constate.contains("Connection refused")) {
							thisHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									mpDialog.setMessage("");
								}
							}, 20);

						} else {
							thisHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									mpDialog.setMessage("连接打印机失败，请确认网络是否正常开启，并检查打印机和手机是否在同一个网段");
								}
							}, 20);

						}

						try {
							sleep(3000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mSmartPrint.DSCloseWifi();
						mpDialog.dismiss();
						isConnecting = false;
						break;
					}
			}

			if (isConnecting) {
				thisHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mpDialog.setMessage("连接失败，超时请稍后重试");
					}
				}, 20);

				mSmartPrint.DSCloseWifi();
				try {
					sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				mpDialog.dismiss();
			}
			mpDialog.dismiss();
		}
	}

	/*****
	 * Log
	 **************/

	private boolean mylog(String str) {
		// Appends a timestamped line, separated by "###", to logdata.txt in external storage. A
		// file over 1 MiB (1,048,576 bytes) is deleted and recreated first. The streams are opened
		// and closed on every call. Errors are printed and make the method return false, which
		// callers ignore.
		File f = new File(Environment.getExternalStorageDirectory().toString()
				+ "/logdata.txt");
		try {

			if (f.exists()) {
				if (f.length() > 1024 * 1024) {
					f.delete();
					f.createNewFile();
					System.out.println(">1M delete");

				}

			} else {
				f.createNewFile();
			}

		} catch (Exception e) {
			System.out.println(e.toString());
		}

		boolean res = true;
		try {
			os = new FileOutputStream(f, true);
			bos = new BufferedOutputStream(os);
			Date mdate = new Date(System.currentTimeMillis());
			SimpleDateFormat df = new SimpleDateFormat("");
			String writeSomething = df.format(mdate) + "###" + str;
			bos.write(writeSomething.getBytes(""));
			bos.close();
			os.close();
		} catch (Exception e) {
			System.out.println(e.toString());
			res = false;
		}
		return res;
	}



}
