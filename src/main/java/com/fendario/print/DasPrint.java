/*
 * Wraps the native DSComm library, which is loaded when the class initializes. Public methods
 * build small request buffers, pass them to native USB calls, and turn the fixed-size replies into
 * booleans, numbers or strings. Each reply is checked for an exact length of 128 bytes (standard
 * and vendor requests) or 1024 bytes (getFromPrint) before any byte is read, except in
 * _getFromPrint, and a wrong length becomes null, -1 or false. The constructor's Activity is used
 * only by the native scan in DSScanUsb. Several queries share the private DSVenderRequest helper
 * and read different bytes or bits of the same reply.
 */
package com.fendario.print;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class DasPrint{
	private boolean hasPermission = false;
	private Activity myActivity;

	public DasPrint(Activity activity){
		myActivity = activity;
	}

	public native void DSCloseUsb();

	public native boolean DSHasPermission();

	public native boolean DSOpenUsb();

	public native boolean DSPrint(byte[] data, int len);

	private native int dsscan(Activity activity);

	public boolean DSScanUsb() {
		// The native scan reports success as 0, and any other code maps to false.
		int neterr = dsscan(myActivity);
		if (neterr == 0)
			return true;
		else
			return false;
	}

	private native byte[] standRequest(byte len, byte[] bufaccept, int count);

	private native byte[] venderRequest(byte len, byte[] bufaccept);

	private native byte[] getFromPrint(byte[] bufsend, int len,
			byte[] bufaccept);

	private native boolean setVenderRequest(byte len, byte[] bufsetting,
			int buflen);

	// read byte data by vender command
	private byte[] DSVenderRequest(byte requestcmd) {
		// A vendor reply counts only when it is exactly 128 bytes; otherwise callers get null and
		// must check for it.
		int buflen = 128;
		byte[] bufaccept = new byte[128];
		byte[] accept;
		accept = venderRequest(requestcmd, bufaccept);

		if (accept.length != buflen) {
			accept = null;
		}
		return accept;
	}

	// read byte data from printer
	public byte[] _getFromPrint(byte[] bufsend) {
		// Uses a 1024-byte receive buffer and returns the raw reply without the length check the
		// other getFromPrint callers make.
		byte[] bufaccept = new byte[8 * 128];
		byte[] accept;
		accept = getFromPrint(bufsend, bufsend.length, bufaccept);
		return accept;
	}

	public byte DSGetStatus() {
		byte status = -1;
		byte[] buf = new byte[128];
		byte[] accept;

		// Only the first byte of a 128-byte reply is used as the status; any other length gives
		// -1.
		accept = standRequest((byte) 1, buf, 1);
		System.out.println(accept.length);
		if (accept.length != 128) {
			return status;
		} else {
			status = accept[0];
		}
		return status;
	}

	public byte[] DSGetDeviceStatus() {
		byte[] buf = new byte[128];
		byte[] accept;

		accept = venderRequest((byte) 6, buf);
		if (accept.length != 128) {
			accept = null;
		}
		return accept;
	}

	public String DSGetPrinterModel() {
		byte[] buf = new byte[128];
		byte[] accept;

		// The reply is read as text, and the value after "MDL:" is collected up to the next ';' or
		// the end, so "MFG:AB;MDL:X1;" gives "X1". Later matches append to the same string, and no
		// match gives an empty string, not null.
		accept = standRequest((byte) 0, buf, 128);

		if (accept.length != 128) {
			return null;
		} else {
			String temp = new String(accept);
			String protemp = "";
			for (int i = 0; i < temp.length() - 3; i++) {
				if (temp.charAt(i) == 'M' && temp.charAt(i + 1) == 'D'
						&& temp.charAt(i + 2) == 'L' && temp.charAt(i + 3) == ':') {
					for (int j = i + 4; j < temp.length(); j++) {
						if(temp.charAt(j) == ';')
							break;
						protemp += temp.charAt(j);
					}
				}
			}
			return protemp;
		}
	}

	public String DSGetMFG() {
		byte[] buf = new byte[128];
		byte[] accept;
		// Same parsing as DSGetPrinterModel but keyed on "MFG:"; the raw reply is also printed to
		// standard output.
		accept = standRequest((byte) 0, buf, 128);

		System.out.println(accept.length + "@@@@@@@@" + new String(accept));
		if (accept.length != 128) {
			return null;
		} else {
			String temp = new String(accept);
			String ventemp = "";
			for (int i = 0; i < temp.length() - 3; i++) {
				if (temp.charAt(i) == 'M' && temp.charAt(i + 1) == 'F'
						&& temp.charAt(i + 2) == 'G' && temp.charAt(i + 3) == ':') {
					for (int j = i + 4; j < temp.length(); j++) {
						if(temp.charAt(j) == ';')
							break;
						ventemp += temp.charAt(j);
					}
				}
			}
			return ventemp;
		}
	}

	public boolean DSClearCache() {
		byte[] senddata = new byte[4];
		boolean verid;

		verid = setVenderRequest((byte) 1, senddata, 4);

		return verid;
	}

	public double DSGetPageLen() {
		byte[] bufsend = new byte[0];
		byte[] bufaccept = new byte[8 * 128];
		byte[] accept;
		accept = getFromPrint(bufsend, 3, bufaccept);

		if (accept.length != 8 * 128) {
			return -1;
		} else {
			// Bytes 5 and 6 form a little-endian count that is divided by 360, so 0x68, 0x01 gives
			// 104 + 256 = 360, which is 1.0.
			int temp = (accept[5] & 0xFF) + ((accept[6] & 0xFF) << 8);
			return (double) temp / 360;
		}
	}

	public boolean DSGetPageLenCmd() {
		byte[] bufsend = new byte[0];
		byte[] bufaccept = new byte[8 * 128];
		byte[] accept;
		accept = getFromPrint(bufsend, 4, bufaccept);

		if (accept.length != 8 * 128) {
			return false;
		} else {
			// Only byte 4 of a full 1024-byte reply is tested, and any nonzero value means true.
			int temp = accept[4] & 0xFF;
			if (temp == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	public boolean DSGetPaperCutCmd() {
		byte[] bufsend = new byte[4];
		bufsend[0] = 0x1D;
		bufsend[1] = 0x04;
		bufsend[2] = 0x0B;
		byte[] bufaccept = new byte[8 * 128];
		byte[] accept;
		accept = getFromPrint(bufsend, 4, bufaccept);

		if (accept.length != 8 * 128) {
			return false;
		} else {
			int temp = accept[0] & 0xFF;
			if (temp == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	public boolean DSSetUsbPortMark(String mark) {
		byte[] temp = new byte[9];
		temp[0] = 0x1D;
		temp[1] = 0x04;
		temp[2] = 0x17;

		// Marks longer than 6 bytes in the default charset are rejected. Shorter marks leave zero
		// padding because all 9 bytes are always sent, so "AB" gives the three fixed bytes, 'A',
		// 'B' and four zeros.
		if (mark.getBytes().length > 6) {
			return false;
		}
		byte[] temp1 = mark.getBytes();

		for (int i = 0; i < temp1.length; i++) {
			temp[i + 3] = temp1[i];
		}
		return DSPrint(temp, temp.length);
	}

	public String DSGetUsbPortMark() {

		// The mark is the first 6 bytes of the vendor reply, zero padding included, decoded with
		// the default charset.
		byte[] temp = DSVenderRequest((byte) 0x0a);
		byte mark[] = new byte[6];

		if (temp != null) {
			for (int i = 0; i < 6; i++)
				mark[i] = temp[i];
			return new String(mark);
		} else {
			return null;
		}
	}

	public String DSGetPrID() {
		byte[] temp = DSVenderRequest((byte) 0x07);
		byte mark[];
		int pridnum = 0;
		if (temp != null) {
			int i;
			// Trailing zero bytes are trimmed by finding the last nonzero byte from index 127 down
			// to 1. If bytes 0 to 9 are nonzero and the rest are zero, pridnum is 10 and 10 bytes
			// are decoded.
			for (i = 127; i > 0; i--) {
				if (temp[i] != 0) {
					pridnum = i + 1;
					break;
				}
			}
			if (pridnum == 0) {
				System.out.println("Vender return zero");
				return null;
			}
			mark = new byte[pridnum];
			for (i = 0; i < pridnum; i++)
				mark[i] = temp[i];
			return new String(mark);
		} else {
			System.out.println("Vender return null");
			return null;
		}
	}

	public boolean DSReboot() {
		boolean temp;
		byte[] venderdata = new byte[4];
		temp = setVenderRequest((byte) 0x05, venderdata, 4);

		// The USB connection is closed only when the request succeeded.
		if (temp)
			DSCloseUsb();

		return temp;
	}

	public double[] DSGetPaperThreshold() {
		byte[] bufsend = new byte[0];
		byte[] bufaccept = new byte[8 * 128];
		byte[] accept;
		accept = getFromPrint(bufsend, 3, bufaccept);

		if (accept.length != 8 * 128) {
			return null;
		} else {
			double[] ds = new double[2];
			// Each 16-bit little-endian reading is scaled by 3.3/1024 and rounded half-up to three
			// decimals. A raw 512 gives 1.65, and 100 gives 0.322265625, which rounds to 0.322.
			ds[0] = (((accept[2] & 0xFF) + ((accept[3] & 0xFF) << 8)) * 3.3) / 1024;
			ds[1] = (((accept[7] & 0xFF) + ((accept[8] & 0xFF) << 8)) * 3.3) / 1024;
			BigDecimal b1 = new BigDecimal(ds[0]);
			BigDecimal b2 = new BigDecimal(ds[1]);
			ds[0] = b1.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
			ds[1] = b2.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
			System.out.println((accept[2]) + " ," + (accept[3]) + " ,"
					+ (accept[7]) + " ," + (accept[8]));
			return ds;
		}
	}

	public boolean DSAutoPageLoad() {
		boolean temp;
		byte[] venderdata = new byte[4];
		// A single zero byte is printed first, but temp is then reassigned, so the return value
		// reflects only the vendor request.
		temp = DSPrint(new byte[1], 1);

		temp = setVenderRequest((byte) 0x03, venderdata, 4);
		return temp;
	}

	public boolean DSAutoPageUnload() {
		boolean temp;
		byte[] venderdata = new byte[4];
		temp = DSPrint(new byte[1], 1);

		temp = setVenderRequest((byte) 0x04, venderdata, 4);
		return temp;
	}

	private byte charToByte(char c) {
		// Maps an uppercase hex digit to 0-15 by its position in the digit string.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	private byte[] hexStringToBytes(String s) {
		byte[] dest = null;
		// Null or empty input returns null.
		if (s != null && !s.equals("")) {
			int length;
			s = s.toUpperCase();
			// Characters are paired after uppercasing, and an odd last character is ignored, so
			// "0a1B" gives 0x0A, 0x1B and "ABC" gives the single byte 0xAB.
			length = s.length() / 2;
			char[] hexChars = s.toCharArray();
			dest = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				dest[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
			}
			return dest;
		} else {
			return dest;
		}

	}

	public int DSGetTotalPageNum() {
		int pagenumber;
		byte temp[] = DSVenderRequest((byte) 0x08);
		if (temp == null)
			return -1;
		else {
			// Big-endian 32-bit value from bytes 0 to 3 of the vendor reply, so 00 00 01 02 gives
			// 258; a rejected reply gives -1.
			pagenumber = ((temp[0] & 0xFF) << 24) + ((temp[1] & 0xFF) << 16)
					+ ((temp[2] & 0xFF) << 8) + (temp[3] & 0xFF);
			return pagenumber;
		}
	}

	public int DSGetCurrentPageNum() {
		int pagenumber;
		byte temp[] = DSVenderRequest((byte) 0x08);
		if (temp == null)
			return -1;
		else {
			// Reads the same reply as DSGetTotalPageNum, but takes the value from bytes 4 to 7.
			pagenumber = ((temp[4] & 0xFF) << 24) + ((temp[5] & 0xFF) << 16)
					+ ((temp[6] & 0xFF) << 8) + (temp[7] & 0xFF);
			return pagenumber;
		}
	}

	public boolean DSIsRectifyPE() {
		byte temp[] = DSVenderRequest((byte) 0x06);
		boolean value = false;
		if (temp == null)
			System.out.println("failed...");
		else {
			// Byte 1 of the reply is tested here and in the next three methods. This one needs the
			// whole byte to be zero, while the others test the single bits 0x20, 0x40 and 0x80. A
			// rejected reply always yields false.
			byte target = temp[1];
			if (target == 0)
				value = true;
		}
		return value;
	}

	public boolean DSIsRectified() {
		byte temp[] = DSVenderRequest((byte) 0x06);
		boolean value = false;
		if (temp == null)
			System.out.println("failed...");
		else {
			byte target = temp[1];
			if ((target & 0x20) != 0)
				value = true;
		}
		return value;
	}

	public boolean DSIsRectifying() {
		byte temp[] = DSVenderRequest((byte) 0x06);
		boolean value = false;
		if (temp == null)
			System.out.println("failed...");
		else {
			byte target = temp[1];
			if ((target & 0x40) != 0)
				value = true;
		}
		return value;
	}

	public boolean DSIsRectifyFail() {
		byte temp[] = DSVenderRequest((byte) 0x06);
		boolean value = false;
		if (temp == null)
			System.out.println("failed...");
		else {
			byte target = temp[1];
			if ((target & 0x80) != 0)
				value = true;
		}
		return value;
	}

	public boolean DSPrintData(String data, boolean hexmode) {
		boolean temp;
		// Hex mode sends the decoded bytes; otherwise the text is encoded as GBK, and an encoding
		// error returns false.
		if (hexmode) {
			byte senddata[] = hexStringToBytes(data);
			temp = DSPrint(senddata, senddata.length);
		} else {
			try {
				System.out.println(data);
				byte senddata[] = data.getBytes("GBK");
				temp = DSPrint(senddata, senddata.length);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				temp = false;
			}
		}
		return temp;
	}

	static {
		// Runs once when the class is first used, so the native methods are bound before any call.
		System.loadLibrary("DSComm");

	}
}
