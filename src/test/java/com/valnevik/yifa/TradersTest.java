/*
 * Drives the trader screens of the app under Robolectric against a server that StandIn starts once
 * for the whole class and stops after it. The static helpers chain the screens together:
 * StandIn.next takes the activity a screen started, edit and text reach into CustomEditItem
 * fields, and back hands a finished child's result to its parent so the parent updates as it would
 * on a device. Where the app loads or saves through the server, StandIn.await polls a condition
 * before the test goes on. The tests cover four flows: creating customers and suppliers with
 * contacts and an address, searching by a contact's mobile, renaming and deleting; editing and
 * removing a single contact; and passing a chosen trader to the screens that open the list with a
 * type extra.
 */
package com.valnevik.yifa;

import static com.valnevik.yifa.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.valnevik.yifa.net.custom.entity.CustomerListEntity;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.CustomerDetailActivity;
import com.valnevik.yifa.ui.activity.EditAddressActivity;
import com.valnevik.yifa.ui.activity.EditContactActivity;
import com.valnevik.yifa.ui.activity.EditContactListActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.view.CustomEditItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Customers and suppliers, their contacts and delivery addresses. */
@RunWith(RobolectricTestRunner.class)
public class TradersTest {

    /**
     * Started once per class rather than per test, so every test logs in against the same running
     * server.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** Hands a finished child's result back to the activity that started it. */
    static void back(Activity parent, Activity child) {
        // Only a child that has called finish has a result to deliver, so this assertion catches a
        // save that failed silently.
        assertTrue(child.isFinishing());
        Intent started = child.getIntent();
        // Robolectric finds the request code by matching the child's starting intent against those
        // the parent started for result, so the parent's onActivityResult sees the same code it
        // used.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Writes into the EditText inside a CustomEditItem; any other view under that id fails the
     * cast.
     */
    static void edit(Activity a, int id, String text) {
        ((CustomEditItem) a.findViewById(id)).getEditText().setText(text);
    }

    static String text(Activity a, int id) {
        return ((CustomEditItem) a.findViewById(id)).getEditText().getText().toString();
    }

    static void clickItem(ListView lv, int position) {
        // Builds a fresh row view from the adapter and passes the position as both position and
        // id, so a listener reading either gets the same value.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    /** The trader list from the home screen's base tab: ciCustomer or ciSupplier. */
    static ChooseCustomerActivity traderList(MainActivity main, int item) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // Page index 4 is the base tab that holds ciCustomer and ciSupplier; idling the looper
        // lets the page switch settle before the click.
        pager.setCurrentItem(4);
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, item);
        ChooseCustomerActivity list = next(main, ChooseCustomerActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.lvContent);
        // The list has no adapter until its first load from the server has returned.
        StandIn.await(() -> lv.getAdapter() != null);
        return list;
    }

    static CustomerDetailActivity loaded(CustomerDetailActivity detail) {
        // A detail screen counts as loaded once its code field is filled, which holds for a new
        // trader too, since the tests call this straight after opening an empty one.
        StandIn.await(() -> text(detail, R.id.ciCode).length() > 0);
        return detail;
    }

