/*
 * Drives the app's payment, refund, merchant-setting and money-bill screens under Robolectric
 * against a local server started once for the class, then checks both what the screens show and
 * what the server stored. Each test first seeds data through the same server calls the app makes:
 * a customer, an order that is saved and executed twice, or an encrypted merchant config. It then
 * opens screens by following the Intent each earlier screen started, and feeds results back with
 * receiveResult. Asynchronous work is waited on with StandIn.await. Amounts and statuses are read
 * back with fetchOrder, fetchBill and bill.
 */
package com.valnevik.yifa;

import static com.valnevik.yifa.StandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ums.TransActivity;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.CustomerDetailEntity;
import com.valnevik.yifa.net.custom.entity.CustomerListEntity;
import com.valnevik.yifa.net.custom.entity.MerchantSettingEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillInfoListEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.SaleOrderListEntity;
import com.valnevik.yifa.net.custom.entity.SelectSaleOrderEntity;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.EditOrderActivity;
import com.valnevik.yifa.ui.activity.FilterOrderActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.ui.activity.MerchantSettingActivity;
import com.valnevik.yifa.ui.activity.MoneyBillDetailActivity;
import com.valnevik.yifa.ui.activity.QueryMoneyBillActivity;
import com.valnevik.yifa.ui.activity.QueryOrderActivity;
import com.valnevik.yifa.ui.activity.RefundActivity;
import com.valnevik.yifa.ui.activity.RefundResultActivity;
import com.valnevik.yifa.ui.activity.SaleOrderListActivity;
import com.valnevik.yifa.ui.activity.SettingsActivity;
import com.valnevik.yifa.util.CloudPayUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DesUtil;
import com.valnevik.yifa.util.JsonUtils;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.PayDetailFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** Payments on a sales order, refunds, merchant settings and money bills. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    /**
     * Logged-in main screen, replaced before every test; tab() pages through its ViewPager to
     * reach the screens under test.
     */
    private MainActivity main;

    /**
     * Static so the count keeps rising across the fresh instance JUnit builds for each test, which
     * gives every test a different ANDROID_ID.
     */
    private static int phones;
    /**
     * Port returned by StandIn.start; login() builds the cloud-pay URL from it, so it must be set
     * before any test runs.
     */
    private static int port;

    /**
     * Runs once before any test of the class, so that port is known when login() builds the
     * gateway URL.
     */
    @BeforeClass
    public static void server() throws Exception {
        port = StandIn.start();
    }

    /**
     * Runs once after the last test of the class.
     */
    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** Each test runs on a phone of its own (merchant settings are kept per phone). */
    @Before
    public void login() {
        // Appends the next counter value to a fixed prefix (the third test gets suffix 3).
        // saveMerchant sends this ANDROID_ID as the phone code, so each test saves its merchant
        // config under a phone code no other test in this class uses.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6071" + (++phones));
        main = StandIn.login();
        // Points the app's cloud-pay gateway at the local server, so the POS and scan payments
        // below reach it and not a real gateway.
        Constants.CloudPay.CLOUD_URL = "http://127.0.0.1:" + port + "/scanpay/unified";
    }

    // ------------------------------------------------------------------ 收款（现金、POS、扫码）

    @Test
    public void cashPaymentLeavesAnAuditedBillLinkedToTheOrder() {
        // Seeds a customer and an order of 100 posted through server calls, then opens that order
        // the way the order query screen does.
        int trader = customer("现金客户");
        int order = postedOrder(trader, "现金客户", 100);
        EditOrderActivity edit = openPostedOrder(order);
        PayDetailFragment pay = openPayment(edit);

        View dialog = pay.getDialog().getWindow().getDecorView();
        // Picks cash as the payment method before the amount is typed.
        dialog.findViewById(R.id.ciXianJinPay).performClick();
        ((EditText) dialog.findViewById(R.id.etPay)).setText("120");
        dialog.findViewById(R.id.btnConfirmPay).performClick();
        // 120 is more than the order's open 100, so confirming is refused with this toast, and the
        // same dialog stays open for the next try.
        assertEquals(edit.getString(R.string.pain_in_amount_too_big), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.etPay)).setText("60");
        dialog.findViewById(R.id.btnConfirmPay).performClick();
        // A payment of 60 is accepted; the test polls the server until the order records it.
        StandIn.await(() -> fetchOrder(order).FinishedAmount == 60);

        // bill() fails if the customer has no money bill or more than one, so this also proves
        // that exactly one bill was made.
        MoneyBillInfoListEntity.ValueEntity listed = bill("现金客户");
        assertEquals(2, listed.Status);
        assertEquals(60, listed.Amount, 0.001);
        MoneyBillEntity.ValueEntity bill = fetchBill(listed.Id);
        // The bill's first line references the order id, which is what links the payment to the
        // order.
        assertEquals(order, bill.MoneyBillItemList.get(0).ReferenceBillId);
        assertEquals("现金", bill.AccSubjectName);
        CreateOrderEntity.ValueEntity o = fetchOrder(order);
        // 100 ordered - 60 paid = 40 still open. 68 & 7 = 4, the same low bits postedOrder
        // requires.
        assertEquals(40, o.UnFinishedAmount, 0.001);
        assertEquals(68, o.Status);
    }

    @Test
    public void posAndScanPaymentsEndUnpaidUnlessTheTerminalApproves() throws Exception {
        // The POS and scan methods need a merchant config on this phone; it is saved through the
        // server before the order screen opens.
        saveMerchant("key1", "M001", "T001", "123456", "654321");
        int order = postedOrder(customer("刷卡客户"), "刷卡客户", 80);
        EditOrderActivity edit = openPostedOrder(order);

        // POS：终端回答拒绝
        PayDetailFragment pay = openPayment(edit);
        View dialog = pay.getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.ciPosPay).performClick();
        // Choosing POS switches the account subject shown in the dialog.
        assertEquals("移动支付", ((TextView) dialog.findViewById(R.id.tvAccSubject)).getText().toString());
        dialog.findViewById(R.id.btnConfirmPay).performClick();
        // The result text is set and the detail panel hidden once the POS request has been
        // started, so forResult below finds it.
        StandIn.await(() -> text(dialog, R.id.tvPayResult) != null && !dialog.findViewById(R.id.re_pay_detail).isShown());
        // Request code 1000 is the terminal's activity; the Intent is handed to a real
        // TransActivity, and that activity's result is passed back to the order screen.
        IntentForResult pos = forResult(edit, 1000);
        TransActivity terminal = Robolectric.buildActivity(TransActivity.class, pos.intent).setup().get();
        shadowOf(edit).receiveResult(pos.intent, Activity.RESULT_OK, shadowOf(terminal).getResultIntent());
        // With approveForTest off, the terminal's answer is a refusal, shown as payment_failure
        // together with a toast carrying the code 05.
        assertEquals(edit.getString(R.string.payment_failure), text(dialog, R.id.tvPayResult));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("05"));
        dialog.findViewById(R.id.flCloseThree).performClick();

        // 扫码：商户扫客户付款码，网关回答未付款
        PayDetailFragment scan = openPayment(edit);
        View scanDialog = scan.getDialog().getWindow().getDecorView();
        // Scan pay first shows the ll_scan_pay panel, where the customer-scans-merchant and
        // merchant-scans-customer modes are chosen.
        scanDialog.findViewById(R.id.ciScanPay).performClick();
        scanDialog.findViewById(R.id.btnConfirmPay).performClick();
        StandIn.await(() -> scanDialog.findViewById(R.id.ll_scan_pay).getVisibility() == View.VISIBLE);
        // 客户扫商户：网关给出收款码，app 画出二维码；客户不付，关掉即撤销
        scanDialog.findViewById(R.id.tv_customer_scan_merchant).performClick();
        scanDialog.findViewById(R.id.rl_select_pay_channel).performClick();
        scanDialog.findViewById(R.id.ci_WXP).performClick();
        // In customer-scans-merchant mode, the gateway's reply is drawn as a QR code; a non-null
        // drawable means the reply came back.
        StandIn.await(() -> ((ImageView) scanDialog.findViewById(R.id.iv_qrcode)).getDrawable() != null);
        assertEquals("微信", text(scanDialog, R.id.tv_pay_channel));
        // Closing the QR panel without a payment returns the dialog to the payment detail panel.
        scanDialog.findViewById(R.id.flCloseFour).performClick();
        assertEquals(View.VISIBLE, scanDialog.findViewById(R.id.re_pay_detail).getVisibility());

        // 商户扫客户付款码
        scanDialog.findViewById(R.id.btnConfirmPay).performClick();
        StandIn.await(() -> scanDialog.findViewById(R.id.ll_scan_pay).getVisibility() == View.VISIBLE);
        scanDialog.findViewById(R.id.tv_merchant_scan_customer).performClick();
        scanDialog.findViewById(R.id.ll_start_scan).performClick();
        // Merchant scanning starts the camera with REQUEST_GOODS_SCANPAY; the test answers it with
        // a barcode extra, as a scanner would.
        IntentForResult camera = forResult(edit, Constants.CloudPay.REQUEST_GOODS_SCANPAY);
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", "134512345678901234"));
        // The gateway reports the scanned code as unpaid, so the dialog ends in payment_failure.
        StandIn.await(() -> edit.getString(R.string.payment_failure).equals(text(scanDialog, R.id.tvPayResult)));

        CreateOrderEntity.ValueEntity o = fetchOrder(order);
        assertEquals(0, o.FinishedAmount, 0.001);
        // None of the failed attempts above changed the order: still 0 paid and status 4.
        assertEquals(4, o.Status);
        // Bills of other customers pass; every type-401 bill of this customer must still have
        // status 1.
        for (MoneyBillInfoListEntity.ValueEntity b : call("FetchList", "MoneyBillInfoList", "BillTypeId = 401", "",
                MoneyBillInfoListEntity.class).Value) {
            assertTrue(!"刷卡客户".equals(b.TraderName) || b.Status == 1);
        }

        // 终端（只在测试里）答应付款：收款单审核，销售单收完
        scanDialog.findViewById(R.id.flCloseThree).performClick();
        scanDialog.findViewById(R.id.flCloseFour).performClick();
        scanDialog.findViewById(R.id.flCloseOne).performClick();
        ShadowLooper.idleMainLooper();
        PayDetailFragment paid = openPayment(edit);
        assertTrue(paid != scan);
        View paidDialog = paid.getDialog().getWindow().getDecorView();
        paidDialog.findViewById(R.id.ciPosPay).performClick();
        paidDialog.findViewById(R.id.btnConfirmPay).performClick();
        StandIn.await(() -> !paidDialog.findViewById(R.id.re_pay_detail).isShown());
        IntentForResult again = forResult(edit, 1000);
        // The flag makes the terminal approve. It is reset in finally so that a failure here
        // cannot leave later tests with an approving terminal.
        com.ums.AppHelper.approveForTest = true;
        try {
            TransActivity approved = Robolectric.buildActivity(TransActivity.class, again.intent).setup().get();
            shadowOf(edit).receiveResult(again.intent, Activity.RESULT_OK, shadowOf(approved).getResultIntent());
        } finally {
            com.ums.AppHelper.approveForTest = false;
        }
        // An approved POS payment settles the whole 80: the order reaches status 132 (132 & 7 = 4)
        // with 80 paid.
        StandIn.await(() -> fetchOrder(order).Status == 132);
        assertEquals(80, fetchOrder(order).FinishedAmount, 0.001);
    }

    // ------------------------------------------------------------------ 退款

    @Test
    public void refundOfAnUnpaidOrderIsRefused() throws Exception {
        // The refund screen sits on main tab 4.
        RefundActivity refund = open(tab(4, R.id.ciRefund), RefundActivity.class);

        StandIn.type(refund, R.id.et_merchant_num, "20200101120000000");
        StandIn.type(refund, R.id.et_refund_amount, "10");
        StandIn.click(refund, R.id.bt_confirm_refund);
        assertEquals(refund.getString(R.string.remind_refund), ShadowToast.getTextOfLatestToast());

        // 还没有商户信息：提示去设置，打开的是商户设置
        StandIn.type(refund, R.id.et_merchant_num, CloudPayUtil.getOrderNO());
        StandIn.click(refund, R.id.bt_confirm_refund);
        // With no merchant config yet, an edit dialog appears, and its OK button starts
        // MerchantSettingActivity.
        StandIn.await(() -> editDialog() != null);
        editDialog().findViewById(R.id.edit_alert_ok).performClick();
        assertEquals(MerchantSettingActivity.class.getName(), shadowOf(refund).getNextStartedActivity().getComponent().getClassName());

        saveMerchant("key1", "M001", "T001", "123456", "654321");
        StandIn.click(refund, R.id.bt_confirm_refund);
        StandIn.await(() -> editDialog() != null);
        // 111111 does not match the saved refund password 654321, so a toast is shown and no
        // screen is started.
        typeInDialog("111111");
        assertEquals(refund.getString(R.string.refund_pwd_input_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(refund).peekNextStartedActivity() == null);

        StandIn.click(refund, R.id.bt_confirm_refund);
        StandIn.await(() -> editDialog() != null);
        typeInDialog("654321");
        // With the right password, the refund request goes out and RefundResultActivity is started
        // with the outcome.
        StandIn.await(() -> shadowOf(refund).peekNextStartedActivity() != null);
        Intent next = shadowOf(refund).getNextStartedActivity();
        assertEquals(RefundResultActivity.class.getName(), next.getComponent().getClassName());
        RefundResultActivity result = Robolectric.buildActivity(RefundResultActivity.class, next).setup().get();
        // Advances the main looper by 1.5 s so that the result screen's delayed work runs before
        // its text is read.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The order number was never paid, so the server refuses the refund, and the screen shows
        // its message.
        assertEquals("原交易未付款，不能退款", text(result.getWindow().getDecorView(), R.id.tv_refund_result));
    }

    // ------------------------------------------------------------------ 商户设置

    @Test
    public void merchantSettingsSaveAndReadBackOnlyAfterTheAuthorisationPassword() {
        SettingsActivity settings = open(tab(4, R.id.ciSettings), SettingsActivity.class);
        StandIn.click(settings, R.id.ciMerchantSetting);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        MerchantSettingActivity first = open(intent, MerchantSettingActivity.class);
        // On this phone no config exists yet, so the key field is editable as soon as the screen
        // loads.
        StandIn.await(() -> first.findViewById(R.id.et_merchant_key).isEnabled());
        StandIn.type(first, R.id.et_merchant_id, "M001");
        StandIn.type(first, R.id.et_terminal_id, "T001");
        StandIn.type(first, R.id.et_authorization_pwd, "123456");
        StandIn.type(first, R.id.et_refund_pwd, "654321");
        StandIn.click(first, R.id.bt_merchant_setting);
        // Saving with an empty merchant key is refused with merchant_key_not_null, and the screen
        // stays open.
        assertEquals(first.getString(R.string.merchant_key_not_null), ShadowToast.getTextOfLatestToast());
        StandIn.type(first, R.id.et_merchant_key, "key1");
        StandIn.click(first, R.id.bt_merchant_setting);
        StandIn.await(first::isFinishing);

        // Reopening with the same Intent loads the saved config. The key field stays locked until
        // the authorisation password is given.
        MerchantSettingActivity again = open(intent, MerchantSettingActivity.class);
        StandIn.await(() -> "M001".equals(text(again.getWindow().getDecorView(), R.id.et_merchant_id)));
        assertFalse(again.findViewById(R.id.et_merchant_key).isEnabled());
        StandIn.click(again, R.id.bt_merchant_setting);
        // 000000 does not match 123456, so the toast shows and the key stays locked.
        typeInDialog("000000");
        assertEquals(again.getString(R.string.authorization_pwd_input_error), ShadowToast.getTextOfLatestToast());
        assertFalse(again.findViewById(R.id.et_merchant_key).isEnabled());
        StandIn.click(again, R.id.bt_merchant_setting);
        // The right authorisation password unlocks the key field, which lets the terminal id be
        // changed and saved again.
        typeInDialog("123456");
        assertTrue(again.findViewById(R.id.et_merchant_key).isEnabled());
        StandIn.type(again, R.id.et_terminal_id, "T002");
        StandIn.click(again, R.id.bt_merchant_setting);
        StandIn.await(again::isFinishing);

        MerchantSettingActivity third = open(intent, MerchantSettingActivity.class);
        StandIn.await(() -> "T002".equals(text(third.getWindow().getDecorView(), R.id.et_terminal_id)));
        // The third screen shows the changed terminal id while the merchant key is kept from the
        // first save.
        assertEquals("key1", text(third.getWindow().getDecorView(), R.id.et_merchant_key));
    }

    // ------------------------------------------------------------------ 收款单

    @Test
    public void moneyBillAgainstTwoOpenOrdersIsAuditedUnauditedAndDeleted() {
        // Two posted orders for one customer: 100 and 50, 150 open in total.
        int trader = customer("收款客户");
        int first = postedOrder(trader, "收款客户", 100);
        int second = postedOrder(trader, "收款客户", 50);
        QueryMoneyBillActivity query = open(tab(1, R.id.ciGatheringOrder), QueryMoneyBillActivity.class);

        // newBill picks the customer on the choose screen and waits until the new bill has loaded.
        ActivityController<MoneyBillDetailActivity> c = newBill(query, trader);
        MoneyBillDetailActivity detail = c.get();
        // 没有上次用过的收款账户：取第一个（现金），不是登录时的账套
        assertEquals("现金", text(detail.getWindow().getDecorView(), R.id.ciAccSubject));
        // 没选销售单不能保存
        StandIn.click(detail, R.id.tvSave);
        // Saving a bill with no sales order selected is refused with select_order_nothing.
        assertEquals(detail.getString(R.string.select_order_nothing), ShadowToast.getTextOfLatestToast());

        SaleOrderListActivity list = pickOrders(detail);
        // Both open orders of the customer are listed, and both are selected; 100 + 50 = 150
        // becomes the default amount received.
        assertEquals(2, ((ListView) list.findViewById(R.id.lvContent)).getAdapter().getCount());
        assertEquals("150", text(detail.getWindow().getDecorView(), R.id.tvActualPrice));

        // 实收金额：0 不收；120 先冲第一张单
        StandIn.click(detail, R.id.btnActualAmount);
        // An amount of 0 is refused with a toast, and the total stays at 150.
        typeInDialog("0");
        assertEquals(detail.getString(R.string.money_bill_activity_dialog_toast), ShadowToast.getTextOfLatestToast());
        StandIn.click(detail, R.id.btnActualAmount);
        // With 120 received, the first order takes its full 100, and the 20 left goes to the
        // second order, as checked after audit.
        typeInDialog("120");
        assertEquals("120", text(detail.getWindow().getDecorView(), R.id.tvActualPrice));
        // 备注删空后保存的单据不带备注
        ((EditText) detail.findViewById(R.id.ciRemark).findViewById(R.id.edit_item_edit)).setText("");

        // Auditing saves and audits the bill in one step; the test waits for the audit_success
        // toast before reading the orders.
        StandIn.click(detail, R.id.tvAudit);
        StandIn.await(() -> detail.getString(R.string.audit_success).equals(ShadowToast.getTextOfLatestToast()));
        // First order fully paid (status 132); second order has 20 of its 50.
        assertEquals(100, fetchOrder(first).FinishedAmount, 0.001);
        assertEquals(132, fetchOrder(first).Status);
        assertEquals(20, fetchOrder(second).FinishedAmount, 0.001);
        // Tears down the first bill screen before a second one is opened from the same query
        // screen.
        c.pause().stop().destroy();

        // 新收款单的选单页：只剩第二张，未收 30
        ActivityController<MoneyBillDetailActivity> c2 = newBill(query, trader);
        SaleOrderListActivity left = pickOrders(c2.get());
        ListView rows = (ListView) left.findViewById(R.id.lvContent);
        // The fully paid first order is no longer offered; the second is, with 50 - 20 = 30 open.
        assertEquals(1, rows.getAdapter().getCount());
        SelectSaleOrderEntity.ValueEntity row = (SelectSaleOrderEntity.ValueEntity) rows.getAdapter().getItem(0);
        assertEquals(second, row.Id);
        assertEquals(30, row.UnfinishedAmount, 0.001);
        c2.pause().stop().destroy();

        // 查询里（已审核页）找到它，反审
        // 查询页按今天的日期和关键字筛选，已审核页里只有它
        int billId = bill("收款客户").Id;
        assertEquals("现金", fetchBill(billId).AccSubjectName);
        assertTrue(TextUtils.isEmpty(fetchBill(billId).Remark));
        // Opens the filter screen; fromQuery is updated so that openFromQuery can deliver the
        // filter's result to it.
        StandIn.click(query, R.id.title_view_right_left);
        fromQuery = shadowOf(query).getNextStartedActivity();
        FilterOrderActivity filter = open(fromQuery, FilterOrderActivity.class);
        // Each date picker is confirmed at the date it opens on, so both ends of the range are
        // that same day.
        for (int id : new int[]{R.id.tvStartTime, R.id.tvEndTime}) {
            StandIn.click(filter, id);
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        StandIn.type(filter, R.id.etKeyword, "收款客户");
        StandIn.click(filter, R.id.btnOk);
        // The filter's result Intent carries the keyword, so openFromQuery also checks that the
        // audited tab (rlTab2) lists just this bill.
        MoneyBillDetailActivity audited = openFromQuery(query, R.id.rlTab2, billId, shadowOf(filter).getResultIntent());
        StandIn.click(audited, R.id.title_view_right);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An audited bill cannot be deleted: the toast starts with delete_failure, and the bill
        // screen stays open.
        StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(audited.getString(R.string.delete_failure)));
        // Anti-audit finishes the screen and gives back what the bill had paid: the first order
        // returns to 0 paid with status 4, and the second to 50 open.
        StandIn.click(audited, R.id.tvAntiAudit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(audited::isFinishing);
        assertEquals(0, fetchOrder(first).FinishedAmount, 0.001);
        assertEquals(4, fetchOrder(first).Status);
        assertEquals(50, fetchOrder(second).UnFinishedAmount, 0.001);

        // 草稿页里删除
        MoneyBillDetailActivity draft = openFromQuery(query, R.id.rlTab1, billId, new Intent());
        StandIn.click(draft, R.id.title_view_right);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> draft.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the draft does not remove it from the list; the server keeps the bill, now with
        // status 33.
        assertEquals(33, bill("收款客户").Status);
    }

    // ------------------------------------------------------------------ 帮手

    private Intent fromQuery;

    /** 查询页的“+”：选客户，打开新收款单。 */
    private ActivityController<MoneyBillDetailActivity> newBill(QueryMoneyBillActivity query, int trader) {
        // The query screen's title button starts customer choice; fromQuery keeps that Intent for
        // later result delivery.
        StandIn.click(query, R.id.title_view_right);
        fromQuery = shadowOf(query).getNextStartedActivity();
        ChooseCustomerActivity choose = open(fromQuery, ChooseCustomerActivity.class);
        ListView customers = (ListView) choose.findViewById(R.id.lvContent);
        // The customer list is filled asynchronously, so the test waits for its adapter before
        // looking for the row.
        StandIn.await(() -> customers.getAdapter() != null);
        for (int i = 0; i < customers.getAdapter().getCount(); i++) {
            // Rows are matched by customer id, not position, because earlier tests or seeds may
            // add other customers.
            if (((CustomerListEntity.ValueEntity) customers.getAdapter().getItem(i)).Id == trader) {
                customers.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(choose).getNextStartedActivity();
        assertEquals(MoneyBillDetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MoneyBillDetailActivity> c = Robolectric.buildActivity(MoneyBillDetailActivity.class, intent).setup();
        // The correspondent unit field fills once the bill has loaded for the chosen customer, so
        // returning earlier would expose a half-loaded screen.
        StandIn.await(() -> text(c.get().getWindow().getDecorView(), R.id.ciCorrespondentUnit).length() > 0);
        return c;
    }

    /** 回到查询页（刷新或筛选的结果），在给定标签里打开那张收款单。 */
    private MoneyBillDetailActivity openFromQuery(QueryMoneyBillActivity query, int tabId, int billId, Intent result) {
        ListView lv = (ListView) query.findViewById(R.id.lvContent);
        // The adapter in use before the result is delivered; a new adapter is how the reload is
        // detected.
        Object old = lv.getAdapter();
        // Delivers the filter or refresh result to the Intent last started from the query screen,
        // so fromQuery must hold that Intent when this is called.
        shadowOf(query).receiveResult(fromQuery, Activity.RESULT_OK, result);
        StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter() != old);
        StandIn.click(query, tabId);
        // Only a filtered result, one that has a keyword, must narrow the tab to one row.
        assertTrue(result.getStringExtra("keyword") == null || lv.getAdapter().getCount() == 1);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((MoneyBillInfoListEntity.ValueEntity) lv.getAdapter().getItem(i)).Id == billId) {
                // The row's own view is clicked because the list reacts to view clicks here, not
                // to performItemClick.
                lv.getAdapter().getView(i, null, lv).performClick();
            }
        }
        // Stores the bill screen's Intent so that the next openFromQuery sends its result back to
        // it.
        fromQuery = shadowOf(query).getNextStartedActivity();
        MoneyBillDetailActivity d = open(fromQuery, MoneyBillDetailActivity.class);
        StandIn.await(() -> text(d.getWindow().getDecorView(), R.id.ciCorrespondentUnit).length() > 0);
        return d;
    }

    /** 服务器上某客户的（唯一一张）收款单。 */
    private static MoneyBillInfoListEntity.ValueEntity bill(String trader) {
        // Scans every type-401 money bill and asserts it meets this customer's name at most once.
        MoneyBillInfoListEntity.ValueEntity found = null;
        for (MoneyBillInfoListEntity.ValueEntity b : call("FetchList", "MoneyBillInfoList", "BillTypeId = 401", "",
                MoneyBillInfoListEntity.class).Value) {
            if (trader.equals(b.TraderName)) {
                assertTrue(found == null);
                found = b;
            }
        }
        // Fails when the customer has no bill at all.
        assertNotNull(found);
        return found;
    }

    /** 收款单上点“选择销售单”，全选后确定，把结果交回收款单；返回选单页。 */
    private SaleOrderListActivity pickOrders(MoneyBillDetailActivity detail) {
        StandIn.click(detail, R.id.tvSelectOrder);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        SaleOrderListActivity list = open(intent, SaleOrderListActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.lvContent);
        StandIn.await(() -> lv.getAdapter() != null);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Clicks each row once, so all rows are selected. A second pass would toggle them off
            // again.
            lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        }
        StandIn.click(list, R.id.tvCommit);
        // Committing the selection finishes the list screen at once.
        assertTrue(list.isFinishing());
        // The result Intent is empty; the bill screen still shows the selected orders' total
        // afterwards (the 150 check).
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, new Intent());
        return list;
    }

    private EditOrderActivity openPostedOrder(int order) {
        // The order query screen is on main tab 1; the posted order is looked for under rlTab3.
        QueryOrderActivity query = open(tab(1, R.id.ciQuery), QueryOrderActivity.class);
        ListView lv = (ListView) query.findViewById(R.id.lvContent);
        StandIn.await(() -> lv.getAdapter() != null);
        StandIn.click(query, R.id.rlTab3);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((SaleOrderListEntity.ValueEntity) lv.getAdapter().getItem(i)).Id == order) {
                lv.getAdapter().getView(i, null, lv).performClick();
            }
        }
        EditOrderActivity edit = open(shadowOf(query).getNextStartedActivity(), EditOrderActivity.class);
        // The order has loaded once its name field has text.
        StandIn.await(() -> text(edit.getWindow().getDecorView(), R.id.ciName).length() > 0);
        return edit;
    }

    /** 点“收款”，等收款单建好，返回付款对话框。 */
    private PayDetailFragment openPayment(EditOrderActivity edit) {
        // Account subjects must be loaded before the payment dialog is opened, because the dialog
        // takes its account subject from them.
        StandIn.await(() -> com.valnevik.yifa.util.DataSaver.getAccSubjectListData() != null);
        StandIn.click(edit, R.id.tvSave);
        // Lets the fragment transaction commit, so that findFragmentByTag can see the new dialog.
        ShadowLooper.idleMainLooper();
        PayDetailFragment pay = (PayDetailFragment) edit.getSupportFragmentManager().findFragmentByTag("payDetailFragment");
        assertNotNull(pay);
        // The save button is re-enabled and the dialog is built only after the app has created the
        // payment bill on the server.
        StandIn.await(() -> edit.findViewById(R.id.tvSave).isEnabled() && pay.getDialog() != null);
        return pay;
    }

    /** 界面以 requestCode 启动的那个 Activity（跳过之前启动的）。 */
    private static IntentForResult forResult(Activity a, int requestCode) {
        // Drains the started-for-result queue. Entries with other request codes are consumed and
        // dropped, so a later call cannot see them again.
        for (IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (i.requestCode == requestCode) {
                return i;
            }
        }
        // Reached when the queue runs dry without the wanted request code.
        throw new AssertionError("not started: " + requestCode);
    }

    private Intent tab(int index, int item) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // Tab 1 holds the query entries and tab 4 the settings and refund entries. The looper is
        // idled so the page's views exist before the click.
        pager.setCurrentItem(index);
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, item);
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Intent intent, Class<T> cls) {
        // Fails early when the app started a screen other than the one the test expects; setup()
        // then creates, starts and resumes it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // Plain text views are read directly; any other id is taken to be a CustomEditItem and
        // read through its inner EditText.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        return ((com.valnevik.yifa.view.CustomEditItem) v).getEditText().getText().toString();
    }

    /** 正在显示的 EditAlertDialog（带输入框的那种）。 */
    private static Dialog editDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first and returns only a dialog that is still showing and has an
        // edit_alert_ok button, or null, so await can poll it.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.edit_alert_ok) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static void typeInDialog(String s) {
        // Needs an edit dialog to be showing; the main looper is idled afterwards, so the OK
        // click's posted work runs before the caller asserts.
        Dialog d = editDialog();
        ((EditText) d.findViewById(R.id.edit_alert_edit)).setText(s);
        d.findViewById(R.id.edit_alert_ok).performClick();
        shadowOf(d.getWindow().getDecorView().getContext().getMainLooper()).idle();
    }

    // ---- 用 app 自己的请求造数据（客户、已记账销售单、商户配置）

    private static int customer(String name) {
        // Creates a blank customer with argument [1], names it, and saves it gzipped as JSON; the
        // saved copy's id is returned.
        CustomerDetailEntity.ValueEntity c = call("Create", "Trader", "", "[1]", CustomerDetailEntity.class).Value;
        c.Name = name;
        return call("SaveLoad", "Trader", ZipUtil.gzip(JSON.toJSONString(c)), "", CustomerDetailEntity.class).Value.Id;
    }

    /**
     * Builds a one-line order of quantity 1 at the given price, so its total equals amount.
     */
    private static int postedOrder(int trader, String name, double amount) {
        CreateOrderEntity.ValueEntity o = call("Create", "SalesOutBill", "", "", CreateOrderEntity.class).Value;
        o.TraderId = trader;
        o.TraderName = name;
        SaleGoodsItem.ValueEntity line = new SaleGoodsItem.ValueEntity();
        line.Quantity = 1;
        line.BasicQuantity = 1;
        line.UnitPrice = amount;
        line.ActualPrice = amount;
        line.TotalPrice = amount;
        line.SalesType = 1;
        // An empty unit list is set on the line.
        line.ProductUnitList = new java.util.ArrayList<>();
        o.SalesOutBillItemList = Collections.singletonList(line);
        o.TotalAmount = amount;
        o.Amount = amount;
        // Save, then Execute with [1], then Execute with [3]; each step passes on the server's
        // latest copy of the order.
        o = call("Save", "SalesOutBill", ZipUtil.gzip(JsonUtils.serialize(o)), "", CreateOrderEntity.class).Value;
        o = call("Execute", "SalesOutBill", ZipUtil.gzip(JsonUtils.serialize(o)), "[1]", CreateOrderEntity.class).Value;
        o = call("Execute", "SalesOutBill", ZipUtil.gzip(JsonUtils.serialize(o)), "[3]", CreateOrderEntity.class).Value;
        // Only the low three bits are checked: 4, 68 and 132 all give 4.
        assertEquals(4, o.Status & 7);
        return o.Id;
    }

    private static CreateOrderEntity.ValueEntity fetchOrder(int id) {
        return call("Fetch", "SalesOutBill", "Id=" + id, "", CreateOrderEntity.class).Value;
    }

    private static MoneyBillEntity.ValueEntity fetchBill(int id) {
        // Argument [401] matches the bill type the list queries filter on.
        return call("Fetch", "MoneyBill", "Id=" + id, "[401]", MoneyBillEntity.class).Value;
    }

    /** 像商户设置页那样加密保存一份配置。 */
    private static void saveMerchant(String key, String id, String terminal, String authPwd, String refundPwd) throws Exception {
        MerchantSettingEntity.ValueBean body = new MerchantSettingEntity.ValueBean();
        body.setPhoneCode(android.provider.Settings.Secure.getString(
                org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        // Joins the five values as key=value pairs separated by &, encrypts them with DesUtil, and
        // saves them under this phone's ANDROID_ID.
        body.setConfigContent(DesUtil.encrypt("merchantKey=" + key + "&merchantId=" + id + "&terminalId=" + terminal
                + "&authorizationPwd=" + authPwd + "&refundPwd=" + refundPwd));
        MerchantSettingEntity e = call("Save", "PhonePaymentConfig", ZipUtil.gzip(JSON.toJSONString(body)), "", MerchantSettingEntity.class);
        // Fails with the server's message when the save reports an error.
        assertFalse(String.valueOf(e.getInformation()), e.isHasError());
    }
}
