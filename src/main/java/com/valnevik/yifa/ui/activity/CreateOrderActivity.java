/*
 * Runs the screen for creating or continuing a sales out bill. The bill is either a new one for a
 * customer passed in the intent, or an existing one fetched by id, and the screen covers its goods
 * list, header fields, discount, tail rounding, save, audit, posting and payment collection.
 * orderInfo is the shared state: server replies replace it, pickers and text watchers write into
 * it, setData and createItemView render it, and DataSaver carries its item list and discount to
 * the goods screens. Item edits made on other screens arrive as a local broadcast, are serialized
 * on a worker thread, and are passed to autoHandler, which saves on the main thread and then
 * refreshes the list. The audit button steps through auditBtnType 0, 1 and 2; at 2 it opens
 * PayDetailFragment, whose confirm creates, saves and audits a money bill, either directly for
 * cash or after a POS or scan payment.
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;
import com.melnykov.fab.ScrollDirectionListener;
import com.ums.AppHelper;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.RetrofitHelper;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AccSubjectListEntity;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.CurrentUserEntity;
import com.valnevik.yifa.net.custom.entity.CustomerDetailEntity;
import com.valnevik.yifa.net.custom.entity.CustomerListEntity;
import com.valnevik.yifa.net.custom.entity.DepartmentListEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillItemEntity;
import com.valnevik.yifa.net.custom.entity.PosPayResultEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.ReceiveMethodListEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.TradeDeliveryAddressEntity;
import com.valnevik.yifa.net.custom.entity.TraderContactEntity;
import com.valnevik.yifa.ui.adapter.SaleGoodsItemRecycleViewAdapter;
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
import com.valnevik.yifa.view.ChosenSaleGoodsItem;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.CustomEditItemUnderline;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.PayDetailFragment;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;
import com.valnevik.yifa.vo.SaleTypeList;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 生成销售订单页
 */

public class CreateOrderActivity extends BaseActivity implements PayDetailFragment.SelectedPatternOfPaymentListener, View.OnClickListener, PayDetailFragment.GetActualAmountListener {
    /**
     * fab scrolls to the bottom and fab2 to the top. fab2 is also shown or hidden by scroll
     * direction in init, and a long press on either button offers to hide both.
     */
    FloatingActionButton fab, fab2;
    /**
     * Both receivers are registered in registerAutoSaveReceiver and unregistered in onDestroy, so
     * they only deliver while this activity exists.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    private AutoSaveBroadcastReceiver mReceiver;
    private ScanPayReceiver mScanPayReceiver;
    ObservableScrollView scrollView;
    /**
     * Printers configured for this device, from PrintPageUtil.getPrinter(true). changeBtnType
     * shows a single print text button when the map has fewer than two entries and a popup menu
     * otherwise.
     */
    private Map<String, Boolean> printerMap;

    /**
     * The bill being edited. It is null until the create or fetch request returns, and most
     * handlers check it and do nothing while it is null. Save, audit, auto-save and refetch
     * replies replace the whole object, so listeners read this field each time instead of keeping
     * a reference.
     */
    private CreateOrderEntity.ValueEntity orderInfo;
    /**
     * Order id from the intent; 0 means there is no existing bill to fetch. Once the server has
     * created or returned a bill it is overwritten with that bill's Id.
     */
    private int orderId;

    TitleView title;
    RecyclerView lvContent;
    TextView tvTotalPrice;
    TextView tvTotalGoods;
    CustomEditItem ciName;
    CustomEditItem ciPhone;
    CustomEditItem ciDebt;
    CustomEditItem ciContact;
    CustomEditItem ciDate;
    CustomEditItemUnderline ciAddress;
    CustomEditItem ciAgent;
    CustomEditItem ciRemark;
    CustomEditItem ciReceiveMethod;
    CustomEditItem ciDepartment;
    TextView tvTotalDiscount;
    RelativeLayout rlAddIcons;
    TextView tvSave;
    TextView tvAudit;

    Button btnDiscount;
    Button btnTail;
    Button btnSearch;

    TextView tvManualAdd;
    TextView tvScan;
    private SaleGoodsItemRecycleViewAdapter mSaleGoodsItemRecycleViewAdapter;
    /**
     * Made clickable after the order is audited and after it is deleted.
     */
    FrameLayout flContentCover;

    private PayDetailFragment payDetailFragment;
    /**
     * Actual amount reported by PayDetailFragment through onGetGetActualAmountComplete. 0 means
     * nothing has been reported, and receivables then prefills the unpaid remainder. This value is
     * written into the money bill and compared against the order totals in auditMoneyBill.
     */
    private double payActualAmount;
    /**
     * State of the audit button: 0 sends an audit, 1 sends a posting request, 2 opens payment
     * collection. Only changeBtnType changes it, and only after a successful Execute reply.
     */
    private int auditBtnType;
    /**
     * Amount typed into the payment dialog, parsed at confirm time. It must lie between 0.01 and
     * the unpaid remainder, and posPay converts it to cents.
     */
    private double paidInAmount;
    /**
     * Money bill draft returned by createMoneyBill, later replaced by the Tag of the save and
     * audit replies. While it is null, createMoneyBillAndSave and ScanPayReceiver do nothing.
     */
    private MoneyBillEntity.ValueEntity moneyBillInfo;
    private MoneyBillItemEntity.ValueEntity moneyBillItemInfo;
    /**
     * Receiving account subjects, taken from the DataSaver cache or fetched by getAccSubjectList,
     * and passed to PayDetailFragment.
     */
    private List<AccSubjectListEntity.ValueEntity> mAccSubjectListEntityList;

    /**
     * Customer passed in the intent for a new order. When it is non-null, processInitData creates
     * a fresh bill for it; when it is null, an existing bill is fetched by orderId.
     */
    private CustomerListEntity.ValueEntity customerEntity;
    /**
     * Filled from customerEntity for new orders or by getCustomerData for fetched ones. These
     * lists feed the address picker and the contact picker, and setData(true) takes the first
     * entry of each.
     */
    private List<TradeDeliveryAddressEntity> traderDeliveryAddressList;
    private List<TraderContactEntity> traderContactList;
    /**
     * Request code handed to PrintPageUtil and matched in onRequestPermissionsResult to resume
     * printing.
     */
    private final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    /**
     * Value 1 switches the title to the return order string, labels the final button as payment,
     * and makes onAuditClick skip payment collection.
     */
    private int orderType;
    /**
     * Department list, loaded lazily the first time the department picker is opened without a
     * cached list.
     */
    private List<DepartmentListEntity.ValueEntity> mDepartmentListEntityList;
    /**
     * Set by auditMoneyBill once a payment covers the open amount. While it is true, onAuditClick
     * and receivables do nothing.
     */
    private boolean isClosedAccount = false;
    /**
     * Cleared when the user confirms hiding the floating buttons, so the scroll listener stops
     * showing fab2 again.
     */
    private boolean isNeedShow = true;
    /**
     * Permission flags, each set once in initPermission; a preference that changes later only
     * takes effect on the next onCreate.
     */
    private boolean AUDIT_PERMISSION;
    private boolean ACCOUNTING_PERMISSION;
    private boolean DELETE_ORDER_PERMISSION;
    private boolean MONEYBILL_PERMISSION;
    private boolean MONEYBILL_ADD_PERMISSION;
    ImageView ivOrderDeleted;
    /**
     * Base URL chosen in onCreate and passed to every request made from this screen.
     */
    private String mainUrl;
    /**
     * Payment mode label: loaded from preferences in receivables and updated by
     * PayDetailFragment's callback. The switch statements compare it against three fixed labels.
     */
    private String currentPatternOfPayment;
    /**
     * Printer key picked in changeBtnType when printerMap holds fewer than two entries.
     */
    private String singlePrinter;
    /**
     * Created on the main thread in onCreate, so onAutoSave runs there even though the messages
     * are sent from worker threads.
     */
    private Handler autoHandler;
    /**
     * Delivers payment outcomes to PayDetailFragment (what 0 means success, anything else
     * failure). It also schedules the delayed money bill audit retry.
     */
    private Handler mHandler;
    /**
     * Set after any change the server has accepted. It makes the back arrow and the back key
     * return RESULT_OK.
     */
    private boolean refresh;
    /**
     * Allows exactly one refetch-and-resave after an auto-save reply that has HasError set; the
     * next outcome resets it.
     */
    private boolean autoSaveRetried;

