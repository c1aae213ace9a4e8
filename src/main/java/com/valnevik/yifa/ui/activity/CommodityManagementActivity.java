/*
 * Shows a paged product list that four tabs re-sort, plus a search overlay with its own paged
 * result list, and opens GoodsDetailActivity when a product is tapped. The main list is fetched
 * one page at a time through Requester.post into goodsList, paced by pageInfo, the requesting
 * guard and morePage. Search runs through a Retrofit/RxJava call whose filter expression is built
 * from the keyword and the Name, Mnemonic and Barcode preferences, and it keeps a matching set of
 * search* fields. Either list is reset by nulling its entity, setting PageIndex to -1 and clearing
 * its flags, so the next request asks for page 0. A detail screen that returns RESULT_OK reloads
 * the first tab.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.RetrofitHelper;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.ui.adapter.GoodsListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.ProductPictureUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.SearchView;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;

public class CommodityManagementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for every GoodsDetailActivity launch; onActivityResult reloads the list only
     * when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_REFRESH_LIST = 10;

    TitleView titleView;
    RelativeLayout rlTab1;
    RelativeLayout rlTab2;
    RelativeLayout rlTab3;
    RelativeLayout rlTab4;
    ListView lvContent;
    SearchView searchView;

    /**
     * Entity of the main list's first page. Later pages are appended to its Value, and null means
     * the next response starts a new list.
     */
    private GoodsListEntity goodsList;
    /**
     * The same role as goodsList, but for the current search keyword; the reset paths set it back
     * to null.
     */
    private GoodsListEntity searchGoodsList;
    private GoodsListAdapter goodsListAdapter;
    private GoodsListAdapter searchGoodsListAdapter;
    /**
     * Paging and sort for the main list, sent as JSON with each request. PageIndex is incremented
     * before every request, so the reset value of -1 makes the first request ask for page 0.
     */
    private PageInfo pageInfo = new PageInfo();
    /**
     * True while a main-list request is in flight, so scroll events cannot start a second request
     * for the same page.
     */
    private boolean requesting;
    /**
     * Cleared when a later page comes back empty or a request fails, which stops scroll loading
     * until a tab click sets it again.
     */
    private boolean morePage = true;
    /**
     * Its sort is fixed once in initView from productSortType; after that only PageIndex changes,
     * so tab clicks never change the search order.
     */
    private PageInfo searchPageInfo = new PageInfo();
    private boolean searchRequesting;
    private boolean searchMorePage = true;
    /**
     * Set to true around searchView.clearText() after a result opens; while it is set, the
     * delete-key listener does not detach the search adapter.
     */
    private boolean isClearText = false;
    /**
     * Keyword of the current search session. A different keyword resets paging, and callbacks
     * whose keyword no longer matches are ignored.
     */
    private String searchKeyword;

    /**
     * Which fields the search matches. All three default to true, and together they choose both
     * the hint and the filter expression.
     */
    private boolean name;
    private boolean mnemonic;
    private boolean barcode;
    /**
     * 1, or any value other than 2, maps to CreatedTime with SortOrder 2; 2 maps to Status with
     * SortOrder 1. The same mapping is used for search and for the first tab.
     */
    private int productSortType;

    /**
     * Chosen in onCreate from DataSaver.getCurrentAccount() and used by both the list request and
     * the search request.
     */
    private String mainUrl;
    /**
     * Comes from the launching intent; it selects IsSimple = 1 instead of 0 in both queries and
     * switches the title.
     */
    private boolean isSampleProduct = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commodity_management);
        // Read before initView, because initView uses it to pick the title.
        isSampleProduct = getIntent().getBooleanExtra("Is_Sample_Product", false);
        // Must run before initView and init, since the search sort, hint and filter all read these
        // preference fields.
        getSpData();
        if(DataSaver.getCurrentAccount()){
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        }else{
            mainUrl = Constants.CUrl.BASE_URL;
        }

        initView();

        init();

        // Loads page 0 of the default-sorted list as soon as the screen opens.
        onTab1Click();
    }

    /**
     * When a preference is unset, all three search fields stay enabled and the sort type is 1.
     */
    public void getSpData() {
        name = PreferencesUtil.getBoolean("Name", true);
        mnemonic = PreferencesUtil.getBoolean("Mnemonic", true);
        barcode = PreferencesUtil.getBoolean("Barcode", true);
        productSortType = PreferencesUtil.getInt("product_sort_type", 1);
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        rlTab1 = (RelativeLayout) findViewById(R.id.rlTab1);
        rlTab2 = (RelativeLayout) findViewById(R.id.rlTab2);
        rlTab3 = (RelativeLayout) findViewById(R.id.rlTab3);
        rlTab4 = (RelativeLayout) findViewById(R.id.rlTab4);
        rlTab1.setOnClickListener(this);
        rlTab2.setOnClickListener(this);
        rlTab3.setOnClickListener(this);
        rlTab4.setOnClickListener(this);

        lvContent = (ListView) findViewById(R.id.lvContent);
        searchView = (SearchView) findViewById(R.id.searchView);

        // Only the search paging object is set here; pageInfo gets its sort in each tab handler.
        switch (productSortType) {
            case 1:
                searchPageInfo.SortOrder = 2;
                searchPageInfo.SortedColumn = "CreatedTime";
                break;
            case 2:
                searchPageInfo.SortOrder = 1;
                searchPageInfo.SortedColumn = "Status";
                break;
            default:
                searchPageInfo.SortOrder = 2;
                searchPageInfo.SortedColumn = "CreatedTime";
                break;
        }

        if (isSampleProduct) {
            titleView.setTitle(getString(R.string.sample_data));
        }
    }

    private void init() {
        // The back icon just closes the screen; the right icon opens an empty detail screen in
        // new-goods mode and asks for a result, so saving triggers a reload.
        titleView.setLeftIconClickListener(v -> finish());
        titleView.setRightIconClickListener(view -> {
            Intent intent = new Intent(mContext, GoodsDetailActivity.class);
            intent.putExtra("Is_Sample_Product", isSampleProduct);
            intent.putExtra("newGoods", true);
            startActivityForResult(intent, REQUEST_REFRESH_LIST);
        });

        // Only shows the overlay; no search runs until a keyword is submitted or a barcode-length
        // number is typed.
        titleView.setRightLeftIconClickListener(v -> {
            searchView.show();
        });

        // Picks a label for each case with exactly one or exactly two enabled fields. With all
        // three or none enabled, no branch matches and the SearchView keeps its default hint.
        if (name && !mnemonic && !barcode) {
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


        // The submitted keyword is trimmed, so surrounding spaces do not count as a new keyword.
        searchView.setOnSearchClickListener(keyword -> doSearch(keyword.trim(), mainUrl));

        // Clearing the text does the same reset as a keyword change and also detaches the adapter,
        // so the result list is empty until the next search.
        searchView.setOnTextClearListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.getListView().setAdapter(null);
                searchView.getEditText().setText("");
                searchGoodsList = null;
                searchPageInfo.PageIndex = -1;
                searchRequesting = false;
                searchMorePage = true;
            }
        });

        // Cancel does the same reset as the clear button, so reopening the overlay starts without
        // old results.
        searchView.setOnCancelListener(view -> {
            searchView.getListView().setAdapter(null);
            searchView.getEditText().setText("");
            searchGoodsList = null;
            searchPageInfo.PageIndex = -1;
            searchRequesting = false;
            searchMorePage = true;
        });


        // A delete key press drops the current results so the next search restarts at page 0.
        // Returning false lets the EditText still delete the character.
        searchView.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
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

            // Searches automatically when the text is all digits with a length of 13, 12 or 8, the
            // lengths of EAN-13, UPC-A and EAN-8 codes. Because this runs on every edit, typing a
            // 13-digit code fires at the 8th, 12th and 13th digits, and each new keyword resets
            // paging.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String result = s.toString();
                if (!StringUtil.isEmpty(result)
                        && TextUtils.isDigitsOnly(result)
                        && (result.length() == 13 || result.length() == 12 || result.length() == 8)) {
                    doSearch(result.trim(), mainUrl);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Marks the first tab before any load; onTab1Click marks it again through setCheckedItem.
        rlTab1.setSelected(true);
    }

    /**
     * Builds a dropdown under the title's content image. Manual entry opens the detail screen for
     * a result, so the list reloads afterwards; automatic acquisition starts ScanActivity without
     * a result, so no reload follows it.
     */
    public void showPopupWindow() {
        final PopupWindow popupWindow = new PopupWindow(mActivity);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = LayoutInflater.from(mActivity).inflate(R.layout.popupwindow_goods_new, null);
        TextView tvManualEntry = (TextView) view.findViewById(R.id.tvManualEntry);
        TextView tvAutomaticAcquisition = (TextView) view.findViewById(R.id.tvAutomaticAcquisition);
        tvManualEntry.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, GoodsDetailActivity.class);
            startActivityForResult(intent, REQUEST_REFRESH_LIST);
            popupWindow.dismiss();
        });
        tvAutomaticAcquisition.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, ScanActivity.class);
            intent.putExtra("automaticAcquisition", true);
            startActivity(intent);
            popupWindow.dismiss();
        });
        popupWindow.setContentView(view);
        // Being focusable and touchable outside, with a background set, lets a tap outside the
        // popup dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.color.content_bg));
        popupWindow.showAsDropDown(titleView.getImageViewContent());
    }


    /**
     * Requests one page of results for a keyword. The same keyword continues paging; a new keyword
     * first resets the search state.
     */
    private void doSearch(final String keyword, String mainUrl) {
        if (!keyword.equals(searchKeyword)) {
            searchKeyword = keyword;
            searchGoodsList = null;
            searchPageInfo.PageIndex = -1;
            searchRequesting = false;
            searchMorePage = true;
        }
        // Calls made while a request is in flight are dropped; the scroll listener calls again
        // after the next idle scroll.
        if (!searchRequesting) {
            // IsSimple value for the filter: 1 lists sample products and 0 lists real ones.
            int p = isSampleProduct ? 1 : 0;
            searchRequesting = true;
            // quotes are doubled so the keyword stays inside the SQL string literal
            String k = keyword.replace("'", "''");
            // Default filter that matches name, mnemonic or any barcode of the product. It stays
            // in use when all three fields or none are enabled, because no branch below matches
            // those cases.
            String s = "(name like '%" + k + "%' or Mnemonic like '%" + k + "%' or id in (select productid from TB_ProductBarcode where Barcode like '%" + k + "%')) and IsSimple = " + p;
            // One-field and two-field cases. For example, with only the name enabled, keyword
            // "tea" and real products, the body is "name like '%tea%'and IsSimple = 0".
            if (name && !mnemonic && !barcode) {
                s = "name like '%" + k + "%'and IsSimple = " + p;
            } else if (mnemonic && !name && !barcode) {
                s = "Mnemonic like '%" + k + "%'and IsSimple = " + p;
            } else if (barcode && !name && !mnemonic) {
                s = "id in (select productid from TB_ProductBarcode where Barcode like '%" + k + "%')and IsSimple = " + p;
            } else if (!name && mnemonic && barcode) {
                s = "(Mnemonic like '%" + k + "%' or id in (select productid from TB_ProductBarcode where Barcode like '%" + k + "%'))and IsSimple = " + p;
            } else if (!mnemonic && name && barcode) {
                s = "(name like '%" + k + "%' or id in (select productid from TB_ProductBarcode where Barcode like '%" + k + "%'))and IsSimple = " + p;
            } else if (!barcode && name && mnemonic) {
                s = "(name like '%" + k + "%' or Mnemonic like '%" + k + "%')and IsSimple = " + p;
            }
            LogUtil.e("SearchBody", s);
            final String body = s;
            // Moves from -1 to 0 on the first call; onError steps it back so a retry asks for the
            // same page again.
            searchPageInfo.PageIndex++;
            // Sends the paging JSON, the filter body and the token. bindToLifecycle ties the call
            // to this screen, the network work runs on a new thread, and callbacks arrive on the
            // main thread so they can touch views.
            RetrofitHelper.getGoodsListAPI(mainUrl).getGoodsList("ProductList", JSON.toJSONString(searchPageInfo), body, "", AppInfoUtil.getToken()).compose(bindToLifecycle()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<GoodsListEntity>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onNext(@NonNull final GoodsListEntity entity) {
                    // A response for an older keyword is dropped; the reset done on the keyword
                    // change already cleared the guard.
                    if (!keyword.equals(searchKeyword)) {
                        return;
                    }
                    // No list state changes here; onComplete releases the guard afterwards.
                    if (entity == null) {
                        ToastUtil.showToastShort(getString(R.string.nothing_result));
                        return;
                    }
                    // Null means this is the first page for the keyword. The entity is stored even
                    // when it has an error or is empty, so searching again with the same keyword
                    // goes to the append branch and asks for the next page.
                    if (searchGoodsList == null) {
                        searchGoodsList = entity;
                        if (!entity.HasError) {
                            if (entity.Value != null && entity.Value.size() > 0) {
                                searchGoodsListAdapter = new GoodsListAdapter(mContext, searchGoodsList);
                                searchView.getListView().setAdapter(searchGoodsListAdapter);

                                // Reads entity.Value at tap time. That is the same list object as
                                // searchGoodsList.Value, so rows appended from later pages are
                                // found. It then resets search state and clears the text.
                                searchView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                        Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                                        intent.putExtra("id", entity.Value.get(position).Id);
                                        intent.putExtra("Is_Sample_Product", entity.Value.get(position).IsSimple);
                                        startActivityForResult(intent, REQUEST_REFRESH_LIST);
                                        searchGoodsList = null;
                                        searchPageInfo.PageIndex = -1;
                                        searchRequesting = false;
                                        searchMorePage = true;
                                        isClearText = true;
                                        searchView.clearText();
                                        isClearText = false;
                                    }
                                });

                                // A single match, which is typical for a scanned barcode, opens
                                // its detail straight away and resets the search, the same as
                                // tapping that row.
                                if (entity.Value.size() == 1) {
                                    Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                                    intent.putExtra("id", entity.Value.get(0).Id);
                                    intent.putExtra("Is_Sample_Product", entity.Value.get(0).IsSimple);
                                    startActivityForResult(intent, REQUEST_REFRESH_LIST);
                                    searchGoodsList = null;
                                    searchPageInfo.PageIndex = -1;
                                    searchRequesting = false;
                                    searchMorePage = true;
                                    isClearText = true;
                                    searchView.clearText();
                                    isClearText = false;
                                }
                                // When scrolling stops at the last row, loads the next page for
                                // this keyword, guarded by searchRequesting and searchMorePage.
                                searchView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                        switch (scrollState) {
                                            case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                                                break;
                                            }
                                            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                                                // For example, with 20 rows the last row is visible
                                                // when getLastVisiblePosition() returns 19.
                                                boolean lastItemVisible = absListView.getLastVisiblePosition() == absListView.getCount() - 1;
                                                if (lastItemVisible && !searchRequesting && searchMorePage) {
                                                    if (searchGoodsList != null) {
                                                        doSearch(keyword, mainUrl);
                                                    }
                                                }
                                                break;
                                            }
                                            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                                                break;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                    }
                                });
                                // Shows the first picture of the tapped product as a large image.
                                searchGoodsListAdapter.setOnImageClickListener(new GoodsListAdapter.OnImageClickListener() {
                                    @Override
                                    public void onImageClick(final int position) {
                                        if (entity.Value != null) {
                                            ProductPictureUtil.createLargeImageDialog(mContext, AppInfoUtil.genPicUrl(entity.Value.get(position).ProductPictureList.get(0).Path));
                                        }
                                    }
                                });
                            } else {
                                ToastUtil.showToastShort(getString(R.string.nothing_result));
                            }
                        } else {
                            ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                        }
                    } else {
                        // Later pages are appended to the shared list. An empty page ends paging,
                        // and a toast reports that everything has loaded.
                        if (entity.Value != null && entity.Value.size() > 0) {
                            if (searchGoodsList != null) {
                                if (searchGoodsListAdapter != null) {
                                    searchGoodsList.Value.addAll(entity.Value);
                                    searchGoodsListAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            searchMorePage = false;
                            ToastUtil.showToastShort(R.string.load_all);
                        }
                    }
                }

                // The network toast is shown even for a stale keyword. For the current keyword,
                // the guard is released and PageIndex is stepped back so the failed page can be
                // requested again.
                @Override
                public void onError(@NonNull Throwable e) {
                    ToastUtil.showToastShort(R.string.remind_network);
                    LogUtil.e("查询OnError", e.getMessage());
                    if (!keyword.equals(searchKeyword)) {
                        return;
                    }
                    searchRequesting = false;
                    searchPageInfo.PageIndex--;
                }

                // Runs after onNext and releases the guard only for the current keyword.
                @Override
                public void onComplete() {
                    if (!keyword.equals(searchKeyword)) {
                        return;
                    }
                    searchRequesting = false;
                }

            });
        }
    }

    /**
     * Loads one page of the main list with a form POST to mainUrl + "/FetchList". Its only filter
     * is the sample flag, and the sort comes from pageInfo.
     */
    private void getGoodsListData(String mainUrl) {
        if (!requesting) {
            requesting = true;
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "ProductList");
            // Incremented before serializing, so the request carries the new index, which is 0
            // after a reset.
            pageInfo.PageIndex++;
            params.put("PageInfo", JSON.toJSONString(pageInfo));
            if (isSampleProduct) {
                params.put("Body", "IsSimple = 1");
            } else {
                params.put("Body", "IsSimple = 0");
            }
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(mainUrl + "/FetchList", params, GoodsListEntity.class, new RequestListener<GoodsListEntity>() {
                @Override
                public void onSuccess(final GoodsListEntity goodsListEntity) {
                    super.onSuccess(goodsListEntity);
                    // On the first page, the adapter and its listeners are attached once per
                    // reset, and later pages only notify this adapter.
                    if (goodsList == null) {
                        goodsList = goodsListEntity;
                        if (!goodsList.HasError) {
                            goodsListAdapter = new GoodsListAdapter(mContext, goodsList);
                            lvContent.setAdapter(goodsListAdapter);
                            //存储保护价ID
                            GoodsListEntity.ValueEntity goodEntity = goodsList.Value != null && goodsList.Value.size() > 0 ? goodsList.Value.get(0) : null;
                            if (goodEntity != null) {
                                for (GoodsListEntity.ValueEntity.PriceSystemListEntity priceSystemList : goodEntity.PriceSystemList) {
                                    if (priceSystemList.IsProtectivePrice) {
                                        PreferencesUtil.putInt("notify_protective_price_id", priceSystemList.Id);
                                        break;
                                    }
                                }
                            }
                            // Looks up goodsList when the row is tapped, so rows appended from
                            // later pages resolve correctly.
                            lvContent.setOnItemClickListener((parent, view, position, id) -> {
                                if (goodsList != null && goodsList.Value != null && goodsList.Value.size() > 0) {
                                    if (goodsList.Value.get(position) != null) {
                                        Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                                        intent.putExtra("id", goodsList.Value.get(position).Id);
                                        intent.putExtra("Is_Sample_Product", goodsList.Value.get(position).IsSimple);
                                        startActivityForResult(intent, REQUEST_REFRESH_LIST);
                                    }
                                }
                            });
                            // The scroll loader passes the field mainUrl, not the parameter that
                            // this load received.
                            lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                    switch (scrollState) {
                                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                                            break;
                                        }
                                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                                            boolean lastItemVisible = absListView.getLastVisiblePosition() == absListView.getCount() - 1;
                                            if (lastItemVisible && !requesting && morePage) {
                                                if (goodsList != null) {
                                                    getGoodsListData(CommodityManagementActivity.this.mainUrl);
                                                }
                                            }
                                            break;
                                        }
                                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                                            break;
                                        }
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                }
                            });

                            // Opens the first picture of the tapped product from the current list.
                            goodsListAdapter.setOnImageClickListener(new GoodsListAdapter.OnImageClickListener() {
                                @Override
                                public void onImageClick(final int position) {
                                    ProductPictureUtil.createLargeImageDialog(mContext, AppInfoUtil.genPicUrl(goodsList.Value.get(position).ProductPictureList.get(0).Path));
                                }
                            });

                        } else {
                            // goodsList keeps the error entity, so later responses go to the
                            // append branch until a tab reset.
                            ToastUtil.showToastShort(getString(R.string.network_exception));
                        }
                    } else {
                        // A later page is appended only if it has no error and is not empty. In
                        // every other case paging stops, and PageIndex is not stepped back.
                        if (goodsListEntity != null && !goodsListEntity.HasError && goodsListEntity.Value != null && goodsListEntity.Value.size() > 0) {
                            goodsList.Value.addAll(goodsListEntity.Value);
                            goodsListAdapter.notifyDataSetChanged();
                        } else {
                            morePage = false;
                        }
                    }
                }

                @Override
                public void onFinish(boolean success) {
                    super.onFinish(success);
                    requesting = false;
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    morePage = false;
                    pageInfo.PageIndex--;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    morePage = false;
                    pageInfo.PageIndex--;
                }
            });
        }
    }

    /**
     * Unselects all four tabs and then selects the one at position; any other position leaves them
     * all unselected.
     */
    public void setCheckedItem(int position) {
        rlTab1.setSelected(false);
        rlTab2.setSelected(false);
        rlTab3.setSelected(false);
        rlTab4.setSelected(false);
        switch (position) {
            case 0:
                rlTab1.setSelected(true);
                break;
            case 1:
                rlTab2.setSelected(true);
                break;
            case 2:
                rlTab3.setSelected(true);
                break;
            case 3:
                rlTab4.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the main list and uses the same preference-based sort mapping as search; every other
     * path that reloads the list ends up here.
     */
    private void onTab1Click() {
        setCheckedItem(0);
        goodsList = null;
        pageInfo.PageIndex = -1;
        switch (productSortType) {
            case 1:
                pageInfo.SortOrder = 2;
                pageInfo.SortedColumn = "CreatedTime";
                break;
            case 2:
                pageInfo.SortOrder = 1;
                pageInfo.SortedColumn = "Status";
                break;
            default:
                pageInfo.SortOrder = 2;
                pageInfo.SortedColumn = "CreatedTime";
                break;
        }
        morePage = true;
        getGoodsListData(mainUrl);
    }

    /**
     * The same reset as the first tab, but sorted by Name with SortOrder 2; the old rows stay
     * visible until the new first page replaces the adapter.
     */
    private void onTab2Click() {
        setCheckedItem(1);
        goodsList = null;
        pageInfo.PageIndex = -1;
        pageInfo.SortOrder = 2;
        pageInfo.SortedColumn = "Name";
        morePage = true;
        getGoodsListData(mainUrl);
    }

    /**
     * The same reset, sorted by Code with SortOrder 2.
     */
    private void onTab3Click() {
        setCheckedItem(2);
        goodsList = null;
        pageInfo.PageIndex = -1;
        pageInfo.SortOrder = 2;
        pageInfo.SortedColumn = "Code";
        morePage = true;
        getGoodsListData(mainUrl);
    }

    /**
     * The same reset, sorted by Price0 with SortOrder 2.
     */
    private void onTab4Click() {
        setCheckedItem(3);
        goodsList = null;
        pageInfo.PageIndex = -1;
        pageInfo.SortOrder = 2;
        pageInfo.SortedColumn = "Price0";
        morePage = true;
        getGoodsListData(mainUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK && searchView.isShowing()) {
            searchView.hide();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REFRESH_LIST && resultCode == RESULT_OK) {
            onTab1Click();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlTab1:
                onTab1Click();
                break;
            case R.id.rlTab2:
                onTab2Click();
                break;
            case R.id.rlTab3:
                onTab3Click();
                break;
            case R.id.rlTab4:
                onTab4Click();
                break;
        }
    }

}
