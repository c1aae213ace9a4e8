/*
 * Drives the app's settings screens under Robolectric against the server started by StandIn.start,
 * and checks that each setting changes what other screens show. Each test logs in and reaches
 * SettingsActivity through settings(), then opens one sub-screen with open(). make() writes
 * records straight to the server by calling Create and then a save call with a gzipped JSON body.
 * Most checks wait with StandIn.await for asynchronous loads before reading views, and inspect the
 * latest dialog, toast or started intent through Robolectric shadows. Screens are often reopened
 * to prove that a change was stored rather than only shown.
 */
package com.valnevik.yifa;

import static com.valnevik.yifa.StandIn.call;
import static com.valnevik.yifa.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sevenheaven.iosswitch.ShSwitchView;
import com.valnevik.yifa.net.custom.entity.CustomerListEntity;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.ui.activity.AboutActivity;
import com.valnevik.yifa.ui.activity.AccSubjectSettingsActivity;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.CommodityManagementActivity;
import com.valnevik.yifa.ui.activity.EditSettleMethodActivity;
import com.valnevik.yifa.ui.activity.GoodsDetailActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.ui.activity.OtherSettingsActivity;
import com.valnevik.yifa.ui.activity.ScanActivity;
import com.valnevik.yifa.ui.activity.ScanSettingsActivity;
import com.valnevik.yifa.ui.activity.SearchSettingsActivity;
import com.valnevik.yifa.ui.activity.SettingsActivity;
import com.valnevik.yifa.ui.activity.SettleMethodSettingsActivity;
import com.valnevik.yifa.ui.activity.UserSettingActivity;
import com.valnevik.yifa.ui.activity.YifaWeChatActivity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.AccSubjectItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The settings screens and the screens that read them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Starts the server once for the whole class, before any test sends requests to it.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** A record made with Create and saved with the given fields. */
    static JSONObject make(String type, String param, String save, String fields) {
        // Create returns a template record under "Value". The lenient field string (single quotes,
        // unquoted keys, which fastjson accepts) overwrites the template's keys through putAll.
        // The whole record is then gzipped and passed as the body of the save call, and the
        // returned "Value" is the stored record, so callers can read its Id, as the search check
        // does with cup.getIntValue("Id").
        JSONObject rec = call("Create", type, "", param).getJSONObject("Value");
        rec.putAll(JSON.parseObject(fields));
        return call(save, type, ZipUtil.gzip(rec.toJSONString()), "").getJSONObject("Value");
    }

    static SettingsActivity settings(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // Switches the main pager to page 4, then idles the main looper so the pending page change
        // runs before ciSettings is clicked.
        pager.setCurrentItem(4);
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, R.id.ciSettings);
        return next(main, SettingsActivity.class);
    }

    static <T extends Activity> T open(SettingsActivity settings, int item, Class<T> cls) {
        StandIn.click(settings, item);
        return next(settings, cls);
    }

    static ShSwitchView switchOf(Activity a, int id) {
        return (ShSwitchView) a.findViewById(id);
    }

    static String accSubject(Activity a, int id) {
        // The subject name sits in the tvAccSubject child of the AccSubjectItem row, so the row id
        // alone does not give the text.
        return ((TextView) ((AccSubjectItem) a.findViewById(id)).findViewById(R.id.tvAccSubject)).getText().toString();
    }

    /** Picks a row of the latest bottom wheel dialog and confirms it. */
    static void pick(int position) {
        // Both lookups take the newest dialog, so pick must come straight after the click that
        // opened the wheel dialog. In the mapping test, pick(1) selects the second row, which the
        // WeChat row then shows as 银行存款.
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_dialog_list);
        TradersTest.clickItem(items, position);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.wheel_dialog_ok).performClick());
    }

    @Test
    public void mapsPaymentTypesToAccountSubjects() {
        MainActivity main = StandIn.login();
        SettingsActivity settings = settings(main);
        AccSubjectSettingsActivity acc = open(settings, R.id.ciAccSubject, AccSubjectSettingsActivity.class);
        // The subjects load asynchronously; waiting for the WeChat row's initial value ensures the
        // screen has filled before the other rows are read.
        StandIn.await(() -> "微信".equals(accSubject(acc, R.id.accWeChatPay)));
        assertEquals("现金", accSubject(acc, R.id.accXianJinPay));
        StandIn.click(acc, R.id.accWeChatPay);
        pick(1);
        assertEquals("银行存款", accSubject(acc, R.id.accWeChatPay));
        // 再开微信的选择框直接确定：停在刚选的银行存款上，不改回
        StandIn.click(acc, R.id.accWeChatPay);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.wheel_dialog_ok).performClick());
        assertEquals("银行存款", accSubject(acc, R.id.accWeChatPay));
        // 现金的选择框停在现金上，直接确定不改
        StandIn.click(acc, R.id.accXianJinPay);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.wheel_dialog_ok).performClick());
        assertEquals("现金", accSubject(acc, R.id.accXianJinPay));
        // The mapping has to reach the server here, because the second half reads it back only
        // after a fresh login.
        TradersTest.saved(acc);

        // 重新登录后从服务器读回（部门 100）
        DataSaver.setPhonePayTypeList(null);
        main = StandIn.login();
        // The cached list was cleared before logging in, so a non-null list proves the new login
        // fetched it again.
        StandIn.await(() -> DataSaver.getPhonePayTypeList() != null);
        AccSubjectSettingsActivity again = open(settings(main), R.id.ciAccSubject, AccSubjectSettingsActivity.class);
        StandIn.await(() -> "银行存款".equals(accSubject(again, R.id.accWeChatPay)));
        // After the wheel change, the stored WeChat entry holds subject id 2, while the untouched
        // Alipay row keeps its own subject.
        assertEquals(2, DataSaver.getPhonePayTypeList().WeiXinPayId);
        assertEquals("支付宝", accSubject(again, R.id.accAlipayPay));
    }

    /** The list once it shows count methods from an answer newer than the given one. */
    static RecyclerView methods(SettleMethodSettingsActivity list, RecyclerView.Adapter old, int count) {
        // Requiring an adapter other than old stops a stale adapter that already has the right
        // count from passing. Requiring the child count to match as well ensures every row is laid
        // out, so row() and openMethod() can use getChildAt(position). Passing null accepts the
        // first adapter.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        StandIn.await(() -> recycler.getAdapter() != null && recycler.getAdapter() != old
                && recycler.getAdapter().getItemCount() == count && recycler.getChildCount() == count);
        return recycler;
    }

    static String row(RecyclerView recycler, int position, int id) {
        return ((TextView) recycler.getChildAt(position).findViewById(id)).getText().toString();
    }

    static EditSettleMethodActivity openMethod(SettleMethodSettingsActivity list, RecyclerView recycler, int position) {
        // Clicking a laid-out row opens the editor for that row's method.
        assertTrue(recycler.getChildAt(position).performClick());
        return next(list, EditSettleMethodActivity.class);
    }

    @Test
    public void addsDefaultsAndDeletesASettleMethod() {
        SettingsActivity settings = settings(StandIn.login());
        SettleMethodSettingsActivity list = open(settings, R.id.ciPaymentMethod, SettleMethodSettingsActivity.class);
        // The list starts with two methods, and row 0 is marked as the default.
        RecyclerView recycler = methods(list, null, 2);
        assertEquals("默认", row(recycler, 0, R.id.tvDefault));

        StandIn.click(list, R.id.title_view_right);
        EditSettleMethodActivity added = next(list, EditSettleMethodActivity.class);
        // Saving with no name shows the name toast and leaves the editor open.
        StandIn.click(added, R.id.title_view_right_text);
        assertEquals(added.getString(R.string.edit_contact_activity_save_name_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(added.isFinishing());
        TradersTest.edit(added, R.id.ciName, "月结");
        TradersTest.edit(added, R.id.ciOrdinary, "5");
        TradersTest.saved(added);
        TradersTest.back(list, added);
        // The new adapter has three rows, and the added method appears last, at position 2.
        recycler = methods(list, recycler.getAdapter(), 3);
        assertEquals("月结", row(recycler, 2, R.id.tvName));

        EditSettleMethodActivity edited = openMethod(list, recycler, 2);
        assertEquals("月结", TradersTest.text(edited, R.id.ciName));
        // Turns the default switch on for the edited method before saving.
        switchOf(edited, R.id.switchView).performClick();
        TradersTest.saved(edited);
        TradersTest.back(list, edited);
        recycler = methods(list, recycler.getAdapter(), 3);
        assertEquals("默认", row(recycler, 2, R.id.tvDefault));
        // After the new method becomes default, the record with Id 6, read straight from the
        // server, must report IsDefault false.
        JSONObject cash = call("Fetch", "SettleMethod", "Id=6", "").getJSONObject("Value");
        assertFalse(cash.getBooleanValue("IsDefault"));

        EditSettleMethodActivity doomed = openMethod(list, recycler, 2);
        StandIn.click(doomed, R.id.deleteItem);
        // Confirming the delete alert makes the editor finish asynchronously. Only after that are
        // the delete_success toast and the two-row list checked.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.edit_alert_ok).performClick());
        StandIn.await(doomed::isFinishing);
        assertEquals(doomed.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        TradersTest.back(list, doomed);
        methods(list, recycler.getAdapter(), 2);
    }

    @Test
    public void customerSortOrdersTheCustomerList() {
        MainActivity main = StandIn.login();
        // All three traders share the 排序 prefix so that customers() can ignore other traders.
        // Their balances of 300, 10 and 50 differ so that each sort gives a different order.
        make("Trader", "[1]", "SaveLoad", "{Name:'排序甲',ReceivableAmount:300}");
        make("Trader", "[1]", "SaveLoad", "{Name:'排序乙',ReceivableAmount:10}");
        make("Trader", "[1]", "SaveLoad", "{Name:'排序丙',ReceivableAmount:50}");
        // The created-time sort is on by default, so the newest record comes first: 丙, 乙, 甲 is the
        // reverse of the order of creation.
        assertEquals("[排序丙, 排序乙, 排序甲]", customers(main).toString());

        SettingsActivity settings = settings(main);
        OtherSettingsActivity other = open(settings, R.id.ciOtherSettings, OtherSettingsActivity.class);
        assertTrue(switchOf(other, R.id.sVSortCustomerCreatedTime).isOn());
        // Turning on balance-descending turns created-time off, because the customer sort switches
        // exclude one another.
        switchOf(other, R.id.sVSortBalanceAmountDesc).performClick();
        assertFalse(switchOf(other, R.id.sVSortCustomerCreatedTime).isOn());
        // Leaving through the left title button finishes the screen. Reopening it then shows
        // whether the choice was stored.
        StandIn.click(other, R.id.title_view_left);
        assertTrue(other.isFinishing());
        other = open(settings, R.id.ciOtherSettings, OtherSettingsActivity.class);
        assertTrue(switchOf(other, R.id.sVSortBalanceAmountDesc).isOn());
        assertFalse(switchOf(other, R.id.sVSortBalanceAmount).isOn());
        // Descending balance gives 300, 50, 10, which is 甲, 丙, 乙.
        assertEquals("[排序甲, 排序丙, 排序乙]", customers(main).toString());

        // Switching to ascending turns descending off and gives 10, 50, 300, which is 乙, 丙, 甲.
        switchOf(other, R.id.sVSortBalanceAmount).performClick();
        assertFalse(switchOf(other, R.id.sVSortBalanceAmountDesc).isOn());
        assertEquals("[排序乙, 排序丙, 排序甲]", customers(main).toString());
    }

    /** Names of the sort-test customers in the order the customer list shows them. */
    static List<String> customers(MainActivity main) {
        // A new ChooseCustomerActivity is built on each call, so its list loads with whatever sort
        // setting is current.
        ChooseCustomerActivity list = Robolectric.buildActivity(ChooseCustomerActivity.class,
                new Intent(main, ChooseCustomerActivity.class).putExtra("type", 2)).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lvContent);
        StandIn.await(() -> lv.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            String name = ((CustomerListEntity.ValueEntity) lv.getAdapter().getItem(i)).Name;
            // Only the sort-test traders are kept, so other traders on the server cannot change
            // the compared order.
            if (name.startsWith("排序")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void searchScanAndProductSortSettingsChangeTheProductScreens() {
        MainActivity main = StandIn.login();
        // The cup has KQ in its name, and the pot has it only in its mnemonic. Their statuses, 1
        // and 2, differ for the status sort, and only the pot gets a unit list.
        JSONObject cup = make("Product", "", "Save", "{Name:'甲KQ杯',Mnemonic:'JBB',Status:1}");
        JSONObject pot = make("Product", "", "Save", "{Name:'乙水壶',Mnemonic:'KQSH',Status:2,"
                + "ProductUnitList:[{Name:'个',Factor:1,BasicFactor:1,IsBasic:true,IsDefault:true}]}");
        SettingsActivity settings = settings(main);

        // 只按名称搜索：KQ 只找到名称里有它的货品
        SearchSettingsActivity search = open(settings, R.id.ciSearch, SearchSettingsActivity.class);
        // Toggles all three search fields. Leaving then raises the search reminder and keeps the
        // screen open; turning name back on lets it finish.
        switchOf(search, R.id.switchViewName).performClick();
        switchOf(search, R.id.switchViewMnemonic).performClick();
        switchOf(search, R.id.switchViewBarcode).performClick();
        StandIn.click(search, R.id.title_view_left);
        assertEquals(search.getString(R.string.remind_search_settings), ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        switchOf(search, R.id.switchViewName).performClick();
        StandIn.click(search, R.id.title_view_left);
        assertTrue(search.isFinishing());
        search = open(settings, R.id.ciSearch, SearchSettingsActivity.class);
        assertTrue(switchOf(search, R.id.switchViewName).isOn());
        assertFalse(switchOf(search, R.id.switchViewMnemonic).isOn());
        CommodityManagementActivity goods = Robolectric.buildActivity(CommodityManagementActivity.class,
                new Intent(main, CommodityManagementActivity.class)).setup().get();
        StandIn.click(goods, R.id.title_view_right_left);
        ((EditText) goods.findViewById(R.id.search_view_edit)).setText("KQ");
        StandIn.click(goods, R.id.search_view_submit);
        // With name-only search, KQ leads to GoodsDetailActivity for the cup, not the pot, whose
        // KQ is only in its mnemonic.
        StandIn.await(() -> shadowOf(goods).peekNextStartedActivity() != null);
        Intent found = shadowOf(goods).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), found.getComponent().getClassName());
        assertEquals(cup.getIntValue("Id"), found.getIntExtra("id", 0));

        // 货品按状态排序：新建（1）的排在启用（2）的前面，不再按新建时间倒序
        ListView lv = (ListView) goods.findViewById(R.id.lvContent);
        StandIn.await(() -> lv.getAdapter() != null);
        // Under the default created-time order, the pot, which was made after the cup, is listed
        // first.
        assertEquals("乙水壶", ((GoodsListEntity.ValueEntity) lv.getAdapter().getItem(0)).Name);
        OtherSettingsActivity other = open(settings, R.id.ciOtherSettings, OtherSettingsActivity.class);
        switchOf(other, R.id.sVSortProductStatus).performClick();
        // The other switchView on this screen is toggled too, and the reopened screen must show it
        // on.
        switchOf(other, R.id.switchView).performClick();
        other = open(settings, R.id.ciOtherSettings, OtherSettingsActivity.class);
        assertTrue(switchOf(other, R.id.sVSortProductStatus).isOn());
        assertFalse(switchOf(other, R.id.sVSortProductCreatedTime).isOn());
        assertTrue(switchOf(other, R.id.switchView).isOn());
        // A new product screen is built so that its list loads with the status sort. The cup, with
        // status 1, must then come before the pot, with status 2.
        CommodityManagementActivity sorted = Robolectric.buildActivity(CommodityManagementActivity.class,
                new Intent(main, CommodityManagementActivity.class)).setup().get();
        ListView sortedList = (ListView) sorted.findViewById(R.id.lvContent);
        StandIn.await(() -> sortedList.getAdapter() != null);
        assertEquals("甲KQ杯", ((GoodsListEntity.ValueEntity) sortedList.getAdapter().getItem(0)).Name);

        // 扫码大图预览：唯一结果先显示预览；点预览时已在单里的货品按自动合并提示
        ScanSettingsActivity scan = open(settings, R.id.ciScan, ScanSettingsActivity.class);
        // The large-image preview starts off, and one click turns it on for the reopened screen.
        assertFalse(switchOf(scan, R.id.switchViewScan).isOn());
        switchOf(scan, R.id.switchViewScan).performClick();
        scan = open(settings, R.id.ciScan, ScanSettingsActivity.class);
        assertTrue(switchOf(scan, R.id.switchViewScan).isOn());
        // Puts a line for the pot into the current goods list, so that scanning the pot finds a
        // product already in the order.
        SaleGoodsItem.ValueEntity line = new SaleGoodsItem.ValueEntity();
        line.ProductId = pot.getIntValue("Id");
        List<SaleGoodsItem.ValueEntity> lines = new ArrayList<>();
        lines.add(line);
        DataSaver.setCurrentGoodsItemList(lines);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, new Intent(main, ScanActivity.class)).setup().get();
        ((EditText) scanner.findViewById(R.id.search_view_edit)).setText("乙水壶");
        StandIn.click(scanner, R.id.search_view_submit);
        View preview = scanner.findViewById(R.id.search_view_preview);
        // Waiting for a click listener shows that the preview is ready. At that point the preview
        // is visible, the result list is hidden, and no screen has been opened yet.
        StandIn.await(preview::hasOnClickListeners);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.search_view_list).getVisibility());
        assertNull(shadowOf(scanner).peekNextStartedActivity());
        assertTrue(preview.performClick());
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the merge prompt and idling the looper leads to a started intent that carries
        // the goodsItemEntity parcel.
        assertTrue(ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick());
        shadowOf(scanner.getMainLooper()).idle();
        Intent merged = shadowOf(scanner).getNextStartedActivity();
        assertNotNull(merged.getParcelableExtra("goodsItemEntity"));
    }

    @Test
    public void showsTheUserAndAboutWithItsLinks() {
        MainActivity main = StandIn.login();
        SettingsActivity settings = settings(main);
        UserSettingActivity user = open(settings, R.id.ciUser, UserSettingActivity.class);
        // The user screen shows the logged-in account name.
        assertEquals("admin", TradersTest.text(user, R.id.ciName));

        // The latest alert is captured before About opens, so the check after idling proves About
        // raised no new alert dialog.
        android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        AboutActivity about = open(settings, R.id.ciAbout, AboutActivity.class);
        assertEquals("Yifa V1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        shadowOf(about.getMainLooper()).idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // The file provider authority must be registered for About.
        assertNotNull(about.getPackageManager().resolveContentProvider("com.valnevik.yifa.fileprovider", 0));

        StandIn.click(about, R.id.rlCustomerNumber);
        // The customer number row starts a dial intent with a tel: URI rather than placing a call.
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000001", dial.getDataString());
        StandIn.click(about, R.id.rlQ2);
        // The Q2 row starts an intent with a mqqwpa chat URI.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10000002", shadowOf(about).getNextStartedActivity().getDataString());
        StandIn.click(about, R.id.rlWeChatPublicNumber);
        // The WeChat row opens YifaWeChatActivity. Tapping the account name there shows the copied
        // toast.
        YifaWeChatActivity weChat = next(about, YifaWeChatActivity.class);
        StandIn.click(weChat, R.id.tvWeChatName);
        assertEquals(weChat.getString(R.string.yifa_wechat_copied), ShadowToast.getTextOfLatestToast());
    }
}
