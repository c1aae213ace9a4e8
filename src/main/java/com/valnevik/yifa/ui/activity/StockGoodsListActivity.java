/*
 * Shows the goods stocked in one warehouse as a paged list, lets the user search them by typed
 * keyword or scanned barcode, and opens a detail screen for a chosen product. onCreate picks the
 * server root, and initView reads the warehouse id from the launching intent and fires the first
 * page request. Later pages are requested when the list comes to rest on its last row. The
 * requesting and morePage flags and pageInfo.PageIndex are shared between the scroll listener and
 * the request callbacks, so one page load runs at a time and paging stops after an empty or failed
 * page. Searches use a separate, unpaged request whose results fill the search view's own list.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CheckBillItem;
import com.valnevik.yifa.net.custom.entity.StockGoodsListEntity;
import com.valnevik.yifa.ui.adapter.StockGoodsListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.SearchView;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

import java.util.List;

public class StockGoodsListActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult for the scanner; onActivityResult only accepts
     * a barcode when the result carries this code and RESULT_OK.
     */
    private static final int REQUEST_BARCODE = 10;

    TitleView titleView;

    ListView lvContent;

    SearchView searchView;

    /**
     * Paging state serialised into every page request; PageIndex is advanced before each fetch and
     * stepped back when a fetch fails, so a retry asks for the same page again.
     */
    private PageInfo pageInfo = new PageInfo();

    /**
     * Entity from the first page; later pages are appended to its Value list, the adapter is built
     * over it, and the item click handler indexes into it, so it is the list's backing data.
     */
    private StockGoodsListEntity stockGoodsList;
    private StockGoodsListAdapter stockGoodsListAdapter;
    /**
     * Warehouse id from the "repositoryId" extra, 0 when the extra is absent; it goes into every
     * query Body and is forwarded to the detail screen.
     */
    private int repositoryId;

    /**
     * Cleared when a later page comes back empty or with an error, or when any page request fails;
     * nothing sets it back, so paging stays off for the rest of this activity's life.
     */
    private boolean morePage = true;
    /**
     * True while a page request is in flight and cleared in onFinish; getStockGoodsListData
     * returns at once while it is set. Searches do not check or set it.
     */
    private boolean requesting;

    private String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_goods_list);

        // The account flag picks the server root, the experience URL when true and the base URL
        // otherwise; both list and search requests append "/FetchList" to it.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        lvContent = (ListView) findViewById(R.id.lvContent);
        searchView = (SearchView) findViewById(R.id.searchView);
        repositoryId = getIntent().getIntExtra("repositoryId", 0);

        init();

        // The first page is requested only after init has set SortedColumn and SortOrder, because
        // the request serialises pageInfo as it stands.
        getStockGoodsListData(mainUrl);
    }

    private void init() {
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示搜索框
                searchView.show();
            }
        });

        // Scan icon: the search box is opened first so that the barcode written into its edit text
        // by onActivityResult lands in a visible field, then the scanner opens with
        // REQUEST_BARCODE.
        titleView.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchView.isShowing()) {
                    searchView.show();
                }

                Intent intent = new Intent(mActivity, ScanQrcodeActivity.class);
                startActivityForResult(intent, REQUEST_BARCODE);
                overridePendingTransition(R.anim.slide_in_up, R.anim.fake_fade_out);
            }
        });

        searchView.setOnSearchClickListener(new SearchView.OnSearchClickListener() {
            @Override
            public void onSearch(String keyword) {
                doSearch(keyword, mainUrl);
            }
        });

        searchView.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //清空搜索框和提示列表
                searchView.getListView().setAdapter(null);
                searchView.getEditText().setText("");
            }
        });

        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String result = s.toString();
                // Any text exactly 13 characters long starts a search on that change, whether it
                // was typed or set in one step from a scan; for example, a 13-digit code searches
                // as soon as its last digit lands, while a 12-character string does not.
                if (!StringUtil.isEmpty(result) && result.length() == 13) {
                    doSearch(result, mainUrl);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Sort settings for every page request; they must be in place before the first fetch,
        // which initView starts right after this method.
        pageInfo.SortedColumn = "ProductId";
        pageInfo.SortOrder = 2;
    }

    private void getStockGoodsListData(String url) {
        // Drops the call while a page is still loading, so a scroll event that fires during a
        // request cannot ask for the same page twice.
        if (requesting) return;
        requesting = true;
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockProductInfoList");

        // The index is raised before sending, so the first call asks for one past PageInfo's
        // starting value; onFailure and onError undo this step.
        pageInfo.PageIndex++;

        params.put("PageInfo", JSON.toJSONString(pageInfo));
        // Body is a filter expression that limits results to this warehouse.
        params.put("Body", "WarehouseId = " + repositoryId);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, StockGoodsListEntity.class, new RequestListener<StockGoodsListEntity>() {
            @Override
            public void onSuccess(final StockGoodsListEntity entity) {
                super.onSuccess(entity);
                // When the first response has no error it becomes the backing list, and only then
                // are the adapter and the click and scroll listeners installed. An errored first
                // page shows a toast and leaves no listeners on the list, although the entity is
                // still stored in stockGoodsList.
                if (stockGoodsList == null) {//第一页数据
                    stockGoodsList = entity;
                    if (!stockGoodsList.HasError) {
                        stockGoodsListAdapter = new StockGoodsListAdapter(mContext, stockGoodsList);
                        lvContent.setAdapter(stockGoodsListAdapter);

                        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The row position indexes straight into Value because the adapter
                                // was built over this same entity.
                                StockGoodsListEntity.ValueEntity currentItem = stockGoodsList.Value.get(position);
                                openItemPage(currentItem);
                            }
                        });

                        lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                switch (scrollState) {
                                    // 当屏幕停止滚动时
                                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                        // 判断是否滚动到底部
                                        boolean scrollEnd = view.getLastVisiblePosition() == view.getCount() - 1;
                                        // The list counts as scrolled to the end when the last
                                        // visible row is the last row, e.g. 20 rows and last
                                        // visible position 19; a load starts only if no request is
                                        // running and paging is still on.
                                        if (scrollEnd && !requesting && morePage && stockGoodsList != null) {
                                            //加载更多功能的代码
                                            getStockGoodsListData(mainUrl);
                                        }
                                        break;
                                }
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            }
                        });
                    } else {
                        ToastUtil.showToastShort(getString(R.string.network_exception));
                    }
                } else {//加载更多
                    // 下滑到底,加载更多数据
                    if (entity != null && !entity.HasError && entity.Value != null && entity.Value.size() > 0) {
                        // New rows are added to the same Value list the adapter already shows, so
                        // notifying it is enough to display them.
                        stockGoodsList.Value.addAll(entity.Value);
                        stockGoodsListAdapter.notifyDataSetChanged();
                    } else {
                        // A later page that is null, errored or empty is taken as the end of the
                        // data and stops paging.
                        morePage = false;
                    }
                }
            }

            @Override
            public void onFinish(boolean isSuccess) {
                super.onFinish(isSuccess);
                // Reopens the guard in getStockGoodsListData so another page can be requested.
                requesting = false;
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // Stops paging and rolls PageIndex back, so the index again names the last page
                // that was received.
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

    /**
     * Opens CheckBillItemActivity with the warehouse id and the product. It looks the product up
     * by ProductId in DataSaver's saved stock item list: on a match, starting the screen is left
     * to a CzechYuanDialog's confirm action and the direct start below is skipped; with no match,
     * or no saved list, the screen starts at once.
     */
    private void openItemPage(StockGoodsListEntity.ValueEntity currentItem) {
        final Intent intent = new Intent(mContext, CheckBillItemActivity.class);
        intent.putExtra("repositoryId", repositoryId);
        List<CheckBillItem.ValueEntity> stockGoodsItemList = DataSaver.getCurrentStockItemList();
        CheckBillItem.ValueEntity chosenGoodsItem = null;
        if (stockGoodsItemList != null) {
            for (CheckBillItem.ValueEntity goodsItem : stockGoodsItemList) {
                if (goodsItem.ProductId == currentItem.ProductId) {
                    chosenGoodsItem = goodsItem;
                    final CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                    mDialog.setContent(R.string.dialog_message_create_order);
                    mDialog.setConfirmClickListener(view -> {
                        intent.putExtra("goodsEntity", currentItem);
                        startActivity(intent);
                    });
                }
            }
        }
        if (chosenGoodsItem == null) {
            intent.putExtra("goodsEntity", currentItem);
            startActivity(intent);
        }
    }


    /**
     * Searches this warehouse without paging, since PageInfo is sent empty, matching the keyword
     * as a substring of product name or mnemonic or exactly against a product barcode. It does not
     * touch pageInfo, stockGoodsList or the requesting flag.
     */
    private void doSearch(String keyword, String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockProductInfoList");
        params.put("PageInfo", "");

        // 转义单引号,防止拼接查询条件时被注入
        String safeKeyword = keyword == null ? null : keyword.replace("'", "''");
        // With warehouse 3 and keyword ab'c, the quote is doubled, giving WarehouseId = 3 and
        // (ProductName like '%ab''c%' or Mnemonic like '%ab''c%' or ProductId in (select productId
        // from tb_ProductBarcode where Barcode = 'ab''c')).
        params.put("Body", "WarehouseId = " + repositoryId
                + " and (ProductName like '%" + safeKeyword + "%' or Mnemonic like '%" + safeKeyword + "%' or ProductId in (select productId" +
                " from tb_ProductBarcode where Barcode = '" + safeKeyword + "'))");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, StockGoodsListEntity.class, new RequestListener<StockGoodsListEntity>() {
            @Override
            public void onSuccess(final StockGoodsListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null && entity.Value.size() > 0) {
                        // Results go into the search view's own list and leave the main list and
                        // its paging state as they are.
                        searchView.getListView().setAdapter(new StockGoodsListAdapter(mContext, entity));
                        searchView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                openItemPage(entity.Value.get(position));
                                searchView.cancelSearchView();
                            }
                        });

                        //查询出唯一结果直接跳转
                        if (entity.Value.size() == 1) {
                            openItemPage(entity.Value.get(0));
                            searchView.cancelSearchView();
                        }
                    } else {
                        ToastUtil.showToastShort(getString(R.string.nothing_result));
                    }
                } else {
                    // Shows the server's Information text when present, and otherwise the generic
                    // network message.
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastLong(getString(R.string.network_request_failure));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        // Back first closes an open search view and consumes the key; only with the search view
        // hidden does the activity handle Back normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchView.isShowing()) {
            searchView.hide();
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BARCODE && resultCode == RESULT_OK) {
            if (data != null) {
                String barcode = data.getStringExtra("barcode");
                if (searchView != null) {
                    // Setting the text fires the edit text's watcher, so a 13-character barcode
                    // starts a search without the search button being pressed.
                    searchView.getEditText().setText(barcode);
                }
            }
        }
    }
}
