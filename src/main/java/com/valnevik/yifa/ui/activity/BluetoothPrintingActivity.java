/*
 * Lets the user pick a Bluetooth printer and then prints a list of receipt images on it. onCreate
 * binds GpPrintService, starts discovery (after the location permission on Android M and later),
 * fills a paired and an unpaired device list from the bonded set and from ACTION_FOUND broadcasts,
 * and registers receivers for discovery, pairing, connection status and printer responses. Tapping
 * a device whose name contains "Gprinter" or "Printer" opens a service port, and once a
 * connect-status broadcast reports it open, PrintPageUtil loads the print format chosen by the
 * PRINT_INFO_TYPE extra; "DS-1920" devices skip the port and only save their address. Printing
 * goes through the static getPrintImageList, which sends one bitmap per ESC command and the next
 * one on each receipt-response broadcast. Static fields hold the service, printer index, bitmaps,
 * counter, activity and dialog that those static methods share with the bound activity instance.
 */
package com.valnevik.yifa.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.command.GpUtils;
import com.gprinter.io.PortParameters;
import com.gprinter.save.PortParamDataBase;
import com.gprinter.service.GpPrintService;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.ui.adapter.BluetoothDevicesAdapter;
import com.valnevik.yifa.util.ClsUtils;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.MyListView;
import com.valnevik.yifa.view.TitleView;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class BluetoothPrintingActivity extends BaseActivity {

    TitleView titleView;
    MyListView lvUnpaired;
    MyListView lvPaired;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Both lists are shared by reference with their adapters, so code edits them in place and then
     * calls notifyDataSetChanged instead of replacing them.
     */
    private List<BluetoothDevice> pairedBluetooth = new LinkedList<>();
    private List<BluetoothDevice> unPairedBluetooth = new LinkedList<>();
    /** The device the user chose to pair; only its pairing request is confirmed with the PIN. */
    private String bondingAddress;
    private BluetoothDevicesAdapter mBluetoothPairedDevicesAdapter;
    private BluetoothDevicesAdapter mBluetoothUnPairedDevicesAdapter;
    private final static int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private final static int REQUEST_CODE_LOCATION_SETTINGS = 2;

    /**
     * Static and shared with the static print methods: it is both the paired-list position last
     * tapped and the slot used in mPortParam and in every service call.
     */
    private static int mPrinterIndex = 0;
    /**
     * Count of bitmaps not yet sent; sendReceipt derives the next bitmap index from it.
     */
    private static int mTotalCopies = 0;
    /**
     * Request codes passed to queryPrinterStatus and matched against "printer.request_code" in
     * mBroadcastReceiver.
     */
    private static final int MAIN_QUERY_PRINTER_STATUS = 9;
    private static final int REQUEST_PRINT_RECEIPT = 10;
    private LoadingDialog scanLoadingDialog;
    /**
     * Static so the static printing methods can reach the service bound by this activity; null
     * until onServiceConnected and again after a disconnect.
     */
    private static GpService mGpService;
    private PrinterServiceConnection conn = null;
    /**
     * One slot per printer id; initPortParam and getConnectState both loop over exactly 20
     * entries.
     */
    private PortParameters mPortParam[] = new PortParameters[20];
    private String mainUrl;
    private int requestCode;
    /**
     * Values 1 to 4 select which DataSaver print info is sent to PrintPageUtil; any other value,
     * including the default 0, matches no case and nothing is loaded.
     */
    private int printInfoType;
    private static LoadingDialog printingDialog;
    private static Activity mActivity;
    private static List<Bitmap> mBitmaps;

    /**
     * Order matters: connection() runs first so mPortParam is filled before any list click reads
     * it, and getBluetoothDevice() must run before initView and getPairedDevices because both use
     * mBluetoothAdapter. DataSaver.getCurrentAccount() chooses the URL passed to every
     * PrintPageUtil call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connection();
        setContentView(R.layout.activity_bluetooth_printing);

        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        Intent intent = getIntent();
        requestCode = intent.getIntExtra("REQUEST_CODE", 0);
        printInfoType = intent.getIntExtra("PRINT_INFO_TYPE", 0);
        getBluetoothDevice();
        initView();
        registerBluetoothConnectReceiver();
        getPairedDevices();
        registerBroadcast();
    }

    /**
     * 注册蓝牙广播接收者
     */
    private void registerBluetoothConnectReceiver() {
        // One receiver is registered under three filters: found devices, pairing requests and
        // discovery finished. Priority 1000 on the pairing filter places this receiver early in
        // the ordered pairing broadcast, so abortBroadcast in onReceive keeps it from
        // lower-priority receivers. The single unregisterReceiver call in onDestroy removes every
        // registration of this receiver.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mBluetoothConnectReceiver, intentFilter);// 用BroadcastReceiver来取得搜索结果
        if (Build.VERSION.SDK_INT >= 19) {
            intentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        intentFilter.setPriority(1000);
        BluetoothPrintingActivity.this.registerReceiver(mBluetoothConnectReceiver, intentFilter);
        IntentFilter intent = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        BluetoothPrintingActivity.this.registerReceiver(mBluetoothConnectReceiver, intent);
    }

    /**
     * 初始化
     */
    private void initView() {
        // The refresh icon restarts discovery, reloads bonded devices and shows scanLoadingDialog,
        // which the discovery-finished broadcast later dismisses.
        lvUnpaired = (MyListView) findViewById(R.id.lvUnpaired);
        lvPaired = (MyListView) findViewById(R.id.lvPaired);
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBluetoothAdapter.startDiscovery();
                getPairedDevices();
                scanLoadingDialog = new LoadingDialog(BluetoothPrintingActivity.this, getString(R.string.bluetooth_refresh));
                scanLoadingDialog.show();
            }
        });

        mBluetoothPairedDevicesAdapter = new BluetoothDevicesAdapter(this, pairedBluetooth, true);
        lvPaired.setAdapter(mBluetoothPairedDevicesAdapter);
        mBluetoothUnPairedDevicesAdapter = new BluetoothDevicesAdapter(this, unPairedBluetooth, false);
        lvUnpaired.setAdapter(mBluetoothUnPairedDevicesAdapter);

        lvPaired.setOnItemClickListener(mPairedDevicesClickListener);
        lvUnpaired.setOnItemClickListener(mUnPairedDevicesClickListener);
    }

    /**
     * On Android M and later the adapter is enabled if off, and discovery starts here only when
     * coarse location is already granted; otherwise the flow continues in
     * onRequestPermissionsResult. Below M, discovery starts here only when the adapter was already
     * enabled.
     */
    private void getBluetoothDevice() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            if (ContextCompat.checkSelfPermission(BluetoothPrintingActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BluetoothPrintingActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            } else {
                mBluetoothAdapter.startDiscovery();
            }
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            } else {
                mBluetoothAdapter.startDiscovery();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // A granted permission still needs a location provider; with neither network nor GPS
        // enabled the user is sent to location settings and onActivityResult resumes the scan. A
        // denied request, or an empty grantResults from a cancelled dialog, only shows a toast.
        if (requestCode == REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isLocationEnable(BluetoothPrintingActivity.this)) {
                    mBluetoothAdapter.startDiscovery();
                    getPairedDevices();
                } else {
                    setLocationService();
                }
            } else {
                ToastUtil.showToastShort(getString(R.string.permission_refuse));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 获取配对过的设备
     */
    private void getPairedDevices() {
        // 获取本地蓝牙适配器已配对的设备
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Rebuilds the paired list from the adapter's bonded set on every call and empties the
        // unpaired list too, so devices found earlier appear again only after they are
        // rediscovered.
        if (unPairedBluetooth.size() > 0) {
            unPairedBluetooth.clear();
        }
        if (pairedBluetooth.size() > 0) {
            pairedBluetooth.clear();
        }
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                LogUtil.e("已配对", device.getName());
                pairedBluetooth.add(device);
                // Drops unpaired entries whose address matches the bonded device being added.
                if (unPairedBluetooth.size() > 0) {
                    for (int i = 0; i < unPairedBluetooth.size(); i++) {
                        if (unPairedBluetooth.get(i).getAddress().equals(device.getAddress())) {
                            unPairedBluetooth.remove(i);
                        }
                    }
                }
            }
            // Adapters are notified only when at least one bonded device exists; with none, the
            // cleared lists stay on screen until the next notify.
            if (mBluetoothPairedDevicesAdapter != null) {
                mBluetoothPairedDevicesAdapter.notifyDataSetChanged();
            } else {
                LogUtil.e("getPairedDevices", "已配对的设备适配器为空");
            }
            if (mBluetoothUnPairedDevicesAdapter != null) {
                mBluetoothUnPairedDevicesAdapter.notifyDataSetChanged();
            }
        } else {
            LogUtil.e("getPairedDevices", "没有已配对的设备");
        }
    }

    //蓝牙设备列表点击事件
    private AdapterView.OnItemClickListener mPairedDevicesClickListener = new AdapterView.OnItemClickListener() {
        // Position i becomes mPrinterIndex, so the nth paired device always uses port slot n. The
        // slot gets the device address and port type 4, and when CheckPortParamters accepts it,
        // the slot's stored row in PortParamDataBase is deleted and rewritten. Names are checked
        // in order: one containing "Gprinter" or "Printer" takes the port path even if it also
        // contains "DS-1920", and a null or other name only shows the connect-failure toast.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            mPrinterIndex = i;
            mPortParam[mPrinterIndex].setBluetoothAddr(pairedBluetooth.get(mPrinterIndex).getAddress());
            mPortParam[mPrinterIndex].setPortType(4);
            if (CheckPortParamters(mPortParam[mPrinterIndex])) {
                PortParamDataBase database = new PortParamDataBase(BluetoothPrintingActivity.this);
                database.deleteDataBase("" + mPrinterIndex);
                database.insertPortParam(mPrinterIndex, mPortParam[mPrinterIndex]);
            }
            if (pairedBluetooth.get(i).getName() != null && (pairedBluetooth.get(i).getName().contains("Gprinter")
                    || pairedBluetooth.get(i).getName().contains("Printer"))) {
                connectOrDisConnectToDevice(i);
            } else if (pairedBluetooth.get(i).getName() != null && pairedBluetooth.get(i).getName().contains("DS-1920")) {
                // DS-1920 devices do not open a service port; their address is saved under the
                // "BluetoothAddress" preference and the format is requested with last argument 1,
                // where port-connected printers use 4.
                String address = pairedBluetooth.get(i).getAddress();
                PreferencesUtil.putString("BluetoothAddress", address);
                switch (printInfoType) {
                    case 1:
                        PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getSaleOrderPrintInfo(), requestCode, mainUrl, 1);
                        break;
                    case 2:
                        PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getMoneyBillOrderPrintInfo(), requestCode, mainUrl, 1);
                        break;
                    case 3:
                        PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getPurchaseOrderPrintInfo(), requestCode, mainUrl, 1);
                        break;
                    case 4:
                        PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getOtherInsOutOrderPrintInfo(), requestCode, mainUrl, 1);
                        break;
                }

            } else {
                ToastUtil.showToastLong(getString(R.string.connect_failure));
            }
        }
    };

    private AdapterView.OnItemClickListener mUnPairedDevicesClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // An unpaired DS-1920 device is used straight away without pairing, like a paired one;
            // any other tapped device goes to createBond.
            BluetoothDevice device = unPairedBluetooth.get(i);
            if (device.getName() != null && device.getName().contains("DS-1920")) {
                String address = device.getAddress();
                PreferencesUtil.putString("BluetoothAddress", address);
                switch (printInfoType) {
                    case 1:
                        PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getSaleOrderPrintInfo(), requestCode, mainUrl, 1);
                        break;
                    case 2:
                        PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getMoneyBillOrderPrintInfo(), requestCode, mainUrl, 1);
                        break;
                    case 3:
                        PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getPurchaseOrderPrintInfo(), requestCode, mainUrl, 1);
                        break;
                    case 4:
                        PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getOtherInsOutOrderPrintInfo(), requestCode, mainUrl, 1);
                        break;
                }

            } else {
                createBond(unPairedBluetooth.get(i));
            }
        }
    };

    //搜索到添加到列表
    private final BroadcastReceiver mBluetoothConnectReceiver = new BroadcastReceiver() {
        // PIN handed to setPin when this receiver answers a pairing request.
        String pin = "0000";//此处为要连接的蓝牙设备的初始密钥

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action: found devices fill the lists, pairing requests for the
            // chosen device are answered, and discovery-finished dismisses the scan dialog and
            // refreshes both lists.
            String action = intent.getAction();
            Log.e("action1=", action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 从Intent中获取对象
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btDevice != null) {
                    LogUtil.e("扫描到的蓝牙设备", btDevice.getName());
                    // A found device joins the unpaired list only if it is not bonded and no entry
                    // shares its address or its non-null name; for example a second device with
                    // the same name but another address is not listed.
                    if (unPairedBluetooth.size() > 0) {
                        boolean listed = false;
                        for (int i = 0; i < unPairedBluetooth.size(); i++) {
                            BluetoothDevice item = unPairedBluetooth.get(i);
                            if (item.getAddress().equals(btDevice.getAddress()) || (item.getName() != null && item.getName().equals(btDevice.getName()))) {
                                listed = true;
                                break;
                            }
                        }
                        if (!listed && btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                            unPairedBluetooth.add(btDevice);
                        }
                    } else {
                        if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                            unPairedBluetooth.add(btDevice);
                        }
                    }
                    if (mBluetoothUnPairedDevicesAdapter != null) {
                        mBluetoothUnPairedDevicesAdapter.notifyDataSetChanged();
                    } else {
                        LogUtil.e("mBluetoothConnectReceiver", "未配对的设备适配器为空");
                    }

                    // Bonded devices seen in a scan join the paired list under the same duplicate
                    // rule; the paired adapter is not notified here, so they show on the next
                    // notify, such as the discovery-finished one.
                    if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        boolean listed = false;
                        for (int i = 0; i < pairedBluetooth.size(); i++) {
                            BluetoothDevice item = pairedBluetooth.get(i);
                            if (item.getAddress().equals(btDevice.getAddress()) || (item.getName() != null && item.getName().equals(btDevice.getName()))) {
                                listed = true;
                                break;
                            }
                        }
                        if (!listed) {
                            pairedBluetooth.add(btDevice);
                        }
                    }

                    // Unbonded devices with printer-like names start bonding through ClsUtils as
                    // soon as they are found; any exception is printed and the scan continues.
                    if (btDevice.getName() != null && (btDevice.getName().contains("Gprinter")
                            || btDevice.getName().contains("Printer") || btDevice.getName().contains("DS-1920"))) {//常用的蓝牙热敏打印机
                        if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {//自动配对
                            Log.e("autoBond", "attemp to bond:[" + btDevice.getName() + "]");
                            try {
                                ClsUtils.createBond(btDevice.getClass(), btDevice);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.e("action2=", action);
                if (btDevice != null) {
                    // Only a request for the address stored by createBond with a printer-like name
                    // is answered: pairing is confirmed, the broadcast is aborted, then the PIN is
                    // set, and a true result from setPin rebuilds the lists. Requests for other
                    // devices are left to normal handling.
                    if (btDevice.getAddress().equals(bondingAddress) && btDevice.getName() != null && (btDevice.getName().contains("Gprinter")
                            || btDevice.getName().contains("Printer")
                            || btDevice.getName().contains("DS-1920"))) {//常用的蓝牙热敏打印机
                        try {
                            ClsUtils.setPairingConfirmation(btDevice.getClass(), btDevice, true);
                            Log.i("order...", "isOrderedBroadcast:" + isOrderedBroadcast() + "," + "isInitialStickyBroadcast:" + isInitialStickyBroadcast());
                            abortBroadcast();
                            //调用setPin方法进行配对
                            boolean ret = ClsUtils.setPin(btDevice.getClass(), btDevice, pin);
                            if (ret) {
                                getPairedDevices();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("提示信息", "这个设备不是目标蓝牙设备");
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {//搜索完成
                if (scanLoadingDialog != null) {
                    scanLoadingDialog.dismiss();
                }
                if (mBluetoothUnPairedDevicesAdapter != null) {
                    mBluetoothUnPairedDevicesAdapter.notifyDataSetChanged();
                } else {
                    LogUtil.e("mBluetoothConnectReceiver", "未配对的设备适配器为空");
                }
                if (mBluetoothPairedDevicesAdapter != null) {
                    mBluetoothPairedDevicesAdapter.notifyDataSetChanged();
                }
                LogUtil.e("BluetoothConnectReceiver", "扫描完成");
            }
        }
    };

    /**
     * True when at least one of the network or GPS providers is enabled.
     */
    private boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (networkProvider || gpsProvider) return true;
        return false;
    }

    @Override
    protected void onDestroy() {
        // Discovery is cancelled, then all three receivers and the service binding are released;
        // conn is always set by connection() in onCreate.
        super.onDestroy();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(mBluetoothConnectReceiver);
        unregisterReceiver(PrinterStatusBroadcastReceiver);
        //解除绑定service
        if (conn != null) {
            this.unbindService(conn);
        }
        unregisterReceiver(mBroadcastReceiver);
    }

    public void printTestPage() {
        // Returns silently while the service is unbound. The int result is used as an ordinal of
        // GpCom.ERROR_CODE, and any value other than SUCCESS is shown as a toast.
        if (mGpService == null) return;
        try {
            int rel = mGpService.printeTestPage(mPrinterIndex);
            Log.i("ServiceConnection", "rel " + rel);
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
            if (r != GpCom.ERROR_CODE.SUCCESS) {
                Toast.makeText(getApplicationContext(), GpCom.getErrorText(r),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void connectOrDisConnectToDevice(int position) {
        int rel = 0;
        try {
            if ((mPortParam != null) && (mPortParam.length > 0)) {
                // The open state is read at mPrinterIndex while the other steps use position; the
                // paired click listener sets mPrinterIndex to the same value just before calling.
                // A closed port is closed again and then opened; only port type 4 leads to
                // openPort, otherwise rel stays 0.
                if (!mPortParam[mPrinterIndex].getPortOpenState()) {
                    if (CheckPortParamters(mPortParam[position])) {
                        mGpService.closePort(mPrinterIndex);
                        switch (mPortParam[position].getPortType()) {
                            case 4:
                                rel = mGpService.openPort(position, mPortParam[position].getPortType(),
                                        mPortParam[position].getBluetoothAddr(), 0);
                                break;
                        }
                        GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
                        Log.e("开启端口", "result :" + r);
                        // A successful open does not load the format here; that happens when the
                        // connect-status broadcast reports type 5. DEVICE_ALREADY_OPEN marks the
                        // slot open so the next tap takes the else branch.
                        if (r != GpCom.ERROR_CODE.SUCCESS) {
                            if (r == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                                mPortParam[position].setPortOpenState(true);
                            } else {
                                ToastUtil.showToastShort(GpCom.getErrorText(r));
                            }
                        }
                    }
                } else {
                    // Port already open: the print format is requested at once with last argument
                    // 4.
                    switch (printInfoType) {
                        case 1:
                            PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getSaleOrderPrintInfo(), requestCode, mainUrl, 4);
                            break;
                        case 2:
                            PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getMoneyBillOrderPrintInfo(), requestCode, mainUrl, 4);
                            break;
                        case 3:
                            PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getPurchaseOrderPrintInfo(), requestCode, mainUrl, 4);
                            break;
                        case 4:
                            PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getOtherInsOutOrderPrintInfo(), requestCode, mainUrl, 4);
                            break;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a slot by its port type: type 4 needs a Bluetooth address unequal to "", type 3
     * needs both an IP address unequal to "" and a non-zero port number (port 0 fails), type 2
     * needs a USB device name, and any other type returns false.
     */
    Boolean CheckPortParamters(PortParameters param) {
        boolean rel = false;
        int type = param.getPortType();
        if (type == 4) {
            if (!param.getBluetoothAddr().equals("")) {
                rel = true;
            }
        } else if (type == 3) {
            if (!(param.getIpAddr().equals("") || (param.getPortNumber() == 0))) {
                rel = true;
            }
        } else if (type == 2) {
            if (!param.getUsbDeviceName().equals("")) {
                rel = true;
            }
        }
        return rel;
    }

    /**
     * 配对蓝牙设备
     *
     * @param device
     */
    public void createBond(BluetoothDevice device) {
        // Only devices with BOND_NONE are handled; bonding or bonded devices are ignored.
        // bondingAddress is set before createBond so the pairing-request broadcast that follows
        // can be matched; below API 19 only a toast is shown.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            if (Build.VERSION.SDK_INT >= 19) {
                bondingAddress = device.getAddress();
                device.createBond();//系统api
            } else {
                ToastUtil.showToastShort(getString(R.string.Bluetooth_version_is_too_low));
            }
        }
    }

    /**
     * Publishes the bound service to static mGpService. On connect, port slots are reloaded so
     * their open states come from the service; on disconnect the field is nulled, which makes
     * printTestPage return early.
     */
    class PrinterServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.e("PrinterServiceConnection", "onServiceDisconnected() called");
            mGpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mGpService = GpService.Stub.asInterface(service);
            initPortParam();
        }
    }

    private void connection() {
        // bindService completes asynchronously, so the initPortParam call here usually runs with
        // mGpService null and marks every slot closed; onServiceConnected repeats it with real
        // states.
        conn = new PrinterServiceConnection();
        LogUtil.e("connection", "开启打印服务");
        Intent intent = new Intent(this, GpPrintService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
        initPortParam();
    }

    private void registerBroadcast() {
        // Connection status goes to PrinterStatusBroadcastReceiver; real-status and receipt
        // responses both go to mBroadcastReceiver. All are unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.connect.status");
        this.registerReceiver(PrinterStatusBroadcastReceiver, filter);
        registerReceiver(mBroadcastReceiver, new IntentFilter("action.device.real.status"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("action.device.receipt.response"));
    }

    private BroadcastReceiver PrinterStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "printer.id" extra indexes mPortParam directly, defaulting to slot 0. Types 2
            // and 0 mark the slot closed, 5 marks it open and requests the print format with
            // argument 4, 4 only shows a toast, and any other value is ignored; each handled state
            // except 4 keeps port type 4.
            if ("action.connect.status".equals(action)) {
                int type = intent.getIntExtra("connect.status", 0);
                int id = intent.getIntExtra("printer.id", 0);
                if (type == 2) {
                    mPortParam[id].setPortOpenState(false);
                    mPortParam[id].setPortType(4);
                    ToastUtil.showToastShort(getString(R.string.connecting));
                } else if (type == 0) {
                    mPortParam[id].setPortOpenState(false);
                    mPortParam[id].setPortType(4);
                    ToastUtil.showToastShort(getString(R.string.connect));
                } else if (type == 5) {
                    mPortParam[id].setPortOpenState(true);
                    mPortParam[id].setPortType(4);
                    ToastUtil.showToastShort(getString(R.string.connect_success));
                    switch (printInfoType) {
                        case 1:
                            PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getSaleOrderPrintInfo(), requestCode, mainUrl, 4);
                            break;
                        case 2:
                            PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getMoneyBillOrderPrintInfo(), requestCode, mainUrl, 4);
                            break;
                        case 3:
                            PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getPurchaseOrderPrintInfo(), requestCode, mainUrl, 4);
                            break;
                        case 4:
                            PrintPageUtil.getPrintFormatList(BluetoothPrintingActivity.this, DataSaver.getOtherInsOutOrderPrintInfo(), requestCode, mainUrl, 4);
                            break;
                    }
                } else if (type == 4) {
                    ToastUtil.showToastShort(getString(R.string.invalid_printer));
                }
            }
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.device.real.status")) {
                // This local requestCode shadows the field; it is the code passed to
                // queryPrinterStatus, or -1 when the extra is missing.
                int requestCode = intent.getIntExtra("printer.request_code", -1);
                if (requestCode == MAIN_QUERY_PRINTER_STATUS) {
                    int status = intent.getIntExtra("action.printer.real.status", 16);
                    String str;
                    // Each set bit appends one label after the prefix; for example status 3 sets
                    // bits 1 and 2 and appends two labels, and the default 16 appends only the
                    // 0x10 label.
                    if (status == 0) {
                        str = "打印机正常";
                    } else {
                        str = "打印机 ";
                        if ((byte) (status & 1) > 0) {
                            str += "脱机";
                        }
                        if ((byte) (status & 2) > 0) {
                            str += "缺纸";
                        }
                        if ((byte) (status & 4) > 0) {
                            str += "打印机开盖";
                        }
                        if ((byte) (status & 8) > 0) {
                            str += "打印机出错";
                        }
                        if ((byte) (status & 0x10) > 0) {
                            str += "查询超时";
                        }
                    }
                    Toast.makeText(getApplicationContext(), "打印机：" + mPrinterIndex + " 状态：" + str, Toast.LENGTH_SHORT).show();
                } else if (requestCode == REQUEST_PRINT_RECEIPT) {
                    // For REQUEST_PRINT_RECEIPT a status of 0 sends the next bitmap; anything else
                    // shows the printer-error toast.
                    int status = intent.getIntExtra("action.printer.real.status", 16);
                    if (status == 0) {
                        sendReceipt();
                    } else {
                        LogUtil.e("query priter status error", "mBroadcastReceiver");
                        ToastUtil.showToastShort(getString(R.string.printer_error));
                    }
                }
            } else if (action.equals("action.device.receipt.response")) {
                // Each receipt response sends the next bitmap while mTotalCopies is above 0; the
                // logged number is the index sendReceipt will use next.
                LogUtil.e("收到连续打印广播,打印第", mBitmaps.size() - mTotalCopies + "次");
                if (mTotalCopies > 0) {
                    sendReceipt();
                }
            }
        }
    };

    private void initPortParam() {
        // Each of the 20 slots is loaded from the database row keyed by its index as a string,
        // then its open state is overwritten from the service's connect status.
        boolean[] state = getConnectState();
        for (int i = 0; i < 20; i++) {
            PortParamDataBase database = new PortParamDataBase(this);
            mPortParam[i] = new PortParameters();
            mPortParam[i] = database.queryPortParamDataBase("" + i);
            mPortParam[i].setPortOpenState(state[i]);
        }
    }

    public boolean[] getConnectState() {
        boolean[] state = new boolean[20];
        for (int i = 0; i < 20; i++) {
            try {
                // Status 3 counts as open; with no service every slot stays false, and a
                // RemoteException leaves that slot at its default false.
                if (mGpService != null) {
                    if (mGpService.getPrinterConnectStatus(i) == 3) {
                        state[i] = true;
                    }
                } else {
                    state[i] = false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return state;
    }

    /**
     * 打印小票
     */
    public static void getPrintImageList(List<Bitmap> bitmap, Activity activity) {
        // Static entry point for printing; it uses the mGpService and mPrinterIndex already set by
        // this activity. A null or empty list shows a toast and sends nothing.
        mBitmaps = bitmap;
        if (mBitmaps != null && mBitmaps.size() > 0) {
            sendReceiptWithResponse(activity);
        } else {
            ToastUtil.showToastShort(activity.getString(R.string.get_print_data_failed));
        }
    }

    private static void sendReceiptWithResponse(Activity activity) {
        // The activity is kept so the last successful send can finish it; the counter starts at
        // the list size before the first bitmap is sent.
        mActivity = activity;
        mTotalCopies = mBitmaps.size();
        printingDialog = new LoadingDialog(activity, R.string.printing);
        printingDialog.show();
        sendReceipt();
    }

    private static void sendReceipt() {
        // The index is taken before the decrement. With 3 bitmaps: the first call gives i = 3 - 3
        // = 0 and the counter 2, the next responses give i = 1 (counter 1) and i = 2 (counter 0),
        // and a later response sends nothing because the counter is 0.
        int i = mBitmaps.size() - mTotalCopies;
        mTotalCopies--;
        LogUtil.e("i=======", "" + i);
        EscCommand esc = new EscCommand();
        // The command resets the printer, centres the output, sets print modes, adds the bitmap as
        // a raster image and ends with a status query.
        esc.addInitializePrinter();
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON,
                EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
        esc.addRastBitImage(mBitmaps.get(i), 500, 0); // 打印图片

        esc.addQueryPrinterStatus();
        Vector<Byte> datas = esc.getCommand();
        // sendEscCommand takes a String, so the command bytes are Base64-encoded first.
        byte[] bytes = GpUtils.ByteTo_byte(datas);
        String sss = Base64.encodeToString(bytes, Base64.DEFAULT);
        int rs;
        try {
            rs = mGpService.sendEscCommand(mPrinterIndex, sss);

            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
            // The dialog is dismissed after each successful send, and the activity finishes only
            // once i is the last index. On failure the counter is already decremented, so a later
            // response moves on to the next bitmap.
            if (r == GpCom.ERROR_CODE.SUCCESS) {
                if (printingDialog != null) {
                    printingDialog.dismiss();
                }
                LogUtil.e("打印成功", "closePrinter");
                if (i == mBitmaps.size() - 1) {//说明所有打印成功
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
            } else {
                if (printingDialog != null) {
                    printingDialog.dismiss();
                }
                ToastUtil.showToastShort(GpCom.getErrorText(r));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询打印机状态
     *
     * @param bitmap
     */
    public static void printReceipt(Bitmap bitmap) {
        // Only queries the status; the answer reaches mBroadcastReceiver under
        // MAIN_QUERY_PRINTER_STATUS and is shown as a toast. A command type other than 0 shows a
        // toast and sends no query.
        try {
            int type = mGpService.getPrinterCommandType(mPrinterIndex);
            if (type == 0) {
                mGpService.queryPrinterStatus(mPrinterIndex, 500, MAIN_QUERY_PRINTER_STATUS);
            } else {
                LogUtil.e("Printer is not receipt mode", "printReceipt");
                ToastUtil.showToastShort(R.string.printer_is_not_receipt);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    private void setLocationService() {
        // Opened for a result so onActivityResult can check the providers again when the user
        // returns.
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from location settings starts discovery and reloads bonded devices only if a
        // provider is now enabled; otherwise a toast reports the failure.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            if (isLocationEnable(this)) {
                ToastUtil.showToastShort(getString(R.string.location_opens_successfully));
                mBluetoothAdapter.startDiscovery();
                getPairedDevices();
            } else {
                ToastUtil.showToastShort(getString(R.string.location_open_failed));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
