/*
 * Drives the app's product screens end to end under Robolectric against the backend that StandIn
 * brings up once for the class. Each test logs in, seeds records by direct service calls through
 * StandIn.call with gzip'd JSON, then clicks through real activities. Robolectric only records the
 * screens an activity starts, so next() builds each started screen from its recorded intent, and
 * deliver() and onResult() hand its result back by calling onActivityResult reflectively.
 * Asynchronous loads are awaited with StandIn.await conditions. Outcomes are checked in the views
 * and again by fetching the saved records back, and because all tests share the backend, some
 * checks allow for products other tests left behind.
 */
package com.valnevik.yifa;

import static com.valnevik.yifa.StandIn.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.czechyuan.imagepicker.bean.ImageItem;
import com.czechyuan.imagepicker.ui.ImageGridActivity;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.valnevik.yifa.database.model.UnitModel;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CustomerDetailEntity;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.ProductLocationEntity;
import com.valnevik.yifa.net.custom.entity.ProductPictureListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryDetailEntity;
import com.valnevik.yifa.ui.activity.AddCategoryActivity;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.CommodityManagementActivity;
import com.valnevik.yifa.ui.activity.EditBarcodeActivity;
import com.valnevik.yifa.ui.activity.EditCategoryActivity;
import com.valnevik.yifa.ui.activity.EditLocalUnitActivity;
import com.valnevik.yifa.ui.activity.EditUnitActivity;
import com.valnevik.yifa.ui.activity.GoodsCategoryListActivity;
import com.valnevik.yifa.ui.activity.GoodsDetailActivity;
import com.valnevik.yifa.ui.activity.GoodsManagementActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.ui.activity.ProductCategoryListActivity;
import com.valnevik.yifa.ui.activity.ProductDevelopmentActivity;
import com.valnevik.yifa.ui.activity.SelectUnitListActivity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.ProductPictureUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.SearchView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** Products, barcodes, pictures, units and the local unit list, categories and brands, samples. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Runs once before any test in the class, so every test and the static helpers talk to the
     * same running backend.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Runs once after the last test and shuts down what server() started.
     */
    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    // ------------------------------------------------------------------ jobs

    /** As one user would: a product with two units, a barcode, a picture, sub-category, brand, supplier, warehouse. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addsFindsAndEditsAProduct() throws Exception {
        // Login returns the home screen that every later navigation starts from.
        MainActivity main = StandIn.login();
        String category = "饮料";
        String brand = "清泉";
        // Category and brand are created through the tree screens before the product exists, so
        // pickTree can find them by name further down.
        addTreeEntry(main, true, category);
        addTreeEntry(main, false, brand);
        // Trader and warehouse are seeded by direct service calls rather than through screens,
        // because only their selection in the product screen is under test.
        saveTrader("甲供应商");
        saveWarehouse("一号仓", "A-01");
        main = StandIn.login(); // 重新登录以取得新的仓库列表

        GoodsManagementActivity gm = openGoodsManagement(main);
        StandIn.click(gm, R.id.ciGoodsData);
        CommodityManagementActivity list = next(gm, CommodityManagementActivity.class).activity;
        // The list must finish its first load before the add button is pressed; otherwise the
        // later searches could race that load.
        StandIn.await(() -> ((ListView) list.findViewById(R.id.lvContent)).getAdapter() != null);
        list.findViewById(R.id.title_view_right).performClick();
        Started<GoodsDetailActivity> detail = next(list, GoodsDetailActivity.class);
        GoodsDetailActivity d = detail.activity;
        // A new product screen fills its code field asynchronously, and the test treats a
        // non-empty code as the sign that setup has finished.
        StandIn.await(() -> item(d, R.id.ciCode).length() > 0);

        // 没有名称时不能保存
        d.findViewById(R.id.title_view_right_text).performClick();
        // The empty-name check runs synchronously on the click, so the toast can be read without
        // awaiting.
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());

        item(d, R.id.ciName).setText("矿泉水");
        // A null factor keeps whatever factor the unit screen filled in by itself; the second unit
        // is entered with factor 12.
        addUnit(d, "瓶", null);
        addUnit(d, "箱", "12");
        assertEquals(2, ((android.widget.LinearLayout) d.findViewById(R.id.llUnitContainer)).getChildCount());

        // Barcode generation is asynchronous; a complete generated barcode has 13 characters, and
        // the waiting condition counts on that.
        StandIn.click(d, R.id.btnAutomaticAcquisition);
        EditText etBarcode = d.findViewById(R.id.etBarcode);
        StandIn.await(() -> etBarcode.length() == 13);
        String barcode = etBarcode.getText().toString();

        // Both the category and the brand are picked on the same ProductCategoryListActivity tree
        // screen; only the field clicked differs.
        pickTree(d, R.id.ciCategory, ProductCategoryListActivity.class, category);
        pickTree(d, R.id.ciBrand, ProductCategoryListActivity.class, brand);
        d.findViewById(R.id.ciDefaultTrader).performClick();
        Started<ChooseCustomerActivity> cc = next(d, ChooseCustomerActivity.class);
        ListView traders = cc.activity.findViewById(R.id.lvContent);
        // The trader list loads asynchronously. The first row is clicked, and the assertion after
        // delivery checks that it was the trader saved above.
        StandIn.await(() -> traders.getAdapter() != null && traders.getAdapter().getCount() > 0);
        traders.performItemClick(null, 0, 0);
        deliver(d, cc.requestCode, cc.activity);
        assertEquals("甲供应商", item(d, R.id.ciDefaultTrader).getText().toString());
        d.findViewById(R.id.ciDefaultRepository).performClick();
        chooseInWheel("一号仓");
        d.findViewById(R.id.ciDefaultProductLocation).performClick();
        // Unlike the warehouse wheel, which is read at once, the location wheel shows only after
        // an asynchronous step, so the test waits for a showing dialog first.
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        chooseInWheel("A-01");

        // 图片：选图界面按 1004 带回所选图片
        File jpg = File.createTempFile("water", ".jpg");
        // A real 8x8 JPEG is written so the upload sends a file that decodes as an image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        ((AdapterView<?>) d.findViewById(R.id.gvProductPicture)).performItemClick(null, 0, 0);
        Started<ImageGridActivity> picker = next(d, ImageGridActivity.class);
        // The picker's result is built by hand: one ImageItem pointing at the temporary file, in
        // the list extra the detail screen reads.
        ImageItem image = new ImageItem();
        image.path = jpg.getPath();
        image.name = "water.jpg";
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(image);
        onResult(d, picker.requestCode, 1004, new Intent().putExtra("extra_result_items", picked));

        d.findViewById(R.id.title_view_right_text).performClick();
        // Saving finishes the screen with RESULT_OK once the server call returns, so the test
        // waits for finishing before it checks the result code.
        StandIn.await(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());

        // search() finds the product once by a name fragment and once by the 13-digit barcode;
        // both must open the same product Id.
        GoodsListEntity.ValueEntity found = search(list, "矿泉");
        assertEquals(found.Id, search(list, barcode).Id);
        GoodsDetailEntity.ValueEntity p = fetch(found.Id);
        assertEquals("矿泉水", p.Name);
        assertEquals(2, p.ProductUnitList.size());
        // BasicFactor is compared with a delta of 0, so the second unit must have exactly 12.
        assertEquals(12, p.ProductUnitList.get(1).BasicFactor, 0);
        assertEquals(barcode, p.ProductBarcodeList.get(0).Barcode);
        assertEquals(category, p.CategoryName);
        assertEquals(brand, p.BrandName);
        assertEquals("甲供应商", p.TraderName);
        assertEquals("A-01", p.DefaultLocationName);
        assertEquals("一号仓", p.DefaultWarehouseName);
        // The first picture's path, turned into a URL, must download non-empty bytes. The product
        // image URL built from Id and Code must return the same bytes, so that first picture is
        // the product's main image.
        byte[] picture = get(AppInfoUtil.genPicUrl(found.ProductPictureList.get(0).Path));
        assertTrue(picture.length > 0);
        assertArrayEquals(picture, get(ProductPictureUtil.getProductImageUrl(p.Id, p.Code)));

        // 改价格
        GoodsDetailActivity edit = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent().putExtra("id", p.Id)).setup().get();
        // The name is filled only after the product has loaded; editing the price before that
        // could be overwritten by the load.
        StandIn.await(() -> item(edit, R.id.ciName).length() > 0);
        item(edit, R.id.ciPrice1).setText("3.5");
        edit.findViewById(R.id.title_view_right_text).performClick();
        StandIn.await(edit::isFinishing);
        assertEquals(3.5, fetch(p.Id).Price1, 0);
    }

    /** The list sorts by the tab's column and loads the next page at its end. */
    @Test
    public void sortsAndPagesTheList() throws Exception {
        MainActivity main = StandIn.login();
        // Eleven products with falling purchase prices: Price0 = 12 - i gives 货品1 a price of 11
        // and 货品11 a price of 1.
        for (int i = 1; i <= 11; i++) {
            GoodsDetailEntity.ValueEntity p = saveProduct("货品" + i, null);
            p.Price0 = 12 - i;
            // saveProduct already stored each product, so this second SaveLoad only writes the
            // changed Price0.
            assertFalse(call("SaveLoad", "Product", ZipUtil.gzip(JSON.toJSONString(p)), "", GoodsDetailEntity.class).HasError);
        }
        android.widget.GridView menu = main.findViewById(R.id.gvMenu);
        menu.getAdapter().getView(3, null, menu).performClick(); // 首页的货品入口
        CommodityManagementActivity list = next(main, CommodityManagementActivity.class).activity;
        ListView lv = list.findViewById(R.id.lvContent);
        // The first page holds 10 rows, so eleven new products fill it and leave at least one for
        // the next page.
        StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
        // In the default order the first row is 货品11, the product saved last.
        assertEquals("货品11", ((GoodsListEntity.ValueEntity) lv.getAdapter().getItem(0)).Name);
        // The fourth tab sorts by purchase price from high to low, so 货品1, with price 11, moves to
        // the top.
        StandIn.click(list, R.id.rlTab4);
        StandIn.await(() -> "货品1".equals(((GoodsListEntity.ValueEntity) lv.getAdapter().getItem(0)).Name));
        assertEquals("货品1", ((GoodsListEntity.ValueEntity) lv.getAdapter().getItem(0)).Name);
        // AbsListView offers no getter for its scroll listener, so the app's listener is read from
        // the private field to fire its idle callback by hand.
        java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        android.widget.AbsListView.OnScrollListener scroll = (android.widget.AbsListView.OnScrollListener) f.get(lv);
        // Each poll lays the list out 20000 pixels tall so every row counts as visible, then
        // reports the idle state that makes the list fetch the next page. Polling stops once more
        // than 10 rows exist.
        StandIn.await(() -> { // 滚到底（列表够高，全部可见）时取下一页
            if (lv.getAdapter().getCount() > 10) { // 服务器上也有别的测试的货品（价格都更低）
                return true;
            }
            lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            lv.layout(0, 0, 1080, 20000);
            scroll.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            return false;
        });
        // Row 10, the first row of page two, is 货品11 with price 1, which shows that paging kept
        // the price order.
        assertEquals("货品11", ((GoodsListEntity.ValueEntity) lv.getAdapter().getItem(10)).Name);
    }

    /** A second keyword typed over the first searches afresh. */
    @Test
    public void searchesASecondKeyword() {
        MainActivity main = StandIn.login();
        GoodsDetailEntity.ValueEntity p = saveProduct("豆浆一号", null);
        saveProduct("豆浆二号", null);
        android.widget.GridView menu = main.findViewById(R.id.gvMenu);
        menu.getAdapter().getView(3, null, menu).performClick(); // 首页的货品入口
        CommodityManagementActivity list = next(main, CommodityManagementActivity.class).activity;
        SearchView sv = list.findViewById(R.id.searchView);
        // The title button opens the search view; submitting the first keyword 豆浆 must list both
        // saved products.
        list.findViewById(R.id.title_view_right_left).performClick();
        sv.getEditText().setText("豆浆");
        list.findViewById(R.id.search_view_submit).performClick();
        StandIn.await(() -> sv.getListView().getAdapter() != null && sv.getListView().getAdapter().getCount() == 2);
        // search() then types the longer keyword over the first. It must open only 豆浆一号, so the
        // second query replaced the results of the first.
        assertEquals(p.Id, search(list, "豆浆一").Id);
    }

    /** A category is added under the root, renamed and deleted in the tree. */
    @Test
    public void categoryTree() {
        MainActivity main = StandIn.login();
        // addTreeEntry returns the tree with the root expanded and the new entry shown.
        GoodsCategoryListActivity tree = addTreeEntry(main, true, "文具");
        RecyclerView rv = tree.findViewById(R.id.treeView);
        // A row is selected by clicking its content area, and the title button then opens the menu
        // popup for the selection.
        row(rv, labelRow(rv, "文具")).findViewById(R.id.rl_content).performClick();
        tree.findViewById(R.id.title_view_right).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tvEditCategory).performClick();
        Started<EditCategoryActivity> edit = next(tree, EditCategoryActivity.class);
        EditText name = item(edit.activity, R.id.ciCategoryName);
        // REQ_LOADED waits until the edit screen has loaded the category into its private field;
        // renaming earlier would race that load.
        StandIn.await(() -> REQ_LOADED(edit.activity));
        name.setText("办公文具");
        edit.activity.findViewById(R.id.title_view_right_text).performClick();
        deliver(tree, edit.requestCode, edit.activity);
        // After the result is delivered the tree reloads collapsed to the root row alone, so the
        // root is expanded again to find the renamed entry.
        StandIn.await(() -> rv.getAdapter().getItemCount() == 1);
        row(rv, 0).findViewById(R.id.iv_icon).performClick();
        row(rv, labelRow(rv, "办公文具")).findViewById(R.id.rl_content).performClick();
        tree.findViewById(R.id.title_view_right).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tvEditCategory).performClick();
        Started<EditCategoryActivity> del = next(tree, EditCategoryActivity.class);
        StandIn.await(() -> REQ_LOADED(del.activity));
        // Deleting asks for confirmation in a dialog whose OK button must be clicked before the
        // screen finishes.
        StandIn.click(del.activity, R.id.deleteCategoryItem);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_alert_ok).performClick();
        deliver(tree, del.requestCode, del.activity);
        StandIn.await(() -> rv.getAdapter().getItemCount() == 1);
        // The server check confirms the entry is gone, not only hidden in the tree.
        assertEquals(0, call("FetchList", "ProductCategoryList", "Name = '办公文具'", "",
                com.valnevik.yifa.net.custom.entity.ProductCategoryListEntity.class).Value.size());
    }

    /** A barcode another product has is refused; a known barcode fills a new product; the barcode list edits. */
    @Test
    public void barcodes() {
        StandIn.login();
        // The product 茶叶 owns barcode 6901234567892, and the later steps reuse that barcode as the
        // duplicate.
        GoodsDetailEntity.ValueEntity other = saveProduct("茶叶", "6901234567892");

        GoodsDetailActivity d = newProductScreen();
        item(d, R.id.ciName).setText("绿茶");
        addUnit(d, "包", null);
        ((EditText) d.findViewById(R.id.etBarcode)).setText("6901234567892");
        d.findViewById(R.id.title_view_right_text).performClick();
        // The duplicate is found only by a server round trip, so the test waits for the
        // AlertDialog; its message is the barcode followed by the barcode_repeat string.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dup = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("条码6901234567892" + d.getString(R.string.barcode_repeat),
                ((TextView) dup.findViewById(android.R.id.message)).getText().toString());
        dup.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog does not save: the "保存失败" toast appears and the screen stays open.
        StandIn.await(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());

        // 扫到已有货品的条码：新货品界面填入该货品
        GoodsDetailActivity scan = newProductScreen();
        scan.findViewById(R.id.llTitleBarcode).performClick();
        // Passing Activity.class makes next() return only the request code without building the
        // scanner screen, and the scan result is then injected directly.
        Started<Activity> scanner = next(scan, Activity.class);
        onResult(scan, scanner.requestCode, Activity.RESULT_OK, new Intent().putExtra("barcode", "6901234567892"));
        // A scanned barcode that belongs to an existing product loads that product into the
        // new-product screen, shown by the name 茶叶.
        StandIn.await(() -> "茶叶".equals(item(scan, R.id.ciName).getText().toString()));
        // 没有货品用这个条码：确认后按新货品录入，条码留在输入框
        GoodsDetailActivity unknown = newProductScreen();
        unknown.findViewById(R.id.llTitleBarcode).performClick();
        onResult(unknown, next(unknown, Activity.class).requestCode, Activity.RESULT_OK,
                new Intent().putExtra("barcode", "6900000000001"));
        // For an unknown barcode a confirmation dialog appears; confirming keeps the barcode in
        // the input and leaves the name empty.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("6900000000001", ((EditText) unknown.findViewById(R.id.etBarcode)).getText().toString());
        assertEquals("", item(unknown, R.id.ciName).getText().toString());

        // 已有货品：新增、修改、删除条码
        GoodsDetailActivity edit = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent().putExtra("id", other.Id)).setup().get();
        StandIn.await(() -> item(edit, R.id.ciName).length() > 0);
        StandIn.click(edit, R.id.tvAddBarcode);
        Started<EditBarcodeActivity> add = next(edit, EditBarcodeActivity.class);
        ((EditText) add.activity.findViewById(R.id.etBarcode)).setText("6901234567892");
        add.activity.findViewById(R.id.title_view_right_text).performClick();
        // The duplicate is refused synchronously on the barcode screen with the barcode_save_exist
        // toast, and the screen stays open for another try.
        assertEquals(add.activity.getString(R.string.barcode_save_exist), ShadowToast.getTextOfLatestToast());
        StandIn.click(add.activity, R.id.btnAutomaticGenerate);
        EditText generated = add.activity.findViewById(R.id.etBarcode);
        // Automatic generation replaces the refused barcode asynchronously; the wait ends once the
        // field holds a different value.
        StandIn.await(() -> !"6901234567892".equals(generated.getText().toString()));
        add.activity.findViewById(R.id.title_view_right_text).performClick();
        deliver(edit, add.requestCode, add.activity);
        RecyclerView codes = edit.findViewById(R.id.recyclerBarcode);
        // The existing barcode plus the generated one make two rows.
        assertEquals(2, codes.getAdapter().getItemCount());
        // neither barcode has a unit: changing one is still saved
        row(codes, 0).performClick();
        Started<EditBarcodeActivity> change = next(edit, EditBarcodeActivity.class);
        ((EditText) change.activity.findViewById(R.id.etBarcode)).setText("6901234567893");
        change.activity.findViewById(R.id.title_view_right_text).performClick();
        // An edit of a barcode with no unit finishes the screen at once, without a server round
        // trip.
        assertTrue(change.activity.isFinishing());
        deliver(edit, change.requestCode, change.activity);
        edit.findViewById(R.id.title_view_right_text).performClick();
        StandIn.await(edit::isFinishing);
        // After the product is saved the server still holds two barcodes, one of them the changed
        // 6901234567893.
        assertEquals(2, fetch(other.Id).ProductBarcodeList.size());
        assertTrue(JSON.toJSONString(fetch(other.Id).ProductBarcodeList).contains("6901234567893"));
    }

    /** Pictures of a saved product: upload at once, the list reloads, delete one. */
    @Test
    public void picturesOfASavedProduct() throws Exception {
        StandIn.login();
        GoodsDetailEntity.ValueEntity p = saveProduct("咖啡", null);
        GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent().putExtra("id", p.Id)).setup().get();
        AdapterView<?> grid = d.findViewById(R.id.gvProductPicture);
        StandIn.await(() -> grid.getAdapter() != null);
        // A one-element array lets the anonymous observer change a counter that the await lambda
        // reads.
        int[] changes = {0};
        // The observer counts every notifyDataSetChanged of the picture grid's adapter, so the
        // test can wait for the last reload.
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        File jpg = File.createTempFile("coffee", ".jpg");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        ArrayList<ImageItem> picked = new ArrayList<>();
        // Both picked items point at the same file, so one 4x4 JPEG yields two uploads.
        for (int i = 0; i < 2; i++) {
            ImageItem image = new ImageItem();
            image.path = jpg.getPath();
            picked.add(image);
        }
        grid.performItemClick(null, 0, 0);
        Started<ImageGridActivity> picker = next(d, ImageGridActivity.class);
        onResult(d, picker.requestCode, 1004, new Intent().putExtra("extra_result_items", picked));
        // For a saved product the pictures are uploaded at once. The grid then has one tile more
        // than the product's pictures: 3 tiles for 2 pictures.
        StandIn.await(() -> grid.getAdapter().getCount() == 3 && pictures(p.Id).size() == 2);
        // An uploaded picture is named after the product with an index in full-width brackets,
        // starting at 0.
        assertEquals("咖啡（0）", pictures(p.Id).get(0).Name);

        // The delete button sits inside the tile's view, so the tile is built with getView and the
        // button clicked there.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_GoodsDelete).performClick();
        // the list reloads after each upload and after the delete (which also drops the tile at once): the last reload
        // is this test's last answer, which would otherwise land in the next test
        StandIn.await(() -> changes[0] == 4 && pictures(p.Id).size() == 1 && grid.getAdapter().getCount() == 2);
    }

    /** The local unit list: add, move to top, edit, delete, pick a name into the unit. */
    @Test
    public void localUnitList() {
        StandIn.login();
        GoodsDetailActivity d = newProductScreen();
        d.findViewById(R.id.tvAdd).performClick();
        Started<EditUnitActivity> unit = next(d, EditUnitActivity.class);
        // The unit screen fills its factor field asynchronously; waiting for it shows the screen
        // is ready.
        StandIn.await(() -> item(unit.activity, R.id.ciTransFactor).length() > 0);
        // Clicking the name field's inner edit view opens the local unit list instead of typing.
        unit.activity.findViewById(R.id.ciName).findViewById(R.id.edit_item_name).performClick();
        Started<SelectUnitListActivity> sel = next(unit.activity, SelectUnitListActivity.class);
        RecyclerView rv = sel.activity.findViewById(R.id.recycleView);
        // The count before adding is the baseline for the add, and later for the delete.
        int before = rv.getAdapter().getItemCount();

        sel.activity.findViewById(R.id.title_view_left).performClick();
        Started<EditLocalUnitActivity> add = next(sel.activity, EditLocalUnitActivity.class);
        item(add.activity, R.id.ciName).setText("托");
        StandIn.click(add.activity, R.id.btnSave);
        deliver(sel.activity, add.requestCode, add.activity);
        // A new local unit is appended at the end of the list, at index before.
        assertEquals(before + 1, rv.getAdapter().getItemCount());
        assertEquals("托", unitName(rv, before));

        ((EditText) sel.activity.findViewById(R.id.etSearch)).setText("托");
        // Typed search text filters into a separate RecyclerView; clearing it returns to the full
        // list for the next steps.
        assertEquals(1, ((RecyclerView) sel.activity.findViewById(R.id.recycleViewSearch)).getAdapter().getItemCount());
        sel.activity.findViewById(R.id.search_text_clear).performClick();

        // Each row carries swipe-menu actions; "top" moves 托 to index 0.
        row(rv, before).findViewById(R.id.menuTextTop).performClick();
        assertEquals("托", unitName(rv, 0));

        row(rv, 0).findViewById(R.id.menuTextEdit).performClick();
        Started<EditLocalUnitActivity> ed = next(sel.activity, EditLocalUnitActivity.class);
        item(ed.activity, R.id.ciName).setText("托盘");
        StandIn.click(ed.activity, R.id.btnSave);
        deliver(sel.activity, ed.requestCode, ed.activity);
        assertEquals("托盘", unitName(rv, 0));

        // Deleting row 1, a unit other than 托盘, after confirmation brings both the list and the
        // local DBFlow UnitModel table back to the baseline count.
        row(rv, 1).findViewById(R.id.menuTextDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.czech_dialog_confirm).performClick();
        assertEquals(before, rv.getAdapter().getItemCount());
        assertEquals(before, new Select().from(UnitModel.class).queryList().size());

        ((com.valnevik.yifa.view.SlidingMenu) row(rv, 0).findViewById(R.id.slidingMenu)).performClick();
        deliver(unit.activity, sel.requestCode, sel.activity);
        assertEquals("托盘", item(unit.activity, R.id.ciName).getText().toString());
    }

    /** Deleting the basic unit makes the next one basic; the product saves the rest. */
    @Test
    public void deletesTheBasicUnit() {
        StandIn.login();
        // saveProduct gives 饼干 one basic unit 个 with factor 1, and a unit 箱 with factor 24 is
        // added on screen.
        GoodsDetailEntity.ValueEntity p = saveProduct("饼干", null);
        GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent().putExtra("id", p.Id)).setup().get();
        StandIn.await(() -> item(d, R.id.ciName).length() > 0);
        addUnit(d, "箱", "24");
        android.widget.LinearLayout units = d.findViewById(R.id.llUnitContainer);
        // Row 0 is the basic unit 个, opened for editing and deleted there.
        units.getChildAt(0).performClick();
        Started<EditUnitActivity> u = next(d, EditUnitActivity.class);
        StandIn.click(u.activity, R.id.deleteItem);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_alert_ok).performClick();
        deliver(d, u.requestCode, u.activity);
        assertEquals(1, units.getChildCount());
        // The remaining unit 箱 becomes basic, so its row now shows factor 1 instead of 24.
        assertEquals("1", ((CustomEditItem) units.getChildAt(0)).getEditText().getText().toString());
        d.findViewById(R.id.title_view_right_text).performClick();
        StandIn.await(d::isFinishing);
        // The server keeps only 箱, marked IsBasic.
        ProductUnitEntity.ValueEntity left = fetch(p.Id).ProductUnitList.get(0);
        assertEquals(1, fetch(p.Id).ProductUnitList.size());
        assertEquals("箱", left.Name);
        assertTrue(left.IsBasic);
    }

    /** The purchase price shows only to an administrator or with the viewpurchaseprice permission. */
    @Test
    public void purchasePriceNeedsThePermission() {
        StandIn.login();
        // Administrators see the price regardless, so the flag is cleared first to make the
        // permission preference decide.
        com.valnevik.yifa.util.DataSaver.setAdministrator(false);
        com.valnevik.yifa.util.PreferencesUtil.putBoolean("viewpurchaseprice_permission", false);
        // A fresh screen is built after each preference change, and the visibility of ciPrice0 is
        // read on each.
        assertEquals(View.GONE, newProductScreen().findViewById(R.id.ciPrice0).getVisibility());
        com.valnevik.yifa.util.PreferencesUtil.putBoolean("viewpurchaseprice_permission", true);
        assertEquals(View.VISIBLE, newProductScreen().findViewById(R.id.ciPrice0).getVisibility());
    }

    /** Delete a product from its detail screen. */
    @Test
    public void deletesAProduct() {
        StandIn.login();
        GoodsDetailEntity.ValueEntity p = saveProduct("旧货品", null);
        GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent().putExtra("id", p.Id)).setup().get();
        StandIn.await(() -> item(d, R.id.ciName).length() > 0);
        // Delete asks for confirmation; after OK the screen finishes and shows the delete_success
        // toast once the server has deleted the product.
        StandIn.click(d, R.id.deleteItem);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_alert_ok).performClick();
        StandIn.await(d::isFinishing);
        assertEquals(d.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, call("FetchList", "ProductList", "Id=" + p.Id, "", GoodsListEntity.class).Value.size());
    }

    /** Samples are products of their own list; the picture editor opens alone. */
    @Test
    public void samples() {
        MainActivity main = StandIn.login();
        // An ordinary product exists so the check below can show that the sample list leaves it
        // out.
        saveProduct("普通货品", null);
        GoodsManagementActivity gm = openGoodsManagement(main);
        StandIn.click(gm, R.id.ciSampleManagement);
        ProductDevelopmentActivity dev = next(gm, ProductDevelopmentActivity.class).activity;
        StandIn.click(dev, R.id.ciSampleGoodsData);
        Started<CommodityManagementActivity> samples = next(dev, CommodityManagementActivity.class);
        samples.activity.findViewById(R.id.title_view_right).performClick();
        Started<GoodsDetailActivity> added = next(samples.activity, GoodsDetailActivity.class);
        GoodsDetailActivity d = added.activity;
        StandIn.await(() -> item(d, R.id.ciCode).length() > 0);
        item(d, R.id.ciName).setText("样品甲");
        addUnit(d, "件", null);
        d.findViewById(R.id.title_view_right_text).performClick();
        StandIn.await(d::isFinishing);
        deliver(samples.activity, added.requestCode, d);
        ListView lv = samples.activity.findViewById(R.id.lvContent);
        StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // The sample list shows exactly the one sample, and the server agrees that one product has
        // IsSimple = 1.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("样品甲", ((GoodsListEntity.ValueEntity) lv.getAdapter().getItem(0)).Name);
        assertEquals(1, call("FetchList", "ProductList", "IsSimple = 1", "", GoodsListEntity.class).Value.size());

        // The picture editor started from the sample screen carries IS_EDIT_IMAGE_ALONE set to
        // true.
        StandIn.click(dev, R.id.ciEditImage);
        Started<ImageGridActivity> alone = next(dev, ImageGridActivity.class);
        assertTrue(alone.intent.getBooleanExtra("IS_EDIT_IMAGE_ALONE", false));
    }

    // ------------------------------------------------------------------ helpers

    private static final class Started<T extends Activity> {
        T activity;
        Intent intent;
        int requestCode;
    }

    /** The next screen the activity started (and its request code), built and shown. */
    private static <T extends Activity> Started<T> next(Activity from, Class<T> cls) {
        // The shadow keeps started intents in order; this takes the oldest one not yet taken, and
        // null means nothing was started.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), r);
        Started<T> s = new Started<>();
        s.intent = r.intent;
        s.requestCode = r.requestCode;
        if (cls != Activity.class) {
            assertEquals(cls.getName(), r.intent.getComponent().getClassName());
            // setup() runs create, start and resume, so the returned screen has its views and has
            // begun loading.
            s.activity = Robolectric.buildActivity(cls, r.intent).setup().get();
        }
        return s;
    }

    /** Hands a finished screen's result back to the screen that started it, as Android does. */
    private static void deliver(Activity parent, int requestCode, Activity child) {
        StandIn.await(child::isFinishing);
        ShadowActivity sc = shadowOf(child);
        onResult(parent, requestCode, sc.getResultCode(), sc.getResultIntent());
    }

    /**
     * onActivityResult is protected on Activity, so it is looked up there and called reflectively
     * on the concrete screen, which runs any override.
     */
    private static void onResult(Activity a, int requestCode, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(a, requestCode, resultCode, data);
        } catch (Exception e) {
            // Reflection failures, and exceptions thrown inside the screen's handler, fail the
            // test as an AssertionError.
            throw new AssertionError(e);
        }
        // Runs one StandIn.await whose condition is already met before returning to the caller.
        StandIn.await(() -> true);
    }

    /**
     * Form fields are CustomEditItem views; this returns the EditText inside, and a view with
     * another type fails with ClassCastException.
     */
    private static EditText item(Activity a, int id) {
        return ((CustomEditItem) a.findViewById(id)).getEditText();
    }

    /**
     * The goods entry is on page 4 of the home ViewPager; idling the main looper lets the page
     * switch finish before ciGoods is clicked.
     */
    private static GoodsManagementActivity openGoodsManagement(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(4);
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, R.id.ciGoods);
        return next(main, GoodsManagementActivity.class).activity;
    }

    /**
     * The "newGoods" extra opens an empty product; the screen counts as ready once its code field
     * is filled.
     */
    private static GoodsDetailActivity newProductScreen() {
        GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent().putExtra("newGoods", true)).setup().get();
        StandIn.await(() -> item(d, R.id.ciCode).length() > 0);
        return d;
    }

    /** 单位：tvAdd -> EditUnitActivity，填名称（和换算率）后保存，结果带回货品。 */
    private static void addUnit(GoodsDetailActivity d, String name, String factor) {
        d.findViewById(R.id.tvAdd).performClick();
        Started<EditUnitActivity> u = next(d, EditUnitActivity.class);
        // The name and the factor are typed only after the unit screen has filled its default
        // factor, so that fill cannot overwrite them.
        StandIn.await(() -> item(u.activity, R.id.ciTransFactor).length() > 0);
        item(u.activity, R.id.ciName).setText(name);
        if (factor != null) {
            item(u.activity, R.id.ciTransFactor).setText(factor);
        }
        u.activity.findViewById(R.id.title_view_right_text).performClick();
        deliver(d, u.requestCode, u.activity);
    }

    /** 商品管理 -> 类别/品牌树：选中根，弹出菜单里新建一个下级，答回树里的新名称。 */
    private static GoodsCategoryListActivity addTreeEntry(MainActivity main, boolean category, String name) {
        GoodsManagementActivity gm = openGoodsManagement(main);
        StandIn.click(gm, category ? R.id.ciGoodsCategory : R.id.ciGoodsBrand);
        GoodsCategoryListActivity tree = next(gm, GoodsCategoryListActivity.class).activity;
        RecyclerView rv = tree.findViewById(R.id.treeView);
        StandIn.await(() -> rv.getAdapter().getItemCount() > 0);
        row(rv, 0).findViewById(R.id.rl_content).performClick();
        tree.findViewById(R.id.title_view_right).performClick();
        // The popup is read from the application shadow because PopupWindow is not a Dialog, so
        // ShadowDialog does not track it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tvAddCategory).performClick();
        Started<AddCategoryActivity> add = next(tree, AddCategoryActivity.class);
        // The add screen is ready once its productCategory or productBrand field is set.
        StandIn.await(() -> !REQ_BLANK(add.activity));
        item(add.activity, R.id.ciCategoryName).setText(name);
        add.activity.findViewById(R.id.title_view_right_text).performClick();
        deliver(tree, add.requestCode, add.activity);
        // After delivery the tree reloads collapsed; the root is expanded and labelRow then fails
        // the test if the new name is missing.
        StandIn.await(() -> rv.getAdapter().getItemCount() > 0);
        row(rv, 0).findViewById(R.id.iv_icon).performClick();
        labelRow(rv, name);
        return tree;
    }

    /** 树里名为 name 的叶子行。 */
    private static int labelRow(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView label = row(rv, i).findViewById(R.id.tv_label);
            if (label != null && name.equals(label.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Reads the screen's private productCategory field. getDeclaredField looks only at the
     * concrete class, so a screen without that field fails the test.
     */
    private static boolean REQ_LOADED(Activity a) {
        try {
            java.lang.reflect.Field f = a.getClass().getDeclaredField("productCategory");
            f.setAccessible(true);
            return f.get(a) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True only while both private fields, productCategory and productBrand, are still null.
     */
    private static boolean REQ_BLANK(Activity a) {
        try {
            java.lang.reflect.Field f = a.getClass().getDeclaredField("productCategory");
            java.lang.reflect.Field g = a.getClass().getDeclaredField("productBrand");
            f.setAccessible(true);
            g.setAccessible(true);
            return f.get(a) == null && g.get(a) == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** 在货品详情里点类别/品牌，在树里展开根、选中名为 name 的一项，确定。 */
    private static void pickTree(GoodsDetailActivity d, int id, Class<? extends Activity> cls, String name) {
        d.findViewById(id).performClick();
        Started<? extends Activity> s = next(d, cls);
        RecyclerView rv = s.activity.findViewById(R.id.treeView);
        StandIn.await(() -> rv.getAdapter().getItemCount() > 0);
        row(rv, 0).findViewById(R.id.iv_icon).performClick();
        row(rv, labelRow(rv, name)).findViewById(R.id.rl_content).performClick();
        s.activity.findViewById(R.id.title_view_right_text).performClick();
        deliver(d, s.requestCode, s.activity);
        assertEquals(name, item(d, id).getText().toString());
    }

    /**
     * A RecyclerView binds view holders only during layout, so it is measured and laid out at
     * 1080x4000 first. A position outside that area has no holder and fails the assertNotNull.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, h);
        return h.itemView;
    }

    /**
     * Reads the unit name shown in a row of the local unit list.
     */
    private static String unitName(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.tvUnitName)).getText().toString();
    }

    /** 底部选择框里点名为 text 的一项，再点确定。 */
    private static void chooseInWheel(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lv = dialog.findViewById(R.id.wheel_dialog_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(null, i, i);
            }
        }
        dialog.findViewById(R.id.wheel_dialog_ok).performClick();
    }

    /** 货品资料的搜索框：输入关键字，只有一条结果时打开它的详情。 */
    private static GoodsListEntity.ValueEntity search(CommodityManagementActivity list, String keyword) {
        SearchView sv = list.findViewById(R.id.searchView);
        // Drains every intent started earlier, so the one awaited below comes from this search.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // 丢掉之前打开过的界面
        }
        list.findViewById(R.id.title_view_right_left).performClick();
        sv.getEditText().setText(keyword);
        // A 13-character keyword is a barcode and is not submitted with the button; typing it
        // alone must open the detail screen.
        if (keyword.length() != 13) {
            list.findViewById(R.id.search_view_submit).performClick();
        }
        AtomicReference<Intent> opened = new AtomicReference<>();
        // The first started intent found is kept in the AtomicReference, so polling stops once one
        // exists.
        StandIn.await(() -> {
            if (opened.get() == null) {
                opened.set(shadowOf(list).getNextStartedActivity());
            }
            return opened.get() != null;
        });
        assertEquals(GoodsDetailActivity.class.getName(), opened.get().getComponent().getClassName());
        // A missing id extra reads as 0, and the lookup that follows then finds no row.
        int id = opened.get().getIntExtra("id", 0);
        return call("FetchList", "ProductList", "Id=" + id, "", GoodsListEntity.class).Value.get(0);
    }

    // ---- data through the app's own Requester calls

    private static GoodsDetailEntity.ValueEntity fetch(int id) {
        return call("Fetch", "Product", "Id=" + id, "", GoodsDetailEntity.class).Value;
    }

    /**
     * The product Id is passed as a one-element bracketed argument list rather than as a filter.
     */
    private static List<ProductPictureListEntity.ValueEntity> pictures(int productId) {
        return call("FetchList", "ProductImageList", "", "[" + productId + "]", ProductPictureListEntity.class).Value;
    }

    /**
     * Create returns a new product entity with its Id. The product gets a single basic unit 个 with
     * factor and basic factor 1, and optionally one barcode, and is then saved and read back.
     */
    private static GoodsDetailEntity.ValueEntity saveProduct(String name, String barcode) {
        GoodsDetailEntity.ValueEntity p = call("Create", "Product", "", "", GoodsDetailEntity.class).Value;
        p.Name = name;
        ProductUnitEntity.ValueEntity u = new ProductUnitEntity.ValueEntity();
        u.Name = "个";
        u.Factor = 1;
        u.BasicFactor = 1;
        u.IsBasic = true;
        p.ProductUnitList = new ArrayList<>();
        p.ProductUnitList.add(u);
        if (barcode != null) {
            GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity b = new GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity();
            b.Barcode = barcode;
            p.ProductBarcodeList.add(b);
        }
        // SaveLoad takes the product as gzip-compressed JSON; a failure fails the test with the
        // server's Information text.
        GoodsDetailEntity e = call("SaveLoad", "Product", ZipUtil.gzip(JSON.toJSONString(p)), "", GoodsDetailEntity.class);
        assertFalse(e.Information, e.HasError);
        return fetch(p.Id);
    }

    /**
     * Builds a trader from Create, passing the bracketed argument as given, sets its name and
     * saves it with Save.
     */
    private static void saveTrader(String name) {
        CustomerDetailEntity.ValueEntity t = call("Create", "Trader", "", "[2]", CustomerDetailEntity.class).Value;
        t.Name = name;
        assertFalse(call("Save", "Trader", ZipUtil.gzip(JSON.toJSONString(t)), "", CustomerDetailEntity.class).HasError);
    }

    /**
     * The warehouse is saved with exactly one product location, which the location wheel later
     * offers.
     */
    private static void saveWarehouse(String name, String location) {
        RepositoryDetailEntity.ValueEntity w = call("Create", "Warehouse", "", "", RepositoryDetailEntity.class).Value;
        w.Name = name;
        ProductLocationEntity.ValueEntity l = new ProductLocationEntity.ValueEntity();
        l.Name = location;
        w.ProductLocationList = new ArrayList<>();
        w.ProductLocationList.add(l);
        assertFalse(call("Save", "Warehouse", ZipUtil.gzip(JSON.toJSONString(w)), "", RepositoryDetailEntity.class).HasError);
    }

    /**
     * Downloads the whole body of the URL into memory; try-with-resources closes the stream on
     * success and on failure.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
