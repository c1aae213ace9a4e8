/*
 * Checks the warehouse screens and four statistics screens against the StandIn server, using data
 * created through the app's own Requester calls. One test runs a warehouse through add, reopen,
 * location delete, duplicate-code refusal and delete. The statistics tests share one set of bills
 * from makeBills, which billsMade limits to one run per class because the server started in
 * server() keeps its data across tests. Every expected figure follows from those bills: 10 bought
 * at 6, posted sales of 3 at 20 today and 2 at 15 three days ago, a draft of 1 at 100, and a
 * receipt of 25.
 */
package com.valnevik.yifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.ui.activity.BusinessConditionActivity;
import com.valnevik.yifa.ui.activity.EditProductLocationActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.ui.activity.RemainTableActivity;
import com.valnevik.yifa.ui.activity.RepositoryInfoActivity;
import com.valnevik.yifa.ui.activity.RepositoryManagementActivity;
import com.valnevik.yifa.ui.activity.SaleReportActivity;
import com.valnevik.yifa.ui.activity.StatisticsChartActivity;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Warehouses and their locations; business summary, trader balances, sales report, day chart. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /**
     * Seconds in a day, since bill dates are Unix seconds (see now in makeBills).
     */
    private static final long DAY = 24 * 3600;
    /**
     * Static, so whichever statistics test runs first makes the bills and the rest reuse them.
     */
    private static boolean billsMade;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    public void addsAWarehouseWithTwoLocationsAndDeletesOne() {
        MainActivity main = StandIn.login();
        // Tab 4 of the home pager holds the warehouse entry.
        RepositoryManagementActivity list = open(main, 4, R.id.ciRepository, RepositoryManagementActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.lvContent);
        StandIn.await(() -> lv.getAdapter() != null);
        // The count is taken first because makeBills, run by another test, may already have added
        // a warehouse.
        int before = lv.getAdapter().getCount();

        // The title bar's right icon starts a new-warehouse screen.
        list.findViewById(R.id.titleView).findViewById(R.id.title_view_right).performClick();
        Intent newIntent = shadowOf(list).getNextStartedActivity();
        RepositoryInfoActivity info = Robolectric.buildActivity(RepositoryInfoActivity.class, newIntent).setup().get();
        // The new screen fetches its defaults asynchronously; once the status field has text they
        // have arrived, and the default type can be checked.
        StandIn.await(() -> edit(info, R.id.ciStatus).length() > 0);
        assertEquals("成品仓", edit(info, R.id.ciType).toString());
        // Saving with no name is refused locally with a toast.
        saveButton(info).performClick();
        assertEquals(info.getString(R.string.repositoryinfo_activity_save_name_none), ShadowToast.getTextOfLatestToast());

        ((CustomEditItem) info.findViewById(R.id.ciName)).getEditText().setText("一号仓");
        StandIn.click(info, R.id.ciType);
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_dialog_list);
        // Picks row 3 of the wheel dialog's type list and confirms it, so the type field then
        // shows the fourth type.
        types.performItemClick(null, 3, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.wheel_dialog_ok).performClick();
        assertEquals("辅料仓", edit(info, R.id.ciType).toString());
        addLocation(info, "A-01");
        addLocation(info, "A-02");
        LinearLayout locations = (LinearLayout) info.findViewById(R.id.llAddGoodsContainer);
        // Each added location appears as one child of the container.
        assertEquals(2, locations.getChildCount());
        saveButton(info).performClick();
        StandIn.await(info::isFinishing);
        // Robolectric does not deliver results by itself, so the finished screen's OK is passed to
        // the list, which reloads; waiting for before + 1 rows covers that reload.
        shadowOf(list).receiveResult(newIntent, Activity.RESULT_OK, null);
        StandIn.await(() -> lv.getAdapter().getCount() == before + 1);

        // The new warehouse is expected as the list's last row.
        int pos = lv.getAdapter().getCount() - 1;
        RepositoryListEntity.ValueEntity w = (RepositoryListEntity.ValueEntity) lv.getAdapter().getItem(pos);
        assertEquals("一号仓", w.Name);
        View row = lv.getAdapter().getView(pos, null, lv);
        assertEquals("启用 辅料仓", ((TextView) row.findViewById(R.id.tvStatus)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvType)).getText());
        lv.performItemClick(row, pos, pos);
        Intent openIntent = shadowOf(list).getNextStartedActivity();
        RepositoryInfoActivity saved = Robolectric.buildActivity(RepositoryInfoActivity.class, openIntent).setup().get();
        LinearLayout savedLocations = (LinearLayout) saved.findViewById(R.id.llAddGoodsContainer);
        // The reopened screen loads its locations from the server, so both must arrive before any
        // is used.
        StandIn.await(() -> savedLocations.getChildCount() == 2);
        assertEquals("一号仓 辅料仓", edit(saved, R.id.ciName) + " " + edit(saved, R.id.ciType));

        // Opens the first location, A-01, for editing.
        savedLocations.getChildAt(0).findViewById(R.id.llView).performClick();
        Intent editIntent = shadowOf(saved).getNextStartedActivity();
        EditProductLocationActivity edit = Robolectric.buildActivity(EditProductLocationActivity.class, editIntent).setup().get();
        assertEquals("A-01", edit(edit, R.id.ciSlot).toString());
        edit.findViewById(R.id.deleteItem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_alert_ok).performClick();
        StandIn.await(edit::isFinishing);
        // The edit screen's result intent tells the warehouse screen which location was deleted,
        // leaving one child.
        shadowOf(saved).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(1, savedLocations.getChildCount());

        // A direct Fetch by Id checks the deletion on the server, not only in the screen.
        JSONArray left = call("Fetch", "Warehouse", "Id=" + w.Id, "").getJSONArray("ProductLocationList");
        assertEquals(1, left.size());
        assertEquals("A-02", left.getJSONObject(0).getString("Name"));

        // 另一个仓库用同一编号：服务器拒绝，界面留着
        list.findViewById(R.id.titleView).findViewById(R.id.title_view_right).performClick();
        RepositoryInfoActivity second = Robolectric.buildActivity(RepositoryInfoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        StandIn.await(() -> edit(second, R.id.ciStatus).length() > 0);
        ((CustomEditItem) second.findViewById(R.id.ciName)).getEditText().setText("二号仓");
        ((CustomEditItem) second.findViewById(R.id.ciCode)).getEditText().setText(w.Code);
        // The second warehouse reuses the first one's Code, so the server refuses it; the toast
        // joins the save-failure text with the server's message.
        saveButton(second).performClick();
        StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(second.getString(R.string.save_failure)));
        assertEquals("保存失败仓库编号已存在：" + w.Code, ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());

        // 删除仓库
        saved.findViewById(R.id.deleteItem).performClick();
        // Confirming the dialog deletes the warehouse and finishes the screen; the result passed
        // to the list makes it reload back to the earlier count.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_alert_ok).performClick();
        StandIn.await(saved::isFinishing);
        assertEquals(saved.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        shadowOf(list).receiveResult(openIntent, Activity.RESULT_OK, null);
        StandIn.await(() -> lv.getAdapter().getCount() == before);
    }

    @Test
    public void showsTheBusinessSummaryForADateRange() {
        MainActivity main = StandIn.login();
        // makeBills runs after login because StandIn.call sends the token that login stored.
        makeBills();
        BusinessConditionActivity summary = open(main, 3, R.id.ciBusiness, BusinessConditionActivity.class);
        LinearLayout rows = (LinearLayout) summary.findViewById(R.id.llContent);
        StandIn.await(() -> rows.getChildCount() == 5);
        // The default range is today only: sales 3 × 20 = 60, cost 3 × 6 = 18, gross 60 − 18 = 42,
        // purchase 10 × 6 = 60, receipt 25; the draft sale of 1 × 100 is not counted.
        assertEquals("销售额=60 销售成本=18 销售毛利=42 采购额=60 收款额=25 ", summaryText(rows));

        pickDate(summary, R.id.tvDateStart, -5);
        // Moving the start five days back adds the 2 × 15 = 30 sale from three days ago: sales 90,
        // cost 5 × 6 = 30, gross 60; purchase and receipt are dated today and stay the same.
        StandIn.await(() -> summaryText(rows).startsWith("销售额=90 "));
        assertEquals("销售额=90 销售成本=30 销售毛利=60 采购额=60 收款额=25 ", summaryText(rows));

        // 首页的“经营状况”方块也打开它
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        pager.setCurrentItem(0);
        shadowOf(main.getMainLooper()).idle();
        GridView menu = (GridView) main.findViewById(R.id.gvMenu);
        // Cell 4 of the home grid must start the same summary screen.
        menu.getAdapter().getView(4, null, menu).performClick();
        assertEquals(BusinessConditionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsAndSearchesTraderBalances() {
        MainActivity main = StandIn.login();
        makeBills();
        RemainTableActivity table = open(main, 3, R.id.ciRemain, RemainTableActivity.class);
        ListView lv = (ListView) table.findViewById(R.id.lvContent);
        StandIn.await(() -> lv.getAdapter() != null);
        // contains is used because traders made by other requests to this server may also be
        // listed.
        List<String> rows = balanceRows(lv);
        // Customer A owes 60 − 25 = 35 after the receipt, customer B owes 2 × 15 = 30, and the
        // supplier is owed 10 × 6 = 60; the unposted 1 × 100 sale adds nothing.
        assertTrue(rows.toString(), rows.contains("甲客户 客户 应收：35 应付：0"));
        assertTrue(rows.toString(), rows.contains("乙客户 客户 应收：30 应付：0"));
        assertTrue(rows.toString(), rows.contains("丙供应商 供应商 应收：0 应付：60"));

        table.findViewById(R.id.titleView).findViewById(R.id.title_view_right).performClick();
        // Searches by mnemonic; JKH belongs to customer A only, so one row comes back.
        StandIn.type(table, R.id.search_view_edit, "JKH");
        StandIn.click(table, R.id.search_view_submit);
        ListView found = (ListView) table.findViewById(R.id.search_view_list);
        StandIn.await(() -> found.getAdapter() != null);
        assertEquals("[甲客户 客户 应收：35 应付：0]", balanceRows(found).toString());

        // A term that matches nobody, with a quote inside it, must end in the no-result toast.
        StandIn.type(table, R.id.search_view_edit, "没有这个'人");
        StandIn.click(table, R.id.search_view_submit);
        StandIn.await(() -> table.getString(R.string.nothing_result).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTheSalesReportOfPostedBills() {
        MainActivity main = StandIn.login();
        makeBills();
        SaleReportActivity report = open(main, 3, R.id.ciSale, SaleReportActivity.class);
        ListView lv = (ListView) report.findViewById(R.id.lvContent);
        // Waits until the margin field also has text, not just the list, so all four totals are
        // read after loading.
        StandIn.await(() -> lv.getAdapter() != null && text(report, R.id.tv4).length() > 0);
        // Today: cost 18.0, sales 60.0, gross 42.00, and margin 42 / 60 = 70.00%.
        assertEquals("18.0 60.0 42.00 70.00%", text(report, R.id.tv1) + " " + text(report, R.id.tv2) + " "
                + text(report, R.id.tv3) + " " + text(report, R.id.tv4));
        // Only today's posted sale is listed; the draft is not.
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("统计货品", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("甲客户", ((TextView) row.findViewById(R.id.tvTrader)).getText().toString());
        assertEquals("3个 × 20", ((TextView) row.findViewById(R.id.tvQuantity)).getText().toString());
        assertEquals("60", ((TextView) row.findViewById(R.id.tvTotal)).getText().toString());

        pickDate(report, R.id.tvDateStart, -5);
        // From five days back, the sale of 2 × 15 is added: sales 60 + 30 = 90.0, two rows, and
        // cost 18 + 2 × 6 = 30.0.
        StandIn.await(() -> "90.0".equals(text(report, R.id.tv2)) && lv.getAdapter().getCount() == 2);
        assertEquals("30.0", text(report, R.id.tv1));

        // 没有销售的期间：毛利率不留上一期间的
        pickDate(report, R.id.tvDateEnd, -4);
        // With the end four days ago, the range holds no sale, because the older one is three days
        // back, so sales read 0.0.
        StandIn.await(() -> "0.0".equals(text(report, R.id.tv2)));
        assertEquals("0.00 0.00%", text(report, R.id.tv3) + " " + text(report, R.id.tv4));
    }

    @Test
    public void drawsTheDailySalesBetweenTwoDates() {
        MainActivity main = StandIn.login();
        makeBills();
        StatisticsChartActivity chart = open(main, 3, R.id.ciStatistics, StatisticsChartActivity.class);
        BarChart bars = (BarChart) chart.findViewById(R.id.chart);
        StandIn.await(() -> bars.getData() != null);
        // One bar per day in the range; today alone gives a single entry holding the posted 60.
        List<BarEntry> today = bars.getData().getDataSets().get(0).getEntries();
        assertEquals(1, today.size());
        assertEquals(60f, today.get(0).getY(), 0.001);
        // The bar's x label must be today's date, formatted by DateUtil from its midnight in
        // milliseconds.
        assertEquals(DateUtil.getFormatDate(dayStart(0) * 1000), bars.getXAxis().getFormattedLabel(today.get(0).getX()));

        pickDate(chart, R.id.tvDateStart, -5);
        // Five days back through today is six bars, one per day, including days with no sales.
        StandIn.await(() -> bars.getData().getDataSets().get(0).getEntries().size() == 6);
        List<BarEntry> week = bars.getData().getDataSets().get(0).getEntries();
        // Index 2 is three days ago (2 − 5 = −3) with 30, and index 5 is today with 60.
        assertEquals(30f, week.get(2).getY(), 0.001);
        assertEquals(60f, week.get(5).getY(), 0.001);
        for (int i = 0; i < 6; i++) {
            assertEquals(DateUtil.getFormatDate(dayStart(i - 5) * 1000), bars.getXAxis().getFormattedLabel(week.get(i).getX()));
        }
        // 点最后一根柱子，提示它的日期
        bars.draw(new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888)));
        // Drawing into a bitmap first lays out the bars; a touch-up at 90% of the width and half
        // the height then lands on the last bar, today's.
        bars.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bars.getWidth() * 0.9f, bars.getHeight() / 2f, 0));
        assertEquals(DateUtil.getFormatDate(dayStart(0) * 1000), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The data the statistics read, made through the app's own calls: a purchase, three sales (one a
     * draft) and a receipt against the first sale, all from one warehouse.
     */
    private static void makeBills() {
        // Later calls return at once, since the server keeps the bills made by the first call.
        if (billsMade) {
            return;
        }
        // Flag 1 for both customers and 2 for the supplier, sent as the bracketed Param.
        JSONObject customerA = trader(1, "甲客户", "JKH");
        JSONObject customerB = trader(1, "乙客户", "YKH");
        JSONObject supplier = trader(2, "丙供应商", "BGYS");
        // Create answers a blank record, which is filled in and sent back gzipped through Save, as
        // the app does.
        JSONObject warehouse = call("Create", "Warehouse", "", "");
        warehouse.put("Name", "统计仓");
        // Every bill line needs this warehouse Id.
        long warehouseId = call("Save", "Warehouse", ZipUtil.gzip(warehouse.toJSONString()), "").getLongValue("Id");
        JSONObject product = call("Create", "Product", "", "");
        product.put("Name", "统计货品");
        JSONObject unit = new JSONObject();
        unit.put("Name", "个");
        unit.put("Factor", 1);
        unit.put("BasicFactor", 1);
        unit.put("IsBasic", true);
        // A single basic unit with factor 1, so quantities and prices need no conversion.
        product.getJSONArray("ProductUnitList").add(unit);
        // SaveLoad answers the stored product, whose unit now carries the server's Id.
        product = call("SaveLoad", "Product", ZipUtil.gzip(product.toJSONString()), "");
        long productId = product.getLongValue("Id");
        long unitId = product.getJSONArray("ProductUnitList").getJSONObject(0).getLongValue("Id");
        long now = System.currentTimeMillis() / 1000;

        // Action [3] posts a bill; the last sale passes null, so it is saved as a draft and never
        // posted.
        bill("PurchaseEnterBill", supplier, warehouseId, productId, unitId, 10, 6, now, "[3]");
        JSONObject sale = bill("SalesOutBill", customerA, warehouseId, productId, unitId, 3, 20, now, "[3]");
        bill("SalesOutBill", customerB, warehouseId, productId, unitId, 2, 15, now - 3 * DAY, "[3]");
        bill("SalesOutBill", customerA, warehouseId, productId, unitId, 1, 100, now, null);

        // 收款单：像开单后收款那样，引用第一张销售单
        JSONObject money = call("Create", "MoneyBill", "", "[401]");
        money.put("BillDate", now);
        money.put("TraderId", customerA.getLongValue("Id"));
        money.put("TraderName", customerA.getString("Name"));
        money.put("AccSubjectId", 1);
        money.put("AccSubjectName", "现金");
        money.put("Amount", 25);
        JSONObject item = new JSONObject();
        item.put("Amount", 25);
        item.put("BillId", money.getLongValue("Id"));
        // The reference fields tie the receipt item to the first sale, with amount 60 being that
        // sale's 3 × 20.
        item.put("ReferenceBillId", sale.getLongValue("Id"));
        item.put("ReferenceBillTypeId", 202);
        item.put("ReferenceBillAmount", 60);
        money.put("MoneyBillItemList", new JSONArray());
        money.getJSONArray("MoneyBillItemList").add(item);
        money = call("Save", "MoneyBill", ZipUtil.gzip(money.toJSONString()), "[401]");
        // The receipt is posted with [1], not the [3] the bills use.
        call("Execute", "MoneyBill", ZipUtil.gzip(money.toJSONString()), "[1]");
        // Set only after every call has succeeded; a failed assert throws first and leaves it
        // false.
        billsMade = true;
    }

    private static JSONObject trader(int flag, String name, String mnemonic) {
        // The flag goes as Param to both Create and SaveLoad; SaveLoad answers the stored trader
        // with its Id.
        JSONObject t = call("Create", "Trader", "", "[" + flag + "]");
        t.put("Name", name);
        t.put("Mnemonic", mnemonic);
        return call("SaveLoad", "Trader", ZipUtil.gzip(t.toJSONString()), "[" + flag + "]");
    }

    /** Creates, saves and (unless action is null) posts a bill with one line of quantity × price; answers the saved bill. */
    private static JSONObject bill(String type, JSONObject trader, long warehouseId, long productId, long unitId,
                                   double quantity, double price, long date, String action) {
        JSONObject b = call("Create", type, "", "");
        b.put("TraderId", trader.getLongValue("Id"));
        b.put("TraderName", trader.getString("Name"));
        b.put("WarehouseId", warehouseId);
        b.put("BillDate", date);
        // Header totals and the line total are all quantity × price, so 3 × 20 gives 60.
        b.put("TotalAmount", quantity * price);
        b.put("Amount", quantity * price);
        JSONObject item = new JSONObject();
        item.put("ProductId", productId);
        item.put("WarehouseId", warehouseId);
        item.put("UnitId", unitId);
        item.put("BasicUnitId", unitId);
        item.put("Quantity", quantity);
        item.put("BasicQuantity", quantity);
        item.put("UnitPrice", price);
        item.put("ActualPrice", price);
        item.put("BasicUnitPrice", price);
        item.put("TotalPrice", quantity * price);
        item.put("SalesType", 1);
        // The item list key is built from the type, for example SalesOutBillItemList.
        b.put(type + "ItemList", new JSONArray());
        b.getJSONArray(type + "ItemList").add(item);
        // The saved bill is the one posted and returned, so it carries the Id the receipt refers
        // to.
        b = call("Save", type, ZipUtil.gzip(b.toJSONString()), "");
        if (action != null) {
            call("Execute", type, ZipUtil.gzip(b.toJSONString()), action);
        }
        return b;
    }

    /** One request through StandIn.call; returns the record in the answer's Value, or in its Tag where Value holds none. */
    private static JSONObject call(String method, String type, String body, String param) {
        JSONObject answer = StandIn.call(method, type, body, param);
        // Records come back in Value for some calls and in Tag for others; when Value is not an
        // object, Tag is cast, so a non-object Tag throws ClassCastException.
        return (JSONObject) (answer.get("Value") instanceof JSONObject ? answer.get("Value") : answer.get("Tag"));
    }

    /** Shows a home tab, taps one of its entries and starts the screen it opens. */
    private static <T extends Activity> T open(MainActivity main, int tab, int entry, Class<T> screen) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        pager.setCurrentItem(tab);
        // Idling lets the chosen page build its views before the entry is clicked.
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, entry);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Taps a date field and picks the day `days` from today in the date dialog. */
    private static void pickDate(Activity activity, int field, int days) {
        StandIn.click(activity, field);
        Calendar c = Calendar.getInstance();
        // Negative days go back in time, and Calendar handles month boundaries: -5 is five days
        // before today.
        c.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Confirming runs the screen's date listener, which the callers' awaits then see as
        // reloaded figures.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void addLocation(RepositoryInfoActivity info, String name) {
        StandIn.click(info, R.id.tvAdd);
        Intent intent = shadowOf(info).getNextStartedActivity();
        EditProductLocationActivity edit = Robolectric.buildActivity(EditProductLocationActivity.class, intent).setup().get();
        ((CustomEditItem) edit.findViewById(R.id.ciSlot)).getEditText().setText(name);
        saveButton(edit).performClick();
        // Saving a location finishes its screen at once without a request, so no await is needed;
        // the result intent carries the location back.
        assertTrue(edit.isFinishing());
        shadowOf(info).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    private static View saveButton(Activity activity) {
        // The text button on the right of the title bar, not the right icon used to add.
        return activity.findViewById(R.id.titleView).findViewById(R.id.title_view_right_text);
    }

    private static CharSequence edit(Activity activity, int item) {
        return ((CustomEditItem) activity.findViewById(item)).getEditText().getText();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String summaryText(LinearLayout rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            CustomEditItem ci = (CustomEditItem) rows.getChildAt(i);
            // Each row becomes name=value plus a space, which is why the expected strings end with
            // a space.
            sb.append(((TextView) ci.findViewById(R.id.edit_item_name)).getText()).append('=').append(ci.getEditText().getText()).append(' ');
        }
        return sb.toString();
    }

    private static List<String> balanceRows(ListView lv) {
        List<String> out = new ArrayList<>();
        Adapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            ViewGroup row = (ViewGroup) a.getView(i, null, lv);
            // Name, type, receivable and payable texts, joined by spaces in the form the asserts
            // compare.
            out.add(((TextView) row.findViewById(R.id.tvName)).getText() + " " + ((TextView) row.findViewById(R.id.tvType)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tvReceivable)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvPayable)).getText());
        }
        return out;
    }

    /**
     * Local midnight of the day `days` from today, in seconds; callers multiply by 1000 before
     * formatting.
     */
    private static long dayStart(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }
}