    /**
     * orderInfo is saved so that a recreated activity resumes the same server bill instead of
     * asking the server to create another one.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ORDERINFO", orderInfo);
        outState.putParcelable("CUSTOMERENTITY", customerEntity);
    }

    /**
     * Called after onStart, so the customer restored here replaces the one initView read from the
     * intent only after processInitData has already used that one. orderInfo, in contrast, is read
     * in onCreate because processInitData needs it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        customerEntity = savedInstanceState.getParcelable("CUSTOMERENTITY");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_order);
        // Restored before initView so that processInitData takes its branch for an existing
        // orderInfo and skips getCreateOrderInfo.
        if (savedInstanceState != null) {
            orderInfo = savedInstanceState.getParcelable("ORDERINFO");
        }
        // An experience account talks to the experience server; every other account uses the base
        // URL.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
        // A Handler built without a Looper binds to the current thread, here the main thread, so
        // network callbacks can post results that reach payDetailFragment on the UI thread.
        // payDetailFragment exists only after receivables has run.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    payDetailFragment.payResultSuccess();
                } else {
                    payDetailFragment.payResultFailure();
                }
            }
        };
        initPermission();
        // Receives what 1 from autoSaveSendMessage: arg1 is the item operation type, arg2 the item
        // position, and obj the gzipped order JSON. It is assigned after initView has registered
        // the broadcast receivers, and the worker threads those receivers start post to it.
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
        // An experience account or an administrator gets all five permissions. Everyone else gets
        // whatever the stored preference flags say.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            AUDIT_PERMISSION = true;
            ACCOUNTING_PERMISSION = true;
            DELETE_ORDER_PERMISSION = true;
            MONEYBILL_PERMISSION = true;
            MONEYBILL_ADD_PERMISSION = true;
        } else {
            AUDIT_PERMISSION = PreferencesUtil.getBoolean("audit_permission");
            ACCOUNTING_PERMISSION = PreferencesUtil.getBoolean("accounting_permission");
            DELETE_ORDER_PERMISSION = PreferencesUtil.getBoolean("delete_order_permission");
            MONEYBILL_PERMISSION = PreferencesUtil.getBoolean("moneybill_permission");
            MONEYBILL_ADD_PERMISSION = PreferencesUtil.getBoolean("moneybill_add_permission");
        }
    }

    private void initView() {
        // Intent extras: customerEntity is present for a new order, orderId (default 0) for an
        // existing one, and type (default 0) selects the return order variant when it is 1.
        customerEntity = getIntent().getParcelableExtra("customerEntity");
        orderId = getIntent().getIntExtra("orderId", 0);
        orderType = getIntent().getIntExtra("type", 0);
        printerMap = PrintPageUtil.getPrinter(true);
        title = findViewById(R.id.title);
        scrollView = findViewById(R.id.scrollView);
        fab = findViewById(R.id.fab);
        fab2 = findViewById(R.id.fab2);
        tvTotalPrice = findViewById(R.id.tvTotalPrice);
        tvTotalGoods = findViewById(R.id.tv_totalGoods);
        ciName = findViewById(R.id.ciName);
        ciContact = findViewById(R.id.ciContact);
        ciPhone = findViewById(R.id.ciPhone);
        ciDebt = findViewById(R.id.ciDebt);
        ciDate = findViewById(R.id.ciDate);
        ciAddress = findViewById(R.id.ciAddress);
        ciAgent = findViewById(R.id.ciAgent);
        ciRemark = findViewById(R.id.ciRemark);
        tvTotalDiscount = findViewById(R.id.tvTotalDiscount);
        rlAddIcons = findViewById(R.id.rlAddIcons);
        lvContent = findViewById(R.id.lvContent);
        tvSave = findViewById(R.id.tvSave);
        tvAudit = findViewById(R.id.tvAudit);
        tvManualAdd = findViewById(R.id.tvManualAdd);
        tvScan = findViewById(R.id.tvScan);
        btnDiscount = findViewById(R.id.btnDiscount);
        btnTail = findViewById(R.id.btnTail);
        btnSearch = findViewById(R.id.btnSearch);
        flContentCover = findViewById(R.id.flContentCover);
        ciReceiveMethod = findViewById(R.id.ciReceiveMethod);
        ciDepartment = findViewById(R.id.ciDepartment);
        ivOrderDeleted = findViewById(R.id.ivOrderDeleted);

        tvManualAdd.setOnClickListener(this);
        tvScan.setOnClickListener(this);
        btnDiscount.setOnClickListener(this);
        btnTail.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvAudit.setOnClickListener(this);

        DataSaver.setCurrentPcPrintIsSuccess(false);
        // The receivers are registered before any data is loaded, so auto-save broadcasts can
        // arrive while orderInfo is still null; createGoodsItemAuto returns null in that case and
        // nothing is sent.
        registerAutoSaveReceiver();

        // Published so the goods screens can read the order type of the bill being edited.
        DataSaver.setCurrentOrderType(orderType);
        // The back arrow reports RESULT_OK only when something was saved, audited or deleted here,
        // the same as onKeyDown.
        title.setLeftIconClickListener(v -> {
            if (refresh) {
                setResult(RESULT_OK);
            }
            finish();
        });
        // The print text button stays hidden until changeBtnType. The right icon starts out as
        // delete and is switched to the print menu only when there are two or more printers.
        title.setRightTextVisibility(View.GONE);
        title.setRightIconClickListener(deleteOnclickListener);
        if (orderType == 1) {
            title.setTitle(getString(R.string.return_order_title));
        }
        // If no agent list is cached, MainActivity loads it asynchronously; until it arrives, the
        // agent picker does nothing and setData(true) cannot pick a default agent for experience
        // accounts.
        if (DataSaver.getAgentListData() == null) {
            MainActivity.getAgentList(mainUrl);
        }
        // Views and listeners are wired before processInitData starts the requests whose callbacks
        // fill them.
        init();
        processInitData();
        mAccSubjectListEntityList = DataSaver.getAccSubjectListData();
        // Subjects are fetched only when the cache is missing or empty; a successful fetch also
        // fills the cache.
        if (mAccSubjectListEntityList == null || mAccSubjectListEntityList.size() == 0) {
            getAccSubjectList(mainUrl);
        }
    }

    private void registerAutoSaveReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mReceiver = new AutoSaveBroadcastReceiver();
        // The action strings must match the ones the sending screens use. The first carries item
        // edits for auto-save, the second signals a completed scan payment.
        IntentFilter filter = new IntentFilter("com.valnevik.yifa.BROADCAST_ACTION_CREATEORDER");
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);

        mScanPayReceiver = new ScanPayReceiver();
        IntentFilter filter2 = new IntentFilter("com.valnevik.yifa.BROADCAST_ACTION_SCANPAYSUCCESS");
        mLocalBroadcastManager.registerReceiver(mScanPayReceiver, filter2);
    }

    private void processInitData() {
        // New-order path. The delete icon is hidden because no bill has been saved yet, and the
        // customer's default price system id is stored for the goods screens.
        if (customerEntity != null) {
            title.setRightImageVisibility(View.GONE);
            PreferencesUtil.putInt("default_price_system_id", customerEntity.DefaultPriceSystemId);
            // orderInfo is non-null here only after state restoration; otherwise a new bill is
            // requested from the server.
            if (orderInfo == null) {
                getCreateOrderInfo(mainUrl);
            } else {
                orderId = orderInfo.Id;
                setData(false);
            }
            // These lists are assigned after getCreateOrderInfo is called, but that request is
            // asynchronous, so setData(true) in its callback still sees them.
            traderContactList = customerEntity.TraderContactList;
            traderDeliveryAddressList = customerEntity.TraderDeliveryAddressList;
        } else if (orderId != 0) {
            getOrderData(mainUrl, false);
            ciDebt.setVisibility(View.GONE);
        }
        // setData(true) reads this list to choose the default receive method, so a new bill
        // created before the list arrives gets no default.
        if (DataSaver.getReceiveMethodList() == null) {
            MainActivity.getReceiveMethodList(mainUrl);
        }
    }

    private void initListener() {
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        // Returning isNeedShow consumes the long press while the buttons are visible; after the
        // user confirms hiding, it returns false.
        fab2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.remind_close_floating_btn));
                mDialog.setConfirmClickListener(view1 -> {
                    fab.setVisibility(View.GONE);
                    fab2.setVisibility(View.GONE);
                    isNeedShow = false;
                });
                return isNeedShow;
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.remind_close_floating_btn));
                mDialog.setConfirmClickListener(view1 -> {
                    fab.setVisibility(View.GONE);
                    fab2.setVisibility(View.GONE);
                    isNeedShow = false;
                });
                return isNeedShow;
            }
        });
    }

    private void init() {
        // Scrolling down hides fab2 and scrolling up shows it again, but only until the user has
        // hidden the buttons.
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

        // These edit texts are disabled so their values come only from the pickers and the date
        // dialog opened by the item click listeners below.
        ciAgent.getEditText().setEnabled(false);
        ciDepartment.getEditText().setEnabled(false);

        ciDate.getEditText().setEnabled(false);

        ciContact.getEditText().setEnabled(false);
        ciReceiveMethod.getEditText().setEnabled(false);

        ciContact.setOnItemClickListener(new View.OnClickListener() {
            // Index last reported by onItemSelected, which is what the OK button reads. It is a
            // field of this listener, so its value carries over between openings of the dialog.
            private int mPosition;

            @Override
            public void onClick(View view) {
                // Opens only when the order and at least one contact exist. The contact whose
                // Address equals the order's DeliveryAddress is preselected.
                if (orderInfo != null && traderContactList != null && traderContactList.size() > 0) {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateOrderActivity.this);
                    List<String> wheelData = new ArrayList<>();
                    for (TraderContactEntity item : traderContactList) {
                        wheelData.add(item.ContactName);
                        if (orderInfo.DeliveryAddress != null && item.Address != null) {
                            if (item.Address.equals(orderInfo.DeliveryAddress)) {
                                dialog.setIndex(traderContactList.indexOf(item));
                            }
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
                            setContact(traderContactList.get(mPosition));
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_select_contact));
                    dialog.show();
                }
            }
        });
        ciAgent.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                // Needs both the order and the cached agent list; the agent whose Id equals
                // orderInfo.EmployeeId is preselected.
                if (orderInfo != null && DataSaver.getAgentListData() != null) {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateOrderActivity.this);
                    List<String> wheelData = new ArrayList<>();
                    if (DataSaver.getAgentListData().Value != null) {
                        for (AgentListEntity.ValueEntity item : DataSaver.getAgentListData().Value) {
                            wheelData.add(item.Name);
                            if (item.Id == orderInfo.EmployeeId) {
                                dialog.setIndex(DataSaver.getAgentListData().Value.indexOf(item));
                            }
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
                            // The list is read again from DataSaver at OK time, so mPosition must
                            // still be a valid index into the cached list.
                            setEmployee(DataSaver.getAgentListData().Value.get(mPosition));
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_agent));
                    dialog.show();
                }
            }
        });

        ciDepartment.setOnItemClickListener(new View.OnClickListener() {
            int mPosition;

            @Override
            public void onClick(View v) {
                // With a cached list the picker opens directly. Otherwise getDepartmentList
                // fetches the list and opens the same picker from its callback.
                if (orderInfo != null) {
                    if (mDepartmentListEntityList != null && mDepartmentListEntityList.size() > 0) {
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateOrderActivity.this);
                        List<String> wheelData = new ArrayList<>();
                        for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                            wheelData.add(item.Name);
                            if (item.Id == orderInfo.DepartmentId) {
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
                                // Both the Id and the display name are written, because the bill
                                // is serialized with both fields.
                                orderInfo.DepartmentId = mDepartmentListEntityList.get(mPosition).Id;
                                orderInfo.DepartmentName = mDepartmentListEntityList.get(mPosition).Name;
                                ciDepartment.getEditText().setText(orderInfo.DepartmentName);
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
        ciReceiveMethod.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                // Returns silently when no receive methods are loaded. Unlike the other pickers it
                // opens without orderInfo, in which case setReceiveMethod only changes the text.
                if (DataSaver.getReceiveMethodList() == null || DataSaver.getReceiveMethodList().Value == null
                        || DataSaver.getReceiveMethodList().Value.size() == 0) {
                    return;
                }
                WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateOrderActivity.this);
                List<String> wheelData = new ArrayList<>();
                for (ReceiveMethodListEntity.ValueEntity item : DataSaver.getReceiveMethodList().Value) {
                    wheelData.add(item.Name);
                    // Preselects by name because the order stores the receive method as its Name
                    // string, not as an id.
                    if (item.Name != null && orderInfo != null && orderInfo.ReceiveMethod != null) {
                        if (item.Name.equals(orderInfo.ReceiveMethod)) {
                            dialog.setIndex(DataSaver.getReceiveMethodList().Value.indexOf(item));
                        }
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
                        setReceiveMethod(DataSaver.getReceiveMethodList().Value.get(mPosition));
                    }
                });
                dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_receive_method));
                dialog.show();
            }
        });

        ciDate.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderInfo != null) {
                    try {
                        Calendar c = Calendar.getInstance(Locale.CHINA);
                        // DeliveryDate is in epoch seconds, hence the factor of 1000. When it is
                        // 0, the current time is used, and all four time fields are stamped with
                        // it so none of them stays 0.
                        if (orderInfo != null && orderInfo.DeliveryDate != 0) {
                            c.setTimeInMillis(orderInfo.DeliveryDate * 1000L);
                        } else {
                            c.setTimeInMillis(System.currentTimeMillis());
                            orderInfo.DeliveryDate = System.currentTimeMillis() / 1000L;
                            orderInfo.CreatedTime = orderInfo.DeliveryDate;
                            orderInfo.ReceiveTime = orderInfo.DeliveryDate;
                            orderInfo.BillDate = orderInfo.DeliveryDate;
                        }
                        DatePickerDialog dialog = new DatePickerDialog(CreateOrderActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // A fresh Calendar still holds the current time of day, and only
                                // year, month and day are set on it, so the stored value is the
                                // picked day at the current clock time.
                                Calendar c = Calendar.getInstance(Locale.CHINA);
                                c.set(year, monthOfYear, dayOfMonth);
                                ciDate.getEditText().setText(DateUtil.getFormatDate(c.getTimeInMillis()));
                                // Dividing by 1000 turns the milliseconds back into the seconds
                                // that DeliveryDate and the three other time fields all share.
                                orderInfo.DeliveryDate = c.getTimeInMillis() / 1000L;
                                orderInfo.CreatedTime = orderInfo.DeliveryDate;
                                orderInfo.BillDate = orderInfo.DeliveryDate;
                                orderInfo.ReceiveTime = orderInfo.DeliveryDate;
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int. The
                        // earliest selectable day is therefore yesterday.
                        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
                        dialog.show();
                    } catch (Exception e) {
                        LogUtil.e("开单时间", "转换异常");
                    }
                }
            }
        });

        ciAddress.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke writes straight into the order, so typed addresses are saved
                // without a confirm step.
                if (orderInfo != null) {
                    orderInfo.DeliveryAddress = s.toString();
                }
            }
        });
        ciAddress.setTitleNameOnclickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View view) {
                // Opens only when the customer has delivery addresses; otherwise a toast asks for
                // one. The entry whose Id equals orderInfo.TraderId is preselected.
                if (traderDeliveryAddressList != null && traderDeliveryAddressList.size() > 0 && orderInfo != null) {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateOrderActivity.this);
                    List<String> wheelData = new ArrayList<>();
                    for (TradeDeliveryAddressEntity item : traderDeliveryAddressList) {
                        wheelData.add(item.Address);
                        if (item.Id == orderInfo.TraderId) {
                            dialog.setIndex(traderDeliveryAddressList.indexOf(item));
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
                            if (orderInfo != null) {
                                orderInfo.DeliveryAddress = traderDeliveryAddressList.get(mPosition).Address;
                                ciAddress.getEditText().setText(orderInfo.DeliveryAddress);
                                // Moves the cursor to the end of the chosen address so further
                                // typing appends to it.
                                ciAddress.getEditText().setSelection(orderInfo.DeliveryAddress.length());
                            }
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_deliveryAddress));
                    dialog.show();
                } else {
                    ToastUtil.showToastShort(getString(R.string.toast_content_deliveryAddress));
                }
            }
        });

        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (orderInfo != null) {
                    orderInfo.Remark = s.toString();
                }
            }
        });
    }

    private void setData(boolean created) {
        // A null item list is replaced by an empty one, so the size() calls, the adapter and
        // DataSaver all get a usable list.
        if (orderInfo.SalesOutBillItemList == null) {
            orderInfo.SalesOutBillItemList = new ArrayList<>();
        }
        LogUtil.e("setData", "setData");
        // Hands the item list to DataSaver so the goods screens work on this order's items.
        DataSaver.setCurrentGoodsItemList(orderInfo.SalesOutBillItemList);
        if (created) {
            // Only for a newly created bill. An experience account gets the first cached agent;
            // any other account gets the logged-in employee together with that employee's
            // department.
            if (DataSaver.getCurrentAccount()) {
                if (DataSaver.getAgentListData() != null && DataSaver.getAgentListData().Value != null
                        && DataSaver.getAgentListData().Value.size() > 0) {
                    setEmployee(DataSaver.getAgentListData().Value.get(0));
                }
            } else {
                CurrentUserEntity.ValueEntity employee = DataSaver.getCurrentUser();
                if (employee != null) {
                    initEmployee(employee);
                }
            }
            if (customerEntity != null) {
                // The bill is tied to the passed customer. setContact may then overwrite TraderId
                // with the contact's own TraderId.
                orderInfo.TraderId = customerEntity.Id;
                orderInfo.TraderName = customerEntity.Name;
                if (traderContactList != null && traderContactList.size() > 0) {
                    TraderContactEntity contactItem = traderContactList.get(0);
                    setContact(contactItem);
                }

                if (traderDeliveryAddressList != null && traderDeliveryAddressList.size() > 0) {
                    orderInfo.DeliveryAddress = traderDeliveryAddressList.get(0).Address;
                }
                // The customer's balance is shown only here, on the new-order path, which is why
                // processInitData hides the field for fetched orders.
                ciDebt.getEditText().setText(String.valueOf(customerEntity.BalanceAmount));
            }
            // New bills start dated now, in epoch seconds, with no order discount and an empty
            // invoice type.
            orderInfo.DeliveryDate = System.currentTimeMillis() / 1000L;
            orderInfo.CreatedTime = orderInfo.DeliveryDate;
            orderInfo.ReceiveTime = orderInfo.DeliveryDate;
            orderInfo.Discount = 0.00;
            orderInfo.InvoiceType = "";
            if (DataSaver.getReceiveMethodList() != null
                    && DataSaver.getReceiveMethodList().Value != null
                    && DataSaver.getReceiveMethodList().Value.size() > 0) {
                // The loop does not break, so if several methods are flagged IsDefault, the last
                // one wins.
                for (ReceiveMethodListEntity.ValueEntity item : DataSaver.getReceiveMethodList().Value) {
                    if (item.IsDefault) {
                        orderInfo.ReceiveMethod = item.Name;
                    }
                }
            }
        }
        // The discount is published for the goods screens on every render, whether the bill is new
        // or fetched.
        DataSaver.setOrderDiscount(orderInfo.Discount);
        ciDate.getEditText().setText(DateUtil.getFormatDate(orderInfo.DeliveryDate * 1000L));
        ciName.getEditText().setText(orderInfo.TraderName);
        ciAddress.getEditText().setText(orderInfo.DeliveryAddress);
        tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(orderInfo.Amount));
        tvTotalGoods.setText(getString(R.string.common)
                + orderInfo.SalesOutBillItemList.size()
                + getString(R.string.statistics_goods) + getGoodsTotalCount());
        ciAgent.getEditText().setText(orderInfo.EmployeeName);
        ciDepartment.getEditText().setText(orderInfo.DepartmentName);
        ciReceiveMethod.getEditText().setText(orderInfo.ReceiveMethod);
        ciRemark.getEditText().setText(orderInfo.Remark);
        ciContact.getEditText().setText(orderInfo.TraderContactName);
        ciPhone.getEditText().setText(orderInfo.TraderPhone);

        // createItemView with firstIn true sets up the adapter on the first call. On later calls
        // it relabels the totals and keeps the server's DiscountAmount and Amount.
        createItemView(true, 0, 0);
    }

    /**
     * Sums Quantity over every item, including items with zero quantity; for example, quantities 2
     * and 1.5 give 3.5, formatted by NumberUtil. If the list changes during the loop, the
     * exception is logged and the partial sum is returned.
     */
    private String getGoodsTotalCount() {
        double count = 0;
        try {
            for (int i = 0; i < orderInfo.SalesOutBillItemList.size(); i++) {
                SaleGoodsItem.ValueEntity item = orderInfo.SalesOutBillItemList.get(i);
                count += item.Quantity;
            }
        } catch (Exception e) {
            LogUtil.e("计算货品总数", "ConcurrentModificationException");
        }
        return NumberUtil.formatDouble2String(count);
    }

