/*
 * Bluetooth pairing helpers that look up a method by name on the given class through reflection
 * and invoke it on the device. Each passes on lookup or invocation errors, such as
 * NoSuchMethodException when the class lacks that method.
 */
package com.valnevik.yifa.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 蓝牙配对工具：通过反射调用 BluetoothDevice 的配对方法，用于自动配对常用的蓝牙打印机。
 */
public class ClsUtils {

    /**
     * 发起配对。
     *
     * @return 是否已开始配对
     */
    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        // The unboxing cast throws NullPointerException if the invoked method returns null.
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    /**
     * 确认（或拒绝）配对请求。
     */
    public static void setPairingConfirmation(Class<?> btClass, BluetoothDevice device, boolean isConfirm) throws Exception {
        Method setPairingConfirmation = btClass.getMethod("setPairingConfirmation", boolean.class);
        setPairingConfirmation.invoke(device, isConfirm);
    }

    /**
     * 用 PIN 码配对。
     *
     * @return 是否设置成功
     */
    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        // getBytes uses the platform default charset, and the byte array is passed as the single
        // argument.
        return (Boolean) setPinMethod.invoke(btDevice, new Object[]{str.getBytes()});
    }
}
