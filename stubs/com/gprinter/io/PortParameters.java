// Stand-in for the Gprinter SDK's port settings (com.gprinter.io.PortParameters), written for this project: only what the app calls.
package com.gprinter.io;

/**
 * 一台打印机的端口参数。端口类型 2 为 USB，3 为网口，4 为蓝牙。
 */
public class PortParameters {
    private String bluetoothAddr = "";
    private String ipAddr = "";
    private int portNumber = 0;
    private String usbDeviceName = "";
    private int portType = 0;
    private boolean portOpenState = false;

    public String getBluetoothAddr() {
        return bluetoothAddr;
    }

    public void setBluetoothAddr(String bluetoothAddr) {
        this.bluetoothAddr = bluetoothAddr;
    }

    public int getPortType() {
        return portType;
    }

    public void setPortType(int portType) {
        this.portType = portType;
    }

    public boolean getPortOpenState() {
        return portOpenState;
    }

    public void setPortOpenState(boolean portOpenState) {
        this.portOpenState = portOpenState;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getUsbDeviceName() {
        return usbDeviceName;
    }
}
