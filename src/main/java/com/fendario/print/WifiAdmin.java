/*
 * Keeps one TCP link to a network printer. WIFILink parses the address, closes any old link and
 * connects on a new thread, which publishes the socket and its streams under the object's lock.
 * WFSend writes and flushes on the caller's thread, and request pairs one send with one read,
 * which the socket's 2 s read timeout keeps from blocking longer than that. Every connect request
 * gets a fresh token in mAttempt, so a connect that finishes after a newer request or a close
 * closes its own socket instead of publishing it.
 */
package com.fendario.print;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 网络打印机的连接：按 "IP:端口" 开 TCP 连接（不写端口时为 9100），把打印指令原样写过去。
 * 连接状态是字符串："0" 连接中，"1" 地址有误，"2" 已连接，"3" 连接失败，"4" 未连接/已断开。
 * 状态变化时向 handler 发 SmartPrint.MESSAGE_STATE_CHANGE（obj 为状态）。
 */
public class WifiAdmin {
    public static final String STATE_CONNECTING = "0";
    public static final String STATE_PARAMS_ERROR = "1";
    public static final String STATE_CONNECTED = "2";
    public static final String STATE_CONNECT_ERROR = "3";
    public static final String STATE_DISCONNECTED = "4";

    private static final int DEFAULT_PORT = 9100;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 2000;

    private final Context mContext;
    private final Handler mHandler;
    private volatile String mState = STATE_DISCONNECTED;
    private Socket mSocket;
    private OutputStream mOut;
    private InputStream mIn;
    private boolean mCheckState;
    /**
     * A new Object for each WIFILink call, compared by identity, so only the latest request may
     * publish its socket or report an error.
     */
    private volatile Object mAttempt;

    public WifiAdmin(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * 打开手机的 Wi-Fi（已打开时不动）。
     */
    public void WFOpen() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * 在后台连接打印机，先断开已有连接。
     *
     * @param address "IP:端口" 或 "IP"
     */
    public void WIFILink(String address) {
        // Closing first also sends a "4" state message before the "0" or "1" that follows.
        WIFIClose();
        String host = address == null ? "" : address.trim();
        int port = DEFAULT_PORT;
        // Splits at the last colon: "printer:9101" gives host "printer" and port 9101, and
        // "printer" alone keeps port 9100. "printer:" or "printer:x" fails to parse and sets the
        // port to -1.
        int colon = host.lastIndexOf(':');
        try {
            if (colon >= 0) {
                port = Integer.parseInt(host.substring(colon + 1).trim());
                host = host.substring(0, colon).trim();
            }
        } catch (NumberFormatException e) {
            port = -1;
        }
        // An empty host or a port outside 1 to 65535 reports "1" without starting a thread.
        if (host.isEmpty() || port <= 0 || port > 65535) {
            setState(STATE_PARAMS_ERROR);
            return;
        }
        final Object attempt = new Object();
        mAttempt = attempt;
        setState(STATE_CONNECTING);
        final String printerHost = host;
        final int printerPort = port;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(printerHost, printerPort), CONNECT_TIMEOUT);
                    // The read timeout bounds request: a printer that sends no reply makes the
                    // read fail after 2 s instead of blocking forever.
                    socket.setSoTimeout(READ_TIMEOUT);
                    synchronized (WifiAdmin.this) {
                        // 连接期间已被关闭或已有新的连接请求时丢弃这条连接
                        if (!STATE_CONNECTING.equals(mState) || mAttempt != attempt) {
                            socket.close();
                            return;
                        }
                        mSocket = socket;
                        mOut = socket.getOutputStream();
                        mIn = socket.getInputStream();
                    }
                    setState(STATE_CONNECTED);
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    // A stale attempt stays silent, so it cannot overwrite the state of a newer
                    // request or of a close.
                    if (STATE_CONNECTING.equals(mState) && mAttempt == attempt) {
                        setState(STATE_CONNECT_ERROR);
                    }
                }
            }
        }).start();
    }

    /**
     * @return 连接状态字符串，见类说明
     */
    public String ReadStat() {
        return mState;
    }

    public boolean WIFIState() {
        Socket socket = mSocket;
        // Checks the socket as well as the state, so the result is false once another thread has
        // closed the socket.
        return STATE_CONNECTED.equals(mState) && socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * 发送打印数据（在工作线程调用）。
     */
    public boolean WFSend(byte[] data) {
        OutputStream out = mOut;
        if (out == null) {
            return false;
        }
        try {
            out.write(data);
            // Flushes on every call, unlike the Bluetooth send, so each command goes out at once.
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write drops the link, so mState becomes "4" and later sends return false.
            WIFIClose();
            return false;
        }
    }

    /**
     * @return 打印机已发来、尚未读取的字节数；未连接时为 -1
     */
    public int readMessageLength() {
        InputStream in = mIn;
        if (in == null) {
            return -1;
        }
        try {
            // available() counts only bytes buffered so far, so 0 can also mean the reply has not
            // arrived yet.
            return in.available();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * 查询打印机状态（DLE EOT 1），返回状态字节的十六进制；无应答时为 null。在工作线程调用。
     */
    public String _WFGetStatus() {
        byte[] reply = request(new byte[]{0x10, 0x04, 0x01});
        return reply == null ? null : toHex(reply);
    }

    /**
     * 查询打印机 ID（GS I 1），无应答时为 null。在工作线程调用。
     */
    public String _WFGetPrID() {
        byte[] reply = request(new byte[]{0x1D, 0x49, 0x01});
        return reply == null ? null : toHex(reply);
    }

    /**
     * 记下此刻连接是否可用，由 getCheckState() 取回。
     */
    public void checkConnect() {
        // A snapshot only: getCheckState keeps returning it until checkConnect is called again.
        mCheckState = WIFIState();
    }

    public boolean getCheckState() {
        return mCheckState;
    }

    /**
     * 断开打印机连接，状态变为 "4"。
     */
    public synchronized void WIFIClose() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mSocket = null;
        mOut = null;
        mIn = null;
        setState(STATE_DISCONNECTED);
    }

    /**
     * 结束网络打印，断开打印机连接（不关手机的 Wi-Fi）。
     */
    public void WFClose() {
        WIFIClose();
    }

    /**
     * Sends the command, then returns whatever a single read delivers, at most 64 bytes. It
     * returns null when not connected, when the send fails, on end of stream or on the read
     * timeout.
     */
    private byte[] request(byte[] command) {
        InputStream in = mIn;
        if (in == null || !WFSend(command)) {
            return null;
        }
        try {
            byte[] buffer = new byte[64];
            int n = in.read(buffer);
            if (n <= 0) {
                return null;
            }
            byte[] reply = new byte[n];
            System.arraycopy(buffer, 0, reply, 0, n);
            return reply;
        } catch (IOException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "FF" and 0x05 becomes
            // "05".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private void setState(String state) {
        // The state string itself goes to the handler as the message's obj.
        mState = state;
        if (mHandler != null) {
            mHandler.obtainMessage(SmartPrint.MESSAGE_STATE_CHANGE, state).sendToTarget();
        }
    }
}
