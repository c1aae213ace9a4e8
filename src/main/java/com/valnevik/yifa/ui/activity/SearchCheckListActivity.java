/*
 * Searches stock-check bills by date range, warehouse, agent, batch and code, and shows the
 * matches in a list that loads further pages as the user scrolls to its end. The filter widgets
 * are wired in init; a search button, the keyboard Done or Enter key, or a new date starts
 * searchAgain, which resets paging and calls getData. getData turns the filters into a condition
 * string and a date pair, posts them with the page number, and its callback either builds the
 * adapter from the first page or appends later pages. The fields pageInfo, checkList, morePage,
 * requesting and searchGeneration are shared across these calls, and the generation number makes
 * replies to an older search be ignored.
 */
package com.valnevik.yifa.ui.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleAnimationListener;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.CheckListEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.ui.adapter.CheckListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;
import com.valnevik.yifa.vo.PageInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SearchCheckListActivity extends BaseActivity implements View.OnClickListener {

    TitleView titleView;
    ListView lvContent;
    LinearLayout llSearchView;
    CustomEditItem ciStart;
    CustomEditItem ciEnd;
    CustomEditItem ciRepository;
    CustomEditItem ciAgent;
    CustomEditItem ciBatch;
    CustomEditItem ciCode;
    TextView tvSearch;
    /**
     * Rows of the current search; null until its first page arrives, which is how the callback
     * tells a first page from a later one.
     */
    private CheckListEntity checkList;
    /**
     * Server root for every request, fixed once in onCreate from the current account setting.
     */
    private String mainUrl;
    /**
     * Page cursor sent with every request; searchAgain sets it to -1 so the first request, which
     * increments it, asks for page 0.
     */
    private PageInfo pageInfo = new PageInfo();
    /**
     * Filters chosen in the wheel dialogs; null means that condition is left out of the query.
     */
    private AgentListEntity.ValueEntity currentAgent;
    private RepositoryListEntity.ValueEntity currentRepository;
    private CheckListAdapter checklistAdapter;
    /**
     * Cleared when a later page comes back empty or a request fails, which stops scroll paging
     * until the next search.
     */
    private boolean morePage = true;//用来判断是否还有更多数据
    /**
     * Guards getData so only one page request runs at a time.
     */
    private boolean requesting;
    /**
     * Raised by each searchAgain; each request captures it and its callbacks act only if it still
     * matches.
     */
    private int searchGeneration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_checklist);

        // Choose the server for the account type once, before the views are wired, since getData
        // always uses mainUrl.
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
        llSearchView = (LinearLayout) findViewById(R.id.llSearchView);
        ciStart = (CustomEditItem) findViewById(R.id.ciStart);
        ciEnd = (CustomEditItem) findViewById(R.id.ciEnd);
        ciRepository = (CustomEditItem) findViewById(R.id.ciRepository);
        ciAgent = (CustomEditItem) findViewById(R.id.ciAgent);
        ciBatch = (CustomEditItem) findViewById(R.id.ciBatch);
        ciCode = (CustomEditItem) findViewById(R.id.ciCode);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        tvSearch.setOnClickListener(this);
        init();
    }

    private void init() {
        // Shared by the batch and code fields so the Done key runs a search; returning false
        // leaves the action unconsumed.
        TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSearch();
                }
                return false;
            }
        };
        ciCode.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ciCode.setOnEditTextActionListener(mOnEditorActionListener);
        ciBatch.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ciBatch.setOnEditTextActionListener(mOnEditorActionListener);
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fades the search panel back in only when it is hidden; it becomes visible only
                // at the end of the animation.
                if (llSearchView.getVisibility() != View.VISIBLE) {
                    final Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
                    anim.setAnimationListener(new SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            llSearchView.setVisibility(View.VISIBLE);
                        }
                    });
                    llSearchView.startAnimation(anim);
                }
            }
        });
        // Default range is today: start at 00:00:00 and end at 23:59:59, both held as Unix seconds
        // in startDate and endDate.
        Calendar c = Calendar.getInstance(Locale.CHINA);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.set(year, month, day, 0, 0, 0);
        // Calendar.set leaves the millisecond field as it was, so dividing by 1000 also drops
        // those leftover milliseconds from the stored seconds.
        startDate = c.getTimeInMillis() / 1000;
        ciStart.getEditText().setText(DateUtil.getFormatDate(c.getTimeInMillis()));
        // The date text is not typed; taps on the item open a date picker instead.
        ciStart.getEditText().setEnabled(false);
        ciStart.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                // Opens the picker on the stored start date, or on today if none is stored.
                if (startDate != 0) {
                    c.setTimeInMillis(startDate * 1000);
                }
                DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance(Locale.CHINA);
                        // A new start date is pinned to midnight and at once restarts the search
                        // from page 0.
                        c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        ciStart.getEditText().setText(DateUtil.getFormatDate(c.getTimeInMillis()));
                        startDate = c.getTimeInMillis() / 1000;
                        searchAgain();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        // Reuses the calendar still set to today, now at the last second of the day, so the range
        // covers the whole day.
        c.set(year, month, day, 23, 59, 59);
        endDate = c.getTimeInMillis() / 1000;
        ciEnd.getEditText().setText(DateUtil.getFormatDate(c.getTimeInMillis()));
        ciEnd.getEditText().setEnabled(false);
        ciEnd.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                if (endDate != 0) {
                    c.setTimeInMillis(endDate * 1000);
                }
                DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance(Locale.CHINA);
                        // A new end date is pinned to 23:59:59 so rows from that whole day fall
                        // inside the range.
                        c.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                        ciEnd.getEditText().setText(DateUtil.getFormatDate(c.getTimeInMillis()));
                        endDate = c.getTimeInMillis() / 1000;
                        searchAgain();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        ciAgent.getEditText().setEnabled(false);
        ciAgent.setOnItemClickListener(new View.OnClickListener() {
            // Last wheel position reported by the dialog, read when OK is pressed.
            private int mPosition;

            @Override
            public void onClick(View view) {
                // Builds the wheel from the stored agent list and starts it on the agent already
                // chosen, matched by Id; without a list only a toast is shown.
                if (DataSaver.getAgentListData() != null) {
                    final WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                    List<String> wheelData = new ArrayList<>();
                    for (AgentListEntity.ValueEntity item : DataSaver.getAgentListData().Value) {
                        wheelData.add(item.Name);
                        if (currentAgent != null && item.Id == currentAgent.Id) {
                            dialog.setIndex(DataSaver.getAgentListData().Value.indexOf(item));
                        }
                    }
                    dialog.setWheelData(wheelData);
                    dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                        @Override
                        public void onItemSelected(int position, Object o) {
                            mPosition = position;
                        }
                    });
                    dialog.setOkBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Choosing an agent only updates the filter and its label; the search
                            // runs later from the button or a key.
                            currentAgent = DataSaver.getAgentListData().Value.get(mPosition);
                            ciAgent.getEditText().setText(currentAgent.Name);
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_agent));
                    dialog.show();
                } else {
                    ToastUtil.showToastShort(getString(R.string.no_access_to_the_operator_information));
                }
            }
        });
        ciRepository.getEditText().setEnabled(false);
        ciRepository.setOnItemClickListener(new View.OnClickListener() {
            // Held in a field so the OK handler reads the same list the wheel was built from.
            private RepositoryListEntity repositoryList;
            private int mPosition;

            @Override
            public void onClick(View view) {
                repositoryList = DataSaver.getRepositoryList();
                // With no stored warehouse list, or an empty one, the tap does nothing.
                if (repositoryList != null && repositoryList.Value != null && repositoryList.Value.size() > 0) {
                    final WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                    List<String> wheelData = new ArrayList<>();
                    for (RepositoryListEntity.ValueEntity item : repositoryList.Value) {
                        wheelData.add(item.Name);
                        if (currentRepository != null && item.Id == currentRepository.Id) {
                            dialog.setIndex(repositoryList.Value.indexOf(item));
                        }
                    }
                    dialog.setWheelData(wheelData);
                    dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                        @Override
                        public void onItemSelected(int position, Object o) {
                            mPosition = position;
                        }
                    });
                    dialog.setOkBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As with agents, picking a warehouse sets the filter without starting
                            // a search.
                            currentRepository = repositoryList.Value.get(mPosition);
                            ciRepository.getEditText().setText(currentRepository.Name);
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
                    dialog.show();
                }
            }
        });

    }

    /**
     * Hides the search panel (INVISIBLE, so its space stays laid out) while the new search starts
     * at once and the keyboard is closed.
     */
    private void doSearch() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                llSearchView.setVisibility(View.INVISIBLE);
            }
        });
        llSearchView.startAnimation(anim);
        searchAgain();

        hideInputMethod();
    }

    /**
     * Starts the search again from its first page with the current filters, dropping the old
     * results and any page request still running.
     */
    private void searchAgain() {
        // Set to -1 because getData increments before sending, so the first request asks for page
        // 0.
        pageInfo.PageIndex = -1;
        checkList = null;
        morePage = true;
        searchGeneration++;
        // Cleared so the new request is not blocked by one still running for the old search; that
        // one's callbacks are ignored by the generation check.
        requesting = false;
        // Removes the old rows at once; a new adapter is set only when a non-empty first page
        // arrives.
        lvContent.setAdapter(null);
        getData(mainUrl);
    }

    public void hideInputMethod() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Range bounds in Unix seconds, read by getData and updated by the date pickers.
     */
    long startDate;
    long endDate;

    private void getData(String url) {
        // A second call while a page is loading is dropped, so the scroll listener cannot request
        // the same page twice.
        if (requesting) {
            return;
        }
        requesting = true;
        // Captured so the callbacks can tell whether searchAgain ran while this request was in
        // flight.
        final int generation = searchGeneration;
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockCheckBillInfoList");
        pageInfo.PageIndex++;
        params.put("PageInfo", JSON.toJSONString(pageInfo));

        // Conditions are joined with " and "; for example warehouse 3, batch A1, code X and agent
        // 7 give "WareHouseId = 3 and Batch = 'A1' and Code like '%X%' and EmployeeId = 7".
        StringBuilder sb = new StringBuilder();
        if (currentRepository != null) {
            sb.append("WareHouseId = ").append(currentRepository.Id);
        }
        String batch = ciBatch.getEditText().getText().toString();
        if (!StringUtil.isEmpty(batch)) {
            if (sb.toString().length() > 0) {
                sb.append(" and ");
            }
            // 单引号转义，避免用户输入破坏查询条件
            sb.append("Batch = ").append("'").append(batch.replace("'", "''")).append("'");
        }
        String code = ciCode.getEditText().getText().toString();
        if (!StringUtil.isEmpty(code)) {
            if (sb.toString().length() > 0) {
                sb.append(" and ");
            }
            // Code is matched anywhere inside the value; its single quotes are doubled the same
            // way, so O'K becomes '%O''K%'.
            sb.append("Code like ").append("'%").append(code.replace("'", "''")).append("%'");
        }

        if (currentAgent != null) {
            if (sb.toString().length() > 0) {
                sb.append(" and ");
            }
            sb.append("EmployeeId = ").append(currentAgent.Id);
        }
        LogUtils.e(sb.toString());
        params.put("Body", sb.toString());
        // Sent as a two-item array of seconds, for example "[1700000000,1700086399]", cast to int.
        params.put("Param", "[" + (int) startDate + "," + (int) endDate + "]");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, CheckListEntity.class, new RequestListener<CheckListEntity>() {
            @Override
            public void onSuccess(CheckListEntity entity) {
                super.onSuccess(entity);
                // A reply for an older search must not touch the new search's list or page state.
                if (generation != searchGeneration) {
                    return;
                }
                if (checkList == null) {
                    // On the first page an error reply only shows a toast; checkList stays null
                    // and no scroll listener is attached.
                    if (!entity.HasError) {
                        checkList = entity;
                        if (checkList.Value == null || checkList.Value.size() == 0) {
                            ToastUtil.showToastShort(getString(R.string.nothing_result));
                        } else {
                            // The adapter is given checkList itself, so later pages appended to
                            // checkList.Value show after notifyDataSetChanged.
                            checklistAdapter = new CheckListAdapter(mActivity, checkList);
                            lvContent.setAdapter(checklistAdapter);
                            lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    switch (scrollState) {
                                        case SCROLL_STATE_IDLE:
                                            // True when the last row is visible, for example
                                            // position 19 of 20 rows; only then, with no request
                                            // running and more pages expected, is the next page
                                            // fetched.
                                            boolean isBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                                            if (isBottom && !requesting && morePage && checkList != null) {
                                                getData(mainUrl);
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
                        ToastUtil.showToastShort(getString(R.string.network_exception));
                    }
                } else {
                    // A later page that comes back empty or null marks the end of the results.
                    if (entity != null && entity.Value != null && entity.Value.size() > 0) {
                        checkList.Value.addAll(entity.Value);
                        checklistAdapter.notifyDataSetChanged();
                    } else {
                        morePage = false;
                    }
                }

            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Only the current search's request may clear the flag; an older one finishing
                // must not unblock a newer request still running.
                if (generation == searchGeneration) {
                    requesting = false;
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                if (generation == searchGeneration) {
                    // Steps the page back so the index again names the last page received, and
                    // stops further scroll paging for this search.
                    morePage = false;
                    pageInfo.PageIndex--;
                }

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (generation == searchGeneration) {
                    morePage = false;
                    pageInfo.PageIndex--;
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSearch:
                doSearch();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter is caught as it comes up anywhere in the screen and runs the search; the key-down
        // event still goes to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.ACTION_UP == event.getAction()) {
            doSearch();
            return true;//表示对该事件进行消费，不会再传播开来
        }
        return super.dispatchKeyEvent(event);//不属于我们监听的事件，交给父类处理
    }
}
