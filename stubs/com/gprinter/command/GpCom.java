// Stand-in for the Gprinter SDK's result codes (com.gprinter.command.GpCom), written for this project: only what the app calls.
package com.gprinter.command;

/**
 * 打印服务的返回码。调用方用 ERROR_CODE.values()[ret] 取码，所以 SUCCESS 必须是第 0 个。
 */
public class GpCom {

    public enum ERROR_CODE {
        SUCCESS,
        DEVICE_ALREADY_OPEN,
        PORT_IS_NOT_OPEN
    }

    public static String getErrorText(ERROR_CODE code) {
        switch (code) {
            case SUCCESS:
                return "成功";
            case DEVICE_ALREADY_OPEN:
                return "设备已打开";
            case PORT_IS_NOT_OPEN:
                return "端口未打开";
            default:
                return "未知错误";
        }
    }
}
