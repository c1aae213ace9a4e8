/*
 * Handles each print request on the IntentService worker thread, one at a time: onHandleIntent
 * reads the text, drawText lays it out as a white bitmap with one rowHeight per row, then the
 * printer is set from saved gray and speed levels, the page is printed and the return code is
 * broadcast. An intent or text extra that is missing is dropped with no broadcast.
 */
package com.valnevik.yifa.util;

import android.app.IntentService;
import android.content.Intent;
import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * PDA 内置打印机的文字打印服务：把 extra "SPRT" 中的文字按行排成 384 点宽的图片，
 * 用保存的打印灰度和速度打出，结果以广播 "android.prnt.message"（extra "ret"，0 为成功）告知。
 */
public class PrintBillService extends IntentService {

    public PrintBillService() {
        super("PrintBillService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String text = intent.getStringExtra("SPRT");
        if (text == null) {
            return;
        }
        Bitmap page = drawText(text);
        PrinterManager printer = new PrinterManager();
        // Saved levels fall back to the PdaPrintConstants defaults when none were stored.
        printer.setGrayLevel(PreferencesUtil.getInt(PrintUtil.PdaPrintConstants.PRINTER_HUE_NAME,
                PrintUtil.PdaPrintConstants.DEF_PRINTER_HUE_VALUE));
        printer.setSpeedLevel(PreferencesUtil.getInt(PrintUtil.PdaPrintConstants.PRINTER_SPEED_NAME,
                PrintUtil.PdaPrintConstants.DEF_PRINTER_SPEED_VALUE));
        // Page height is taken from the drawn bitmap, so long bills are not cut off.
        printer.setupPage(PrintUtil.PdaPrintConstants.iPageWidth, page.getHeight());
        printer.drawBitmap(page, 0, 0);
        int ret = printer.printPage(0);
        Intent result = new Intent(PrintUtil.PdaPrintConstants.PRNT_ACTION);
        result.putExtra("ret", ret);
        // The broadcast is sent whatever the return code, leaving the receiver to check it.
        sendBroadcast(result);
    }

    /**
     * 白底黑字，超出纸宽的行自动折行。
     */
    private Bitmap drawText(String text) {
        int width = PrintUtil.PdaPrintConstants.iPageWidth;
        int rowHeight = PrintUtil.PdaPrintConstants.iPerNormalRowHeight;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(PrintUtil.PdaPrintConstants.iNormalFontSize);
        paint.setTypeface(Typeface.create(PrintUtil.PdaPrintConstants.sFontName, Typeface.NORMAL));

        List<String> rows = new ArrayList<>();
        // Splits on LF or CRLF; blank lines inside the text still give an empty row, but split
        // drops trailing empty strings, so trailing newlines add no rows.
        for (String line : text.split("\r?\n")) {
            do {
                // breakText counts the characters that fit in the page width; the minimum of 1
                // makes the loop always advance, even when one character is wider than the page.
                // Example: a line one and a half page widths long becomes two rows.
                int count = line.isEmpty() ? 0 : Math.max(1, paint.breakText(line, true, width, null));
                rows.add(line.substring(0, count));
                line = line.substring(count);
            } while (!line.isEmpty());
        }

        // At least one row high, so the bitmap never gets zero height.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, rows.size()) * rowHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < rows.size(); i++) {
            // The baseline sits one descent above the bottom of row i, keeping descenders inside
            // that row; for row 0 it is rowHeight minus the descent.
            canvas.drawText(rows.get(i), 0, (i + 1) * rowHeight - paint.descent(), paint);
        }
        return bitmap;
    }
}
