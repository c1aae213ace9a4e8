/*
 * Lets the user scan or type a product barcode or keyword and opens the matching product in a
 * bill-editing screen. Text from the search field goes to the server's FetchList endpoint. The
 * product query is used by default, and a warehouse stock query is used when a repository id was
 * passed in. The screen that opens depends on the type extra. When there is an existing bill row
 * for the same product, the code waits for a confirmation before starting that screen. Goods
 * searches page through results using shared fields for the keyword, list, in-flight flag and page
 * index, and every reset path sets these four together. When there is a single hit and big-picture
 * preview is on, a chain of calls fills a preview card: remembered price, then price system and
 * unit, then warehouse stock.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.RetrofitHelper;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CheckBillItem;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.ProductPriceEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.PurchaseEnterBillItem;
import com.valnevik.yifa.net.custom.entity.RepositoryInfoListEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.StockAllotBillEntity;
import com.valnevik.yifa.net.custom.entity.StockGoodsListEntity;
import com.valnevik.yifa.net.custom.entity.StockInBillItem;
import com.valnevik.yifa.ui.adapter.GoodsListAdapter;
import com.valnevik.yifa.ui.adapter.StockGoodsListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PriceSystemGenerator;
import com.valnevik.yifa.util.ProductPictureUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.SearchView;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;
import com.valnevik.yifa.vo.PriceSystem;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.List;

/**
 * Screen state comes from preferences and intent extras read once during creation. Searches run
 * through the Requester and Retrofit helpers, and every reply callback touches the views directly.
 */
public class ScanActivity extends BaseActivity {

    /**
     * Request code for the camera scanner started from the title bar's right icon.
     * onActivityResult only accepts results that carry this code.
     */
    private static final int REQUEST_GOODS_BARCODE = 10;