    /**
     * Copies the contact into the order, including its TraderId. Phone and Mobile are joined with
     * a comma when both are set, for example "123" and "456" become "123,456". When both are
     * empty, the previous TraderPhone is kept.
     */
    private void setContact(TraderContactEntity contact) {
        if (orderInfo != null) {
            orderInfo.ContactId = contact.Id;
            orderInfo.TraderContactName = contact.ContactName;
            orderInfo.TraderId = contact.TraderId;
            if (!TextUtils.isEmpty(contact.Phone) && !TextUtils.isEmpty(contact.Mobile)) {
                orderInfo.TraderPhone = contact.Phone + "," + contact.Mobile;
            } else {
                if (!TextUtils.isEmpty(contact.Phone)) {
                    orderInfo.TraderPhone = contact.Phone ;
                }else if (!TextUtils.isEmpty(contact.Mobile)){
                    orderInfo.TraderPhone = contact.Mobile ;
                }
            }

            ciContact.getEditText().setText(orderInfo.TraderContactName);
            ciPhone.getEditText().setText(orderInfo.TraderPhone);
        }
    }

    private void setEmployee(AgentListEntity.ValueEntity employee) {
        if (orderInfo != null) {
            orderInfo.EmployeeId = employee.Id;
            orderInfo.EmployeeName = employee.Name;
        }
        // The text is updated even when orderInfo is null, so the field can show an agent the
        // order does not hold.
        ciAgent.getEditText().setText(employee.Name);
    }

    private void setReceiveMethod(ReceiveMethodListEntity.ValueEntity receiveMethod) {
        if (orderInfo != null) {
            orderInfo.ReceiveMethod = receiveMethod.Name;
        }
        ciReceiveMethod.getEditText().setText(receiveMethod.Name);
    }

    /**
     * Besides the agent, this also sets the department from the logged-in user. Only the agent
     * text is written here; setData writes the department field afterwards.
     */
    private void initEmployee(CurrentUserEntity.ValueEntity employee) {
        if (orderInfo != null) {
            orderInfo.EmployeeId = employee.Id;
            orderInfo.EmployeeName = employee.Name;
            orderInfo.DepartmentId = employee.DepartmentId;
            orderInfo.DepartmentName = employee.DepartmentName;
        }
        ciAgent.getEditText().setText(employee.Name);
    }

