/*
 * gzip and ungzip are inverses: UTF-8 bytes go through a GZIP stream into memory and out as
 * one-line Base64, and ungzip undoes these steps in reverse order.
 */
package com.valnevik.yifa.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 描述:请求Body与响应的压缩文本：UTF-8文本经GZIP压缩后做Base64（NO_WRAP），服务端读写同一格式
 */
public class ZipUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * 压缩文本，null按空串处理
     */
    public static String gzip(String text) {
        if (text == null) {
            text = "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(text.getBytes(UTF_8));
            // close() finishes compression and writes the GZIP trailer; reading the buffer before
            // it would give incomplete data.
            gzip.close();
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            // 内存流不会出现IO错误
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解压gzip()得到的文本；不是这种格式时抛出IllegalArgumentException
     */
    public static String ungzip(String text) {
        try {
            // DEFAULT decoding also accepts line-wrapped input; invalid Base64 makes decode throw
            // IllegalArgumentException directly, not through the IOException path.
            byte[] data = Base64.decode(text, Base64.DEFAULT);
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads 4 KB at a time until end of stream; corrupt data raises an IOException, mapped
            // to IllegalArgumentException below.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("not gzip text", e);
        }
    }
}
