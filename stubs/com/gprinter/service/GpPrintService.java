// Stand-in for the Gprinter SDK's print service (com.gprinter.service.GpPrintService), written for this project: only what the app calls.
package com.gprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 替身打印服务：绑定后得到一台“打印机”，它不连真实设备，把收到的指令字节按次序存进
 * {@link #RECEIVED}，并像真服务一样发连接状态和票据回执广播。
 */
public class GpPrintService extends Service {

    /**
     * 打印机收到的每一笔数据（测试页和 ESC 指令），按收到的先后次序。
     */
    public static final List<byte[]> RECEIVED = Collections.synchronizedList(new ArrayList<byte[]>());

    private static final int MAX_PRINTERS = 20;
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTED = 5;
    private static final byte[] QUERY_STATUS = {0x10, 0x04, 0x02};
    private static final byte[] TEST_PAGE = {0x1B, 0x40, '*', '*', 'T', 'E', 'S', 'T', '*', '*', 0x0A, 0x0A};

    private final boolean[] open = new boolean[MAX_PRINTERS];

    private final GpService.Stub binder = new GpService.Stub() {

        // portType, btAddr and portNumber are ignored and no device is opened, unlike the Gprinter
        // service, which connects to a printer on the given port; here the connected broadcast
        // goes out at once.
        @Override
        public int openPort(int printerId, int portType, String btAddr, int portNumber) {
            if (open[printerId]) {
                return GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN.ordinal();
            }
            open[printerId] = true;
            sendConnectStatus(printerId, STATE_CONNECTED);
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public void closePort(int printerId) {
            if (open[printerId]) {
                open[printerId] = false;
                sendConnectStatus(printerId, STATE_NONE);
            }
        }

        @Override
        public int getPrinterConnectStatus(int printerId) {
            return open[printerId] ? 3 : 0;
        }

        @Override
        public int printeTestPage(int printerId) {
            if (!open[printerId]) {
                return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
            }
            RECEIVED.add(TEST_PAGE.clone());
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public int sendEscCommand(int printerId, String b64) {
            if (!open[printerId]) {
                return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
            }
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            RECEIVED.add(data);
            // 指令以状态查询结尾时，打印机回一条票据回执
            if (data.length >= QUERY_STATUS.length && Arrays.equals(QUERY_STATUS,
                    Arrays.copyOfRange(data, data.length - QUERY_STATUS.length, data.length))) {
                sendBroadcast(new Intent("action.device.receipt.response")
                        .setPackage(getPackageName())
                        .putExtra("printer.id", printerId));
            }
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        // Always returns 0 here, whatever printer is asked about, whereas the Gprinter service
        // reports the command type of the printer it is connected to.
        @Override
        public int getPrinterCommandType(int printerId) {
            return 0;
        }

        // The timeout is ignored and the status is broadcast at once, without asking any printer,
        // unlike the Gprinter service, which queries the device.
        @Override
        public void queryPrinterStatus(int printerId, int timeout, int requestCode) {
            // 0 正常；未连接时报脱机（1）
            sendBroadcast(new Intent("action.device.real.status")
                    .setPackage(getPackageName())
                    .putExtra("printer.request_code", requestCode)
                    .putExtra("action.printer.real.status", open[printerId] ? 0 : 1));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void sendConnectStatus(int printerId, int status) {
        sendBroadcast(new Intent("action.connect.status")
                .setPackage(getPackageName())
                .putExtra("connect.status", status)
                .putExtra("printer.id", printerId));
    }
}
