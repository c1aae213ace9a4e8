/*
 * Creates or edits a stock check bill on the server and keeps the bill returned by the server in
 * checkBillInfo as the one working copy. The pickers, text watchers, save, audit and delete
 * requests all read and change that copy. On start the screen either asks /Create for a new bill
 * (when the intent has no "id" extra, read as 0) or asks /Fetch for an existing one. Item edits
 * made on other screens arrive as a local broadcast: a worker thread recomputes the amount,
 * serializes and gzips the bill, and posts it to autoHandler, so the /SaveLoad auto-save and the
 * list refresh run on the main thread. The item list is published through
 * DataSaver.setCurrentStockItemList and cleared on destroy, and the refresh flag makes the screen
 * report RESULT_OK to its caller.
 */
package com.valnevik.yifa.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.CheckBillDetailEntity;
import com.valnevik.yifa.net.custom.entity.CheckBillItem;
import com.valnevik.yifa.net.custom.entity.CurrentUserEntity;
import com.valnevik.yifa.net.custom.entity.DepartmentListEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.ui.adapter.CheckBillItemRecycleViewAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.JsonUtils;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 开单界面
 */

public class CreateCheckBillActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Made clickable when the bill is no longer in the saved state or has been deleted, so taps
     * landing on this layout are consumed from then on.
     */
    FrameLayout flContentCover;
    ImageView ivOrderDeleted;
    TextView tvAudit;
    TextView tvAntiAudit;
    RecyclerView lvContent;
    TitleView title;
    RelativeLayout rlAddIcons;
    TextView tvTotalPrice;
    TextView tvTotalGoods;
    CustomEditItem ciRepository;
    CustomEditItem ciAgent;
    CustomEditItem ciBatch;
    CustomEditItem ciRemark;
    CustomEditItem ciDepartment;
    /*底部按钮*/
    TextView tvSave;
    TextView tvScan;
    TextView tvManualAdd;
    /**
     * Built lazily by the first createItemView call; later calls reuse it and only swap its items
     * and send change notifications.
     */
    private CheckBillItemRecycleViewAdapter mCheckBillItemRecycleViewAdapter;
    /**
     * Null until a /Create or /Fetch response arrives, which is why every click handler and
     * watcher checks it first. Save, audit and auto-save responses replace it with the server's
     * copy.
     */
    private CheckBillDetailEntity.ValueEntity checkBillInfo;

    /**
     * False until the first successful manual save; it only chooses which toast text the next
     * successful save shows.
     */
    private boolean isSave;
    /**
     * Chosen once in onCreate and passed to every request method, so every request in this screen
     * goes to the same server.
     */
    private String mainUrl;
    /**
     * Created in onCreate, so its messages are handled on the main thread; only messages with what
     * == 1 are acted on, and they carry the operation type, the position and the gzipped bill
     * JSON.
     */
    private Handler autoHandler;
    /**
     * Read from the "id" extra with default 0. Zero makes initView create a new bill; the value is
     * also sent as "Id=<id>" in the Body of both fetch requests.
     */
    private int id;
    /**
     * 是否需要刷新
     */
    private boolean refresh;
    /**
     * Only created when getCheckOrder runs with isRefresh true; the other callbacks check it for
     * null before dismissing.
     */
    private LoadingDialog mLoadingDialog;

    /*广播接收器*/
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Registered in registerAutoSaveReceiver during initView and unregistered in onDestroy, so
     * broadcasts are handled for the whole life of this screen.
     */
    private AutoSaveBroadcastReceiver mReceiver;
    /*查看采购价权限*/
    private boolean VIEW_PURCHASEPRICE_PERMISSION;
    /**
     * Filled from DataSaver in init only when the cached list has at least one entry; it stays
     * null otherwise, and the warehouse picker then does nothing.
     */
    private List<RepositoryListEntity.ValueEntity> repositoryList;
    /**
     * Stays null until the department picker is first tapped; getDepartmentList fills it, and
     * later taps reuse it without another request.
     */
    private List<DepartmentListEntity.ValueEntity> mDepartmentListEntityList;
    /**
     * Set when a rejected auto-save has been retried with a freshly fetched bill. If the retry is
     * rejected too, the error is shown instead of fetching again, so a rejected save is retried at
     * most once. A successful save clears it.
     */
    private boolean autoSaveRefetched;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The account check must come before initView, because initView ends by sending the create
        // or fetch request with mainUrl.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_check_bill);
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initPermission();
        initView();
        // Messages are posted here from autoSaveSendMessage, which runs on a worker thread.
        // Routing them through this handler makes onAutoSave, and the view updates it triggers,
        // run on the main thread.
        autoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    onAutoSave(mainUrl, msg.arg1, msg.arg2, (String) msg.obj);
                }
            }
        };
    }

    @SuppressWarnings("ConstantConditions")
    private void initPermission() {
        // A current account or an administrator can always see purchase prices; any other user
        // gets the stored preference value.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            VIEW_PURCHASEPRICE_PERMISSION = true;
        } else {
            VIEW_PURCHASEPRICE_PERMISSION = PreferencesUtil.getBoolean("viewpurchaseprice_permission");
        }
    }

    private void initView() {
        //初始化控件
        title = (TitleView) findViewById(R.id.title);

        tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);
        tvTotalGoods = (TextView) findViewById(R.id.tv_totalGoods);
        ciRepository = (CustomEditItem) findViewById(R.id.ciRepository);
        ciAgent = (CustomEditItem) findViewById(R.id.ciAgent);
        ciBatch = (CustomEditItem) findViewById(R.id.ciBatch);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        rlAddIcons = (RelativeLayout) findViewById(R.id.rlAddIcons);
        flContentCover = (FrameLayout) findViewById(R.id.flContentCover);
        ciDepartment = (CustomEditItem) findViewById(R.id.ciDepartment);

        tvSave = (TextView) findViewById(R.id.tvSave);
        tvScan = (TextView) findViewById(R.id.tvScan);
        tvManualAdd = (TextView) findViewById(R.id.tvManualAdd);
        tvAudit = (TextView) findViewById(R.id.tvAudit);
        tvAntiAudit = (TextView) findViewById(R.id.tvAntiAudit);

        ivOrderDeleted = (ImageView) findViewById(R.id.ivOrderDeleted);
        lvContent = (RecyclerView) findViewById(R.id.lvContent);

        /*底部按钮监听*/
        tvSave.setOnClickListener(this);
        tvScan.setOnClickListener(this);
        tvManualAdd.setOnClickListener(this);
        tvAudit.setOnClickListener(this);
        tvAntiAudit.setOnClickListener(this);
        /*注册自动保存广播*/
        registerAutoSaveReceiver();
        // Read before init() and the create-or-fetch branch, both of which depend on it.
        id = getIntent().getIntExtra("id", 0);

        /*右侧图标*/
        title.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.receive_dialog_title)
                        .setMessage(R.string.order_delete_warn)
                        .setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteOrder(mainUrl);
                            }
                        }).show().setCancelable(false);
            }
        });
        // Runs before the create or fetch request so that the listeners and repositoryList are
        // ready when the response arrives; createCheckOrder reads repositoryList to pick the
        // default warehouse.
        init();
        // An id of 0 means the screen was opened without an existing bill, so a new one is created
        // on the server; any other id loads that bill.
        if (id == 0) {
            createCheckOrder(mainUrl);
        } else {
            getCheckOrder(mainUrl, false);
        }
    }

    /**
     * 注册自动保存广播
     */
    private void registerAutoSaveReceiver() {
        //1.获取实例
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        //2.创建广播接收器并初始化
        mReceiver = new AutoSaveBroadcastReceiver();
        //3.设置intentFilter来接受特定的广播
        IntentFilter filter = new IntentFilter("com.valnevik.yifa.BROADCAST_ACTION_CREATECHECKBILL");
        //4.将intentfilter注册为广播接收器
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    private void init() {
        /*返回按钮*/
        title.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller is only told to reload when a save, auto-save, audit or delete has
                // succeeded here.
                if (refresh) {
                    CreateCheckBillActivity.this.setResult(RESULT_OK);
                }
                finish();
            }
        });
        /*最后操作人*/
        ciAgent.getEditText().setEnabled(false);
        ciAgent.setOnItemClickListener(new View.OnClickListener() {
            // Holds the last wheel position reported by onItemSelected. It lives in this listener
            // object, so it carries over between openings of the picker.
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (DataSaver.getAgentListData() != null) {
                    if (checkBillInfo != null) {
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                        List<String> wheelData = new ArrayList<>();
                        for (AgentListEntity.ValueEntity item : DataSaver.getAgentListData().Value) {
                            wheelData.add(item.Name);
                            // Preselects the wheel entry whose Id matches the bill's EmployeeId.
                            // With no match, the dialog keeps whatever index it starts with.
                            if (item.Id == checkBillInfo.EmployeeId) {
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
                                // Looks the agent up again by the stored position in DataSaver's
                                // current list and writes it into the bill and the text field.
                                setEmployee(DataSaver.getAgentListData().Value.get(mPosition));
                            }
                        });
                        dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_agent));
                        dialog.show();
                    }

                } else {
                    // Shown when no agent list is cached in DataSaver; the picker cannot open
                    // without it.
                    ToastUtil.showToastShort(R.string.no_access_to_the_operator_information);
                }
            }
        });
        /*盘点人所在部门*/
        ciDepartment.getEditText().setEnabled(false);
        ciDepartment.setOnItemClickListener(new View.OnClickListener() {
            // Last position reported by the department wheel, kept across openings like the agent
            // picker's position.
            int mPosition;

            @Override
            public void onClick(View v) {
                if (checkBillInfo != null) {
                    if (mDepartmentListEntityList != null && mDepartmentListEntityList.size() > 0) {
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateCheckBillActivity.this);
                        List<String> wheelData = new ArrayList<>();
                        for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                            wheelData.add(item.Name);
                            // Preselects the department that the bill currently has.
                            if (item.Id == checkBillInfo.DepartmentId) {
                                dialog.setIndex(mDepartmentListEntityList.indexOf(item));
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
                                // Writes both the id and the name into the bill; doAfterGetData
                                // later shows the name from the bill, so the two fields must stay
                                // paired.
                                checkBillInfo.DepartmentId = mDepartmentListEntityList.get(mPosition).Id;
                                checkBillInfo.DepartmentName = mDepartmentListEntityList.get(mPosition).Name;
                                ciDepartment.getEditText().setText(checkBillInfo.DepartmentName);
                            }
                        });
                        dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_department));
                        dialog.show();
                    } else {
                        // With no cached departments, the list is fetched and getDepartmentList
                        // opens the picker itself, so the user only needs to tap once.
                        getDepartmentList(mainUrl);
                    }

                }

            }
        });
        /*获取仓库列表，存到repositoryList中*/
        if (DataSaver.getRepositoryList() != null && DataSaver.getRepositoryList().Value != null && DataSaver.getRepositoryList().Value.size() > 0) {
            // Assigned only when the cached list is non-empty, which is what lets createCheckOrder
            // take entry 0 as the default warehouse.
            repositoryList = DataSaver.getRepositoryList().Value;
        }
        /*交易仓库*/
        ciRepository.getEditText().setEnabled(false);
        ciRepository.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                // Does nothing until both the warehouse list and the bill exist. Unlike the other
                // pickers, no index is preselected here.
                if (repositoryList != null && checkBillInfo != null) {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);

                    List<String> wheelData = new ArrayList<>();
                    for (RepositoryListEntity.ValueEntity item : repositoryList) {
                        wheelData.add(item.Name);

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
                            RepositoryListEntity.ValueEntity repository = repositoryList.get(mPosition);
                            ciRepository.getEditText().setText(repository.Name);
                            // Only WarehouseId is stored in the bill. doAfterGetData finds the
                            // shown name again by matching this id against repositoryList.
                            checkBillInfo.WarehouseId = repository.Id;
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
                    dialog.show();

                }
            }
        });
        /*备注*/
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // Remark edits are stored once the bill is loaded.
                if (checkBillInfo == null) {
                    return;
                }
                // Also fires when doAfterGetData sets the text, so the stored remark is replaced
                // by its trimmed form.
                checkBillInfo.Remark = s.toString().trim();
            }
        });
        /*批次*/
        ciBatch.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (checkBillInfo == null) {
                    return;
                }
                // Also fires when doAfterGetData or createItemView sets the text. This keeps Batch
                // in step with the field, including a date batch filled in by createGoodsItemAuto.
                checkBillInfo.Batch = s.toString().trim();
            }
        });
    }

    /**
     * Updates the text field even when no bill is loaded, but the bill only changes when it
     * exists.
     */
    private void setEmployee(AgentListEntity.ValueEntity employee) {
        if (checkBillInfo != null) {
            checkBillInfo.EmployeeId = employee.Id;
            checkBillInfo.EmployeeName = employee.Name;
        }
        ciAgent.getEditText().setText(employee.Name);
    }

    /**
     * Besides the employee, it copies the user's department into the bill. It does not update the
     * department field; doAfterGetData sets that field right after from the bill.
     */
    private void initEmployee(CurrentUserEntity.ValueEntity employee) {
        if (checkBillInfo != null) {
            checkBillInfo.EmployeeId = employee.Id;
            checkBillInfo.EmployeeName = employee.Name;
            checkBillInfo.DepartmentId = employee.DepartmentId;
            checkBillInfo.DepartmentName = employee.DepartmentName;
        }
        ciAgent.getEditText().setText(employee.Name);
    }

    /**
     * Asks the server for a new, empty StockCheckBill and then fills in the local defaults. Only
     * onSuccess is handled, so a failed request leaves checkBillInfo null and the screen inactive.
     */
    private void createCheckOrder(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockCheckBill");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Create", params, CheckBillDetailEntity.class, new RequestListener<CheckBillDetailEntity>() {
            @Override
            public void onSuccess(CheckBillDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    checkBillInfo = entity.Value;
                    // 设置仓库Id
                    if (repositoryList != null) {
                        // The first warehouse in the cached list becomes the default. onSaveClick
                        // rejects a WarehouseId of 0, and without a cached list it stays unset
                        // until the user picks one.
                        checkBillInfo.WarehouseId = repositoryList.get(0).Id;
                        ciRepository.getEditText().setText(repositoryList.get(0).Name);
                    }
                    //判断是否属于员工
                    CurrentUserEntity.ValueEntity agent = DataSaver.getCurrentUser();
                    // When a current user is cached, the new bill is assigned to that user and to
                    // that user's department, and both fields show it.
                    if (agent != null) {
                        checkBillInfo.EmployeeId = agent.Id;
                        checkBillInfo.EmployeeName = agent.Name;
                        checkBillInfo.DepartmentId = agent.DepartmentId;
                        checkBillInfo.DepartmentName = agent.DepartmentName;
                        ciAgent.getEditText().setText(agent.Name);
                        ciDepartment.getEditText().setText(agent.DepartmentName);
                    }
                    // 存储商品列表
                    storeCheckBillItemList();
                } else {
                    // Shows the server's message when there is one, otherwise a generic network
                    // message.
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                }
            }
        });
    }


    /**
     * 获取订单详情
     */

    private void getCheckOrder(String url, final boolean isRefresh) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockCheckBill");
        params.put("Param", "");
        params.put("Body", "Id=" + id);
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, CheckBillDetailEntity.class, new RequestListener<CheckBillDetailEntity>() {
            @Override
            public void onStart() {
                super.onStart();
                if (isRefresh) {
                    mLoadingDialog = new LoadingDialog(mActivity, getString(R.string.check_order_refresh));
                    mLoadingDialog.show();
                }
            }

            @Override
            public void onSuccess(CheckBillDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    // Status 1 is the saved state. A refresh that finds the bill already audited
                    // only warns; it does not replace the local copy, so the screen keeps its
                    // current content.
                    if (isRefresh && entity.Value.Status != 1) {
                        ToastUtil.showToastShort(getString(R.string.check_order_audited));
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                        }
                    } else {
                        checkBillInfo = entity.Value;
                        // Replaces the working copy wholesale and redraws every field from it.
                        doAfterGetData();
                    }
                } else {
                    // A refresh gets a fixed message; a first load shows the server's text or a
                    // generic message.
                    if (isRefresh) {
                        ToastUtil.showToastShort(getString(R.string.check_bill_network_error));
                    } else {
                        ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                    }
                }
                if (isRefresh && mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (isRefresh) {
                    ToastUtil.showToastShort(getString(R.string.check_bill_network_error));
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                if (isRefresh) {
                    ToastUtil.showToastShort(getString(R.string.check_bill_network_error));
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Repeats the dismissal so the dialog also closes when a callback other than
                // onSuccess ran.
                if (isRefresh && mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * 获取订单详情 (用做自动保存)
     */
    private synchronized void getOrderDataAutoSave(final String url, final int type, final int position) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockCheckBill");
        params.put("Param", "");
        params.put("Body", "Id=" + id);
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, CheckBillDetailEntity.class, new RequestListener<CheckBillDetailEntity>() {
            @Override
            public void onSuccess(CheckBillDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    if (entity.Value.Status != 1) {
                        ToastUtil.showToastShort(R.string.check_order_audited);
                    } else {
                        checkBillInfo = entity.Value;
                        // The fetched items are dropped in favour of the local ones, so the user's
                        // unsaved item edits are what get saved.
                        checkBillInfo.StockCheckBillItemList = DataSaver.getCurrentStockItemList();
                        // Marks the next onAutoSave as the retry, so a second rejection is shown
                        // instead of fetching again.
                        autoSaveRefetched = true;
                        // This resend bypasses createGoodsItemAuto, so Amount and Batch are sent
                        // as the server returned them.
                        onAutoSave(mainUrl, type, position, ZipUtil.gzip(JsonUtils.serialize(checkBillInfo)));
                    }
                } else {
                    LogUtil.e(EditOrderActivity.class.getName(), "getOrderDataAgain() 请求失败");
                    LogUtil.e("getOrderDataAgain", getString(R.string.network_exception));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                // On a network error or failure the user is told the automatic save failed.
                ToastUtil.showToastShort(getString(R.string.auto_save_failed_network));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastShort(R.string.autosave_sales_bill_failed_network);
            }
        });
    }


    /**
     * 把盘点列表信息存到DataSaver
     */
    private void storeCheckBillItemList() {
        // 初始化StockCheckBillItemList
        if (checkBillInfo.StockCheckBillItemList == null) {
            // Guarantees a non-null list, so the size() calls in doAfterGetData and createItemView
            // and the other readers of DataSaver do not meet null.
            checkBillInfo.StockCheckBillItemList = new ArrayList<CheckBillItem.ValueEntity>();
        }
        DataSaver.setCurrentStockItemList(checkBillInfo.StockCheckBillItemList);
    }

    /**
     * 初始化界面
     */
    private void doAfterGetData() {
        CurrentUserEntity.ValueEntity agent = DataSaver.getCurrentUser();
        if (agent != null) {
            initEmployee(agent);
        }
        /**存储商品项　*/
        storeCheckBillItemList();
        /*交易仓库*/
        if (repositoryList != null) {
            for (RepositoryListEntity.ValueEntity item : repositoryList) {
                if (item.Id == checkBillInfo.WarehouseId) {
                    ciRepository.getEditText().setText(item.Name);
                }
            }
        }
        /*批次*/
        ciBatch.getEditText().setText(checkBillInfo.Batch);
        /*备注*/
        ciRemark.getEditText().setText(checkBillInfo.Remark);
        /*总金额*/
        tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(checkBillInfo.Amount));
        /*总数量*/
        tvTotalGoods.setText(getString(R.string.common) + checkBillInfo.StockCheckBillItemList.size() + getString(R.string.statistics_goods) + getGoodsTotalCount());
        /*盘点人所在部门*/
        ciDepartment.getEditText().setText(checkBillInfo.DepartmentName);
        // firstIn true builds the adapter or fully reloads it, and skips the total recomputation.
        createItemView(true, 0, 0);
        // Locks the screen when the loaded bill is not in status 1.
        changeBtnType(checkBillInfo.Status);
    }

    /**
     * Adds up Quantity over all item lines and formats the sum with NumberUtil. If the loop
     * throws, the partial sum reached so far is returned instead of failing the caller.
     */
    private String getGoodsTotalCount() {
        double count = 0;
        try {
            for (int i = 0; i < checkBillInfo.StockCheckBillItemList.size(); i++) {
                CheckBillItem.ValueEntity item = checkBillInfo.StockCheckBillItemList.get(i);
                count += item.Quantity;
            }
        } catch (Exception e) {
            // 计算货品总数时，出现ConcurrentModificationException异常
            LogUtil.e("计算货品总数", "ConcurrentModificationException");
        }

        return NumberUtil.formatDouble2String(count);
    }

    /**
     * 注销广播
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in initView; clearing the shared list stops
        // other screens from reading this bill's items after it closes.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        DataSaver.setCurrentStockItemList(null);
    }


    /**
     * 创建条目
     *
     * @param operationType 在创建条目的时候传入该条目的操作类型
     *                      <p>
     *                      0代表新增
     *                      1代表修改
     *                      2代表删除
     */
    private void createItemView(boolean firstIn, int operationType, int operationItemPosition) {
        double allTotalPrice = 0;
        if (mCheckBillItemRecycleViewAdapter == null) {
            // The layout manager, divider and adapter are attached only once, on the first call,
            // which happens whether or not firstIn is true.
            lvContent.setLayoutManager(new LinearLayoutManager(this));
            lvContent.addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
            mCheckBillItemRecycleViewAdapter = new CheckBillItemRecycleViewAdapter(this, VIEW_PURCHASEPRICE_PERMISSION);
            mCheckBillItemRecycleViewAdapter.setItems(checkBillInfo.StockCheckBillItemList);
            lvContent.setAdapter(mCheckBillItemRecycleViewAdapter);
            mCheckBillItemRecycleViewAdapter.setOnItemClickListener(new CheckBillItemRecycleViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(mActivity, CheckBillItemActivity.class);
                    // Out-of-range positions fall back to the last index: with 5 items and
                    // position 7, index 4 is sent. With an empty list that becomes -1.
                    if (position < checkBillInfo.StockCheckBillItemList.size()) {
                        intent.putExtra("goodsItem", position);
                    } else {
                        intent.putExtra("goodsItem", checkBillInfo.StockCheckBillItemList.size() - 1);
                    }
                    // The receiving screen gets the warehouse along with the item index, as do the
                    // scan and manual-add screens.
                    intent.putExtra("repositoryId", checkBillInfo.WarehouseId);
                    startActivity(intent);
                }
            });
        } else {
            // With an existing adapter and firstIn true, the whole list is refreshed.
            if (firstIn) {
                mCheckBillItemRecycleViewAdapter.setItems(checkBillInfo.StockCheckBillItemList);
                mCheckBillItemRecycleViewAdapter.notifyDataSetChanged();
            }
            if (!firstIn) {
                // The adapter is given the current list first, because auto-save replaces
                // checkBillInfo and with it the list object.
                mCheckBillItemRecycleViewAdapter.setItems(checkBillInfo.StockCheckBillItemList);
                try {
                    switch (operationType) {
                        case 0:
                            // Assumes an added item was appended at the end of the list.
                            mCheckBillItemRecycleViewAdapter.notifyItemInserted(mCheckBillItemRecycleViewAdapter.getItemCount() - 1);
                            break;
                        case 1:
                            mCheckBillItemRecycleViewAdapter.notifyItemChanged(operationItemPosition);
                            break;
                        case 2:
                            mCheckBillItemRecycleViewAdapter.notifyItemRemoved(operationItemPosition);
                            break;
                        // Any other type, including -1 when the broadcast lacked the extra,
                        // reloads the whole list.
                        default:
                            mCheckBillItemRecycleViewAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    mCheckBillItemRecycleViewAdapter.notifyDataSetChanged();
                }

            }
        }
        // Recomputes Amount from all item lines and rounds it through NumberUtil. For example,
        // lines with TotalPrice 10.5 and 4.25 give 14.75, shown after the currency sign.
        if (!firstIn) {
            //刷新总价
            for (CheckBillItem.ValueEntity item : checkBillInfo.StockCheckBillItemList) {
                allTotalPrice += item.TotalPrice;
            }
            checkBillInfo.Amount = NumberUtil.formatDouble(allTotalPrice);
            tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(checkBillInfo.Amount));
            tvTotalGoods.setText(getString(R.string.common) + checkBillInfo.StockCheckBillItemList.size() + getString(R.string.statistics_goods) + getGoodsTotalCount());
            if (checkBillInfo.Batch != null) {
                // Shows the batch again because createGoodsItemAuto may have filled in a generated
                // one during the auto-save.
                ciBatch.getEditText().setText(checkBillInfo.Batch);
            }
        }
    }

    /**
     * 扫描查货
     */
    private void openScanPage() {
        // Only opens once a bill is loaded, because the scan screen needs its WarehouseId.
        if (checkBillInfo != null) {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("repositoryId", checkBillInfo.WarehouseId);
            startActivity(intent);
        }
    }

    /**
     * 手动添加
     */
    private void openManualChoosePage() {
        // Same warehouse handoff as the scan page, for picking items from a list.
        if (checkBillInfo != null) {
            Intent intent = new Intent(this, StockGoodsListActivity.class);
            intent.putExtra("repositoryId", checkBillInfo.WarehouseId);
            startActivity(intent);
        }
    }

    /**
     * 保存方法
     */
    private void onSaveClick(final String url) {
        if (checkBillInfo == null) {
            return;
        }
        if (checkBillInfo.WarehouseId == 0) {
            ToastUtil.showToastShort(getString(R.string.warehouse_toast_none));
            return;
        } else if (StringUtil.isEmpty(checkBillInfo.Batch)) {
            ToastUtil.showToastShort(getString(R.string.batch_toast_none));
            return;
        } else if (checkBillInfo.StockCheckBillItemList == null || checkBillInfo.StockCheckBillItemList.size() == 0) {
            ToastUtil.showToastShort(getString(R.string.check_bill_item_none));
            return;
        }
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockCheckBill");
        params.put("Param", "");
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(checkBillInfo)));
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/SaveLoad", params, CheckBillDetailEntity.class, new RequestListener<CheckBillDetailEntity>() {
            @Override
            public void onStart() {
                super.onStart();
                // Disabled while the request is pending so a second tap cannot send a second save;
                // onFinish, onFailure and onError enable it again.
                tvSave.setEnabled(false);
            }

            @Override
            public void onSuccess(CheckBillDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        checkBillInfo = entity.Value;
                        // The first successful save shows one message and every later one shows
                        // the other, because isSave is set right after.
                        if (isSave) {
                            ToastUtil.showToastShort(getString(R.string.saved));
                        } else {
                            ToastUtil.showToastShort(getString(R.string.save_success));
                        }
                        isSave = true;
                        refresh = true;
                        // Publishes the server's item list so other screens see the saved items.
                        DataSaver.setCurrentStockItemList(checkBillInfo.StockCheckBillItemList);
                    } else {
                        ToastUtil.showToastShort(getString(R.string.save_failure));
                    }
                } else {
                    if (entity.Information == null) {
                        ToastUtil.showToastShort(getString(R.string.network_exception));
                    } else {
                        // Rejected with a message: the dialog can only be closed with OK, which
                        // then reloads the bill with isRefresh true.
                        new AlertDialog.Builder(CreateCheckBillActivity.this)
                                .setTitle(R.string.receive_dialog_title)
                                .setMessage(R.string.order_commit_error)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    dialog.dismiss();
                                    getCheckOrder(CreateCheckBillActivity.this.mainUrl, true);
                                }).show().setCancelable(false);
                    }
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                tvSave.setEnabled(true);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                tvSave.setEnabled(true);
                /*获取最新的订单数据，刷新界面*/
                getCheckOrder(mainUrl, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                tvSave.setEnabled(true);
                /*获取最新的订单数据，刷新界面*/
                getCheckOrder(mainUrl, true);
            }
        });
    }

    /**
     * 审核和反审核按钮  用当前状态进行标识 1=》保存状态 2=》审核状态
     */
    private void onAuditClick(String url, final boolean isAudit) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockCheckBill");
        if (isAudit) {
            params.put("Param", "[\"Audit\"]");
        } else {
            params.put("Param", "[\"UnAudit\"]");
        }
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(checkBillInfo)));
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Execute", params, CheckBillDetailEntity.class, new RequestListener<CheckBillDetailEntity>() {
            @Override
            public void onStart() {
                super.onStart();
                if (isAudit) {
                    tvAudit.setEnabled(false);
                } else {
                    tvAntiAudit.setEnabled(false);
                }
            }

            @Override
            public void onSuccess(CheckBillDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        checkBillInfo = entity.Value;
                        // The toast text depends on which of the two commands succeeded.
                        ToastUtil.showToastShort(getString(isAudit ? R.string.audit_success : R.string.anti_audit_successful));
                        refresh = true;
                        if (!isAudit) {
                            CreateCheckBillActivity.this.setResult(RESULT_OK);
                            finish();
                        } else {
                            // Status 2 is passed directly rather than the bill's own status; any
                            // value other than 1 gives the audited layout.
                            changeBtnType(2);
                        }
                    }
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                if (isAudit) {
                    tvAudit.setEnabled(true);
                } else {
                    tvAntiAudit.setEnabled(true);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastShort(getString(R.string.network_exception));
                if (isAudit) {
                    tvAudit.setEnabled(true);
                } else {
                    tvAntiAudit.setEnabled(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(getString(R.string.network_exception));
                if (isAudit) {
                    tvAudit.setEnabled(true);
                } else {
                    tvAntiAudit.setEnabled(true);
                }
            }
        });
    }

    // 自动保存广播接收
    public class AutoSaveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    autoSaveSendMessage(intent);
                }
            }).start();
        }
    }

    /**
     * 自动保存
     */
    public synchronized void onAutoSave(String url, int operationItemType, int operationItemPosition, String orderJson) {
        if (checkBillInfo != null) {
            if (checkBillInfo.StockCheckBillItemList.size() == 0) {
                createItemView(false, operationItemType, operationItemPosition);
                return;
            }
            if (checkBillInfo.WarehouseId == 0 || checkBillInfo.StockCheckBillItemList == null || checkBillInfo.StockCheckBillItemList.size() == 0) {
                return;
            }
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "StockCheckBill");
            params.put("Param", "");
            params.put("Body", orderJson);
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/SaveLoad", params, CheckBillDetailEntity.class, new RequestListener<CheckBillDetailEntity>() {
                @Override
                public void onSuccess(CheckBillDetailEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        if (entity.Value != null) {
                            LogUtil.d("onAutoSave()", getString(R.string.save_success));
                            // A successful save ends any retry cycle, so the next rejection will
                            // again be retried once.
                            autoSaveRefetched = false;
                            checkBillInfo = entity.Value;
                            // 存储商品列表
                            DataSaver.setCurrentStockItemList(checkBillInfo.StockCheckBillItemList);
                            // 通知退出这张订单需要刷新列表数据
                            refresh = true;
                            if (checkBillInfo != null) {
                                // The refresh uses the operation type and position taken from the
                                // broadcast, so the RecyclerView can animate just the changed row.
                                createItemView(false, operationItemType, operationItemPosition);
                            }
                        }
                    } else if (autoSaveRefetched) {
                        autoSaveRefetched = false;
                        // Second rejection after a refetch: the error is shown and the flag
                        // cleared, ending the cycle.
                        ToastUtil.showToastShort(entity.Information == null ? getString(R.string.save_failure) : entity.Information.toString());
                    } else {
                        // When the server rejects the save, the latest copy of the bill is fetched
                        // and saved once more with the local items.
                        getOrderDataAutoSave(url, operationItemType, operationItemPosition);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    // Network failures and errors are only reported; the local copy keeps the
                    // edits but is not retried.
                    ToastUtil.showToastShort(R.string.autosave_sales_bill_failed_network);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    ToastUtil.showToastShort(getString(R.string.auto_save_failed_network));
                }
            });
        }
    }

    /**
     * 计算总价并生成自动保存用的订单JSON
     */
    private synchronized String createGoodsItemAuto() {
        String jsonString = null;
        if (checkBillInfo != null && checkBillInfo.StockCheckBillItemList != null) {
            if (StringUtil.isEmpty(checkBillInfo.Batch)) {
                checkBillInfo.Batch = NumberUtil.dateToString();
            }
            double allTotalPrice = 0;
            // Refers to the same object as checkBillInfo, so the Batch and Amount just set are
            // part of the JSON.
            CheckBillDetailEntity.ValueEntity tempOrderInfo = checkBillInfo;
            try {
                for (CheckBillItem.ValueEntity item : checkBillInfo.StockCheckBillItemList) {
                    // Lines with zero or negative quantity do not count: TotalPrice 12 with
                    // quantity 3 plus TotalPrice 5 with quantity 0 gives an Amount of 12.
                    if (item.Quantity > 0) {
                        allTotalPrice += item.TotalPrice;
                    }
                }
                checkBillInfo.Amount = NumberUtil.formatDouble(allTotalPrice);

                jsonString = JsonUtils.serialize(tempOrderInfo);

            } catch (Exception e) {
                return null;
            }
        }
        return jsonString;
    }

    @Override
    public void onClick(View v) {
        // The bottom buttons share this listener and are told apart by view id; the title icons
        // have their own listeners.
        switch (v.getId()) {
            case R.id.tvSave:
                onSaveClick(mainUrl);
                break;
            case R.id.tvScan:
                openScanPage();
                break;
            case R.id.tvManualAdd:
                openManualChoosePage();
                break;
            case R.id.tvAudit:
                onAuditClick(mainUrl, true);
                break;
            case R.id.tvAntiAudit:
                onAuditClick(mainUrl, false);
                break;
        }
    }

    /**
     * Runs on the worker thread started by the receiver. Missing extras default to -1, which makes
     * createItemView do a full reload later. When the JSON is null or empty, no message is sent.
     */
    private synchronized void autoSaveSendMessage(Intent intent) {
        int operationItemType = intent.getIntExtra("operationItemType", -1);
        int operationItemPosition = intent.getIntExtra("operationItemPosition", -1);

        String jsonString = createGoodsItemAuto();
        if (!StringUtil.isEmpty(jsonString)) {
            Message message = new Message();
            message.what = 1;
            // The gzip is done here, still off the main thread, so onAutoSave can put obj into the
            // request body as it is.
            message.obj = ZipUtil.gzip(jsonString);
            message.arg1 = operationItemType;
            message.arg2 = operationItemPosition;
            autoHandler.sendMessage(message);
        }
    }

    /**
     * Only status values other than 1 change anything. They hide the add icons, the delete icon
     * and the save button, grey out and disable the audit button, and show the un-audit button.
     * Nothing here restores the saved-state layout.
     */
    private void changeBtnType(int status) {
        /*非保存状态*/
        if (status != 1) {
            flContentCover.setClickable(true);
            rlAddIcons.setVisibility(View.GONE);
            title.setRightImageVisibility(View.GONE);
            tvSave.setVisibility(View.GONE);
            tvAudit.setText(getString(R.string.approved));
            tvAudit.setBackgroundColor(Color.parseColor("#777777"));
            tvAudit.setEnabled(false);
            tvAntiAudit.setVisibility(View.VISIBLE);
            tvAntiAudit.setBackgroundColor(Color.parseColor("#dd4510"));
            tvAntiAudit.setText(R.string.anti_audit);
        }
    }

    /**
     * Posts to /Delete with a Param built from a fixed leading value, the bill's Id and its
     * ModifiedTime. On success it shows the deleted marker, hides the edit controls and sets
     * refresh so the caller reloads.
     */
    private void deleteOrder(String url) {
        if (checkBillInfo == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("Token", AppInfoUtil.getToken());
        params.put("DataTypeName", "StockCheckBill");
        params.put("Body", "");
        params.put("Param", "[305," + checkBillInfo.Id + "," + checkBillInfo.ModifiedTime + "]");
        Requester.post(url + "/Delete", params, CheckBillDetailEntity.class, new RequestListener<CheckBillDetailEntity>() {
            @Override
            public void onSuccess(CheckBillDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    ToastUtil.showToastShort(getString(R.string.delete_success));
                    ivOrderDeleted.setVisibility(View.VISIBLE);
                    // Locks the screen in the same way as the audited layout, so a deleted bill
                    // cannot be edited further.
                    flContentCover.setClickable(true);
                    title.setRightImageVisibility(View.GONE);
                    tvSave.setVisibility(View.GONE);
                    tvAudit.setVisibility(View.GONE);
                    refresh = true;
                } else {
                    ToastUtil.showToastShort(getString(R.string.delete_failure) + entity.Information);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(getString(R.string.network_request_failure));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastShort(getString(R.string.network_request_failure));
            }
        });
    }

    /**
     * Loads all departments, caches them in mDepartmentListEntityList and opens the department
     * picker at once, preselected to the bill's department.
     */
    private void getDepartmentList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "DepartmentList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, DepartmentListEntity.class, new RequestListener<DepartmentListEntity>() {
            // Last wheel position reported by this dialog; it starts at 0 when nothing is
            // reported.
            int mPosition;

            @Override
            public void onSuccess(DepartmentListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    /*部门列表*/
                    mDepartmentListEntityList = entity.Value;
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateCheckBillActivity.this);
                    List<String> wheelData = new ArrayList<>();
                    for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                        wheelData.add(item.Name);
                        if (item.Id == checkBillInfo.DepartmentId) {
                            dialog.setIndex(mDepartmentListEntityList.indexOf(item));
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
                            // Positions past the end of the list are ignored instead of failing in
                            // get().
                            if (mPosition >= mDepartmentListEntityList.size()) {
                                return;
                            }
                            checkBillInfo.DepartmentId = mDepartmentListEntityList.get(mPosition).Id;
                            checkBillInfo.DepartmentName = mDepartmentListEntityList.get(mPosition).Name;
                            ciDepartment.getEditText().setText(checkBillInfo.DepartmentName);
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_department));
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastShort(R.string.get_department_failed);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(getString(R.string.the_web_is_deserted));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with pending changes reports RESULT_OK and closes, matching the title's back icon;
        // otherwise the default key handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && refresh) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
