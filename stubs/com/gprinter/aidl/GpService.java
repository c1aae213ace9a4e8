// Stand-in for the Gprinter SDK's print service interface (com.gprinter.aidl), written for this project: only what the app calls.
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 打印服务接口（AIDL 形式）。替身服务与应用同进程，Stub.asInterface 直接取回本地对象。
 */
public interface GpService extends IInterface {

    int openPort(int printerId, int portType, String btAddr, int portNumber) throws RemoteException;

    void closePort(int printerId) throws RemoteException;

    /**
     * @return 3 表示已连接
     */
    int getPrinterConnectStatus(int printerId) throws RemoteException;

    int printeTestPage(int printerId) throws RemoteException;

    /**
     * @param b64 Base64 编码的 ESC 指令
     */
    int sendEscCommand(int printerId, String b64) throws RemoteException;

    /**
     * @return 0 表示票据（ESC）模式
     */
    int getPrinterCommandType(int printerId) throws RemoteException;

    void queryPrinterStatus(int printerId, int timeout, int requestCode) throws RemoteException;

    abstract class Stub extends Binder implements GpService {
        private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 取回服务的本地对象；不是本进程的 Binder 时返回 null。
         */
        public static GpService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof GpService ? (GpService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