    TitleView titleView;
    SearchView searchView;
    /**
     * Latest full text of the search field, stored on every edit whether or not it looks like a
     * barcode. The Enter handling in dispatchKeyEvent searches with this value, so typed names
     * work too.
     */
    private String result;
    /**
     * True while a goods-search request is in flight. It blocks a second request for the same
     * keyword and the scroll-to-bottom page load. Changing the keyword clears it, so a new keyword
     * can always start a request.
     */
    private boolean searchRequesting;
    /**
     * Set to false only when a later page comes back empty, which stops further scroll loads.
     * Every reset path sets it back to true.
     */
    private boolean searchMorePage = true;
    /**
     * Paging counter. Resets store -1 so the increment before the first request gives 0, and
     * failures step it back so a retry reuses the same index.
     */
    private PageInfo searchPageInfo = new PageInfo();
    /**
     * Keyword of the goods search now in progress. Each request's callbacks compare their own
     * captured keyword with this, and drop replies for an older keyword.
     */
    private String searchKeyword;
    /**
     * Null means the next goods reply starts a fresh list. Non-null means the reply is a further
     * page to append, because the adapter wraps this same object.
     */
    private GoodsListEntity searchGoodsList;
    private GoodsListAdapter searchGoodsListAdapter;
    private String mainUrl;
    /**
     * Copy of the memory-price preference, refreshed on each getProductPrice call. It decides
     * whether the price lookup uses the default unit or the basic unit.
     */
    private boolean tempUseMemoryPriceStatus;
    /**
     * Extras forwarded to the detail screens. A non-zero repositoryId switches every search path
     * to the warehouse stock query.
     */
    private int traderId;
    private int billId;
    private int repositoryId;
    private int warehouseId;
    //预览标记，用来判断是否预览大图， boolean
    private boolean scanPreview;
    //标记是否清空输入框文字
    private boolean isClearText = false;
    //明细自动合并,boolean
    private boolean isAutoMerge;
    /**
     * Selects the detail screen in openGoodsItemPage. TYPE_ORDER and any value not listed below go
     * to ChooseGoodsActivity, and 0 is also the default when the extra is missing.
     */
    private int type;
    public static final int TYPE_ORDER = 0;
    public static final int TYPE_INSTORAGE = 1;
    public static final int TYPE_OTHER_INSTORAGE = 2;
    public static final int TYPE_STOCKALLOTBILL = 3;
    private int allotPriceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // The account flag picks the base URL. Every request on this screen is built from mainUrl,
        // so the choice holds for the screen's whole life.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        //获取大图预览标识
        scanPreview = PreferencesUtil.getBoolean("ScanPreview", false);
        //获取明细自动合并标记
        isAutoMerge = PreferencesUtil.getBoolean("order_item_automatic_merge", false);
        // Both preference flags are read above before the views are wired. A preference changed
        // elsewhere while this screen exists is not seen until it is recreated.
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        searchView = (SearchView) findViewById(R.id.searchView);
        // Extras missing from the intent read as 0. For repositoryId, 0 means the ordinary product
        // search is used.
        traderId = getIntent().getIntExtra("tradeId", 0);
        billId = getIntent().getIntExtra("billId", 0);
        repositoryId = getIntent().getIntExtra("repositoryId", 0);
        type = getIntent().getIntExtra("type", 0);
        allotPriceId = getIntent().getIntExtra("allotBillPrice", 0);
        warehouseId = getIntent().getIntExtra("WarehouseId", 0);
        // init must come after the two findViewById calls, because every listener it installs uses
        // titleView or searchView.
        init();
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the soft keyboard bound to the
     * focused view's window.
     */
    public void hideInputMethod(Activity act) {
        if (act.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void init() {
        // The keyboard is hidden before finishing so it does not linger over the previous screen.
        titleView.setLeftIconClickListener((View view) -> {
            hideInputMethod(ScanActivity.this);
            finish();
        });
        // Opens the camera scanner for a result. The barcode comes back through onActivityResult,
        // which writes it into the search field, so the text watcher below decides whether it
        // searches.
        titleView.setRightIconClickListener((view) -> {
            Intent intent = new Intent(mActivity, ScanQrcodeActivity.class);
            startActivityForResult(intent, REQUEST_GOODS_BARCODE);
            overridePendingTransition(R.anim.slide_in_up, R.anim.fake_fade_out);
        });
        searchView.getEditText().setHint(getString(R.string.scan_with_scanner));
        searchView.show();
        searchView.hideCancelView();
        // 提交按钮点击事件：商品搜索
        searchView.setOnSearchClickListener((String keyword) -> {
            // The submit button routes the trimmed keyword by repositoryId, the same way the text
            // watcher and the Enter key do.
            if (repositoryId != 0) {
                //库存搜索
                doStockItemSearch(keyword.trim(), mainUrl);
            } else {
                doGoodsItemSearch(keyword.trim(), mainUrl);
            }
        });
        // 清空按钮点击事件
        searchView.setOnTextClearListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dropping the adapter empties the list. The four goods-search fields return to
                // their start values: no list, index -1, not requesting, more pages allowed.
                searchView.getListView().setAdapter(null);
                searchView.clearText();
                searchGoodsList = null;
                searchPageInfo.PageIndex = -1;
                searchRequesting = false;
                searchMorePage = true;
            }
        });
        // 取消按钮点击事件
        searchView.setOnCancelListener((View view) -> {
            // Cancel performs exactly the same reset as the clear button, so either one leaves the
            // next search starting from page 0.
            searchView.getListView().setAdapter(null);
            searchView.clearText();
            searchGoodsList = null;
            searchPageInfo.PageIndex = -1;
            searchRequesting = false;
            searchMorePage = true;
        });
        // 键盘事件监听：退格键
        searchView.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete while results are shown discards the goods list state, so the edited text
                // becomes a new search. Returning false lets the key still edit the text. The list
                // view is emptied only when isClearText is false, and isClearText is true only
                // during the programmatic clearText calls after an item opens.
                if (keyCode == KeyEvent.KEYCODE_DEL && searchGoodsList != null) {
                    searchGoodsList = null;
                    searchPageInfo.PageIndex = -1;
                    searchRequesting = false;
                    searchMorePage = true;
                    if (!isClearText) {
                        searchView.getListView().setAdapter(null);
                    }
                }
                return false;
            }
        });
        // 扫码事件监听
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A scanner that types character by character fires this once per digit. A
                // 13-digit code such as 6901234567892 therefore passes lengths 8 and 12 first and
                // starts searches for those prefixes. The goods search drops the replies for those
                // prefixes because searchKeyword has moved on.
                result = charSequence.toString();

                // Only all-digit text of length 13, 12 or 8 searches by itself. Other text waits
                // for submit or Enter.
                if (!StringUtil.isEmpty(result) && TextUtils.isDigitsOnly(result)) {
                    if (!StringUtil.isEmpty(result) && (result.length() == 13 || result.length() == 12 || result.length() == 8)) {
                        if (repositoryId != 0) {
                            //库存搜索
                            doStockItemSearch(result.trim(), mainUrl);
                        } else {
                            doGoodsItemSearch(result.trim(), mainUrl);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void doStockItemSearch(String keyword, String url) {
        // 转义单引号，避免破坏查询条件
        String safeKeyword = keyword.replace("'", "''");
        // Stock search is a single request with no paging state. Single quotes in the keyword are
        // doubled above, so O'Neil becomes O''Neil inside the quoted literals.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockProductInfoList");
        params.put("PageInfo", "");
        // The filter is limited to warehouse repositoryId. It matches a product name or mnemonic
        // containing the keyword, or a product whose barcode equals the keyword exactly.
        params.put("Body",
                "WarehouseId = " + repositoryId + " and " +
                        "(ProductName like '%" + safeKeyword + "%' or " +
                        "Mnemonic like '%" + safeKeyword + "%' or " +
                        "ProductId in " +
                        "(select productId from tb_ProductBarcode where Barcode = '" + safeKeyword + "'))");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        // Each reply replaces the whole list with a new adapter. There is no stale-keyword check
        // here, so a late reply overwrites the list shown for a newer keyword.
        Requester.post(url + "/FetchList", params, StockGoodsListEntity.class, new RequestListener<StockGoodsListEntity>() {
            @Override
            public void onSuccess(final StockGoodsListEntity entity) {
                super.onSuccess(entity);
                // When HasError is set, the server's Information text is shown, or a generic
                // network message when it is null.
                if (!entity.HasError) {
                    if (entity.Value != null && entity.Value.size() > 0) {
                        searchView.getListView().setAdapter(new StockGoodsListAdapter(mContext, entity));
                        // 商品ListItem点击事件
                        searchView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The click uses the entity captured by this reply, so positions
                                // index the list this adapter shows. isClearText is raised around
                                // clearText so the key listener keeps the adapter.
                                openStockItemPage(entity.Value.get(position));
                                isClearText = true;
                                searchView.clearText();
                                isClearText = false;
                            }
                        });
                        // 只搜索到一件商品
                        if (entity.Value.size() == 1) {
                            // With exactly one match, the page opens at once and the field is
                            // cleared ready for the next scan. The one-row list stays in place.
                            openStockItemPage(entity.Value.get(0));
                            isClearText = true;
                            searchView.clearText();
                            isClearText = false;
                        }
                    } else {
                        // Selecting all the text lets the next scan or typed entry overwrite the
                        // failed keyword instead of appending to it.
                        ToastUtil.showToastShort(getString(R.string.nothing_result));
                        searchView.getEditText().selectAll();
                    }
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // A transport failure on the stock search is only logged. The user gets no toast
                // here.
                LogUtil.e("onFailure", getString(R.string.network_request_failure));
            }
        });
    }

    /**
     * Looks for a row with the same ProductId in the stock check list that DataSaver holds. A new
     * product starts CheckBillItemActivity at once with the scanned entity. For a product already
     * in the list, starting the activity is left to the confirm listener of a CzechYuanDialog.
     */
    private void openStockItemPage(StockGoodsListEntity.ValueEntity currentItem) {
        Intent intent = new Intent(mContext, CheckBillItemActivity.class);
        intent.putExtra("repositoryId", repositoryId);
        // A null list from DataSaver counts as empty, so every product is treated as new.
        List<CheckBillItem.ValueEntity> stockGoodsItemList = DataSaver.getCurrentStockItemList();
        boolean isNew = true;
        CheckBillItem.ValueEntity chosenGoodsItem = null;
        if (stockGoodsItemList != null) {
            for (CheckBillItem.ValueEntity goodsItem : stockGoodsItemList) {
                if (goodsItem.ProductId == currentItem.ProductId) {
                    isNew = false;
                    chosenGoodsItem = goodsItem;
                    break;
                }
            }
            if (!isNew) {
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(R.string.dialog_message_create_order);
                mDialog.setConfirmClickListener((View view) -> {
                    intent.putExtra("goodsEntity", currentItem);
                    startActivity(intent);
                });
            }
        }
        // The intent already carries repositoryId. Only the new-product path adds goodsEntity and
        // starts the screen here.
        if (isNew) {
            intent.putExtra("goodsEntity", currentItem);
            startActivity(intent);
        }
    }

    private void doGoodsItemSearch(String keyword, String url) {
        // A different keyword starts a fresh search. The same keyword, as from the scroll
        // listener, keeps the list so the reply is appended as the next page.
        if (!keyword.equals(searchKeyword)) {
            searchKeyword = keyword;
            searchGoodsList = null;
            searchPageInfo.PageIndex = -1;
            searchRequesting = false;
            searchMorePage = true;
        }
        // A second call for the same keyword while one is in flight is ignored. This is what stops
        // a fast scroll from requesting one page twice.
        if (searchRequesting) {
            return;
        }
        searchRequesting = true;
        // 转义单引号，避免破坏查询条件
        String safeKeyword = keyword.replace("'", "''");
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductList");
        params.put("PageInfo", "");
        // Same name, mnemonic and barcode match as the stock query but across all warehouses, with
        // products in status 4 or 8 left out of the results.
        params.put("Body", "(name like '%" + safeKeyword + "%' or Mnemonic like '%" + safeKeyword + "%' " +
                "or id in (select productid from TB_ProductBarcode where Barcode = '" + safeKeyword + "'))" +
                "and  status not in(4,8)");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        // Incremented before posting. For example, a first search moves -1 to 0 and a scroll load
        // moves 0 to 1, and a failure on that load steps back to 0.
        searchPageInfo.PageIndex++;
        Requester.post(url + "/FetchList", params, GoodsListEntity.class, new RequestListener<GoodsListEntity>() {
            @Override
            public void onSuccess(final GoodsListEntity entity) {
                super.onSuccess(entity);
                // Replies whose captured keyword no longer equals searchKeyword are ignored
                // without touching any state, because the newer search has already reset the
                // fields.
                if (!keyword.equals(searchKeyword)) {
                    return;
                }
                searchRequesting = false;
                // A null list here means this is the first page for the keyword.
                if (searchGoodsList == null) {
                    searchGoodsList = entity;
                    if (!entity.HasError) {
                        if (entity.Value != null && entity.Value.size() > 0) {
                            //保存保护价，在生成订单的保护价校验的时候使用
                            GoodsListEntity.ValueEntity goodEntity = entity.Value.get(0);
                            // Only the first product is checked. The id of its first price system
                            // flagged IsProtectivePrice is saved for later order checks, and if
                            // none is flagged, the stored value is left as it was.
                            if (goodEntity != null) {
                                for (GoodsListEntity.ValueEntity.PriceSystemListEntity priceSystem : goodEntity.PriceSystemList) {
                                    if (priceSystem.IsProtectivePrice) {
                                        PreferencesUtil.putInt("notify_protective_price_id", priceSystem.Id);
                                        break;
                                    }
                                }
                            }
                            // The list replaces any preview card left by an earlier single-hit
                            // search.
                            searchView.getListView().setVisibility(View.VISIBLE);
                            searchView.getGoodsPreview().setVisibility(View.GONE);
                            // The adapter wraps searchGoodsList, which is this same entity. Pages
                            // appended to its Value later show up after notifyDataSetChanged.
                            searchGoodsListAdapter = new GoodsListAdapter(mContext, searchGoodsList);
                            searchView.getListView().setAdapter(searchGoodsListAdapter);
                            // 商品ListItem点击事件
                            searchView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // entity.Value is the same list that later pages are added to,
                                    // so positions past the first page still resolve. After
                                    // opening, the search state is reset and the field is cleared
                                    // for the next scan.
                                    openGoodsItemPage(entity.Value.get(position), keyword);
                                    searchGoodsList = null;
                                    searchPageInfo.PageIndex = -1;
                                    searchRequesting = false;
                                    searchMorePage = true;
                                    isClearText = true;
                                    searchView.clearText();
                                    isClearText = false;
                                }
                            });
                            // 只搜索到一件商品
                            if (entity.Value.size() == 1) {
                                //判断是否已经勾选了大图预览
                                if (scanPreview) {
                                    // In preview mode, the single hit fills a card instead of
                                    // opening. getProductPrice starts the price lookup, which in
                                    // turn starts the stock lookup. Tapping the card opens the
                                    // product.
                                    searchView.getListView().setVisibility(View.GONE);
                                    searchView.getGoodsPreview().setVisibility(View.VISIBLE);
                                    getProductPrice(entity.Value.get(0), mainUrl);
                                    searchView.setImage(entity.Value.get(0));
                                    searchView.setName(entity.Value.get(0).Name);
                                    searchView.setSpec(entity.Value.get(0).PackSpec);
                                    searchView.setGoodsPreviewClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            openGoodsItemPage(entity.Value.get(0), keyword);
                                        }
                                    });
                                } else {
                                    // With preview off, a single hit opens directly, the same as
                                    // tapping its row.
                                    openGoodsItemPage(entity.Value.get(0), keyword);
                                }
                                // This reset runs in both branches. With searchGoodsList back to
                                // null, the scroll listener below will not load more pages for
                                // this one-item result.
                                searchGoodsList = null;
                                searchPageInfo.PageIndex = -1;
                                searchRequesting = false;
                                searchMorePage = true;
                                isClearText = true;
                                searchView.clearText();
                                isClearText = false;
                            }
                            // A load is started only after scrolling stops. It needs the last row
                            // visible, no request in flight, more pages possible, and an existing
                            // list.
                            searchView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    switch (scrollState) {
                                        case SCROLL_STATE_IDLE:
                                            // For example, with 20 rows loaded, the load starts
                                            // when the last visible position is 19.
                                            boolean isBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                                            if (isBottom && !searchRequesting && searchMorePage && searchGoodsList != null) {
                                                doGoodsItemSearch(keyword, url);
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
                                    // Enlarges the first picture of the tapped row, so that row
                                    // needs a non-empty ProductPictureList.
                                    ProductPictureUtil.createLargeImageDialog(mContext, AppInfoUtil.genPicUrl(entity.Value.get(position).ProductPictureList.get(0).Path));
                                }
                            });
                        } else {
                            // For an empty first page, the text is selected and the list and index
                            // are reset. searchMorePage is left unchanged.
                            ToastUtil.showToastShort(getString(R.string.nothing_result));
                            searchView.getEditText().selectAll();
                            searchGoodsList = null;
                            searchPageInfo.PageIndex = -1;
                        }
                    } else {
                        // A first reply with HasError only shows a toast. The reply stays stored
                        // in searchGoodsList.
                        ToastUtil.showToastShort(getString(R.string.network_exception));
                    }
                } else {
                    // For later pages, rows are appended in place. An empty or missing page marks
                    // the end, which stops scroll loads until the next reset.
                    if (entity != null && entity.Value != null && entity.Value.size() > 0) {
                        if (searchGoodsList != null && searchGoodsListAdapter != null) {
                            searchGoodsList.Value.addAll(entity.Value);
                            searchGoodsListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        searchMorePage = false;
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // A live failure clears the in-flight flag and steps the index back, so the next
                // scroll retries the same page.
                if (!keyword.equals(searchKeyword)) {
                    return;
                }
                searchRequesting = false;
                searchPageInfo.PageIndex--;
                ToastUtil.showToastShort(getString(R.string.remind_network));
                LogUtil.e("onFailure", getString(R.string.network_request_failure));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                // The toast here comes before the keyword check, so a stale error still shows it.
                // Only the state rollback is skipped for stale errors.
                ToastUtil.showToastShort(getString(R.string.remind_network));
                if (!keyword.equals(searchKeyword)) {
                    return;
                }
                searchRequesting = false;
                searchPageInfo.PageIndex--;
            }
        });
    }

    /**
     * Handles purchase-in bills. It looks for the first row in DataSaver's current in-storage list
     * with the same ProductId. A new product starts InstorageItemActivity at once. An existing one
     * asks first, and the intent extras depend on the auto-merge setting and the product's
     * property ids.
     */
    private void openInstorageItemPage(GoodsListEntity.ValueEntity currentItem) {
        Intent intent = new Intent(mContext, InstorageItemActivity.class);
        intent.putExtra("bill_id", billId);
        intent.putExtra("WarehouseId", warehouseId);
        // A null list means nothing is checked, and the product is treated as new.
        List<PurchaseEnterBillItem.ValueEntity> instorageItemList = DataSaver.getCurrentInstorageItemList();
        boolean isNew = true;
        PurchaseEnterBillItem.ValueEntity chosenGoodsItem = null;
        if (instorageItemList != null) {
            for (PurchaseEnterBillItem.ValueEntity instorageItem : instorageItemList) {
                if (instorageItem.ProductId == currentItem.Id) {
                    isNew = false;
                    if (isAutoMerge) {
                        // Auto-merge without properties (ProperyId1 and ProperyId2 both 0) passes
                        // the existing row's clone() as instorageItemEntity and no goodsEntity. A
                        // product with properties passes the scanned entity instead.
                        if (currentItem.ProperyId1 == 0 && currentItem.ProperyId2 == 0) {
                            chosenGoodsItem = instorageItem;
                            intent.putExtra("instorageItemEntity", instorageItem.clone());
                            // show().setCancelable(false) means only the two buttons close this
                            // dialog, not back or an outside tap.
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.receive_dialog_title)                //标题
                                    .setMessage(R.string.dialog_message_create_order)       //内容
                                    .setNegativeButton(getString(R.string.select_false),
                                            new DialogInterface.OnClickListener() {//添加取消
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // 关闭dialog
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {//添加确定
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            startActivity(intent);
                                        }
                                    })
                                    .show().setCancelable(false);
                        } else {
                            chosenGoodsItem = instorageItem;
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.receive_dialog_title)                //标题
                                    .setMessage(R.string.dialog_message_create_order)       //内容
                                    .setNegativeButton(getString(R.string.select_false),
                                            new DialogInterface.OnClickListener() {//添加取消
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // 关闭dialog
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {//添加确定
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            intent.putExtra("goodsEntity", currentItem);
                                            startActivity(intent);
                                        }
                                    })
                                    .show().setCancelable(false);
                        }
                    } else {
                        // Without auto-merge, starting the screen with the scanned entity is left
                        // to the CzechYuanDialog confirm listener.
                        chosenGoodsItem = instorageItem;
                        CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                        mDialog.setContent(R.string.dialog_message_create_order);
                        mDialog.setConfirmClickListener((View view) -> {
                            intent.putExtra("goodsEntity", currentItem);
                            startActivity(intent);
                        });
                    }
                    // Only the first matching row is considered.
                    break;
                }
            }
        }
        // The intent already holds bill_id and WarehouseId. A new product adds the scanned entity
        // and starts at once.
        if (isNew) {
            intent.putExtra("goodsEntity", currentItem);
            startActivity(intent);
        }
    }

    private void openGoodsItemPage(GoodsListEntity.ValueEntity currentItem, final String barcode) {
        // The type extra picks the bill handler. Every value other than the three listed goes to
        // the sales order screen below.
        if (type == TYPE_INSTORAGE) {
            openInstorageItemPage(currentItem);
        } else if (type == TYPE_OTHER_INSTORAGE) {
            openOtherInstorageItemPage(currentItem);
        } else if (type == TYPE_STOCKALLOTBILL) {
            openStockAllotBillItemPage(currentItem);
        } else {
            // Sales order path: ChooseGoodsActivity with the trader id. Duplicates are checked
            // against DataSaver's current sale goods list using the same first-match rule.
            final Intent intent = new Intent(mContext, ChooseGoodsActivity.class);
            intent.putExtra("tradeId", traderId);
            List<SaleGoodsItem.ValueEntity> goodsItemList = DataSaver.getCurrentGoodsItemList();
            boolean isNew = true;
            SaleGoodsItem.ValueEntity chosenGoodsItem = null;
            if (goodsItemList != null) {
                for (SaleGoodsItem.ValueEntity goodsItem : goodsItemList) {
                    if (goodsItem.ProductId == currentItem.Id) {
                        isNew = false;
                        if (isAutoMerge) {
                            if (currentItem.ProperyId1 == 0 && currentItem.ProperyId2 == 0) {
                                chosenGoodsItem = goodsItem;
                                // Auto-merge without properties hands over a clone() of the
                                // existing row as goodsItemEntity. The scanned entity, ScanBarcode
                                // and barcode are not added in this branch.
                                intent.putExtra("goodsItemEntity", goodsItem.clone());
                                new AlertDialog.Builder(mActivity)
                                        .setTitle(R.string.receive_dialog_title)                //标题
                                        .setMessage(R.string.dialog_message_create_order)       //内容
                                        .setNegativeButton(getString(R.string.select_false),
                                                new DialogInterface.OnClickListener() {//添加取消
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // 关闭dialog
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                        .setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {//添加确定
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                startActivity(intent);
                                            }
                                        })
                                        .show().setCancelable(false);
                            } else {
                                chosenGoodsItem = goodsItem;
                                new AlertDialog.Builder(mActivity)
                                        .setTitle(R.string.receive_dialog_title)                //标题
                                        .setMessage(R.string.dialog_message_create_order)       //内容
                                        .setNegativeButton(getString(R.string.select_false),
                                                new DialogInterface.OnClickListener() {//添加取消
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // 关闭dialog
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                        .setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {//添加确定
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                intent.putExtra("goodsEntity", currentItem);
                                                intent.putExtra("ScanBarcode", true);
                                                // The barcode extra is added only for keywords of 12
                                                // or more characters. A 13-digit EAN is passed,
                                                // while an 8-digit code or a short typed name such
                                                // as "cola" is not.
                                                if (barcode.length() >= 12) {
                                                    intent.putExtra("barcode", barcode);
                                                }
                                                startActivity(intent);
                                            }
                                        })
                                        .show().setCancelable(false);
                            }
                        } else {
                            chosenGoodsItem = goodsItem;
                            CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                            mDialog.setContent(R.string.dialog_message_create_order);
                            mDialog.setConfirmClickListener((View view) -> {
                                intent.putExtra("goodsEntity", currentItem);
                                intent.putExtra("ScanBarcode", true);
                                if (barcode.length() >= 12) {
                                    intent.putExtra("barcode", barcode);
                                }
                                startActivity(intent);
                            });
                        }
                        break;
                    }
                }
            }
            // New products always carry ScanBarcode=true, and carry the barcode under the same
            // length rule.
            if (isNew) {
                intent.putExtra("goodsEntity", currentItem);
                intent.putExtra("ScanBarcode", true);
                if (barcode.length() >= 12) {
                    intent.putExtra("barcode", barcode);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Other in-storage bills follow the same rules as openInstorageItemPage. The differences are
     * that duplicates are checked in DataSaver.getOtherInsItemList and that OtherInsItemActivity
     * opens.
     */
    private void openOtherInstorageItemPage(GoodsListEntity.ValueEntity currentItem) {
        Intent intent = new Intent(mContext, OtherInsItemActivity.class);
        intent.putExtra("bill_id", billId);
        intent.putExtra("WarehouseId", warehouseId);
        List<StockInBillItem.ValueEntity> instorageItemList = DataSaver.getOtherInsItemList();
        boolean isNew = true;
        StockInBillItem.ValueEntity chosenGoodsItem = null;
        if (instorageItemList != null) {
            for (StockInBillItem.ValueEntity instorageItem : instorageItemList) {
                if (instorageItem.ProductId == currentItem.Id) {
                    isNew = false;
                    if (isAutoMerge) {
                        if (currentItem.ProperyId1 == 0 && currentItem.ProperyId2 == 0) {
                            chosenGoodsItem = instorageItem;
                            intent.putExtra("instorageItemEntity", instorageItem.clone());
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.receive_dialog_title)                //标题
                                    .setMessage(R.string.dialog_message_create_order)       //内容
                                    .setNegativeButton(getString(R.string.select_false),
                                            new DialogInterface.OnClickListener() {//添加取消
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // 关闭dialog
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {//添加确定
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            startActivity(intent);
                                        }
                                    })
                                    .show().setCancelable(false);
                        } else {
                            chosenGoodsItem = instorageItem;
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.receive_dialog_title)                //标题
                                    .setMessage(R.string.dialog_message_create_order)       //内容
                                    .setNegativeButton(getString(R.string.select_false),
                                            new DialogInterface.OnClickListener() {//添加取消
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // 关闭dialog
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {//添加确定
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            intent.putExtra("goodsEntity", currentItem);
                                            startActivity(intent);
                                        }
                                    })
                                    .show().setCancelable(false);
                        }
                    } else {
                        chosenGoodsItem = instorageItem;
                        CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                        mDialog.setContent(R.string.dialog_message_create_order);
                        mDialog.setConfirmClickListener((View view) -> {
                            intent.putExtra("goodsEntity", currentItem);
                            startActivity(intent);
                        });
                    }
                    break;
                }
            }
        }
        if (isNew) {
            intent.putExtra("goodsEntity", currentItem);
            startActivity(intent);
        }
    }

    private void openStockAllotBillItemPage(GoodsListEntity.ValueEntity currentItem) {
        Intent intent = new Intent(mContext, StockAllotBillItemActivity.class);
        intent.putExtra("bill_id", billId);
        // Stock allot bills pass the allot price id instead of a warehouse id.
        intent.putExtra("allotBillPrice", allotPriceId);
        List<StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity> stockAllotBillItemList = DataSaver.getCurrentStockAllotItemList();
        boolean isNew = true;
        StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity chosenGoodsItem = null;
        if (stockAllotBillItemList != null) {
            for (StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity stockAllotBillItem : stockAllotBillItemList) {
                // There is no property-id check here. Any existing row with the same product takes
                // the confirmation path.
                if (stockAllotBillItem.ProductId == currentItem.Id) {
                    isNew = false;
                    chosenGoodsItem = stockAllotBillItem;
                    if (isAutoMerge) {
                        // With auto-merge on, the existing row's clone() goes as stockItemEntity
                        // and no goodsEntity is added.
                        intent.putExtra("stockItemEntity", stockAllotBillItem.clone());
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.receive_dialog_title)                //标题
                                .setMessage(R.string.dialog_message_create_order)       //内容
                                .setNegativeButton(getString(R.string.select_false),
                                        new DialogInterface.OnClickListener() {//添加取消
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // 关闭dialog
                                                dialogInterface.dismiss();
                                            }
                                        })
                                .setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {//添加确定
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startActivity(intent);
                                    }
                                })
                                .show().setCancelable(false);
                    } else {
                        // Without auto-merge, the scanned entity is attached only inside the
                        // CzechYuanDialog confirm listener.
                        CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                        mDialog.setContent(R.string.dialog_message_create_order);
                        mDialog.setConfirmClickListener((View view) -> {
                            intent.putExtra("goodsEntity", currentItem);
                            startActivity(intent);
                        });
                    }
                    break;
                }
            }
        }
        if (isNew) {
            intent.putExtra("goodsEntity", currentItem);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is used only for the scanner request, with RESULT_OK and a non-null intent.
        super.onActivityResult(requestCode, resultCode, data);
        // 条码扫描器进想扫码扫描
        if (requestCode == REQUEST_GOODS_BARCODE && resultCode == Activity.RESULT_OK && data != null) {
            String barcode = data.getStringExtra("barcode");
            if (searchView != null && barcode != null) {
                // Setting the text fires the text watcher. A scanned 8, 12 or 13-digit code
                // therefore searches at once, and any other code waits for submit or Enter.
                searchView.getEditText().setText(barcode.trim());
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter key events are consumed here and never reach the base class. The search runs only
        // on ACTION_UP, so one press searches once.
        boolean dispatch = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
            // Uses the stored field text, so Enter on an empty field does nothing but is still
            // consumed. Typing "cola" then Enter runs a goods search for "cola".
            if (!StringUtil.isEmpty(result)) {
                if (repositoryId != 0) {
                    //库存搜索
                    doStockItemSearch(result.trim(), mainUrl);
                } else {
                    doGoodsItemSearch(result.trim(), mainUrl);
                }
            }
        } else {
            // Every key other than Enter is dispatched normally.
            dispatch = super.dispatchKeyEvent(event);
        }
        return dispatch;
    }


    /**
     * 获取默认单位
     */
    private ProductUnitEntity.ValueEntity getDefaultProductUnit(GoodsListEntity.ValueEntity goodsItem) {
        // Returns the first unit flagged IsDefault. It returns null for a null product, a null or
        // empty unit list, or no flagged unit.
        if (goodsItem != null && goodsItem.ProductUnitList != null && goodsItem.ProductUnitList.size() > 0) {
            List<ProductUnitEntity.ValueEntity> productUnitListEntity = goodsItem.ProductUnitList;
            for (ProductUnitEntity.ValueEntity entity : productUnitListEntity) {
                if (entity.IsDefault) {
                    return entity;
                }
            }
        }
        return null;
    }


    //获取客户最新保存的价格
    private void getProductPrice(final GoodsListEntity.ValueEntity goods, String url) {
        //获取开单默认价格体系
        final int defaultPriceSystemId = PreferencesUtil.getInt("default_price_system_id");
        //取默认单位，默认单位为空取第一个单位
        final ProductUnitEntity.ValueEntity pdUnitEntity = getDefaultProductUnit(goods);
        //获取基本单位id
        int basicUnitId = 0;
        // Needs a non-null ProductUnitList. The last unit flagged IsBasic gives basicUnitId, which
        // stays 0 when none is flagged.
        for (ProductUnitEntity.ValueEntity item : goods.ProductUnitList) {
            if (item.IsBasic) {
                basicUnitId = item.Id;
            }
        }
        int productUnitId;
        // With no default unit, the first unit in the list is used, which needs a non-empty list.
        if (pdUnitEntity != null) {
            productUnitId = pdUnitEntity.Id;
        } else {
            productUnitId = goods.ProductUnitList.get(0).Id;
        }
        //发送网络请求，获取新的价格
        RequestParams params = new RequestParams();
        // Asks the /Fetch endpoint for the price last saved for this trader, product and unit.
        params.put("DataTypeName", "TraderProductPrice");
        params.put("Param", "");
        String body = "";
        //最终的单位id
        final int currentUnitId;
        //根据标识请求价格
        tempUseMemoryPriceStatus = PreferencesUtil.getBoolean("notify_usr_memory_price_status");
        // The memory-price flag picks the unit. For example, with a default box unit of id 5 and a
        // basic piece unit of id 3, the request uses 5 when the flag is set and 3 otherwise. The
        // same id is passed on as currentUnitId.
        if (tempUseMemoryPriceStatus) {
            body = "ProductId=" + goods.Id + " and TraderId=" + traderId + " and ProductUnitId=" + productUnitId;
            currentUnitId = productUnitId;
        } else {
            body = "ProductId=" + goods.Id + " and TraderId=" + traderId + " and ProductUnitId=" + basicUnitId;
            currentUnitId = basicUnitId;
        }
        LogUtil.e("tempUseMemoryPriceStatus", tempUseMemoryPriceStatus + "");
        params.put("Body", body);
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, ProductPriceEntity.class, new RequestListener<ProductPriceEntity>() {
            @Override
            public void onSuccess(ProductPriceEntity entity) {
                super.onSuccess(entity);
                // A reply with HasError is dropped silently, and the preview shows no price or
                // stock.
                if (!entity.HasError) {
                    LogUtil.e("开单获取记忆价格", "onSuccess");
                    //标识是否使用体系，
                    boolean IsUse = false;
                    PriceSystem.PriceSystemListEntity system = null;
                    double priceKey = 0;
                    //数据因为不存在，所以可能产生0
                    if (entity.Value.ProductId != 0 && entity.Value.ProductUnitId != 0 && entity.Value.Price > 0) {
                        //从保存价格id取体系
                        for (PriceSystem.PriceSystemListEntity item : PriceSystemGenerator.getInstance().PriceSystemList) {
                            // A remembered price counts only when product, unit and a positive
                            // price are all present. Its price system is the last entry in
                            // PriceSystemList whose Id equals the saved PriceSystemId.
                            if (entity.Value.PriceSystemId == item.Id) {
                                IsUse = true;
                                system = item;
                            }
                        }
                        //获取价格
                        priceKey = entity.Value.Price;
                        Log.e("LOG", "存在记忆价格,记忆价格为:" + priceKey);
                    } else if (defaultPriceSystemId != 0) {
                        //当记忆价格不存在时，取默认价格体系价格
                        for (PriceSystem.PriceSystemListEntity item : PriceSystemGenerator.getInstance().PriceSystemList) {
                            // Without a remembered price, the configured default price system is
                            // looked up instead. priceKey stays 0, so the system price will be
                            // used.
                            if (item.Id == defaultPriceSystemId) {
                                IsUse = true;
                                system = item;
                            }
                        }
                        Log.e("LOG", "不存在记忆价格");
                    }
                    //判断此区间是否存在，不存在取价格体系第一个
                    if (IsUse == false || defaultPriceSystemId == 0) {
                        // The first price system replaces the chosen one when nothing matched, and
                        // also whenever the default id is 0. For example, a default of 0 with a
                        // remembered system 3 still ends up with entry 0 of the list.
                        // PriceSystemList must be non-empty.
                        system = PriceSystemGenerator.getInstance().PriceSystemList.get(0);
                    }
                    //更新数据
                    setGoodsItemPriceWithUnitAndPriceSystem(priceKey, goods, currentUnitId, system);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                // Transport failures and server errors each get a toast, and the preview stays
                // without price or stock.
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("开单获取记忆价格", "onFailure");
                ToastUtil.showToastShort(getString(R.string.network_request_failure));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("开单获取记忆价格", "onError");
                ToastUtil.showToastShort(getString(R.string.network_exception));
            }
        });
    }


    /**
     * 设置商品的价格,单位,之后获取库存信息getRepositoryCondition
     *
     * @param priceKey      记忆价格
     * @param goodsItem     商品
     * @param currentUnitId 单位id
     * @param mSelectSystem 选中的价格体系
     */
    private void setGoodsItemPriceWithUnitAndPriceSystem(double priceKey, final GoodsListEntity.ValueEntity goodsItem, int currentUnitId, PriceSystem.PriceSystemListEntity mSelectSystem) {
        // A positive priceKey is shown in green as the remembered per-unit price, without
        // conversion. Otherwise, the selected system's base price is scaled by the unit's
        // BasicFactor and shown in red. Both paths then start the stock lookup.
        double price = 0;
        //设置价格
        String unitName = "";
        double basicPrice = 0;
        if (priceKey > 0) {
            searchView.getPrice().setTextColor(getResources().getColor(R.color.main_green));
            //使用记忆价格与记忆单位名称
            for (ProductUnitEntity.ValueEntity basicUnitItem : goodsItem.ProductUnitList) {
                // The unit name comes from the last unit with id currentUnitId, and stays empty if
                // there is none.
                if (basicUnitItem.Id == currentUnitId) {
                    unitName = basicUnitItem.Name;
                }
            }
            searchView.setPrice("￥" + NumberUtil.formatDouble2String(priceKey) + "/" + unitName);
        } else {
            //体系价格颜色为主题红色
            searchView.getPrice().setTextColor(getResources().getColor(R.color.main_red));
            // Price system ids 1 to 10 map to Price1 to Price10. Any other id leaves the base
            // price at 0. This branch reads mSelectSystem, so it must be non-null here.
            switch (mSelectSystem.Id) {
                case 1:
                    basicPrice = goodsItem.Price1;
                    break;
                case 2:
                    basicPrice = goodsItem.Price2;
                    break;
                case 3:
                    basicPrice = goodsItem.Price3;
                    break;
                case 4:
                    basicPrice = goodsItem.Price4;
                    break;
                case 5:
                    basicPrice = goodsItem.Price5;
                    break;
                case 6:
                    basicPrice = goodsItem.Price6;
                    break;
                case 7:
                    basicPrice = goodsItem.Price7;
                    break;
                case 8:
                    basicPrice = goodsItem.Price8;
                    break;
                case 9:
                    basicPrice = goodsItem.Price9;
                    break;
                case 10:
                    basicPrice = goodsItem.Price10;
                    break;
                default:
                    break;
            }
            //按单位换算价格
            for (ProductUnitEntity.ValueEntity basicUnitItem : goodsItem.ProductUnitList) {
                if (basicUnitItem.Id == currentUnitId) {
                    // For example, Price2 of 1.5 with a box unit of BasicFactor 12 gives 18 per
                    // box. With no matching unit, the price stays 0 and the unit name stays empty.
                    price = basicPrice * basicUnitItem.BasicFactor;
                    unitName = basicUnitItem.Name;
                }
            }
            searchView.setPrice("￥" + NumberUtil.formatDouble2String(price) + "/" + unitName);
        }
        //获取库存信息
        getRepositoryCondition(mainUrl, goodsItem.Id, goodsItem);
    }

    /**
     * Nothing is shown unless DataSaver holds a non-empty repository list. The warehouse is the
     * product's DefaultWarehouseId when it is in that list, and the first repository otherwise.
     * Stock rows for that warehouse are summed and shown in units.
     */
    private void setStockInfo(RepositoryInfoListEntity repositoryInfoListEntity, GoodsListEntity.ValueEntity entity) {

        //获取记录的默认仓库，当没有默认仓库的时候使用集合第一个
        if (null != DataSaver.getRepositoryList() && null != DataSaver.getRepositoryList().Value
                && DataSaver.getRepositoryList().Value.size() > 0) {
            List<RepositoryListEntity.ValueEntity> repositoryList = DataSaver.getRepositoryList().Value;
            //默认仓库Id
            int warehouseId;
            //默认仓库是否存在
            boolean isDefaultRepository = false;
            //默认赋值第一个
            RepositoryListEntity.ValueEntity info = repositoryList.get(0);
            for (RepositoryListEntity.ValueEntity item : repositoryList) {
                if (item.Id == entity.DefaultWarehouseId) {
                    info = item;
                    isDefaultRepository = true;
                }
            }
            if (!isDefaultRepository) {
                info = repositoryList.get(0);
            }
            // Only this one warehouse is counted. Stock held in other warehouses is ignored.
            warehouseId = info.Id;
            //获取网络数据，设置库存
            if (repositoryInfoListEntity.Value != null && repositoryInfoListEntity.Value.size() > 0) {
                //是否获取库存
                boolean isStock = false;
                double repositoryQuantity = 0;
                for (RepositoryInfoListEntity.ValueEntity item : repositoryInfoListEntity.Value) {
                    if (item.WarehouseId == warehouseId) {
                        isStock = true;
                        // The running total is formatted and displayed after every matching row,
                        // so the last call shows the full sum. For example, rows of 10 and 14 for
                        // the warehouse end up showing 24 basic units converted.
                        repositoryQuantity = repositoryQuantity + item.Quantity;
                        String quantityPackString = getStockPackString(entity.ProductUnitList, repositoryQuantity);
                        searchView.setNumber("（" + quantityPackString + ")");
                    }
                }
                // If no row matched the warehouse, or the reply had no rows, the nothing text is
                // shown in place of a quantity.
                if (isStock == false) {
                    searchView.setNumber("（" + getString(R.string.nothing) + ")");
                }
            } else {
                searchView.setNumber("（" + getString(R.string.nothing) + ")");
            }
        }
    }

    /**
     * 获取仓库信息，显示库存
     */
    private void getRepositoryCondition(String mainUrl, final int ProductId, final GoodsListEntity.ValueEntity entity) {

        // The stock lookup uses Retrofit with RxJava. It is composed with the base class's
        // bindToLifecycle, runs on a new thread, and delivers on the main thread so setStockInfo
        // can touch views.
        RetrofitHelper.getRepositoryInfoListApi(mainUrl)
                .getRepositoryInfoList("StockInfoForToolTipList", "", "ProductId=" + ProductId, "", AppInfoUtil.getToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RepositoryInfoListEntity>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull RepositoryInfoListEntity value) {
                        // Replies with HasError are ignored and leave the stock text as it was.
                        if (!value.HasError) {
                            setStockInfo(value, entity);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (!StringUtil.isEmpty(e.getMessage())) {
                            LogUtil.e("获取货品库存状态", e.getMessage());
                            // An error whose message contains HTTP 500 repeats the same request
                            // through a new subscription, each time it happens. Other errors are
                            // only logged.
                            if (e.getMessage().contains("HTTP 500")) {
                                getRepositoryCondition(mainUrl, ProductId, entity);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    //通过单位匹配库存数量字符串
    private String getStockPackString(List<ProductUnitEntity.ValueEntity> list, double quantity) {
        // Returns null for a null or empty unit list, and "0" plus the basic unit's name for zero
        // stock ("" if no unit is basic). Any other quantity is split across the units from the
        // last list entry back to the first.
        String temp = null;
        if (list != null && list.size() > 0) {
            //当库存数量为0时返回一个字符串
            if (quantity == 0) {
                //取基本单位
                ProductUnitEntity.ValueEntity tempItem = null;
                for (ProductUnitEntity.ValueEntity unitItem : list) {
                    if (unitItem.IsBasic) {
                        tempItem = unitItem;
                        break;
                    }
                }
                return tempItem == null ? "" : "0" + tempItem.Name;
            }
            StringBuilder stockPack = new StringBuilder();
            double temp2 = quantity;
            // The quantity is in basic units, and each unit takes its share before passing the
            // remainder on. For example, with [piece factor 1 basic, box factor 12], 30 becomes 2
            // box with remainder 6, then 6 piece, giving "2box6piece".
            for (int i = list.size() - 1; i >= 0; i--) {
                ProductUnitEntity.ValueEntity unitItem = list.get(i);
                // Units with a BasicFactor of 0 are skipped, which also avoids dividing by zero.
                if (unitItem.BasicFactor != 0) {
                    //获取余数
                    double quantityRemainder = temp2 % unitItem.BasicFactor;
                    //获取商
                    double quantityRatio = temp2 / unitItem.BasicFactor;
                    // Non-basic units take whole amounts, rounded toward zero. The basic unit
                    // keeps any fraction, so 30.5 ends as 6.5 piece. Negative stock such as -30
                    // gives -2 box and -6 piece, because Java's % keeps the sign of the dividend.
                    if (!unitItem.IsBasic) {
                        if (quantityRatio >= 0) {
                            quantityRatio = Math.floor(quantityRatio);
                        } else {
                            quantityRatio = Math.ceil(quantityRatio);
                        }
                    }
                    //处理浮点数小数位数
                    quantityRatio = NumberUtil.formatDouble(quantityRatio);
                    // Each amount passes through NumberUtil.formatDouble before the zero test, and
                    // amounts of zero are left out of the string.
                    if (quantityRatio != 0) {
                        stockPack.append(NumberUtil.formatDouble2String(quantityRatio));
                        stockPack.append(unitItem.Name);
                    }
                    //下一次循环使用
                    temp2 = quantityRemainder;
                }
            }
            temp = stockPack.toString();
        }
        // Stays null when the list was null or empty. Otherwise it is the joined amount-and-unit
        // pairs, which can be empty if every amount came out zero.
        return temp;
    }

}
