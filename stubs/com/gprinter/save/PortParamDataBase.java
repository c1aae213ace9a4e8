// Stand-in for the Gprinter SDK's saved port settings (com.gprinter.save.PortParamDataBase), written for this project: only what the app calls.
package com.gprinter.save;

import android.content.Context;
import android.content.SharedPreferences;

import com.gprinter.io.PortParameters;

/**
 * 按打印机序号保存端口参数（蓝牙地址和端口类型），存在 SharedPreferences 里。
 */
public class PortParamDataBase {
    private static final String PREFS_NAME = "gprinter_port_params";
    private final SharedPreferences prefs;

    public PortParamDataBase(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void deleteDataBase(String id) {
        prefs.edit().remove(id + ".type").remove(id + ".bt").apply();
    }

    /**
     * Only the port type and Bluetooth address are stored. The IP address, port number, USB name
     * and open state, which the SDK's database keeps, are not saved.
     */
    public void insertPortParam(int id, PortParameters param) {
        prefs.edit()
                .putInt(id + ".type", param.getPortType())
                .putString(id + ".bt", param.getBluetoothAddr())
                .apply();
    }

    /**
     * 没保存过的序号返回一份空参数，不返回 null。
     */
    public PortParameters queryPortParamDataBase(String id) {
        PortParameters param = new PortParameters();
        param.setPortType(prefs.getInt(id + ".type", 0));
        param.setBluetoothAddr(prefs.getString(id + ".bt", ""));
        return param;
    }
}
