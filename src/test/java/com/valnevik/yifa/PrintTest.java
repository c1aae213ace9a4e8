/*
 * Drives printing of a saved sales order under Robolectric, with shadows for PDF rendering, and
 * checks the bytes each printer path sends as well as the printer settings screens. Before each
 * test, a customer and a one-line order (2 × 10 = 20) are created, saved and executed once through
 * the server calls the app makes; orderId keeps the order for openOrder. Tests choose a printer
 * path with preference switches, open the order, tap print, and pick a format in the wheel dialog.
 * They then wait on what the fake printer, Bluetooth socket, GpPrintService or PrinterManager
 * received. image() and ink() parse ESC * 39 bands to tell whether a page image with dots was
 * sent.
 */
package com.valnevik.yifa;

import static com.valnevik.yifa.StandIn.call;
import static com.valnevik.yifa.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.device.PrinterManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.service.GpPrintService;
import com.valnevik.yifa.ui.activity.BluetoothPrintingActivity;
import com.valnevik.yifa.ui.activity.EditOrderActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.ui.activity.MainPrintSettingsActivity;
import com.valnevik.yifa.ui.activity.PcPrintSettingActivity;
import com.valnevik.yifa.ui.activity.PdaPrintSettingsActivity;
import com.valnevik.yifa.ui.activity.PrintSettingActivity;
import com.valnevik.yifa.ui.activity.PrintTestActivity;
import com.valnevik.yifa.ui.activity.SettingsActivity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintBillService;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import printer.WifiPrinter;

