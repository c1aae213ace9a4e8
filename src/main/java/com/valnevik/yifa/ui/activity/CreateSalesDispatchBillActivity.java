/*
 * Creates, shows, saves, audits, reverses the audit of and deletes one sales dispatch bill through
 * a remote service, keeping the bill in orderInfo as the working copy that every view and request
 * reads. At start it picks a base URL from the account kind and resolves permissions. It then
 * either asks the service to create a blank bill or fetches an existing one by id, and setData
 * fills the form from the reply. Lines are added from a chosen sales-out bill
 * (getSalesOutBillItemList) or from scanned or hand-checked goods shared through DataSaver
 * (createCheckGoodsItem), and each path updates Amount. Save and audit post the gzip-compressed
 * JSON of orderInfo, and the refresh flag makes closing the screen return RESULT_OK to the caller.
 */
package com.valnevik.yifa.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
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
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.CurrentUserEntity;
import com.valnevik.yifa.net.custom.entity.CustomerListEntity;
import com.valnevik.yifa.net.custom.entity.DepartmentListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.SalesDispatchBillEntity;
import com.valnevik.yifa.net.custom.entity.SelectSalesOutBillItemListEntity;
import com.valnevik.yifa.ui.adapter.DispatchBillItemAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.CustomEditItemUnderline;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.MyListView;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click listener, so the save, audit, anti-audit, add-icon, manual-add and
 * scan views all go through the single onClick switch on view id.
 */
public class CreateSalesDispatchBillActivity extends BaseActivity implements View.OnClickListener {

    /**
     * All view fields are bound in initView; any code touching them must run after onCreate has
     * called initView.
     */
    TextView tvAudit;
    TextView tvAntiAudit;
    CustomEditItemUnderline ciName;
    CustomEditItem ciContact;
    CustomEditItem ciPhone;
    MyListView lvContent;
    CustomEditItem ciDate;
    CustomEditItem ciAddress;
    CustomEditItem ciAgent;
    CustomEditItem ciRemark;
    RelativeLayout rlAddGoods;
    TitleView titleView;
    FloatingActionButton fab;
    FloatingActionButton fab2;
    TextView tvActualPrice;
    TextView tvManualAdd;
    TextView tvScan;
    TextView tvSave;
    RelativeLayout rlAddIcons;
    CustomEditItemUnderline ciRepository;
    FrameLayout flContentCover;
    CustomEditItem ciReceiveMethod;
    TextView tvTitleName;
    ImageView ivOrderDeleted;
    ObservableScrollView scrollView;
    CustomEditItem ciDepartment;
    /**
     * The bill being edited. It stays null until the Create or Fetch reply arrives, which is why
     * most handlers check it first, and it is replaced as a whole by each successful save or audit
     * reply.
     */
    private SalesDispatchBillEntity.ValueEntity orderInfo;
    /**
     * Sales order passed in under the extra "SaleOrderInfo". When it is non-null the bill is
     * seeded from this order: its customer is used, the customer picker is not wired, and goods
     * come from its items.
     */
    private CreateOrderEntity.ValueEntity saleOrderInfo;
    /**
     * Items of saleOrderInfo that setData keeps for the chosen warehouse; the list is published
     * through DataSaver for the scan and manual pages.
     */
    private List<SaleGoodsItem.ValueEntity> mSaleGoodsItemList;
    private DispatchBillItemAdapter mItemAdapter;
    /**
     * Request codes below are matched in onActivityResult to tell which child screen has returned.
     */
    private static final int REQUEST_SELECT_CUSTOMER = 12;
    private CustomerListEntity.ValueEntity customerEntity;
    /**
     * One of TYPE_CREATE, TYPE_QUERY or TYPE_QUERY2, read from INTENT_SHOW_TYPE with TYPE_CREATE
     * as the default; it picks Create or Fetch and decides how the customer id is sent when
     * choosing a sales-out bill.
     */
    private int showType;
    /**
     * Id of an existing bill, read from the "orderId" extra with 0 as the default; it is used only
     * in the Fetch body.
     */
    private int orderId;
    /**
     * Value of the "type" extra; 2 opens the screen in the read-only, already-approved state.
     */
    private int type;
    /**
     * Set after a successful save, audit or delete; the back icon and back key then return
     * RESULT_OK so the caller can reload.
     */
    private boolean refresh;
    private String mainUrl;
    public static final String INTENT_SHOW_TYPE = "intent_show_type";
    public static final int TYPE_CREATE = 1;
    public static final int TYPE_QUERY = 2;
    public static final int TYPE_QUERY2 = 3;
    private static final int REQUEST_EDIT_ITEM_CODE = 15;
    /**
     * The scan page and the manual page both use this code, so both results are handled by
     * createCheckGoodsItem.
     */
    private static final int REQUEST_SCAN_CHECK = 16;
    public static final int REQUEST_SELECT_SALE_ORDER = 20;

