/*
 * Shows a paged list of traders (customers or suppliers, depending on the launch "type") fetched
 * from the server's FetchList endpoint. It also runs a separate paged keyword search shown inside
 * the SearchView, and sends the picked trader to the screen that matches the type. The main list
 * and the search each keep their own page index, in-flight flag, more-pages flag and accumulated
 * entity; a null entity means the next response is treated as page one. Each request increments
 * its page index before sending, and the failure handlers decrement it again, so a retry asks for
 * the same page. Scrolling to the last row while idle fetches the next page, and a RESULT_OK from
 * a detail screen resets the main list and reloads it from the first page.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CustomerListEntity;
import com.valnevik.yifa.ui.adapter.ChooseCustomerAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.NetworkUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.SearchView;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseCustomerActivity extends BaseActivity {

    /**
     * Launch modes read from the "type" extra; together they pick the title, the Body filter sent
     * to the server and the destination chosen in openPage.
     */
    public static final int TYPE_CREATE_ORDER = 0;
    public static final int TYPE_REFUND_ORDER = 1;
    public static final int TYPE_CUSTOMER_MNG = 2;
    public static final int TYPE_INSTORAGE_MNG = 3;
    public static final int TYPE_SUPPLIER_MNG = 4;
    public static final int TYPE_MONEYBILL_MNG = 5;
    public static final int TYPE_PRODUCT_MNG = 6;
    public static final int TYPE_DISPATCHBILL_MNG = 7;

    /**
     * Request code for detail screens started for a result; a RESULT_OK answer to it makes
     * onActivityResult reload the main list.
     */
    private static final int REQUEST_REFRESH_LIST = 10;

    TitleView title;
    ListView lvContent;
    SearchView searchView;

    private int type;
    /**
     * Accumulated main list; null means no page has arrived yet, so the next success builds a new
     * adapter instead of appending.
     */
    private CustomerListEntity traderList;
    /**
     * Accumulated search results; the search listeners set it to null to make the next response
     * start a fresh result list.
     */
    private CustomerListEntity searchCustomerList;

    /**
     * Serialized to JSON into the PageInfo request parameter; only PageIndex is changed here.
     */
    private PageInfo pageInfo = new PageInfo();
    /**
     * Read from preferences: 2 sorts by BalanceAmount ascending, 3 sorts descending, and any other
     * value keeps the server's order.
     */
    private int customerSortType;
    /**
     * Base URL for every request in this screen; the page-fetch and search methods append
     * "/FetchList" to it.
     */
    private String mainUrl;
    /**
     * Set while a main-list request is in flight so that scroll events and repeated calls can't
     * start a second one.
     */
    private boolean requesting;
    /**
     * Cleared when a later page comes back empty or a request fails; scroll paging then stops
     * until a reload sets it back.
     */
    private boolean morePage = true;

    private PageInfo searchPageInfo = new PageInfo();
    private boolean searchRequesting;
    private boolean searchMorePage = true;

    private ChooseCustomerAdapter chooseCustomerAdapter;
    private ChooseCustomerAdapter searchChooseCustomerAdapter;
    /**
     * True only while searchView.clearText() runs after a pick, so a DEL key event arriving in
     * that window resets the search state but leaves the list adapter in place.
     */
    private boolean isClearText = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_customer);
        title = (TitleView) findViewById(R.id.title);
        lvContent = (ListView) findViewById(R.id.lvContent);
        searchView = (SearchView) findViewById(R.id.searchView);
        // A missing extra falls back to TYPE_CREATE_ORDER.
        type = getIntent().getIntExtra("type", TYPE_CREATE_ORDER);
        // The default of 1 means no sorting.
        customerSortType = PreferencesUtil.getInt("customer_sort_type", 1);
        // Must run after type is read, because the title and the detail-screen type chosen in init
        // depend on it.
        init();//初始化界面
        // The account flag decides which server base URL the whole screen talks to.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        // First main-list request; pageInfo is fresh here, so the first page index sent is one
        // above its initial value.
        getListData(mainUrl);
    }

    /**
     * Wires the title icons and the search callbacks, and sets the title from type; a type outside
     * 0 to 7 keeps the layout's default title.
     */
    private void init() {
        title.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon always returns RESULT_OK, the same as the hardware back key in
                // onKeyDown.
                setResult(RESULT_OK);
                finish();
            }
        });
        title.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CustomerDetailActivity.class);
                // Supplier-side modes open the detail screen as type 2 and all others as type 1;
                // it is started for a result so that saving there reloads this list.
                if (type == TYPE_SUPPLIER_MNG || type == TYPE_INSTORAGE_MNG || type == TYPE_PRODUCT_MNG) {
                    intent.putExtra("type", 2);
                } else {
                    intent.putExtra("type", 1);
                }
                startActivityForResult(intent, REQUEST_REFRESH_LIST);
            }
        });
        title.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.show();
            }
        });
        switch (type) {
            case TYPE_CREATE_ORDER:
                //写单
                title.setTitle(getString(R.string.activity_choose_customer_title_select));
                break;
            case TYPE_REFUND_ORDER:
                //退货单
                title.setTitle(getString(R.string.activity_choose_customer_title_select));
                break;
            case TYPE_CUSTOMER_MNG:
                //客户list
                title.setTitle(getString(R.string.activity_choose_customer_title_customer_list));
                break;
            case TYPE_INSTORAGE_MNG:
                //供应商list
                title.setTitle(getString(R.string.activity_choose_customer_title_supplier_list));
                break;
            case TYPE_SUPPLIER_MNG:
                //供应商list
                title.setTitle(getString(R.string.activity_choose_customer_title_supplier_list));
                break;
            case TYPE_MONEYBILL_MNG:
                //收付款单
                title.setTitle(getString(R.string.activity_choose_customer_title_select));
                break;
            case TYPE_PRODUCT_MNG:
                //商品管理
                title.setTitle(getString(R.string.activity_choose_customer_title_supplier_list));
                break;
            case TYPE_DISPATCHBILL_MNG:
                //配送单
                title.setTitle(getString(R.string.activity_choose_customer_title_select));
                break;
        }
        searchView.setOnSearchClickListener(new SearchView.OnSearchClickListener() {
            @Override
            public void onSearch(String keyword) {
                // A new keyword discards earlier results, and PageIndex -1 makes doSearch's
                // increment send page 0. searchRequesting is not cleared, so a keyword submitted
                // while a search is in flight is ignored.
                searchCustomerList = null;
                searchPageInfo.PageIndex=-1;
                searchMorePage = true;
                doSearch(keyword, mainUrl);
            }
        });
        searchView.setOnTextClearListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//清空文字事件
                // Unlike a new keyword, clearing also resets searchRequesting, so the next keyword
                // can start a request at once.
                searchCustomerList = null;
                searchPageInfo.PageIndex=-1;
                searchRequesting = false;
                searchMorePage = true;
                searchView.getListView().setAdapter(null);
                searchView.getEditText().setText("");
            }
        });
        searchView.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.getListView().setAdapter(null);
                searchView.getEditText().setText("");
                searchCustomerList = null;
                searchPageInfo.PageIndex=-1;
                searchRequesting = false;
                searchMorePage = true;
            }
        });
        searchView.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Deleting a character after results exist discards them, so the next submit
                // starts again from page 0.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (searchCustomerList != null) {
                        //删除事件
                        searchCustomerList = null;
                        searchPageInfo.PageIndex=-1;
                        searchRequesting = false;
                        searchMorePage = true;
                        if (!isClearText) {
                            searchView.getListView().setAdapter(null);
                        }
                    }
                }
                // Returning false lets the EditText still process the key, so the character is
                // actually deleted.
                return false;
            }
        });
    }

    /**
     * Fetches the next page of search results for keyword; only one search request runs at a time,
     * guarded by searchRequesting.
     */
    private void doSearch(final String keyword, final String url) {
        if (!searchRequesting) {
            searchRequesting = true;
            //搜索
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "TraderList");
            // quotes doubled so the keyword stays inside the SQL string literal
            String escapedKeyword = keyword == null ? null : keyword.replace("'", "''");
            // Customer-side modes filter flag in (1,3) and supplier-side modes filter flag in
            // (2,3). Status = 2 is added everywhere except the customer and supplier management
            // lists. The final else covers TYPE_INSTORAGE_MNG, TYPE_PRODUCT_MNG and any unknown
            // type. The keyword is matched against name, Mnemonic and the contacts' Mobile and
            // ContactName; for example, O'Neil is sent as O''Neil.
            if (type == TYPE_CREATE_ORDER || type == TYPE_MONEYBILL_MNG || type == TYPE_DISPATCHBILL_MNG || type == TYPE_CUSTOMER_MNG || type == TYPE_REFUND_ORDER) {
                if (type == TYPE_CUSTOMER_MNG) {
                    params.put("Body", "flag in (1,3) and (name like '%" + escapedKeyword + "%' or Mnemonic like '%" + escapedKeyword + "%' or id in (select TraderId from TB_TraderContact where Mobile like '%" + escapedKeyword + "%' or ContactName like '%" + escapedKeyword + "%'))");
                } else {
                    params.put("Body", "Status = 2 and flag in (1,3) and (name like '%" + escapedKeyword + "%' or Mnemonic like '%" + escapedKeyword + "%' or id in (select TraderId from TB_TraderContact where Mobile like '%" + escapedKeyword + "%' or ContactName like '%" + escapedKeyword + "%'))");
                }
            } else if (type == TYPE_SUPPLIER_MNG) {
                params.put("Body", "flag in (2,3) and (name like '%" + escapedKeyword + "%' or Mnemonic like '%" + escapedKeyword + "%' or id in (select TraderId from TB_TraderContact where Mobile like '%" + escapedKeyword + "%' or ContactName like '%" + escapedKeyword + "%'))");
            } else {
                params.put("Body", "Status = 2 and flag in (2,3) and (name like '%" + escapedKeyword + "%' or Mnemonic like '%" + escapedKeyword + "%' or id in (select TraderId from TB_TraderContact where Mobile like '%" + escapedKeyword + "%' or ContactName like '%" + escapedKeyword + "%'))");
            }

            // Incremented before serializing, so after a reset to -1 the first search asks for
            // page 0.
            searchPageInfo.PageIndex++;
            params.put("PageInfo", JSON.toJSONString(searchPageInfo));
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());

            Requester.post(url + "/FetchList", params, CustomerListEntity.class, new RequestListener<CustomerListEntity>() {
                @Override
                public void onSuccess(CustomerListEntity entity) {
                    super.onSuccess(entity);
                    if (entity == null) {
                        ToastUtil.showToastShort(getString(R.string.nothing_result));
                    } else {
                        // A null searchCustomerList marks the first page of this keyword;
                        // otherwise the response is appended.
                        if (searchCustomerList == null) {
                            searchCustomerList = entity;
                            if (customerSortType == 2) {
                                // 2升序 3降序  1不排
                                searchCustomerList.Value = sortTraderList(searchCustomerList.Value, false);
                            } else if (customerSortType == 3) {
                                // 2升序 3降序  1不排
                                searchCustomerList.Value = sortTraderList(searchCustomerList.Value, true);
                            }
                            // The error flag is checked only after sorting, so an error response
                            // still passes through the sort branch.
                            if (!searchCustomerList.HasError) {//无异常
                                if (entity.Value != null && entity.Value.size() > 0) {////有内容
                                    //adapter赋值
                                    searchChooseCustomerAdapter = new ChooseCustomerAdapter(mContext, searchCustomerList);
                                    searchView.getListView().setAdapter(searchChooseCustomerAdapter);
                                    searchView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // sortTraderList sorts in place and returns the same
                                            // list, so entity.Value is the list held by
                                            // searchCustomerList, and position indexes the rows
                                            // built from it. Appended pages also land in this
                                            // list.
                                            openPage(entity.Value.get(position), true);
                                            searchCustomerList = null;
                                            searchPageInfo.PageIndex=-1;
                                            searchRequesting = false;
                                            searchMorePage = true;
                                            // Brackets clearText so the DEL listener keeps the
                                            // adapter while the state is reset.
                                            isClearText = true;
                                            searchView.clearText();
                                            isClearText = false;
                                        }
                                    });
                                    // A single match opens at once, the same as tapping it; the
                                    // adapter has already been set above.
                                    if (entity.Value.size() == 1) {
                                        //只有一条数据的时候，直接跳转。
                                        openPage(entity.Value.get(0), true);
                                        searchCustomerList = null;
                                        searchPageInfo.PageIndex=-1;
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
                                                    // Only an idle scroll with the final row visible
                                                    // triggers the next page. For example, with 20 rows,
                                                    // the last visible position must be 19.
                                                    boolean isLastRowVisible = view.getLastVisiblePosition() == view.getCount() - 1;
                                                    if (isLastRowVisible && !searchRequesting) {
                                                        // A null list means the search was reset, so no
                                                        // stale page is fetched.
                                                        if (searchMorePage && searchCustomerList != null) {
                                                            doSearch(keyword, url);
                                                        }
                                                    }
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                        }
                                    });
                                } else {//没有内容 提示
                                    ToastUtil.showToastShort(getString(R.string.nothing_result));
                                }
                            } else {//异常
                                ToastUtil.showToastShort(getString(R.string.network_exception));
                            }
                        } else {
                            //非首次搜索
                            if (entity != null && entity.Value.size() > 0) {
                                if (searchCustomerList != null && searchChooseCustomerAdapter != null) {
                                    searchCustomerList.Value.addAll(entity.Value);
                                    // The whole accumulated list is sorted again, so appended rows
                                    // merge into the balance order instead of trailing it.
                                    if (customerSortType == 2) {
                                        // 2升序 3降序  1不排
                                        searchCustomerList.Value = sortTraderList(searchCustomerList.Value, false);
                                    } else if (customerSortType == 3) {
                                        // 2升序 3降序  1不排
                                        searchCustomerList.Value = sortTraderList(searchCustomerList.Value, true);
                                    }
                                    searchChooseCustomerAdapter.notifyDataSetChanged();
                                }
                            } else {
                                searchMorePage = false;
                            }
                        }
                    }
                }

                @Override
                public void onFinish(boolean success) {
                    super.onFinish(success);
                    // Clears the guard so the next scroll or keyword can send a request.
                    searchRequesting = false;
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    // Rolls back the increment so a retry asks for the same page, for example
                    // sending page 2 again after page 2 failed. Automatic paging stops until a new
                    // search resets searchMorePage.
                    searchMorePage = false;
                    searchPageInfo.PageIndex--;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    // Same rollback as onFailure, plus a network reminder toast.
                    ToastUtil.showToastShort(R.string.remind_network);
                    searchMorePage = false;
                    searchPageInfo.PageIndex--;
                }
            });
        }
    }

    //跳转到对应的页面
    private void openPage(CustomerListEntity.ValueEntity item, boolean isSearch) {
        // Create and refund modes open CreateOrderActivity, with refund adding type 1. The
        // customer, supplier, in-storage and money-bill modes open a detail screen for a result,
        // so a change there reloads this list. The product and dispatch modes hand the trader back
        // to the caller and close.
        switch (type) {
            case TYPE_CREATE_ORDER:
                Intent intent = new Intent(mContext, CreateOrderActivity.class);
                intent.putExtra("customerEntity", item);
                startActivity(intent);
                break;
            case TYPE_REFUND_ORDER:
                Intent it = new Intent(mContext, CreateOrderActivity.class);
                it.putExtra("customerEntity", item);
                it.putExtra("type", 1);
                startActivity(it);
                break;
            case TYPE_CUSTOMER_MNG:
                Intent intent1 = new Intent(mContext, CustomerDetailActivity.class);
                intent1.putExtra("id", item.Id);
                intent1.putExtra("type", 1);
                startActivityForResult(intent1, REQUEST_REFRESH_LIST);
                break;
            case TYPE_SUPPLIER_MNG:
                Intent intent2 = new Intent(mContext, CustomerDetailActivity.class);
                intent2.putExtra("id", item.Id);
                intent2.putExtra("type", 2);
                startActivityForResult(intent2, REQUEST_REFRESH_LIST);
                break;
            case TYPE_INSTORAGE_MNG:
                //跳转到采购订单
                Intent instorageIntent = new Intent(mContext, InstorageDetailActivity.class);
                instorageIntent.putExtra("intent_show_type", 1);
                instorageIntent.putExtra("customerEntity", item);
                startActivityForResult(instorageIntent, REQUEST_REFRESH_LIST);
                break;
            case TYPE_MONEYBILL_MNG:
                Intent moneyBillIntent = new Intent(mContext, MoneyBillDetailActivity.class);
                moneyBillIntent.putExtra("intent_show_type", 1);
                moneyBillIntent.putExtra("customerEntity", item);
                startActivityForResult(moneyBillIntent, REQUEST_REFRESH_LIST);
                break;
            case TYPE_PRODUCT_MNG:
                Intent goodIntent = new Intent(mContext, GoodsDetailActivity.class);
                goodIntent.putExtra("TraderId", item.Id);
                goodIntent
                        .putExtra("TraderName", item.Name);
                // The intent is given to setResult instead of being started, so only its TraderId
                // and TraderName extras reach the caller.
                setResult(RESULT_OK, goodIntent);
                finish();
                break;
            case TYPE_DISPATCHBILL_MNG:
                Intent dispatchIntent = new Intent();
                dispatchIntent.putExtra("customerEntity", item);
                setResult(RESULT_OK, dispatchIntent);
                finish();
                break;
        }
    }

    //对客户进行排序
    private List<CustomerListEntity.ValueEntity> sortTraderList(List<CustomerListEntity.ValueEntity> valueList, final boolean isDesc) {
        // Sorts valueList in place by BalanceAmount and returns that same list; isDesc reverses
        // the comparison. For example, balances 5, -2, 10 become -2, 5, 10 ascending or 10, 5, -2
        // descending. Every BalanceAmount must be non-null, because compareTo is called on it.
        Collections.sort(valueList, new Comparator<CustomerListEntity.ValueEntity>() {
            @Override
            public int compare(CustomerListEntity.ValueEntity valueEntity1, CustomerListEntity.ValueEntity valueEntity2) {
                Double balanceAmount1 = valueEntity1.BalanceAmount;
                Double balanceAmount2 = valueEntity2.BalanceAmount;
                return isDesc ? balanceAmount2.compareTo(balanceAmount1) : balanceAmount1.compareTo(balanceAmount2);
            }
        });
        return valueList;
    }

    //找到内部单位 置顶
    private List<CustomerListEntity.ValueEntity> arrangeTraderList(List<CustomerListEntity.ValueEntity> valueList) {
        // Moves the first IsInternal trader to index 0 and leaves the other rows in order. For
        // example, [A, B internal, C] becomes [B, A, C]. The break right after remove ends the
        // for-each before the iterator sees the change. The list must be mutable.
        CustomerListEntity.ValueEntity tempItem = null;
        for (CustomerListEntity.ValueEntity item : valueList) {
            if (item.IsInternal) {
                tempItem = item;
                valueList.remove(item);
                break;
            }
        }
        if (tempItem != null) {
            valueList.add(0, tempItem);
        }
        return valueList;
    }

    /*
    * 获取客户、供应商信息
    * */
    public void getListData(final String url) {
        // The network check comes before the guard and the page increment, so an offline call
        // changes no state.
        if (!NetworkUtil.isNetworkAvailable()) {//判断网络
            ToastUtil.showToastShort(getString(R.string.no_available_network));
            return;
        }
        if (requesting) {
            return;
        }
        requesting = true;
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "TraderList");
        final String message;
        // Incremented before serializing, so after a reset to -1 the request asks for page 0.
        pageInfo.PageIndex++;
        // Same flag and Status filters as doSearch but without a keyword; message selects the
        // customer or supplier loading text.
        if (type == TYPE_CREATE_ORDER || type == TYPE_MONEYBILL_MNG || type == TYPE_DISPATCHBILL_MNG || type == TYPE_CUSTOMER_MNG || type == TYPE_REFUND_ORDER) {
            if (type == TYPE_CUSTOMER_MNG) {
                params.put("Body", " flag in (1,3)");
            } else {
                params.put("Body", "Status = 2 and flag in (1,3)");
            }
            message = getString(R.string.loading_message_customer);
        } else if (type == TYPE_SUPPLIER_MNG) {
            params.put("Body", "flag in (2,3)");
            message = getString(R.string.loading_message_supplier);
        } else {
            params.put("Body", "Status = 2 and flag in (2,3)");
            message = getString(R.string.loading_message_supplier);
        }
        params.put("PageInfo", JSON.toJSONString(pageInfo));
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, CustomerListEntity.class, new RequestListener<CustomerListEntity>() {
            // Each request gets its own dialog, created in the initializer, shown in onStart and
            // dismissed in onFinish.
            LoadingDialog loadingDialog;

            {
                loadingDialog = new LoadingDialog(ChooseCustomerActivity.this, message);
            }

            @Override
            public void onStart() {
                super.onStart();
                loadingDialog.show();
            }

            @Override
            public void onSuccess(final CustomerListEntity entity) {
                super.onSuccess(entity);
                // A null traderList marks the first page after a launch or reload, so the adapter
                // and listeners are built here.
                if (traderList == null) {//第一次请求
                    traderList = entity;
                    if (customerSortType == 2) {
                        // 2升序 3降序  1不排
                        traderList.Value = sortTraderList(traderList.Value, false);
                    } else if (customerSortType == 3) {
                        // 2升序 3降序  1不排
                        traderList.Value = sortTraderList(traderList.Value, true);
                    }
                    // An error response leaves no adapter and shows the server's Information text,
                    // or a generic message when it is null.
                    if (!traderList.HasError) {
                        //数据正常
                        chooseCustomerAdapter = new ChooseCustomerAdapter(mContext, traderList);
                        lvContent.setAdapter(chooseCustomerAdapter);
                        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Reads traderList when the row is tapped, so after a reload it
                                // indexes the new list instead of the one captured here.
                                CustomerListEntity.ValueEntity item = traderList.Value.get(position);
                                openPage(item, false);
                            }
                        });
                        lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                switch (scrollState) {
                                    case SCROLL_STATE_IDLE:
                                        boolean isLastRowVisible = view.getLastVisiblePosition() == view.getCount() - 1;
                                        // requesting is checked again inside getListData, but
                                        // testing here as well avoids a call while a page is
                                        // loading.
                                        if (isLastRowVisible && !requesting) {
                                            if (morePage && traderList != null) {
                                                getListData(mainUrl);
                                            }
                                        }
                                        break;
                                }
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            }
                        });
                    } else {
                        //服务器异常
                        ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                    }
                } else {//第二次及以上滑动请求
                    if (entity != null && entity.Value.size() > 0) {
                        // filterList puts the items into a new ArrayList before they are appended,
                        // then the whole list is sorted again to keep the balance order.
                        traderList.Value.addAll(filterList(entity).Value);
                        //对数据进行排序
                        if (customerSortType == 2) {
                            // 2升序 3降序  1不排
                            traderList.Value = sortTraderList(traderList.Value, false);
                        } else if (customerSortType == 3) {
                            // 2升序 3降序  1不排
                            traderList.Value = sortTraderList(traderList.Value, true);
                        }
                        chooseCustomerAdapter.notifyDataSetChanged();
                    } else {
                        // An empty later page marks the end, and scroll paging stops until
                        // onActivityResult resets morePage.
                        morePage = false;
                    }
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Clears the guard so scroll paging can request the next page.
                requesting = false;
                // Dismiss errors are caught and printed so onFinish still completes.
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // Rolls back the page index so the confirm action in the retry dialog asks for the
                // same page from the same url.
                morePage = false;
                pageInfo.PageIndex--;
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(R.string.network_failed_request_again);
                mDialog.setConfirmClickListener(v -> {
                    getListData(url);
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                morePage = false;
                // Same rollback and retry dialog as onFailure, for errors reported by the server.
                pageInfo.PageIndex--;
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.network_failed_request_again));
                mDialog.setConfirmClickListener(v -> {
                    getListData(url);
                });
            }
        });
    }

    @NonNull
    private CustomerListEntity filterList(CustomerListEntity entity) {
        // Replaces entity.Value with a new ArrayList holding the same items in the same order, and
        // returns the same entity. A null Value would throw in the loop.
        List<CustomerListEntity.ValueEntity> beforeList = entity.Value;
        entity.Value = new ArrayList<>();
        for (CustomerListEntity.ValueEntity item : beforeList) {
            entity.Value.add(item);
        }
        return entity;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the search overlay if it is showing; otherwise it returns RESULT_OK and
        // finishes. The event is consumed either way.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (searchView.isShowing()) {
                    searchView.hide();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resets the main list: PageIndex -1 makes the next request send page 0, morePage
        // re-enables paging, and a null traderList makes the response rebuild the adapter.
        if (requestCode == REQUEST_REFRESH_LIST && resultCode == RESULT_OK) {
            pageInfo.PageIndex = -1;
            morePage = true;
            traderList = null;
            getListData(mainUrl);
        }
    }

}
