/*
 * Thin wrappers over Android's UsbManager, UsbDevice, UsbInterface and UsbDeviceConnection, set up
 * once with the Activity in the constructor. Callers list devices with getMap, obtain permission,
 * open a connection, claim an interface, then run bulk or control transfers on its endpoints.
 */
package com.fendario.print;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class Daslib {

    private Activity activity;

    private UsbManager usbManager;

    private PendingIntent pendingIntent;

    public Daslib(Activity activi) {
        this.activity = activi;
        // "usb" is the USB system service name, and the PendingIntent broadcasts the given action
        // when a permission request is answered.
        this.usbManager = (UsbManager) activity.getSystemService("usb");
        this.pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
    }

    public HashMap<String, UsbDevice> getMap() {
        return usbManager.getDeviceList();
    }

    public int getVenderId(UsbDevice usbDevice) {
        return usbDevice.getVendorId();
    }

    public int getDeviceId(UsbDevice usbDevice) {
        return usbDevice.getDeviceId();
    }

    public boolean haspermission(UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }

    public boolean getPermission(UsbDevice usbDevice) {
        // Without permission, a request is started and false is returned at once; the answer
        // arrives later through the broadcast, so callers must check again.
        if (!usbManager.hasPermission(usbDevice)) {
            usbManager.requestPermission(usbDevice, pendingIntent);
            return false;
        }
        return true;
    }

    public UsbDeviceConnection openusbDevice(UsbDevice usbDevice) {
        return usbManager.openDevice(usbDevice);
    }

    public UsbInterface getmyInterface(UsbDevice usbDevice, int index) {
        return usbDevice.getInterface(index);
    }

    public UsbEndpoint getmyEndpoint(UsbInterface usbinter, int index) {
        return usbinter.getEndpoint(index);
    }

    public int getmyEndpointNum(UsbInterface usbinter) {
        return usbinter.getEndpointCount();
    }

    public boolean claimMyInterface(UsbDeviceConnection usbConnection, UsbInterface usbInterface) {
        // Passing true forces the claim, detaching a kernel driver from the interface if needed.
        return usbConnection.claimInterface(usbInterface, true);
    }

    public boolean releaseMyInterface(UsbDeviceConnection usbConnection, UsbInterface usbInterface) {
        return usbConnection.releaseInterface(usbInterface);
    }

    public int mybulkTransfer(UsbDeviceConnection usbConnection,
                              UsbEndpoint usbEndpoint, byte[] buffer, int length, int timeout) {
        // Returns the number of bytes transferred, or a negative value on failure or timeout.
        return usbConnection.bulkTransfer(usbEndpoint, buffer, length, timeout);

    }

    public int mycontrolTransfer(UsbDeviceConnection usbConnection,
                                 int requestType, int request, int value, int index,
                                 byte[] buffer, int length, int timeout) {
        return usbConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }
}
