/*
 * Turns a slice of bytes into ZPL's Z64 text in three steps: zlib compression, Base64 without line
 * breaks, then a CRC over that Base64 text appended as four hex digits. The checksum covers
 * exactly the characters emitted between the two colons.
 */
package com.fendario.print;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/**
 * ZPL 图形数据的 Z64 编码：数据先 zlib 压缩再 Base64，写成 ":Z64:<数据>:<CRC>"，
 * CRC 为 Base64 文本的 CRC-16/CCITT（多项式 0x1021，初值 0），4 位十六进制。
 */
public class Z64coder {

    public static byte[] encode(byte[] data, int offset, int length) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(zipped);
        dos.write(data, offset, length);
        // close() finishes the deflate stream and writes its trailer. Reading the buffer before
        // this would give incomplete data.
        dos.close();
        // NO_WRAP keeps the data on one line, so the CRC covers exactly the text that is sent.
        String b64 = Base64.encodeToString(zipped.toByteArray(), Base64.NO_WRAP);
        // Locale.US keeps the hex digits ASCII, and %04X zero-pads, so 0xA1 becomes "00A1".
        String crc = String.format(Locale.US, "%04X", crc16(b64.getBytes("US-ASCII")));
        return (":Z64:" + b64 + ":" + crc).getBytes("US-ASCII");
    }

    private static int crc16(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            // The byte goes into the high half, and each of the 8 shifts XORs 0x1021 when bit 15
            // was set. For "A" (0x41) the register goes from 0x4100 to 0x58E5.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Trims to 16 bits after each byte. Bits shifted past bit 15 never affect the bit-15
            // test or the XOR, so masking here instead of on every shift gives the same result.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