    static void saved(Activity a) {
        StandIn.click(a, R.id.title_view_right_text);
        // A save counts as done when the screen finishes and the latest toast is the success text.
        StandIn.await(a::isFinishing);
        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    /** Adds a contact through the contact list screen. */
    static void addContact(EditContactListActivity contacts, String name, String mobile) {
        // The title's right button opens an empty contact editor; saving it and then calling back
        // passes the new contact to the list screen.
        StandIn.click(contacts, R.id.title_view_right);
        EditContactActivity contact = next(contacts, EditContactActivity.class);
        edit(contact, R.id.ciName, name);
        edit(contact, R.id.ciMobile, mobile);
        StandIn.click(contact, R.id.title_view_right_text);
        back(contacts, contact);
    }

    /** The trader of that name once the list has been loaded again with it. */
    static CustomerListEntity.ValueEntity named(ChooseCustomerActivity list, String name) {
        ListView lv = (ListView) list.findViewById(R.id.lvContent);
        // A one-element array lets the lambda hand out the match, since captured locals must be
        // effectively final.
        CustomerListEntity.ValueEntity[] found = new CustomerListEntity.ValueEntity[1];
        StandIn.await(() -> {
            // The adapter is read again on each poll because the list reloads after a save, and
            // the first item whose Name equals the name exactly is taken.
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                CustomerListEntity.ValueEntity item = (CustomerListEntity.ValueEntity) lv.getAdapter().getItem(i);
                if (name.equals(item.Name)) {
                    found[0] = item;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void addsFindsEditsAndDeletesTraders() {
        MainActivity main = StandIn.login();
        ChooseCustomerActivity customers = traderList(main, R.id.ciCustomer);
        StandIn.click(customers, R.id.title_view_right);
        CustomerDetailActivity detail = loaded(next(customers, CustomerDetailActivity.class));

        // 名称为空不能保存
        StandIn.click(detail, R.id.title_view_right_text);
        assertEquals(detail.getString(R.string.customer_detail_activity_save_toast_name), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());

        edit(detail, R.id.ciName, "东方商行");
        edit(detail, R.id.ciMnemonic, "DFSH");
        // This receivable of 120 is read back later as BalanceAmount 120.
        edit(detail, R.id.ciReceivableAmount, "120");
        StandIn.click(detail, R.id.ciContact);
        EditContactListActivity contacts = next(detail, EditContactListActivity.class);
        addContact(contacts, "王经理", "13800001111");
        addContact(contacts, "李会计", "13900002222");
        ListView contactList = (ListView) contacts.findViewById(R.id.lvContent);
        assertEquals(2, contactList.getAdapter().getCount());
        // The contacts screen is closed without back, so detail gets no result from it here; the
        // two contacts still show up on the saved trader, as checked below.
        contacts.finish();

        StandIn.click(detail, R.id.ciDeliveryAddress);
        EditAddressActivity addresses = next(detail, EditAddressActivity.class);
        StandIn.click(addresses, R.id.title_view_right);
        // The title button on the address screen opens an input dialog, which is the latest dialog
        // at this point.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_alert_edit)).setText("厦门湖里大道1号");
        // performClick returns true only when a click listener is set, so this also checks that
        // the OK button is wired.
        assertTrue(dialog.findViewById(R.id.edit_alert_ok).performClick());
        assertEquals(1, ((ListView) addresses.findViewById(R.id.lvContent)).getAdapter().getCount());
        addresses.finish();
        saved(detail);
        back(customers, detail);

        // 供应商
        ChooseCustomerActivity suppliers = traderList(main, R.id.ciSupplier);
        StandIn.click(suppliers, R.id.title_view_right);
        CustomerDetailActivity supplier = loaded(next(suppliers, CustomerDetailActivity.class));
        edit(supplier, R.id.ciName, "南方供货");
        saved(supplier);
        back(suppliers, supplier);
        ListView supplierList = (ListView) suppliers.findViewById(R.id.lvContent);
        // Exactly one row expected, so the supplier list must have been empty before this save.
        StandIn.await(() -> supplierList.getAdapter().getCount() == 1);

        // 按联系人手机号找到客户（唯一结果直接打开），改名保存
        StandIn.click(customers, R.id.title_view_right_left);
        ((EditText) customers.findViewById(R.id.search_view_edit)).setText("0000222");
        // "0000222" is part of 李会计's mobile 13900002222 only, so the search has one hit and opens
        // its detail directly rather than listing it.
        StandIn.click(customers, R.id.search_view_submit);
        StandIn.await(() -> shadowOf(customers).peekNextStartedActivity() != null);
        CustomerDetailActivity found = loaded(next(customers, CustomerDetailActivity.class));
        assertEquals("东方商行", text(found, R.id.ciName));
        assertEquals("120", text(found, R.id.ciReceivableAmount));
        edit(found, R.id.ciName, "东方商行（总店）");
        saved(found);
        back(customers, found);
        // Waits until the reloaded list carries the new name, then checks what the server kept for
        // that trader.
        CustomerListEntity.ValueEntity customer = named(customers, "东方商行（总店）");
        assertEquals(2, customer.TraderContactList.size());
        // Contacts keep the order they were added in, so 王经理 stays at index 0.
        assertEquals("13800001111", customer.TraderContactList.get(0).Mobile);
        assertEquals("厦门湖里大道1号", customer.TraderDeliveryAddressList.get(0).Address);
        // A delta of 0.001 because BalanceAmount is compared as a floating-point value.
        assertEquals(120, customer.BalanceAmount, 0.001);

        // 删除供应商
        clickItem(supplierList, 0);
        CustomerDetailActivity doomed = loaded(next(suppliers, CustomerDetailActivity.class));
        StandIn.click(doomed, R.id.deleteItem);
        // Confirms the delete prompt; the screen finishes only after the server has deleted it,
        // and the list then drops to zero rows.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.edit_alert_ok).performClick());
        StandIn.await(doomed::isFinishing);
        assertEquals(doomed.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        back(suppliers, doomed);
        StandIn.await(() -> supplierList.getAdapter().getCount() == 0);
    }

    /** 联系人：改和删都作用在单位的列表上 */
    @Test
    public void editsAndRemovesAContact() {
        StandIn.login();
        MainActivity main = StandIn.login();
        GridView menu = (GridView) main.findViewById(R.id.gvMenu);
        // Menu cell 2 is another way into a ChooseCustomerActivity, bypassing the ViewPager tab
        // used in the first test.
        assertTrue(menu.getAdapter().getView(2, null, menu).performClick());
        ChooseCustomerActivity list = next(main, ChooseCustomerActivity.class);
        ListView customers = (ListView) list.findViewById(R.id.lvContent);
        StandIn.await(() -> customers.getAdapter() != null);
        StandIn.click(list, R.id.title_view_right);
        CustomerDetailActivity detail = loaded(next(list, CustomerDetailActivity.class));
        edit(detail, R.id.ciName, "西城小卖部");
        StandIn.click(detail, R.id.ciContact);
        EditContactListActivity contacts = next(detail, EditContactListActivity.class);
        addContact(contacts, "赵一", "13700000001");
        addContact(contacts, "钱二", "13700000002");
        ListView lv = (ListView) contacts.findViewById(R.id.lvContent);

        clickItem(lv, 0);
        EditContactActivity first = next(contacts, EditContactActivity.class);
        assertEquals("赵一", text(first, R.id.ciName));
        // An emptied name is refused with its own toast, and the same screen then accepts the
        // corrected name.
        edit(first, R.id.ciName, "");
        StandIn.click(first, R.id.title_view_right_text);
        assertEquals(first.getString(R.string.edit_contact_activity_save_name_toast), ShadowToast.getTextOfLatestToast());
        edit(first, R.id.ciName, "赵大");
        StandIn.click(first, R.id.title_view_right_text);
        back(contacts, first);

        clickItem(lv, 1);
        EditContactActivity second = next(contacts, EditContactActivity.class);
        // Deleting from the contact editor asks for confirmation; back then removes the row,
        // leaving one.
        StandIn.click(second, R.id.deleteItem);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.edit_alert_ok).performClick());
        back(contacts, second);
        assertEquals(1, lv.getAdapter().getCount());
        contacts.finish();
        saved(detail);
        back(list, detail);
        CustomerListEntity.ValueEntity saved = named(list, "西城小卖部");
        assertEquals(1, saved.TraderContactList.size());
        // The saved trader holds only the renamed contact, so both the edit and the removal were
        // applied to the list that is saved with the trader.
        assertEquals("赵大", saved.TraderContactList.get(0).ContactName);
    }

    static ChooseCustomerActivity chooser(Activity from, int type) {
        // Builds the list directly with a type extra instead of going through a menu; setup runs
        // the activity through create, start and resume.
        ChooseCustomerActivity list = Robolectric.buildActivity(ChooseCustomerActivity.class,
                new Intent(from, ChooseCustomerActivity.class).putExtra("type", type)).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lvContent);
        StandIn.await(() -> lv.getAdapter() != null);
        // Always picks row 0, so each check depends on which trader comes first in the list for
        // that type.
        clickItem(lv, 0);
        return list;
    }

    /** 其它类型：把选中的单位交给写单、配货单和货品的供应商 */
    @Test
    public void handsTheChosenTraderOn() {
        MainActivity main = StandIn.login();
        SettingsTest.make("Trader", "[1]", "SaveLoad", "{Name:'北门超市',TraderContactList:[{ContactName:'周三',Mobile:'13600000003'}]}");
        // Keeps the Id of the second trader so the product case can compare it with the returned
        // TraderId.
        int supplierId = SettingsTest.make("Trader", "[2]", "SaveLoad", "{Name:'北方厂'}").getIntValue("Id");

        ChooseCustomerActivity order = chooser(main, ChooseCustomerActivity.TYPE_CREATE_ORDER);
        // For TYPE_CREATE_ORDER the list does not finish but starts CreateOrderActivity, with the
        // chosen trader as the "customerEntity" parcelable, contacts included.
        Intent create = shadowOf(order).getNextStartedActivity();
        assertEquals(com.valnevik.yifa.ui.activity.CreateOrderActivity.class.getName(), create.getComponent().getClassName());
        CustomerListEntity.ValueEntity chosen = create.getParcelableExtra("customerEntity");
        assertEquals("北门超市", chosen.Name);
        assertEquals("13600000003", chosen.TraderContactList.get(0).Mobile);

        ChooseCustomerActivity dispatch = chooser(main, ChooseCustomerActivity.TYPE_DISPATCHBILL_MNG);
        // For TYPE_DISPATCHBILL_MNG the choice comes back as a result instead, with the same
        // extra.
        assertTrue(dispatch.isFinishing());
        CustomerListEntity.ValueEntity picked = shadowOf(dispatch).getResultIntent().getParcelableExtra("customerEntity");
        assertEquals("北门超市", picked.Name);

        ChooseCustomerActivity product = chooser(main, ChooseCustomerActivity.TYPE_PRODUCT_MNG);
        assertEquals(Activity.RESULT_OK, shadowOf(product).getResultCode());
        // For TYPE_PRODUCT_MNG row 0 is 北方厂, and only its Id and name come back; a missing
        // TraderId would read as the default 0.
        assertEquals(supplierId, shadowOf(product).getResultIntent().getIntExtra("TraderId", 0));
        assertEquals("北方厂", shadowOf(product).getResultIntent().getStringExtra("TraderName"));
    }
}
