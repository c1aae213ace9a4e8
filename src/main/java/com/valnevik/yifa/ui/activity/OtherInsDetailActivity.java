/*
 * Shows one stock-in or stock-out bill so the user can create or load it, edit it, save it, audit
 * it, reverse the audit, delete it and print it. A new bill comes from the server's Create call
 * and an existing one from Fetch. Either way the result goes into instorageInfo, then setData
 * fills the fields and createItemView binds the item lines to the RecyclerView adapter. Item edits
 * made on other screens arrive as a local broadcast. A worker thread serializes the bill, and
 * autoHandler hands it back to the main thread, where onAutoSave posts SaveLoad and redraws the
 * list. The item list is also handed to DataSaver so other screens can read it.
 */
package com.valnevik.yifa.ui.activity;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.LinearLayout;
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
import com.valnevik.yifa.net.custom.entity.DepartmentListEntity;
import com.valnevik.yifa.net.custom.entity.OtherInsDetailEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.entity.StockInBillItem;
import com.valnevik.yifa.ui.adapter.OtherInsBillItemRecycleViewAdapter;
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
 * Every server call posts DataTypeName "StockInOutBill" (the department list uses
 * "DepartmentList"), a Param array that starts with stockType, and a Token. Each success handler
 * first checks entity.HasError and then entity.Value.
 */
