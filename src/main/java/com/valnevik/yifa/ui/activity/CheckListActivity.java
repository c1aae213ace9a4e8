/*
 * Shows a paged list of stock check bills fetched from the server, and loads the next page when
 * the list comes to rest on its last row. getData posts a FetchList request carrying the shared
 * pageInfo. The requesting flag and the requestSeq counter let just one request count at a time,
 * and callbacks from superseded requests are ignored. The first response builds the adapter and
 * scroll listener; later responses append rows or mark that no pages remain. An OK result from the
 * create-bill screen resets paging and reloads from the first page.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CheckListEntity;
import com.valnevik.yifa.ui.adapter.CheckListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

public class CheckListActivity extends BaseActivity {
    TitleView titleView;
    ListView lvContent;
    private CheckListAdapter checklistAdapter;
    private CheckListEntity checkList;
    private PageInfo pageInfo = new PageInfo();
    private String mainUrl;
    private boolean requesting;
    private boolean morePage = true;
    /**
     * Incremented for each request sent; every callback compares its captured seq with the current
     * value so that only the newest request updates the list or the flags.
     */
    private int requestSeq;

    public final static int REQUEST_CREATE_CHECK = 10;    //新建盘点单

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        titleView = (TitleView) findViewById(R.id.titleView);
        lvContent = (ListView) findViewById(R.id.lvContent);
        // Sort column and order are set once here and sent inside PageInfo with every page
        // request.
        pageInfo.SortedColumn = "CreatedTime";
        pageInfo.SortOrder = 2;
        initView();
        // The server root is chosen once per screen: the experience URL when getCurrentAccount is
        // true, otherwise the base URL.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        getData(mainUrl);
    }

    private void initView() {
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SearchCheckListActivity.class);
                startActivity(intent);
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CreateCheckBillActivity.class);
                // The result arrives in onActivityResult under REQUEST_CREATE_CHECK, where a
                // RESULT_OK triggers a full reload.
                startActivityForResult(intent, REQUEST_CREATE_CHECK);
            }
        });
    }

    /**
     * 获取列表数据
     */
    private void getData(String url) {
        // Calls made while a request is pending are dropped, not queued.
        if (!requesting) {
            requesting = true;
            final int seq = ++requestSeq;
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "StockCheckBillInfoList");
            // The index is advanced before sending, so after a reset to -1 the first request sends
            // 0; failure callbacks undo this step so the same page is asked for again.
            pageInfo.PageIndex += 1;
            params.put("PageInfo", JSON.toJSONString(pageInfo));
            params.put("Body", "");
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/FetchList", params, CheckListEntity.class, new RequestListener<CheckListEntity>() {
                @Override
                public void onSuccess(CheckListEntity entity) {
                    super.onSuccess(entity);
                    // A response from an older request, such as one still in flight when a reload
                    // started, is discarded.
                    if (seq != requestSeq) {
                        return;
                    }
                    // A null checkList marks the first page; its entity becomes the list backing
                    // the adapter, and when HasError is set the server's Information text is
                    // toasted, or a generic network message if that is null.
                    if(checkList == null) {
                        checkList = entity;
                        if(!entity.HasError) {
                            checklistAdapter = new CheckListAdapter(mActivity, checkList);
                            lvContent.setAdapter(checklistAdapter);
                            lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    switch (scrollState) {
                                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                            //加载更多功能的代码
                                            boolean isBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                                            // A page is fetched only if no request is pending and
                                            // earlier pages were not empty.
                                            if (isBottom && !requesting && morePage &&checkList!=null ) {
                                                getData(mainUrl);
                                            }
                                            break;
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                }
                            });
                        }else{
                            ToastUtil.showToastShort(entity.Information==null?getString(R.string.network_exception):entity.Information.toString());
                        }
                    }else if(entity!=null&&entity.Value.size()>0){
                        checkList.Value.addAll(entity.Value);
                        checklistAdapter.notifyDataSetChanged();
                    }else{
                        morePage = false;
                    }
                }

                @Override
                public void onFinish(boolean success) {
                    super.onFinish(success);
                    // Only the newest request clears the flag, so a superseded request finishing
                    // cannot reopen loading while a newer one is still pending.
                    if (seq == requestSeq) {
                        requesting = false;
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    if (seq != requestSeq) {
                        return;
                    }
                    // Paging stops and the index is rolled back so a failed page is not skipped.
                    morePage = false;
                    pageInfo.PageIndex -= 1;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    if (seq != requestSeq) {
                        return;
                    }
                    // The error callback applies the same stop and rollback as onFailure.
                    morePage = false;
                    pageInfo.PageIndex -= 1;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_CREATE_CHECK:
                if(resultCode == RESULT_OK) {
                    // Resetting to -1 makes the next request send page 0; requesting is cleared so
                    // the reload goes out even if a page request is pending, and its new seq makes
                    // that older request's callbacks be ignored.
                    pageInfo.PageIndex = -1;
                    checkList = null;
                    morePage = true;
                    requesting = false;
                    getData(mainUrl);
                }
                break;
        }
    }
}
