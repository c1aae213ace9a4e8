/*
 * Drives the sales screens end to end under Robolectric, against the StandIn server that is
 * started once for the class. Each test logs in through start(). On the class's first call,
 * start() also seeds a warehouse, a customer, products with units, barcodes, properties and stock
 * by sending records through call(). Each next screen is built from the intent the previous screen
 * started and is kept in OPEN, so closeAll can destroy it after the test. Assertions read order
 * lines from DataSaver, toasts and dialogs from Robolectric shadows, and bill state back from the
 * server through fetch().
 */
package com.valnevik.yifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.net.core.entity.JsonEntity;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.RequestClient;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.CustomerDetailEntity;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.ChooseGoodsActivity;
import com.valnevik.yifa.ui.activity.CreateOrderActivity;
import com.valnevik.yifa.ui.activity.EditOrderActivity;
import com.valnevik.yifa.ui.activity.FilterOrderActivity;
import com.valnevik.yifa.ui.activity.GoodsListActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.ui.activity.QueryOrderActivity;
import com.valnevik.yifa.ui.activity.ScanActivity;
import com.valnevik.yifa.ui.activity.SearchSalesGoodsItemActivity;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.SearchView;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Sales orders and returns, picking goods, the order query, audit/post/anti-audit/delete. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {

    /**
     * Registered on the biscuit during seeding, so typing it into the scan screen must open the
     * line screen for that product.
     */
    private static final String BARCODE = "6901234567892";
    /**
     * Holds every controller created by open(); close() tears down one screen early and closeAll
     * tears down the rest after each test.
     */
    private static final java.util.List<ActivityController<?>> OPEN = new java.util.ArrayList<>();
    /**
     * Shared by every test in the class, so only the first start() seeds and later tests reuse the
     * same records.
     */
    private static boolean seeded;
    /**
     * The server's Id for the seeded customer, used as the trader on the purchase bill that stocks
     * the biscuits.
     */
    private static int customerId;

    @BeforeClass
    public static void server() throws Exception {
        // seeded is cleared here, so the first start() of this class run seeds the server again.
        StandIn.start();
        seeded = false;
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** Logs in; the first time also makes a warehouse, a customer and two products as their screens send them. */
    private static MainActivity start() {
        // The first login happens before seeding; once seeding has run, start() logs in again and
        // returns that second main screen.
        MainActivity main = StandIn.login();
        if (!seeded) {
            // Each call returns an entity whose Value.Id is the new record's Id. The warehouse is
            // parsed as CustomerDetailEntity because only Value.Id is read from it.
            int store = call("Save", "Warehouse", "{Id:0,Name:'主仓库',Status:2,TypeId:2}", "", CustomerDetailEntity.class).Value.Id;
            customerId = call("SaveLoad", "Trader", "{Id:0,Name:'华联超市',Mnemonic:'HLCS',Flag:1,Status:2,"
                    + "TraderContactList:[{Id:0,ContactName:'张三',Mobile:'13800000000'}]}", "[1]", CustomerDetailEntity.class).Value.Id;
            call("SaveLoad", "Product", "{Id:0,Name:'矿泉水',Mnemonic:'KQS',Status:1,IsSimple:false,Price1:2.5,"
                    + "ProductUnitList:[{Id:0,Name:'瓶',Factor:1,BasicFactor:1,IsBasic:true,IsDefault:true}]}", "", GoodsDetailEntity.class);
            // The biscuit carries BARCODE for the scanning tests, and its Id is kept so the
            // purchase bill below can stock it.
            int biscuit = call("SaveLoad", "Product", "{Id:0,Name:'饼干',Mnemonic:'BG',Status:1,IsSimple:false,Price1:6,"
                    + "ProductUnitList:[{Id:0,Name:'包',Factor:1,BasicFactor:1,IsBasic:true,IsDefault:true}],"
                    + "ProductBarcodeList:[{Barcode:'" + BARCODE + "',UnitId:0}]}", "", GoodsDetailEntity.class).Value.Id;
            // The towel has Price1 10, Price2 8 and price system 2 flagged protective.
            // warnsBelowTheProtectivePrice expects 10 to be shown, a warning at 7 and acceptance
            // at 8.
            call("SaveLoad", "Product", "{Id:0,Name:'毛巾',Mnemonic:'MJ',Status:1,IsSimple:false,Price1:10,Price2:8,"
                    + "PriceSystemList:[{Id:2,Name:'价格2',IsProtectivePrice:true}],"
                    + "ProductUnitList:[{Id:0,Name:'条',Factor:1,BasicFactor:1,IsBasic:true,IsDefault:true}],"
                    + "ProductBarcodeList:[{Barcode:'6900000000017',UnitId:0}]}", "", GoodsDetailEntity.class);
            // Two properties with ParentId 0 each get one child value. The shirt points ProperyId1
            // and ProperyId2 at the two parents, and each child is granted to it, which makes a
            // colour-and-size product.
            int colour = call("Save", "ProductPropery", "{Id:0,Name:'颜色',ParentId:0}", "", CustomerDetailEntity.class).Value.Id;
            int size = call("Save", "ProductPropery", "{Id:0,Name:'尺码',ParentId:0}", "", CustomerDetailEntity.class).Value.Id;
            int red = call("Save", "ProductPropery", "{Id:0,Name:'红',ParentId:" + colour + "}", "", CustomerDetailEntity.class).Value.Id;
            int large = call("Save", "ProductPropery", "{Id:0,Name:'L',ParentId:" + size + "}", "", CustomerDetailEntity.class).Value.Id;
            int shirt = call("SaveLoad", "Product", "{Id:0,Name:'T恤',Mnemonic:'TX',Status:1,IsSimple:false,Price1:30,"
                    + "ProperyId1:" + colour + ",ProperyId2:" + size + ","
                    + "ProductUnitList:[{Id:0,Name:'件',Factor:1,BasicFactor:1,IsBasic:true,IsDefault:true}]}", "", GoodsDetailEntity.class).Value.Id;
            for (int propery : new int[]{red, large}) {
                call("Save", "ProductProperyGrant", "{Id:0,ProductId:" + shirt + ",ProductProperyId:" + propery + "}", "", CustomerDetailEntity.class);
            }
            // 采购入库 100 包饼干到主仓库（审核、记账），开单才有库存
            int in = call("Create", "PurchaseEnterBill", "", "", CustomerDetailEntity.class).Value.Id;
            String bill = "{Id:" + in + ",TraderId:" + customerId + ",WarehouseId:" + store + ",PurchaseEnterBillItemList:["
                    + "{ProductId:" + biscuit + ",Quantity:100,BasicQuantity:100}]}";
            // The same bill text is executed twice, first with "[1]" and then with "[3]"; the
            // biscuit stock that the later tests read comes from this bill.
            call("Execute", "PurchaseEnterBill", bill, "[1]", CustomerDetailEntity.class);
            call("Execute", "PurchaseEnterBill", bill, "[3]", CustomerDetailEntity.class);
            // Set only once every seeding call has returned, so a failure part way leaves the next
            // start() to seed again.
            seeded = true;
            main = StandIn.login();
        }
        return main;
    }

    @Test
    public void createsAnOrderWithAListedAndAScannedLineThenSavesAuditsAndPostsIt() {
        // Opens tab 1's create tile, which must start the customer list with type 0. The first
        // customer row is the seeded one, so its name and contact fill the header.
        CreateOrderActivity order = openOrder(start(), 1, R.id.ciCreate, 0);
        assertEquals("华联超市", text(order, R.id.ciName));
        assertEquals("张三", text(order, R.id.ciContact));

        pickFromList(order, "矿泉水", "3");
        // Setting the scan field's text is enough for the scan screen to start the line screen; no
        // submit is pressed.
        ScanActivity scan = next(order, ScanActivity.class, R.id.tvScan);
        ((SearchView) scan.findViewById(R.id.searchView)).getEditText().setText(BARCODE);
        ChooseGoodsActivity goods = awaitNext(scan, ChooseGoodsActivity.class);
        setLine(order, goods, "2");
        assertEquals(2, lines(order).size());
        assertEquals("饼干", lines(order).get(1).ProductName);
        assertEquals(12.0, lines(order).get(1).TotalPrice, 0.001);

        // The search screen lists the order's own lines, so clicking the first match reopens the
        // biscuit line with its quantity of 2.
        SearchSalesGoodsItemActivity search = next(order, SearchSalesGoodsItemActivity.class, R.id.btnSearch);
        android.widget.EditText keyword = search.findViewById(R.id.etSearch);
        keyword.setText("饼干");
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        android.support.v7.widget.RecyclerView found = search.findViewById(R.id.recycleViewSearch);
        // A RecyclerView has no view holders until it is measured and laid out. A spec of 0 is
        // UNSPECIFIED, and the 480 by 800 layout then binds position 0.
        found.measure(0, 0);
        found.layout(0, 0, 480, 800);
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        ChooseGoodsActivity edit = awaitNext(search, ChooseGoodsActivity.class);
        assertEquals("2", text(edit, R.id.ciNumber));
        ((CustomEditItem) edit.findViewById(R.id.ciNumber)).getEditText().setText("5");
        edit.findViewById(R.id.title_view_right_text).performClick();
        assertEquals(30.0, lines(order).get(1).TotalPrice, 0.001);
        double total = lines(order).get(0).TotalPrice + 30.0;
        // tvTotalPrice is a private field of the order screen, so it is read by reflection.
        android.widget.TextView shown = org.robolectric.util.ReflectionHelpers.getField(order, "tvTotalPrice");
        StandIn.await(() -> shown.getText().toString().equals("￥" + com.valnevik.yifa.util.NumberUtil.formatDouble2String(total)));

        StandIn.click(order, R.id.tvSave);
        awaitToast(order.getString(R.string.save_success));
        // The same tvAudit button is tapped twice: the first tap audits and the second posts, each
        // confirmed by its own toast.
        StandIn.click(order, R.id.tvAudit);
        awaitToast(order.getString(R.string.audit_success));
        StandIn.click(order, R.id.tvAudit);
        awaitToast(order.getString(R.string.account_success));
        CreateOrderEntity.ValueEntity bill = fetch(lines(order).get(0).BillId);
        assertEquals(4, bill.Status);
        assertEquals(total, bill.Amount, 0.001);
        assertEquals(2, bill.SalesOutBillItemList.size());
    }

    @Test
    public void makesAReturnOrderFromTheStockTab() {
        // Tab 2's returned tile must start the customer list with type 1, and the order screen
        // then shows the return title.
        CreateOrderActivity order = openOrder(start(), 2, R.id.ciReturned, 1);
        assertEquals(order.getString(R.string.return_order_title),
                ((android.widget.TextView) order.findViewById(R.id.title_view_title)).getText().toString());
        pickFromList(order, "矿泉水", "1");
        // Lines added to a return order carry SalesType 2, and the saved bill item must keep that
        // value.
        assertEquals(2, lines(order).get(0).SalesType);
        StandIn.click(order, R.id.tvSave);
        awaitToast(order.getString(R.string.save_success));
        assertEquals(2, fetch(lines(order).get(0).BillId).SalesOutBillItemList.get(0).SalesType);
    }

    @Test
    public void findsOrdersByStatusAndKeywordThenPostsBackAndDeletesADraft() {
        MainActivity main = start();
        // Reads the biscuit's stock text from the stock tab before ordering, so the posted amount
        // can be checked against it later.
        String before = stock(main, "饼干");
        CreateOrderActivity order = openOrder(main, 1, R.id.ciCreate, 0);
        GoodsListActivity goods = next(order, GoodsListActivity.class, R.id.tvManualAdd);
        clickProduct(goods, "饼干");
        ChooseGoodsActivity line = awaitNext(goods, ChooseGoodsActivity.class);
        android.widget.TextView tooltip = line.findViewById(R.id.tvStock);
        // The line screen's stock hint must equal the part of the stock row that follows the
        // full-width colon.
        StandIn.await(() -> before.endsWith("：" + tooltip.getText()));
        setLine(order, line, "4");
        StandIn.click(order, R.id.tvSave);
        awaitToast(order.getString(R.string.save_success));
        StandIn.click(order, R.id.tvAudit);
        awaitToast(order.getString(R.string.audit_success));
        StandIn.click(order, R.id.tvAudit);
        awaitToast(order.getString(R.string.account_success));
        int posted = lines(order).get(0).BillId;
        // After 4 biscuits are posted, the number in the earlier stock text is reduced by 4, for
        // example 100 to 96, and the rest of the text must be unchanged.
        assertEquals(stockText(before, -4), stock(main, "饼干"));
        // The posted order's screen is destroyed now, so it no longer receives broadcasts while
        // the draft is being made.
        close(order);

        // This second order is only saved, never audited, which keeps it as a draft for the query
        // and the delete at the end.
        CreateOrderActivity draft = openOrder(main, 1, R.id.ciCreate, 0);
        pickFromList(draft, "矿泉水", "1");
        StandIn.click(draft, R.id.tvSave);
        awaitToast(draft.getString(R.string.save_success));
        int draftId = lines(draft).get(0).BillId;

        QueryOrderActivity query = next(tab(main, 1), QueryOrderActivity.class, R.id.ciQuery);
        ListView list = query.findViewById(R.id.lvContent);
        StandIn.await(() -> list.getAdapter() != null);
        query.findViewById(R.id.title_view_right_text).performClick();
        FilterOrderActivity filter = awaitNext(query, FilterOrderActivity.class);
        StandIn.type(filter, R.id.etKeyword, "HLCS");
        StandIn.click(filter, R.id.btnOk);
        // Robolectric does not hand the filter screen's setResult back on its own. receiveResult
        // delivers it to the query screen with the original request intent.
        shadowOf(query).receiveResult(filter.getIntent(), Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Filtered by the customer's mnemonic HLCS, the default tab lists the draft first and tab
        // 3 lists the posted bill first.
        assertEquals(draftId, row(list, 0).Id);
        StandIn.click(query, R.id.rlTab3);
        assertEquals(posted, row(list, 0).Id);

        // Clicking the posted row must start EditOrderActivity with type 4. The same intent is
        // reused later with type 2.
        clickRow(list, 0);
        Intent open = shadowOf(query).getNextStartedActivity();
        assertEquals(4, open.getIntExtra("type", 0));
        EditOrderActivity edit = open(EditOrderActivity.class, open);
        StandIn.await(() -> text(edit, R.id.ciName).length() > 0);
        // Anti-audit on the type 4 screen undoes the posting: the server status returns to 2 and
        // the biscuit stock text matches its earlier value again.
        StandIn.click(edit, R.id.tvAntiAudit);
        awaitToast(edit.getString(R.string.negative_posting_successful));
        assertEquals(2, fetch(posted).Status);
        assertEquals(before, stock(main, "饼干"));
        // Reopened with type 2, the same button undoes the audit instead, and the status becomes
        // 1.
        open.putExtra("type", 2);
        EditOrderActivity audited = open(EditOrderActivity.class, open);
        StandIn.await(() -> text(audited, R.id.ciName).length() > 0);
        StandIn.click(audited, R.id.tvAntiAudit);
        awaitToast(audited.getString(R.string.anti_audit_successful));
        assertEquals(1, fetch(posted).Status);

        // The draft screen is still open. Its title's right button asks for confirmation, and
        // after the positive button the server must report status 33.
        draft.findViewById(R.id.title_view_right).performClick();
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(draft.getString(R.string.delete_success));
        assertEquals(33, fetch(draftId).Status);
    }

    @Test
    public void remembersTheLastPriceForTheCustomerProductAndUnit() {
        MainActivity main = start();
        CreateOrderActivity first = openOrder(main, 1, R.id.ciCreate, 0);
        GoodsListActivity list = next(first, GoodsListActivity.class, R.id.tvManualAdd);
        clickProduct(list, "矿泉水");
        ChooseGoodsActivity line = awaitNext(list, ChooseGoodsActivity.class);
        // The price field first fills with the water's Price1 of 2.5.
        StandIn.await(() -> text(line, R.id.ciPrice).equals("2.5"));
        CustomEditItem price = line.findViewById(R.id.ciPrice);
        // The price field takes focus before the new price is typed, as a user would tap it first.
        price.getEditText().requestFocus();
        price.getEditText().setText("2.8");
        setLine(first, line, "1");
        assertEquals(2.8, lines(first).get(0).ActualPrice, 0.001);
        close(first);

        // A new order for the same customer must offer 2.8 for the water unit, the last price
        // used. The biscuit, never priced by hand, keeps its Price1 of 6.
        CreateOrderActivity second = openOrder(main, 1, R.id.ciCreate, 0);
        pickFromList(second, "矿泉水", "1");
        assertEquals(2.8, lines(second).get(0).ActualPrice, 0.001);
        pickFromList(second, "饼干", "1");
        assertEquals(6.0, lines(second).get(1).ActualPrice, 0.001);
    }

    @Test
    public void refusesAColourAndSizeLineWithoutAQuantity() {
        CreateOrderActivity order = openOrder(start(), 1, R.id.ciCreate, 0);
        GoodsListActivity list = next(order, GoodsListActivity.class, R.id.tvManualAdd);
        clickProduct(list, "T恤");
        ChooseGoodsActivity line = awaitNext(list, ChooseGoodsActivity.class);
        // Waits for the shirt's price of 30 to load, so the click that follows meets the quantity
        // check and not a screen still loading.
        StandIn.await(() -> text(line, R.id.ciPrice).equals("30"));
        // Saving straight away is refused with the empty-number toast; the screen stays open and
        // no line is added.
        line.findViewById(R.id.title_view_right_text).performClick();
        assertEquals(line.getString(R.string.empty_number), ShadowToast.getTextOfLatestToast());
        assertTrue(!line.isFinishing());
        assertEquals(0, lines(order).size());
    }

    @Test
    public void warnsBelowTheProtectivePrice() {
        CreateOrderActivity order = openOrder(start(), 1, R.id.ciCreate, 0);
        ScanActivity scan = next(order, ScanActivity.class, R.id.tvScan);
        ((SearchView) scan.findViewById(R.id.searchView)).getEditText().setText("6900000000017");
        ChooseGoodsActivity line = awaitNext(scan, ChooseGoodsActivity.class);
        StandIn.await(() -> text(line, R.id.ciPrice).equals("10"));
        CustomEditItem price = line.findViewById(R.id.ciPrice);
        price.getEditText().requestFocus();
        // A price of 7 is below the towel's protective Price2 of 8, so saving shows the base-price
        // dialog and keeps the screen open. A price of 8 then passes.
        price.getEditText().setText("7");
        line.findViewById(R.id.title_view_right_text).performClick();
        android.app.Dialog warning = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(line.getString(R.string.remind_base_price),
                ((android.widget.TextView) warning.findViewById(R.id.czech_dialog_content)).getText().toString());
        assertTrue(!line.isFinishing());
        price.getEditText().setText("8");
        setLine(order, line, "1");
        assertEquals(8.0, lines(order).get(0).ActualPrice, 0.001);
    }

    @Test
    public void scansAgainAfterABarcodeWithNoGoods() {
        CreateOrderActivity order = openOrder(start(), 1, R.id.ciCreate, 0);
        ScanActivity scan = next(order, ScanActivity.class, R.id.tvScan);
        android.widget.EditText field = ((SearchView) scan.findViewById(R.id.searchView)).getEditText();
        // A barcode with no goods only raises the nothing-found toast. The same scan screen must
        // still accept BARCODE afterwards.
        field.setText("6900000000099");
        awaitToast(scan.getString(R.string.nothing_result));
        field.setText(BARCODE);
        awaitNext(scan, ChooseGoodsActivity.class);
    }

    @Test
    public void keepsTheOrderWhenTheScreenIsRecreated() {
        CreateOrderActivity order = openOrder(start(), 1, R.id.ciCreate, 0);
        pickFromList(order, "矿泉水", "2");
        int billId = lines(order).get(0).BillId;
        // Finds this order screen's controller in OPEN, so recreate() can destroy and rebuild it
        // as a configuration change would.
        ActivityController<?> screen = OPEN.stream().filter(c -> c.get() == order).findFirst().get();
        screen.recreate();
        // The lines come from DataSaver, so this checks that the saved list still holds the one
        // line with its bill after the rebuild.
        assertEquals(1, lines(order).size());
        assertEquals(billId, lines(order).get(0).BillId);
    }

    @Test
    public void gatesDeletingPostingAndTheQueryByThePermissionsLoginSaved() {
        // Runs start() so seeding and the default login happen, then switches to the "sales" user.
        start();
        MainActivity main = loginAs("sales");
        CreateOrderActivity order = openOrder(main, 1, R.id.ciCreate, 0);
        pickFromList(order, "饼干", "1");
        StandIn.click(order, R.id.tvSave);
        awaitToast(order.getString(R.string.save_success));
        order.findViewById(R.id.title_view_right).performClick();
        // The delete button shows a no-permission dialog instead of deleting. Auditing still
        // succeeds, but posting is refused and the bill stays at status 2.
        assertDialog(order.getString(R.string.do_not_have_delete_order_permission));
        StandIn.click(order, R.id.tvAudit);
        awaitToast(order.getString(R.string.audit_success));
        StandIn.click(order, R.id.tvAudit);
        assertDialog(order.getString(R.string.do_not_have_accounting_permission));
        assertEquals(2, fetch(lines(order).get(0).BillId).Status);
        StandIn.click(tab(main, 1), R.id.ciQuery);
        // The query tile also shows a dialog, and no screen is started from the main screen.
        assertDialog(order.getString(R.string.do_not_have_check_permission));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refusesToAuditAnOrderWithoutACustomer() {
        start();
        // Creates a bill and saves it straight through the server with no customer set. Its JSON
        // starts with "{", so it is gzipped like any other record.
        CreateOrderEntity created = call("Create", "SalesOutBill", "", "", CreateOrderEntity.class);
        call("Save", "SalesOutBill", com.alibaba.fastjson.JSON.toJSONString(created.Value), "", CreateOrderEntity.class);
        Intent intent = new Intent().putExtra("orderId", created.Value.Id);
        CreateOrderActivity order = open(CreateOrderActivity.class, intent);
        // The agent field filling in is taken as the sign that the bill has loaded. Audit is then
        // refused with the missing-customer toast, and the status stays 1.
        StandIn.await(() -> text(order, R.id.ciAgent).length() > 0);
        StandIn.click(order, R.id.tvAudit);
        awaitToast(order.getString(R.string.remind_customer_empty));
        assertEquals(1, fetch(created.Value.Id).Status);
    }

    /** A request held up in the client while another one starts and ends still gets its answer. */
    @Test
    public void aRequestHeldUpWhileAnotherEndsStillGetsItsAnswer() throws Exception {
        // The app's shared AsyncHttpClient is a private static field of RequestClient. The test
        // takes its Apache client so it can insert an interceptor in front of all others.
        Field field = RequestClient.class.getDeclaredField("client");
        field.setAccessible(true);
        DefaultHttpClient http = (DefaultHttpClient) ((AsyncHttpClient) field.get(null)).getHttpClient();
        CountDownLatch held = new CountDownLatch(1), ended = new CountDownLatch(1);
        // Blocks only the request whose URI ends in "?held": it signals held, then waits up to 15
        // seconds for ended.
        HttpRequestInterceptor hold = (request, context) -> {
            if (request.getRequestLine().getUri().endsWith("?held")) {
                held.countDown();
                try {
                    ended.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // HttpRequestInterceptor may only throw HttpException or IOException, so the
                    // interruption is wrapped in an IOException.
                    throw new IOException(e);
                }
            }
        };
        http.addRequestInterceptor(hold, 0);
        try {
            StandIn.pointApp();
            String url = Constants.CUrl.PHONE_USER_INFO_URL + "/GetServerVersion";
            AtomicReference<String> first = post(url + "?held");
            // The second request is sent only once the first is blocked inside the client, and it
            // must finish while the first is still held.
            StandIn.await(() -> held.getCount() == 0);
            AtomicReference<String> second = post(url);
            StandIn.await(() -> second.get() != null);
            // Releasing the first request afterwards must still deliver its success, not a failure
            // text.
            ended.countDown();
            StandIn.await(() -> first.get() != null);
            assertEquals("answer", first.get());
        } finally {
            // The lambda is the only instance of its class, so removing by class removes just this
            // interceptor. The finally block keeps it from blocking later tests.
            http.removeRequestInterceptorByClass(hold.getClass());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Posts through the app's Requester; the reference gets "answer", or the failure. */
    private static AtomicReference<String> post(String url) {
        // Stays null until a callback runs. Success stores "answer" and failure stores the
        // throwable's text, so a caller compares against "answer".
        AtomicReference<String> got = new AtomicReference<>();
        Requester.post(url, new RequestParams(), StandIn.Answer.class, new RequestListener<StandIn.Answer>() {
            @Override
            public void onSuccess(StandIn.Answer entity) {
                got.set("answer");
            }

            @Override
            public void onFailure(int what, String error, Throwable e) {
                got.set(String.valueOf(e));
            }
        });
        return got;
    }

    /** As StandIn.login, for another seeded user. */
    private static MainActivity loginAs(String user) {
        com.valnevik.yifa.ui.activity.LoginActivity login = open(com.valnevik.yifa.ui.activity.LoginActivity.class, new Intent());
        // Enters the key code first. The port field becoming non-empty is taken as the sign that
        // the key step finished, before the user name and password are typed.
        StandIn.type(login, R.id.etKeyCode, "YIFA-373");
        StandIn.click(login, R.id.btnKeyCode);
        StandIn.await(() -> ((android.widget.EditText) login.findViewById(R.id.etPort)).getText().length() > 0);
        StandIn.type(login, R.id.etUserName, user);
        StandIn.type(login, R.id.etPassword, "123456");
        StandIn.click(login, R.id.btnLogin);
        // Waits for the login screen to finish, then opens the MainActivity it started.
        StandIn.await(login::isFinishing);
        return awaitNext(login, MainActivity.class);
    }

    /** The product's row in the stock query of the stock tab (TabInventory ciSearch). */
    private static String stock(MainActivity main, String name) {
        // Each call opens a fresh stock query screen from tab 2, which joins OPEN. Every adapter
        // row is built and compared by tvName, and the first match's tvQuantity text is returned;
        // the result is null if no row matches.
        com.valnevik.yifa.ui.activity.InventoryQueryActivity query =
                next(tab(main, 2), com.valnevik.yifa.ui.activity.InventoryQueryActivity.class, R.id.ciSearch);
        ListView list = query.findViewById(R.id.lvContent);
        StandIn.await(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((android.widget.TextView) row.findViewById(R.id.tvName)).getText().toString())) {
                return ((android.widget.TextView) row.findViewById(R.id.tvQuantity)).getText().toString();
            }
        }
        return null;
    }

    /** "库存：100包" with n more packs. */
    private static String stockText(String shown, int n) {
        // Keeps only digits, dots and minus signs, so "库存：100包" gives "100". With n of -4 the
        // formatted 96 replaces "100" in the original text.
        String q = shown.replaceAll("[^0-9.-]", "");
        return shown.replace(q, com.valnevik.yifa.util.NumberUtil.formatDouble2String(Double.parseDouble(q) + n));
    }

    private static void assertDialog(String message) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Reads the platform message view of the latest dialog, then dismisses the dialog.
        assertEquals(message, ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
    }

    /** Taps a tab's tile, picks the first customer and returns the order screen once its new bill has arrived. */
    private static CreateOrderActivity openOrder(MainActivity main, int tab, int tile, int type) {
        // The customer list must have been started with the expected type: 0 for the create tile,
        // 1 for the returned tile.
        ChooseCustomerActivity choose = next(tab(main, tab), ChooseCustomerActivity.class, tile);
        assertEquals(type, choose.getIntent().getIntExtra("type", -1));
        ListView customers = choose.findViewById(R.id.lvContent);
        StandIn.await(() -> customers.getAdapter() != null && customers.getAdapter().getCount() > 0);
        clickRow(customers, 0);
        CreateOrderActivity order = awaitNext(choose, CreateOrderActivity.class);
        // The customer name filling the header is taken as the sign that the new bill has arrived.
        StandIn.await(() -> text(order, R.id.ciName).length() > 0);
        return order;
    }

    /** Adds the row'th product of the goods list with the given quantity. */
    private static void pickFromList(CreateOrderActivity order, String name, String quantity) {
        // Finds the product by its name in the goods list, then sets the line.
        GoodsListActivity list = next(order, GoodsListActivity.class, R.id.tvManualAdd);
        clickProduct(list, name);
        setLine(order, awaitNext(list, ChooseGoodsActivity.class), quantity);
    }

    /** Types the quantity on the line screen, saves it and waits for the order's auto-save. */
    private static void setLine(CreateOrderActivity order, ChooseGoodsActivity goods, String quantity) {
        // Counts the lines first, so the wait below can tell when the new line has been appended.
        int before = lines(order).size();
        // Waits for the default quantity "1" and for a loaded price; the pattern "0?" matches both
        // "" and "0".
        StandIn.await(() -> text(goods, R.id.ciNumber).equals("1") && !text(goods, R.id.ciPrice).matches("0?"));
        ((CustomEditItem) goods.findViewById(R.id.ciNumber)).getEditText().setText(quantity);
        goods.findViewById(R.id.title_view_right_text).performClick();
        assertTrue(goods.isFinishing());
        // The new line at index before must have a non-zero BillId, meaning the order was saved
        // with it.
        StandIn.await(() -> lines(order).size() == before + 1 && lines(order).get(before).BillId != 0);
    }

    private static void clickProduct(GoodsListActivity list, String name) {
        ListView goods = list.findViewById(R.id.lvContent);
        // Waits for more than one row before searching, then clicks every row whose Name matches.
        StandIn.await(() -> goods.getAdapter() != null && goods.getAdapter().getCount() > 1);
        for (int i = 0; i < goods.getAdapter().getCount(); i++) {
            if (name.equals(((com.valnevik.yifa.net.custom.entity.GoodsListEntity.ValueEntity) goods.getAdapter().getItem(i)).Name)) {
                clickRow(goods, i);
            }
        }
    }

    private static java.util.List<SaleGoodsItem.ValueEntity> lines(CreateOrderActivity order) {
        // The lines come from DataSaver's current list, which the order screen keeps.
        return com.valnevik.yifa.util.DataSaver.getCurrentGoodsItemList();
    }

    private static Activity tab(MainActivity main, int index) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(index);
        // Idling the main looper lets the page switch and create its views before a tile on it is
        // clicked.
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    private static <A extends Activity> A next(Activity from, Class<A> cls, int clicked) {
        StandIn.click(from, clicked);
        return awaitNext(from, cls);
    }

    private static <A extends Activity> A awaitNext(Activity from, Class<A> cls) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started screen is opened
        // once. The array carries that intent out of the lambda.
        StandIn.await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return open(cls, started[0]);
    }

    /** Starts a screen; all are destroyed after the test, as the user leaves them (order screens listen for broadcasts). */
    private static <A extends Activity> A open(Class<A> cls, Intent intent) {
        // setup() runs create, start and resume. The controller is kept so the screen can be
        // destroyed later.
        ActivityController<A> c = Robolectric.buildActivity(cls, intent).setup();
        OPEN.add(c);
        return c.get();
    }

    private static void close(Activity activity) {
        for (ActivityController<?> c : OPEN) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
            }
        }
        // Removal happens after the loop, since removing inside the for-each would throw
        // ConcurrentModificationException.
        OPEN.removeIf(c -> c.get() == activity);
    }

    @After
    public void closeAll() {
        for (ActivityController<?> c : OPEN) {
            try {
                // Destroys each remaining screen in lifecycle order. Clearing the list afterwards
                // means no controller carries over into the next test.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        OPEN.clear();
    }

    private static void clickRow(ListView list, int position) {
        // Simulates a click on a freshly built row. If the list has no item listener, the row
        // view's own click handler is triggered instead.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        if (list.getOnItemClickListener() == null) {
            list.getAdapter().getView(position, null, list).performClick();
        }
    }

    private static com.valnevik.yifa.net.custom.entity.SaleOrderListEntity.ValueEntity row(ListView list, int position) {
        return (com.valnevik.yifa.net.custom.entity.SaleOrderListEntity.ValueEntity) list.getAdapter().getItem(position);
    }

    private static String text(Activity activity, int id) {
        // Every field read this way must be a CustomEditItem, or the cast throws.
        return ((CustomEditItem) activity.findViewById(id)).getEditText().getText().toString();
    }

    private static void awaitToast(String text) {
        // Compares against the latest toast only, so an earlier toast with the same text cannot
        // satisfy a later wait.
        StandIn.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static CreateOrderEntity.ValueEntity fetch(int id) {
        // The body "Id=n" does not start with "{", so call() sends it unchanged.
        return call("Fetch", "SalesOutBill", "Id=" + id, "", CreateOrderEntity.class).Value;
    }

    /** One request through StandIn.call, records given as JSON text sent as gzip text as the app sends them. */
    private static <T extends JsonEntity> T call(String method, String type, String body, String param, Class<T> cls) {
        // Bodies that start with "{" are parsed by fastjson, which accepts single quotes and
        // unquoted keys, then written back as standard JSON and gzipped. Any other body is sent as
        // given.
        return StandIn.call(method, type, body.startsWith("{") ? ZipUtil.gzip(com.alibaba.fastjson.JSON.parseObject(body).toJSONString()) : body, param, cls);
    }
}