public class OtherInsDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the mode (TYPE_CREATE, TYPE_QUERY or TYPE_QUERY2). When it is missing,
     * the screen uses TYPE_CREATE.
     */
    public static final String INTENT_SHOW_TYPE = "intent_show_type";
    /**
     * Intent extra key for stockType. When it is missing, the screen uses 303.
     */
    public static final String INTENT_CONTENT_TYPE = "intent_content_type";
    public static final int TYPE_CREATE = 1;//新建
    public static final int TYPE_QUERY = 2;//查询
    /**
     * TYPE_QUERY2 makes init call changeBtnType(1) at once, so the bill opens locked, with the
     * audit button shown as approved.
     */
    public static final int TYPE_QUERY2 = 3;//查询2 用于已审核
    /**
     * Request code for the print settings screen. onActivityResult reloads printerMap when that
     * screen returns RESULT_OK.
     */
    private static final int REQUEST_CONFIGURE_PRINT_SETTINGS = 18;
    /**
     * Request code that is handed to PrintPageUtil and matched again in onRequestPermissionsResult
     * before the print file is generated.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    ImageView ivOrderDeleted;
    FrameLayout flContentCover;
    TitleView titleView;
    RelativeLayout rlAddIcons;
    RecyclerView lvContent;
    LinearLayout llAddGoodsContainer;
    CustomEditItem ciRepository;
    CustomEditItem ciDepartment;
    CustomEditItem ciDate;
    CustomEditItem ciAgent;
    CustomEditItem ciRemark;
    TextView tvTotalPrice;
    TextView tvTotalGoods;
    TextView tvScan;
    TextView tvManualAdd;
    TextView tvSave;
    TextView tvAudit;
    TextView tvAntiAudit;
    ObservableScrollView scrollView;
    FloatingActionButton fab;
    FloatingActionButton fab2;
    /**
     * Holds the mode read from INTENT_SHOW_TYPE. It picks the create or fetch path and the initial
     * title and button state.
     */
    private int showType;
    /**
     * Id of the bill to fetch. When it is 0 (the default), a new bill is created even in query
     * mode.
     */
    private int instorageId;
    /**
     * Sent as the first Param element in every bill request. The value 303 selects the other-ins
     * title and messages, and any other value selects the other-out ones.
     */
    private int stockType;
    /**
     * Warehouses offered by the picker. Only keepRepositoryList assigns it, and only with a
     * non-empty list, so it is either null or non-empty.
     */
    private List<RepositoryListEntity.ValueEntity> repositoryList;
    /**
     * The bill being edited. It is null until Create or Fetch returns, and it is replaced by each
     * successful save, audit, auto-save or refetch. Most handlers guard against null because taps
     * can come before the first response.
     */
    private OtherInsDetailEntity.ValueEntity instorageInfo;
    private OtherInsBillItemRecycleViewAdapter mItemAdapter;
    private boolean hideBtn;
    /**
     * Set by changeBtnType. onAuditClick shows the success toast and locks the screen only while
     * it is 0.
     */
    private int auditBtnType;
    /**
     * Set after a successful save, auto-save, audit or delete. While it is true, the back key and
     * the title back icon return RESULT_OK to the caller.
     */
    private boolean refresh;
    /**
     * Allows exactly one refetch-and-resend after the server rejects an auto-save. It is cleared
     * on the next success or after the second failure.
     */
    private boolean autoSaveRetried;
    /**
     * Set to false when createItemView redraws the lines after a change, and set back to true by a
     * successful save or audit.
     */
    private boolean isSave = true;
    private LocalBroadcastManager mLocalBroadcastManager;
    private AutoSaveBroadcastReceiver mReceiver;
    /**
     * Printers from PrintPageUtil.getPrinter. changeBtnType uses its size to choose direct
     * printing or the print popup.
     */
    private Map<String, Boolean> printerMap;
    private String singlePrinter;
    private boolean isPcPrintSuccess;
    /**
     * Created in onCreate on the main thread, so onAutoSave runs there even though the message is
     * built on a worker thread.
     */
    private Handler autoHandler;
    /**
     * Turned off for good once the user confirms hiding the floating buttons. The scroll listener
     * then stops showing fab2 again.
     */
    private boolean isNeedShow = true;
    private boolean AUDIT_PERMISSION;
    private boolean ANTI_AUDIT_PERMISSION;
    private boolean VIEW_PURCHASEPRICE_PERMISSION;
    private String mainUrl;
    /**
     * Department list cached by getDepartmentList. The department field fetches it on first use
     * and reuses it after that.
     */
    private List<DepartmentListEntity.ValueEntity> mDepartmentListEntityList;
    /**
     * Asks for confirmation before deleteOrder. The dialog cannot be cancelled, so one of its two
     * buttons has to be pressed.
     */
    private View.OnClickListener deleteOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string.order_delete_warn).setNegativeButton(getString(R.string.select_false), (dialog, which) -> dialog.dismiss()).setPositiveButton(getString(R.string.select_true), (dialog, which) -> {
                dialog.dismiss();
                deleteOrder(mainUrl);
            }).show().setCancelable(false);
        }
    };
    /**
     * Opens the print popup for this bill. changeBtnType installs it on the title's right icon
     * only when two or more printers are configured.
     */
    private View.OnClickListener printOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrintPageUtil.showPopupWindow(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, 4, instorageInfo, mainUrl, titleView);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_ins_detail);
        // The experience account talks to the experience server. Every later request uses mainUrl,
        // so it must be set before initView starts loading.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        // Read once here, and read again only when the print settings screen returns RESULT_OK.
        printerMap = PrintPageUtil.getPrinter(false);
        initPermission();
        initView();
        // Handles only what == 1 messages from autoSaveSendMessage. arg1 is the operation type,
        // arg2 the item position, and obj the gzipped bill JSON.
        autoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    onAutoSave(mainUrl, msg.arg1, msg.arg2, (String) msg.obj);
                }
            }
        };
    }

    private void initPermission() {
        // The experience account and administrators get audit, reverse-audit and purchase-price
        // rights. Other users take each right from preferences.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {//当前为账号默认为员工兼管理员
            AUDIT_PERMISSION = true;
            ANTI_AUDIT_PERMISSION = true;
            VIEW_PURCHASEPRICE_PERMISSION = true;
        } else {
            AUDIT_PERMISSION = PreferencesUtil.getBoolean("audit_permission");
            ANTI_AUDIT_PERMISSION = PreferencesUtil.getBoolean("anti_audit_permission");
            VIEW_PURCHASEPRICE_PERMISSION = PreferencesUtil.getBoolean("viewpurchaseprice_permission");
        }
    }

    /**
     * Binds the views and wires the receiver, the floating buttons and the click handlers. It then
     * reads the intent extras and starts either the create or the fetch request.
     */
    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);
        tvTotalGoods = (TextView) findViewById(R.id.tv_totalGoods);
        ciRepository = (CustomEditItem) findViewById(R.id.ciRepository);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        ciDepartment = (CustomEditItem) findViewById(R.id.ciDepartment);
        llAddGoodsContainer = (LinearLayout) findViewById(R.id.llAddGoodsContainer);
        ciDate = (CustomEditItem) findViewById(R.id.ciDate);
        ciAgent = (CustomEditItem) findViewById(R.id.ciAgent);
        tvSave = (TextView) findViewById(R.id.tvSave);
        tvAudit = (TextView) findViewById(R.id.tvAudit);
        tvManualAdd = (TextView) findViewById(R.id.tvManualAdd);
        tvScan = (TextView) findViewById(R.id.tvScan);
        flContentCover = (FrameLayout) findViewById(R.id.flContentCover);
        rlAddIcons = (RelativeLayout) findViewById(R.id.rlAddIcons);
        ivOrderDeleted = (ImageView) findViewById(R.id.ivOrderDeleted);
        tvAntiAudit = (TextView) findViewById(R.id.tvAntiAudit);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        lvContent = (RecyclerView) findViewById(R.id.lvContent);
        // Registered before any bill request is made. onDestroy unregisters it.
        registerAutoSaveReceiver();
        // fab2 hides while the user scrolls down and appears while they scroll up, unless the user
        // has turned the floating buttons off.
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
        tvManualAdd.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvScan.setOnClickListener(this);
        tvAudit.setOnClickListener(this);
        tvAntiAudit.setOnClickListener(this);

        // Clears the shared printed flag, so the single-printer button on this screen starts
        // enabled.
        DataSaver.setCurrentPcPrintIsSuccess(false);
        showType = getIntent().getIntExtra(INTENT_SHOW_TYPE, TYPE_CREATE);
        stockType = getIntent().getIntExtra(INTENT_CONTENT_TYPE, 303);
        // Stored in DataSaver so that other screens reached from this one can read the current
        // stock type.
        DataSaver.setCurrentStockType(stockType);
        instorageId = getIntent().getIntExtra("instorageId", 0);
        hideBtn = getIntent().getBooleanExtra("hideButton", false);
        if (stockType == 303) {
            titleView.setTitle(getString(R.string.oherins_detail_activity));
        } else {
            titleView.setTitle(getString(R.string.otherout_detail_activity));
        }
        // The back icon runs the same code as the back key when refresh is set, so the caller gets
        // RESULT_OK either way.
        titleView.setLeftIconClickListener(v -> doBackClick());
        titleView.setRightIconClickListener(deleteOnclickListener);
        // init runs before the request starts, so the pickers and the remark watcher are ready
        // when setData fills the fields.
        init();
        // For example, showType TYPE_QUERY with instorageId 0 still creates a new bill.
        if (showType == TYPE_CREATE || instorageId == 0) {
            createInstorageInfo(mainUrl);
        } else {
            getInstorageData(mainUrl, false);
            // The date row stays hidden until the fetched bill arrives, because setData(false)
            // makes it visible with the server date.
            ciDate.setVisibility(View.GONE);
        }
    }

    /**
     * fab2 scrolls to the top and fab scrolls to the bottom. A long press on either one offers to
     * hide both buttons for the rest of this screen's life.
     */
    private void initListener() {
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        fab2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.remind_close_floating_btn));
                mDialog.setConfirmClickListener(view -> {
                    fab.setVisibility(View.GONE);
                    fab2.setVisibility(View.GONE);
                    isNeedShow = false;
                });
                // Returns the flag as it stands at the press. While the buttons are active that is
                // true, so the long click is consumed and no normal click follows.
                return isNeedShow;
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.remind_close_floating_btn));
                mDialog.setConfirmClickListener(view -> {
                    fab.setVisibility(View.GONE);
                    fab2.setVisibility(View.GONE);
                    isNeedShow = false;
                });
                return isNeedShow;
            }
        });
    }

    /**
     * Finishes the screen and reports RESULT_OK only when the bill changed on the server during
     * this visit.
     */
    private void doBackClick() {
        if (refresh) {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void registerAutoSaveReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mReceiver = new AutoSaveBroadcastReceiver();
        // Only broadcasts with this action trigger an auto-save. They are expected to carry
        // operationItemType and operationItemPosition.
        IntentFilter filter = new IntentFilter("com.valnevik.yifa.BROADCAST_ACTION_OTHERINSDETAIL");
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    /**
     * Asks the server for a new empty bill of this stockType. On success it stores the bill,
     * requests the warehouse list, and fills the screen as a newly created bill.
     */
    private void createInstorageInfo(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockInOutBill");
        // The Param is a JSON-style array. For example, stockType 303 gives "[303]".
        params.put("Param", "[" + stockType + "]");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Create", params, OtherInsDetailEntity.class, new RequestListener<OtherInsDetailEntity>() {
            @Override
            public void onSuccess(OtherInsDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    instorageInfo = entity.Value;
                    // setData(true) runs right after this and uses whatever repositoryList holds
                    // at that moment. init has already filled it from DataSaver's cached list when
                    // one existed.
                    DataSaver.getRepositoryList(true, OtherInsDetailActivity.this::keepRepositoryList);
                    setData(true);
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_exception));
                }
            }
        });
    }

    /**
     * Loads bill instorageId. isRefresh is false for the first load. It is true when re-syncing
     * after a failed save, and then only a bill that is still Status 1 replaces the local one.
     */
    private void getInstorageData(String url, boolean isRefresh) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockInOutBill");
        params.put("Body", "Id=" + instorageId);
        params.put("Param", "[" + stockType + "]");
        params.put("Token", AppInfoUtil.getToken());
        String remindStr;
        if (stockType == 303) {
            remindStr = isRefresh ? getString(R.string.refresh_other_ins_bill) : getString(R.string.get_other_ins_data);
        } else {
            remindStr = isRefresh ? getString(R.string.refresh_other_out_bill) : getString(R.string.get_other_out_data);
        }
        Requester.post(url + "/Fetch", params, OtherInsDetailEntity.class, new RequestListener<OtherInsDetailEntity>() {
            // Built together with the listener. It is shown in onStart and dismissed in every
            // outcome handler.
            LoadingDialog mLoadingDialog = new LoadingDialog(OtherInsDetailActivity.this, remindStr);

            @Override
            public void onStart() {
                super.onStart();
                if (mLoadingDialog != null) {
                    mLoadingDialog.show();
                }
            }

            @Override
            public void onSuccess(OtherInsDetailEntity entity) {
                super.onSuccess(entity);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                if (!entity.HasError && entity.Value != null) {
                    // A refresh that finds the bill no longer in Status 1 (the state setData gives
                    // new bills) only warns. The local bill and fields stay as they were.
                    if (isRefresh && entity.Value.Status != 1) {
                        ToastUtil.showToastShort(getString(R.string.purchaseenter_bill_audited));
                    } else {
                        instorageInfo = entity.Value;
                        DataSaver.getRepositoryList(true, OtherInsDetailActivity.this::keepRepositoryList);
                        setData(false);
                    }
                } else {
                    if (isRefresh) {
                        ToastUtil.showToastShort(getString(R.string.create_order_network_error));
                    } else {
                        // On a first load, the server's Information text is shown when present,
                        // and a generic network message otherwise.
                        ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                // A failed refresh or first load only shows a message.
                if (isRefresh) {
                    ToastUtil.showToastShort(getString(R.string.create_order_network_error));
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_request_failure));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                if (isRefresh) {
                    ToastUtil.showToastShort(getString(R.string.create_order_network_error));
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_request_failure));
                }
            }
        });
    }

    /**
     * Locks the bill after audit. It clears the picker listeners and makes the fields read-only.
     * It also gives item taps an empty listener instead of null, so taps do nothing.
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
            mItemAdapter.setOnItemClickListener((view, position) -> {
            });
        }
    }

    private void init() {
        // Keyboard entry is turned off for the agent, department and date fields. They change only
        // through their pickers.
        ciAgent.getEditText().setEnabled(false);
        ciDepartment.getEditText().setEnabled(false);
        ciDate.getEditText().setEnabled(false);
        // The hideButton extra removes Save and Audit, whatever the mode.
        if (hideBtn) {
            tvSave.setVisibility(View.GONE);
            tvAudit.setVisibility(View.GONE);
        }
        // If the department list is cached, this shows the wheel with the bill's current
        // department preselected. Otherwise it fetches the list, and getDepartmentList then shows
        // the same dialog itself.
        ciDepartment.setOnItemClickListener(new View.OnClickListener() {
            // Kept on the listener, so it survives between openings. OK uses the last position the
            // wheel reported, which starts at 0.
            int mPosition;

            @Override
            public void onClick(View v) {
                // Taps before the bill has loaded are ignored, because the OK handler writes into
                // instorageInfo.
                if (instorageInfo != null) {
                    if (mDepartmentListEntityList != null && mDepartmentListEntityList.size() > 0) {
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(OtherInsDetailActivity.this);
                        List<String> wheelData = new ArrayList();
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
                    } else {
                        getDepartmentList(mainUrl);
                    }
                }
            }
        });
        // Agent picker built from DataSaver's agent list. When that list is not cached, the tap
        // does nothing.
        ciAgent.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (DataSaver.getAgentListData() == null) {
                    return;
                }
                WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                List<String> wheelData = new ArrayList();
                for (AgentListEntity.ValueEntity item : DataSaver.getAgentListData().Value) {
                    wheelData.add(item.Name);
                    // Preselects the bill's current employee. With no bill loaded, no index is
                    // set.
                    if (instorageInfo != null && item.Id == instorageInfo.EmployeeId) {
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
                        // Writes the chosen agent's Id and Name into the bill and shows the name.
                        setEmployee(DataSaver.getAgentListData().Value.get(mPosition));
                    }
                });
                dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_agent));
                dialog.show();
            }
        });
        // Takes the cached warehouse list now, so a newly created bill can default to its first
        // warehouse even before the fresh list arrives.
        keepRepositoryList(DataSaver.getRepositoryList());

        ciRepository.getEditText().setEnabled(false);
        ciRepository.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                // Needs both the warehouse list and a loaded bill. Otherwise the tap is ignored.
                if (repositoryList != null && instorageInfo != null) {
                    //弹出仓库选择dialog
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                    List<String> wheelData = new ArrayList();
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
                            // Only WarehouseId is stored on the bill. The name is only shown, and
                            // setData looks it up again from the list when a bill is loaded.
                            instorageInfo.WarehouseId = repository.Id;
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
                    dialog.show();
                }
            }
        });
        // BillDate is kept in seconds. When there is no bill or BillDate is 0, the picker opens on
        // today, and a loaded bill gets the current time written in as its date.
        ciDate.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                if (instorageInfo == null || instorageInfo.BillDate == 0) {
                    c.setTimeInMillis(System.currentTimeMillis());
                    if (instorageInfo != null) {
                        instorageInfo.BillDate = System.currentTimeMillis() / 1000;
                    }
                } else {
                    // Converts seconds back to milliseconds for Calendar. For example, 86400
                    // seconds becomes 86400000 ms.
                    c.setTimeInMillis(instorageInfo.BillDate * 1000);
                }
                DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance(Locale.CHINA);
                        // Only the date fields are replaced, so the stored seconds keep the time
                        // of day at which the picker was confirmed. DatePicker months are
                        // zero-based, as Calendar.set expects.
                        c.set(year, monthOfYear, dayOfMonth);
                        ciDate.getEditText().setText(DateUtil.getFormatDate(c.getTimeInMillis()));
                        if (instorageInfo != null) {
                            instorageInfo.BillDate = c.getTimeInMillis() / 1000;
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        // Today's date is shown until a fetched bill overwrites it in setData.
        ciDate.getEditText().setText(DateUtil.getFormatDate(System.currentTimeMillis()));
        // Every edit writes the trimmed remark into the bill. setData setting the remark text also
        // passes through here, and edits made while no bill is loaded are dropped.
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (instorageInfo != null) {
                    instorageInfo.Remark = s.toString().trim();
                }
            }
        });
        switch (showType) {
            case TYPE_CREATE:
                // A new bill has nothing on the server to delete yet, so the delete icon stays
                // hidden until a save succeeds and shows it.
                titleView.setRightImageVisibility(View.GONE);
                break;
            case TYPE_QUERY2:
                changeBtnType(1);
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
     * Updates the bill's employee only when a bill is loaded, but always shows the name.
     */
    private void setEmployee(AgentListEntity.ValueEntity employee) {
        if (instorageInfo != null) {
            instorageInfo.EmployeeId = employee.Id;
            instorageInfo.EmployeeName = employee.Name;
        }
        ciAgent.getEditText().setText(employee.Name);
    }

    /**
     * Used for non-experience users on a new bill. It copies both the employee and that employee's
     * department into the bill.
     */
    private void initEmployee(CurrentUserEntity.ValueEntity employee) {
        if (instorageInfo != null) {
            instorageInfo.EmployeeId = employee.Id;
            instorageInfo.EmployeeName = employee.Name;
            instorageInfo.DepartmentId = employee.DepartmentId;
            instorageInfo.DepartmentName = employee.DepartmentName;
        }
        ciAgent.getEditText().setText(employee.Name);
    }


    private void setData(boolean created) {
        // A null item list becomes empty, so later size checks and loops need no null check.
        if (instorageInfo.StockInBillItemList == null) {
            instorageInfo.StockInBillItemList = new ArrayList<>();
        }
        // Hands the item list to DataSaver. getOrderDataAutoSave reads the items back from there,
        // and onDestroy clears it.
        DataSaver.setCurrentOtherInsItemList(instorageInfo.StockInBillItemList);
        if (created) {
            // The default agent for a new bill is the first agent in the cached list for the
            // experience account. Other users get the current user, with their department.
            if (DataSaver.getCurrentAccount()) {
                if (DataSaver.getAgentListData() != null && DataSaver.getAgentListData().Value != null && DataSaver.getAgentListData().Value.size() > 0) {
                    setEmployee(DataSaver.getAgentListData().Value.get(0));
                }
            } else {
                CurrentUserEntity.ValueEntity employee = DataSaver.getCurrentUser();
                if (employee != null) {
                    initEmployee(employee);
                }
            }
            // A new bill defaults to the first warehouse when the list is loaded, and starts with an
            // empty remark and Status 1, the editable state this screen checks for.
            if (repositoryList != null) {
                instorageInfo.WarehouseId = repositoryList.get(0).Id;
                ciRepository.getEditText().setText(repositoryList.get(0).Name);
            }
            instorageInfo.Remark = "";
            instorageInfo.Status = 1;
        } else {
            // For a loaded bill, the warehouse name is found by matching WarehouseId. If nothing
            // matches, the field keeps its previous text.
            if (repositoryList != null && repositoryList.size() > 0) {
                for (RepositoryListEntity.ValueEntity item : repositoryList) {
                    if (item.Id == instorageInfo.WarehouseId) {
                        ciRepository.getEditText().setText(item.Name);
                    }
                }
            }
            ciDate.setVisibility(View.VISIBLE);
            ciDate.getEditText().setText(DateUtil.getFormatDate((long) instorageInfo.BillDate * 1000));//注意秒和毫秒的转换
        }
        ciRemark.getEditText().setText(instorageInfo.Remark);
        // The first fill shows the server's Amount. Later redraws recompute it from the lines.
        tvTotalPrice.setText("\uffe5" + NumberUtil.formatDouble2String(instorageInfo.Amount));
        // Shows the line count and the summed quantity. For example, three lines with quantities
        // 2, 1.5 and 4 give 3 and 7.5.
        tvTotalGoods.setText(getString(R.string.common) + instorageInfo.StockInBillItemList.size() + getString(R.string.statistics_goods) + getGoodsTotalCount());
        ciAgent.getEditText().setText(instorageInfo.EmployeeName);
        ciDepartment.getEditText().setText(instorageInfo.DepartmentName);
        // firstIn true only binds the adapter the first time. It changes no totals and sends no
        // notifications.
        createItemView(true, 0, 0);
    }

    private String getGoodsTotalCount() {
        // Sums Quantity over every line. If an exception interrupts the loop, the sum so far is
        // formatted and returned.
        double count = 0;
        try {
            for (int i = 0; i < instorageInfo.StockInBillItemList.size(); i++) {
                StockInBillItem.ValueEntity item = instorageInfo.StockInBillItemList.get(i);
                count += item.Quantity;
            }
        } catch (Exception e) {//onAutoSave频繁调用时可能出现ConcurrentModificationException
            LogUtil.e("计算货品总数", "ConcurrentModificationException");
        }
        return NumberUtil.formatDouble2String(count);
    }

    //入库和出库相关的Item
    private void createInstorageItemView(boolean firstIn) {
        // Rebuilds the container with one ChosenGoodsItem per line that has a positive quantity
        // and a unit list. The quantity label uses the unit whose Id equals UnitId, and a line
        // with no matching unit gets no label.
        llAddGoodsContainer.removeAllViews();
        double allTotalPrice = 0;
        for (StockInBillItem.ValueEntity item : instorageInfo.StockInBillItemList) {
            if (item.Quantity > 0 && item.ProductUnitList != null) {
                ChosenGoodsItem itemView = new ChosenGoodsItem(this, true);
                for (ProductUnitEntity.ValueEntity unitItem : item.ProductUnitList) {
                    if (unitItem != null && unitItem.Id == item.UnitId) {
                        itemView.setPrice(getString(R.string.warehouse_title) + NumberUtil.formatDouble2String(item.Quantity) + unitItem.Name);
                    }
                }
                itemView.setUnit(item.PackSpec);
                itemView.setTotalPrice("\uffe5" + NumberUtil.formatDouble2String(item.TotalPrice));
                allTotalPrice += item.TotalPrice;
                itemView.setName(item.ProductName);
                // The click passes a clone made when the row is built, not the list element
                // itself.
                final StockInBillItem.ValueEntity tempItem = item.clone();
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        intent = new Intent(mActivity, OtherInsItemActivity.class);
                        intent.putExtra("instorageItem", tempItem);
                        startActivity(intent);
                    }
                });
                llAddGoodsContainer.addView(itemView);
            }
        }
        // On the first build the server's Amount is kept. Otherwise Amount is recomputed from the
        // lines that were shown.
        if (!firstIn) {
            instorageInfo.Amount = NumberUtil.formatDouble(allTotalPrice);
            tvTotalPrice.setText("\uffe5" + NumberUtil.formatDouble2String(instorageInfo.Amount));
            tvTotalGoods.setText(getString(R.string.common) + instorageInfo.StockInBillItemList.size() + getString(R.string.statistics_goods) + getGoodsTotalCount());
        }
    }

    /**
     * Runs on the receiver's worker thread. The operation type and position default to -1, which
     * createItemView treats as a full refresh. A null serialization sends nothing.
     */
    private synchronized void autoSaveSendMessage(Intent intent) {
        int operationItemType = intent.getIntExtra("operationItemType", -1);
        int operationItemPosition = intent.getIntExtra("operationItemPosition", -1);
        String jsonString = createGoodsItemAuto();
        if (!StringUtil.isEmpty(jsonString)) {
            Message message = new Message();
            message.what = 1;
            message.obj = ZipUtil.gzip(jsonString);
            message.arg1 = operationItemType;
            message.arg2 = operationItemPosition;
            autoHandler.sendMessage(message);
        }
    }

    /**
     * Recomputes Amount from lines with positive quantity, then serializes the bill. For example,
     * lines with totals 10 (quantity 2) and 5 (quantity 0) give Amount 10. Any exception returns
     * null. It shares the activity's monitor with onAutoSave and getOrderDataAutoSave.
     */
    private synchronized String createGoodsItemAuto() {
        if (instorageInfo == null || instorageInfo.StockInBillItemList == null) {
            return null;
        }
        double allTotalPrice = 0;
        // This is the same object as instorageInfo, so the Amount set below is in the JSON.
        OtherInsDetailEntity.ValueEntity tempOrderInfo = instorageInfo;
        String json;
        try {
            for (StockInBillItem.ValueEntity item : instorageInfo.StockInBillItemList) {
                if (item.Quantity > 0) {
                    allTotalPrice += item.TotalPrice;
                }
            }
            instorageInfo.Amount = NumberUtil.formatDouble(allTotalPrice);
            json = JsonUtils.serialize(tempOrderInfo);
        } catch (Exception e) {
            json = null;
        }
        return json;

    }

    //所有业务Item
    private void createItemView(boolean firstIn, int operationType, int operationItemPosition) {
        // The first call creates the adapter. Item taps open OtherInsItemActivity with the tapped
        // index, but only when the bill is in Status 1 at that moment.
        if (mItemAdapter == null) {
            lvContent.setLayoutManager(new LinearLayoutManager(this));
            lvContent.addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
            mItemAdapter = new OtherInsBillItemRecycleViewAdapter(this, VIEW_PURCHASEPRICE_PERMISSION);
            mItemAdapter.setItems(instorageInfo.StockInBillItemList);
            lvContent.setAdapter(mItemAdapter);
            if (instorageInfo.Status == 1) {
                mItemAdapter.setOnItemClickListener(new OtherInsBillItemRecycleViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(mActivity, OtherInsItemActivity.class);
                        // Clamps a stale position to the last index. For example, a tap on
                        // position 5 with 5 lines sends 4.
                        if (position < instorageInfo.StockInBillItemList.size())
                            intent.putExtra("instorageItem", position);
                        else
                            intent.putExtra("instorageItem", instorageInfo.StockInBillItemList.size() - 1);
                        intent.putExtra("WarehouseId", instorageInfo.WarehouseId);
                        startActivity(intent);
                    }
                });
            }
        } else {
            // Later redraws mark the bill unsaved and recompute Amount from all lines, including
            // those with zero quantity.
            if (!firstIn) {
                isSave = false;
                double allTotalPrice = 0;
                for (StockInBillItem.ValueEntity item : instorageInfo.StockInBillItemList) {
                    allTotalPrice += item.TotalPrice;
                }
                mItemAdapter.setItems(instorageInfo.StockInBillItemList);
                instorageInfo.Amount = NumberUtil.formatDouble(allTotalPrice);
                tvTotalPrice.setText("\uffe5" + NumberUtil.formatDouble2String(instorageInfo.Amount));
                tvTotalGoods.setText(getString(R.string.common) + instorageInfo.StockInBillItemList.size() + getString(R.string.statistics_goods) + getGoodsTotalCount());
                try {
                    // 0 means a line was added at the end, 1 that the line at the position
                    // changed, and 2 that it was removed. Any other value, or an exception from a
                    // targeted notification, falls back to a full refresh.
                    switch (operationType) {
                        case 0://新增
                            mItemAdapter.notifyItemInserted(mItemAdapter.getItemCount() - 1);
                            break;
                        case 1://修改
                            mItemAdapter.notifyItemChanged(operationItemPosition);
                            break;
                        case 2://删除
                            mItemAdapter.notifyItemRemoved(operationItemPosition);
                            break;
                        default:
                            mItemAdapter.notifyDataSetChanged();
                            break;
                    }
                } catch (Exception e) {
                    mItemAdapter.notifyDataSetChanged();
                }
                // Scrolls to the bottom so the newest lines are visible.
                if (instorageInfo.StockInBillItemList.size() > 0) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        }
    }

    /**
     * Unregisters the auto-save receiver and drops the item list shared through DataSaver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        DataSaver.setCurrentOtherInsItemList(null);
    }

    /**
     * Opens the scanner with type 2, the bill Id and the warehouse. Taps before the bill loads do
     * nothing.
     */
    private void openScanPage() {
        if (instorageInfo != null) {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("billId", instorageInfo.Id);
            intent.putExtra("type", 2);
            intent.putExtra("WarehouseId", instorageInfo.WarehouseId);
            startActivity(intent);
        }
    }

    /**
     * Opens the manual goods list with the same bill Id, warehouse and type 2 as the scanner.
     */
    private void openManualChoosePage() {
        if (instorageInfo != null) {
            Intent intent = new Intent(this, GoodsListActivity.class);
            intent.putExtra("billId", instorageInfo.Id);
            intent.putExtra("WarehouseId", instorageInfo.WarehouseId);
            intent.putExtra("type", 2);
            startActivity(intent);
        }
    }

    /**
     * The back key is intercepted only when refresh is set, so the caller receives RESULT_OK.
     * Otherwise the default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && refresh) {
            doBackClick();
            isConsumed = true;
        } else {
            isConsumed = super.onKeyDown(keyCode, event);
        }
        return isConsumed;
    }

    private void onSaveClick(String url) {
        // A save needs a loaded bill, a chosen warehouse and at least one line. The empty-list
        // message depends on stockType.
        if (instorageInfo == null) {
            ToastUtil.showToastShort(getString(R.string.cant_save));
            return;
        } else if (instorageInfo.WarehouseId == 0) {
            ToastUtil.showToastShort(getString(R.string.warehouse_toast_none));
            return;
        } else if (instorageInfo.StockInBillItemList == null || instorageInfo.StockInBillItemList.size() == 0) {
            if (stockType == 303) {
                ToastUtil.showToastShort(getString(R.string.instorage_activity_save_item_none));
            } else {
                ToastUtil.showToastShort(getString(R.string.otherins_detail_activity_item_none));
            }
            return;
        }
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockInOutBill");
        params.put("Param", "[" + stockType + "]");
        // The bill is sent as gzipped JSON. Auto-save sends the same form, built on its worker
        // thread.
        params.put("Body", ZipUtil.gzip(JsonUtils.serialize(instorageInfo)));
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/SaveLoad", params, OtherInsDetailEntity.class, new RequestListener<OtherInsDetailEntity>() {
            @Override
            public void onSuccess(OtherInsDetailEntity entity) {
                super.onSuccess(entity);
                // A successful save replaces the bill with the server copy and shows the server's
                // date. It marks the screen refreshed and reveals the delete icon.
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        instorageInfo = entity.Value;
                        ciDate.getEditText().setText(DateUtil.getFormatDate((long) instorageInfo.BillDate * 1000));//注意秒和毫秒的转换
                        DataSaver.setCurrentOtherInsItemList(instorageInfo.StockInBillItemList);
                        ToastUtil.showToastShort(getString(R.string.save_success));
                        refresh = true;
                        isSave = true;
                        titleView.setRightImageVisibility(View.VISIBLE);
                    } else {
                        ToastUtil.showToastShort(getString(R.string.save_failure));
                    }
                } else {
                    if (entity.Information == null) {
                        ToastUtil.showToastShort(getString(R.string.network_exception));
                    } else {
                        // When the server rejects the save with Information, the user must
                        // confirm. The bill is then re-fetched with isRefresh true to pick up the
                        // server state.
                        new AlertDialog.Builder(OtherInsDetailActivity.this).setTitle(R.string.receive_dialog_title).setMessage(R.string.order_commit_error).setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            getInstorageData(mainUrl, true);
                        }).show().setCancelable(false);
                    }
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                // The Save button stays disabled from the request's start until onFinish, so a
                // second tap cannot post a second save.
                tvSave.setEnabled(false);
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                tvSave.setEnabled(true);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // A network failure or error also re-fetches the bill in refresh mode.
                getInstorageData(mainUrl, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                getInstorageData(mainUrl, true);
            }
        });
    }

    //审核
    private void onAuditClick(String url) {
        // Uses the same checks as save. It then stamps the audit and modify fields with the bill's
        // employee and the current time in seconds, and posts Execute with "Audit" added to Param.
        if (instorageInfo == null) {
            ToastUtil.showToastShort(getString(R.string.cant_audit));
            return;
        } else if (instorageInfo.WarehouseId == 0) {
            ToastUtil.showToastShort(getString(R.string.warehouse_toast_none));
            return;
        } else if (instorageInfo.StockInBillItemList == null || instorageInfo.StockInBillItemList.size() == 0) {
            if (stockType == 303) {
                ToastUtil.showToastShort(getString(R.string.instorage_activity_save_item_none));
            } else {
                ToastUtil.showToastShort(getString(R.string.otherins_detail_activity_item_none));
            }
            return;
        }
        instorageInfo.AuditedUserId = instorageInfo.EmployeeId;
        instorageInfo.AuditedTime = System.currentTimeMillis() / 1000;
        instorageInfo.ModifiedUserId = instorageInfo.EmployeeId;
        instorageInfo.ModifiedDescription = "审核";
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockInOutBill");
        // For example, stockType 303 gives the Param [303,"Audit"].
        params.put("Param", "[" + stockType + ",\"Audit\"]");
        params.put("Body", ZipUtil.gzip(JsonUtils.serialize(instorageInfo)));
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Execute", params, OtherInsDetailEntity.class, new RequestListener<OtherInsDetailEntity>() {
            @Override
            public void onSuccess(OtherInsDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        // The server copy replaces the bill. When auditBtnType is 0, the screen is
                        // locked as approved.
                        instorageInfo = entity.Value;
                        switch (auditBtnType) {
                            case 0:
                                ToastUtil.showToastShort(getString(R.string.audit_success));
                                changeBtnType(1);
                                break;
                        }
                        refresh = true;
                        isSave = true;
                    }
                } else {
                    // This listener has no network failure handler, so only the base listener
                    // reacts to those.
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                }
            }
        });
    }

    /**
     * Sets up printing by printer count and then locks the bill as audited. Save is hidden,
     * reverse-audit appears, the add icons go away, the fields stop accepting edits, and the audit
     * button becomes a disabled approved label.
     */
    private void changeBtnType(int type) {
        if (printerMap != null) {
            // With fewer than two printers, the title's right text prints directly. With two or
            // more, the right icon opens the print popup instead.
            if (printerMap.size() < 2) {
                // Leaves singlePrinter as the last key. With one printer, that is the only
                // printer.
                for (String printer : printerMap.keySet()) {
                    singlePrinter = printer;
                }
                titleView.setRightImageVisibility(View.GONE);
                titleView.setRightTextClickListener(view -> {
                    // The size is read at click time, because onActivityResult can replace
                    // printerMap. With no printers, the tap opens the print settings screen for a
                    // result.
                    if (printerMap.size() == 1) {
                        if (instorageInfo != null) {
                            isPcPrintSuccess = DataSaver.getCurrentPcPrintIsSuccess();
                            // Once DataSaver reports the bill as printed, a tap disables the print
                            // text instead of printing again.
                            if (!isPcPrintSuccess) {
                                PrintPageUtil.singlePrinter(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, 4, instorageInfo, mainUrl, singlePrinter);
                            } else {
                                titleView.setTvRightEnabled(false);
                                titleView.setTvRightTextColor(R.color.text_desc);
                            }
                        } else {
                            ToastUtil.showToastShort(getString(R.string.nothing_order_information));
                        }
                    } else {
                        Intent intent = new Intent(this, MainPrintSettingsActivity.class);
                        intent.putExtra("Configure", true);
                        startActivityForResult(intent, REQUEST_CONFIGURE_PRINT_SETTINGS);
                    }
                });
            } else {
                titleView.setRightTextVisibility(View.GONE);
                titleView.setImageRight(R.drawable.ic_title_more);
                titleView.setRightIconClickListener(null);
                titleView.setRightIconClickListener(printOnclickListener);
            }
        }
        tvSave.setVisibility(View.GONE);
        tvAntiAudit.setText(R.string.anti_audit);
        tvAntiAudit.setVisibility(View.VISIBLE);
        auditBtnType = type;
        rlAddIcons.setVisibility(View.GONE);
        setUiUnavailability();
        tvAudit.setText(getString(R.string.approved));
        tvAudit.setBackgroundColor(Color.parseColor("#777777"));
        tvAudit.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Generates and prints the file only for the storage request code, and only when the first
        // result is granted. It uses the Bluetooth address saved in preferences.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                String bluetoothAddress = PreferencesUtil.getString("BluetoothAddress");
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PrintPageUtil.genPrintFileAndPrint(mActivity, bluetoothAddress);
                } else {
                    ToastUtil.showToastShort(getString(R.string.refuse_permission));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the bottom buttons. Audit and reverse-audit check the stored permission
        // first, and show a dialog when the permission is missing.
        switch (v.getId()) {
            case R.id.tvManualAdd:
                openManualChoosePage();
                break;
            case R.id.tvSave:
                onSaveClick(mainUrl);
                break;
            case R.id.tvScan:
                openScanPage();
                break;
            case R.id.tvAudit:
                if (AUDIT_PERMISSION) {
                    onAuditClick(mainUrl);
                } else {
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_audit_permission));
                }
                break;
            case R.id.tvAntiAudit:
                if (ANTI_AUDIT_PERMISSION) {
                    antiAudit(mainUrl);
                } else {
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_anti_audit_permission));
                }
                break;
        }
    }

    //反审核
    private void antiAudit(String url) {
        // Posts Execute with "UnAudit" added to Param. On success with a returned bill, the screen
        // closes with RESULT_OK, so the caller can reload its list.
        if (instorageInfo != null) {
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "StockInOutBill");
            params.put("Param", "[" + stockType + ",\"UnAudit\"]");
            params.put("Body", ZipUtil.gzip(JsonUtils.serialize(instorageInfo)));
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/Execute", params, OtherInsDetailEntity.class, new RequestListener<OtherInsDetailEntity>() {
                @Override
                public void onSuccess(OtherInsDetailEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        if (entity.Value != null) {
                            ToastUtil.showToastShort(getString(R.string.anti_audit_successful));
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
            ToastUtil.showToastShort(getString(R.string.nothing_order_information));
        }
    }

    /**
     * Deletes the bill by stockType, Id and ModifiedTime with an empty Body. For example,
     * stockType 303, Id 12 and ModifiedTime 500 give "[303,12,500]".
     */
    private void deleteOrder(String url) {
        RequestParams params = new RequestParams();
        params.put("Token", AppInfoUtil.getToken());
        params.put("DataTypeName", "StockInOutBill");
        params.put("Body", "");
        params.put("Param", "[" + stockType + "," + instorageInfo.Id + "," + instorageInfo.ModifiedTime + "]");
        Requester.post(url + "/Delete", params, OtherInsDetailEntity.class, new RequestListener<OtherInsDetailEntity>() {
            @Override
            public void onSuccess(OtherInsDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    ToastUtil.showToastShort(getString(R.string.delete_success));
                    // After a successful delete, the screen stays open. It shows the deleted
                    // marker, makes the content cover clickable, hides the actions, and sets
                    // refresh for the caller.
                    ivOrderDeleted.setVisibility(View.VISIBLE);
                    flContentCover.setClickable(true);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CONFIGURE_PRINT_SETTINGS:
                // Reloads the printers after the settings screen saves. The click lambda from
                // changeBtnType reads the field, so the next tap sees the new map.
                if (resultCode == RESULT_OK) {
                    printerMap = PrintPageUtil.getPrinter(false);
                }
                break;
        }
    }

    /**
     * Fetches every department with empty Body, PageInfo and Param, and caches it. It then shows
     * the same picker that the department field shows when the list is already cached.
     */
    private void getDepartmentList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "DepartmentList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, DepartmentListEntity.class, new RequestListener<DepartmentListEntity>() {
            // Wheel position for this fetch's dialog. It is separate from the one kept by the
            // department field's listener.
            int mPosition;

            @Override
            public void onSuccess(DepartmentListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        mDepartmentListEntityList = entity.Value;
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(OtherInsDetailActivity.this);
                        List<String> wheelData = new ArrayList();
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
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // A network failure and a network error show different messages.
                ToastUtil.showToastShort(getString(R.string.get_department_failed));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(getString(R.string.the_web_is_deserted));
            }
        });
    }

    /**
     * Runs on the main thread through autoHandler. An empty item list is only redrawn and not
     * posted, for example after the last line was removed. A bill with no warehouse is not posted.
     */
    public synchronized void onAutoSave(String url, int operationItemType, int operationItemPosition, String orderJson) {
        if (instorageInfo == null) {
            return;
        }
        if (instorageInfo.StockInBillItemList.size() == 0) {
            createItemView(false, operationItemType, operationItemPosition);
            return;
        } else if (instorageInfo.WarehouseId == 0 || instorageInfo.StockInBillItemList == null || instorageInfo.StockInBillItemList.size() == 0) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockInOutBill");
        params.put("Param", "[" + stockType + "]");
        // orderJson is already gzipped. It was built either by autoSaveSendMessage or by
        // getOrderDataAutoSave.
        params.put("Body", orderJson);
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/SaveLoad", params, OtherInsDetailEntity.class, new RequestListener<OtherInsDetailEntity>() {
            @Override
            public void onSuccess(OtherInsDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    autoSaveRetried = false;
                    if (entity.Value != null) {
                        LogUtil.d("onAutoSave()", getString(R.string.save_success));
                        // The server copy replaces the bill. The list is then redrawn with the
                        // operation type and position that came with the broadcast.
                        instorageInfo = entity.Value;
                        DataSaver.setCurrentOtherInsItemList(instorageInfo.StockInBillItemList);
                        refresh = true;
                        if (instorageInfo != null) {
                            createItemView(false, operationItemType, operationItemPosition);
                        }
                    }
                } else {
                    // On the first rejection, the bill is re-fetched and re-sent once. A second
                    // rejection only logs, and it resets the flag so the next auto-save again gets
                    // one retry.
                    if (!autoSaveRetried) {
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
                super.onFailure(errorCode, errorMsg, throwable);
                // Network problems only show a toast. They do not trigger the refetch retry.
                ToastUtil.showToastShort(R.string.autosave_sales_bill_failed_network);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(getString(R.string.auto_save_failed_network));
            }
        });
    }

    /**
     * Fetches the bill by Id with an empty Param. If it is no longer in Status 1, this only warns
     * that it was audited. Otherwise it keeps the server header, puts back the local item list
     * from DataSaver, and calls onAutoSave again, where autoSaveRetried is now true.
     */
    private synchronized void getOrderDataAutoSave(String url, int type, int position) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockInOutBill");
        params.put("Body", "Id=" + instorageInfo.Id);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, OtherInsDetailEntity.class, new RequestListener<OtherInsDetailEntity>() {
            @Override
            public void onSuccess(OtherInsDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    if (entity.Value.Status != 1) {
                        ToastUtil.showToastShort(stockType == 303 ? getString(R.string.stockin_bill_audited) : getString(R.string.stockout_bill_audited));
                    } else {
                        instorageInfo = entity.Value;
                        instorageInfo.StockInBillItemList = DataSaver.getOtherInsItemList();
                        onAutoSave(mainUrl, type, position, ZipUtil.gzip(JsonUtils.serialize(instorageInfo)));
                    }
                } else {
                    LogUtil.e(InstorageDetailActivity.class.getName(), "getOrderDataAgain()" + " 请求失败");
                    LogUtil.e("getOrderDataAgain", getString(R.string.network_exception));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // A network failure or error calls this method again with the same arguments.
                getOrderDataAutoSave(url, type, position);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                getOrderDataAutoSave(url, type, position);
            }
        });
    }

    /**
     * onReceive runs on the main thread. Each broadcast starts its own thread to serialize and
     * gzip the bill. The synchronized methods keep those threads from building messages at the
     * same time, and autoHandler brings the result back to the main thread.
     */
    private class AutoSaveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    autoSaveSendMessage(intent);
                }
            }).start();
        }
    }
}
