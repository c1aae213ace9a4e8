/*
 * Shows a paged list of sales dispatch bills fetched from the server's FetchList endpoint.
 * onCreate resolves the add permission and the base URL, then initView wires the title bar and
 * tabs and requests the first page. getListData posts one page at a time: the first reply builds
 * the list and adapter, and later replies, triggered by scrolling to the bottom, are appended to
 * it. The requesting flag, queryId, pageInfo and morePage are shared by the scroll listener, the
 * request callbacks and onActivityResult. onActivityResult clears them and bumps queryId whenever
 * a child screen returns RESULT_OK, so replies to the old query are dropped.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.SalesDispatchBillInfoListEntity;
import com.valnevik.yifa.ui.adapter.SalesDispatchBillInfoListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

public class QueryDispatchBillActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Any of these three codes returning RESULT_OK restarts the list from page zero; only the
     * filter code also reads new dates and a keyword from the result.
     */
    public static final int REQUEST_ORDER_DETAIL = 10;
    private static final int REQUEST_FILTER_DATE = 11;
    public static final int REQUEST_ORDER_REFRESH = 15;
    TitleView titleView;
    RelativeLayout rlTab1;
    RelativeLayout rlTab2;
    ListView lvContent;

    /**
     * Holds the first page's entity, and later pages are appended to its Value list; null means
     * the next reply starts a new list.
     */
    private SalesDispatchBillInfoListEntity orderList;
    private SalesDispatchBillInfoListAdapter orderListAdapter;
    /**
     * True while a page request for the current queryId is in flight; it blocks both scroll
     * loading and direct calls to getListData.
     */
    private boolean requesting;
    /**
     * Generation counter captured by each request; onActivityResult increments it, so callbacks
     * from an abandoned query see a mismatch and change nothing.
     */
    private int queryId;
    private PageInfo pageInfo = new PageInfo();
    /**
     * Cleared when a page comes back empty or a request fails, which stops scroll-triggered
     * loading until the next reset.
     */
    private boolean morePage = true;
    private String mainUrl;
    /**
     * Filter values last returned by the filter screen; they are passed back to it so it opens
     * pre-filled.
     */
    private int startTime;
    private int endTime;
    private String keyword;

    /**
     * Decides whether the title bar's add icon opens the create screen or only shows a dialog.
     */
    private boolean SALESDISPATCHBILL_ADD_PERMISSION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_dispatch_bill);
        initPermission();
        initView();
    }

    private void initPermission() {
        // Either account flag grants the permission outright; otherwise the stored preference
        // decides.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            SALESDISPATCHBILL_ADD_PERMISSION = true;
        } else {
            SALESDISPATCHBILL_ADD_PERMISSION = PreferencesUtil.getBoolean("salesdispatchbill_add_permission");
        }
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        rlTab1 = (RelativeLayout) findViewById(R.id.rlTab1);
        rlTab2 = (RelativeLayout) findViewById(R.id.rlTab2);
        rlTab1.setOnClickListener(this);
        rlTab2.setOnClickListener(this);
        lvContent = (ListView) findViewById(R.id.lvContent);
        // The same account flag picks the base URL that every request from this screen posts to.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The filter screen receives the current values and reports new ones through
        // onActivityResult with REQUEST_FILTER_DATE.
        titleView.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, FilterOrderActivity.class);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("keyword", keyword);
                startActivityForResult(intent, REQUEST_FILTER_DATE);
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SALESDISPATCHBILL_ADD_PERMISSION) {
                    Intent intent = new Intent(mActivity, CreateSalesDispatchBillActivity.class);
                    // A RESULT_OK from the create screen reloads the list, so the new bill
                    // appears.
                    intent.putExtra("intent_show_type", 1);
                    startActivityForResult(intent, REQUEST_ORDER_REFRESH);
                } else {
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_new_sales_dispatch_bill_permission));
                }
            }
        });

        // These sort settings go out with every page request inside the serialized PageInfo.
        pageInfo.SortedColumn = "BillDate";
        pageInfo.SortOrder = 2;

        setCheckedItem(0);
        getListData(0, 0, null, mainUrl);
    }

    /**
     * The parameters shadow the fields of the same names, so the scroll listener created on the
     * first reply keeps using the filter of the call that started the query.
     */
    public void getListData(final int startTime, final int endTime, final String keyword, final String url) {
        // Only one request per query runs at a time; a call made while one is in flight is
        // dropped, not queued.
        if (requesting) return;
        requesting = true;
        final int callQueryId = queryId;
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesDispatchBillInfoList");
        // The index is incremented before serializing, so the request carries the new value. After
        // onActivityResult sets it to -1, the first request of a new query asks for page 0.
        pageInfo.PageIndex++;
        params.put("PageInfo", JSON.toJSONString(pageInfo));
        if (StringUtil.isEmpty(keyword)) params.put("Body", "");
        else {
            // quotes are doubled so the keyword stays inside the LIKE literals
            String escaped = keyword.replace("'", "''");
            // The keyword is matched as a substring against nine columns joined with OR; for
            // example, the keyword ab'c becomes the literal '%ab''c%' in each clause.
            params.put("Body", "(ExTraderName LIKE '%" + escaped + "%' OR Mnemonic LIKE '%" + escaped + "%'" +
                    " OR ExEmployeeName like '%" + escaped + "%'" + " OR ExCreateUserName LIKE '%" + escaped +
                    "%' OR Code LIKE '%" + escaped + "%' OR ExWarehouseName LIKE '%" + escaped + "%' OR ExDispatcher LIKE '%" + escaped +
                    "%' OR ExChecker LIKE '%" + escaped + "%' OR SalesOutCode LIKE '%" + escaped + "%')");
        }

        // A date range is sent only when both values are non-zero: startTime 100 and endTime 200
        // give Param "[100,200]", while a single zero sends an empty Param.
        if (startTime != 0 && endTime != 0) {
            params.put("Param", "[" + startTime + "," + endTime + "]");
        } else {
            params.put("Param", "");
        }
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, SalesDispatchBillInfoListEntity.class, new RequestListener<SalesDispatchBillInfoListEntity>() {
            @Override
            public void onSuccess(SalesDispatchBillInfoListEntity entity) {
                super.onSuccess(entity);
                // Replies for an older query are ignored so they cannot land in the new list.
                if (callQueryId != queryId) return;
                // The first reply becomes the backing list even when HasError is set. Only a clean
                // reply gets an adapter and the scroll listener, so an error reply just shows a
                // toast and no further pages load by scrolling.
                if (orderList == null) {
                    orderList = entity;
                    if (!orderList.HasError) {
                        orderListAdapter = new SalesDispatchBillInfoListAdapter(mActivity, orderList);
                        lvContent.setAdapter(orderListAdapter);
                        lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                switch (scrollState) {
                                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                        // The bottom is reached when the last visible position is
                                        // the final item; with 20 rows, that is position 19.
                                        boolean isBottom = absListView.getLastVisiblePosition()
                                                == absListView.getCount() - 1;
                                        if (isBottom) {
                                            if (!requesting && morePage && orderList != null) {
                                                getListData(startTime, endTime, keyword, mainUrl);
                                            }
                                        }
                                        break;
                                }
                            }

                            @Override
                            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            }
                        });
                    } else {
                        ToastUtil.showToastShort(getString(R.string.network_exception));
                    }
                } else {
                    // A null or empty page marks the end of the data. A non-empty page is
                    // appended, and the adapter refilters so the current tab's filter also covers
                    // the new rows.
                    if (entity != null && entity.Value.size() > 0) {
                        orderList.Value.addAll(entity.Value);
                        orderListAdapter.filterData();
                        orderListAdapter.notifyDataSetChanged();
                    } else {
                        morePage = false;
                    }
                }
            }

            @Override
            public void onFinish(boolean isOk) {
                super.onFinish(isOk);
                // Only the current generation clears the flag; for an older one, onActivityResult
                // already cleared it and a newer request may now own it.
                if (callQueryId == queryId) requesting = false;
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, Throwable error) {
                super.onFailure(statusCode, errorMessage, error);
                if (callQueryId != queryId) return;
                // Undoing the increment makes a later request ask for the same page again, but
                // morePage stays false until the list is reset.
                morePage = false;
                pageInfo.PageIndex--;
            }

            @Override
            public void onError(int errorId, String errorMessage) {
                super.onError(errorId, errorMessage);
                if (callQueryId != queryId) return;
                morePage = false;
                pageInfo.PageIndex--;
            }
        });
    }

    /**
     * Clears both tabs, then selects the one at the given position; any other position leaves
     * neither selected.
     */
    public void setCheckedItem(int position) {
        rlTab1.setSelected(false);
        rlTab2.setSelected(false);
        switch (position) {
            case 0:
                rlTab1.setSelected(true);
                break;
            case 1:
                rlTab2.setSelected(true);
                break;
        }
    }

    private void onTab1Click() {
        setCheckedItem(0);
        // Before the first clean reply the adapter is null, so a tab click only changes the
        // highlight.
        if (orderListAdapter != null) {
            orderListAdapter.setFilterIndex(0);
        }
    }

    private void onTab2Click() {
        setCheckedItem(1);
        if (orderListAdapter != null) {
            orderListAdapter.setFilterIndex(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == REQUEST_ORDER_DETAIL || requestCode == REQUEST_FILTER_DATE || requestCode == REQUEST_ORDER_REFRESH)) {
            // The reset must come before getListData: with requesting still true the new call
            // would be dropped, and with orderList still set the reply would be appended to the
            // old list.
            orderList = null;
            pageInfo.PageIndex = -1;
            morePage = true;
            requesting = false;
            queryId++;
            if (requestCode == REQUEST_FILTER_DATE) {
                setCheckedItem(0);
                startTime = data.getIntExtra("startTime", 0);
                endTime = data.getIntExtra("endTime", 0);
                keyword = data.getStringExtra("keyword");
                // A null keyword becomes empty, which getListData treats as no keyword filter.
                if (keyword == null) keyword = "";
                getListData(startTime, endTime, keyword, mainUrl);
                LogUtil.e("startTime：", String.valueOf(startTime));
                LogUtil.e("startTime：", String.valueOf(endTime));
            } else {
                setCheckedItem(0);
                // Other results reload with no date or keyword filter, although the stored filter
                // fields keep their values for the next visit to the filter screen.
                getListData(0, 0, null, mainUrl);
            }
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
        }
    }
}
