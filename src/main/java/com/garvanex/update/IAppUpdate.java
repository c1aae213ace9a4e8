/*
 * A hand-written Binder interface with no methods beyond asBinder. Stub.asInterface turns an
 * IBinder received from a service connection into an IAppUpdate, returning the local Stub when the
 * service runs in the same process and a Proxy around the remote binder otherwise.
 */
package com.garvanex.update;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * 远程更新服务的接口（AIDL 形式）。应用里没有地方绑定这个服务，这里只有连接回调用到的部分。
 */
public interface IAppUpdate extends IInterface {

    abstract class Stub extends Binder implements IAppUpdate {
        /**
         * Both processes must use this same descriptor string, or queryLocalInterface will not
         * match.
         */
        private static final String DESCRIPTOR = "com.garvanex.update.IAppUpdate";

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface on this binder
            // return this object in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 同进程时取回本地对象，否则包一层代理。
         */
        public static IAppUpdate asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so it is used directly and
            // no Proxy is created.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppUpdate) {
                return (IAppUpdate) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IAppUpdate {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Gives back the remote binder, so asBinder on a Proxy still refers to the service
                // side.
                return mRemote;
            }
        }
    }
}
