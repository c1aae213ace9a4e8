/*
 * Shows and edits one purchase warehouse-entry bill, held in instorageInfo. It either fetches an
 * existing bill by id or asks the server to create a new one, then fills the header fields and the
 * item list from it. The header pickers write straight into instorageInfo. Items are edited on
 * other screens that share the item list through DataSaver; each edit arrives as a local
 * broadcast, which serializes and gzips the bill on a worker thread and then hands it to
 * autoHandler, so onAutoSave saves and redraws on the main thread. The save, audit, accounting,
 * reverse and delete buttons post the bill to the server; showType, auditBtnType and the
 * permission flags decide which action each button runs.
 */
package com.valnevik.yifa.ui.activity;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;
import com.melnykov.fab.ScrollDirectionListener;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.CurrentUserEntity;
import com.valnevik.yifa.net.custom.entity.CustomerListEntity;
import com.valnevik.yifa.net.custom.entity.DepartmentListEntity;
import com.valnevik.yifa.net.custom.entity.InstorageDetailEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.PurchaseEnterBillItem;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.entity.TraderContactEntity;
import com.valnevik.yifa.ui.adapter.PurchaseEnterBillItemRecycleViewAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.JsonUtils;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.ChosenGoodsItem;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @Description:采购入库单详情
 */

public class InstorageDetailActivity extends BaseActivity implements View.OnClickListener {
    //入库类型-采购入库新建
    public static final int TYPE_CREATE = 1;
    //入库类型-采购入库查询(审核状态)
    public static final int TYPE_QUERY = 2;
    //入库类型-采购入库查询(入账状态)
    public static final int TYPE_QUERY_2 = 3;

    //用于判断是否是新建/查询
    public static final String INTENT_SHOW_TYPE = "intent_show_type";

    /**
     * Request code for the print-settings screen; onActivityResult matches it to reload printerMap
     * when that screen returns RESULT_OK.
     */
    private static final int REQUEST_CONFIGURE_PRINT_SETTINGS = 18;
    /**
     * The bill being edited. Each successful create, fetch, save or execute response replaces this
     * object as a whole, and every listener reads the field at the moment it runs, so later edits
     * always go into the newest object.
     */
    private InstorageDetailEntity.ValueEntity instorageInfo;
    TitleView titleView;
    TextView tvTotalPrice;
    TextView tvTotalGoods;
    CustomEditItem ciRepository;
    CustomEditItem ciSupplier;
    CustomEditItem ciRemark;
    CustomEditItem ciDepartment;
    CustomEditItem ciDate;
    CustomEditItem ciAgent;
    TextView tvSave;
    TextView tvAudit;
    TextView tvScan;
    RecyclerView lvContent;
    TextView tvManualAdd;
    FrameLayout flContentCover;

    RelativeLayout rlAddIcons;
    ImageView ivOrderDeleted;
    TextView tvAntiAudit;
    FloatingActionButton fab;
    FloatingActionButton fab2;
    ObservableScrollView scrollView;
    /**
     * Bill id from the intent extra; 0 means no id was passed, and initView then creates a new
     * bill instead of fetching one.
     */
    private int instorageId;
    /**
     * Supplier passed in by the caller. When it is present, initView takes the create path even if
     * an id was also passed, and setData fills the supplier from it.
     */
    private CustomerListEntity.ValueEntity customerEntity;
    /**
     * One of TYPE_CREATE, TYPE_QUERY or TYPE_QUERY_2, read once in initView; it decides how init
     * locks the screen and what tvAntiAudit does.
     */
    private int showType;
    /**
     * True while the server holds the current items. createItemView sets it to false after an item
     * change, and tvAudit then saves the bill first (onSaveClick with isAudit true) instead of
     * auditing right away.
     */
    private boolean isSave = true;
    /**
     * Cleared when the user confirms hiding the floating buttons; from then on the scroll listener
     * no longer shows or hides fab2.
     */
    private boolean isNeedShow = true;
    /**
     * Audit stage of the bill: 0 until changeBtnType runs, 1 after audit and 2 after accounting.
     * onAuditClick uses it to pick the Param it sends, and onClick uses it to pick the permission
     * it checks.
     */
    private int auditBtnType;
    /**
     * Name of the only printer when printerMap has exactly one entry, set by changeBtnType and
     * used by the title text click.
     */
    private String singlePrinter;
    /**
     * Printer names from PrintPageUtil. The number of entries decides whether the title shows a
     * print text (fewer than two) or a menu icon (two or more).
     */
    private Map<String, Boolean> printerMap;
    /**
     * Set after any change the server has accepted; doBackClick then returns RESULT_OK so the
     * caller knows to reload.
     */
    private boolean refresh;
    /**
     * Lets onAutoSave retry a rejected save exactly once through getOrderDataAutoSave; it is reset
     * on the next success or after the second rejection.
     */
    private boolean autoSaveRetried;
    /**
     * From the "hideButton" extra; when true, init hides the save and audit buttons.
     */
    private boolean hideBtn;
    /**
     * Request code handed to PrintPageUtil for the storage permission; onRequestPermissionsResult
     * reacts to it.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    /**
     * Department list cached after the first successful getDepartmentList; while it is null or
     * empty, each department tap fetches it again.
     */
    private List<DepartmentListEntity.ValueEntity> mDepartmentListEntityList;
    private LocalBroadcastManager mLocalBroadcastManager;
    private AutoSaveBroadcastReceiver mReceiver;
    private PurchaseEnterBillItemRecycleViewAdapter mItemAdapter;
    /**
     * Warehouses offered in the picker. keepRepositoryList only ever replaces it with a non-empty
     * list, so it is either null or holds at least one entry.
     */
    private List<RepositoryListEntity.ValueEntity> repositoryList;
    /**
     * Server base URL, chosen in onCreate from the account kind and passed to every request.
     */
    private String mainUrl;
    /**
     * Created in onCreate on the main thread, so handleMessage and onAutoSave run there even
     * though autoSaveSendMessage posts from a worker thread.
     */
    private Handler autoHandler;
    /**
     * Action permissions, filled once by initPermission and checked in onClick before each action.
     */
    private boolean AUDIT_PERMISSION;
    private boolean ANTI_AUDIT_PERMISSION;
    private boolean ACCOUNTING_PERMISSION;
    private boolean NEGATIVE_POSTING_PERMISSION;
    private boolean VIEW_PURCHASEPRICE_PERMISSION;


