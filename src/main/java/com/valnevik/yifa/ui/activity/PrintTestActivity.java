/*
 * A test screen for the PrintUtil printing helpers, driven by four buttons that share one click
 * handler dispatching on the view id. Connect passes the "ip:port" text to PrintUtil.init together
 * with a new Handler. Status shows PrintUtil.getWifiConnectStatus in a toast. Print sends the PDF
 * path from the second field through getPdfPrint to printPdf, using the getSmartPrint instance.
 * Disconnect calls PrintUtil.destroy.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.print.PrintHelper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.PrintUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;

public class PrintTestActivity extends BaseActivity implements View.OnClickListener {

    Button btnConnect;
    Button btnStatus;
    Button btnPrint;
    Button btnDisconnect;
    EditText etIpPort;
    EditText etPdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_test);
        initView();
    }

    /**
     * Binds the views from activity_print_test and registers this activity as the listener for all
     * four buttons, which is why onClick must switch on the id.
     */
    private void initView() {
        btnConnect = findViewById(R.id.btnConnect);
        btnStatus = findViewById(R.id.btnStatus);
        btnPrint = findViewById(R.id.btnPrint);
        btnDisconnect = findViewById(R.id.btnDisconnect);
        etIpPort = findViewById(R.id.etIpPort);
        etPdf = findViewById(R.id.etPdf);
        btnConnect.setOnClickListener(this);
        btnStatus.setOnClickListener(this);
        btnPrint.setOnClickListener(this);
        btnDisconnect.setOnClickListener(this);
    }

    /**
     * The emptiness check looks at the untrimmed text, while PrintUtil.init receives the trimmed
     * text.
     */
    private void connect() {
        if (StringUtil.isEmpty(etIpPort.getText().toString())) {
            ToastUtil.showToastShort("请输入ip:端口");
        } else {
            PrintUtil.init(this, new Handler(), etIpPort.getText().toString().trim());
        }
    }

    private void status() {
        ToastUtil.showToastLong("状态为:"+PrintUtil.getWifiConnectStatus());
    }

    /**
     * Checks that a PDF path was entered, then hands printPdf the printer from
     * PrintUtil.getSmartPrint and the job built from that path.
     */
    private void print() {
        if (StringUtil.isEmpty(etPdf.getText().toString())) {
            ToastUtil.showToastShort("请输入pdf位置");
        } else {
            PrintUtil.printPdf(PrintUtil.getSmartPrint(), PrintUtil.getPdfPrint(etPdf.getText().toString().trim()), new PrintHelper.OnPrintFinishCallback() {
                @Override
                public void onFinish() {
                    ToastUtil.showToastShort("打印请求发送完成");
                }
            });
        }
    }

    private void disconnect() {
        PrintUtil.destroy();
        // The success toast is shown after destroy with no check of its outcome.
        ToastUtil.showToastShort("成功断开连接");
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id fall through and do nothing.
        switch (v.getId()) {
            case R.id.btnConnect:
                connect();
                break;
            case R.id.btnDisconnect:
                disconnect();
                break;
            case R.id.btnPrint:
                print();
                break;
            case R.id.btnStatus:
                status();
                break;

        }
    }
}
