/*
 * Shows a paged, server-loaded list of stock-in or stock-out bills, chosen by an intent extra,
 * with two tabs, a date-and-keyword filter and a button that opens the add screen. onCreate picks
 * the base URL and initView wires the views and asks for the first page. getListData posts to
 * FetchList: the first reply builds the adapter, and later replies are appended when the list
 * comes to rest at its last row. onActivityResult resets the paging state and starts over after a
 * bill is added or a filter is chosen. requestGeneration, requesting, orderList, pageInfo and
 * morePage are shared by these steps, and callbacks from a request started before the latest reset
 * are dropped.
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
import com.valnevik.yifa.net.custom.entity.OtherInsListEntity;
import com.valnevik.yifa.ui.adapter.OtherInstorageAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

/**
 * 其他入库单/其他出库单列表
 */
public class QueryOtherInsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the add screen; a RESULT_OK under it clears the list and reloads from the
     * first page.
     */
    public static final int REQUEST_ORDER_REFRESH = 10;
    private static final int REQUEST_FILTER_DATE = 11;
    public static final String INTENT_CONTENT_TYPE = "contentType";

    /**
     * These values are sent as BillTypeId in the query body and are also handed to the adapter and
     * the add screen.
     */
    public static final int TYPE_STOCK_IN = 303;// 其他入库单
    public static final int TYPE_STOCK_OUT = 304;// 其他出库单

    TitleView titleView;
    RelativeLayout rlTab1, rlTab2;
    ListView lvContent;
    private OtherInsListEntity orderList;
    private OtherInstorageAdapter orderListAdapter;
    private PageInfo pageInfo = new PageInfo();
    /**
     * True while a page request is in flight; getListData does nothing while it is set, so a
     * scroll event cannot start a second request for the same page.
     */
    private boolean requesting;
    /**
     * Bumped on each reset; each request remembers the value it started under, and its callbacks
     * do nothing once the two differ, so a slow reply for old filters cannot touch the new list.
     */
    private int requestGeneration;
    /**
     * Cleared by an empty page, a failure or an error; scrolling to the end loads more only while
     * this is true.
     */
    private boolean morePage = true;
    private String keyword, mainUrl;
    /**
     * Date range from the filter screen; 0 in either one means no range is sent.
     */
    private int startTime, endTime;
    private int stockType = TYPE_STOCK_IN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_other_ins);
        // The boolean picks the experience server when true and the base server when false, and
        // every list request in this activity goes to the chosen URL.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        rlTab1 = (RelativeLayout) findViewById(R.id.rlTab1);
        rlTab2 = (RelativeLayout) findViewById(R.id.rlTab2);
        rlTab1.setOnClickListener(this);
        rlTab2.setOnClickListener(this);
        lvContent = (ListView) findViewById(R.id.lvContent);

        // The extra defaults to TYPE_STOCK_IN; any other value gets the stock-out title but is
        // still sent unchanged as BillTypeId.
        stockType = getIntent().getIntExtra(INTENT_CONTENT_TYPE, TYPE_STOCK_IN);

        if (stockType == TYPE_STOCK_IN) {
            titleView.setTitle(getString(R.string.oherins_detail_activity));
        } else {
            titleView.setTitle(getString(R.string.otherout_detail_activity));
        }
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the detail screen with show type 1 for the current bill type; its
                // RESULT_OK triggers a full reload in onActivityResult.
                Intent intent = new Intent(mActivity, OtherInsDetailActivity.class);
                intent.putExtra("intent_show_type", 1);
                intent.putExtra("intent_content_type", stockType);
                startActivityForResult(intent, REQUEST_ORDER_REFRESH);
            }
        });
        titleView.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current filter so the filter screen can show it; the result comes
                // back under REQUEST_FILTER_DATE.
                Intent intent = new Intent(mActivity, FilterOrderActivity.class);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("keyword", keyword);
                startActivityForResult(intent, REQUEST_FILTER_DATE);
            }
        });
        // Sort by BillDate with SortOrder 2; both fields travel in every page request inside the
        // serialized PageInfo.
        pageInfo.SortedColumn = "BillDate";
        pageInfo.SortOrder = 2;
        setCheckedItem(0);
        getListData();
    }

    /**
     * 获取列表数据
     */
    public void getListData() {
        // Loads with no date range and no keyword, so only BillTypeId restricts the query.
        getListData(0, 0, mainUrl, null);
    }

    /**
     * 获取列表数据
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param url       请求入口地址
     * @param keyword   关键字
     */
    public void getListData(final int startTime, final int endTime, String url, final String keyword) {
        // A call made while a request is pending is dropped rather than queued.
        if (!requesting) {
            requesting = true;
            final int generation = requestGeneration;
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "StockInOutBillInfoList");
            // The index is raised before serializing, so each request asks for the next page;
            // after a reset to -1 the first request asks for page 0, and a failure or error lowers
            // it back.
            pageInfo.PageIndex++;
            params.put("PageInfo", JSON.toJSONString(pageInfo));
            if (StringUtil.isEmpty(keyword)) {
                params.put("Body", "BillTypeId=" + stockType);
            } else {
                // 转义单引号，防止条件语句被注入
                String safeKeyword = keyword.replace("'", "''");
                // With stock-in type and keyword ab, the body becomes BillTypeId = 303 and
                // (WarehouseName like '%ab%' or EmployeeName like '%ab%' or Code like '%ab%'); a
                // keyword O'K is sent as O''K.
                params.put("Body", "BillTypeId = " + stockType + " and " +
                        "(WarehouseName like '%" + safeKeyword + "%' or EmployeeName like '%" + safeKeyword + "%' or Code like '%" + safeKeyword + "%')");
            }
            // The range is sent only when both ends are nonzero, so start 100 and end 200 gives
            // [100,200], while a single set end sends an empty Param.
            if (startTime != 0 && endTime != 0) {
                params.put("Param", "[" + startTime + "," + endTime + "]");
            } else {
                params.put("Param", "");
            }
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/FetchList", params, OtherInsListEntity.class, new RequestListener<OtherInsListEntity>() {
                @Override
                public void onSuccess(OtherInsListEntity data) {
                    super.onSuccess(data);
                    // A reply from before the latest reset is ignored, and its onFinish also
                    // leaves requesting alone.
                    if (generation != requestGeneration) {
                        return;
                    }
                    // orderList is null only before the first reply of the current generation, so
                    // that reply becomes the list itself and later replies are appended to it.
                    if (orderList == null) {
                        orderList = data;
                        // For an error reply only a toast is shown; no adapter or scroll listener
                        // is installed for it.
                        if (orderList.HasError) {
                            ToastUtil.showToastShort(getString(R.string.network_exception));
                        } else {
                            orderListAdapter = new OtherInstorageAdapter(mActivity, orderList, stockType);
                            lvContent.setAdapter(orderListAdapter);
                            // The listener keeps the startTime, endTime and keyword of the call
                            // that installed it, so later pages use the same filter as page 0
                            // until a reset installs a new listener.
                            lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    switch (scrollState) {
                                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                            // The list counts as at its end when scrolling has
                                            // stopped with the last row visible; with 20 rows,
                                            // that means last visible position 19.
                                            boolean isBottom = view.getLastVisiblePosition() == view.getCount() - 1 ? true : false;
                                            if (isBottom && !requesting && morePage && orderList != null) {
                                                getListData(startTime, endTime, mainUrl, keyword);
                                            }
                                            break;
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                }
                            });
                        }
                    } else {
                        // An empty page ends paging without lowering PageIndex.
                        if (data != null && data.Value.size() > 0) {
                            orderList.Value.addAll(data.Value);
                            // Appended rows go through the adapter's filterData before the list is
                            // redrawn.
                            orderListAdapter.filterData();
                            orderListAdapter.notifyDataSetChanged();
                        } else {
                            morePage = false;
                        }
                    }
                }

                @Override
                public void onFinish(boolean success) {
                    super.onFinish(success);
                    // After a reset, onActivityResult has already cleared requesting and the new
                    // request may have set it again, so a stale onFinish must not clear that flag.
                    if (generation == requestGeneration) {
                        requesting = false;
                    }
                }

                @Override
                public void onFailure(int code, String msg, Throwable throwable) {
                    super.onFailure(code, msg, throwable);
                    if (generation != requestGeneration) {
                        return;
                    }
                    // Both failure paths stop paging and undo the index raise, so the index again
                    // names the last page that loaded; only a reset turns loading back on.
                    morePage = false;
                    pageInfo.PageIndex--;
                }

                @Override
                public void onError(int code, String msg) {
                    super.onError(code, msg);
                    if (generation != requestGeneration) {
                        return;
                    }
                    morePage = false;
                    pageInfo.PageIndex--;
                }
            });
        }
    }


    /**
     * 设置选中对象
     *
     * @param checkItem 对应 0,1
     */
    public void setCheckedItem(int checkItem) {
        // Both tabs are cleared first so at most one is selected; an index other than 0 or 1
        // leaves neither selected.
        rlTab1.setSelected(false);
        rlTab2.setSelected(false);
        switch (checkItem) {
            case 0:
                rlTab1.setSelected(true);
                break;
            case 1:
                rlTab2.setSelected(true);
                break;
            default:
                break;
        }
    }

    private void onTab1Click() {
        setCheckedItem(0);
        // The adapter exists only after a first page without error; before that, only the tab
        // highlight changes.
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
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ORDER_REFRESH) { //新增订单，进行刷新
                // The generation bump must come before the new request so the old request's
                // callbacks are ignored, and requesting is cleared so getListData is not blocked
                // by that old request.
                requestGeneration++;
                requesting = false;
                orderList = null;
                // Set to -1 so the increment in getListData asks for page 0.
                pageInfo.PageIndex = -1;
                morePage = true;
                setCheckedItem(0);
                // This reload sends no date range or keyword, though the fields keep the last
                // filter and the filter screen is offered it again.
                getListData();
            } else if (requestCode == REQUEST_FILTER_DATE) {
                requestGeneration++;
                requesting = false;
                orderList = null;
                pageInfo.PageIndex = -1;
                morePage = true;
                setCheckedItem(0);
                // A missing extra gives 0, which getListData treats as no range.
                startTime = data.getIntExtra("startTime", 0);
                endTime = data.getIntExtra("endTime", 0);
                keyword = data.getStringExtra("keyword");
                // A null keyword becomes empty, which getListData treats as no keyword filter.
                if (keyword == null) {
                    keyword = "";
                }
                getListData(startTime, endTime, mainUrl, keyword);
                LogUtil.e("startTime：", String.valueOf(startTime));
                LogUtil.e("startTime：", String.valueOf(endTime));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two tab layouts register this activity as their click listener.
        switch (v.getId()) {
            case R.id.rlTab1:
                onTab1Click();
                break;
            case R.id.rlTab2:
                onTab2Click();
                break;
            default:
                break;
        }
    }
}
