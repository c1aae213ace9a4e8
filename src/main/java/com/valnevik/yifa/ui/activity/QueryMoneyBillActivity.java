/*
 * Shows a paged list of money bills fetched from the server's FetchList endpoint, and loads one
 * more page each time the list comes to rest on its last row. getListData builds each request from
 * the shared pageInfo and the filter values. Its callback either installs the adapter and scroll
 * listener (for the first page) or appends the rows (for later pages). requesting drops new loads
 * while one is in flight. requestGeneration lets onActivityResult restart paging and ignore
 * replies to requests sent before the restart. The title bar opens a customer chooser, gated by a
 * permission flag, and a filter screen; an OK result from either restarts the list, while the two
 * tabs only change the adapter's filter index.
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
import com.valnevik.yifa.net.custom.entity.MoneyBillInfoListEntity;
import com.valnevik.yifa.ui.adapter.MoneyBillAdapter;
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

public class QueryMoneyBillActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the filter screen and the customer chooser; onActivityResult tells the two
     * results apart by these values, and both restart paging.
     */
    private static final int REQUEST_FILTER_DATE = 0xb;
    public static final int REQUEST_ORDER_REFRESH = 0xa;

    /**
     * Read once in onCreate and checked each time the add icon is tapped, so a change to the
     * stored preference takes effect only when the activity is created again.
     */
    private boolean MONEYBILL_ADD_PERMISSION;

    private MoneyBillAdapter orderListAdapter;
    private MoneyBillInfoListEntity orderList;
    /**
     * Serialized whole into every request, so the sort settings made in initView travel with each
     * page. PageIndex is raised before each send, lowered again on failure or error, and set to -1
     * on a restart.
     */
    private PageInfo pageInfo = new PageInfo();
    /**
     * Cleared when a page comes back empty or a request fails; while false, scrolling to the
     * bottom loads nothing until onActivityResult restarts the list.
     */
    private boolean morePage = true;
    /**
     * Set while a request is in flight and cleared in onFinish or by a reset in onActivityResult.
     * Calls to getListData made meanwhile are dropped, not queued.
     */
    private boolean requesting = false;
    /**
     * Raised by each reset; replies to requests sent before the reset are ignored.
     */
    private int requestGeneration = 0;
    /**
     * Filter values last returned by the filter screen; they are sent back to that screen so it
     * opens with the current choice. A value of 0 in either time field means no date range.
     */
    private int startTime;
    private int endTime;
    private String keyword;

    ListView lvContent;
    TitleView titleView;
    RelativeLayout rlTab1;
    RelativeLayout rlTab2;
    private String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_gathering_order);

        //初始化界面
        if (DataSaver.getCurrentAccount()) {
            // mainUrl is chosen here, before initView, because initView ends by requesting the
            // first page from it.
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initPermission();
        initView();
    }

    private void initPermission() {
        // Either account flag grants the add permission outright; otherwise the stored preference
        // decides.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            MONEYBILL_ADD_PERMISSION = true;
        } else {
            MONEYBILL_ADD_PERMISSION = PreferencesUtil.getBoolean("moneybill_add_permission");
        }
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        rlTab1 = findViewById(R.id.rlTab1);
        rlTab2 = findViewById(R.id.rlTab2);

        rlTab1.setOnClickListener(this);
        rlTab2.setOnClickListener(this);

        lvContent = findViewById(R.id.lvContent);
        //标题栏设置
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission the chooser is not opened and a dialog explains why.
                if (MONEYBILL_ADD_PERMISSION) {
                    Intent intent = new Intent(mActivity, ChooseCustomerActivity.class);
                    intent.putExtra("type", 5);
                    startActivityForResult(intent, REQUEST_ORDER_REFRESH);
                } else {
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_new_money_bill_permission));
                }
            }
        });
        titleView.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current filters so the filter screen can show them; its OK result
                // arrives in onActivityResult under REQUEST_FILTER_DATE.
                Intent intent = new Intent(mActivity, FilterOrderActivity.class);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("keyword", keyword);
                startActivityForResult(intent, REQUEST_FILTER_DATE);
            }
        });

        //排序设置
        pageInfo.SortedColumn = "BillDate";
        // Set before the first getListData call so that the first page is already sorted.
        pageInfo.SortOrder = 2;

        //默认选中第一个标签
        setCheckedItem(0);

        // First page, with no date range and no keyword.
        getListData();
    }

    public void getListData() {
        // Loads with no date range (0, 0) and no keyword; used for the first load and after the
        // customer chooser returns.
        getListData(0, 0, mainUrl, null);
    }

    /**
     * Sends one page request unless another is in flight, in which case the call does nothing. The
     * start time, end time and keyword given here are also captured by the scroll listener built
     * on the first reply, so every later page reuses them. That listener always uses mainUrl
     * rather than url.
     */
    public void getListData(final int startTime, final int endTime, final String url, final String keyword) {
        if (!requesting) {
            requesting = true;
            // Remembers which generation this request belongs to; each callback compares it with
            // the current value and stops if a restart has happened since.
            final int generation = requestGeneration;

            RequestParams params = new RequestParams();

            params.put("DataTypeName", "MoneyBillInfoList");

            // After a restart PageIndex is -1, so this makes the first request ask for page 0, the
            // next for page 1, and so on.
            pageInfo.PageIndex++;//当前页数：从零开始计数
            params.put("PageInfo", JSON.toJSONString(pageInfo));//分页信息对象

            // With no keyword the filter only keeps BillTypeId 401 rows.
            if (StringUtil.isEmpty(keyword)) {
                params.put("Body", "BillTypeId = 401");//筛选表达式
            } else {
                // 单引号转义，防止破坏筛选表达式
                String escapedKeyword = keyword.replace("'", "''");
                params.put("Body", "BillTypeId = 401 and (TraderName like '%" + escapedKeyword + "%' or EmployeeName like '%" + escapedKeyword + "%' or Code like '%" + escapedKeyword + "%'  or Amount  like '%" + escapedKeyword + "%' or Remark  like '%" + escapedKeyword + "%')");//筛选表达式
            }

            // The range is sent only when both ends are non-zero; startTime 100 and endTime 200
            // give "[100,200]". If either is 0, an empty Param is sent.
            if (!(startTime == 0 || endTime == 0)) {
                params.put("Param", "[" + startTime + "," + endTime + "]");
            } else {
                params.put("Param", "");
            }
            params.put("Token", AppInfoUtil.getToken());

            Requester.post(url + "/FetchList",
                    params,
                    MoneyBillInfoListEntity.class,
                    new RequestListener<MoneyBillInfoListEntity>() {

                        @Override
                        public void onSuccess(final MoneyBillInfoListEntity entity) {
                            super.onSuccess(entity);
                            // A reply to a request made before the last restart is ignored, so it
                            // can't overwrite or append to the new list.
                            if (generation != requestGeneration) {
                                return;
                            }
                            // orderList is null only before the first reply after creation or a
                            // restart, so this branch handles page one and the else branch handles
                            // every later page.
                            if (orderList == null) {//第一页只处理一次
                                orderList = entity;
                                if (!orderList.HasError) {
                                    orderListAdapter = new MoneyBillAdapter(mActivity, orderList);
                                    lvContent.setAdapter(orderListAdapter);

                                    // The listener is set only when the first page has no error,
                                    // so otherwise scrolling never asks for more pages.
                                    lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {

                                        /**
                                         * 滚动状态改变时调用
                                         */
                                        @Override
                                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                                            switch (scrollState) {
                                                // 当不滚动时
                                                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                                    // 判断是否滚动到底部
                                                    boolean scrollEnd = false;
                                                    // True when the last row is visible; with 20 rows,
                                                    // getCount is 20, and the list is at the bottom when
                                                    // the last visible position is 19.
                                                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                                                        scrollEnd = true;
                                                    }
                                                    if (scrollEnd && !requesting && morePage && orderList != null) {
                                                        // startTime, endTime and keyword here are the
                                                        // parameters of the getListData call that loaded
                                                        // page one, not the fields, so later pages keep that
                                                        // call's filters.
                                                        getListData(startTime, endTime, mainUrl, keyword);
                                                    }
                                                    break;
                                                default:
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
                            } else {
                                // A non-empty page is appended, then the adapter reapplies its
                                // filter before redrawing.
                                if (entity != null && entity.Value.size() > 0) {
                                    orderList.Value.addAll(entity.Value);
                                    orderListAdapter.filterData();
                                    orderListAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty page ends paging; PageIndex is not lowered, so it
                                    // stays on the empty page number.
                                    morePage = false;
                                }
                            }
                        }

                        @Override
                        public void onFinish(boolean isSuccess) {
                            super.onFinish(isSuccess);
                            if (generation != requestGeneration) {
                                return;
                            }
                            // Apart from a reset, the only place the flag is cleared, so further
                            // loads depend on this callback running.
                            requesting = false;
                        }

                        @Override
                        public void onFailure(int errorNo, String strMsg, Throwable t) {
                            super.onFailure(errorNo, strMsg, t);
                            if (generation != requestGeneration) {
                                return;
                            }
                            // The page counter is stepped back so a later request would ask for
                            // the same page again, but morePage stops scroll loads until a
                            // restart.
                            morePage = false;
                            pageInfo.PageIndex--;//没有请求到数据，则翻回上页
                        }

                        @Override
                        public void onError(int errorType, String msg) {
                            super.onError(errorType, msg);
                            if (generation != requestGeneration) {
                                return;
                            }
                            morePage = false;
                            pageInfo.PageIndex--;//没有请求到数据，则翻回上页
                        }
                    });
        }
    }

    /**
     * Before the first page has built an adapter, a tab click only changes which tab is selected.
     */
    private void onTab1Click() {
        setCheckedItem(0);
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
    public void onClick(View view) {
        switch (view.getId()) {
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

    /**
     * Clears both tabs, then selects the one at position; any position other than 0 or 1 leaves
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
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ORDER_REFRESH) {
                // The generation is raised before requesting is cleared and the new load starts,
                // so the new request captures the new value and the old request's onFinish can't
                // clear the new request's flag.
                requestGeneration++;
                requesting = false;
                orderList = null;
                // Set to -1 so the increment in getListData makes the restarted list begin at page
                // 0.
                pageInfo.PageIndex = -1;
                morePage = true;
                setCheckedItem(0);
                // Reloads with no date range and no keyword; the stored filter fields are left as
                // they are.
                getListData();
            } else if (requestCode == REQUEST_FILTER_DATE) {
                requestGeneration++;
                requesting = false;
                orderList = null;
                pageInfo.PageIndex = -1;
                morePage = true;
                setCheckedItem(0);
                // Missing time extras default to 0, which means no date range.
                startTime = data.getIntExtra("startTime", 0);
                endTime = data.getIntExtra("endTime", 0);
                keyword = data.getStringExtra("keyword");
                // A null keyword is stored as empty, so the filter screen is later passed an empty
                // string, not null.
                if (keyword == null) {
                    keyword = "";
                }
                getListData(startTime, endTime, mainUrl, keyword);
                LogUtil.e("startTime：", String.valueOf(startTime));
                LogUtil.e("startTime：", String.valueOf(endTime));
            }
        }
    }
}