    /**
     * Passed on to the manual goods page unchanged.
     */
    private String saleOrderId;
    private List<RepositoryListEntity.ValueEntity> repositoryList;
    /**
     * Becomes true after the first successful save in this screen; the audit button then audits
     * directly when there is no sale order.
     */
    private boolean isSave = false;
    /**
     * Cleared once the user confirms hiding the floating buttons, after which scrolling no longer
     * shows fab2 again.
     */
    private boolean isNeedShow = true;
    /**
     * The three permission flags below are set once in initPermission and checked when audit,
     * anti-audit or delete is tapped.
     */
    private boolean AUDIT_PERMISSION;
    private boolean ANTI_AUDIT_PERMISSION;
    private boolean DELETE_PERMISSION;
    /**
     * Department list cached after the first fetch; the department picker asks the server only
     * while it is null or empty.
     */
    private List<DepartmentListEntity.ValueEntity> mDepartmentListEntityList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_sales_dispatch_bill);
        // The base URL has to be set before initView, because initView starts Create or Fetch at
        // once using mainUrl.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initPermission();
        initView();
    }

    /**
     * Experience accounts and administrators get all three rights. Any other user gets the values
     * stored in preferences under the sales dispatch bill permission keys.
     */
    private void initPermission() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
            AUDIT_PERMISSION = PreferencesUtil.getBoolean("salesdispatchbill_audit_permission");
            ANTI_AUDIT_PERMISSION = PreferencesUtil.getBoolean("salesdispatchbill_unaudit_permission");
            DELETE_PERMISSION = PreferencesUtil.getBoolean("salesdispatchbill_delete_permission");
        } else {
            AUDIT_PERMISSION = true;
            ANTI_AUDIT_PERMISSION = true;
            DELETE_PERMISSION = true;
        }
    }

    /**
     * Makes the header read-only after approval or deletion by dropping the picker click listeners
     * and turning off editing on the fields.
     */
    private void setUiUnavailability() {
        ciName.setOnItemClickListener(null);
        ciName.setEditable(false);
        ciContact.setEditable(false);
        ciRepository.setOnItemClickListener(null);
        ciRepository.setEditable(false);
        ciAddress.setEditable(false);
        ciRemark.setEditable(false);
        ciDate.setOnItemClickListener(null);
        ciDate.setEditable(false);
        ciAgent.setOnItemClickListener(null);
        ciAgent.setEditable(false);
        ciDepartment.setOnItemClickListener(null);
        ciDepartment.setEditable(false);
        if (mItemAdapter != null) {
            // The empty listener replaces the one createItemView installs, so tapping an item no
            // longer opens the item editor.
            lvContent.setOnItemClickListener((adapterView, view, i, l) -> {

            });
        }
    }

    /**
     * fab2 scrolls the form to the top and fab scrolls it to the bottom. A long press on either
     * one builds a confirmation dialog whose confirm action hides both buttons and clears
     * isNeedShow.
     */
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
                // The return value tells Android whether the long press was consumed; it is true
                // while the buttons are still meant to be shown.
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

    /**
     * Binds the views, wires the pickers and buttons, reads the intent extras and starts the
     * Create or Fetch request. The reply to that request later calls setData, so the pickers wired
     * here mostly wait on orderInfo being non-null.
     */
    private void initView() {
        ciDepartment = (CustomEditItem) findViewById(R.id.ciDepartment);
        rlAddIcons = (RelativeLayout) findViewById(R.id.rlAddIcons);
        rlAddGoods = (RelativeLayout) findViewById(R.id.rlAddGoods);
        titleView = (TitleView) findViewById(R.id.titleView);
        tvActualPrice = (TextView) findViewById(R.id.tvActualPrice);
        ciName = (CustomEditItemUnderline) findViewById(R.id.ciName);
        ciContact = (CustomEditItem) findViewById(R.id.ciContact);
        ciPhone = (CustomEditItem) findViewById(R.id.ciPhone);
        lvContent = (MyListView) findViewById(R.id.lvContent);
        ciDate = (CustomEditItem) findViewById(R.id.ciDate);
        ciAddress = (CustomEditItem) findViewById(R.id.ciAddress);
        ciAgent = (CustomEditItem) findViewById(R.id.ciAgent);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        tvTitleName = (TextView) findViewById(R.id.tvTitleName);
        tvSave = (TextView) findViewById(R.id.tvSave);
        tvManualAdd = (TextView) findViewById(R.id.tvManualAdd);
        tvScan = (TextView) findViewById(R.id.tvScan);
        tvAudit = (TextView) findViewById(R.id.tvAudit);
        tvAntiAudit = (TextView) findViewById(R.id.tvAntiAudit);
        ciRepository = (CustomEditItemUnderline) findViewById(R.id.ciRepository);
        flContentCover = (FrameLayout) findViewById(R.id.flContentCover);
        ciReceiveMethod = (CustomEditItem) findViewById(R.id.ciReceiveMethod);
        ivOrderDeleted = (ImageView) findViewById(R.id.ivOrderDeleted);
        tvSave.setOnClickListener(this);
        tvAudit.setOnClickListener(this);
        tvAntiAudit.setOnClickListener(this);
        rlAddIcons.setOnClickListener(this);
        tvManualAdd.setOnClickListener(this);
        tvScan.setOnClickListener(this);
        // The back icon reports RESULT_OK only when something was saved, audited or deleted, so
        // the caller reloads only after a change.
        titleView.setLeftIconClickListener(v -> {
            if (refresh) {
                setResult(RESULT_OK);
            }
            finish();
        });

        // The delete icon needs DELETE_PERMISSION. The confirmation dialog is made non-cancelable
        // after it is shown, so it closes only through its two buttons; confirming calls
        // deleteOrder.
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DELETE_PERMISSION) {
                    new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string.order_delete_warn)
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
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_delete_sales_dispatch_bill_permission));
                }
            }
        });

        titleView.setRightTextVisibility(View.GONE);
        // Defaults for a missing extra: TYPE_CREATE, order id 0 and type 0.
        showType = getIntent().getIntExtra(INTENT_SHOW_TYPE, TYPE_CREATE);
        orderId = getIntent().getIntExtra("orderId", 0);
        type = getIntent().getIntExtra("type", 0);
        saleOrderInfo = getIntent().getParcelableExtra("SaleOrderInfo");
        saleOrderId = getIntent().getStringExtra("SaleOrderId");
        // With no sale order, showType chooses between creating and fetching; TYPE_QUERY and
        // TYPE_QUERY2 both fetch. Any other value starts no request, and orderInfo stays null.
        if (saleOrderInfo == null) {
            switch (showType) {
                case TYPE_CREATE:
                    createSalesDispatchBillInfo(mainUrl);
                    break;
                case TYPE_QUERY:
                    getSalesDispatchBillData(mainUrl);
                    break;
                case TYPE_QUERY2:
                    getSalesDispatchBillData(mainUrl);
                    break;
            }
        } else {
            // When opened from a sale order the screen always creates a new bill, shows the
            // add-goods panel instead of the add icon, and hides the delete icon until the first
            // save.
            rlAddGoods.setVisibility(View.VISIBLE);
            rlAddIcons.setVisibility(View.GONE);
            tvTitleName.setText(R.string.selected_goods);
            titleView.setRightImageVisibility(View.GONE);
            createSalesDispatchBillInfo(mainUrl);

        }

        // Starts loading the agent list in the background when it is not cached; until it arrives
        // the agent picker returns without opening.
        if (DataSaver.getAgentListData() == null) {
            MainActivity.getAgentList(mainUrl);
        }

        // The warehouse list is taken only from the cache and only when it is non-empty; otherwise
        // repositoryList stays null and the warehouse picker does nothing.
        if (DataSaver.getRepositoryList() != null && DataSaver.getRepositoryList().Value != null && DataSaver.getRepositoryList().Value.size() > 0) {
            repositoryList = DataSaver.getRepositoryList().Value;
        }
        // The text box is turned off so the warehouse can be set only through the wheel picker.
        ciRepository.getEditText().setEnabled(false);
        ciRepository.setOnItemClickListener(new View.OnClickListener() {
            // Index last reported by the wheel. Because it belongs to this listener, it starts at
            // 0 and keeps its value between openings of the dialog.
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (repositoryList != null && orderInfo != null) {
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
                            if (orderInfo != null) {
                                // Picking a different warehouse while lines exist needs a
                                // confirmation, because the confirm action clears every line and
                                // zeroes Amount before it applies the new warehouse. The same
                                // warehouse, or an empty list, goes straight to the else branch.
                                if (orderInfo.SalesDispatchBillItemList.size() > 0 && orderInfo.WarehouseId != repositoryList.get(mPosition).Id) {
                                    CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                                    mDialog.setContent(getString(R.string.remind_change_warehouse));
                                    mDialog.setConfirmClickListener(view1 -> {
                                        orderInfo.SalesDispatchBillItemList.clear();
                                        mItemAdapter.notifyDataSetChanged();
                                        orderInfo.Amount = 0;
                                        tvActualPrice.setText("0");
                                        RepositoryListEntity.ValueEntity repository = repositoryList.get(mPosition);
                                        ciRepository.getEditText().setText(repository.Name);
                                        orderInfo.WarehouseId = repository.Id;
                                        orderInfo.ExWarehouseName = repository.Name;
                                    });

                                } else {
                                    RepositoryListEntity.ValueEntity repository = repositoryList.get(mPosition);
                                    // With a sale order, a warehouse is accepted only if the order
                                    // has at least one item in it, and those items become the
                                    // DataSaver goods list for scanning. For example, items in
                                    // warehouses 3, 3 and 5 with 5 picked give a one-item list,
                                    // while picking 7 shows a toast and changes nothing. Unlike
                                    // setData, this filter does not look at SalesType or remaining
                                    // quantity.
                                    if (saleOrderInfo != null) {
                                        List<SaleGoodsItem.ValueEntity> saleGoodsItemList = new ArrayList<>();
                                        for (SaleGoodsItem.ValueEntity saleItem : saleOrderInfo.SalesOutBillItemList) {
                                            if (saleItem.WarehouseId == repository.Id) {
                                                saleGoodsItemList.add(saleItem);
                                            }
                                        }
                                        if (saleGoodsItemList.size() > 0) {
                                            orderInfo.WarehouseId = repository.Id;
                                            orderInfo.ExWarehouseName = repository.Name;
                                            ciRepository.getEditText().setText(repository.Name);
                                            DataSaver.setCurrentGoodsItemList(saleGoodsItemList);
                                        } else {
                                            ToastUtil.showToastShort(repository.Name + getString(R.string.remind_warehouse_no_item));
                                        }
                                    } else {
                                        orderInfo.WarehouseId = repository.Id;
                                        orderInfo.ExWarehouseName = repository.Name;
                                        ciRepository.getEditText().setText(repository.Name);
                                    }
                                }
                            }

                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
                    dialog.show();
                }

            }
        });

        // Mirrors every change of the remark into orderInfo; the setText in setData fires this too
        // and writes back the same value.
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (orderInfo != null) {
                    orderInfo.Remark = s.toString();
                }
            }

        });
        // The customer is chosen here only when there is no sale order; otherwise it comes from
        // the sale order in setData.
        if (saleOrderInfo == null) {
            ciName.getEditText().setEnabled(false);
            ciName.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (orderInfo != null) {
                        // Changing the customer while lines exist first asks for a confirmation
                        // that clears the lines and Amount. Either way a warehouse must already be
                        // set, since sales-out lines are later looked up by warehouse and customer
                        // together; the chooser is opened with the extra "type" set to 7.
                        if (orderInfo.SalesDispatchBillItemList.size() > 0) {
                            CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                            mDialog.setContent(getString(R.string.remind_change_customer));
                            mDialog.setConfirmClickListener(view1 -> {
                                orderInfo.SalesDispatchBillItemList.clear();
                                mItemAdapter.notifyDataSetChanged();
                                orderInfo.Amount = 0;
                                tvActualPrice.setText("0");
                                if (orderInfo.WarehouseId != 0) {
                                    Intent intent = new Intent(mActivity, ChooseCustomerActivity.class);
                                    intent.putExtra("type", 7);
                                    startActivityForResult(intent, REQUEST_SELECT_CUSTOMER);
                                } else {
                                    ToastUtil.showToastShort(getString(R.string.remind_warehouse_empty));
                                }

                            });

                        } else {
                            if (orderInfo.WarehouseId != 0) {
                                Intent intent = new Intent(mActivity, ChooseCustomerActivity.class);
                                intent.putExtra("type", 7);
                                startActivityForResult(intent, REQUEST_SELECT_CUSTOMER);
                            } else {
                                ToastUtil.showToastShort(getString(R.string.remind_warehouse_empty));
                            }
                        }
                    }
                }
            });

        }

        // The agent picker returns while the agent list is not loaded. It preselects the wheel row
        // whose Id equals orderInfo.EmployeeId, and confirming passes the chosen agent to
        // setEmployee.
        ciAgent.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (DataSaver.getAgentListData() == null) {
                    return;
                }
                WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateSalesDispatchBillActivity.this);
                List<String> wheelData = new ArrayList<>();
                if (DataSaver.getAgentListData().Value != null) {
                    for (AgentListEntity.ValueEntity item : DataSaver.getAgentListData().Value) {
                        wheelData.add(item.Name);
                        if (orderInfo != null && item.Id == orderInfo.EmployeeId) {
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
                        // setEmployee also copies the agent's department, so picking an agent
                        // overrides any department chosen earlier.
                        setEmployee(DataSaver.getAgentListData().Value.get(mPosition));
                    }
                });
                dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_agent));
                dialog.show();
            }
        });

        ciDepartment.getEditText().setEnabled(false);
        // The first tap fetches departments, and getDepartmentList opens the picker itself; later
        // taps reuse the cached list. The current DepartmentId row is preselected.
        ciDepartment.setOnItemClickListener(new View.OnClickListener() {
            int mPosition;

            @Override
            public void onClick(View v) {
                if (orderInfo != null) {
                    if (mDepartmentListEntityList != null && mDepartmentListEntityList.size() > 0) {
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateSalesDispatchBillActivity.this);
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

                    } else {
                        getDepartmentList(mainUrl);
                    }
                }
            }
        });

        // A type of 2 gives the same approved, read-only state that changeBtnType sets after a
        // successful audit, with anti-audit shown as the only action.
        if (type == 2) {
            rlAddIcons.setVisibility(View.GONE);
            setUiUnavailability();
            titleView.setRightImageVisibility(View.GONE);
            tvSave.setVisibility(View.GONE);
            tvAudit.setText(getString(R.string.approved));
            tvAudit.setBackgroundColor(Color.parseColor("#777777"));
            tvAudit.setEnabled(false);
            tvAntiAudit.setVisibility(View.VISIBLE);
            tvAntiAudit.setBackgroundColor(Color.parseColor("#dd4510"));
            tvAntiAudit.setText(R.string.anti_audit);
        }

        // fab2 hides while scrolling down and reappears while scrolling up, but only until the
        // user has chosen to hide the floating buttons.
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

    }

    /**
     * Any value other than 1 switches the screen to the approved, read-only state; after a
     * successful audit it is called with TYPE_QUERY (2). A value of 1 changes nothing, so there is
     * no path back to the editable state.
     */
    private void changeBtnType(int type) {
        if (type != 1) {

            rlAddIcons.setVisibility(View.GONE);
            setUiUnavailability();
            titleView.setRightImageVisibility(View.GONE);
            tvSave.setVisibility(View.GONE);
            tvAudit.setText(getString(R.string.approved));
            tvAudit.setBackgroundColor(Color.parseColor("#777777"));
            tvAudit.setEnabled(false);
            tvAntiAudit.setVisibility(View.VISIBLE);
            tvAntiAudit.setBackgroundColor(Color.parseColor("#dd4510"));
            tvAntiAudit.setText(R.string.anti_audit);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Choosing a sales-out bill needs both a warehouse and a customer. The customer id
            // sent is orderInfo.TraderId for TYPE_QUERY and the picked customerEntity.Id for
            // TYPE_CREATE; for TYPE_QUERY2 no CustomerId extra is added.
            case R.id.rlAddIcons:
                if (orderInfo != null) {
                    if (orderInfo.WarehouseId == 0) {
                        ToastUtil.showToastShort(R.string.remind_warehouse_empty);
                        break;
                    }
                    if (orderInfo.TraderId == 0) {
                        ToastUtil.showToastShort(getString(R.string.remind_customer_empty));
                        break;
                    }
                    Intent intent = new Intent(mActivity, SelectSalesOutBillListActivity.class);
                    if (showType == TYPE_QUERY) {
                        intent.putExtra("CustomerId", orderInfo.TraderId);
                    } else if (showType == TYPE_CREATE) {
                        intent.putExtra("CustomerId", customerEntity.Id);
                    }
                    intent.putExtra("WarehouseId", orderInfo.WarehouseId);
                    startActivityForResult(intent, REQUEST_SELECT_SALE_ORDER);
                }

                break;
            case R.id.tvAntiAudit:
                if (ANTI_AUDIT_PERMISSION) {
                    auditSalesDispatchBillInfo(mainUrl, false);
                } else {
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_anti_audit_permission));
                }
                break;
            case R.id.tvAudit:
                // With no sale order and a save already done, the bill is audited directly.
                // Otherwise it is saved with isAudit true, and the save reply then starts the
                // audit, so a bill from a sale order is saved before every audit.
                if (AUDIT_PERMISSION) {
                    if (saleOrderInfo == null && isSave) {
                        auditSalesDispatchBillInfo(mainUrl, true);
                    } else {
                        saveSalesDispatchBillInfo(mainUrl, true);
                    }
                } else {
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_audit_permission));
                }
                break;
            case R.id.tvManualAdd:
                openManualChoosePage();
                break;
            case R.id.tvSave:
                // Saving refuses a bill without lines and shows a toast instead of sending a
                // request.
                if (orderInfo == null) break;
                if (orderInfo.SalesDispatchBillItemList == null || orderInfo.SalesDispatchBillItemList.size() == 0) {
                    ToastUtil.showToastShort(R.string.sales_out_biill_item_null);
                } else {
                    saveSalesDispatchBillInfo(mainUrl, false);
                }

                break;
            case R.id.tvScan:
                openScanPage();
                break;
        }

    }

    /**
     * The scan and manual pages start only once the bill exists, and both return under
     * REQUEST_SCAN_CHECK.
     */
    private void openScanPage() {
        if (orderInfo != null) {
            Intent intent = new Intent(this, ScanCheckActivity.class);
            startActivityForResult(intent, REQUEST_SCAN_CHECK);
        }
    }

    private void openManualChoosePage() {
        if (orderInfo != null) {
            Intent intent = new Intent(this, ScanCheckGoodsListActivity.class);
            intent.putExtra("SaleOrderId", saleOrderId);
            startActivityForResult(intent, REQUEST_SCAN_CHECK);
        }
    }

    /**
     * Sends the whole bill as gzip-compressed JSON, with Param "[1]" for audit and "[2]" for
     * anti-audit. On success orderInfo is replaced by the reply's Tag; anti-audit then closes the
     * screen with RESULT_OK, and audit switches it to the approved state. An error reply shows the
     * server's Information, or a generic network message when that is null.
     */
    private void auditSalesDispatchBillInfo(String url, boolean isAudit) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesDispatchBill");
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(orderInfo)));
        params.put("Param", isAudit ? "[1]" : "[2]");
        LogUtil.e(isAudit ? "审核" : "反审核", "Param:" + (isAudit ? "[1]" : "[2]"));
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Execute", params, SalesDispatchBillEntity.class, new RequestListener<SalesDispatchBillEntity>() {
            @Override
            public void onSuccess(SalesDispatchBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    orderInfo = entity.Tag;
                    ToastUtil.showToastShort(getString(isAudit ? R.string.audit_success : R.string.anti_audit_successful));
                    refresh = true;
                    if (!isAudit) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        changeBtnType(TYPE_QUERY);
                    }
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastShort(getString(R.string.network_exception));
            }
        });
    }

    /**
     * 获取单据详情
     */
    private void getSalesDispatchBillData(String url) {
        // The body is a filter on the bill id, for example "Id=42" for orderId 42. The reply's
        // Value is shown through setData(false), so no creation defaults are applied.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesDispatchBill");
        params.put("Body", "Id=" + orderId);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, SalesDispatchBillEntity.class, new RequestListener<SalesDispatchBillEntity>() {
            // The loading dialog belongs to this request listener. It is shown in onStart and
            // dismissed in each of onSuccess, onFailure and onError, so it closes on every
            // outcome.
            LoadingDialog mLoadingDialog = new LoadingDialog(CreateSalesDispatchBillActivity.this, getString(R.string.get_dispatch_bill_data));

            @Override
            public void onStart() {
                super.onStart();
                if (mLoadingDialog != null) {
                    mLoadingDialog.show();
                }
            }

            @Override
            public void onSuccess(SalesDispatchBillEntity entity) {
                super.onSuccess(entity);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                if (!entity.HasError) {
                    orderInfo = entity.Value;
                    setData(false);
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                ToastUtil.showToastShort(R.string.get_dispatch_bill_failed);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                ToastUtil.showToastShort(R.string.the_web_is_deserted);
            }
        });
    }

    /**
     * Sets the agent and takes over the agent's department as well; the agent's name is shown even
     * while orderInfo is still null.
     */
    private void setEmployee(AgentListEntity.ValueEntity employee) {
        if (orderInfo != null) {
            orderInfo.EmployeeId = employee.Id;
            orderInfo.EmployeeName = employee.Name;
            orderInfo.DepartmentId = employee.DepartmentId;
            orderInfo.DepartmentName = employee.DepartmentName;
        }
        ciAgent.getEditText().setText(employee.Name);
    }

    /**
     * Same as setEmployee but fed from the logged-in user, for new bills that do not belong to an
     * experience account.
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
     * 将单据数据显示到界面，新建时先填充默认值
     */
    private void setData(boolean created) {
        if (orderInfo != null) {
            // Defaults apply only to a newly created bill. Experience accounts get the first agent
            // in the cached list, while other users get themselves as the agent.
            if (created) {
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
                // BillDate is kept in whole seconds; for example 5,999 ms becomes 5, and the
                // display multiplies it back by 1000.
                orderInfo.BillDate = System.currentTimeMillis() / 1000;
                orderInfo.CreatedTime = orderInfo.BillDate;
                // The bill header is copied from the sale order and Amount starts at 0 because no
                // lines exist yet. If the order carries no warehouse, its first item's warehouse
                // is used.
                if (saleOrderInfo != null) {
                    orderInfo.ExWarehouseName = saleOrderInfo.WarehouseName;
                    orderInfo.DeliveryAddress = saleOrderInfo.DeliveryAddress;
                    orderInfo.TraderPhone = saleOrderInfo.TraderPhone;
                    orderInfo.WarehouseId = saleOrderInfo.WarehouseId;
                    orderInfo.TraderId = saleOrderInfo.TraderId;
                    orderInfo.ContactId = saleOrderInfo.ContactId;
                    orderInfo.ContactName = saleOrderInfo.TraderContactName;
                    orderInfo.DepartmentId = saleOrderInfo.DepartmentId;
                    orderInfo.EmployeeId = saleOrderInfo.EmployeeId;
                    orderInfo.Amount = 0;
                    orderInfo.ExTraderName = saleOrderInfo.TraderName;
                    if (orderInfo.WarehouseId == 0) {
                        orderInfo.WarehouseId = saleOrderInfo.SalesOutBillItemList.get(0).WarehouseId;
                        orderInfo.ExWarehouseName = saleOrderInfo.SalesOutBillItemList.get(0).WarehouseName;
                    }
                    for (SaleGoodsItem.ValueEntity saleItem : saleOrderInfo.SalesOutBillItemList) {
                        if (mSaleGoodsItemList == null) {
                            mSaleGoodsItemList = new ArrayList<>();
                        }
                        // An item is kept only if it is in the bill's warehouse, its SalesType is
                        // not 2 and part of it is still unreferenced. For example, BasicQuantity
                        // 10 with ReferencedQuantity 4 is kept, while 10 with 10 is skipped. The
                        // list is created inside the loop, so it stays null when the order has no
                        // items.
                        if (saleItem.WarehouseId == orderInfo.WarehouseId && saleItem.SalesType != 2 && saleItem.BasicQuantity > saleItem.ReferencedQuantity) {
                            mSaleGoodsItemList.add(saleItem);
                        }

                    }
                    DataSaver.setCurrentGoodsItemList(mSaleGoodsItemList);
                }
                orderInfo.Remark = "";
            }
            ciName.getEditText().setText(orderInfo.ExTraderName);
            ciContact.getEditText().setText(orderInfo.ContactName);
            ciPhone.getEditText().setText(orderInfo.TraderPhone == null ? "" : orderInfo.TraderPhone);
            // A stored warehouse name is shown as is; otherwise the name is looked up by
            // WarehouseId in the cached warehouse list and stays blank if nothing matches.
            if (StringUtil.isEmpty(orderInfo.ExWarehouseName)) {
                if (repositoryList != null) {
                    for (RepositoryListEntity.ValueEntity repository : repositoryList) {
                        if (orderInfo.WarehouseId == repository.Id) {
                            ciRepository.getEditText().setText(repository.Name);
                        }
                    }
                }
            } else {
                ciRepository.getEditText().setText(orderInfo.ExWarehouseName);
            }
            ciDate.getEditText().setText(DateUtil.getFormatDate(orderInfo.BillDate * 1000));
            ciRemark.getEditText().setText(orderInfo.Remark == null ? "" : orderInfo.Remark);
            tvActualPrice.setText(NumberUtil.formatDouble2String(orderInfo.Amount));
            ciAgent.getEditText().setText(orderInfo.EmployeeName);
            ciAddress.getEditText().setText(orderInfo.DeliveryAddress);
            ciDepartment.getEditText().setText(orderInfo.DepartmentName);
            // The line list is made non-null here so the adapter, DataSaver and the later add
            // paths can all work on it directly.
            if (orderInfo.SalesDispatchBillItemList == null) {
                orderInfo.SalesDispatchBillItemList = new ArrayList<>();
            }
            createItemView();
            // Publishes this same list object through DataSaver; the item editor is started with
            // only a position and show type.
            DataSaver.setCurrentSalesDispatchBillItemList(orderInfo.SalesDispatchBillItemList);
        }

    }

    /**
     * The adapter is built once, bound to the orderInfo of that moment, and afterwards only told
     * that its data changed. Saving sets mItemAdapter to null so a new adapter is bound to the
     * replaced orderInfo. Items open the editor only when the bill's Status is 1.
     */
    private void createItemView() {
        LogUtil.e("Item", orderInfo.SalesDispatchBillItemList.size() + "");
        if (mItemAdapter == null) {
            mItemAdapter = new DispatchBillItemAdapter(this, orderInfo, showType);
            lvContent.setAdapter(mItemAdapter);
            if (orderInfo.Status == 1) {
                lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        Intent intent = new Intent(mActivity, DispatchBillItemActivity.class);
                        intent.putExtra("itemPosition", position);
                        intent.putExtra(INTENT_SHOW_TYPE, showType);
                        startActivityForResult(intent, REQUEST_EDIT_ITEM_CODE);
                    }

                });
            }
        } else
            mItemAdapter.notifyDataSetChanged();
    }

    /**
     * 发送Post创建新单据，网络失败时提示
     */
    private void createSalesDispatchBillInfo(String url) {
        // The Create request carries no Body. A successful reply is shown through setData(true),
        // which fills the defaults for a new bill.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesDispatchBill");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Create", params, SalesDispatchBillEntity.class, new RequestListener<SalesDispatchBillEntity>() {
            @Override
            public void onSuccess(SalesDispatchBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    orderInfo = entity.Value;
                    setData(true);
                } else {
                    ToastUtil.showToastShort(getString(R.string.create_dispatch_bill_failed) + entity.Information);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastShort(getString(R.string.create_dispatch_bill_failed_network));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(getString(R.string.create_dispatch_bill_failed_network));
            }
        });

    }

    /**
     * A line counts as present when both its referenced bill id and referenced item id match, so
     * the same sales-out line is not added twice when that bill is chosen again.
     */
    private boolean checkExistence(int BillId, int Id) {
        for (SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity item : orderInfo.SalesDispatchBillItemList) {
            if (item.ReferencedBillId == BillId && item.ReferencedBillItemId == Id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the remaining quantities of one sales-out bill as dispatch lines. The filter is built
     * from the bill, warehouse and customer, for example "BillId=8 and SalesType!=2 and
     * WarehouseId=3 and TraderId=5". When lines already exist, duplicates are skipped; when there
     * are none, the contact, phone and address are also taken from the items.
     */
    public void getSalesOutBillItemList(String url, int billId) {
        if (orderInfo != null) {
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "SelectSalesOutBillItemList");
            params.put("PageInfo", "");
            params.put("Body", "BillId=" + billId + " and SalesType!=2" + " and WarehouseId=" + orderInfo.WarehouseId + " and TraderId=" + orderInfo.TraderId);
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/FetchList", params, SelectSalesOutBillItemListEntity.class, new RequestListener<SelectSalesOutBillItemListEntity>() {
                @Override
                public void onSuccess(SelectSalesOutBillItemListEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        if (entity.Value != null) {
                            double totalAmount = orderInfo.Amount;
                            if (orderInfo.SalesDispatchBillItemList.size() > 0) {
                                for (SelectSalesOutBillItemListEntity.ValueEntity saleItem : entity.Value) {
                                    boolean isExist = checkExistence(saleItem.BillId, saleItem.Id);
                                    if (!isExist) {
                                        // Only the unreferenced part is billed. For example,
                                        // BasicQuantity 10, ReferencedQuantity 4 and
                                        // BasicUnitPrice 2.5 give 6 basic units and a line total
                                        // of 15, which is added to the running amount.
                                        totalAmount += ((saleItem.BasicQuantity - saleItem.ReferencedQuantity) * saleItem.BasicUnitPrice);
                                        SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity dispatchBillItem = new SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity();
                                        dispatchBillItem.BillId = orderInfo.Id;
                                        dispatchBillItem.SalesType = saleItem.SalesType;
                                        dispatchBillItem.ReferencedBillId = saleItem.BillId;
                                        dispatchBillItem.ReferencedBillItemId = saleItem.Id;
                                        dispatchBillItem.ProductId = saleItem.ProductId;
                                        dispatchBillItem.ProductUnitId = saleItem.UnitId;
                                        dispatchBillItem.SalesProductUnitId = saleItem.UnitId;
                                        dispatchBillItem.BasicQuantity = saleItem.BasicQuantity - saleItem.ReferencedQuantity;
                                        dispatchBillItem.ProductUnitList = saleItem.ProductUnitList;
                                        dispatchBillItem.ExSalesOutCode = saleItem.Code;
                                        dispatchBillItem.ExBrandName = saleItem.ExBrandName;
                                        dispatchBillItem.ExCategoryName = saleItem.ExCategoryName;
                                        dispatchBillItem.ExProductCode = saleItem.ProductCode;
                                        dispatchBillItem.ExProductName = saleItem.ExProductName;
                                        dispatchBillItem.PackString = saleItem.PackString;
                                        dispatchBillItem.TotalPrice = (saleItem.BasicQuantity - saleItem.ReferencedQuantity) * saleItem.BasicUnitPrice;
                                        dispatchBillItem.SalesTypeName = saleItem.SalesTypeName;
                                        dispatchBillItem.ExSalesQuantity = saleItem.Quantity;
                                        dispatchBillItem.ExProductUnitName = saleItem.ExProductUnitName;
                                        dispatchBillItem.BasicFactor = saleItem.BasicFactor;
                                        dispatchBillItem.DefaultLocationName = saleItem.DefaultLocationName;
                                        dispatchBillItem.PackString = saleItem.PackString;
                                        dispatchBillItem.PackCount = saleItem.Quantity;
                                        dispatchBillItem.SalesOutRemark = saleItem.SalesOutRemark;
                                        dispatchBillItem.DetailRemark = saleItem.DetailRemark;
                                        dispatchBillItem.BasicUnitPrice = saleItem.BasicUnitPrice;
                                        dispatchBillItem.ExAlreadyQuantity = saleItem.ReferencedQuantity;
                                        // The sales-unit quantity subtracts the referenced basic
                                        // units converted by BasicFactor. For example, Quantity 5,
                                        // BasicFactor 2 and ReferencedQuantity 4 give 5 - 2 = 3.
                                        dispatchBillItem.Quantity = saleItem.Quantity - (saleItem.ReferencedQuantity / saleItem.BasicFactor);
                                        orderInfo.SalesDispatchBillItemList.add(dispatchBillItem);
                                    }
                                }
                            } else {
                                for (SelectSalesOutBillItemListEntity.ValueEntity saleItem : entity.Value) {
                                    totalAmount += ((saleItem.BasicQuantity - saleItem.ReferencedQuantity) * saleItem.BasicUnitPrice);
                                    // These header fields are overwritten for every item, so the
                                    // values of the last item in the reply remain.
                                    orderInfo.DeliveryAddress = saleItem.DeliveryAddress;
                                    orderInfo.TraderPhone = saleItem.TraderPhone;
                                    orderInfo.ContactId = saleItem.ContactId;
                                    orderInfo.ContactName = saleItem.ContactName;
                                    SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity dispatchBillItem = new SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity();
                                    dispatchBillItem.BillId = orderInfo.Id;
                                    dispatchBillItem.SalesType = saleItem.SalesType;
                                    dispatchBillItem.ReferencedBillId = saleItem.BillId;
                                    dispatchBillItem.ReferencedBillItemId = saleItem.Id;
                                    dispatchBillItem.ProductId = saleItem.ProductId;
                                    dispatchBillItem.ProductUnitId = saleItem.UnitId;
                                    dispatchBillItem.SalesProductUnitId = saleItem.UnitId;
                                    dispatchBillItem.BasicQuantity = saleItem.BasicQuantity - saleItem.ReferencedQuantity;
                                    dispatchBillItem.ProductUnitList = saleItem.ProductUnitList;
                                    dispatchBillItem.ExSalesOutCode = saleItem.Code;
                                    dispatchBillItem.ExBrandName = saleItem.ExBrandName;
                                    dispatchBillItem.ExCategoryName = saleItem.ExCategoryName;
                                    dispatchBillItem.ExProductCode = saleItem.ProductCode;
                                    dispatchBillItem.ExProductName = saleItem.ExProductName;
                                    dispatchBillItem.PackString = saleItem.PackString;
                                    dispatchBillItem.TotalPrice = (saleItem.BasicQuantity - saleItem.ReferencedQuantity) * saleItem.BasicUnitPrice;
                                    dispatchBillItem.SalesTypeName = saleItem.SalesTypeName;
                                    dispatchBillItem.ExSalesQuantity = saleItem.Quantity;
                                    dispatchBillItem.ExProductUnitName = saleItem.ExProductUnitName;
                                    dispatchBillItem.BasicFactor = saleItem.BasicFactor;
                                    dispatchBillItem.DefaultLocationName = saleItem.DefaultLocationName;
                                    dispatchBillItem.PackString = saleItem.PackString;
                                    dispatchBillItem.PackCount = saleItem.Quantity;
                                    dispatchBillItem.SalesOutRemark = saleItem.SalesOutRemark;
                                    dispatchBillItem.DetailRemark = saleItem.DetailRemark;
                                    dispatchBillItem.BasicUnitPrice = saleItem.BasicUnitPrice;
                                    dispatchBillItem.ExAlreadyQuantity = saleItem.ReferencedQuantity;
                                    dispatchBillItem.Quantity = saleItem.Quantity - (saleItem.ReferencedQuantity / saleItem.BasicFactor);
                                    orderInfo.SalesDispatchBillItemList.add(dispatchBillItem);
                                }

                            }
                            // The new total replaces Amount, the header fields are redrawn, and
                            // the line list is republished to DataSaver.
                            orderInfo.Amount = totalAmount;
                            ciContact.getEditText().setText(orderInfo.ContactName);
                            ciPhone.getEditText().setText(orderInfo.TraderPhone);
                            tvActualPrice.setText(NumberUtil.formatDouble2String(orderInfo.Amount));
                            ciAddress.getEditText().setText(orderInfo.DeliveryAddress);
                            createItemView();
                            DataSaver.setCurrentSalesDispatchBillItemList(orderInfo.SalesDispatchBillItemList);
                        } else {
                            ToastUtil.showToastShort(getString(R.string.no_detail_information));
                        }
                    } else {
                        ToastUtil.showToastShort(getString(R.string.server_error) + entity.Information);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    ToastUtil.showToastShort(getString(R.string.get_sales_bill_item_failed));
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    ToastUtil.showToastShort(getString(R.string.get_sales_bill_item_failed));
                }
            });
        }

    }

    /**
     * 保存单据信息，需要审核时保存后接着审核
     */
    private void saveSalesDispatchBillInfo(String url, boolean isAudit) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesDispatchBill");
        // The body is the whole bill as gzip-compressed JSON, the same encoding the audit request
        // uses.
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(orderInfo)));
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Save", params, SalesDispatchBillEntity.class, new RequestListener<SalesDispatchBillEntity>() {
            @Override
            public void onSuccess(SalesDispatchBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    // The saved bill from the reply replaces orderInfo, and the adapter is dropped
                    // so setData binds a fresh one to the new object. The delete icon is shown
                    // again because the bill now exists on the server.
                    orderInfo = entity.Value;
                    mItemAdapter = null;
                    setData(false);
                    refresh = true;
                    isSave = true;
                    titleView.setRightImageVisibility(View.VISIBLE);


                    // For a save-then-audit, the audit runs only after this save succeeds, and it
                    // sends the orderInfo just returned by the server.
                    if (!isAudit) {
                        ToastUtil.showToastShort(getString(R.string.save_success));
                    } else {
                        LogUtil.e("保存成功", entity.HasError + "");
                        auditSalesDispatchBillInfo(mainUrl, true);
                    }
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastShort(getString(R.string.network_exception));
            }


            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(R.string.the_web_is_deserted);
            }

        });
    }

    /**
     * 删除订单
     */
    private void deleteOrder(String url) {
        RequestParams params = new RequestParams();
        params.put("Token", AppInfoUtil.getToken());
        params.put("DataTypeName", "SalesDispatchBill");
        params.put("Body", "");
        // Param carries a fixed leading value, the bill id and the ModifiedTime of the last Fetch,
        // Save or Audit reply.
        params.put("Param", "[301," + orderInfo.Id + "," + orderInfo.ModifiedTime + "]");
        Requester.post(url + "/Delete", params, SalesDispatchBillEntity.class, new RequestListener<SalesDispatchBillEntity>() {
            @Override
            public void onSuccess(SalesDispatchBillEntity entity) {
                super.onSuccess(entity);
                // After a delete the screen stays open but shows the deleted mark, becomes
                // read-only, hides save and audit, and sets refresh so closing it reports the
                // change.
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
     * get部门列表
     */
    private void getDepartmentList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "DepartmentList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        // Caches the department list and opens the picker at once, the same way the department
        // click handler does; the current DepartmentId row is preselected. An error reply or a
        // null Value closes silently without a picker.
        Requester.post(url + "/FetchList", params, DepartmentListEntity.class, new RequestListener<DepartmentListEntity>() {
            int mPosition;

            @Override
            public void onSuccess(DepartmentListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    mDepartmentListEntityList = entity.Value;
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateSalesDispatchBillActivity.this);
                    List<String> wheelData = new ArrayList<>();
                    for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                        wheelData.add(item.Name);
                        // orderInfo is read without a null check; this method is called only from
                        // the department handler, which checks orderInfo first.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled child screen changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_CUSTOMER:
                    if (data != null) {
                        // The chosen customer is also kept in customerEntity, because the add-icon
                        // handler sends its Id when showType is TYPE_CREATE.
                        customerEntity = data.getParcelableExtra("customerEntity");
                        if (orderInfo != null) {
                            orderInfo.TraderId = customerEntity.Id;
                            orderInfo.ExTraderName = customerEntity.Name;
                        }
                        ciName.getEditText().setText(customerEntity.Name);
                    }
                    break;
                case REQUEST_EDIT_ITEM_CODE:
                    if (mItemAdapter != null) {
                        mItemAdapter.notifyDataSetChanged();
                        // After an item has been edited the list is redrawn and the total is
                        // worked out again from every line.
                        getTotalPrice();
                    }
                    break;
                case REQUEST_SCAN_CHECK:
                    createCheckGoodsItem();
                    break;
                case REQUEST_SELECT_SALE_ORDER:
                    if (data != null) {
                        // A missing BillId falls back to 0, which is still sent as the filter
                        // value.
                        int billId = data.getIntExtra("BillId", 0);
                        getSalesOutBillItemList(mainUrl, billId);
                    }
                    break;
            }
        }
    }

    /**
     * Turns checked goods into dispatch lines. Each sales item whose product appears in the scan
     * map gets a line, and the checked quantity is taken from the map item by item. A missing
     * bill, an empty goods list or an empty map shows a toast and adds nothing.
     */
    private void createCheckGoodsItem() {
        if (orderInfo == null) {
            ToastUtil.showToastShort(getString(R.string.data_error));
        } else {
            List<SaleGoodsItem.ValueEntity> salesOutBillItemList = DataSaver.getCurrentGoodsItemList();
            if (salesOutBillItemList == null || salesOutBillItemList.size() == 0) {
                ToastUtil.showToastShort(getString(R.string.data_error));
            } else {
                HashMap<Integer, Double> mScanCheckHashMap = DataSaver.getCurrentScanCheckGoods();
                if (mScanCheckHashMap == null || mScanCheckHashMap.size() == 0) {
                    ToastUtil.showToastShort(getString(R.string.please_check_goods_first));
                } else {
                    double amount = orderInfo.Amount;
                    for (SaleGoodsItem.ValueEntity saleItem : salesOutBillItemList) {
                        if (orderInfo.SalesDispatchBillItemList == null) {
                            orderInfo.SalesDispatchBillItemList = new ArrayList<>();
                        }
                        if (mScanCheckHashMap.containsKey(saleItem.ProductId)) {
                            double checkQuantity = mScanCheckHashMap.get(saleItem.ProductId);
                            SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity dispatchBillItem = new SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity();
                            dispatchBillItem.BillId = orderInfo.Id;
                            dispatchBillItem.SalesType = saleItem.SalesType;
                            dispatchBillItem.ReferencedBillId = saleItem.BillId;
                            dispatchBillItem.ReferencedBillItemId = saleItem.Id;
                            dispatchBillItem.ProductId = saleItem.ProductId;
                            dispatchBillItem.ProductUnitId = saleItem.UnitId;
                            dispatchBillItem.SalesProductUnitId = saleItem.UnitId;
                            dispatchBillItem.ProductUnitList = saleItem.ProductUnitList;
                            dispatchBillItem.ExSalesOutCode = saleItem.BillCode;
                            dispatchBillItem.ExBrandName = saleItem.BrandName;
                            dispatchBillItem.ExCategoryName = saleItem.CategoryName;
                            dispatchBillItem.ExProductCode = saleItem.ProductCode;
                            dispatchBillItem.ExProductName = saleItem.ProductName;
                            dispatchBillItem.PackString = saleItem.PackString;
                            dispatchBillItem.SalesOutRemark = saleItem.Remark;
                            dispatchBillItem.DefaultLocationName = saleItem.DefaultLocationName;
                            dispatchBillItem.BasicUnitPrice = saleItem.ActualUnitPrice;
                            dispatchBillItem.ExAlreadyQuantity = saleItem.ReferencedQuantity;
                            dispatchBillItem.SalesTypeName = AppInfoUtil.getSaleTypeName(saleItem.SalesType);
                            dispatchBillItem.ExSalesQuantity = saleItem.Quantity;
                            // BasicFactor and the unit name come from the unit matching the item's
                            // UnitId; if none matches, they keep the values of a new entity.
                            for (ProductUnitEntity.ValueEntity unit : saleItem.ProductUnitList) {
                                if (unit.Id == saleItem.UnitId) {
                                    dispatchBillItem.BasicFactor = unit.BasicFactor;
                                    dispatchBillItem.ExProductUnitName = unit.Name;
                                }
                            }
                            dispatchBillItem.PackString = saleItem.PackString;
                            // The checked quantity fills items in list order. For example, 7
                            // checked against two items of 5 and 4 gives the first item 5, leaving
                            // 2 in the map, and the second item 2, after which the key is removed.
                            // A full item takes the item's own BasicQuantity, while a partial one
                            // uses BasicFactor times the checked count.
                            if (checkQuantity >= saleItem.Quantity) {
                                dispatchBillItem.Quantity = saleItem.Quantity;
                                dispatchBillItem.BasicQuantity = saleItem.BasicQuantity;
                                dispatchBillItem.PackCount = saleItem.Quantity;
                                mScanCheckHashMap.put(saleItem.ProductId, checkQuantity - saleItem.Quantity);
                            } else {
                                dispatchBillItem.Quantity = checkQuantity;
                                dispatchBillItem.BasicQuantity = dispatchBillItem.BasicFactor * checkQuantity;
                                dispatchBillItem.PackCount = checkQuantity;
                                mScanCheckHashMap.remove(saleItem.ProductId);
                            }
                            // The line total is basic units times the basic unit price; for
                            // example 2 units with BasicFactor 6 give 12 units, and at 1.5 each
                            // that is 18.
                            dispatchBillItem.TotalPrice = dispatchBillItem.BasicQuantity * dispatchBillItem.BasicUnitPrice;
                            amount += dispatchBillItem.TotalPrice;
                            orderInfo.SalesDispatchBillItemList.add(dispatchBillItem);
                        }
                    }
                    orderInfo.Amount = amount;
                    tvActualPrice.setText(NumberUtil.formatDouble2String(orderInfo.Amount));
                    createItemView();
                }
            }

        }
    }

    /**
     * Rebuilds Amount from every line as Quantity times BasicFactor times BasicUnitPrice, for
     * example 3 × 2 × 2.5 = 15; it is used after a line has been edited.
     */
    private void getTotalPrice() {
        if (orderInfo != null) {
            double totalPrice = 0;
            for (SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity item : orderInfo.SalesDispatchBillItemList) {
                totalPrice += item.Quantity * item.BasicFactor * item.BasicUnitPrice;
            }
            orderInfo.Amount = totalPrice;
            tvActualPrice.setText(NumberUtil.formatDouble2String(orderInfo.Amount));
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the goods list and scan map shared through DataSaver so the next bill screen
        // starts without them.
        DataSaver.setCurrentGoodsItemList(null);
        DataSaver.setCurrentScanCheckGoods(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With refresh set, the back key returns RESULT_OK and consumes the event; otherwise
        // normal back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && refresh) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
