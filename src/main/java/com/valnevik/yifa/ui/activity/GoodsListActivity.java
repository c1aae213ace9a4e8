/*
 * Shows a paged list of products loaded from the server and lets the user search it or scan a
 * barcode, then opens an item screen for the chosen product. Which item screen opens depends on
 * the "type" extra. The main list loads through Requester.post and adds a page each time the list
 * is scrolled to the bottom. Search uses RetrofitHelper with RxJava and fills the SearchView's own
 * list, with its own paging state. Before each load the page index is raised, and it is lowered
 * again on failure. When an item screen returns RESULT_OK, the main list is cleared and loaded
 * again from the first page.
 */
package com.valnevik.yifa.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.RetrofitHelper;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.PurchaseEnterBillItem;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.StockAllotBillEntity;
import com.valnevik.yifa.net.custom.entity.StockInBillItem;
import com.valnevik.yifa.ui.adapter.GoodsListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.ProductPictureUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.SearchView;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class GoodsListActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell a scanner result (REQUEST_BARCODE) from the
     * return of an item screen (REQUEST_REFRESH), which reloads the list.
     */
    private static final int REQUEST_BARCODE = 10;
    private static final int REQUEST_REFRESH = 11;

    TitleView titleView;
    ListView lvContent;
    SearchView searchView;

    /**
     * Values of the "type" extra that openItemPage switches on. TYPE_ORDER has no branch of its
     * own: it, and any value not listed here, goes to ChooseGoodsActivity. A missing extra reads
     * as 0, so it takes that route too.
     */
    public static final int TYPE_ORDER = 0;
    public static final int TYPE_INSTORAGE = 1;
    public static final int TYPE_OTHER_INSTORAGE = 2;
    public static final int TYPE_STOCKALLOTBILL = 3;

    /**
     * Read from the "tradeId" extra and passed only to ChooseGoodsActivity. billId is passed as
     * "bill_id" to the three stock item screens.
     */
    private int traderId;
    private int billId;
    private int type;
    /**
     * Null means the next successful response is treated as the first page: it becomes the list
     * and gets a new adapter. When it is not null, later responses are added to its Value list.
     */
    private GoodsListEntity goodsList;
    /**
     * Sent as JSON with each main-list request. PageIndex is raised before sending and lowered
     * when the request fails, so it points at the last page that loaded.
     */
    private PageInfo pageInfo = new PageInfo();
    private GoodsListAdapter goodsListAdapter;
    /**
     * True while a main-list request is running. It stops scroll and refresh loads from
     * overlapping, and it is cleared in onFinish.
     */
    private boolean requesting;
    /**
     * Set to false when a page comes back empty or a request fails. This stops loads from the
     * scroll listener until onActivityResult sets it back to true.
     */
    private boolean morePage = true;

    /**
     * Paging state for the search list, built like the main list's state. It is reset whenever the
     * keyword changes, the text is cleared or cancelled, backspace is pressed, or a result is
     * opened.
     */
    private GoodsListEntity searchGoodsList;
    private GoodsListAdapter searchGoodsListAdapter;
    private PageInfo searchPageInfo = new PageInfo();
    private boolean searchRequesting;
    private boolean searchMorePage = true;
    /**
     * True only while searchView.clearText() runs after a result is opened. While it is set, the
     * backspace listener skips removing the search list adapter.
     */
    private boolean isClearText = false;
    /**
     * Keyword of the newest search. A response or callback whose keyword differs from this is
     * ignored.
     */
    private String searchKeyword;
    /**
     * Read from preferences, each true by default. Together they pick the search hint in init and
     * the WHERE text in doSearch.
     */
    private boolean name, mnemonic, barcode;// 搜索字段：名称、助记符、条形码
    /**
     * Read from the "order_item_automatic_merge" preference, false by default. It decides whether
     * a product already on the bill is passed to the item screen as a clone of the existing item.
     */
    private boolean isAutoMerge;//自动合并
    private String mainUrl;
    /**
     * allotPriceId is passed only to the stock allot screen. warehouseId is passed only to the two
     * stock-in screens.
     */
    private int allotPriceId;
    private int warehouseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_list);
        // Preferences must be loaded before initView, because init picks the search hint from the
        // name, mnemonic and barcode flags.
        getSpData();
        initView();
    }

    private void initView() {
        //根据当前账套选择服务地址
        if (DataSaver.getCurrentAccount()) {
            // The boolean from DataSaver.getCurrentAccount picks which server URL every list and
            // search request in this screen uses.
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        titleView = (TitleView) findViewById(R.id.titleView);
        lvContent = (ListView) findViewById(R.id.lvContent);
        searchView = (SearchView) findViewById(R.id.searchView);
        // Each extra defaults to 0 when the caller leaves it out.
        traderId = getIntent().getIntExtra("tradeId", 0);
        billId = getIntent().getIntExtra("billId", 0);
        type = getIntent().getIntExtra("type", 0);
        allotPriceId = getIntent().getIntExtra("allotBillPrice", 0);
        warehouseId = getIntent().getIntExtra("WarehouseId", 0);

        // init attaches the title bar and search listeners. Then the first page of the main list
        // is requested.
        init();
        getGoodsListData(mainUrl);
    }

    /**
     * Reads the three search field flags and the auto-merge flag. onCreate calls it before the
     * views are set up.
     */
    public void getSpData() {
        name = PreferencesUtil.getBoolean("Name", true);
        mnemonic = PreferencesUtil.getBoolean("Mnemonic", true);
        barcode = PreferencesUtil.getBoolean("Barcode", true);
        isAutoMerge = PreferencesUtil.getBoolean("order_item_automatic_merge", false);
    }

    /**
     * 隐藏软键盘
     */
    public void hideInputMethod() {
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void init() {
        // Back icon: hides the soft keyboard first so it does not stay open after the activity
        // finishes.
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                finish();
            }
        });

        // Opens the search panel. Searches then run through the listeners set below.
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.show();
            }
        });

        titleView.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The search panel is shown before the scanner starts, so the barcode that
                // onActivityResult writes into its edit text is visible and gets searched.
                if (!searchView.isShowing()) {
                    searchView.show();
                }

                Intent intent = new Intent(mActivity, ScanQrcodeActivity.class);
                startActivityForResult(intent, REQUEST_BARCODE);
                overridePendingTransition(R.anim.slide_in_up, R.anim.fake_fade_out);
            }
        });

        //搜索框提示文字
        if (name && !mnemonic && !barcode) {
            // Only six of the eight flag combinations set a hint. When all three flags are true,
            // or all three are false, no branch matches and the SearchView keeps the hint it
            // already had.
            searchView.setHint(getString(R.string.activity_create_order_name));
        } else if (mnemonic && !name && !barcode) {
            searchView.setHint(getString(R.string.activity_customer_detail_mnemonic));
        } else if (barcode && !name && !mnemonic) {
            searchView.setHint(getString(R.string.barcode));
        } else if (!name && mnemonic && barcode) {
            searchView.setHint(getString(R.string.mnemonic_barcode));
        } else if (!mnemonic && name && barcode) {
            searchView.setHint(getString(R.string.name_barcode));
        } else if (!barcode && name && mnemonic) {
            searchView.setHint(getString(R.string.name_mnemonic));
        }

        //执行搜索请求
        searchView.setOnSearchClickListener(new SearchView.OnSearchClickListener() {
            @Override
            public void onSearch(String content) {
                // Searches the text as typed. doSearch decides whether this starts a new search or
                // loads the next page of the current keyword.
                doSearch(content, mainUrl);
            }
        });

        searchView.setOnTextClearListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear and cancel both reset the search state in the same way. PageIndex -1 makes
                // the next doSearch send page 0, even when the keyword is unchanged and doSearch
                // itself would not reset.
                searchView.getListView().setAdapter(null);
                searchView.getEditText().setText("");
                searchGoodsList = null;
                searchPageInfo.PageIndex = -1;
                searchRequesting = false;
                searchMorePage = true;
            }
        });
        searchView.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.getListView().setAdapter(null);
                searchView.getEditText().setText("");
                searchGoodsList = null;
                searchPageInfo.PageIndex = -1;
                searchRequesting = false;
                searchMorePage = true;
            }
        });

        searchView.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Backspace throws away the loaded search results, so the next search starts again
                // from page 0. Returning false lets the edit text still delete the character.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (searchGoodsList != null) {
                        searchGoodsList = null;
                        searchPageInfo.PageIndex = -1;
                        searchRequesting = false;
                        searchMorePage = true;
                        if (!isClearText) {
                            searchView.getListView().setAdapter(null);
                        }
                    }
                }
                return false;
            }
        });
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Digits-only text of 13, 12 or 8 characters is searched at once, without pressing
                // search. For example, "1234567890123" is searched, while "12345" or "12a45678" is
                // not. A scanned barcode written into the field in onActivityResult passes through
                // here too.
                String result = s.toString();
                if (!StringUtil.isEmpty(result) && TextUtils.isDigitsOnly(result)) {
                    if (result.length() == 13 || result.length() == 12 || result.length() == 8) {
                        doSearch(result, mainUrl);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Loads the next page of the main list and shows it in lvContent. The first page creates the
     * adapter and its listeners, and later pages are added to the same goodsList.
     */
    @SuppressWarnings("unchecked")
    private void getGoodsListData(String url) {
        // While a request is running, the call does nothing. This keeps repeated scroll events
        // from sending the same page twice.
        if (requesting) {
        } else {

            requesting = true;

            RequestParams params = new RequestParams();
            params.put("DataTypeName", "ProductList");
            // The index is raised before it is sent. After a reset to -1, the first request sends
            // page 0 and the next one sends page 1.
            pageInfo.PageIndex += 1;
            params.put("PageInfo", JSON.toJSONString(pageInfo));
            // Uses the same status and IsSimple filter that every search body in doSearch adds.
            params.put("Body", "status  not in (4,8) and IsSimple = 0");
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());

            Requester.post(url + "/FetchList",
                    params, GoodsListEntity.class, new RequestListener<GoodsListEntity>() {
                        @Override
                        public void onSuccess(GoodsListEntity entity) {
                            super.onSuccess(entity);
                            //首次加载
                            if (goodsList == null) {
                                goodsList = entity;
                                if (!goodsList.HasError) {
                                    goodsListAdapter = new GoodsListAdapter(mContext, goodsList);
                                    // Looks only at the first product. It stores the Id of the
                                    // first price system marked IsProtectivePrice under
                                    // "notify_protective_price_id", and stores nothing when there
                                    // are no products or no such price system.
                                    GoodsListEntity.ValueEntity goodEntity = goodsList.Value != null && !goodsList.Value.isEmpty() ? goodsList.Value.get(0) : null;
                                    if (goodEntity != null) {
                                        for (GoodsListEntity.ValueEntity.PriceSystemListEntity priceSystem : goodEntity.PriceSystemList) {
                                            if (priceSystem.IsProtectivePrice) {
                                                PreferencesUtil.putInt("notify_protective_price_id", priceSystem.Id);
                                                break;
                                            }
                                        }
                                    }
                                    lvContent.setAdapter(goodsListAdapter);

                                    // Listeners are attached once, on the first page. Later pages
                                    // add to the same goodsList.Value, so a clicked position also
                                    // finds items from pages loaded later.
                                    lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            GoodsListEntity.ValueEntity currentItem = goodsList.Value.get(position);
                                            openItemPage(currentItem, null);
                                        }
                                    });
                                    lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                                            switch (scrollState) {
                                                case SCROLL_STATE_IDLE:
                                                    //到达底部
                                                    boolean actuallyHitBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                                                    if (actuallyHitBottom && !requesting && morePage && goodsList != null) {
                                                        getGoodsListData(mainUrl);
                                                    }
                                                    break;
                                            }

                                        }

                                        @Override
                                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                        }
                                    });

                                    goodsListAdapter.setOnImageClickListener(new GoodsListAdapter.OnImageClickListener() {
                                        @Override
                                        public void onImageClick(int position) {
                                            // The enlarged image is built from the path of the
                                            // product's first picture.
                                            ProductPictureUtil.createLargeImageDialog(mContext, AppInfoUtil.genPicUrl(goodsList.Value.get(position).ProductPictureList.get(0).Path));
                                        }
                                    });
                                } else {
                                    // An error response shows the server's Information text, or
                                    // the generic network message when Information is null.
                                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                                }
                            } else {
                                // An empty or null page on a later load means the end of the list.
                                // morePage is then cleared, so scrolling sends no more requests.
                                if (entity != null && entity.Value != null && entity.Value.size() > 0) {
                                    goodsList.Value.addAll(entity.Value);
                                    goodsListAdapter.notifyDataSetChanged();
                                } else {
                                    morePage = false;
                                }
                            }
                        }

                        @Override
                        public void onFinish(boolean success) {
                            super.onFinish(success);
                            // The running flag is cleared here rather than in onSuccess, so the
                            // flag is released on the failure paths handled by this listener too.
                            requesting = false;
                        }

                        @Override
                        public void onFailure(int statusCode, String message, Throwable throwable) {
                            super.onFailure(statusCode, message, throwable);
                            // A failed load stops further paging and lowers the index again. The
                            // page that did not arrive is then not counted as loaded.
                            morePage = false;
                            pageInfo.PageIndex--;
                        }

                        @Override
                        public void onError(int statusCode, String message) {
                            super.onError(statusCode, message);
                            // Handled the same way as onFailure: paging stops and the index goes
                            // back to the last page that loaded.
                            morePage = false;
                            pageInfo.PageIndex--;
                        }
                    });
        }
    }

    /**
     * 从列表/搜索打开相应的商品详情页
     *
     * @param currentItem 商品详情数据
     * @param barcode     条形码
     */
    private void openItemPage(GoodsListEntity.ValueEntity currentItem, String barcode) {
        // Non-order types go to their own screen builders. The order branch below looks for the
        // product among the current order items in DataSaver.
        if (type == TYPE_INSTORAGE) {
            openInstorageItemPage(currentItem);
        } else if (type == TYPE_OTHER_INSTORAGE) {
            openOtherInstorageItemPage(currentItem);
        } else if (type == TYPE_STOCKALLOTBILL) {
            openStockAllotBillItemPage(currentItem);
        } else {
            Intent intent = new Intent(mContext, ChooseGoodsActivity.class);
            intent.putExtra("tradeId", traderId);
            // Only the first order item with the same ProductId counts, because the loop breaks
            // after handling it. A product with no match is opened straight away below, with no
            // dialog.
            List<SaleGoodsItem.ValueEntity> goodsItemList = DataSaver.getCurrentGoodsItemList();
            SaleGoodsItem.ValueEntity chosenGoodsItem = null;
            if (goodsItemList != null) {
                for (SaleGoodsItem.ValueEntity goodsItem : goodsItemList) {
                    if (goodsItem.ProductId == currentItem.Id) {
                        chosenGoodsItem = goodsItem;

                        if (isAutoMerge) {
                            // With auto-merge on and both property ids at 0, a clone of the
                            // existing order item is sent as "goodsItemEntity" and "goodsEntity"
                            // is left out. The screen opens only if the user confirms, and
                            // cancelling opens nothing.
                            if (currentItem.ProperyId1 == 0 && currentItem.ProperyId2 == 0) {
                                intent.putExtra("goodsItemEntity", goodsItem.clone());
                                new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string.dialog_message_create_order).setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startActivityForResult(intent, REQUEST_REFRESH);
                                    }
                                }).show().setCancelable(false);
                            } else {
                                // A product with properties is not merged. Confirming opens a new
                                // entry with "goodsEntity" and the barcode extras, the same as
                                // when the item is not yet on the order.
                                new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string.dialog_message_create_order).setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        intent.putExtra("goodsEntity", currentItem);
                                        // A non-empty barcode sets "ScanBarcode". The code itself
                                        // is sent only when it is 12 or more characters long. For
                                        // example, an 8-digit search sets only the flag, while a
                                        // 13-digit one also sends "barcode".
                                        if (!StringUtil.isEmpty(barcode)) {
                                            intent.putExtra("ScanBarcode", true);
                                            if (barcode.length() >= 12) {
                                                intent.putExtra("barcode", barcode);
                                            }
                                        }
                                        startActivityForResult(intent, REQUEST_REFRESH);
                                    }
                                }).show().setCancelable(false);
                            }
                        } else {
                            // With auto-merge off, a CzechYuanDialog asks for confirmation.
                            // Confirming opens a new entry for the product and never passes the
                            // existing item.
                            final CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                            mDialog.setContent(R.string.dialog_message_create_order);
                            mDialog.setConfirmClickListener(v -> {
                                intent.putExtra("goodsEntity", currentItem);
                                if (!StringUtil.isEmpty(barcode)) {
                                    intent.putExtra("ScanBarcode", true);
                                    if (barcode.length() >= 12) {
                                        intent.putExtra("barcode", barcode);
                                    }
                                }
                                startActivityForResult(intent, REQUEST_REFRESH);
                            });
                            mDialog.show();
                        }
                        break;
                    }
                }
            }

            // The product is not on the current order, so the screen opens at once with the
            // product and any barcode extras.
            if (chosenGoodsItem == null) {
                intent.putExtra("goodsEntity", currentItem);
                if (!StringUtil.isEmpty(barcode)) {
                    intent.putExtra("ScanBarcode", true);
                    if (barcode.length() >= 12) {
                        intent.putExtra("barcode", barcode);
                    }
                }
                startActivityForResult(intent, REQUEST_REFRESH);
            }
        }
    }

    /**
     * 打开入库商品界面
     *
     * @param currentItem 商品详情数据
     */
    private void openInstorageItemPage(GoodsListEntity.ValueEntity currentItem) {
        // Stock-in version of the order flow. It sends "bill_id" and "WarehouseId", looks for the
        // product among DataSaver's current stock-in items, and the merged item goes in
        // "instorageItemEntity". No barcode extras are sent.
        Intent intent = new Intent(mContext, InstorageItemActivity.class);
        intent.putExtra("bill_id", billId);
        intent.putExtra("WarehouseId", warehouseId);
        List<PurchaseEnterBillItem.ValueEntity> goodsItemList = DataSaver.getCurrentInstorageItemList();
        PurchaseEnterBillItem.ValueEntity chosenGoodsItem = null;
        if (goodsItemList != null) {
            for (PurchaseEnterBillItem.ValueEntity instorageItem : goodsItemList) {
                if (instorageItem.ProductId == currentItem.Id) {
                    chosenGoodsItem = instorageItem;
                    if (isAutoMerge) {
                        if (currentItem.ProperyId1 == 0 && currentItem.ProperyId2 == 0) {
                            intent.putExtra("instorageItemEntity", instorageItem.clone());
                            new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string.dialog_message_create_order).setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivityForResult(intent, REQUEST_REFRESH);
                                }
                            }).show().setCancelable(false);
                        } else {
                            new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string.dialog_message_create_order).setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    intent.putExtra("goodsEntity", currentItem);
                                    startActivityForResult(intent, REQUEST_REFRESH);
                                }
                            }).show().setCancelable(false);
                        }
                    } else {
                        final CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                        mDialog.setContent(R.string.dialog_message_create_order);
                        mDialog.setConfirmClickListener(v -> {
                            intent.putExtra("goodsEntity", currentItem);
                            startActivityForResult(intent, REQUEST_REFRESH);
                        });
                        mDialog.show();
                    }
                    break;
                }
            }
        }

        if (chosenGoodsItem == null) {
            intent.putExtra("goodsEntity", currentItem);
            startActivityForResult(intent, REQUEST_REFRESH);
        }
    }

    /**
     * Same confirm and merge rules as openInstorageItemPage. Only the item list
     * (DataSaver.getOtherInsItemList) and the target OtherInsItemActivity differ.
     */
    private void openOtherInstorageItemPage(GoodsListEntity.ValueEntity currentItem) {
        Intent intent = new Intent(mContext, OtherInsItemActivity.class);
        intent.putExtra("bill_id", billId);
        intent.putExtra("WarehouseId", warehouseId);
        List<StockInBillItem.ValueEntity> instorageItemList = DataSaver.getOtherInsItemList();
        StockInBillItem.ValueEntity chosenGoodsItem = null;
        if (instorageItemList != null) {
            for (StockInBillItem.ValueEntity instorageItem : instorageItemList) {
                if (instorageItem.ProductId == currentItem.Id) {
                    chosenGoodsItem = instorageItem;
                    if (isAutoMerge) {
                        if (currentItem.ProperyId1 == 0 && currentItem.ProperyId2 == 0) {
                            intent.putExtra("instorageItemEntity", instorageItem.clone());
                            new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string.dialog_message_create_order).setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivityForResult(intent, REQUEST_REFRESH);
                                }
                            }).show().setCancelable(false);
                        } else {
                            new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string.dialog_message_create_order).setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    intent.putExtra("goodsEntity", currentItem);
                                    startActivityForResult(intent, REQUEST_REFRESH);
                                }
                            }).show().setCancelable(false);
                        }
                    } else {
                        final CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                        mDialog.setContent(R.string.dialog_message_create_order);
                        mDialog.setConfirmClickListener(v -> {
                            intent.putExtra("goodsEntity", currentItem);
                            startActivityForResult(intent, REQUEST_REFRESH);
                        });
                        mDialog.show();
                    }
                    break;
                }
            }
        }

        if (chosenGoodsItem == null) {
            intent.putExtra("goodsEntity", currentItem);
            startActivityForResult(intent, REQUEST_REFRESH);
        }
    }

    /**
     * Stock allot version. It sends "bill_id" and "allotBillPrice" but no warehouse. Its
     * auto-merge branch does not check the property ids, so any match with auto-merge on sends a
     * clone in "stockItemEntity".
     */
    private void openStockAllotBillItemPage(GoodsListEntity.ValueEntity currentItem) {
        Intent intent = new Intent(mContext, StockAllotBillItemActivity.class);
        intent.putExtra("bill_id", billId);
        intent.putExtra("allotBillPrice", allotPriceId);
        List<StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity> stockAllotBillItemList = DataSaver.getCurrentStockAllotItemList();
        StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity chosenGoodsItem = null;
        if (stockAllotBillItemList != null) {
            for (StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity stockAllotBillItem : stockAllotBillItemList) {
                if (stockAllotBillItem.ProductId == currentItem.Id) {
                    chosenGoodsItem = stockAllotBillItem;
                    if (isAutoMerge) {
                        intent.putExtra("stockItemEntity", stockAllotBillItem.clone());
                        new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string.dialog_message_create_order).setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivityForResult(intent, REQUEST_REFRESH);
                            }
                        }).show().setCancelable(false);
                    } else {

                        final CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                        mDialog.setContent(R.string.dialog_message_create_order);
                        mDialog.setConfirmClickListener(v -> {
                            intent.putExtra("goodsEntity", currentItem);
                            startActivityForResult(intent, REQUEST_REFRESH);
                        });
                        mDialog.show();
                    }


                    break;
                }
            }
        }

        if (chosenGoodsItem == null) {
            intent.putExtra("goodsEntity", currentItem);
            startActivityForResult(intent, REQUEST_REFRESH);
        }
    }

    /**
     * 执行搜索请求
     *
     * @param content 搜索关键字
     * @param url     服务地址
     */
    @SuppressWarnings("unchecked")
    private void doSearch(final String content, String url) {
        // A new keyword resets the search paging. The same keyword continues with the next page,
        // which is how the search list's scroll listener loads more.
        if (!content.equals(searchKeyword)) {
            searchKeyword = content;
            searchGoodsList = null;
            searchPageInfo.PageIndex = -1;
            searchRequesting = false;
            searchMorePage = true;
        }
        // While a search request is running, the call does nothing.
        if (searchRequesting) {

        } else {
            searchRequesting = true;
            // 转义单引号，避免关键字破坏查询语句
            String keyword = content == null ? null : content.replace("'", "''");
            // The default body matches name, mnemonic or barcode. The chain below narrows it to
            // the enabled fields, following the same six combinations as the hint in init; all
            // three enabled, or none, keeps this three-field body.
            String body = "(name like '%" + keyword + "%' or Mnemonic like '%" + keyword + "%' or id in (select productid from TB_ProductBarcode where Barcode like '%" + keyword + "%'))and  status not in(4,8) and IsSimple = 0 ";
            if (name && !mnemonic && !barcode) {
                body = "(name like '%" + keyword + "%' )and  status not in(4,8) and IsSimple = 0 ";
            } else if (mnemonic && !name && !barcode) {
                body = "(Mnemonic like '%" + keyword + "%' )and  status not in(4,8) and IsSimple = 0 ";
            } else if (barcode && !name && !mnemonic) {
                body = "(id in (select productid from TB_ProductBarcode where Barcode like '%" + keyword + "%'))and  status not in(4,8) and IsSimple = 0 ";
            } else if (!name && mnemonic && barcode) {
                body = "(Mnemonic like '%" + keyword + "%' or id in (select productid from TB_ProductBarcode where Barcode like '%" + keyword + "%'))and  status not in(4,8) and IsSimple = 0 ";
            } else if (!mnemonic && name && barcode) {
                body = "(name like '%" + keyword + "%' or id in (select productid from TB_ProductBarcode where Barcode like '%" + keyword + "%'))and  status not in(4,8) and IsSimple = 0 ";
            } else if (!barcode && name && mnemonic) {
                body = "(name like '%" + keyword + "%' or Mnemonic like '%" + keyword + "%')and  status not in(4,8) and IsSimple = 0 ";
            }

            // Raised before sending, so a reset to -1 sends page 0.
            searchPageInfo.PageIndex += 1;

            LogUtil.e("SearchBody", body);

            // The request runs on a new thread, and its result comes back on the main thread,
            // where the views are updated. The call is composed with bindToLifecycle().
            RetrofitHelper.getGoodsListAPI(url)
                    .getGoodsList("ProductList", JSON.toJSONString(searchPageInfo), body, "", AppInfoUtil.getToken())
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<GoodsListEntity>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull final GoodsListEntity entity) {
                            // Drops responses for an older keyword. For example, if "abc" is still
                            // loading when "abcd" is searched, the "abc" page is not shown.
                            if (!content.equals(searchKeyword)) {
                                return;
                            }
                            if (entity == null) {
                                ToastUtil.showToastShort(getString(R.string.nothing_result));
                            } else {
                                // First page for this keyword. searchGoodsList and entity are the
                                // same object, so pages added later grow entity.Value too, and the
                                // click and image listeners below can reach those items.
                                if (searchGoodsList == null) {
                                    searchGoodsList = entity;
                                    if (!searchGoodsList.HasError) {
                                        if (entity.Value != null && entity.Value.size() > 0) {
                                            searchGoodsListAdapter = new GoodsListAdapter(mContext, searchGoodsList);
                                            searchView.getListView().setAdapter(searchGoodsListAdapter);
                                            searchView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // Opens the clicked product, passing the keyword as
                                                    // the barcode for the extras. Then it resets the
                                                    // search state and clears the text, so the next
                                                    // search starts from page 0.
                                                    openItemPage(entity.Value.get(position), content);
                                                    //清空搜索控件
                                                    searchGoodsList = null;
                                                    searchPageInfo.PageIndex = -1;//清空搜索页面的index，以至于可以不用新实例化searchpageinfo
                                                    searchRequesting = false;
                                                    searchMorePage = true;
                                                    isClearText = true;
                                                    searchView.clearText();
                                                    isClearText = false;
                                                }
                                            });
                                            // Exactly one match opens the product at once. A
                                            // scanned barcode that fits a single product therefore
                                            // goes straight to its item screen.
                                            if (entity.Value.size() == 1) {
                                                openItemPage(entity.Value.get(0), content);
                                                //清空搜索控件
                                                searchGoodsList = null;
                                                searchPageInfo.PageIndex = -1;//清空搜索页面的index，以至于可以不用新实例化searchpageinfo
                                                searchRequesting = false;
                                                searchMorePage = true;
                                                isClearText = true;
                                                searchView.clearText();
                                                isClearText = false;
                                            }
                                            searchView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                                                @Override
                                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                                    switch (scrollState) {
                                                        case SCROLL_STATE_IDLE:
                                                            //到达底部
                                                            boolean actuallyHitBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                                                            // Loads the next search page for the same keyword.
                                                            // It stops once a page comes back empty or the
                                                            // results are cleared.
                                                            if (actuallyHitBottom && !searchRequesting && searchMorePage && searchGoodsList != null) {
                                                                doSearch(content, url);
                                                            }
                                                            break;
                                                    }
                                                }

                                                @Override
                                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                                }
                                            });

                                            searchGoodsListAdapter.setOnImageClickListener(new GoodsListAdapter.OnImageClickListener() {
                                                @Override
                                                public void onImageClick(int position) {
                                                    ProductPictureUtil.createLargeImageDialog(mContext, AppInfoUtil.genPicUrl(entity.Value.get(position).ProductPictureList.get(0).Path));
                                                }
                                            });
                                        } else {
                                            // An empty first page resets the index to -1, so
                                            // running the search again asks for page 0 again.
                                            // searchRequesting is cleared in onComplete.
                                            searchGoodsList = null;
                                            searchPageInfo.PageIndex = -1;
                                            ToastUtil.showToastShort(getString(R.string.nothing_result));
                                        }

                                    } else {
                                        // An error response also resets to the first page. It
                                        // shows the server's Information text, or the generic
                                        // network message when that is null.
                                        searchGoodsList = null;
                                        searchPageInfo.PageIndex = -1;
                                        ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                                    }
                                } else {
                                    if (entity.Value != null && entity.Value.size() > 0) {
                                        // Added only while the first page's list and adapter
                                        // exist. A page that arrives after the search was cleared
                                        // is not shown.
                                        if (searchGoodsList != null && searchGoodsListAdapter != null) {
                                            searchGoodsList.Value.addAll(entity.Value);
                                            searchGoodsListAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        // An empty later page marks the end of the results and
                                        // tells the user everything is loaded.
                                        searchMorePage = false;
                                        ToastUtil.showToastShort(getString(R.string.load_all));
                                    }
                                }
                            }
                        }


                        @Override
                        public void onError(@NonNull Throwable e) {
                            // The network toast shows for any failed request. The flag and index
                            // are rolled back only when the failure belongs to the current
                            // keyword.
                            ToastUtil.showToastShort(R.string.remind_network);
                            if (!content.equals(searchKeyword)) {
                                return;
                            }
                            searchRequesting = false;
                            searchPageInfo.PageIndex--;
                        }

                        @Override
                        public void onComplete() {
                            LogUtil.e("结束查询", "------------");
                            // Completions for an older keyword leave the flag alone. The newer
                            // search may have set it, and clearing it here would let its pages
                            // overlap.
                            if (!content.equals(searchKeyword)) {
                                return;
                            }
                            searchRequesting = false;
                        }
                    });

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the search panel before it leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchView.isShowing()) {
            searchView.hide();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, for both the scanner and the item screens.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_BARCODE) {
                if (data != null) {
                    String barcode = data.getStringExtra("barcode");
                    if (searchView != null) {
                        if (!StringUtil.isEmpty(barcode)) {
                            // Writing the code into the search field runs the TextWatcher, which
                            // searches at once if the code is 8, 12 or 13 digits. An empty result
                            // closes the panel.
                            searchView.getEditText().setText(barcode);
                        } else {
                            searchView.hide();
                        }
                    }
                } else {
                    if (searchView != null && searchView.isShowing()) {
                        searchView.hide();
                    }
                }
            }

            // An item screen returned OK: the main list is cleared and loaded again from page 0.
            // requesting is forced to false so the reload is not skipped.
            if (requestCode == REQUEST_REFRESH) {
                //刷新
                requesting = false;
                morePage = true;
                goodsList = null;
                pageInfo.PageIndex = -1;
                getGoodsListData(mainUrl);
            }
        }
    }
}
