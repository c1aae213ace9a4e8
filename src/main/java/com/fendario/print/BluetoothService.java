/*
 * Keeps one RFCOMM link to a printer. BT_Link checks the address, closes any old link and starts a
 * thread that connects, publishes the socket and its output stream, and then stays blocked reading
 * until the link drops. BT_Send and BTdone write and flush on the caller's thread using the
 * published stream. mState is shared across these threads. The synchronized sections tie the
 * socket fields to the state, so a connect thread that has been superseded or closed drops its
 * socket instead of publishing it.
 */
package com.fendario.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙打印机的连接：按地址在后台开 SPP（RFCOMM）连接，把打印指令原样写过去，
 * 打印机发回的数据存进 readMessage。状态变化时向 handler 发 SmartPrint.MESSAGE_STATE_CHANGE（arg1 为状态）。
 */
public class BluetoothService {
    /**
     * These values reach the handler as arg1 of the state-change message.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** 发送时等待连接建立的最长时间 */
    private static final long CONNECT_WAIT_MS = 10000;

    /** 打印机最近一次发回的数据 */
    public static String readMessage = "";

    private final Handler mHandler;
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private volatile int mState = STATE_NONE;
    private String mAddress;
    private String mErrorCode = "";
    private BluetoothSocket mSocket;
    private OutputStream mOut;
    /**
     * Marks which connect attempt is current. A thread publishes its socket only while it is still
     * the thread stored here.
     */
    private volatile Thread mConnectThread;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
    }

    /**
     * 打开手机的蓝牙（已打开时不动）。
     */
    public static void BT_Open(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * 在后台连接指定地址的打印机，先断开已有连接。
     *
     * @return 地址有效并已开始连接时为 true
     */
    public boolean BT_Link(String address) {
        // checkBluetoothAddress accepts only six colon-separated upper-case hex pairs, so a
        // lower-case address is rejected here. mAdapter is null on a device without Bluetooth.
        if (mAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            mErrorCode = "invalid bluetooth address: " + address;
            return false;
        }
        BT_Close();
        // Clearing the field means an older connect thread that finishes once the state is back to
        // CONNECTING still fails the check against its own thread.
        mConnectThread = null;
        mAddress = address;
        mErrorCode = "";
        setState(STATE_CONNECTING);
        final BluetoothDevice device = mAdapter.getRemoteDevice(address);
        mConnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(device);
            }
        });
        // The thread is stored before start(), so the new thread already sees itself as the
        // current attempt when it checks.
        mConnectThread.start();
        return true;
    }

    /**
     * 重新连接上次的打印机。
     */
    public void BT_Link() {
        if (mAddress != null) {
            BT_Link(mAddress);
        }
    }

    /**
     * 断开打印机连接。
     */
    public synchronized void BT_Close() {
        // Synchronized with the publishing block in connectAndRead, so a close cannot interleave
        // with a socket being installed.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mSocket = null;
        mOut = null;
        setState(STATE_NONE);
    }

    /**
     * @return 1 已连接，0 未连接
     */
    public int BT_isLinked() {
        // A link that is still connecting counts as 0.
        return mState == STATE_CONNECTED ? 1 : 0;
    }

    /**
     * 发送打印数据（在工作线程调用）。正在连接时先等连接建立。
     */
    public boolean BT_Send(byte[] data) {
        // Polls in 100 ms steps for up to 10 s. A connect that takes 3 s lets the write go ahead
        // after about 30 sleeps. A connect that is still pending at the deadline, or has failed,
        // returns false.
        long deadline = System.currentTimeMillis() + CONNECT_WAIT_MS;
        while (mState == STATE_CONNECTING && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // Copied to a local because BT_Close on another thread can set mOut to null between the
        // check and the write.
        OutputStream out = mOut;
        if (mState != STATE_CONNECTED || out == null) {
            return false;
        }
        try {
            out.write(data);
            return true;
        } catch (IOException e) {
            mErrorCode = e.toString();
            // A failed write drops the link, so later sends return false until BT_Link is called
            // again.
            BT_Close();
            return false;
        }
    }

    /**
     * 一次发送结束，把缓冲的数据推给打印机。
     */
    public void BTdone() {
        OutputStream out = mOut;
        if (out != null) {
            try {
                out.flush();
            } catch (IOException e) {
                mErrorCode = e.toString();
            }
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * @return 所连打印机的蓝牙地址
     */
    public String BT_GetBTAddress() {
        return mAddress;
    }

    /**
     * @return 最近一次连接或发送失败的原因，没有时为空串
     */
    public String _getErrorCode() {
        return mErrorCode;
    }

    private void connectAndRead(BluetoothDevice device) {
        BluetoothSocket socket = null;
        InputStream in;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Discovery is cancelled before connecting because a running discovery slows the
            // connection down.
            mAdapter.cancelDiscovery();
            socket.connect();
            synchronized (this) {
                // 连接期间已被关闭时丢弃这条连接
                if (mState != STATE_CONNECTING || mConnectThread != Thread.currentThread()) {
                    socket.close();
                    return;
                }
                mSocket = socket;
                mOut = socket.getOutputStream();
                in = socket.getInputStream();
            }
            // Sent outside the lock, so the handler message is not posted while the lock is held.
            setState(STATE_CONNECTED);
        } catch (IOException e) {
            mErrorCode = e.toString();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            // Only the current attempt reports failure, so a superseded thread cannot reset the
            // state of a newer connection.
            if (mState == STATE_CONNECTING && mConnectThread == Thread.currentThread()) {
                setState(STATE_NONE);
            }
            return;
        }
        byte[] buffer = new byte[1024];
        try {
            int n;
            // Each read replaces readMessage with just that chunk, decoded in the platform
            // charset. A reply split across two reads keeps only its last part. The loop ends on
            // end of stream or an IOException.
            while ((n = in.read(buffer)) > 0) {
                readMessage = new String(buffer, 0, n);
            }
        } catch (IOException e) {
            // 连接断开
        }
        synchronized (this) {
            // Closes only if this thread's socket is still the published one, so a newer
            // connection is not torn down.
            if (mSocket == socket) {
                BT_Close();
            }
        }
    }

    private void setState(int state) {
        mState = state;
        if (mHandler != null) {
            // arg2 is always -1.
            mHandler.obtainMessage(SmartPrint.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }
}
