/*
 * Turns the bound IBinder into an IAppUpdate proxy and hands it to the listener; if the conversion
 * throws, the listener receives null. Disconnection is ignored, and impl is kept in a
 * package-visible field.
 */
package com.garvanex.update;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 功 能：远程更新服务连接回调
 */
class UpdateServiceConnection implements ServiceConnection {

    final IUpdateCallbackImpl impl;
    private final IUpdateCallbackImpl.IUpdateCallbackImplListener listener;

    UpdateServiceConnection(IUpdateCallbackImpl impl, IUpdateCallbackImpl.IUpdateCallbackImplListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        IAppUpdate appUpdate = null;
        try {
            appUpdate = IAppUpdate.Stub.asInterface(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called even after a failed conversion, so onBinded must accept null.
        this.listener.onBinded(appUpdate);
    }
}