/**
 * Printing a saved sales order from its screen on each kind of printer, and
 * the printer settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPdfRenderer.ShadowFile.class})
public class PrintTest {

    // Logged-in main screen, replaced before each test; only the settings test pages through it.
    private MainActivity main;
    // Id of the order saved in the per-test setup; openOrder passes it as an int extra.
    private long orderId;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is not kept here; printers and screens reach the server through settings made
        // by login.
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void logInAndSaveAnOrder() {
        DataSaver.setCurrentPrinter(null); // the app keeps the chosen PC printer for as long as it runs
        main = StandIn.login();
        // Creates a blank customer with argument [1], names it, and saves it, so the order has a
        // real trader id.
        JSONObject trader = call("Create", "Trader", "", "[1]").getJSONObject("Value");
        trader.put("Name", "Acme Trading");
        trader = call("SaveLoad", "Trader", ZipUtil.gzip(JSON.toJSONString(trader)), "").getJSONObject("Value");
        JSONObject bill = call("Create", "SalesOutBill", "", "").getJSONObject("Value");
        bill.put("TraderId", trader.getLongValue("Id"));
        bill.put("TraderName", "Acme Trading");
        // One line: 2 × 10 = 20, matching the bill Amount of 20.
        JSONObject item = call("Create", "SalesOutBillItem", "", "").getJSONObject("Value");
        item.put("ProductName", "Blue Cup");
        item.put("Quantity", 2);
        item.put("UnitPrice", 10);
        item.put("ActualPrice", 10);
        item.put("TotalPrice", 20);
        bill.put("SalesOutBillItemList", Collections.singletonList(item));
        bill.put("Amount", 20);
        // The saved copy carries the id; Execute with [1] then acts on that saved copy.
        bill = call("Save", "SalesOutBill", ZipUtil.gzip(JSON.toJSONString(bill)), "").getJSONObject("Value");
        call("Execute", "SalesOutBill", ZipUtil.gzip(JSON.toJSONString(bill)), "[1]");
        orderId = bill.getLongValue("Id");
    }

    /** The server's PDF of the bill goes to the Wi-Fi printer at printIp:9100, scaled as set. */
    @Test
    public void printsOnTheWifiPrinter() throws Exception {
        // Turns on Wi-Fi printing only. printIp points at the local printer on port 9100, and
        // wScale 0.5 halves the band width.
        only("WIFIPrinter");
        PreferencesUtil.putString("printIp", "127.0.0.1");
        PreferencesUtil.putFloat("wScale", 0.5f);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (WifiPrinter printer = new WifiPrinter(9100)) {
            tapPrint(openOrder(), "销售单标准格式");
            // Polls until the printer's bytes hold at least one image band.
            StandIn.await(() -> image(printer.received()) >= 0);
            byte[] got = printer.received();
            int at = image(got);
            // ESC * 39 nL nH: one band of the page, 595 pt x 180/72 dpi x 0.5 = 744 dots wide
            assertEquals(744, (got[at + 3] & 0xFF) + 256 * (got[at + 4] & 0xFF));
            assertTrue("the bill's text is inked", ink(got) > 200);
            // The page the app printed from is kept Base64-encoded in PrintPageUtil.printString;
            // PDFBox extracts its text to prove that the order line is on it.
            String pdf = ReflectionHelpers.getStaticField(com.valnevik.yifa.util.PrintPageUtil.class, "printString");
            try (PDDocument doc = PDDocument.load(Base64.getDecoder().decode(pdf))) {
                assertTrue("the product line is printed", new PDFTextStripper().getText(doc).contains("Blue Cup"));
            }
            Dialog connecting = ShadowDialog.getLatestDialog();
            StandIn.await(() -> !connecting.isShowing()); // the print thread has closed the link
        }
    }

    /** A wrong printer address is refused: the connection fails, the user is told, nothing is printed. */
    @Test
    public void refusesAWrongPrinterAddress() throws Exception {
        only("WIFIPrinter");
        // The printer still listens on 9100, but the app is pointed at 127.0.0.2.
        PreferencesUtil.putString("printIp", "127.0.0.2");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (WifiPrinter printer = new WifiPrinter(9100)) {
            tapPrint(openOrder(), "销售单标准格式");
            // Waits for the progress dialog to switch to a message starting with the
            // connection-failure text.
            StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("连接打印机失败"));
            Dialog connecting = ShadowDialog.getLatestDialog();
            StandIn.await(() -> !connecting.isShowing());
            // No bytes reached the printer.
            assertEquals(0, printer.received().length);
        }
    }

    /** The server's bitmaps are printed on the PDA's own printer, scaled to its 384-dot page. */
    @Test
    public void printsOnThePdaPrinter() {
        // The I9000S flag is set before the PDA path is chosen; PRINTED is cleared so the check
        // below sees only this print.
        PreferencesUtil.putBoolean("I9000S", true);
        only("PDAPrinter");
        PrinterManager.PRINTED.clear();
        tapPrint(openOrder(), "销售单小票格式");
        StandIn.await(() -> !PrinterManager.PRINTED.isEmpty());
        // The first bitmap handed to PrinterManager is 384 dots wide.
        assertEquals(384, PrinterManager.PRINTED.get(0).getWidth());
    }

    /**
     * With two printers on, the title bar's popup offers just those; the server prints on a PC
     * printer by name, refuses a name it does not have, and after a success the PC option does not print again.
     */
    @Test
    public void choosesAPcPrinterFromThePopupAndPrintsByName() {
        // PC printing stays on until it is turned off, as the settings screen shows it
        PreferencesUtil.putBoolean("WIFIPrinter", true);
        // A name the server does not know: the first print attempt must end in the not-found
        // toast.
        PreferencesUtil.putString("printer_name", "No Such Printer");
        EditOrderActivity order = openOrder();
        // Only Wi-Fi and PC are on, so Wi-Fi is visible while Bluetooth and print task are hidden.
        View popup = popup(order);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.tvWifiPrint).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.tvBluetoothPrint).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.tvPrintTask).getVisibility());
        assertTrue(popup.findViewById(R.id.tvPcPrint).performClick());
        pickFormat("销售单标准格式");
        StandIn.await(() -> "找不到打印机：No Such Printer".equals(ShadowToast.getTextOfLatestToast()));

        // With a name the server has, printing succeeds, and the list query shows the order
        // printed once.
        PreferencesUtil.putString("printer_name", "前台打印机");
        assertTrue(popup(order).findViewById(R.id.tvPcPrint).performClick());
        pickFormat("销售单标准格式");
        StandIn.await(() -> "已发送到打印机：前台打印机".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray rows = call("FetchList", "SalesOutBillInfoList", "Id = " + orderId, "").getJSONArray("Value");
        assertEquals(1, rows.getJSONObject(0).getIntValue("PrintedCount"));

        // After the success, the PC option in a freshly opened popup still takes the click but
        // ends up disabled.
        View third = popup(order).findViewById(R.id.tvPcPrint);
        assertTrue(third.performClick());
        assertFalse(third.isEnabled());
    }

    /** A print task goes to the server for its print queue. */
    @Test
    public void sendsAPrintTask() {
        // The print task path only sends the request; success is seen through its toast.
        only("PrintTask");
        tapPrint(openOrder(), "销售单标准格式");
        StandIn.await(() -> "打印任务已发送".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** BluetoothPrintingActivity connects a paired printer through the Gprinter service and prints the bitmaps. */
    @Test
    public void printsOverBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // Registers the built service's binder, so the app's bindService to GpPrintService gets
        // this instance and RECEIVED collects what it prints.
        GpPrintService service = Robolectric.buildService(GpPrintService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpPrintService.class), service.onBind(null));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Gprinter GP-58");
        // One bonded device, so the paired list has a single row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        GpPrintService.RECEIVED.clear();
        only("BluetoothPrinter");

        EditOrderActivity order = openOrder();
        // The print action closes the order screen and starts BluetoothPrintingActivity with the
        // Intent that is read next.
        StandIn.click(order, R.id.title_view_right_text);
        assertTrue(order.isFinishing());
        BluetoothPrintingActivity bt = Robolectric.buildActivity(BluetoothPrintingActivity.class,
                shadowOf(order).getNextStartedActivity()).setup().get();
        StandIn.await(() -> true);
        ListView paired = bt.findViewById(R.id.lvPaired);
        assertEquals(1, paired.getCount());
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        pickFormat("销售单小票格式");
        StandIn.await(() -> !GpPrintService.RECEIVED.isEmpty());
        // More than 100 bytes shows that a real page went out, not just a handshake.
        assertTrue(GpPrintService.RECEIVED.get(0).length > 100);
        assertTrue(bt.isFinishing());
    }

    /** On a paired DS-1920 the server's PDF goes over Bluetooth through SmartPrint, its address kept. */
    @Test
    public void printsThePdfOverBluetoothOnADs1920() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setName("DS-1920");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // The socket the app will write to; the reader thread copies everything from the shadow's
        // sink into received.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = shadowOf(socket).getOutputStreamSink().read(buf)) > 0; ) {
                    // Locked because await reads received on another thread while this thread
                    // appends to it.
                    synchronized (received) {
                        received.write(buf, 0, n);
                    }
                }
            } catch (java.io.IOException ignored) {
                // the app closed the link
            }
        });
        // Daemon thread, so a blocked read cannot keep the JVM alive after the test.
        reader.setDaemon(true);
        reader.start();
        only("BluetoothPrinter");
        EditOrderActivity order = openOrder();
        StandIn.click(order, R.id.title_view_right_text);
        BluetoothPrintingActivity bt = next(order, BluetoothPrintingActivity.class);
        ListView paired = bt.findViewById(R.id.lvPaired);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        // Picking the device stores its address under BluetoothAddress before any format is
        // chosen.
        assertEquals("00:11:22:33:44:77", PreferencesUtil.getString("BluetoothAddress"));
        pickFormat("销售单标准格式");
        StandIn.await(() -> {
            synchronized (received) {
                // The copy is taken under the same lock as the writer's appends, so ink() reads a
                // consistent snapshot.
                return ink(received.toByteArray()) > 200;
            }
        });
        Dialog printing = ShadowDialog.getLatestDialog();
        StandIn.await(() -> !printing.isShowing()); // the print thread has closed the link
    }

    /** A printer found by discovery is listed as unpaired; its pairing request gets the PIN 0000 only once the user picks it. */
    @Test
    public void findsAndPairsABluetoothPrinter() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothPrintingActivity bt = Robolectric.buildActivity(BluetoothPrintingActivity.class,
                new Intent().putExtra("PRINT_INFO_TYPE", 1)).setup().get();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("Printer 001");
        // Marked unbonded, so the discovery broadcast puts it in the unpaired list.
        shadowOf(found).setBondState(BluetoothDevice.BOND_NONE);
        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        ListView unpaired = bt.findViewById(R.id.lvUnpaired);
        assertEquals(1, unpaired.getCount());

        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        // A pairing request for a device the user has not picked is left unanswered.
        assertNull(shadowOf(found).getPairingConfirmation());
        unpaired.performItemClick(unpaired.getAdapter().getView(0, null, unpaired), 0, 0);
        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the row is picked, the next pairing request is answered with PIN 0000 and
        // confirmed.
        assertEquals("0000", new String(shadowOf(found).getPin()));
        assertTrue(shadowOf(found).getPairingConfirmation());
    }

    /** With no printer set up, a sales order prints on the PC printer and asks which one to use. */
    @Test
    public void opensTheSettingsWhenNoPrinterIsSetUp() {
        // No switch is changed, and DataSaver has no current printer (reset before each test), so
        // printing goes the PC way and opens its settings.
        EditOrderActivity order = openOrder();
        tapPrint(order, "销售单标准格式");
        Intent next = shadowOf(order).getNextStartedActivity();
        assertEquals(PcPrintSettingActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Settings -> printers: the switches, the Wi-Fi printer and the PC printer are saved and read back. */
    @Test
    public void savesAndReadsBackThePrinterSettings() {
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Settings are on main tab 4.
        pager.setCurrentItem(4);
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, R.id.ciSettings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        StandIn.click(settings, R.id.ciPrint);
        MainPrintSettingsActivity printers = next(settings, MainPrintSettingsActivity.class);

        // PC printing is on by default; turning it off with nothing else on is refused
        printers.findViewById(R.id.switchViewPC).performClick();
        StandIn.click(printers, R.id.title_view_left);
        // The app refuses to leave with no printer type on: a toast is shown and the screen stays
        // open.
        assertEquals(printers.getString(R.string.select_at_least_one_printing_method), ShadowToast.getTextOfLatestToast());
        assertFalse(printers.isFinishing());
        // With Wi-Fi on, both switches are saved: Wi-Fi on and PC off.
        printers.findViewById(R.id.switchViewWIFI).performClick();
        assertTrue(PreferencesUtil.getBoolean("WIFIPrinter"));
        assertFalse(PreferencesUtil.getBoolean("PCPrinter"));

        StandIn.click(printers, R.id.ciWiFiPrint);
        PrintSettingActivity wifi = next(printers, PrintSettingActivity.class);
        ((CustomEditItem) wifi.findViewById(R.id.ciIp)).getEditText().setText(" 192.168.1.50 ");
        ((CustomEditItem) wifi.findViewById(R.id.ciXScale)).getEditText().setText("0.8");
        // The switch on this screen is saved as rotatePage, checked true below.
        wifi.findViewById(R.id.switchView).performClick();
        StandIn.click(wifi, R.id.title_view_right_text);
        assertTrue(wifi.isFinishing());
        // A fresh screen reads back the saved values.
        PrintSettingActivity again = Robolectric.buildActivity(PrintSettingActivity.class).setup().get();
        assertEquals("192.168.1.50", ((CustomEditItem) again.findViewById(R.id.ciIp)).getEditText().getText().toString());
        assertEquals("0.8", ((CustomEditItem) again.findViewById(R.id.ciXScale)).getEditText().getText().toString());
        assertTrue(PreferencesUtil.getBoolean("rotatePage"));

        StandIn.click(printers, R.id.ciPCPrint);
        PcPrintSettingActivity pc = next(printers, PcPrintSettingActivity.class);
        RecyclerView list = pc.findViewById(R.id.printerContent);
        // The server lists two PC printers; picking the second saves its name alone.
        StandIn.await(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        StandIn.click(pc, R.id.title_view_right_text);
        assertEquals("仓库打印机", PreferencesUtil.getString("printer_name"));
        PcPrintSettingActivity pcAgain = Robolectric.buildActivity(PcPrintSettingActivity.class).setup().get();
        RecyclerView listAgain = pcAgain.findViewById(R.id.printerContent);
        StandIn.await(() -> listAgain.getChildCount() == 2);
        // The reopened screen keeps the saved pick; picking the first as well saves both names in
        // list order, comma-joined.
        listAgain.getChildAt(0).performClick();
        StandIn.click(pcAgain, R.id.title_view_right_text);
        assertEquals("前台打印机,仓库打印机", PreferencesUtil.getString("printer_name"));
    }

    /** The PDA printer's grey level and speed are checked and saved, and its test slip prints. */
    @Test
    public void setsUpThePdaPrinter() {
        PdaPrintSettingsActivity pda = Robolectric.buildActivity(PdaPrintSettingsActivity.class).setup().get();
        ((CustomEditItem) pda.findViewById(R.id.ciSetGrayLevel)).getEditText().setText("7");
        StandIn.click(pda, R.id.title_view_right_text);
        assertEquals(pda.getString(R.string.pda_print_black_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(pda.isFinishing());
        ((CustomEditItem) pda.findViewById(R.id.ciSetGrayLevel)).getEditText().setText("3");
        StandIn.click(pda, R.id.title_view_right_text);
        assertTrue(pda.isFinishing());
        assertEquals(3, PreferencesUtil.getInt("打印灰度", 0));

        PdaPrintSettingsActivity again = Robolectric.buildActivity(PdaPrintSettingsActivity.class).setup().get();
        assertEquals("3", ((CustomEditItem) again.findViewById(R.id.ciSetGrayLevel)).getEditText().getText().toString());
        PrinterManager.PRINTED.clear();
        StandIn.click(again, R.id.btnPreview);
        // The preview starts PrintBillService; the test runs its handler directly and checks the
        // 384-dot page and the saved grey level 3.
        Intent work = shadowOf(again).getNextStartedService();
        assertEquals(PrintBillService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildIntentService(PrintBillService.class, work).create().handleIntent();
        assertEquals(384, PrinterManager.PRINTED.get(0).getWidth());
        assertEquals(3, PrinterManager.grayLevel);
    }

    /** The developer's test screen (nothing starts it) connects to ip:port and prints a PDF file. */
    @Test
    public void printTestScreenPrintsAPdf() throws Exception {
        // Execute with [8,3] returns the bill's PDF as Base64 in PhonePrintFile; it is written to
        // the cache directory for the screen to read.
        String pdf = call("Execute", "SalesOutBill", ZipUtil.gzip("{\"Id\":" + orderId + "}"), "[8,3]")
                .getJSONObject("Value").getString("PhonePrintFile");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bill.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.getDecoder().decode(pdf));
        }
        // Port 0 lets the printer take a free port, which is typed in as ip:port.
        try (WifiPrinter printer = new WifiPrinter(0)) {
            PrintTestActivity screen = Robolectric.buildActivity(PrintTestActivity.class).setup().get();
            StandIn.type(screen, R.id.etIpPort, "127.0.0.1:" + printer.getPort());
            StandIn.click(screen, R.id.btnConnect);
            // Each poll advances the looper by 100 ms and asks for the status, until the toast
            // shows status 2.
            StandIn.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                StandIn.click(screen, R.id.btnStatus);
                return "状态为:2".equals(ShadowToast.getTextOfLatestToast());
            });
            StandIn.type(screen, R.id.etPdf, file.getAbsolutePath());
            StandIn.click(screen, R.id.btnPrint);
            StandIn.await(() -> "打印请求发送完成".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(image(printer.received()) >= 0);
            assertTrue(ink(printer.received()) > 200);
            StandIn.click(screen, R.id.btnDisconnect);
            // Disconnecting clears the stored connection status to null.
            assertNull(com.valnevik.yifa.util.PrintUtil.getWifiConnectStatus());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the saved order as the order list does for an audited order. */
    private EditOrderActivity openOrder() {
        // Type 2 marks an audited order; the int cast matches the extra type the order list
        // passes.
        Intent intent = new Intent(main, EditOrderActivity.class).putExtra("orderId", (int) orderId).putExtra("type", 2);
        EditOrderActivity a = Robolectric.buildActivity(EditOrderActivity.class, intent).setup().get();
        // The order has loaded once the private orderInfo field is set.
        StandIn.await(() -> ReflectionHelpers.getField(a, "orderInfo") != null);
        return a;
    }

    /** Turns one printer on and PC printing (on unless turned off) off. */
    private static void only(String printer) {
        // PC printing is on unless turned off, so it is switched off first; the named printer is
        // then the only one this helper turns on.
        PreferencesUtil.putBoolean("PCPrinter", false);
        PreferencesUtil.putBoolean(printer, true);
    }

    /** Taps the title bar's print icon and answers the popup of printers it opens. */
    private View popup(Activity order) {
        StandIn.click(order, R.id.title_view_right);
        // The print icon opens a popup; the latest one must be showing, and its content view is
        // returned for the option checks.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        return w.getContentView();
    }

    /** Taps the print action in the title bar and picks the print format. */
    private void tapPrint(Activity order, String format) {
        StandIn.click(order, R.id.title_view_right_text);
        pickFormat(format);
    }

    private void pickFormat(String format) {
        // Waits for a showing dialog that holds the format wheel list.
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.wheel_dialog_list) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.wheel_dialog_list);
        // Clicks every row equal to the wanted format; the OK button must then take the click.
        for (int i = 0; i < list.getCount(); i++) {
            if (format.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(d.findViewById(R.id.wheel_dialog_ok).performClick());
    }

    /** Offset of the first ESC * 39 image band in the printer's bytes, or -1. */
    private static int image(byte[] b) {
        // i + 4 < length ensures that nL and nH can be read after the three command bytes.
        for (int i = 0; i + 4 < b.length; i++) {
            if (b[i] == 0x1B && b[i + 1] == 0x2A && b[i + 2] == 0x27) {
                return i;
            }
        }
        return -1;
    }

    /** Dot bytes set in the image bands. */
    private static int ink(byte[] b) {
        int n = 0;
        for (int i = 0; i + 4 < b.length; i++) {
            if (b[i] == 0x1B && b[i + 1] == 0x2A && b[i + 2] == 0x27) {
                int width = (b[i + 3] & 0xFF) + 256 * (b[i + 4] & 0xFF);
                // After the 5-byte header, each column of the band takes 3 bytes, so a band 744
                // wide spans 2232 data bytes; the scan stops early at the end of the buffer.
                for (int k = i + 5; k < i + 5 + width * 3 && k < b.length; k++) {
                    // Counts non-zero bytes, that is bytes with at least one dot set, over every
                    // band found.
                    if (b[k] != 0) {
                        n++;
                    }
                }
            }
        }
        return n;
    }
}
