/*
 * Drives the app's inventory screens under Robolectric against one server and checks the stock
 * figures after each kind of bill. The tests depend on one another: a_ creates the stock through a
 * purchase-in, and each later test expects totals that only hold after the earlier ones, so
 * reordering, skipping or inserting a test changes the expected numbers. start() logs in for every
 * test and creates the base warehouses, supplier and two products only when they are absent. The
 * helpers menu, wheel, clickRow, rows, stock and search work the screens the way a user would.
 * call sends create, save and execute requests straight to the server, which i_ uses for sales,
 * other-in and transfer bills. The static main field ties every helper to the main screen of the
 * latest login.
 */
package com.valnevik.yifa;

import static com.valnevik.yifa.StandIn.call;
import static com.valnevik.yifa.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stock query and search, purchase-in, other in/out, stocktaking, transfers.
 * The tests share one server and run in name order, each starting from the stock the previous one left.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StockTest {

    /**
     * The main screen of the most recent login. start() replaces it in every test, k_ replaces it
     * with the session of the user logged in there, and menu and clickRow idle its looper.
     */
    private static MainActivity main;

    /**
     * Runs once for the whole class, so from the second test on start() finds the warehouses
     * already present and only logs in.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Runs once, after the last test.
     */
    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in and makes the base data as the app's own screens send it (once per server). */
    private static void start() {
        // Logging in again in every test resets main, so a test that follows k_ does not keep that
        // test's restricted user.
        main = StandIn.login();
        // The stringified warehouse list is searched for '南仓'. When it is found, the rest of the
        // base data is taken to exist as well, because all of it is made together below.
        if (call("FetchList", "WarehouseInfoList", "", "").get("Value").toString().contains("南仓")) {
            return;
        }
        // Made in this order. The expected figures in the tests treat '南仓' as the first warehouse
        // in every picker and '北仓' as the second.
        make("Warehouse", "Save", "{Name:'南仓'}");
        make("Warehouse", "Save", "{Name:'北仓'}");
        // This is the only trader made, so row 0 of the supplier chooser in a_, f_ and j_ is this
        // one, as a_ checks by name.
        make("Trader", "Save", "{Name:'顺达供应',Mnemonic:'sdgy',Flag:2}");
        // scan() types this barcode, so scanning must open a 蓝墨水 line. Each product has a single
        // basic, default unit with factor 1, so quantities in 瓶 and 支 equal basic quantities.
        make("Product", "SaveLoad", "{Name:'蓝墨水',Mnemonic:'lms',Status:2,ProductBarcodeList:[{Barcode:'6901234567892'}],"
                + "ProductUnitList:[{Name:'瓶',Factor:1,BasicFactor:1,IsBasic:true,IsDefault:true}]}");
        // c_ reads this Price1 of 1.5 back as ￥3 for a transfer line of 2 at price level 1.
        make("Product", "SaveLoad", "{Name:'红笔',Mnemonic:'hb',Status:2,Price1:1.5,"
                + "ProductUnitList:[{Name:'支',Factor:1,BasicFactor:1,IsBasic:true,IsDefault:true}]}");
    }

    /** Create, fill, Save: as the base-data screens do. */
    private static void make(String type, String save, String fields) {
        // Create returns a template record under Value. The parsed fields overwrite its matching
        // keys; fastjson accepts the single-quoted literal with unquoted keys used here. The
        // merged record is then gzipped and sent with the given save action: Save for warehouses
        // and traders, SaveLoad for products.
        JSONObject rec = call("Create", type, "", "").getJSONObject("Value");
        rec.putAll(JSON.parseObject(fields));
        call(save, type, ZipUtil.gzip(rec.toJSONString()), "");
    }

    /** Opens a menu of the inventory tab. */
    private static <T extends Activity> T menu(int id, Class<T> cls) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        // After switching to page index 2, work posted on the main looper is run so the page is
        // settled before its menu item is clicked.
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, id);
        return next(main, cls);
    }

    /** Picks a row of the latest wheel dialog and confirms. */
    private static void wheel(int position) {
        // Relies on the picker opened by the preceding click being the latest dialog. position is
        // an index inside that picker, and its meaning differs per screen: search puts all
        // warehouses at 0, while the transfer pickers start with a real warehouse.
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.wheel_dialog_list);
        // Selects by position with no row view, then applies the choice with the dialog's OK
        // button.
        lv.performItemClick(null, position, position);
        d.findViewById(R.id.wheel_dialog_ok).performClick();
    }

    /**
     * Idles the main looper first, so a list filled by an answer that has just arrived is current.
     * It then clicks with a row view built by the adapter at that position.
     */
    private static void clickRow(AdapterView<?> list, int position) {
        shadowOf(main.getMainLooper()).idle();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // The null check sits in the loop condition, so a list with no adapter yields an empty
        // string instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Each row becomes its name, a space, its quantity text and a newline. After a_, for
            // example, the result is '红笔 库存：5支\n蓝墨水 库存：3瓶\n'. The tests compare the whole string,
            // so row order matters as much as the figures.
            sb.append(((TextView) v.findViewById(R.id.tvName)).getText()).append(' ')
                    .append(((TextView) v.findViewById(R.id.tvQuantity)).getText()).append('\n');
        }
        return sb.toString();
    }

    /** The stock summary as the stock query shows it. */
    private static String stock() {
        // Opens a fresh stock query on each call, so the figures reflect the server at that
        // moment.
        Activity query = menu(R.id.ciSearch, com.valnevik.yifa.ui.activity.InventoryQueryActivity.class);
        ListView list = query.findViewById(R.id.lvContent);
        // Waits only for the adapter to be set, so an empty result returns an empty string rather
        // than timing out.
        StandIn.await(() -> list.getAdapter() != null);
        return rows(list);
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void a_purchaseInAddsToStock() {
        // Every test begins with this call; on the first run it also creates the base data.
        start();
        Activity query = menu(R.id.ciInstorage, com.valnevik.yifa.ui.activity.QueryInstorageActivity.class);
        // The right title button of the purchase-in query starts a new bill by asking for a
        // supplier first.
        query.findViewById(R.id.title_view_right).performClick();
        Activity choose = next(query, com.valnevik.yifa.ui.activity.ChooseCustomerActivity.class);
        ListView suppliers = choose.findViewById(R.id.lvContent);
        StandIn.await(() -> suppliers.getAdapter() != null && suppliers.getAdapter().getCount() > 0);
        clickRow(suppliers, 0);
        Activity bill = next(choose, com.valnevik.yifa.ui.activity.InstorageDetailActivity.class);
        CustomEditItem supplier = bill.findViewById(R.id.ciSupplier);
        // The bill screen fills the supplier and the warehouse after it opens. The default
        // warehouse must be '南仓', the first one made.
        StandIn.await(() -> "顺达供应".equals(supplier.getEditText().getText().toString()));
        CustomEditItem warehouse = bill.findViewById(R.id.ciRepository);
        StandIn.await(() -> warehouse.getEditText().length() > 0);
        assertEquals("南仓", warehouse.getEditText().getText().toString());

        // Row 0 of the goods list is 红笔 and row 1 is 蓝墨水, as the stock check below shows. Each
        // call waits for the running total: 5, then 5 + 3 = 8.
        addLine(bill, 0, "5", "数量5");
        addLine(bill, 1, "3", "数量8");
        // The steps are save, a first audit, then a second audit that reports account_success. The
        // stock check expects 5 and 3 only after this last step.
        StandIn.click(bill, R.id.tvSave);
        StandIn.await(() -> bill.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        StandIn.click(bill, R.id.tvAudit);
        StandIn.await(() -> bill.getString(R.string.audit_success).equals(ShadowToast.getTextOfLatestToast()));
        StandIn.click(bill, R.id.tvAudit);
        StandIn.await(() -> bill.getString(R.string.account_success).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("红笔 库存：5支\n蓝墨水 库存：3瓶\n", stock());
    }

    @Test
    public void b_searchFindsOneProductInAWarehouse() {
        start();
        // Index 1 limits the search to '南仓' and matches '墨' in the name. Index 0 searches all
        // warehouses and matches 红笔 by its mnemonic 'hb'.
        assertEquals("蓝墨水 库存：3瓶\n", search(1, "墨"));
        assertEquals("红笔 库存：5支\n", search(0, "hb"));
    }

    /** Searches the stock from the stock query: warehouse (0 all, then in list order) and keyword. */
    private static String search(int warehouse, String keyword) {
        Activity query = menu(R.id.ciSearch, com.valnevik.yifa.ui.activity.InventoryQueryActivity.class);
        query.findViewById(R.id.title_view_right).performClick();
        Activity search = next(query, com.valnevik.yifa.ui.activity.InventorySearchActivity.class);
        StandIn.click(search, R.id.ciRepository);
        wheel(warehouse);
        ((CustomEditItem) search.findViewById(R.id.ciKeywords)).getEditText().setText(keyword);
        StandIn.click(search, R.id.tvSearch);
        ListView list = search.findViewById(R.id.lvContent);
        StandIn.await(() -> list.getAdapter() != null);
        // Reads row 0, so a search with no hits fails here rather than returning an empty string.
        View row = list.getAdapter().getView(0, null, list);
        // The warehouse label is hidden when all warehouses are searched and shown when a single
        // warehouse is chosen.
        assertEquals(warehouse == 0 ? View.GONE : View.VISIBLE, row.findViewById(R.id.tvWarehouse).getVisibility());
        return rows(list);
    }

    @Test
    public void c_transferMovesPartToTheSecondWarehouse() {
        start();
        Activity query = menu(R.id.ciStockAllotBill, com.valnevik.yifa.ui.activity.QueryStockAllotBillActivity.class);
        query.findViewById(R.id.title_view_right).performClick();
        // The bill is built from the started intent with an ActivityController kept by the test.
        // transferLine needs that controller to pause and resume this same bill so that it reloads
        // its lines.
        ActivityController<com.valnevik.yifa.ui.activity.CreateStockAllotBillActivity> ctrl = Robolectric.buildActivity(
                com.valnevik.yifa.ui.activity.CreateStockAllotBillActivity.class, shadowOf(query).getNextStartedActivity()).setup();
        Activity bill = ctrl.get();
        // A filled price field marks the new transfer bill as loaded.
        StandIn.await(() -> ((CustomEditItem) bill.findViewById(R.id.ciAllotBillPrice)).getEditText().length() > 0);
        // In these pickers, index 0 and index 1 are the two warehouses, with no 'all' entry. The
        // figures below show that stock moves from '南仓' to '北仓'.
        StandIn.click(bill, R.id.ciOutWarehouseName);
        wheel(0);
        StandIn.click(bill, R.id.ciInWarehouseName);
        wheel(1);
        transferLine(ctrl);
        // Choosing price level 1 prices the 2 units of 红笔 at 2 × 1.5 = ￥3.
        StandIn.click(bill, R.id.ciAllotBillPrice);
        wheel(1);
        StandIn.await(() -> "价格1".equals(((CustomEditItem) bill.findViewById(R.id.ciAllotBillPrice)).getEditText().getText().toString()));
        assertEquals("￥3", ((TextView) bill.findViewById(R.id.tvActualPrice)).getText().toString());
        // 备注写了又删掉：单据上不留备注
        EditText remark = ((CustomEditItem) bill.findViewById(R.id.ciRemark)).getEditText();
        remark.setText("急");
        remark.setText("");
        StandIn.click(bill, R.id.tvAudit);
        StandIn.await(() -> bill.getString(R.string.audit_success).equals(ShadowToast.getTextOfLatestToast()));
        // The first transfer in the server list is taken to be this bill, since it is the only
        // transfer made by this point.
        assertEquals("", call("FetchList", "StockAllotBillInfoList", "", "").getJSONArray("Value").getJSONObject(0).getString("Remark"));

        // A transfer leaves the totals at 5 and 3. Per warehouse, 红笔 splits into 5 − 2 = 3 in '南仓'
        // and 2 in '北仓'.
        assertEquals("红笔 库存：5支\n蓝墨水 库存：3瓶\n", stock());
        assertEquals("红笔 库存：3支\n蓝墨水 库存：3瓶\n", search(1, ""));
        assertEquals("红笔 库存：2支\n", search(2, ""));
    }

    @Test
    public void d_otherOutTakesOneOut() {
        start();
        // Other-out opens the same query and detail screens that f_ reaches through the other-in
        // menu item.
        Activity query = menu(R.id.ciOtherOutStorage, com.valnevik.yifa.ui.activity.QueryOtherInsActivity.class);
        query.findViewById(R.id.title_view_right).performClick();
        Activity bill = next(query, com.valnevik.yifa.ui.activity.OtherInsDetailActivity.class);
        StandIn.await(() -> ((CustomEditItem) bill.findViewById(R.id.ciRepository)).getEditText().length() > 0);
        StandIn.click(bill, R.id.tvManualAdd);
        Activity goods = next(bill, com.valnevik.yifa.ui.activity.GoodsListActivity.class);
        ListView list = goods.findViewById(R.id.lvContent);
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Row 1 is 蓝墨水. Taking one bottle out of the default warehouse drops it from 3 to 2.
        clickRow(list, 1);
        Activity item = next(goods, com.valnevik.yifa.ui.activity.OtherInsItemActivity.class);
        StandIn.await(() -> ((CustomEditItem) item.findViewById(R.id.ciUnit)).getEditText().length() > 0);
        ((CustomEditItem) item.findViewById(R.id.ciNumber)).getEditText().setText("1");
        item.findViewById(R.id.title_view_right_text).performClick();
        StandIn.await(() -> ((TextView) bill.findViewById(R.id.tv_totalGoods)).getText().toString().endsWith("1"));
        StandIn.click(bill, R.id.tvAudit);
        StandIn.await(() -> bill.getString(R.string.audit_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("红笔 库存：5支\n蓝墨水 库存：2瓶\n", stock());

        // Anti-auditing on the same screen must return the bottle, bringing the total back to 3.
        StandIn.click(bill, R.id.tvAntiAudit);
        StandIn.await(() -> bill.getString(R.string.anti_audit_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("红笔 库存：5支\n蓝墨水 库存：3瓶\n", stock());

        Activity again = menu(R.id.ciOtherOutStorage, com.valnevik.yifa.ui.activity.QueryOtherInsActivity.class);
        ListView bills = again.findViewById(R.id.lvContent);
        StandIn.await(() -> bills.getAdapter() != null && bills.getAdapter().getCount() > 0);
        // Row 0 of the bill list is the bill just anti-audited. Reopened, it must show its line
        // total of 1, and auditing it again leaves 蓝墨水 at 2 in '南仓'.
        bills.getAdapter().getView(0, null, bills).performClick();
        Activity reopened = next(again, com.valnevik.yifa.ui.activity.OtherInsDetailActivity.class);
        StandIn.await(() -> ((TextView) reopened.findViewById(R.id.tv_totalGoods)).getText().toString().endsWith("1"));
        StandIn.click(reopened, R.id.tvAudit);
        StandIn.await(() -> bill.getString(R.string.audit_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("蓝墨水 库存：2瓶\n", search(1, "蓝"));
    }

    @Test
    public void e_stocktakingSetsTheCountedQuantity() {
        start();
        Activity list = menu(R.id.ciCheck, com.valnevik.yifa.ui.activity.CheckListActivity.class);
        list.findViewById(R.id.title_view_right).performClick();
        Activity bill = next(list, com.valnevik.yifa.ui.activity.CreateCheckBillActivity.class);
        StandIn.await(() -> ((CustomEditItem) bill.findViewById(R.id.ciRepository)).getEditText().length() > 0);
        StandIn.click(bill, R.id.tvManualAdd);
        Activity goods = next(bill, com.valnevik.yifa.ui.activity.StockGoodsListActivity.class);
        ListView rows = goods.findViewById(R.id.lvContent);
        StandIn.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        // Row 0 is 红笔, shown as '3支（3支）' in the default warehouse, which holds 3 after c_.
        assertEquals("3支（3支）", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvStock)).getText().toString());
        clickRow(rows, 0);
        Activity item = next(goods, com.valnevik.yifa.ui.activity.CheckBillItemActivity.class);
        StandIn.await(() -> ((CustomEditItem) item.findViewById(R.id.ciUnit)).getEditText().length() > 0);
        StandIn.await(() -> "3支".equals(((CustomEditItem) item.findViewById(R.id.ciStock)).getEditText().getText().toString()));
        ((CustomEditItem) item.findViewById(R.id.ciCheckNum)).getEditText().setText("7");
        item.findViewById(R.id.title_view_right_text).performClick();
        StandIn.await(() -> ((TextView) bill.findViewById(R.id.tv_totalGoods)).getText().toString().endsWith("7"));
        ((CustomEditItem) bill.findViewById(R.id.ciRemark)).getEditText().setText("月末盘点");
        StandIn.click(bill, R.id.tvAudit);
        StandIn.await(() -> bill.getString(R.string.audit_success).equals(ShadowToast.getTextOfLatestToast()));
        // Checks that the remark reached the server, taking the first stocktaking bill as this
        // one.
        assertEquals("月末盘点", call("FetchList", "StockCheckBillInfoList", "", "").getJSONArray("Value").getJSONObject(0).getString("Remark"));
        assertEquals("红笔 库存：7支\n", search(1, "红"));
        assertEquals("红笔 库存：9支\n蓝墨水 库存：2瓶\n", stock());

        // The audited bill is reopened and anti-audited, which closes the screen and restores the
        // held 3. It is then reopened as a draft and audited again, which sets 7 once more, so the
        // bill keeps its line through the undo.
        Activity reopened = checkBill(false);
        StandIn.click(reopened, R.id.tvAntiAudit);
        StandIn.await(reopened::isFinishing);
        assertEquals("红笔 库存：3支\n", search(1, "红"));
        Activity again = checkBill(true);
        StandIn.click(again, R.id.tvAudit);
        StandIn.await(() -> again.getString(R.string.audit_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("红笔 库存：7支\n", search(1, "红"));

        // The left title icon opens the stocktaking search. Picker position 1 must give the
        // nothing_result toast, and position 0 must find exactly the one bill.
        Activity checks = menu(R.id.ciCheck, com.valnevik.yifa.ui.activity.CheckListActivity.class);
        ((android.widget.ImageView) checks.findViewById(R.id.title_view_right_left)).performClick();
        Activity search = next(checks, com.valnevik.yifa.ui.activity.SearchCheckListActivity.class);
        StandIn.click(search, R.id.ciRepository);
        wheel(1);
        StandIn.click(search, R.id.tvSearch);
        StandIn.await(() -> search.getString(R.string.nothing_result).equals(ShadowToast.getTextOfLatestToast()));
        ListView found = search.findViewById(R.id.lvContent);
        StandIn.click(search, R.id.ciRepository);
        wheel(0);
        StandIn.click(search, R.id.tvSearch);
        StandIn.await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
    }

    /** Adds 2 of the first product to a transfer bill (GoodsListActivity type 3); the bill refreshes on resume. */
    private static void transferLine(ActivityController<? extends Activity> ctrl) {
        // Takes row 0 of the goods list, which is 红笔, with quantity 2.
        Activity bill = ctrl.get();
        StandIn.click(bill, R.id.tvManualAdd);
        Activity goods = next(bill, com.valnevik.yifa.ui.activity.GoodsListActivity.class);
        ListView list = goods.findViewById(R.id.lvContent);
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        clickRow(list, 0);
        Activity item = next(goods, com.valnevik.yifa.ui.activity.StockAllotBillItemActivity.class);
        StandIn.await(() -> ((CustomEditItem) item.findViewById(R.id.ciUnit)).getEditText().length() > 0);
        ((CustomEditItem) item.findViewById(R.id.ciQuantity)).getEditText().setText("2");
        item.findViewById(R.id.title_view_right_text).performClick();
        // The line screen must finish on confirm. Robolectric does not bring the bill back to the
        // foreground by itself, so the controller pauses and resumes it.
        assertTrue(item.isFinishing());
        ctrl.pause().resume();
    }

    /** Opens the only stocktaking bill from the check list, checking its status there. */
    private static Activity checkBill(boolean draft) {
        // Expects exactly one stocktaking bill in the list. Its status text tells an audited bill
        // from a draft, and the reopened bill must show a total ending in 7.
        Activity checks = menu(R.id.ciCheck, com.valnevik.yifa.ui.activity.CheckListActivity.class);
        ListView bills = checks.findViewById(R.id.lvContent);
        StandIn.await(() -> bills.getAdapter() != null && bills.getAdapter().getCount() == 1);
        View row = bills.getAdapter().getView(0, null, bills);
        assertEquals(draft ? "未审核" : "已审核", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        row.performClick();
        Activity bill = next(checks, com.valnevik.yifa.ui.activity.CreateCheckBillActivity.class);
        StandIn.await(() -> ((TextView) bill.findViewById(R.id.tv_totalGoods)).getText().toString().endsWith("7"));
        return bill;
    }

    @Test
    public void f_billWithoutWarehouseOrLinesIsRefused() {
        start();
        Activity query = menu(R.id.ciInstorage, com.valnevik.yifa.ui.activity.QueryInstorageActivity.class);
        query.findViewById(R.id.title_view_right).performClick();
        Activity choose = next(query, com.valnevik.yifa.ui.activity.ChooseCustomerActivity.class);
        ListView suppliers = choose.findViewById(R.id.lvContent);
        StandIn.await(() -> suppliers.getAdapter() != null && suppliers.getAdapter().getCount() > 0);
        clickRow(suppliers, 0);
        Activity bill = next(choose, com.valnevik.yifa.ui.activity.InstorageDetailActivity.class);
        StandIn.await(() -> ((CustomEditItem) bill.findViewById(R.id.ciRepository)).getEditText().length() > 0);
        // With a supplier and a warehouse but no lines, saving must show the no-items toast at
        // once; the assertion does not wait.
        StandIn.click(bill, R.id.tvSave);
        assertEquals(bill.getString(R.string.instorage_activity_save_item_none), ShadowToast.getTextOfLatestToast());

        // the warehouse list not fetched yet: the new bill is still made, and its warehouse picked once the list comes
        Activity other = menu(R.id.ciOtherInstorage, com.valnevik.yifa.ui.activity.QueryOtherInsActivity.class);
        other.findViewById(R.id.title_view_right).performClick();
        DataSaver.setRepositoryList(null); // no answer lands before the screen has read it
        Activity in = next(other, com.valnevik.yifa.ui.activity.OtherInsDetailActivity.class);
        // Clicks the warehouse row again and again until its picker is showing with a list,
        // because the list is fetched only after the bill screen asks for it.
        StandIn.await(() -> in.findViewById(R.id.ciRepository).performClick() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.wheel_dialog_list) != null);
        wheel(0);
        StandIn.await(() -> ((CustomEditItem) in.findViewById(R.id.ciRepository)).getEditText().length() > 0);
        StandIn.click(in, R.id.tvSave);
        assertEquals(in.getString(R.string.instorage_activity_save_item_none), ShadowToast.getTextOfLatestToast());
        // the date row tapped while there is no bill (the server can't be reached) opens the date picker
        String server = Constants.CUrl.BASE_URL;
        // An unreachable port makes the new bill fail to load. The base URL is restored as soon as
        // the screen is built; without that step, every later server call in the run would fail.
        Constants.CUrl.BASE_URL = "http://127.0.0.1:1";
        other.findViewById(R.id.title_view_right).performClick();
        Activity offline = next(other, com.valnevik.yifa.ui.activity.OtherInsDetailActivity.class);
        Constants.CUrl.BASE_URL = server;
        // Even with no bill loaded, the date row must open a DatePickerDialog.
        StandIn.click(offline, R.id.ciDate);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);

        Activity checks = menu(R.id.ciCheck, com.valnevik.yifa.ui.activity.CheckListActivity.class);
        checks.findViewById(R.id.title_view_right).performClick();
        Activity check = next(checks, com.valnevik.yifa.ui.activity.CreateCheckBillActivity.class);
        StandIn.await(() -> ((CustomEditItem) check.findViewById(R.id.ciRepository)).getEditText().length() > 0);
        // Stocktaking checks the batch before the lines: first the batch toast, then, after B1 is
        // typed, the no-lines toast.
        StandIn.click(check, R.id.tvSave);
        assertEquals(check.getString(R.string.batch_toast_none), ShadowToast.getTextOfLatestToast());
        ((CustomEditItem) check.findViewById(R.id.ciBatch)).getEditText().setText("B1");
        StandIn.click(check, R.id.tvSave);
        assertEquals(check.getString(R.string.check_bill_item_none), ShadowToast.getTextOfLatestToast());

        Activity transfers = menu(R.id.ciStockAllotBill, com.valnevik.yifa.ui.activity.QueryStockAllotBillActivity.class);
        transfers.findViewById(R.id.title_view_right).performClick();
        ActivityController<com.valnevik.yifa.ui.activity.CreateStockAllotBillActivity> ctrl = Robolectric.buildActivity(
                com.valnevik.yifa.ui.activity.CreateStockAllotBillActivity.class, shadowOf(transfers).getNextStartedActivity()).setup();
        Activity transfer = ctrl.get();
        StandIn.await(() -> ((CustomEditItem) transfer.findViewById(R.id.ciAllotBillPrice)).getEditText().length() > 0);
        StandIn.click(transfer, R.id.tvSave);
        // An empty transfer is refused with one toast. After a line is added, saving gives
        // remind_allot_bill instead.
        assertEquals(transfer.getString(R.string.edit_unit_activity_save_item_none), ShadowToast.getTextOfLatestToast());
        transferLine(ctrl);
        StandIn.click(transfer, R.id.tvSave);
        assertEquals(transfer.getString(R.string.remind_allot_bill), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void g_placeholdersOpen() {
        start();
        // Each placeholder menu only needs to open a screen that has a title view. The second one
        // sits on page index 1.
        Activity depository = menu(R.id.ciOrder, com.valnevik.yifa.ui.activity.DepositoryListActivity.class);
        assertNotNull(depository.findViewById(R.id.titleView));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, R.id.ciTrans);
        assertNotNull(next(main, com.valnevik.yifa.ui.activity.TransOrderActivity.class).findViewById(R.id.titleView));
    }

    @Test
    public void h_purchaseInIsFilteredNegativePostedAntiAuditedAndDeleted() {
        start();
        // The keyword '北仓' matches no posted purchase-in, while '顺达' matches the one posted in a_.
        assertEquals(0, filteredPosted("北仓"));
        assertEquals(1, filteredPosted("顺达"));
        // Anti-auditing the posted bill reports a negative posting and closes the screen. It
        // removes 5 红笔 and 3 蓝墨水 from 9 and 2, giving 4 and -1.
        Activity posted = instorageTab(R.id.rlTab3);
        StandIn.click(posted, R.id.tvAntiAudit);
        StandIn.await(posted::isFinishing);
        assertEquals(posted.getString(R.string.negative_posting_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("红笔 库存：4支\n蓝墨水 库存：-1瓶\n", stock());

        // The same bill is now listed under the audited tab, and anti-auditing it again moves it
        // on to the draft tab.
        Activity audited = instorageTab(R.id.rlTab2);
        StandIn.click(audited, R.id.tvAntiAudit);
        StandIn.await(audited::isFinishing);
        assertEquals(audited.getString(R.string.anti_audit_successful), ShadowToast.getTextOfLatestToast());

        Activity draft = instorageTab(R.id.rlTab1);
        draft.findViewById(R.id.title_view_right).performClick();
        // Idles the looper so the delete confirmation is showing before its positive button is
        // pressed.
        shadowOf(main.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> draft.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        // The deleted bill stays on screen marked as deleted. instorageTab then finds it as the
        // single bill under the fourth tab, still totalling 8.
        assertEquals(View.VISIBLE, draft.findViewById(R.id.ivOrderDeleted).getVisibility());
        instorageTab(R.id.rlTab4);
    }

    @Test
    public void i_salesOtherInAndTransferRulesAndTheirUndoing() {
        start();
        // The bill is built only through server calls, and the same body is run three times with
        // different arguments. [1] leaves the stock unchanged, [3] takes 红笔 from 4 to 2 and lifts
        // 蓝墨水 from -1 to 0, and [4] restores both.
        JSONObject bill = call("Create", "SalesOutBill", "", "").getJSONObject("Value");
        bill.putAll(JSON.parseObject("{WarehouseId:1,TraderId:1,SalesOutBillItemList:["
                + "{ProductId:2,Quantity:2,BasicQuantity:2,SalesType:1},{ProductId:1,Quantity:1,BasicQuantity:1,SalesType:2},"
                + "{ProductId:2,Quantity:1,BasicQuantity:1,SalesType:16}]}"));
        String body = ZipUtil.gzip(bill.toJSONString());
        call("Execute", "SalesOutBill", body, "[1]");
        assertEquals("红笔 库存：4支\n蓝墨水 库存：-1瓶\n", stock());
        call("Execute", "SalesOutBill", body, "[3]");
        assertEquals("红笔 库存：2支\n蓝墨水 库存：0瓶\n", stock());
        call("Execute", "SalesOutBill", body, "[4]");
        assertEquals("红笔 库存：4支\n蓝墨水 库存：-1瓶\n", stock());

        // A type 303 bill adds 6 of product 1 to warehouse 2. The figures show product 1 is 蓝墨水,
        // whose total rises from -1 to 5.
        JSONObject in = call("Create", "StockInOutBill", "", "[303]").getJSONObject("Value");
        in.putAll(JSON.parseObject("{WarehouseId:2,StockInBillItemList:[{ProductId:1,Quantity:6,BasicQuantity:6}]}"));
        call("Execute", "StockInOutBill", ZipUtil.gzip(in.toJSONString()), "[303,\"Audit\"]");
        assertEquals("红笔 库存：4支\n蓝墨水 库存：5瓶\n", stock());
        JSONObject move = call("Create", "StockAllotBill", "", "").getJSONObject("Value");
        move.putAll(JSON.parseObject("{OutWarehouseId:2,InWarehouseId:1,StockAllotBillItemList:[{ProductId:1,Quantity:4,ProductUnitList:[]}]}"));
        String moveBody = ZipUtil.gzip(move.toJSONString());
        // Moving 4 from warehouse 2 to warehouse 1 takes '南仓' from -1 to 3. UnAudit on the same
        // body returns it to -1 and leaves 6 in '北仓'.
        call("Execute", "StockAllotBill", moveBody, "[\"Audit\"]");
        assertEquals("蓝墨水 库存：3瓶\n", search(1, "蓝"));
        call("Execute", "StockAllotBill", moveBody, "[\"UnAudit\"]");
        assertEquals("蓝墨水 库存：-1瓶\n", search(1, "蓝"));
        assertEquals("蓝墨水 库存：6瓶\n", search(2, "蓝"));
    }

    @Test
    public void j_scanningABarcodeOpensTheLine() {
        start();
        Activity query = menu(R.id.ciInstorage, com.valnevik.yifa.ui.activity.QueryInstorageActivity.class);
        query.findViewById(R.id.title_view_right).performClick();
        Activity choose = next(query, com.valnevik.yifa.ui.activity.ChooseCustomerActivity.class);
        ListView suppliers = choose.findViewById(R.id.lvContent);
        StandIn.await(() -> suppliers.getAdapter() != null && suppliers.getAdapter().getCount() > 0);
        clickRow(suppliers, 0);
        Activity bill = next(choose, com.valnevik.yifa.ui.activity.InstorageDetailActivity.class);
        StandIn.await(() -> ((CustomEditItem) bill.findViewById(R.id.ciRepository)).getEditText().length() > 0);
        // Scanning the barcode must open a 蓝墨水 line, both from the purchase-in bill and from the
        // stocktaking bill below.
        assertEquals("蓝墨水", scan(bill, com.valnevik.yifa.ui.activity.InstorageItemActivity.class));

        Activity checks = menu(R.id.ciCheck, com.valnevik.yifa.ui.activity.CheckListActivity.class);
        checks.findViewById(R.id.title_view_right).performClick();
        Activity check = next(checks, com.valnevik.yifa.ui.activity.CreateCheckBillActivity.class);
        StandIn.await(() -> ((CustomEditItem) check.findViewById(R.id.ciRepository)).getEditText().length() > 0);
        assertEquals("蓝墨水", scan(check, com.valnevik.yifa.ui.activity.CheckBillItemActivity.class));
    }

    /** Types a barcode into the scan screen of a bill; returns the product name of the line screen it opens. */
    private static String scan(Activity bill, Class<? extends Activity> itemClass) {
        StandIn.click(bill, R.id.tvScan);
        Activity scan = next(bill, com.valnevik.yifa.ui.activity.ScanActivity.class);
        ((com.valnevik.yifa.view.SearchView) scan.findViewById(R.id.searchView)).getEditText().setText("6901234567892");
        // The barcode is typed into the search field of the scan screen, and the test waits until
        // that screen has started another activity.
        StandIn.await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Activity item = next(scan, itemClass);
        com.valnevik.yifa.view.DetailsGoodsItem details = item.findViewById(R.id.detailsGoodsItem);
        // Purchase-in lines show the name in the tvName of a DetailsGoodsItem, other line screens
        // in a ciName field, so both forms are read.
        View name = details == null ? item.findViewById(R.id.ciName) : details.findViewById(R.id.tvName);
        StandIn.await(() -> (name instanceof CustomEditItem ? ((CustomEditItem) name).getEditText() : (TextView) name).length() > 0);
        return (name instanceof CustomEditItem ? ((CustomEditItem) name).getEditText() : (TextView) name).getText().toString();
    }

    @Test
    public void k_stockMenusFollowTheUsersPermissions() {
        start();
        // Logs in with the key code first; the port field being filled marks the key code as
        // accepted. It then logs in as 'sales', and main becomes that user's screen.
        StandIn.pointApp();
        Activity login = Robolectric.buildActivity(com.valnevik.yifa.ui.activity.LoginActivity.class).setup().get();
        StandIn.type(login, R.id.etKeyCode, "YIFA-373");
        StandIn.click(login, R.id.btnKeyCode);
        StandIn.await(() -> ((android.widget.EditText) login.findViewById(R.id.etPort)).getText().length() > 0);
        StandIn.type(login, R.id.etUserName, "sales");
        StandIn.type(login, R.id.etPassword, "123456");
        StandIn.click(login, R.id.btnLogin);
        StandIn.await(login::isFinishing);
        main = (MainActivity) next(login, MainActivity.class);
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, R.id.ciInstorage);
        // The purchase-in menu must start nothing and show the no-permission dialog instead, while
        // the transfer menu still opens for this user.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.do_not_have_inventory_permission), message.getText().toString());
        StandIn.click(main, R.id.ciStockAllotBill);
        assertNotNull(next(main, com.valnevik.yifa.ui.activity.QueryStockAllotBillActivity.class));
    }

    @Test
    public void l_transferIsAntiAuditedAndDeleted() {
        start();
        // Anti-auditing the audited transfer returns 2 红笔 to '南仓'. The figure is 7 from
        // stocktaking, minus 5 from h_'s negative posting, plus 2, giving 4.
        Activity audited = transferTab(R.id.rlTab2);
        StandIn.click(audited, R.id.tvAntiAudit);
        StandIn.await(audited::isFinishing);
        assertEquals(audited.getString(R.string.anti_audit_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("红笔 库存：4支\n", search(1, "红"));

        Activity draft = transferTab(R.id.rlTab1);
        // Deletes the draft transfer through the same confirm dialog as h_, and the bill must stay
        // on screen marked as deleted.
        draft.findViewById(R.id.title_view_right).performClick();
        shadowOf(main.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> draft.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, draft.findViewById(R.id.ivOrderDeleted).getVisibility());
    }

    /** Opens the first transfer bill under a status tab of the transfer query. */
    private static Activity transferTab(int tab) {
        Activity query = menu(R.id.ciStockAllotBill, com.valnevik.yifa.ui.activity.QueryStockAllotBillActivity.class);
        ListView bills = query.findViewById(R.id.lvContent);
        StandIn.await(() -> bills.getAdapter() != null);
        StandIn.click(query, tab);
        // Row 0 is opened right after the tab click, with no wait for that tab's own list.
        bills.getAdapter().getView(0, null, bills).performClick();
        Activity bill = next(query, com.valnevik.yifa.ui.activity.CreateStockAllotBillActivity.class);
        StandIn.await(() -> ((CustomEditItem) bill.findViewById(R.id.ciOutWarehouseName)).getEditText().length() > 0);
        return bill;
    }

    /** Filters the purchase-in query by a keyword (FilterOrderActivity) and counts the posted bills. */
    private static int filteredPosted(String keyword) {
        Activity query = menu(R.id.ciInstorage, com.valnevik.yifa.ui.activity.QueryInstorageActivity.class);
        ListView bills = query.findViewById(R.id.lvContent);
        StandIn.await(() -> bills.getAdapter() != null);
        // Keeps the first adapter so that the wait below can tell when the filtered list has
        // replaced it.
        android.widget.ListAdapter all = bills.getAdapter();
        query.findViewById(R.id.title_view_right_left).performClick();
        Intent asked = shadowOf(query).getNextStartedActivity();
        // The filter screen is built from the requested intent. Its result is handed back to the
        // query through receiveResult, because Robolectric does not return it by itself.
        Activity filter = Robolectric.buildActivity(com.valnevik.yifa.ui.activity.FilterOrderActivity.class, asked).setup().get();
        StandIn.type(filter, R.id.etKeyword, keyword);
        StandIn.click(filter, R.id.btnOk);
        shadowOf(query).receiveResult(asked, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        StandIn.await(() -> bills.getAdapter() != all);
        // Counts under tab 3, the posted bills, where a_ left one.
        StandIn.click(query, R.id.rlTab3);
        return bills.getAdapter().getCount();
    }

    /** Opens the first purchase-in bill under a status tab of the purchase-in query. */
    private static Activity instorageTab(int tab) {
        Activity query = menu(R.id.ciInstorage, com.valnevik.yifa.ui.activity.QueryInstorageActivity.class);
        ListView bills = query.findViewById(R.id.lvContent);
        StandIn.await(() -> bills.getAdapter() != null);
        StandIn.click(query, tab);
        // Each tab must hold exactly one bill. The opened bill is ready once its total ends in 8,
        // the 5 + 3 from a_.
        assertEquals(1, bills.getAdapter().getCount());
        bills.getAdapter().getView(0, null, bills).performClick();
        Activity bill = next(query, com.valnevik.yifa.ui.activity.InstorageDetailActivity.class);
        StandIn.await(() -> ((TextView) bill.findViewById(R.id.tv_totalGoods)).getText().toString().endsWith("8"));
        return bill;
    }

    /** Picks a product from the list (type 1) and enters its quantity; the bill auto-saves. */
    private static void addLine(Activity bill, int product, String quantity, String total) {
        StandIn.click(bill, R.id.tvManualAdd);
        Activity goods = next(bill, com.valnevik.yifa.ui.activity.GoodsListActivity.class);
        ListView list = goods.findViewById(R.id.lvContent);
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        clickRow(list, product);
        Activity item = next(goods, com.valnevik.yifa.ui.activity.InstorageItemActivity.class);
        CustomEditItem number = item.findViewById(R.id.ciNumber);
        // The line screen is ready once the number field shows, a unit price row exists and the
        // unit is filled. Every line gets a unit price of 2.
        StandIn.await(() -> number.getEditText().isShown() && item.findViewById(R.id.ciUnitPrice) != null
                && ((CustomEditItem) item.findViewById(R.id.ciUnit)).getEditText().length() > 0);
        number.getEditText().setText(quantity);
        ((CustomEditItem) item.findViewById(R.id.ciUnitPrice)).getEditText().setText("2");
        item.findViewById(R.id.title_view_right_text).performClick();
        // Confirming must finish the line screen. The bill then shows the running total, and the
        // caller passes the expected text, such as '数量8'.
        assertTrue(item.isFinishing());
        StandIn.await(() -> ((TextView) bill.findViewById(R.id.tv_totalGoods)).getText().toString().endsWith(total));
    }
}