    /**
     * Asks the server to create an empty sales out bill. The reply carries its Id and server
     * defaults, which setData(true) completes with the local defaults. Only onSuccess is handled,
     * so a transport failure leaves orderInfo null.
     */
    private void getCreateOrderInfo(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesOutBill");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Create", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {
            @Override
            public void onSuccess(CreateOrderEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    LogUtil.e("getCreateOrderInfo", "创建销售单成功");
                    LogUtil.e("getCreateOrderInfo url", url);
                    orderInfo = entity.Value;
                    orderId = orderInfo.Id;
                    setData(true);
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_exception));
                }
            }
        });
    }

    /**
     * Fetches the bill by orderId. isRefresh selects the loading text and the error toasts: false
     * on first load, true when reloading after a failed save. On success the customer fetch is
     * chained and rendering waits for it.
     */
    private void getOrderData(String url, boolean isRefresh) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesOutBill");
        params.put("Body", "Id=" + orderId);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {
            // Built with the listener, shown in onStart, and dismissed either in this listener's
            // failure branches or by getCustomerData once its request succeeds.
            LoadingDialog mLoadingDialog = new LoadingDialog(CreateOrderActivity.this,
                    isRefresh ? getString(R.string.refresh_sales_bill) : getString(R.string.get_sales_out_bill));

            @Override
            public void onStart() {
                super.onStart();
                if (mLoadingDialog != null)
                    mLoadingDialog.show();
            }

            @Override
            public void onSuccess(CreateOrderEntity entity) {
                super.onSuccess(entity);
                LogUtil.e("getOrderData  onSuccess", "" + entity.HasError);
                if (!entity.HasError && entity.Value != null) {
                    // Only bills with Status 1 are loaded for editing. Any other status shows the
                    // audited toast and leaves orderInfo unchanged.
                    if (entity.Value.Status == 1) {
                        orderInfo = entity.Value;
                        getCustomerData(mainUrl, mLoadingDialog);
                    } else {
                        ToastUtil.showToastShort(getString(R.string.sales_bill_audited));
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                        }
                    }
                } else {
                    if (isRefresh) {
                        ToastUtil.showToastShort(getString(R.string.create_order_network_error));
                    } else {
                        ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (isRefresh) {
                    ToastUtil.showToastShort(getString(R.string.create_order_network_error));
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_request_failure));
                }
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                if (isRefresh) {
                    ToastUtil.showToastShort(getString(R.string.create_order_network_error));
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_request_failure));
                }
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Refreshes orderInfo after a money bill audit so FinishedAmount and UnFinishedAmount match
     * the server. It does not redraw any view.
     */
    private void getOrderDataAgain(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesOutBill");
        params.put("Body", "Id=" + orderInfo.Id);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {


            @Override
            public void onSuccess(CreateOrderEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    orderInfo = entity.Value;

                } else {
                    LogUtil.e(EditOrderActivity.class.getName(), "getOrderDataAgain() 请求失败");
                    LogUtil.e("getOrderDataAgain", getString(R.string.network_exception));
                }
            }

        });
    }

    /**
     * Used when an auto-save reply has HasError set. It fetches the current server bill, puts back
     * the item list DataSaver holds so the local item edits are kept, and saves again through
     * onAutoSave.
     */
    private synchronized void getOrderDataAutoSave(String url, int type, int position) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesOutBill");
        params.put("Body", "Id=" + orderInfo.Id);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {

            @Override
            public void onSuccess(CreateOrderEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    // A bill whose status is no longer 1 is not re-saved; the user only gets the
                    // audited toast.
                    if (entity.Value.Status == 1) {
                        orderInfo = entity.Value;
                        orderInfo.SalesOutBillItemList = DataSaver.getCurrentGoodsItemList();
                        onAutoSave(mainUrl, type, position, ZipUtil.gzip(JsonUtils.serialize(orderInfo)));
                    } else {
                        ToastUtil.showToastShort(R.string.sales_bill_audited);
                    }
                } else {
                    LogUtil.e(EditOrderActivity.class.getName(), "getOrderDataAgain() 请求失败");
                    LogUtil.e("getOrderDataAgain", getString(R.string.network_exception));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                // Transport failures and errors reissue the same fetch straight away, with the
                // same type and position.
                super.onFailure(errorCode, errorMsg, throwable);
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
     * Loads the customer of a fetched bill to fill the contact and address lists and to store its
     * default price system id. When onFinish reports success, it renders the bill and closes the
     * loading dialog passed in from getOrderData.
     */
    private void getCustomerData(String url, LoadingDialog loadingDialog) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "Trader");
        params.put("Body", "Id=" + orderInfo.TraderId);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, CustomerDetailEntity.class, new RequestListener<CustomerDetailEntity>() {

            @Override
            public void onSuccess(CustomerDetailEntity entity) {
                LogUtil.e("getCustomerData onSuccess", "" + entity.HasError);
                super.onSuccess(entity);
                if (!entity.HasError) {
                    traderContactList = entity.Value.TraderContactList;
                    traderDeliveryAddressList = entity.Value.TraderDeliveryAddressList;
                    PreferencesUtil.putInt("default_price_system_id", entity.Value.DefaultPriceSystemId);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                // A failure restarts the same request with the same dialog; onError only logs, so
                // in that case the dialog stays open and setData is not run.
                super.onFailure(errorCode, errorMsg, throwable);
                getCustomerData(url, loadingDialog);
                LogUtil.e("getCustomerData", "onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("getCustomerData", "onError");
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                if (success) {
                    setData(false);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Builds a ChosenSaleGoodsItem view for each item whose Quantity is positive, stamping the
     * order's BatchId (or "" when it is null) on each item. The TotalPrice of those items is
     * summed and passed to setTotalPrice.
     */
    private void createGoodsItemView(boolean firstIn) {
        double allTotalPrice = 0;
        for (final SaleGoodsItem.ValueEntity item : orderInfo.SalesOutBillItemList) {
            if (item.Quantity > 0) {
                item.BatchId = orderInfo.BatchId == null ? "" : orderInfo.BatchId;
                ChosenSaleGoodsItem itemView = new ChosenSaleGoodsItem(CreateOrderActivity.this);
                itemView.setPrice(NumberUtil.formatDouble2String(item.ActualPrice));
                // determineSalesTypeIndex maps the item's SalesType to a position in the cached
                // sale type names.
                itemView.setSalesType(DataSaver.getSaleTypeList().typeNames.get(DataSaver.determineSalesTypeIndex(item.SalesType)));
                for (ProductUnitEntity.ValueEntity unitItem : item.ProductUnitList) {
                    if (unitItem.Id == item.UnitId) {
                        // The unit label is the quantity followed by the name of the unit whose Id
                        // equals the item's UnitId.
                        itemView.setUnit(NumberUtil.formatDouble2String(item.Quantity) + unitItem.Name);
                    }
                }
                String tempTotalPrice = NumberUtil.formatDouble2String(item.TotalPrice);
                // A negative total that rounds to zero formats as "-0", and it is shown as "0".
                if (tempTotalPrice.equals("-0")) {
                    itemView.setTotalPrice("0");
                } else {
                    itemView.setTotalPrice(tempTotalPrice);
                }
                allTotalPrice += item.TotalPrice;
                itemView.setDiscount(getString(R.string.discount_title) + NumberUtil.formatDiscount(item.Discount) + getString(R.string.discount));
                itemView.setName(item.ProductName);
                // The property row is hidden when both property ids are 0; otherwise each id is
                // resolved to its name from the matching property list.
                if (item.ProperyId1 == 0 && item.ProperyId2 == 0) {
                    itemView.setProperyLayoutGone();
                } else {
                    if (item.ProperyList1 != null && item.ProperyList1.size() > 0) {
                        LogUtil.e("item.ProperyId1", "" + item.ProperyId1);
                        LogUtil.e("----------------", JSON.toJSONString(item.ProperyList1));
                        for (SaleGoodsItem.ValueEntity.ProperyListEntity propery1 : item.ProperyList1) {
                            if (propery1.Id == item.ProperyId1) {
                                itemView.setPropery1(propery1.Name);
                                LogUtil.e("propery.Name1", propery1.Name);
                            }
                        }
                    }
                    if (item.ProperyList2 != null && item.ProperyList2.size() > 0) {
                        LogUtil.e("item.ProperyId2", "" + item.ProperyId2);
                        for (SaleGoodsItem.ValueEntity.ProperyListEntity propery2 : item.ProperyList2) {
                            if (propery2.Id == item.ProperyId2) {
                                itemView.setPropery2(propery2.Name);
                                LogUtil.e("propery.Name2", propery2.Name);
                            }
                        }
                    }
                }
                // The clone is made now, so a click opens ChooseGoodsActivity with the item as it
                // was when this view was built.
                SaleGoodsItem.ValueEntity tempItem = item.clone();
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, ChooseGoodsActivity.class);
                        intent.putExtra("goodsItem", tempItem);
                        intent.putExtra("tradeId", orderInfo.TraderId);
                        startActivity(intent);
                    }
                });
            }
        }
        setTotalPrice(firstIn, allTotalPrice);
    }

    /**
     * 创建货品view
     */
    private void createItemView(boolean firstIn, int operationType, int operationItemPosition) {
        // The first call creates the layout manager, the divider and the adapter over the order's
        // item list, and returns without recalculating totals.
        if (mSaleGoodsItemRecycleViewAdapter == null) {
            lvContent.setLayoutManager(new LinearLayoutManager(this));
            lvContent.addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
            mSaleGoodsItemRecycleViewAdapter = new SaleGoodsItemRecycleViewAdapter(this);
            mSaleGoodsItemRecycleViewAdapter.setItems(orderInfo.SalesOutBillItemList);
            lvContent.setAdapter(mSaleGoodsItemRecycleViewAdapter);
            mSaleGoodsItemRecycleViewAdapter.setOnItemClickListener(new SaleGoodsItemRecycleViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(mActivity, ChooseGoodsActivity.class);
                    intent.putExtra("tradeId", orderInfo.TraderId);
                    // The goods screen receives an index instead of an item. A position past the
                    // end is clamped to the last index; for example, list size 3 and position 3
                    // give 2.
                    if (position < orderInfo.SalesOutBillItemList.size()) {
                        intent.putExtra("goodsItem", position);
                    } else {
                        intent.putExtra("goodsItem", orderInfo.SalesOutBillItemList.size() - 1);
                    }
                    startActivity(intent);
                }
            });
        } else {
            double allTotalPrice = 0;
            // Only when firstIn is false is the item list handed to the adapter again and
            // TotalPrice summed; with firstIn true the sum stays 0.
            if (!firstIn) {
                mSaleGoodsItemRecycleViewAdapter.setItems(orderInfo.SalesOutBillItemList);
                for (SaleGoodsItem.ValueEntity item : orderInfo.SalesOutBillItemList) {
                    allTotalPrice += item.TotalPrice;
                }
                try {
                    // Type 0 announces an insert at the last position, 1 a change and 2 a removal
                    // at operationItemPosition, and 3 or any other value, such as the -1 default
                    // of a broadcast without extras, redraws everything.
                    switch (operationType) {
                        case 0:
                            // 新增一条数据
                            mSaleGoodsItemRecycleViewAdapter.notifyItemInserted(mSaleGoodsItemRecycleViewAdapter.getItemCount() - 1);
                            break;
                        case 1:
                            // 刷新某一条数据
                            mSaleGoodsItemRecycleViewAdapter.notifyItemChanged(operationItemPosition);
                            break;
                        case 2:
                            // 删除某一条数据
                            mSaleGoodsItemRecycleViewAdapter.notifyItemRemoved(operationItemPosition);
                            break;
                        case 3:
                            // 刷新所有数据
                            mSaleGoodsItemRecycleViewAdapter.notifyDataSetChanged();
                            break;
                        default:
                            mSaleGoodsItemRecycleViewAdapter.notifyDataSetChanged();
                            break;
                    }
                } catch (Exception e1) {
                    mSaleGoodsItemRecycleViewAdapter.notifyDataSetChanged();
                }
                // Scrolls to the bottom so a newly added item is visible.
                if (orderInfo.SalesOutBillItemList.size() > 0) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
            setTotalPrice(firstIn, allTotalPrice);
        }
    }

    /**
     * TotalAmount is always reset to the given sum. With firstIn false, the tail deduction is
     * cleared and Amount becomes TotalAmount; for example, a sum of 105.5 gives an Amount of
     * 105.5. With firstIn true, the Amount from the server is kept.
     */
    private void setTotalPrice(boolean firstIn, double totalPrice) {
        orderInfo.TotalAmount = NumberUtil.formatDouble(totalPrice);
        if (!firstIn) {
            orderInfo.DiscountAmount = 0;
            orderInfo.Amount = NumberUtil.formatDouble(orderInfo.TotalAmount - orderInfo.DiscountAmount);
        }
        tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(orderInfo.Amount));
        tvTotalGoods.setText(getString(R.string.common)
                + orderInfo.SalesOutBillItemList.size() + getString(R.string.statistics_goods)
                + getGoodsTotalCount());
        String desc;
        // An order discount of exactly 0.0 is labelled "0" instead of going through
        // formatDiscount.
        if (orderInfo.Discount == 0.00) {
            desc = getString(R.string.order_discount_title) + "0" + getString(R.string.discount_order_item);
        } else {
            desc = getString(R.string.order_discount_title)
                    + NumberUtil.formatDiscount(orderInfo.Discount) + getString(R.string.discount_order_item);
        }
        tvTotalDiscount.setText(desc);
    }

    private void setAmountTailedPrice(double amountTail) {
        // Amount is TotalAmount minus the tail; for example, TotalAmount 105.5 and a tail of 0.5
        // give an Amount of 105.0. Only the price label is refreshed, and the next item change
        // resets the tail through setTotalPrice.
        orderInfo.DiscountAmount = amountTail;
        orderInfo.Amount = NumberUtil.formatDouble(orderInfo.TotalAmount - orderInfo.DiscountAmount);
        tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(orderInfo.Amount));
    }

    /**
     * 打开扫码界面
     */
    private void openScanPage() {
        if (orderInfo != null) {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("tradeId", orderInfo.TraderId);
            startActivity(intent);
        }
    }

    /**
     * 打开查询界面
     */
    private void openSearchGoodsItemPage() {
        if (orderInfo != null) {
            // Search is offered only when the bill already has items; otherwise a toast says the
            // list is empty.
            if (orderInfo.SalesOutBillItemList.size() > 0) {
                Intent intent = new Intent(this, SearchSalesGoodsItemActivity.class);
                intent.putExtra("tradeId", orderInfo.TraderId);
                startActivity(intent);
            } else {
                ToastUtil.showToastShort(R.string.sales_out_biill_item_null);
            }
        }
    }

    /**
     * 打开手动选择界面
     */
    private void openManualChoosePage() {
        if (orderInfo != null) {
            Intent intent = new Intent(this, GoodsListActivity.class);
            intent.putExtra("tradeId", orderInfo.TraderId);
            startActivity(intent);
        }
    }

    /**
     * 折扣
     */
    private void discountClick() {
        if (orderInfo != null) {
            final EditAlertDialog dialog = new EditAlertDialog(this);
            dialog.setTitle(getString(R.string.order_discount));
            dialog.setContent(getString(R.string.activity_create_order_discount_click) + NumberUtil.formatDiscount(orderInfo.Discount));
            // Restricts the keyboard to decimal numbers. The watcher below echoes the typed value
            // into the dialog text.
            dialog.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            dialog.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String desc = getString(R.string.discount_click_dialog) + s;
                    dialog.setContent(desc);
                }
            });
            dialog.setOkBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double discount;
                    try {
                        // Empty or unparseable input becomes 0, which passes the check below and
                        // so sets a zero discount.
                        discount = Double.parseDouble(dialog.getEditText().getText().toString());
                    } catch (NumberFormatException e) {
                        discount = 0;
                    }
                    // A non-negative discount applies to the whole order and to each item, and
                    // clears any tail deduction. A negative value is rejected with a toast.
                    if (discount >= 0) {
                        orderInfo.Discount = discount;
                        DataSaver.setOrderDiscount(orderInfo.Discount);
                        orderInfo.DiscountAmount = 0;

                        double allTotalPrice = 0;
                        for (SaleGoodsItem.ValueEntity item : orderInfo.SalesOutBillItemList) {
                            item.Discount = orderInfo.Discount;
                            // The factor comes from the cached sale type whose type equals the
                            // item's SalesType. It defaults to 1, and the last match wins if
                            // several types match.
                            int typeFactor = 1;
                            for (SaleTypeList.SaleType saleType : DataSaver.getSaleTypeList().types) {
                                if (saleType.type == item.SalesType) {
                                    typeFactor = saleType.factor;
                                }
                            }
                            // Item total = ActualPrice × Quantity × Discount × TaxRate × factor.
                            // For example, price 10, quantity 3, discount 0.9, tax rate 1 and
                            // factor 1 give 27.0.
                            item.TotalPrice = NumberUtil.formatDouble(item.ActualPrice * item.Quantity * item.Discount * item.TaxRate * typeFactor);
                            allTotalPrice += item.TotalPrice;
                        }
                        // Type 3 redraws every row, and with firstIn false createItemView sums the
                        // new totals itself, so the local allTotalPrice is not passed on.
                        createItemView(false, 3, 0);

                    } else {
                        ToastUtil.showToastShort(getString(R.string.discount_nonsupport));
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * 抹尾
     */
    private void tailClick() {
        if (orderInfo != null) {
            final EditAlertDialog dialog = new EditAlertDialog(this);
            dialog.setTitle(getString(R.string.order_tail));
            dialog.setContent(getString(R.string.tail_click_dialog_content) + orderInfo.TotalAmount);
            // A tail already applied, of at least 0.01, is offered again. Otherwise the fractional
            // part of TotalAmount is suggested; for example, 105.5 % 1 = 0.5. Below 0.01 the field
            // is left empty.
            if (orderInfo.DiscountAmount >= 0.01) {
                dialog.getEditText().setText(NumberUtil.formatDouble2String(orderInfo.DiscountAmount));
            } else {
                double discountAmount = orderInfo.TotalAmount % 1;
                if (discountAmount >= 0.01) {
                    dialog.getEditText().setText(NumberUtil.formatDouble2String(discountAmount));
                } else {
                    dialog.getEditText().setText("");
                }
            }
            dialog.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            // As the user types, the dialog shows TotalAmount minus the typed tail; unparseable
            // input counts as 0.
            dialog.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    double priceTail;
                    try {
                        priceTail = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        priceTail = 0;
                    }
                    dialog.setContent(getString(R.string.tail_click_dialog_content)
                            + NumberUtil.formatDouble(orderInfo.TotalAmount - priceTail));
                }
            });
            dialog.setOkBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double priceTail;
                    try {
                        priceTail = Double.parseDouble(dialog.getEditText().getText().toString());
                    } catch (NumberFormatException e) {
                        priceTail = 0;
                    }
                    // Negative tails are silently ignored; any value of 0 or more is applied.
                    if (priceTail >= 0) {
                        setAmountTailedPrice(priceTail);
                    }
                }
            });
            dialog.show();
        }
    }

    private void onSaveClick(String url) {
        if (orderInfo != null) {
            // Every item Id is reset to 0 in orderInfo itself before it is serialized, so the
            // server receives all items with Id 0.
            for (int i = 0; i < orderInfo.SalesOutBillItemList.size(); i++) {
                orderInfo.SalesOutBillItemList.get(i).Id = 0;
            }
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "SalesOutBill");
            params.put("Param", "");
            // The order JSON is gzipped by ZipUtil before it is put in the Body parameter.
            params.put("Body", ZipUtil.gzip(JsonUtils.serialize(orderInfo)));
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/Save", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {

                @Override
                public void onStart() {
                    super.onStart();
                    // Save stays disabled from onStart to onFinish, which blocks double submission
                    // while a request is in flight.
                    tvSave.setEnabled(false);
                }

                @Override
                public void onSuccess(CreateOrderEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        if (entity.Value != null) {
                            ToastUtil.showToastShort(getString(R.string.save_success));
                            // The saved bill from the reply replaces the local one and its item
                            // list goes back to DataSaver. The delete icon becomes visible because
                            // there is now a server copy.
                            orderInfo = entity.Value;
                            DataSaver.setCurrentGoodsItemList(orderInfo.SalesOutBillItemList);
                            refresh = true;
                            title.setRightImageVisibility(View.VISIBLE);
                        } else {
                            ToastUtil.showToastShort(getString(R.string.save_failure));
                        }
                    } else {
                        if (entity.Information == null) {
                            ToastUtil.showToastShort(getString(R.string.network_exception));
                        } else {
                            // A server-reported error opens a non-cancelable dialog whose OK
                            // button reloads the bill from the server, replacing local edits.
                            new AlertDialog.Builder(CreateOrderActivity.this)
                                    .setTitle(R.string.receive_dialog_title)
                                    .setMessage(R.string.order_commit_error)
                                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                                        dialog.dismiss();
                                        getOrderData(mainUrl, true);
                                    }).show().setCancelable(false);
                        }
                    }
                }

                @Override
                public void onFinish(boolean success) {
                    super.onFinish(success);
                    tvSave.setEnabled(true);
                }

                // Transport failures and errors also reload the bill, with the refresh wording in
                // any toast.
                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    getOrderData(mainUrl, true);

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    getOrderData(mainUrl, true);
                }
            });
        }
    }

    /**
     * pos刷卡支付
     */
    private void posPay() {
        // confirmPay is called on the fragment before the POS transaction starts.
        try {
            payDetailFragment.confirmPay();
            // The POS amount is in cents; rint absorbs floating error. For example, 12.34 * 100 is
            // 1233.9999999999998, which rint turns into 1234.0.
            double tempAmount = Math.rint(paidInAmount * 100);
            String jsonString = "{amt:" + tempAmount + "}";
            JSONObject jsonObject = new JSONObject(jsonString);
            //交易信息请求参数
            AppHelper.callTrans(CreateOrderActivity.this, "银行卡收款", "消费", jsonObject);
        } catch (Exception e) {
            // If building the request or calling the POS throws, a toast appears and the fragment
            // is told of the failure one second later.
            ToastUtil.showToastShort(getString(R.string.pos_pay_toast));
            //调用失败，延时显示支付失败
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    payDetailFragment.payResultFailure();
                }
            }, 1000);
        }
    }

    private void onAuditClick(String url) {
        LogUtil.e("onAuditClick isClosedAccount", "" + isClosedAccount);
        // Nothing happens once the bill has been settled by a payment.
        if (orderInfo != null && !isClosedAccount) {
            // At state 2 only non-return orders collect payment, and the user needs both money
            // bill permissions. A bill whose Amount is 0 or less asks for confirmation before
            // collecting.
            if (auditBtnType == 2) {
                if (orderType != 1) {
                    if (MONEYBILL_PERMISSION && MONEYBILL_ADD_PERMISSION) {
                        if (orderInfo.Amount <= 0) {
                            new AlertDialog.Builder(CreateOrderActivity.this)
                                    .setTitle(R.string.receive_dialog_title)
                                    .setMessage(R.string.receive_dialog_content)
                                    .setNegativeButton(R.string.select_false, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.select_true, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            receivables();
                                        }
                                    }).show().setCancelable(false);
                        } else {
                            receivables();
                        }
                    } else {
                        PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_create_money_bill_permission));
                    }
                }
            } else {
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "SalesOutBill");
                // State 1 sends Param "[3]"; state 0 and any other value send "[1]". The whole
                // order is sent gzipped in the Body.
                switch (auditBtnType) {
                    case 1:
                        params.put("Param", "[3]");
                        break;
                    case 0:
                    default:
                        params.put("Param", "[1]");
                        break;
                }
                params.put("Body", ZipUtil.gzip(JsonUtils.serialize(orderInfo)));
                params.put("Token", AppInfoUtil.getToken());
                Requester.post(url + "/Execute", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        tvAudit.setEnabled(false);
                    }

                    @Override
                    public void onSuccess(CreateOrderEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            if (entity.Value != null) {
                                // The Execute reply replaces orderInfo. State 0 then moves to 1
                                // and state 1 to 2; refresh is set either way.
                                orderInfo = entity.Value;
                                title.setRightImageVisibility(View.VISIBLE);
                                switch (auditBtnType) {
                                    case 0:
                                        ToastUtil.showToastShort(getString(R.string.audit_success));
                                        changeBtnType(1);
                                        break;
                                    case 1:
                                        ToastUtil.showToastShort(getString(R.string.account_success));
                                        changeBtnType(2);
                                        break;
                                }
                                refresh = true;
                            }
                        } else {
                            ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                        }
                    }

                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);
                        // The button is disabled during the request and re-enabled in onFinish,
                        // whatever the outcome.
                        tvAudit.setEnabled(true);
                    }
                });
            }
        }
    }

    // 收款
    private void receivables() {
        if (orderInfo != null) {
            LogUtil.e("收款 isClosedAccount", "" + isClosedAccount);
            if (!isClosedAccount) {
                // The last confirmed payment mode and account subject code are reused as defaults.
                String payment = PreferencesUtil.getString("mode_payment");
                String accSubjectCode = PreferencesUtil.getString("acc_subject");
                currentPatternOfPayment = payment;
                String orderAmount = String.valueOf(orderInfo.Amount);
                // The amount offered is what is still open, Amount − FinishedAmount. For example,
                // 100 − 40 offers 60, unless the fragment has already reported a nonzero actual
                // amount.
                String actualPayAmount = String.valueOf(orderInfo.Amount - orderInfo.FinishedAmount);
                if (payActualAmount != 0) {
                    actualPayAmount = String.valueOf(payActualAmount);
                }
                String orderFinishedAmount = String.valueOf(orderInfo.FinishedAmount);
                // A new fragment is created for every collection, with the subject list as it is
                // now.
                payDetailFragment = PayDetailFragment.newInstance(orderInfo.TraderName, payment, accSubjectCode,
                        orderAmount, actualPayAmount,
                        orderFinishedAmount,
                        mAccSubjectListEntityList);
                // The money bill draft is requested now, in parallel with the dialog; if the user
                // confirms before it arrives, createMoneyBillAndSave finds moneyBillInfo null and
                // does nothing.
                createMoneyBill(mainUrl);
                payDetailFragment.setConfirmPayClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AccSubjectListEntity.ValueEntity currentAccSubject = payDetailFragment.getCurrentSelectedAccSubject();
                        // Without a selected mode or subject, confirm only asks the fragment to
                        // select a payment.
                        if (currentPatternOfPayment != null && currentAccSubject != null) {
                            boolean flag = true;
                            // Cash requires a subject code that does not contain "1007". POS and
                            // scan require the code to equal "1007" exactly. Any other mode is
                            // accepted with any subject.
                            switch (currentPatternOfPayment) {
                                case "现金":
                                    if (!currentAccSubject.Code.contains("1007")) {
                                        flag = true;
                                    } else {
                                        flag = false;
                                    }
                                    break;
                                case "POS刷卡支付":
                                    flag = currentAccSubject.Code.equals("1007");
                                    break;
                                case "扫码支付":
                                    flag = currentAccSubject.Code.equals("1007");
                                    break;
                            }
                            if (!flag) {
                                ToastUtil.showToastShort(getString(R.string.remind_selected_accsubject_mismatch));
                            } else {
                                // The mode and subject are remembered only after they pass the
                                // pairing check.
                                PreferencesUtil.putString("mode_payment", currentPatternOfPayment);
                                PreferencesUtil.putString("acc_subject", currentAccSubject.Code);
                                String temp = payDetailFragment.getEtPayAmount();
                                // "".endsWith(temp) is true only when temp is empty, so this
                                // catches an empty amount field.
                                if ("".endsWith(temp)) {
                                    ToastUtil.showToastShort(getString(R.string.please_input_amount));
                                } else {
                                    try {
                                        paidInAmount = Double.valueOf(temp);
                                    } catch (NumberFormatException e) {
                                        paidInAmount = 0;
                                    }
                                    // Amounts below 0.01, including unparseable input read as 0,
                                    // are rejected.
                                    if (paidInAmount < 0.01) {
                                        ToastUtil.showToastShort(getString(R.string.pain_in_amount_too_small));
                                    } else {
                                        // The payment may not exceed what is open; for example,
                                        // with Amount 100 and FinishedAmount 40, 60 is accepted
                                        // and 60.01 is refused.
                                        if (paidInAmount > orderInfo.Amount - orderInfo.FinishedAmount) {
                                            ToastUtil.showToastShort(getString(R.string.pain_in_amount_too_big));
                                        } else {
                                            // Scan and POS save the money bill first and audit it
                                            // only after the payment succeeds. Cash confirms at
                                            // once, and the bill is saved and then audited in one
                                            // chain.
                                            switch (currentPatternOfPayment) {
                                                case "扫码支付":
                                                    createMoneyBillAndSave(currentAccSubject, false);
                                                    break;
                                                case "POS刷卡支付":
                                                    createMoneyBillAndSave(currentAccSubject, false);
                                                    break;
                                                case "现金":
                                                    payDetailFragment.confirmPay();
                                                    createMoneyBillAndSave(currentAccSubject, true);
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            payDetailFragment.selectPayment();
                        }
                    }
                });
                payDetailFragment.show(getSupportFragmentManager(), "payDetailFragment");
            }
        }
    }


    /**
     * Completes the draft from createMoneyBill with the order's trader, department and employee,
     * the chosen subject, and payActualAmount. It adds one item that references this order, then
     * saves it. Without a draft it does nothing.
     */
    public void createMoneyBillAndSave(AccSubjectListEntity.ValueEntity accSubjectEntity, boolean isAudit) {
        if (moneyBillInfo != null) {
            moneyBillInfo.BillDate = System.currentTimeMillis() / 1000;
            moneyBillInfo.CreatedTime = moneyBillInfo.BillDate;
            moneyBillInfo.TraderId = orderInfo.TraderId;
            moneyBillInfo.Amount = payActualAmount;
            moneyBillInfo.DepartmentId = orderInfo.DepartmentId;
            moneyBillInfo.EmployeeId = orderInfo.EmployeeId;
            moneyBillInfo.TraderName = orderInfo.TraderName;
            moneyBillInfo.DepartmentName = orderInfo.DepartmentName;
            moneyBillInfo.EmployeeName = orderInfo.EmployeeName;
            moneyBillInfo.AccSubjectId = accSubjectEntity.Id;
            moneyBillInfo.AccSubjectName = accSubjectEntity.Name;
            // The remark is the subject name, or the default money bill remark when that name is
            // null.
            moneyBillInfo.Remark = moneyBillInfo.AccSubjectName == null ? getString(R.string.money_bill_remark) : moneyBillInfo.AccSubjectName;

            moneyBillItemInfo = new MoneyBillItemEntity.ValueEntity();
            moneyBillItemInfo.Amount = payActualAmount;
            moneyBillItemInfo.BillId = moneyBillInfo.Id;
            moneyBillItemInfo.ReferenceBillId = orderInfo.Id;
            moneyBillItemInfo.ReferenceBillTypeId = orderInfo.BillTypeId;
            moneyBillItemInfo.ReferenceBillAmount = orderInfo.Amount;
            moneyBillItemInfo.Remark = currentPatternOfPayment;

            // The item list is cleared before the single item is added, so confirming again does
            // not stack items.
            if (moneyBillInfo.MoneyBillItemList == null) {
                moneyBillInfo.MoneyBillItemList = new ArrayList<>();
            } else {
                moneyBillInfo.MoneyBillItemList.clear();
            }
            moneyBillInfo.MoneyBillItemList.add(moneyBillItemInfo);
            saveMoneyBill(mainUrl, moneyBillInfo, isAudit);
        }
    }

    //复写返回键方法，传递code
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // The back key returns RESULT_OK after any accepted change, like the title's back arrow;
        // every other key keeps the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && refresh) {
            setResult(RESULT_OK);
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Moves the audit button to the given state and locks the bill: Save is disabled, printing
     * replaces the delete action, and the content cover is made clickable.
     */
    private void changeBtnType(int type) {
        auditBtnType = type;
        tvSave.setEnabled(false);
        tvSave.setBackgroundColor(Color.parseColor("#d2635e"));
        if (printerMap != null) {
            // With fewer than two printers, the loop keeps the last key, which is the only one
            // when there is one. With an empty map, singlePrinter keeps its previous value.
            // Printing then goes through the title's text button.
            if (printerMap.size() < 2) {
                for (String printer : printerMap.keySet()) {
                    singlePrinter = printer;
                }
                title.setRightTextVisibility(View.VISIBLE);
                title.setRightImageVisibility(View.GONE);
                title.setRightTextClickListener(view ->
                        PrintPageUtil.singlePrinter(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                                1,
                                orderInfo, mainUrl, singlePrinter));
            } else {
                title.setImageRight(R.drawable.ic_title_more);
                // With two or more printers, the delete listener is replaced by the printer popup.
                title.setRightIconClickListener(null);
                title.setRightIconClickListener(multiPrintOnclickListener);
            }
        }
        flContentCover.setClickable(true);
        // State 1 shows the posting label. Any other state shows payment for return orders and
        // receivables otherwise.
        if (type == 1) {
            tvAudit.setText(R.string.account);
            tvAudit.setBackgroundColor(Color.parseColor("#1C7FFB"));
        } else {
            if (orderType == 1) {
                tvAudit.setText(R.string.payment);
            } else {
                tvAudit.setText(R.string.Receivables);
            }
            tvAudit.setBackgroundColor(Color.parseColor("#27AF1B"));
        }
    }

    /**
     * Created with the activity instance, before onCreate, so initView can attach it. Deletion
     * needs network, the delete permission and a confirmation.
     */
    private View.OnClickListener deleteOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppInfoUtil.isNetworkAvailable(CreateOrderActivity.this)) {
                if (DELETE_ORDER_PERMISSION) {
                    new AlertDialog.Builder(CreateOrderActivity.this)
                            .setTitle(R.string.receive_dialog_title)
                            .setMessage(R.string.order_delete_warn)
                            .setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteOrder(mainUrl);
                        }
                    }).show().setCancelable(false);
                } else {
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_delete_order_permission));
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared item list and unregisters both receivers, so no later broadcast
        // reaches this destroyed screen.
        DataSaver.setCurrentGoodsItemList(null);
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        mLocalBroadcastManager.unregisterReceiver(mScanPayReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Printing that was waiting for storage permission resumes to the saved Bluetooth address
        // when permission is granted; otherwise a toast reports the refusal.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            String bluetoothAddress = PreferencesUtil.getString("BluetoothAddress");
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PrintPageUtil.genPrintFileAndPrint(mActivity, bluetoothAddress);
            } else {
                ToastUtil.showToastShort(getString(R.string.refuse_permission));
            }
        }
    }

    private class AutoSaveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {

            // The work runs off the main thread so that serializing and gzipping the order do not
            // block the UI; the result comes back through autoHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    autoSaveSendMessage(intent);
                }
            }).start();
        }
    }

    private class ScanPayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A scan payment succeeded, so the saved money bill is audited, with isAudit false so
            // failures are retried every three seconds.
            if (moneyBillInfo != null) {
                auditMoneyBill(mainUrl, moneyBillInfo, false);
            }
        }
    }

    /**
     * Builds the auto-save JSON from a clone of the order. Item Ids are set to 0, and only items
     * with positive quantity get the BatchId and count toward the total; for example, totals of 30
     * at quantity 3 and 12 at quantity 0 give TotalAmount 30. Any tail is dropped, so Amount
     * equals TotalAmount.
     */
    private synchronized String createGoodsItemAuto() {
        String s = null;
        if (orderInfo != null && orderInfo.SalesOutBillItemList != null) {
            double allTotalPrice = 0;
            LogUtil.e("自动保存 明细长度", "" + orderInfo.SalesOutBillItemList.size());
            CreateOrderEntity.ValueEntity tempOrderInfo = orderInfo.clone();
            try {
                for (int i = 0; i < tempOrderInfo.SalesOutBillItemList.size(); i++) {
                    tempOrderInfo.SalesOutBillItemList.get(i).Id = 0;
                    SaleGoodsItem.ValueEntity item = tempOrderInfo.SalesOutBillItemList.get(i);
                    if (item.Quantity > 0) {
                        item.BatchId = tempOrderInfo.BatchId == null ? "" : tempOrderInfo.BatchId;
                        allTotalPrice += item.TotalPrice;
                    }
                }
                tempOrderInfo.TotalAmount = NumberUtil.formatDouble(allTotalPrice);
                tempOrderInfo.DiscountAmount = 0;
                tempOrderInfo.Amount = NumberUtil.formatDouble(tempOrderInfo.TotalAmount - tempOrderInfo.DiscountAmount);
                s = JsonUtils.serialize(tempOrderInfo);
            } catch (Exception e) {
                LogUtil.e("自动保存", "ConcurrentModificationException");
            }
        }
        return s;
    }

    /**
     * Runs on the main thread from autoHandler and from getOrderDataAutoSave. With an empty item
     * list it only redraws; otherwise it saves the given gzipped JSON.
     */
    private synchronized void onAutoSave(String url, int operationItemType, int operationItemPosition, String orderJson) {
        if (orderInfo != null) {
            if (orderInfo.SalesOutBillItemList.size() == 0) {
                createItemView(false, operationItemType, operationItemPosition);
            } else {
                RetrofitHelper.saveSaleOutBillApi(url)
                        .saveOrderInfo("SalesOutBill", "", orderJson, AppInfoUtil.getToken())
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<CreateOrderEntity>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                            }

                            @Override
                            public void onNext(@NonNull CreateOrderEntity entity) {
                                LogUtil.e("onAutoSave()  HasError", "" + entity.HasError);
                                // On success the server copy replaces the order, its items go back
                                // to DataSaver, and the list is redrawn with the broadcast's
                                // operation, but only while the bill is still unaudited (state 0).
                                if (!entity.HasError) {
                                    autoSaveRetried = false;
                                    if (entity.Value != null) {
                                        orderInfo = entity.Value;
                                        DataSaver.setCurrentGoodsItemList(orderInfo.SalesOutBillItemList);
                                        refresh = true;
                                        if (orderInfo != null && auditBtnType == 0) {
                                            createItemView(false, operationItemType, operationItemPosition);
                                            LogUtil.e("自动保存成功", "创建明细 " + operationItemType + " " + operationItemPosition);
                                        }
                                    } else {
                                        LogUtil.e("onAutoSave()", getString(R.string.save_failure));
                                    }
                                } else {
                                    // The first error refetches the server bill and saves again
                                    // with the local items; a second error in a row gives up and
                                    // resets the flag.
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
                            public void onError(@NonNull Throwable e) {
                                // Transport errors only show a toast; the flag and orderInfo are
                                // left unchanged.
                                ToastUtil.showToastShort(getString(R.string.autosave_sales_bill_failed_network));
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        }
    }

    @Override
    public void onSelectedPatternOfPaymentComplete(String patternOfPayment) {
        currentPatternOfPayment = patternOfPayment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDiscount:
                // Discount editing is gated by a stored preference. Without it, a dialog is built
                // with the no-permission message.
                boolean modifySalesDiscountStatus = PreferencesUtil.getBoolean("modify_sales_discount_status");
                if (modifySalesDiscountStatus) {
                    discountClick();
                } else {
                    CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                    mDialog.setContent(getString(R.string.no_permission_edit_discount));
                    mDialog.setConfirmClickListener(view -> mDialog.dismiss());
                }
                break;
            case R.id.btnSearch:
                openSearchGoodsItemPage();
                break;
            case R.id.btnTail:
                tailClick();
                break;
            case R.id.tvAudit:
                LogUtil.e("onClick", "tvAudit");
                if (AppInfoUtil.isNetworkAvailable(this)) {
                    // State 1 needs the accounting permission; states 0 and 2 need the audit
                    // permission. Without network the tap is ignored.
                    switch (auditBtnType) {
                        case 1:
                            if (ACCOUNTING_PERMISSION) {
                                onAuditClick(mainUrl);
                            } else {
                                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_accounting_permission));
                            }
                            break;
                        default:
                            if (AUDIT_PERMISSION) {
                                onAuditClick(mainUrl);
                            } else {
                                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_audit_permission));
                            }
                            break;
                    }
                }
                break;
            case R.id.tvManualAdd:
                openManualChoosePage();
                break;
            case R.id.tvSave:
                if (AppInfoUtil.isNetworkAvailable(this)) {
                    if (orderInfo != null) {
                        // Empty bills are not saved. For a zero Amount, the negative button of the
                        // dialog proceeds with the save and the positive button only closes it.
                        if (orderInfo.SalesOutBillItemList.size() == 0) {
                            ToastUtil.showToastShort(getString(R.string.sales_out_biill_item_null));
                        } else {
                            if (orderInfo.Amount == 0) {
                                new AlertDialog.Builder(CreateOrderActivity.this)
                                        .setTitle(R.string.receive_dialog_title)
                                        .setMessage(R.string.create_order_activity_dialog_content)
                                        .setNegativeButton(getString(R.string.select_false), (dialogInterface, i) -> {
                                            dialogInterface.dismiss();
                                            onSaveClick(mainUrl);
                                        }).
                                        setPositiveButton(getString(R.string.select_true), (dialog, which) -> dialog.dismiss()).show().setCancelable(false);
                            } else {
                                onSaveClick(mainUrl);
                            }
                        }
                    }
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_available));
                }
                break;
            case R.id.tvScan:
                openScanPage();
                break;
        }
    }

    @Override
    public void onGetGetActualAmountComplete(String actualAmount) {
        try {
            // A value that cannot be parsed leaves the previous payActualAmount in place.
            payActualAmount = Double.parseDouble(actualAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void autoSaveSendMessage(Intent intent) {
        // A missing extra defaults to -1, which createItemView handles as a full redraw.
        int operationItemType = intent.getIntExtra("operationItemType", -1);
        int operationItemPosition = intent.getIntExtra("operationItemPosition", -1);
        LogUtils.e("接收到自动保存销售单的广播");
        LogUtil.e("operationItemType", "" + operationItemType);
        LogUtil.e("operationItemPosition", "" + operationItemPosition);
        String jsonString = createGoodsItemAuto();
        // Only a non-empty JSON is compressed here, on the worker thread, and posted as what 1 for
        // onAutoSave.
        if (!StringUtil.isEmpty(jsonString)) {
            Message message = new Message();
            message.what = 1;
            //这里取出json字符串进行压缩
            message.obj = ZipUtil.gzip(jsonString);
            message.arg1 = operationItemType;
            message.arg2 = operationItemPosition;
            autoHandler.sendMessage(message);
        }
    }

    private View.OnClickListener multiPrintOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The printer popup is anchored to the title bar.
            PrintPageUtil.showPopupWindow(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                    1,
                    orderInfo, mainUrl, title);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The POS result is read with AppHelper.filterTransResult. A resCode of "00" marks
                // the payment successful and audits the money bill; any other code shows the code
                // and description. A parse error counts as a failure.
                case 1000:
                    if (data != null) {
                        try {
                            Map<String, String> resMap = AppHelper.filterTransResult(data);
                            //交易返回参数
                            String transDataString = resMap.get("transData");
                            PosPayResultEntity entity = JsonUtils.deserialize(transDataString, PosPayResultEntity.class);
                            if (entity.getResCode().equals("00")) {
                                payDetailFragment.payResultSuccess();
                                if (moneyBillInfo != null) {
                                    auditMoneyBill(mainUrl, moneyBillInfo, false);
                                }
                            } else {
                                payDetailFragment.payResultFailure();
                                ToastUtil.showToastLong(getString(R.string.error_code) + entity.getResCode() + " " + entity.getResDesc());
                            }
                        } catch (Exception e) {
                            payDetailFragment.payResultFailure();
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1001:
                    // A scanned barcode starts the cloud payment order in the fragment; a result
                    // without a barcode shows the scan-failed toast.
                    if (data != null) {
                        String barcode = data.getStringExtra("barcode");
                        if (barcode != null) {
                            payDetailFragment.startCloudPayPlaceOrderRequest(barcode);
                        } else {
                            ToastUtil.showToastShort(R.string.refund_scan_failed);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Requests a new money bill draft with Param "[401]". The reply is kept in moneyBillInfo for
     * createMoneyBillAndSave. The audit button is disabled while the request runs.
     */
    private void createMoneyBill(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "MoneyBill");
        params.put("Param", "[401]");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Create", params, MoneyBillEntity.class, new RequestListener<MoneyBillEntity>() {

            @Override
            public void onStart() {
                super.onStart();
                tvAudit.setEnabled(false);
            }

            @Override
            public void onSuccess(MoneyBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    moneyBillInfo = entity.Value;
                    LogUtil.e("createMoneyBill", "创建成功");
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                tvAudit.setEnabled(true);
            }
        });
    }


    /**
     * Saves the completed money bill with Param "[401]". The saved copy returned in Tag replaces
     * moneyBillInfo, then either the bill is audited at once (cash) or the scan or POS payment
     * starts.
     */
    private void saveMoneyBill(String url, MoneyBillEntity.ValueEntity moneyBill, boolean isAudit) {
        if (moneyBillInfo != null) {
            LogUtil.e("saveMoneyBill", "保存收款单");
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "MoneyBill");
            params.put("Param", "[401]");
            params.put("Body", ZipUtil.gzip(JSON.toJSONString(moneyBill)));
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/Save", params, MoneyBillEntity.class, new RequestListener<MoneyBillEntity>() {
                @Override
                public void onSuccess(MoneyBillEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError && entity.Tag != null) {
                        moneyBillInfo = entity.Tag;
                        LogUtil.e("saveMoneyBill", getString(R.string.save_success));
                        if (isAudit) {
                            auditMoneyBill(mainUrl, moneyBillInfo, true);
                        } else {
                            switch (currentPatternOfPayment) {
                                case "扫码支付":
                                    payDetailFragment.checkMerchantInfor(mainUrl);
                                    break;
                                case "POS刷卡支付":
                                    posPay();
                                    break;
                            }
                        }
                    } else {
                        // Any save problem sends message 1, so the fragment shows a failed
                        // payment.
                        ToastUtil.showToastShort(entity.Information == null ? getString(R.string.create_money_bill_fialure) : entity.Information.toString());
                        mHandler.sendEmptyMessage(1);
                        LogUtil.e("saveMoneyBill", getString(R.string.save_failure));
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    ToastUtil.showToastShort(getString(R.string.create_money_bill_fialure));
                    mHandler.sendEmptyMessage(1);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    ToastUtil.showToastShort(getString(R.string.create_money_bill_fialure));
                    mHandler.sendEmptyMessage(1);
                }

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
            });

        }
    }

    /**
     * Audits the money bill with Param "[1]". isAudit true means the cash path: the fragment is
     * told the outcome, and failures are not retried. isAudit false means a payment has already
     * gone through, so transport failures are retried every three seconds until the activity is
     * destroyed.
     */
    private void auditMoneyBill(String url, MoneyBillEntity.ValueEntity moneyBill, boolean isAudit) {
        LogUtil.e("auditMoneyBill", "审批收款单");
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "MoneyBill");
        params.put("Param", "[1]");
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(moneyBill)));
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Execute", params, MoneyBillEntity.class, new RequestListener<MoneyBillEntity>() {

            @Override
            public void onSuccess(MoneyBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Tag != null) {
                        moneyBillInfo = entity.Tag;
                        if (isAudit) {
                            mHandler.sendEmptyMessage(0);
                        }
                        LogUtil.e("审批收款单 payActualAmount", "" + payActualAmount);
                        LogUtil.e("审批收款单 orderInfo.Value.UnFinishedAmount", "" + orderInfo.UnFinishedAmount);
                        // The bill is settled when the payment covers the open amount. If
                        // UnFinishedAmount is 0, the payment must equal Amount, for example 100 of
                        // 100. Otherwise it must equal UnFinishedAmount, for example 40 of 40,
                        // while 30 leaves the bill open.
                        if (orderInfo.UnFinishedAmount == 0) {
                            if (payActualAmount == orderInfo.Amount) {
                                isClosedAccount = true;
                                tvAudit.setText(getString(R.string.already_settled));
                                tvAudit.setBackgroundColor(Color.parseColor("#f13626"));
                                tvSave.setVisibility(View.GONE);
                            }
                        } else {
                            if (payActualAmount == orderInfo.UnFinishedAmount) {
                                isClosedAccount = true;
                                tvAudit.setText(getString(R.string.already_settled));
                                tvAudit.setBackgroundColor(Color.parseColor("#f13626"));
                                tvSave.setVisibility(View.GONE);
                            }
                        }
                        LogUtil.e("saveMoneyBill", getString(R.string.audit_success));
                        // The order is refetched so FinishedAmount and UnFinishedAmount reflect
                        // this payment before the next collection.
                        getOrderDataAgain(mainUrl);
                    } else {
                        LogUtil.e("saveMoneyBill", getString(R.string.audit_failure));
                        if (isAudit) {
                            mHandler.sendEmptyMessage(1);
                        }
                    }
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.money_bill_audit_failure) : entity.Information.toString());
                    if (isAudit) {
                        mHandler.sendEmptyMessage(1);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                if (isAudit) {
                    ToastUtil.showToastShort(getString(R.string.money_bill_audit_failure));
                    mHandler.sendEmptyMessage(1);
                } else {
                    // The retry runs on the main thread through mHandler and is skipped once the
                    // activity has been destroyed.
                    mHandler.postDelayed(() -> {
                        if (!isDestroyed()) {
                            auditMoneyBill(url, moneyBill, isAudit);
                        }
                    }, 3000);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (isAudit) {
                    ToastUtil.showToastShort(getString(R.string.money_bill_audit_failure));
                    mHandler.sendEmptyMessage(1);
                }
            }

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
        });
    }

    private void deleteOrder(String url) {
        if (orderInfo != null) {
            RequestParams params = new RequestParams();
            params.put("Token", AppInfoUtil.getToken());
            params.put("DataTypeName", "SalesOutBill");
            params.put("Body", "");
            // Param carries "[202," followed by the bill Id and ModifiedTime, with an empty Body.
            params.put("Param", "[202," + orderInfo.Id + "," + orderInfo.ModifiedTime + "]");
            Requester.post(url + "/Delete", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {

                @Override
                public void onSuccess(CreateOrderEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        ToastUtil.showToastShort(getString(R.string.delete_success));
                        // After deletion the deleted stamp is shown, the content is covered, the
                        // delete, save and audit actions are hidden, and the caller is told to
                        // refresh.
                        ivOrderDeleted.setVisibility(View.VISIBLE);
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
    }

    /**
     * Loads all departments, caches them in mDepartmentListEntityList, and opens the same picker
     * as the department field, preselecting the order's department.
     */
    private void getDepartmentList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "DepartmentList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, DepartmentListEntity.class, new RequestListener<DepartmentListEntity>() {
            // Index last reported by the wheel; the OK button reads it.
            int mPosition;

            @Override
            public void onSuccess(DepartmentListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    mDepartmentListEntityList = entity.Value;
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateOrderActivity.this);
                    List<String> wheelData = new ArrayList<>();
                    for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                        wheelData.add(item.Name);
                        if (item.Id == orderInfo.DepartmentId) {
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
                            orderInfo.DepartmentId = mDepartmentListEntityList.get(mPosition).Id;
                            orderInfo.DepartmentName = mDepartmentListEntityList.get(mPosition).Name;
                            ciDepartment.getEditText().setText(orderInfo.DepartmentName);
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
     * Loads receiving account subjects with the Body filter "classId = 1". Only a non-empty result
     * is stored, both in the field and in the DataSaver cache; failures are only logged.
     */
    private void getAccSubjectList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "AccSubjectList");
        params.put("Body", "classId = 1");
        params.put("Param", "");
        params.put("PageInfo", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, AccSubjectListEntity.class, new RequestListener<AccSubjectListEntity>() {

            @Override
            public void onSuccess(AccSubjectListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null && entity.Value.size() > 0) {
                    mAccSubjectListEntityList = entity.Value;
                    DataSaver.setAccSubjectListData(mAccSubjectListEntityList);
                } else {
                    LogUtil.e("获取收款账户", entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("获取收款账户", "onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("获取收款账户", "onError");
            }
        });
    }

}