    /**
     * Receives the item-change broadcast. Each broadcast starts a new thread for
     * autoSaveSendMessage, so serialization and gzip stay off the main thread; because those
     * methods are synchronized, two quick broadcasts are handled one after the other.
     */
    private class AutoSaveBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The intent carries operationItemType and operationItemPosition, which end up
                    // deciding how createItemView notifies the adapter.
                    autoSaveSendMessage(intent);
                }
            }).start();

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instorage_detail);
        // The experience account talks to a separate server URL; every other account uses the base
        // URL.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        // Loaded before initView because init calls changeBtnType in the query modes, and
        // changeBtnType reads printerMap.
        printerMap = PrintPageUtil.getPrinter(true);
        // Permissions are read before initView, so the adapter built later gets the right
        // purchase-price visibility.
        initPermission();
        initView();
        // The handler only reacts to what == 1, which autoSaveSendMessage sets; arg1 and arg2
        // carry the operation type and position, and obj the gzipped bill.
        autoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (1 == msg.what) {
                    onAutoSave(mainUrl, msg.arg1, msg.arg2, (String) msg.obj);
                }
            }
        };
    }

    private void initPermission() {
        // An experience account or an administrator gets every action; anyone else gets the flags
        // stored in preferences.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            AUDIT_PERMISSION = true;
            ANTI_AUDIT_PERMISSION = true;
            ACCOUNTING_PERMISSION = true;
            NEGATIVE_POSTING_PERMISSION = true;
            VIEW_PURCHASEPRICE_PERMISSION = true;
        } else {
            AUDIT_PERMISSION = PreferencesUtil.getBoolean("audit_permission");
            ANTI_AUDIT_PERMISSION = PreferencesUtil.getBoolean("anti_audit_permission");
            ACCOUNTING_PERMISSION = PreferencesUtil.getBoolean("accounting_permission");
            NEGATIVE_POSTING_PERMISSION = PreferencesUtil.getBoolean("negative_posting_permission");
            VIEW_PURCHASEPRICE_PERMISSION = PreferencesUtil.getBoolean("viewpurchaseprice_permission");
        }
    }

    /**
     * Adds the Quantity of every item and formats the sum; for example quantities 1, 2 and 2.5
     * give 5.5 before formatting. If instorageInfo is null or any step throws, the exception is
     * logged and the sum gathered so far is returned, which is 0 when nothing was added.
     */
    private String getGoodsTotalCount() {
        double total = 0;

        int i = 0;
        try {
            for (; i < instorageInfo.PurchaseEnterBillItemList.size(); i++) {
                PurchaseEnterBillItem.ValueEntity instorageItem = instorageInfo.PurchaseEnterBillItemList.get(i);
                total += instorageItem.Quantity;
            }
        } catch (Exception e) {
            LogUtil.e("计算货品总数", "ConcurrentModificationException");
        }
        return NumberUtil.formatDouble2String(total);
    }


    /**
     * Binds the views, registers the broadcast receiver, wires the listeners, reads the intent
     * extras, runs init and then starts either the fetch or the create request; init must run
     * before the request, since setData relies on the listeners and mode it sets up.
     */
    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);
        tvTotalGoods = (TextView) findViewById(R.id.tv_totalGoods);
        ciRepository = (CustomEditItem) findViewById(R.id.ciRepository);
        ciSupplier = (CustomEditItem) findViewById(R.id.ciSupplier);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        ciDepartment = (CustomEditItem) findViewById(R.id.ciDepartment);
        ciDate = (CustomEditItem) findViewById(R.id.ciDate);
        ciAgent = (CustomEditItem) findViewById(R.id.ciAgent);
        tvSave = (TextView) findViewById(R.id.tvSave);
        tvAudit = (TextView) findViewById(R.id.tvAudit);
        tvScan = (TextView) findViewById(R.id.tvScan);
        lvContent = (RecyclerView) findViewById(R.id.lvContent);
        tvManualAdd = (TextView) findViewById(R.id.tvManualAdd);
        flContentCover = (FrameLayout) findViewById(R.id.flContentCover);
        rlAddIcons = (RelativeLayout) findViewById(R.id.rlAddIcons);
        ivOrderDeleted = (ImageView) findViewById(R.id.ivOrderDeleted);
        tvAntiAudit = (TextView) findViewById(R.id.tvAntiAudit);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        tvAudit.setOnClickListener(this);
        tvScan.setOnClickListener(this);
        tvManualAdd.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvAntiAudit.setOnClickListener(this);
        // Registered before the bill exists; a broadcast arriving that early finds instorageInfo
        // null in createGoodsItemAuto and produces no save.
        registerAutoSaveReceiver();

        // fab2 (scroll to top) hides while scrolling down and shows while scrolling up, but only
        // while isNeedShow is still true.
        fab2.attachToScrollView(scrollView, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
                if (isNeedShow) {
                    fab2.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollUp() {
                if (isNeedShow) {
                    fab2.setVisibility(View.VISIBLE);
                }
            }
        });
        initListener();
        // Marks the PC print result as failed for the new bill so an earlier bill's result is not
        // reused.
        DataSaver.setCurrentPcPrintIsSuccess(false); //初始化单据时打印结果为失败
        // With no extra the screen opens in create mode.
        showType = getIntent().getIntExtra(INTENT_SHOW_TYPE, TYPE_CREATE);

        instorageId = getIntent().getIntExtra("instorageId", 0);
        hideBtn = getIntent().getBooleanExtra("hideButton", false);
        customerEntity = getIntent().getParcelableExtra("customerEntity");
        // Only create mode starts with a delete icon; changeBtnType later takes the icon over for
        // printing.
        if (showType == TYPE_CREATE) {
            titleView.setRightIconClickListener(deleteOnclickListener); //右边图标显示为删除操作
        }
        // The title back arrow goes through doBackClick, like the hardware back key, so the result
        // code is set in both cases.
        titleView.setLeftIconClickListener(v -> doBackClick());
        init();
        // An existing bill is fetched only when an id was passed and no customer was given; the
        // date row stays hidden until setData shows it with the bill's own date.
        if (customerEntity == null && instorageId != 0) {//传进来有ID，那么就去查询
            getInstorageData(mainUrl, false);
            ciDate.setVisibility(View.GONE);
        } else {//传进来没有ID，创建单据
            // A new bill has no delete icon until it is saved; onSaveClick makes it visible again
            // on success.
            titleView.setRightImageVisibility(View.GONE);
            createInstorageInfo(mainUrl);
        }
    }

    /**
     * RESULT_OK is returned only when refresh was set by a save, audit, accounting or delete;
     * otherwise the caller gets the default result.
     */
    private void doBackClick() {
        if (refresh) {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void initListener() {
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the whole form to the top.
                scrollView.fullScroll(View.FOCUS_UP);    //快速滚动到最上
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //快速到底
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        // Long-pressing either floating button offers to hide both; on confirm both go away and
        // isNeedShow turns false so scrolling no longer brings fab2 back. The return value is
        // isNeedShow as it stands when pressed.
        fab2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.remind_close_floating_btn));
                mDialog.setConfirmClickListener(v1 -> {
                    fab.setVisibility(View.GONE);
                    fab2.setVisibility(View.GONE);
                    isNeedShow = false;


                });
                return isNeedShow;


            }
        });
        // Same behaviour as the long press on fab2, so both buttons can hide the pair.
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.remind_close_floating_btn));
                mDialog.setConfirmClickListener(v1 -> {
                    fab.setVisibility(View.GONE);
                    fab2.setVisibility(View.GONE);
                    isNeedShow = false;


                });
                return isNeedShow;
            }
        });

    }

    /**
     * Listens on the app's local broadcast manager only, for the action string the item screens
     * send; onDestroy removes the receiver.
     */
    private void registerAutoSaveReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mReceiver = new AutoSaveBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.valnevik.yifa.BROADCAST_ACTION_INSTORAGEDETAIL");
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }


    /**
     * 创建单据
     */
    private void createInstorageInfo(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PurchaseEnterBill");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Create", params, InstorageDetailEntity.class, new RequestListener<InstorageDetailEntity>() {

            @Override
            public void onSuccess(InstorageDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {

                    instorageInfo = entity.Value;
                    DataSaver.getRepositoryList(true, InstorageDetailActivity.this::keepRepositoryList);
                    setData(true);
                } else {
                    // On a server error instorageInfo stays null, so every later action either
                    // shows its "not loaded" message or does nothing.
                    ToastUtil.showToastShort(getString(R.string.network_exception));
                }
            }

        });
    }

    /**
     * 获取采购入库订单数据
     *
     * @param url 服务器请求地址
     */
    private void getInstorageData(String url, final boolean isRefresh) {
        // When isRefresh is false, a failure or error only shows a message.
        LogUtil.e("获取采购入库单信息", instorageId + "");
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PurchaseEnterBill");
        params.put("Body", "Id=" + instorageId);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, InstorageDetailEntity.class,
                new RequestListener<InstorageDetailEntity>() {
                    // One dialog per request; its text tells a refresh after a failed save apart
                    // from the first load.
                    LoadingDialog mLoadingDialog = new LoadingDialog(InstorageDetailActivity.this,
                            isRefresh ? getString(R.string.refresh_purchaseenter_bill) : getString(R.string.get_instorage_data));

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (mLoadingDialog != null) mLoadingDialog.show();
                    }

                    @Override
                    public void onSuccess(InstorageDetailEntity entity) {
                        super.onSuccess(entity);
                        if (mLoadingDialog != null) mLoadingDialog.dismiss();
                        if (!entity.HasError && entity.Value != null) {
                            // A refresh only reloads a bill whose Status is still 1. Any other
                            // status shows the already-audited message and keeps the local copy
                            // unchanged.
                            if (isRefresh && entity.Value.Status != 1) {
                                ToastUtil.showToastShort(getString(R.string.purchaseenter_bill_audited));
                            } else {
                                // Loading path: store the bill, ask for a refreshed warehouse
                                // list, then fill the fields in query form with setData(false).
                                instorageInfo = entity.Value;
                                DataSaver.getRepositoryList(true, InstorageDetailActivity.this::keepRepositoryList);
                                setData(false);
                            }
                        } else {
                            // A refresh after a failed save reports a save error; the first load
                            // shows the server's Information text, or a generic network message
                            // when it is null.
                            if (isRefresh) {
                                ToastUtil.showToastShort(getString(R.string.create_order_network_error));
                            } else {
                                ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        if (mLoadingDialog != null) mLoadingDialog.dismiss();
                        // Transport failures and request errors dismiss the dialog and show the
                        // same messages, depending on whether this was a refresh.
                        if (isRefresh) {
                            ToastUtil.showToastShort(getString(R.string.create_order_network_error));
                        } else {
                            ToastUtil.showToastShort(getString(R.string.network_request_failure));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        if (mLoadingDialog != null) mLoadingDialog.dismiss();
                        if (isRefresh) {
                            ToastUtil.showToastShort(getString(R.string.create_order_network_error));
                        } else {
                            ToastUtil.showToastShort(getString(R.string.network_request_failure));
                        }
                    }
                });
    }


    /**
     * 查询模式是界面不可用
     */
    private void setUiUnavailability() {
        ciRepository.setOnItemClickListener(null);
        ciRepository.setEditable(false);
        ciRemark.setEditable(false);
        ciDate.setOnItemClickListener(null);
        ciDate.setEditable(false);
        ciAgent.setOnItemClickListener(null);
        ciAgent.setEditable(false);
        ciDepartment.setOnItemClickListener(null);
        ciDepartment.setEditable(false);
        if (mItemAdapter != null) {
            mItemAdapter.setOnItemClickListener((view, position) -> {//设置RecyclerView的Item为不可用

            });
        }

    }

    /**
     * 新建模式界面初始化操作
     */

    private void init() {
        ciAgent.getEditText().setEnabled(false);
        ciDepartment.getEditText().setEnabled(false);
        ciDate.getEditText().setEnabled(false);
        if (hideBtn) {
            tvSave.setVisibility(View.GONE);
            tvAudit.setVisibility(View.GONE);
        }
        // mPosition lives as long as this listener, so it keeps the last wheel position reported
        // by any earlier opening; OK applies whatever it holds then, 0 if the wheel never reported
        // a selection.
        ciDepartment.setOnItemClickListener(new View.OnClickListener() {
            int mPosition;

            @Override
            public void onClick(View v) {
                // Nothing can be set before a bill has been created or fetched.
                if (instorageInfo == null) {
                    return;
                }
                // The first tap only fetches; getDepartmentList opens the dialog itself when the
                // list arrives, and later taps use the cached list.
                if (mDepartmentListEntityList == null || mDepartmentListEntityList.size() <= 0) {
                    getDepartmentList(mainUrl);
                } else {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(InstorageDetailActivity.this);
                    List<String> wheelData = new ArrayList<>();
                    for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                        wheelData.add(item.Name);
                        // Preselects the wheel row whose department id matches the bill's current
                        // DepartmentId.
                        if (item.Id == instorageInfo.DepartmentId) {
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
                            instorageInfo.DepartmentId = mDepartmentListEntityList.get(mPosition).Id;
                            instorageInfo.DepartmentName = mDepartmentListEntityList.get(mPosition).Name;
                            ciDepartment.getEditText().setText(instorageInfo.DepartmentName);
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_department));
                    dialog.show();
                }
            }
        });
        ciAgent.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                // The agent list comes only from DataSaver; when it has not been loaded, the tap
                // does nothing.
                if (DataSaver.getAgentListData() == null) {
                    return;
                }
                WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                List<String> wheelData = new ArrayList<>();
                for (AgentListEntity.ValueEntity item : DataSaver.getAgentListData().Value) {
                    wheelData.add(item.Name);
                    // Preselects the bill's current employee by id when a bill is loaded.
                    if (instorageInfo != null && item.Id == instorageInfo.EmployeeId) {//和已经初始化的Agent匹配
                        dialog.setIndex(DataSaver.getAgentListData().Value.indexOf(
                                item
                        ));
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
                        // The OK button uses the last position reported by the wheel, like the
                        // department picker.
                        setEmployee(DataSaver.getAgentListData().Value.get(mPosition));
                    }
                });
                dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_agent));
                dialog.show();
            }
        });
        // The warehouse list is read from DataSaver here, and again when the bill's refresh of it
        // answers. While it is missing or empty, the warehouse dialog does not open.
        keepRepositoryList(DataSaver.getRepositoryList());
        ciRepository.getEditText().setEnabled(false);
        ciRepository.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                // With no warehouse list the tap does nothing.
                if (repositoryList != null) {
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
                            // The field and WarehouseId change only when a bill is loaded;
                            // otherwise a "data not loaded" message is shown.
                            if (instorageInfo != null) {
                                RepositoryListEntity.ValueEntity repository = repositoryList.get(mPosition);

                                ciRepository.getEditText().setText(repository.Name);
                                // Scan, manual add and each item screen read WarehouseId, so
                                // picking a warehouse here changes where later items are booked.
                                instorageInfo.WarehouseId = repository.Id;

                            } else {
                                ToastUtil.showToastShort(getString(R.string.data_is_not_loaded));
                            }
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
                    dialog.show();
                }
            }
        });

        // BillDate is stored in seconds. The picker starts from it converted to milliseconds
        // (86400 seconds become 86,400,000 ms); when it is still 0, the picker starts from today.
        ciDate.setOnItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                if (instorageInfo != null && instorageInfo.BillDate != 0) {
                    c.setTimeInMillis(instorageInfo.BillDate * 1000);
                } else {
                    c.setTimeInMillis(System.currentTimeMillis());
                    // Today's date is written into the bill as soon as the picker opens, so it is
                    // set even if the dialog is then cancelled.
                    if (instorageInfo != null) {
                        instorageInfo.BillDate = System.currentTimeMillis() / 1000;
                    }
                }
                DatePickerDialog dialog = new DatePickerDialog(mActivity,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // A new Calendar keeps the current time of day and only year,
                                // month and day change; the result is stored back in whole
                                // seconds.
                                Calendar c = Calendar.getInstance(Locale.CHINA);
                                c.set(year, monthOfYear, dayOfMonth);
                                ciDate.getEditText().setText(DateUtil.getFormatDate(c.getTimeInMillis()));
                                if (instorageInfo != null) {
                                    instorageInfo.BillDate = c.getTimeInMillis() / 1000;
                                }
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                dialog.show();
            }
        });
        // Shows today's date at first; in query mode setData replaces it with the bill's own date.
        ciDate.getEditText().setText(DateUtil.getFormatDate(System.currentTimeMillis()));
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // Typed text is trimmed before it is stored, and setData's own setText also passes
                // through here.
                if (instorageInfo != null) {
                    instorageInfo.Remark = s.toString().trim();
                }
            }
        });
        // Both query modes lock the header, hide Save and show the reverse button; changeBtnType
        // sets auditBtnType to 1 or 2, which decides the label of tvAudit and whether tvAntiAudit
        // reverses the audit or the posting.
        switch (showType) {
            case TYPE_CREATE://新建采购入库
                break;
            case TYPE_QUERY://查询采购入库(审核状态)
                setUiUnavailability();
                tvSave.setVisibility(View.GONE);
                tvAntiAudit.setText(R.string.anti_audit);
                tvAntiAudit.setVisibility(View.VISIBLE);
                changeBtnType(1);
                break;
            case TYPE_QUERY_2://查询采购入库(入账状态)
                setUiUnavailability();
                tvSave.setVisibility(View.GONE);
                tvAntiAudit.setText(R.string.negative_posting);
                tvAntiAudit.setVisibility(View.VISIBLE);
                changeBtnType(2);
                break;
        }
    }

    /**
     * Keeps the warehouse list the screen picks from, unless it is missing or empty.
     */
    private void keepRepositoryList(RepositoryListEntity data) {
        if (data != null && data.Value != null && data.Value.size() > 0) {
            repositoryList = data.Value;
        }
    }

    /**
     * 设置业务员
     */
    private void setEmployee(AgentListEntity.ValueEntity entity) {
        if (instorageInfo != null) {
            instorageInfo.EmployeeId = entity.Id;
            instorageInfo.EmployeeName = entity.Name;
        }
        ciAgent.getEditText().setText(entity.Name);
    }

    /**
     * 初始化业务员
     */
    private void initEmployee(CurrentUserEntity.ValueEntity employeeEntity) {
        if (instorageInfo != null) {
            instorageInfo.EmployeeId = employeeEntity.Id;
            instorageInfo.EmployeeName = employeeEntity.Name;
            instorageInfo.DepartmentId = employeeEntity.DepartmentId;
            instorageInfo.DepartmentName = employeeEntity.DepartmentName;
        }
        ciAgent.getEditText().setText(employeeEntity.Name);
    }

    /**
     * Must run after instorageInfo is set. It makes sure the item list exists, shares it through
     * DataSaver, fills create-mode defaults or query-mode display, and finally builds the item
     * list view.
     */
    private void setData(boolean isCreateItemETC) {
        if (instorageInfo.PurchaseEnterBillItemList == null) {
            instorageInfo.PurchaseEnterBillItemList = new ArrayList<>();
        }
            /*将itemList放进内存*/
        DataSaver.setCurrentInstorageItemList(instorageInfo.PurchaseEnterBillItemList);
        if (isCreateItemETC) {//新建界面
            // The experience account takes the first agent from the server list; other accounts
            // use the logged-in user as employee and department.
            if (DataSaver.getCurrentAccount()) {//业务员取服务端业务员列表的第一位
                if (DataSaver.getAgentListData() != null && DataSaver.getAgentListData().Value != null
                        && DataSaver.getAgentListData().Value.size() > 0) {
                    setEmployee(DataSaver.getAgentListData().Value.get(0));
                }
            } else {//业务员就是当前用户
                CurrentUserEntity.ValueEntity employee = DataSaver.getCurrentUser();
                if (employee != null) {//将当前员工的部门ID和Name设置为当前单据的部门
                    initEmployee(employee);
                }
            }
            // A new bill takes the first warehouse when the list is loaded; otherwise the user picks
            // one once the list has come.
            if (repositoryList != null) {
                // repositoryList is never empty when not null, so index 0 exists.
                instorageInfo.WarehouseId = repositoryList.get(0).Id;
                ciRepository.getEditText().setText(repositoryList.get(0).Name);
            }


            //传入了客户信息时，设置供应商
            if (customerEntity != null) {
                if (customerEntity.TraderContactList != null && customerEntity.TraderContactList.size() > 0) {

                    TraderContactEntity contactItem = customerEntity.TraderContactList.get(0);
                    instorageInfo.TraderId = contactItem.TraderId;
                }

                // The supplier field and ExTraderName both take the customer's name.
                ciSupplier.getEditText().setText(customerEntity.Name);
                instorageInfo.TraderId = customerEntity.Id;
                instorageInfo.ExTraderName = customerEntity.Name;
            }

            // New bills start with an empty invoice type, payment method and remark, and Status 1,
            // which createItemView checks before allowing item taps.
            instorageInfo.InvoiceType = "";//发票类型
            instorageInfo.Status = 1;//状态
            instorageInfo.Remark = "";//备注
            instorageInfo.PayMethod = "";//支付方式
        } else {//查询模式
            //根据仓库ID，遍历仓库，将ID匹配的仓库名再次设置
            if (repositoryList != null && repositoryList.size() > 0) {
                for (RepositoryListEntity.ValueEntity repository : repositoryList) {
                    if (repository.Id == instorageInfo.WarehouseId) {
                        ciRepository.getEditText().setText(repository.Name);
                    }
                }
            }
            ciSupplier.getEditText().setText(instorageInfo.ExTraderName);
            // The date row hidden in initView is shown again with the bill's own date, converted
            // from seconds to milliseconds.
            ciDate.setVisibility(View.VISIBLE);
            ciDate.getEditText().setText(DateUtil.getFormatDate(instorageInfo.BillDate * 1000));
        }
        // Setting the text fires the remark watcher, which writes the trimmed text back into
        // Remark.
        ciRemark.getEditText().setText(instorageInfo.Remark);//备注
        // Shows Amount as sent by the server, prefixed with the yuan sign.
        tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(instorageInfo.Amount));//总额
        // Builds the summary from two resource strings, the number of item lines and the total
        // quantity; three lines with quantities 1, 2 and 2.5 show 3 and 5.5.
        tvTotalGoods.setText(getString(R.string.common) + instorageInfo.PurchaseEnterBillItemList.size() + getString(R.string.statistics_goods) + getGoodsTotalCount());
        ciAgent.getEditText().setText(instorageInfo.EmployeeName);//业务员
        ciDepartment.getEditText().setText(instorageInfo.DepartmentName);//部门名

        // The first call builds the adapter; when the adapter already exists, a call with ifInit
        // true changes nothing.
        createItemView(true, 0, 0);
    }


    private void createInstorageItemView(boolean showData) {
        double allTotalPrice = 0;

        for (PurchaseEnterBillItem.ValueEntity item : instorageInfo.PurchaseEnterBillItemList) {
            if (item.Quantity > 0) {
                if (item.ProductUnitList != null) {
                    ChosenGoodsItem itemView = new ChosenGoodsItem(this, true);

                    for (ProductUnitEntity.ValueEntity unitItem : item.ProductUnitList) {
                        if (unitItem != null) {
                            if (unitItem.Id == item.UnitId) {//先匹配单位，之后重新赋值单位名字，覆盖掉ExUnitName;
                                itemView.setPrice(getString(R.string.warehouse_title) + item.Quantity + unitItem.Name);
                            }
                        }
                    }
                    itemView.setUnit(item.PackSpec);

                    itemView.setTotalPrice("￥" + NumberUtil.formatDouble2String(item.TotalPrice));
                    itemView.setDiscount(getString(R.string.discount_title) + NumberUtil.formatDiscount(item.Discount) + getString(R.string.discount));
                    allTotalPrice += item.TotalPrice;
                    itemView.setName(item.ExProductName);
                    final PurchaseEnterBillItem.ValueEntity tempItem = item.clone();

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mActivity, InstorageItemActivity.class);
                            intent.putExtra("instorageItem", tempItem);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        if (!showData) {
            instorageInfo.Amount = NumberUtil.formatDouble(allTotalPrice);
            tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(instorageInfo.Amount));
            tvTotalGoods.setText(getString(R.string.common) + instorageInfo.PurchaseEnterBillItemList.size() + getString(R.string.statistics_goods) + getGoodsTotalCount());
        }
    }


    /**
     * The first call sets up the RecyclerView, divider and adapter on the shared item list. Later
     * calls with ifInit false redraw after an item change, recompute Amount and the totals, and
     * mark the bill as not yet saved for the audit button.
     */
    private void createItemView(boolean ifInit, int operationItemType, int operationItemPosition) {
        if (mItemAdapter == null) {
            lvContent.setLayoutManager(new LinearLayoutManager(this));
            lvContent.addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
            // The adapter receives the price permission, so whether purchase prices show is fixed
            // when the adapter is created.
            mItemAdapter = new PurchaseEnterBillItemRecycleViewAdapter(this, VIEW_PURCHASEPRICE_PERMISSION);
            mItemAdapter.setItems(instorageInfo.PurchaseEnterBillItemList);
            lvContent.setAdapter(mItemAdapter);
            // Items can be opened only while Status is 1.
            if (instorageInfo.Status == 1) {
                mItemAdapter.setOnItemClickListener(new PurchaseEnterBillItemRecycleViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(mActivity, InstorageItemActivity.class);
                        // Passes an index into the item list, not the item itself. A position past
                        // the end is clamped to the last index; with 3 items, position 5 becomes
                        // 2.
                        if (position < instorageInfo.PurchaseEnterBillItemList.size()) {
                            intent.putExtra("instorageItem", position);
                        } else {
                            intent.putExtra("instorageItem", instorageInfo.PurchaseEnterBillItemList.size() - 1);
                        }
                        //每个item的操作需要这个仓库ID来判断当前入到哪个仓库
                        intent.putExtra("WarehouseId", instorageInfo.WarehouseId);
                        startActivity(intent);
                    }
                });
            }
        } else {
            if (!ifInit) {
                isSave = false;
                double allTotalPrice = 0;
                // Sums TotalPrice over every line, including zero-quantity lines; for example
                // lines of 10.5 and 4 give Amount 14.5.
                for (PurchaseEnterBillItem.ValueEntity item : instorageInfo.PurchaseEnterBillItemList) {
                    allTotalPrice += item.TotalPrice;
                }
                mItemAdapter.setItems(instorageInfo.PurchaseEnterBillItemList);

                instorageInfo.Amount = NumberUtil.formatDouble(allTotalPrice);

                tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(instorageInfo.Amount));
                tvTotalGoods.setText(getString(R.string.common) + instorageInfo.PurchaseEnterBillItemList.size() + getString(R.string.statistics_goods) + getGoodsTotalCount());
                try {
                    // Operation 0 means an item was added at the end, 1 that the item at the
                    // position changed and 2 that it was removed. Any other value, including the
                    // -1 default, redraws everything, and an exception from a targeted notify also
                    // falls back to a full redraw.
                    switch (operationItemType) {
                        case 0:
                            mItemAdapter.notifyItemInserted(mItemAdapter.getItemCount() - 1);
                            break;
                        case 1:
                            mItemAdapter.notifyItemChanged(operationItemPosition);
                            break;
                        case 2:
                            mItemAdapter.notifyItemRemoved(operationItemPosition);
                            break;
                        default:
                            mItemAdapter.notifyDataSetChanged();
                            break;
                    }
                } catch (Exception e) {
                    mItemAdapter.notifyDataSetChanged();
                }
                // After any change the form scrolls down to show the end of the item list.
                if (instorageInfo.PurchaseEnterBillItemList.size() > 0) {
                    scrollView.fullScroll(View.FOCUS_DOWN);    //快速滚动到最下面
                }
            }
        }
    }

    /**
     * Runs on the worker thread started by the receiver. A missing extra becomes -1, which later
     * causes a full redraw. When serialization gives null or an empty string, no message is sent
     * and nothing is saved.
     */
    private synchronized void autoSaveSendMessage(Intent intent) {
        int operationItemType = intent.getIntExtra("operationItemType", -1);
        int operationItemPosition = intent.getIntExtra("operationItemPosition", -1);
        String gzipOrderStr = createGoodsItemAuto();
        if (!StringUtil.isEmpty(gzipOrderStr)) {
            Message msg = new Message();
            msg.what = 1;
            // The handler receives the gzipped JSON, which onAutoSave sends unchanged as the
            // request body.
            msg.obj = ZipUtil.gzip(gzipOrderStr);
            msg.arg1 = operationItemType;
            msg.arg2 = operationItemPosition;
            autoHandler.sendMessage(msg);
        }
    }


    /**
     * 在后台线程中计算总额并序列化单据
     */
    private synchronized String createGoodsItemAuto() {
        if (instorageInfo == null || instorageInfo.PurchaseEnterBillItemList == null) {
            return null;
        }
        double allTotalPrice = 0;
        //复制一个引用
        InstorageDetailEntity.ValueEntity tempOrderInfo = instorageInfo;
        String gzipOrderStr = null;
        try {
            for (PurchaseEnterBillItem.ValueEntity item : instorageInfo.PurchaseEnterBillItemList) {
                if (item.Quantity > 0) {
                    allTotalPrice += item.TotalPrice;
                }
            }
            instorageInfo.Amount = NumberUtil.formatDouble(allTotalPrice);
            gzipOrderStr = JsonUtils.serialize(tempOrderInfo);
        } catch (Exception e) {

        }

        return gzipOrderStr;
    }

    /**
     * 删单确定监听
     */
    private View.OnClickListener deleteOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.receive_dialog_title)
                    .setMessage(R.string.order_delete_warn)
                    .setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteOrder(mainUrl);
                        }
                    })
                    .show()
                    .setCancelable(false);
        }
    };

    /**
     * 打印监听
     */
    private View.OnClickListener printOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrintPageUtil.showPopupWindow(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, 3, instorageInfo, mainUrl, titleView);
        }
    };

    /**
     * 动态添加商品
     */
    private void openScanPage() {
        if (instorageInfo != null) {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("billId", instorageInfo.Id);
            intent.putExtra("type", TYPE_CREATE);
            intent.putExtra("WarehouseId", instorageInfo.WarehouseId);
            startActivity(intent);
        }
    }

    /**
     * Opens the goods list with the same bill and warehouse details as the scanner; changes come
     * back the same way.
     */
    private void openManualChoosePage() {
        if (instorageInfo != null) {
            Intent intent = new Intent(this, GoodsListActivity.class);
            intent.putExtra("billId", instorageInfo.Id);
            intent.putExtra("WarehouseId", instorageInfo.WarehouseId);
            intent.putExtra("type", TYPE_CREATE);
            startActivity(intent);
        }
    }

    /**
     * 保存采购入库订单
     *
     * @param url     服务器请求地址
     * @param isAudit 保存成功后是否接着审核
     */
    private void onSaveClick(String url, final boolean isAudit) {
        if (instorageInfo == null) {
            if (isAudit) {
                ToastUtil.showToastShort(getString(R.string.cant_audit));
            } else {
                ToastUtil.showToastShort(getString(R.string.cant_save));
            }
            return;
        }

        if (instorageInfo.WarehouseId == 0) {
            ToastUtil.showToastShort(getString(R.string.warehouse_toast_none));
            return;
        }
        if (instorageInfo.PurchaseEnterBillItemList == null || instorageInfo.PurchaseEnterBillItemList.size() == 0) {
            ToastUtil.showToastShort(getString(R.string.instorage_activity_save_item_none));
            return;
        }
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PurchaseEnterBill");
        params.put("Param", "");
        params.put("Body", ZipUtil.gzip(JsonUtils.serialize(instorageInfo)));
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Save", params, InstorageDetailEntity.class, new RequestListener<InstorageDetailEntity>() {
            @Override
            public void onStart() {
                super.onStart();
                tvSave.setEnabled(false);
            }

            @Override
            public void onSuccess(InstorageDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        if (!isAudit) {//审核时不需要显示保存成功
                            ToastUtil.showToastShort(getString(R.string.save_success));
                        }
                        // The server's copy becomes the local bill; its item list is shared again
                        // through DataSaver so item screens and auto-save use the new list.
                        instorageInfo = entity.Value;
                        ciDate.getEditText().setText(DateUtil.getFormatDate(instorageInfo.BillDate * 1000));

                        DataSaver.setCurrentInstorageItemList(instorageInfo.PurchaseEnterBillItemList);

                        refresh = true;
                        isSave = true;
                        // The delete icon comes back once the bill exists on the server.
                        titleView.setRightImageVisibility(View.VISIBLE);
                        // After a save started by the audit button, the audit request goes out
                        // only once the save has succeeded.
                        if (isAudit){
                            auditInstorageInfo(mainUrl);
                        }
                    } else {
                        if (!isAudit) {
                            ToastUtil.showToastShort(getString(R.string.save_failure));
                        }
                    }

                } else {
                    // A server error with an Information text asks the user to confirm and then
                    // refetches the bill; that refresh only reloads it if Status is still 1.
                    if (entity.Information == null) {
                        ToastUtil.showToastShort(getString(R.string.network_exception));
                    } else {
                        new AlertDialog.Builder(InstorageDetailActivity.this)
                                .setTitle(R.string.receive_dialog_title)
                                .setMessage(R.string.order_commit_error)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    dialog.dismiss();
                                    getInstorageData(mainUrl, true);
                                }).show()
                                .setCancelable(false);
                    }
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                tvSave.setEnabled(true);
            }

            // Transport failures and request errors also refetch the bill, so the screen shows the
            // server's current state.
            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                getInstorageData(mainUrl, true);

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                getInstorageData(mainUrl, true);
            }
        });
    }

    /**
     * 审核采购入库订单
     *
     * @param url 服务器请求地址
     */
    private void auditInstorageInfo(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PurchaseEnterBill");
        params.put("Param", "[1]");
        params.put("Body", ZipUtil.gzip(JsonUtils.serialize(instorageInfo)));
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Execute", params, InstorageDetailEntity.class, new RequestListener<InstorageDetailEntity>() {
            @Override
            public void onStart() {
                super.onStart();
                tvAudit.setEnabled(false);
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                tvAudit.setEnabled(true);
            }

            @Override
            public void onSuccess(final InstorageDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        instorageInfo = entity.Value;
                        ToastUtil.showToastShort(getString(R.string.audit_success));
                        changeBtnType(1);
                    }
                    refresh = true;
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                }
            }
        });

    }

    /**
     * 审核/入账单据
     */
    private void onAuditClick(String url) {
        if (instorageInfo == null) {
            ToastUtil.showToastShort(getString(R.string.instorage_activity_audit_item_none));
            return;
        }
        if (instorageInfo.PurchaseEnterBillItemList == null || instorageInfo.PurchaseEnterBillItemList.size() == 0) {
            ToastUtil.showToastShort(getString(R.string.instorage_activity_save_item_none));
            return;
        }
        if (instorageInfo.WarehouseId == 0) {
            ToastUtil.showToastShort(getString(R.string.warehouse_toast_none));
            return;
        }
        if (auditBtnType == 2) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PurchaseEnterBill");
        switch (auditBtnType) {
            default:
                params.put("Param", "[1]");
                break;
            case 1:
                params.put("Param", "[3]");
                break;
            case 2:
                break;
        }
        params.put("Body", ZipUtil.gzip(JsonUtils.serialize(instorageInfo)));
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Execute", params, InstorageDetailEntity.class, new RequestListener<InstorageDetailEntity>() {
            @Override
            public void onSuccess(final InstorageDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        instorageInfo = entity.Value;
                        // The reply is handled by auditBtnType as it is when the answer arrives:
                        // stage 0 moves to 1, stage 1 moves to 2.
                        switch (auditBtnType) {
                            case 0:
                                ToastUtil.showToastShort(getString(R.string.audit_success));
                                changeBtnType(1);
                                break;
                            case 1:
                                ToastUtil.showToastShort(getString(R.string.account_success));
                                changeBtnType(2);
                                break;
                            default:
                                break;
                        }
                    }
                    refresh = true;
                    isSave = true;
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                }
            }
        });

    }

    /**
     * 根据审核、入账状态改变按钮样式
     *
     * @param type 当前状态（入库单审核后才可入账）
     */
    private void changeBtnType(int type) {
        auditBtnType = type;
        if (showType == TYPE_CREATE) {
            tvSave.setVisibility(View.GONE);
            tvAntiAudit.setVisibility(View.VISIBLE);
        }
        rlAddIcons.setVisibility(View.GONE);
        setUiUnavailability();

        if (printerMap != null) {
            titleView.setRightIconClickListener(null);
            // With one printer the loop leaves singlePrinter set to that name and the tap prints
            // straight to it; with none, the tap opens print settings and waits for a result.
            if (printerMap.size() < 2) {//如果打印机只有一台或者为空那么只显示文字没有图标
                for (String printerName : printerMap.keySet()) {
                    singlePrinter = printerName;
                }
                titleView.setRightImageVisibility(View.GONE);
                titleView.setRightTextClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (printerMap.size() == 1) {
                            PrintPageUtil.singlePrinter(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                                    3, instorageInfo, mainUrl, singlePrinter);
                        } else {

                            Intent intent = new Intent(InstorageDetailActivity.this, MainPrintSettingsActivity.class);
                            intent.putExtra("Configure", true);
                            startActivityForResult(intent, REQUEST_CONFIGURE_PRINT_SETTINGS);
                        }
                    }
                });
            } else {//打印机数量大于1那么只显示图标
                // With two or more printers the right text is hidden and the title icon opens the
                // printer menu.
                titleView.setRightTextVisibility(View.GONE);
                titleView.setImageRight(R.drawable.ic_title_more);
                titleView.setRightIconClickListener(printOnclickListener);
            }
        }

        // Stage 1 shows the accounting label and makes the reverse button undo the audit; any
        // other stage shows the payment label and makes it undo the posting.
        if (type == 1) {
            tvAudit.setText(getString(R.string.account));
            tvAudit.setBackgroundColor(Color.parseColor("#1C7FFB"));
            tvAntiAudit.setText(R.string.anti_audit);
        } else {
            tvAudit.setText(getString(R.string.payment));
            tvAudit.setBackgroundColor(Color.parseColor("#27AF1B"));
            tvAntiAudit.setText(R.string.negative_posting);
        }
    }

    /**
     * When storage access is granted, the print file is built and sent to the Bluetooth address
     * stored in preferences; if it is refused, a message is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                String address = PreferencesUtil.getString("BluetoothAddress");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PrintPageUtil.genPrintFileAndPrint(mActivity, address);
                } else {
                    ToastUtil.showToastShort(getString(R.string.refuse_permission));

                }
                break;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so later broadcasts no longer reach this screen, and clears the shared item
        // list so no other screen keeps editing this bill's items.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        DataSaver.setCurrentInstorageItemList(null); //销毁时将item集合置空
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through doBackClick so the result code is set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doBackClick();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAntiAudit: {
                // Undoes the audit in TYPE_QUERY mode or at stage 1, and undoes the posting
                // otherwise; each path needs its own permission, and without it a dialog explains
                // why.
                if (showType == TYPE_QUERY || auditBtnType == 1) {//反审核
                    if (ANTI_AUDIT_PERMISSION) {
                        antiAuditAndNegativePosting(mainUrl, true);
                    } else {
                        PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_anti_audit_permission));
                    }
                } else {//反入账
                    if (NEGATIVE_POSTING_PERMISSION) {
                        antiAuditAndNegativePosting(mainUrl, false);
                    } else {
                        PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_negative_posting_permission));
                    }
                }
                break;
            }
            case R.id.tvAudit: {
                // When the bill is saved, stage 1 needs the accounting permission and any other
                // stage needs the audit permission. With unsaved item changes, the audit
                // permission is checked and the bill is saved first, then audited.
                if (isSave) {
                    switch (auditBtnType) {
                        default:
                            if (AUDIT_PERMISSION) {
                                onAuditClick(mainUrl);
                            } else {
                                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_audit_permission));
                            }
                            break;
                        case 1:
                            if (ACCOUNTING_PERMISSION) {
                                onAuditClick(mainUrl);
                            } else {
                                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_accounting_permission));
                            }
                            break;
                    }
                } else {
                    if (AUDIT_PERMISSION) {
                        onSaveClick(mainUrl, true);
                    } else {
                        PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_audit_permission));
                    }
                }
                break;
            }
            case R.id.tvManualAdd:
                openManualChoosePage();
                break;
            case R.id.tvSave:
                onSaveClick(mainUrl, false);
                break;
            case R.id.tvScan:
                openScanPage();
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed return from print settings reloads the printer list.
        if (requestCode == REQUEST_CONFIGURE_PRINT_SETTINGS && resultCode == RESULT_OK) {
            printerMap = PrintPageUtil.getPrinter(false);
        }
    }

    /**
     * 图标删单网络访问
     */
    private void deleteOrder(String url) {
        RequestParams params = new RequestParams();
        params.put("Token", AppInfoUtil.getToken());
        params.put("DataTypeName", "PurchaseEnterBill");
        params.put("Body", "");
        //需要单号和单据修改时间来判断单据是否可以删除
        params.put("Param", "[102," + instorageInfo.Id + "," + instorageInfo.ModifiedTime + "]");

        Requester.post(url + "/Delete",
                params, InstorageDetailEntity.class, new RequestListener<InstorageDetailEntity>() {

                    @Override
                    public void onSuccess(InstorageDetailEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            ToastUtil.showToastShort(getString(R.string.delete_success));
                            ivOrderDeleted.setVisibility(View.VISIBLE);
                            setUiUnavailability();
                            titleView.setRightImageVisibility(View.GONE);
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
     * 反审核/反入账网络访问
     */
    private void antiAuditAndNegativePosting(String url, final boolean antiAudit) {
        LogUtil.e("url", mainUrl);
        if (instorageInfo != null) {
            RequestParams params = new RequestParams();
            params.put("Token", AppInfoUtil.getToken());
            params.put("DataTypeName", "PurchaseEnterBill");
            params.put("Body", ZipUtil.gzip(JsonUtils.serialize(instorageInfo)));
            if (antiAudit) {
                params.put("Param", "[2]");
            } else {
                params.put("Param", "[4]");
            }
            Requester.post(url + "/Execute",
                    params, InstorageDetailEntity.class, new RequestListener<InstorageDetailEntity>() {

                        @Override
                        public void onSuccess(InstorageDetailEntity entity) {
                            super.onSuccess(entity);
                            if (!entity.HasError) {
                                if (entity.Value != null) {
                                    if (antiAudit) {
                                        ToastUtil.showToastShort(getString(R.string.anti_audit_successful));
                                    }else {
                                        ToastUtil.showToastShort(getString(R.string.negative_posting_successful));
                                    }
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            } else {
                                ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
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

        } else {
            // With no bill loaded, nothing is sent and a message is shown.
            ToastUtil.showToastShort(getString(R.string.nothing_order_information));

        }
    }

    /**
     * 获取部门列表
     */
    private void getDepartmentList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "DepartmentList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, DepartmentListEntity.class, new RequestListener<DepartmentListEntity>() {
            int mPosition;

            @Override
            public void onSuccess(DepartmentListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    mDepartmentListEntityList = entity.Value;
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(InstorageDetailActivity.this);
                    List<String> wheelData = new ArrayList<>();
                    for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                        wheelData.add(item.Name);
                        if (item.Id == instorageInfo.DepartmentId) {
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
                            instorageInfo.DepartmentId = mDepartmentListEntityList.get(mPosition).Id;
                            instorageInfo.DepartmentName = mDepartmentListEntityList.get(mPosition).Name;
                            ciDepartment.getEditText().setText(instorageInfo.DepartmentName);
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
                ToastUtil.showToastShort(R.string.the_web_is_deserted);
            }
        });
    }


    /**
     * 自动保存
     *
     * @param url                   服务器请求地址
     * @param operationItemType     操作对象的类型
     *                              0 = 添加
     *                              1 = 修改
     *                              2 = 删除
     * @param operationItemPosition 操作对象的位置
     * @param orderJson             订单的json
     */
    public synchronized void onAutoSave(String url, final int operationItemType, final int operationItemPosition, final String orderJson) {
        if (instorageInfo == null) {
            return;
        }
        if (instorageInfo.PurchaseEnterBillItemList.size() == 0) {
            createItemView(false, operationItemType, operationItemPosition);
            return;
        }


        if (instorageInfo.WarehouseId == 0 || instorageInfo.PurchaseEnterBillItemList == null
                || instorageInfo.PurchaseEnterBillItemList.size() == 0) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PurchaseEnterBill");
        params.put("Param", "");


        // The body is already gzipped JSON, produced by autoSaveSendMessage or
        // getOrderDataAutoSave.
        params.put("Body", orderJson);

        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Save",
                params, InstorageDetailEntity.class, new RequestListener<InstorageDetailEntity>() {

                    @Override
                    public void onSuccess(InstorageDetailEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            // Any accepted save clears the retry flag, so the next rejection can
                            // retry once again.
                            autoSaveRetried = false;
                            if (entity.Value != null) {
                                LogUtil.d("onAutoSave()", getString(R.string.save_success));
                                instorageInfo = entity.Value;

                                DataSaver.setCurrentInstorageItemList(instorageInfo.PurchaseEnterBillItemList);

                                refresh = true;

                                // The redraw uses the operation type and position carried in from
                                // the broadcast.
                                if (instorageInfo != null) createItemView(false, operationItemType, operationItemPosition);
                            }
                        } else {
                            //出错重新获取服务端数据
                            if (!autoSaveRetried) {
                                // First rejection: refetch the bill and try again. Second
                                // rejection in a row: clear the flag and only log it.
                                autoSaveRetried = true;
                                getOrderDataAutoSave(url, operationItemType, operationItemPosition);
                            } else {
                                autoSaveRetried = false;
                                LogUtil.e("onAutoSave()", getString(R.string.save_failure));
                            }
                        }
                    }


                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        // Transport failures and request errors only show a message; the bill
                        // stays unsaved and the view keeps its earlier state.
                        super.onFailure(errorCode, errorMsg, throwable);
                        //自动保存失败
                        ToastUtil.showToastShort(R.string.autosave_sales_bill_failed_network);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        //自动保存失败
                        ToastUtil.showToastShort(getString(R.string.auto_save_failed_network));
                    }
                });
    }

    /**
     * 请求订单详情服务器数据
     * 用在自动保存的时候，不需要显示ProgressDialog
     */
    private synchronized void getOrderDataAutoSave(final String url, final int operationItemType, final int operationItemPosition) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PurchaseEnterBill");
        params.put("Body", "Id=" + instorageInfo.Id);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Fetch", params, InstorageDetailEntity.class,
                new RequestListener<InstorageDetailEntity>() {
                    @Override
                    public void onSuccess(InstorageDetailEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError && entity.Value != null) {
                            // A bill whose Status is no longer 1 is not saved again; only the
                            // already-audited message is shown.
                            if (entity.Value.Status != 1) {
                                ToastUtil.showToastShort(R.string.purchaseenter_bill_audited);
                            } else {
                                instorageInfo = entity.Value;

                                // The server's header is kept, but the items come from the list
                                // shared with the item screens, so the user's local item changes
                                // are what gets saved.
                                instorageInfo.PurchaseEnterBillItemList = DataSaver.getCurrentInstorageItemList();

                                // Goes back into onAutoSave with a freshly gzipped body. If the
                                // server rejects the save again, onAutoSave gives up.
                                onAutoSave(mainUrl, operationItemType, operationItemPosition, ZipUtil.gzip(JsonUtils.serialize(instorageInfo)));
                            }
                        } else {
                            LogUtil.e(InstorageDetailActivity.class.getName(), "getOrderDataAgain() 请求失败");
                            LogUtil.e("getOrderDataAgain", getString(R.string.network_exception));
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        getOrderDataAutoSave(url, operationItemType, operationItemPosition);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        getOrderDataAutoSave(url, operationItemType, operationItemPosition);
                    }
                });
    }


}
