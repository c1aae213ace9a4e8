// Stand-in for the Gprinter SDK's helpers (com.gprinter.command.GpUtils), written for this project: only what the app calls.
package com.gprinter.command;

import java.util.Vector;

/**
 * 指令字节转换工具。
 */
public class GpUtils {

    public static byte[] ByteTo_byte(Vector<Byte> vector) {
        byte[] bytes = new byte[vector.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = vector.get(i);
        }
        return bytes;
    }
}
