/*
 * Robolectric tests that drive the sales dispatch screens through clicks on their views. StandIn
 * is started before the class and stopped after it. Each test logs in through start. The first
 * start call also creates a warehouse, a customer and three products and keeps them in static
 * fields that all tests of the class share, and each test then makes its own orders through
 * StandIn.call. The tests follow screens with StandIn.next, hand results back with back and wait
 * for asynchronous loads with StandIn.await, so each step relies on the previous screen having
 * finished. remaining reads what an order still has to dispatch, so the tests can check how
 * saving, auditing and anti-auditing change it.
 */
package com.valnevik.yifa;

import static com.valnevik.yifa.StandIn.call;
import static com.valnevik.yifa.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.CustomerDetailEntity;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryDetailEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.SalesDispatchBillInfoListEntity;
import com.valnevik.yifa.net.custom.entity.SelectSalesOutBillItemListEntity;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.CreateSalesDispatchBillActivity;
import com.valnevik.yifa.ui.activity.DispatchBillItemActivity;
import com.valnevik.yifa.ui.activity.FilterOrderActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.ui.activity.QueryDispatchBillActivity;
import com.valnevik.yifa.ui.activity.ScanCheckActivity;
import com.valnevik.yifa.ui.activity.ScanCheckGoodsActivity;
import com.valnevik.yifa.ui.activity.ScanCheckGoodsListActivity;
import com.valnevik.yifa.ui.activity.SelectSalesOutBillListActivity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ZipUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** Sales dispatch bills made from posted sales orders, checked by scanning or by hand. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    /**
     * Static, so the objects made by the first start() call are reused by later tests. A value of
     * 0 means they have not been made yet.
     */
    private static int warehouseId;
    private static int customerId;
    private static GoodsDetailEntity.ValueEntity apple;
    private static GoodsDetailEntity.ValueEntity pear;
    private static GoodsDetailEntity.ValueEntity plum;

    /** The screens a test leaves open keep the checked goods in DataSaver until they close. */
    @org.junit.Before
    public void clearCheck() {
        DataSaver.setCurrentScanCheckGoods(null);
        DataSaver.setCurrentGoodsItemList(null);
    }

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class, so data made by one test is still there in the next.
        // That is why each test makes its own orders.
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** Query list -> new bill -> warehouse, customer, the customer's posted order -> change a line -> audit; anti-audit, delete. */
    @Test
    public void makesAuditsUnauditsAndDeletesABillFromAPostedOrder() {
        MainActivity main = start();
        // One posted order of 10 apples at price 2, so its line totals 20.
        CreateOrderEntity.ValueEntity order = order(apple, 10, null, 0, true);

        QueryDispatchBillActivity query = next(tab(main, R.id.ciPickingOrder), QueryDispatchBillActivity.class);
        // Waits for the list to load once before a new bill is started from it.
        StandIn.await(() -> ((ListView) query.findViewById(R.id.lvContent)).getAdapter() != null);
        CreateSalesDispatchBillActivity create = newBill(query, order);
        ListView lines = create.findViewById(R.id.lvContent);
        // Opens the only line, the one taken from the order.
        lines.performItemClick(null, 0, 0);
        DispatchBillItemActivity item = next(create, DispatchBillItemActivity.class);
        // The line offers all 10 pieces of the order, since none has been dispatched yet.
        assertEquals("10", text(item, R.id.ciQuantity));
        // 11 is above the 10 still open, so the screen answers with the limit toast.
        edit(item, R.id.ciQuantity).setText("11");
        assertEquals(getString(R.string.remind_dispatch_quantity), ShadowToast.getTextOfLatestToast());
        edit(item, R.id.ciQuantity).setText("4");
        assertTrue(item.findViewById(R.id.ciExChecker).performClick());
        // The checker and the dispatcher are picked by name from WheelViewBottomDialog lists.
        chooseInWheel("张销售");
        assertTrue(item.findViewById(R.id.ciExDispatcher).performClick());
        chooseInWheel("管理员");
        // The title bar's right text saves the line and closes the screen, which back() then
        // checks.
        StandIn.click(item, R.id.title_view_right_text);
        back(item, create);

        StandIn.click(create, R.id.tvAudit);
        toast(R.string.audit_success);
        // 10 ordered minus the 4 on the audited bill leaves 6.
        assertEquals(6, remaining(order), 0.001);

        StandIn.click(create, R.id.title_view_left);
        back(create, query);
        // 第二张配货单：已配 4 的行改配 1 个，单据金额是 1 × 2，不减已配数量
        CreateSalesDispatchBillActivity second = newBill(query, order);
        ((ListView) second.findViewById(R.id.lvContent)).performItemClick(null, 0, 0);
        DispatchBillItemActivity one = next(second, DispatchBillItemActivity.class);
        edit(one, R.id.ciQuantity).setText("1");
        StandIn.click(one, R.id.title_view_right_text);
        back(one, second);
        assertEquals("2", text(second, R.id.tvActualPrice));
        // 按今天和销售单号筛选；已审的单在第二个标签里，反审后回到草稿，已配数量退回
        StandIn.click(query, R.id.title_view_right_left);
        FilterOrderActivity filter = next(query, FilterOrderActivity.class);
        // Each date field opens a DatePickerDialog. Pressing its positive button keeps the preset
        // date, and idling the looper lets the screen take that date before the next field.
        for (int id : new int[]{R.id.tvStartTime, R.id.tvEndTime}) {
            StandIn.click(filter, id);
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(filter.getMainLooper()).idle();
        }
        // Filtering on the order's code narrows the list to bills made from this order.
        StandIn.type(filter, R.id.etKeyword, order.Code);
        StandIn.click(filter, R.id.btnOk);
        back(filter, query);
        StandIn.click(query, R.id.rlTab2);
        // Only the audited first bill is in the second tab.
        assertEquals(1, ((ListView) query.findViewById(R.id.lvContent)).getAdapter().getCount());
        // Amount 8 is the first bill: 4 pieces at price 2.
        CreateSalesDispatchBillActivity audited = open(query, 8);
        ListView auditedLines = audited.findViewById(R.id.lvContent);
        // positionOf throws when the text is missing, so this checks that the checker chosen
        // earlier was saved on the line.
        positionOf(auditedLines, "张销售");
        StandIn.click(audited, R.id.tvAntiAudit);
        // Anti-audit closes the bill screen.
        StandIn.await(audited::isFinishing);
        // The 4 pieces are released, so the order is back to 10 open.
        assertEquals(10, remaining(order), 0.001);

        back(audited, query);
        StandIn.click(query, R.id.rlTab1);
        CreateSalesDispatchBillActivity draft = open(query, 8);
        // 从列表打开的草稿单：行上可配数量是销售数量减已配数量（10 - 0），销售数量不多算一遍
        assertEquals(CreateSalesDispatchBillActivity.TYPE_QUERY, draft.getIntent().getIntExtra("intent_show_type", 0));
        ListView draftLines = draft.findViewById(R.id.lvContent);
        // The bill's lines load after the screen opens, so the test waits for its one line.
        StandIn.await(() -> draftLines.getAdapter() != null && draftLines.getAdapter().getCount() == 1);
        draftLines.performItemClick(null, 0, 0);
        assertEquals("10", text(next(draft, DispatchBillItemActivity.class), R.id.ciAlreadyQuantity));
        // The title bar's right icon asks to delete the bill, and the positive button of the
        // AlertDialog confirms it.
        StandIn.click(draft, R.id.title_view_right);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting keeps the screen open and shows the deleted mark, so the test waits for that
        // view and not for a finish.
        StandIn.await(() -> draft.findViewById(R.id.ivOrderDeleted).getVisibility() == View.VISIBLE);
        assertEquals(getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Scan two posted orders (a draft one is refused) into one new bill, which cannot be saved
     * empty; scan-check one right and one wrong code, count by hand, audit; the orders are then done.
     */
    @Test
    public void gathersTwoScannedOrdersIntoOneCheckedBill() {
        MainActivity main = start();
        // 3 apples, then 2 apples and 1 pear, then an unposted order of 1 apple, all at price 2.
        CreateOrderEntity.ValueEntity first = order(apple, 3, null, 0, true);
        CreateOrderEntity.ValueEntity second = order(apple, 2, pear, 1, true);
        CreateOrderEntity.ValueEntity draft = order(apple, 1, null, 0, false);

        ScanCheckGoodsActivity scan = next(tab(main, R.id.ciScanReduction), ScanCheckGoodsActivity.class);
        // The unposted order is refused with the same toast as a dispatched one.
        search(scan, draft.Code);
        toast(R.string.remind_sale_order_dispatched);
        search(scan, first.Code);
        // The total counts pieces across the gathered orders, so it is 3 after the first order.
        StandIn.await(() -> text(scan, R.id.tv_totalGoods).endsWith("3"));
        // The second order is looked up by its Id and not by its code. 3 + 2 + 1 makes the 6
        // awaited next.
        search(scan, String.valueOf(second.Id));
        StandIn.await(() -> text(scan, R.id.tv_totalGoods).endsWith("6"));
        StandIn.click(scan, R.id.tvCheckGoods);
        CreateSalesDispatchBillActivity create = next(scan, CreateSalesDispatchBillActivity.class);
        StandIn.await(() -> text(create, R.id.ciDate).length() > 0);
        // A bill made from scanned orders shows the add-goods row.
        assertEquals(View.VISIBLE, create.findViewById(R.id.rlAddGoods).getVisibility());

        // With no lines, save is refused at once with a toast, with no wait.
        StandIn.click(create, R.id.tvSave);
        assertEquals(getString(R.string.sales_out_biill_item_null), ShadowToast.getTextOfLatestToast());
        // Reset so the audit reply below is not confused with the save toast.
        ShadowToast.reset();
        StandIn.click(create, R.id.tvAudit);
        StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The audit refusal is a literal message and not a string resource, so it is compared as
        // text.
        assertEquals("配货单没有明细，不能保存", ShadowToast.getTextOfLatestToast());

        StandIn.click(create, R.id.tvScan);
        ScanCheckActivity check = next(create, ScanCheckActivity.class);
        RecyclerView scanned = ((com.valnevik.yifa.view.CzechYuanSearchView) check.findViewById(R.id.searchView)).getRecyclerView();
        // Plum is on neither order, so the scan is refused with a toast and a 300 ms vibration.
        scanCode(check, barcode(plum));
        toast(R.string.remind_scan_check_not_in);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.application.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        scanCode(check, barcode(apple));
        // Each scanned product adds one row: apple makes 1, and pear makes 2.
        StandIn.await(() -> scanned.getAdapter().getItemCount() == 1);
        scanCode(check, barcode(pear));
        StandIn.await(() -> scanned.getAdapter().getItemCount() == 2);
        // 手动改数量：苹果两张单共 5
        scanned.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // this findViewHolderForAdapterPosition would return null.
        scanned.layout(0, 0, 1000, 1000);
        scanned.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The row click opens a count dialog, which is taken as the latest dialog shown.
        Dialog count = ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.czech_edit_dialog_edit)).setText("5");
        count.findViewById(R.id.czech_edit_dialog_confirm).performClick();
        // 5 apples plus the 1 scanned pear gives 6.
        assertTrue(text(check, R.id.tvTotalGoods).endsWith("6"));
        StandIn.click(check, R.id.tvDone);
        back(check, create);

        ListView lines = create.findViewById(R.id.lvContent);
        // One line for each order line: one from the first order and two from the second.
        assertEquals(3, lines.getAdapter().getCount());
        StandIn.click(create, R.id.tvAudit);
        toast(R.string.audit_success);
        // The audit takes both orders in full, so nothing is left open.
        assertEquals(0, remaining(first), 0.001);
        assertEquals(0, remaining(second), 0.001);

        // A new main screen and scan screen show that the first order now counts as dispatched.
        ScanCheckGoodsActivity again = next(tab(start(), R.id.ciScanReduction), ScanCheckGoodsActivity.class);
        search(again, first.Code);
        toast(R.string.remind_sale_order_dispatched);
    }

    /** By hand: the goods list of the gathered order, a count typed for a line, lines made from it. */
    @Test
    public void checksGoodsByHand() {
        MainActivity main = start();
        // A single posted order of 4 pears.
        CreateOrderEntity.ValueEntity order = order(pear, 4, null, 0, true);
        ScanCheckGoodsActivity scan = next(tab(main, R.id.ciScanReduction), ScanCheckGoodsActivity.class);
        search(scan, order.Code);
        StandIn.await(() -> text(scan, R.id.tv_totalGoods).endsWith("4"));
        StandIn.click(scan, R.id.tvCheckGoods);
        CreateSalesDispatchBillActivity create = next(scan, CreateSalesDispatchBillActivity.class);
        StandIn.await(() -> text(create, R.id.ciDate).length() > 0);

        StandIn.click(create, R.id.tvManualAdd);
        ScanCheckGoodsListActivity list = next(create, ScanCheckGoodsListActivity.class);
        ListView goods = list.findViewById(R.id.lvContent);
        StandIn.await(() -> goods.getAdapter() != null && goods.getAdapter().getCount() == 1);
        // Tapping the one pear row opens the count dialog.
        goods.performItemClick(null, 0, 0);
        Dialog count = ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.czech_edit_dialog_edit)).setText("9");
        count.findViewById(R.id.czech_edit_dialog_confirm).performClick();
        // 9 is over the 4 ordered, so it is refused with the exceed toast and the row is tapped
        // again.
        assertEquals(getString(R.string.remind_scan_check_exceed), ShadowToast.getTextOfLatestToast());
        goods.performItemClick(null, 0, 0);
        count = ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.czech_edit_dialog_edit)).setText("3");
        count.findViewById(R.id.czech_edit_dialog_confirm).performClick();
        // Done asks for confirmation through an AlertDialog before the counted goods are returned.
        StandIn.click(list, R.id.tvDone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(list, create);

        ListView lines = create.findViewById(R.id.lvContent);
        // The one pear line, made from the count of 3.
        assertEquals(1, lines.getAdapter().getCount());
        StandIn.click(create, R.id.tvSave);
        toast(R.string.save_success);
        // Saving the bill does not reduce what the order has open, so 4 is still left.
        assertEquals(4, remaining(order), 0.001);
        // 保存后再改行数量，审核时按改过的数量
        lines.performItemClick(null, 0, 0);
        DispatchBillItemActivity item = next(create, DispatchBillItemActivity.class);
        edit(item, R.id.ciQuantity).setText("2");
        StandIn.click(item, R.id.title_view_right_text);
        back(item, create);
        StandIn.click(create, R.id.tvAudit);
        toast(R.string.audit_success);
        // Audit uses the edited 2 and not the saved 3: 4 − 2 leaves 2.
        assertEquals(2, remaining(order), 0.001);
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in; the first time also makes the warehouse, customer and three goods as the app's screens send them. */
    private static MainActivity start() {
        // The login runs every time. The setup below runs only the first time, because warehouseId
        // stays 0 until then.
        MainActivity main = StandIn.login();
        if (warehouseId == 0) {
            // Each entity is created, named and then saved, and its Id comes from the saved reply,
            // not from the created one.
            RepositoryDetailEntity w = call("Create", "Warehouse", "", "", RepositoryDetailEntity.class);
            w.Value.Name = "配货仓";
            warehouseId = call("Save", "Warehouse", ZipUtil.gzip(JSON.toJSONString(w.Value)), "", RepositoryDetailEntity.class).Value.Id;
            CustomerDetailEntity c = call("Create", "Trader", "", "[1]", CustomerDetailEntity.class);
            c.Value.Name = "配货客户";
            customerId = call("SaveLoad", "Trader", ZipUtil.gzip(JSON.toJSONString(c.Value)), "[1]", CustomerDetailEntity.class).Value.Id;
            apple = product("苹果", "6901000000011");
            pear = product("梨", "6901000000028");
            plum = product("李子", "6901000000035");
        }
        Object[] got = new Object[1];
        // A one-element array lets the lambda hand back the result, because the lambda can only
        // capture effectively final locals. The await blocks until DataSaver's callback has run.
        DataSaver.getRepositoryList(true, (DataSaver.OnGetDataListener<RepositoryListEntity>) data -> got[0] = data);
        StandIn.await(() -> got[0] != null);
        return main;
    }

    private static GoodsDetailEntity.ValueEntity product(String name, String code) {
        // The product is saved and then fetched again by its Id. The fetched copy is returned so
        // that its unit list carries what was stored, and line() reads the unit Id from it.
        GoodsDetailEntity.ValueEntity p = call("Create", "Product", "", "", GoodsDetailEntity.class).Value;
        p.Name = name;
        p.Status = 2;
        // One unit with factor 1 that is both basic and default, so quantities in it equal basic
        // quantities.
        ProductUnitEntity.ValueEntity unit = new ProductUnitEntity.ValueEntity();
        unit.Name = "个";
        unit.Factor = 1;
        unit.BasicFactor = 1;
        unit.IsBasic = true;
        unit.IsDefault = true;
        // The single items are wrapped in mutable lists, because Collections.singletonList cannot
        // be changed.
        p.ProductUnitList = new ArrayList<>(Collections.singletonList(unit));
        GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity b = new GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity();
        b.Barcode = code;
        p.ProductBarcodeList = new ArrayList<>(Collections.singletonList(b));
        call("SaveLoad", "Product", ZipUtil.gzip(JSON.toJSONString(p)), "", GoodsDetailEntity.class);
        return call("Fetch", "Product", "Id=" + p.Id, "", GoodsDetailEntity.class).Value;
    }

    /** A sales order of the customer in the warehouse, audited and posted when asked. */
    private static CreateOrderEntity.ValueEntity order(GoodsDetailEntity.ValueEntity a, double qa,
                                                       GoodsDetailEntity.ValueEntity b, double qb, boolean post) {
        // Each Save or Execute reply replaces o, so the next step sends the latest copy it was
        // given.
        CreateOrderEntity.ValueEntity o = call("Create", "SalesOutBill", "", "", CreateOrderEntity.class).Value;
        o.TraderId = customerId;
        o.TraderName = "配货客户";
        o.WarehouseId = warehouseId;
        o.WarehouseName = "配货仓";
        o.SalesOutBillItemList = new ArrayList<>();
        o.SalesOutBillItemList.add(line(a, qa));
        if (b != null) {
            o.SalesOutBillItemList.add(line(b, qb));
        }
        o = call("Save", "SalesOutBill", ZipUtil.gzip(JSON.toJSONString(o)), "", CreateOrderEntity.class).Value;
        if (post) {
            // When post is true, the two Execute calls run in this order with different arguments.
            // For an unposted order both are skipped.
            o = call("Execute", "SalesOutBill", ZipUtil.gzip(JSON.toJSONString(o)), "[1]", CreateOrderEntity.class).Value;
            o = call("Execute", "SalesOutBill", ZipUtil.gzip(JSON.toJSONString(o)), "[3]", CreateOrderEntity.class).Value;
        }
        return o;
    }

    /**
     * Every line is priced at 2, so TotalPrice is 2 × quantity; for example, 10 apples give 20.
     * Quantity and BasicQuantity match because the unit factor is 1.
     */
    private static SaleGoodsItem.ValueEntity line(GoodsDetailEntity.ValueEntity p, double quantity) {
        SaleGoodsItem.ValueEntity i = new SaleGoodsItem.ValueEntity();
        i.ProductId = p.Id;
        i.ProductName = p.Name;
        i.UnitId = p.ProductUnitList.get(0).Id;
        i.BasicUnitId = i.UnitId;
        i.BasicUnitName = "个";
        i.Quantity = quantity;
        i.BasicQuantity = quantity;
        i.SalesType = 1;
        i.WarehouseId = warehouseId;
        i.BasicUnitPrice = 2;
        i.ActualUnitPrice = 2;
        i.UnitPrice = 2;
        i.ActualPrice = 2;
        i.TotalPrice = 2 * quantity;
        i.ProductUnitList = p.ProductUnitList;
        return i;
    }

    /** What the order still has to dispatch, as the new-bill screen asks for it. */
    private static double remaining(CreateOrderEntity.ValueEntity o) {
        // Limits the query to this order's lines in the test warehouse and customer and leaves out
        // SalesType 2.
        SelectSalesOutBillItemListEntity l = call("FetchList", "SelectSalesOutBillItemList", "BillId=" + o.Id
                + " and SalesType!=2 and WarehouseId=" + warehouseId + " and TraderId=" + customerId, "", SelectSalesOutBillItemListEntity.class);
        double left = 0;
        for (SelectSalesOutBillItemListEntity.ValueEntity i : l.Value) {
            // The open amount of each line is its basic quantity minus what bills reference. For
            // example, an order of 10 with 4 on an audited bill gives 6.
            left += i.BasicQuantity - i.ReferencedQuantity;
        }
        return left;
    }

    private static String barcode(GoodsDetailEntity.ValueEntity p) {
        return p.ProductBarcodeList.get(0).Barcode;
    }

    private static Activity tab(MainActivity main, int id) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.findViewById(id).performClick());
        return main;
    }

    /** Hands the finished screen's result back to the one that started it. */
    private static void back(Activity done, Activity to) {
        // Idles first so that the finish and any pending work on the main thread have run before
        // the assert.
        shadowOf(to.getMainLooper()).idle();
        assertTrue(done.isFinishing());
        // Only the query list reloads on return. Its current adapter is kept so that a new one can
        // be spotted.
        ListView list = to instanceof QueryDispatchBillActivity ? to.findViewById(R.id.lvContent) : null;
        Object old = list == null ? null : list.getAdapter();
        // Passes the finished screen's result code and intent to the earlier screen's
        // onActivityResult.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(to.getMainLooper()).idle();
        if (list != null) {
            // A reloaded list installs a new adapter, so waiting for a different instance waits
            // for the reload.
            StandIn.await(() -> list.getAdapter() != null && list.getAdapter() != old);
        }
    }

    /** A new bill from the query list: warehouse, customer and the customer's posted order, its lines loaded. */
    private static CreateSalesDispatchBillActivity newBill(QueryDispatchBillActivity query, CreateOrderEntity.ValueEntity order) {
        // The title bar's right icon starts a new bill.
        StandIn.click(query, R.id.title_view_right);
        CreateSalesDispatchBillActivity create = next(query, CreateSalesDispatchBillActivity.class);
        // The date field is filled once the screen has loaded, so it is used as the ready signal
        // here and in open().
        StandIn.await(() -> text(create, R.id.ciDate).length() > 0);

        assertTrue(create.findViewById(R.id.ciRepository).performClick());
        chooseInWheel("配货仓");
        assertTrue(create.findViewById(R.id.ciName).performClick());
        ChooseCustomerActivity choose = next(create, ChooseCustomerActivity.class);
        assertEquals(7, choose.getIntent().getIntExtra("type", 0));
        ListView customers = choose.findViewById(R.id.lvContent);
        StandIn.await(() -> customers.getAdapter() != null && customers.getAdapter().getCount() > 0);
        // The customer is found by name through positionOf, not assumed to be at position 0.
        customers.performItemClick(null, positionOf(customers, "配货客户"), 0);
        back(choose, create);
        assertEquals("配货客户", text(create, R.id.ciName));

        create.findViewById(R.id.rlAddIcons).performClick();
        SelectSalesOutBillListActivity select = next(create, SelectSalesOutBillListActivity.class);
        ListView bills = select.findViewById(R.id.lvContent);
        StandIn.await(() -> bills.getAdapter() != null);
        // The order row is clicked through its own view built by getView, not through
        // performItemClick on the list.
        bills.getAdapter().getView(positionOf(bills, order.Code), null, bills).performClick();
        back(select, create);
        ListView lines = create.findViewById(R.id.lvContent);
        // The order's single line must be loaded before the bill is used.
        StandIn.await(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        return create;
    }

    /** Opens the bill of the given amount in the query list's current tab. */
    private static CreateSalesDispatchBillActivity open(QueryDispatchBillActivity query, double amount) {
        ListView list = query.findViewById(R.id.lvContent);
        // Checks every row and keeps the last one whose Amount equals amount, compared exactly as
        // doubles. The assert fails if none matches.
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SalesDispatchBillInfoListEntity.ValueEntity) list.getAdapter().getItem(i)).Amount == amount) {
                at = i;
            }
        }
        assertTrue(at >= 0);
        list.getAdapter().getView(at, null, list).performClick();
        CreateSalesDispatchBillActivity bill = next(query, CreateSalesDispatchBillActivity.class);
        StandIn.await(() -> text(bill, R.id.ciDate).length() > 0);
        return bill;
    }

    /**
     * Works on the latest WheelViewBottomDialog: the item click sets its choice and tells the
     * listener, and then OK closes the dialog and runs the OK callback.
     */
    private static void chooseInWheel(String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView items = d.findViewById(R.id.wheel_dialog_list);
        items.performItemClick(null, positionOf(items, name), 0);
        d.findViewById(R.id.wheel_dialog_ok).performClick();
    }

    /**
     * Matches on the item's JSON form, so the text may be in any field. The first match wins, and
     * no match throws AssertionError.
     */
    private static int positionOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(JSON.toJSONString(list.getAdapter().getItem(i))).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("not in list: " + text);
    }

    private static void search(ScanCheckGoodsActivity scan, String code) {
        // Resets the toasts so that toast() waits for a toast from this search and not an older
        // one.
        ShadowToast.reset();
        com.valnevik.yifa.view.SearchView sv = scan.findViewById(R.id.searchView);
        sv.getEditText().setText(code);
        sv.findViewById(R.id.search_view_submit).performClick();
    }

    private static void toast(int id) {
        // Polls until the latest toast text equals the resource string.
        StandIn.await(() -> getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void scanCode(ScanCheckActivity check, String code) {
        // Only the text is set. No submit button is pressed, unlike in search().
        ShadowToast.reset();
        ((com.valnevik.yifa.view.CzechYuanSearchView) check.findViewById(R.id.searchView)).getEditText().setText(code);
    }

    private static EditText edit(Activity a, int id) {
        // The CustomEditItem holds its own EditText inside it. Any other view type here fails the
        // cast.
        return ((com.valnevik.yifa.view.CustomEditItem) a.findViewById(id)).getEditText();
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // Any view that is not a CustomEditItem must be a TextView, or the cast throws.
        return v instanceof com.valnevik.yifa.view.CustomEditItem ? edit(a, id).getText().toString() : ((TextView) v).getText().toString();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.application.getString(id);
    }
}
