/*
 * Drives a screen for creating or viewing one money bill. onCreate picks the server root, reads
 * permission flags and intent extras, and fetches the account-subject list; that request's success
 * starts either a fetch of an existing bill or a server-side create. The bill lives in
 * moneyBillInfo, which setData copies into the form and which the wheel pickers, amount dialogs
 * and remark watcher then edit in place. Save, audit, anti-audit and delete each post that object,
 * or its id, to the server, and a successful save can chain straight into audit. The refresh flag
 * records any server change, so leaving the screen returns RESULT_OK.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AccSubjectListEntity;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.CurrentUserEntity;
import com.valnevik.yifa.net.custom.entity.CustomerListEntity;
import com.valnevik.yifa.net.custom.entity.DepartmentListEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillItemEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.SelectSaleOrderItem;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles its own button clicks in onClick, switching on view id. The title bar's back, delete and
 * print actions and the three picker rows use separate listeners.
 */
public class MoneyBillDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the display mode; initData falls back to TYPE_CREATE when the extra is
     * absent.
     */
    public static final String INTENT_SHOW_TYPE = "intent_show_type";
    /**
     * TYPE_CREATE and TYPE_QUERY differ only in the extras tvSelectOrder passes on. TYPE_QUERY2
     * also locks the form as approved through changeBtnType as soon as processInitData runs.
     * Whether the bill is created or fetched depends on customerEntity and moneyBillId, not on
     * these values.
     */
    public static final int TYPE_CREATE = 1;
    public static final int TYPE_QUERY = 2;
    public static final int TYPE_QUERY2 = 3;
    /**
     * Request code for SaleOrderListActivity; a RESULT_OK reply rebuilds the item rows and resets
     * the discarded amount.
     */
    public static final int REQUEST_SELECT_SALE_ORDER = 20;
    /**
     * Passed into PrintPageUtil as the permission request code; onRequestPermissionsResult matches
     * it to carry on printing once permission is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    /**
     * Request code for the print settings screen, which opens when no printer is configured; a
     * RESULT_OK reply reloads printerMap.
     */
    private static final int REQUEST_CONFIGURE_PRINT_SETTINGS = 18;
    /**
     * Views bound by findViewById in initView; they are null before it runs.
     */
    LinearLayout llAddGoodsContainer;
    CustomEditItem ciCorrespondentUnit;
    CustomEditItem ciAccSubject;
    CustomEditItem ciDate;
    TextView tvActualPrice;
    TextView tvTail;
    CustomEditItem ciAddress;
    CustomEditItem ciAgent;
    CustomEditItem ciRemark;
    TextView tvSave;
    TextView tvSelectOrder;
    RelativeLayout rlAddIcons;
    Button btnActualAmount;
    Button btnTail;
    TitleView titleView;
    FrameLayout flContentCover;
    ImageView ivOrderDeleted;
    CustomEditItem ciDepartment;
    TextView tvAudit;
    TextView tvAntiAudit;
    LinearLayout llContent;
    /**
     * Customer passed in by the caller. When present, setData copies its id and name into a newly
     * created bill, and processInitData treats its presence as a request to create.
     */
    private CustomerListEntity.ValueEntity customerEntity;
    private int showType;
    /**
     * Zero means no existing bill; a non-zero id with no customer makes processInitData fetch that
     * bill instead of creating one.
     */
    private int moneyBillId;
    /**
     * The bill being edited. It is null until the create or fetch callback fills it, which is why
     * most handlers check it first. Save and audit callbacks replace it with the copy the server
     * returns.
     */
    private MoneyBillEntity.ValueEntity moneyBillInfo;
    /**
     * Account subjects from the server, set only when the list is non-empty; setData uses them for
     * defaults and the subject picker offers them.
     */
    private List<AccSubjectListEntity.ValueEntity> mAccSubjectListEntityList;
    /**
     * Becomes true after a successful save, and the audit button then skips saving first. Nothing
     * here sets it back to false.
     */
    private boolean isSave = false;

    /**
     * Starts at 0. auditMoneyBill shows its success toast and locks the form only while it is 0,
     * and changeBtnType sets it to 1, so this happens once.
     */
    private int auditBtnType;
    /**
     * Permission flags filled by initPermission; when a flag is false, its action shows a message
     * dialog instead.
     */
    private boolean AUDIT_PERMISSION;
    private boolean ANTI_AUDIT_PERMISSION;
    private boolean DELETE_ORDER_PERMISSION;
    /**
     * Department list, fetched on the first department tap and reused after that.
     */
    private List<DepartmentListEntity.ValueEntity> mDepartmentListEntityList;
    /**
     * Configured printers keyed by printer string, loaded from PrintPageUtil. changeBtnType uses
     * the map's size to choose between direct printing, opening settings and a print popup.
     */
    private Map<String, Boolean> printerMap;
    /**
     * Key of the one configured printer, chosen in changeBtnType when the map has fewer than two
     * entries; with an empty map it stays null.
     */
    private String singlePrinter;
    private boolean refresh; // 刷新数据
    /**
     * Server root for every request, chosen from the current-account flag.
     */
    private String mainUrl;
    /**
     * Copied from DataSaver on each direct-print tap; once it is true, the print text is disabled
     * instead of printing again.
     */
    private boolean isPcPrintSuccess;// pc端是否打印成功

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_money_bill);
        // The server root must be chosen first, because the first request in initData uses
        // mainUrl.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        printerMap = PrintPageUtil.getPrinter(false);
        // Permissions must be known before any click, and views must be bound before initData's
        // callbacks write to them.
        initPermission();
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already sets mainUrl, so this branch only runs if the field is null when the
        // screen resumes.
        if(mainUrl==null){
            if (DataSaver.getCurrentAccount()) {
                mainUrl = Constants.CUrl.EXPERIENCE_URL;
            } else {
                mainUrl = Constants.CUrl.BASE_URL;
            }
        }

    }

    private void initPermission() {
        // The current-account flag or administrator status grants audit, anti-audit and delete
        // outright; otherwise each comes from its own stored preference.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            AUDIT_PERMISSION = true;
            ANTI_AUDIT_PERMISSION = true;
            DELETE_ORDER_PERMISSION = true;
        } else {
            AUDIT_PERMISSION = PreferencesUtil.getBoolean("moneybill_audit_permission");
            ANTI_AUDIT_PERMISSION = PreferencesUtil.getBoolean("moneybill_unaudit_permission");
            DELETE_ORDER_PERMISSION = PreferencesUtil.getBoolean("moneybill_delete_permission");
        }
    }

    private void initData() {

        // Only starts the subject request. processInitData, which creates or fetches the bill,
        // runs from its success callback and reads the extras stored below. If the list comes back
        // empty or the request fails, no bill is loaded and the form stays empty.
        getAccSubjectList(mainUrl);
        customerEntity = getIntent().getParcelableExtra("customerEntity");
        showType = getIntent().getIntExtra(INTENT_SHOW_TYPE, TYPE_CREATE);
        moneyBillId = getIntent().getIntExtra("MoneyBillId", 0);

    }

    private void initView() {
        ciDepartment = findViewById(R.id.ciDepartment);
        titleView = (TitleView) findViewById(R.id.titleView);
        tvActualPrice = (TextView) findViewById(R.id.tvActualPrice);
        ciCorrespondentUnit = (CustomEditItem) findViewById(R.id.ciCorrespondentUnit);
        ciAccSubject = (CustomEditItem) findViewById(R.id.ciAccSubject);
        llAddGoodsContainer = (LinearLayout) findViewById(R.id.llAddGoodsContainer);
        ciDate = (CustomEditItem) findViewById(R.id.ciDate);
        ciAddress = (CustomEditItem) findViewById(R.id.ciAddress);
        ciAgent = (CustomEditItem) findViewById(R.id.ciAgent);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        tvTail = (TextView) findViewById(R.id.tvTail);
        tvSave = (TextView) findViewById(R.id.tvSave);
        tvAudit = (TextView) findViewById(R.id.tvAudit);
        tvAntiAudit = (TextView) findViewById(R.id.tvAntiAudit);
        tvSelectOrder = (TextView) findViewById(R.id.tvSelectOrder);
        btnActualAmount = (Button) findViewById(R.id.btnActualAmount);
        btnTail = (Button) findViewById(R.id.btnTail);

        flContentCover = (FrameLayout) findViewById(R.id.flContentCover);
        rlAddIcons = (RelativeLayout) findViewById(R.id.rlAddIcons);

        llContent = (LinearLayout) findViewById(R.id.llContent);
        ivOrderDeleted = (ImageView) findViewById(R.id.ivOrderDeleted);

        tvSelectOrder.setOnClickListener(this);
        btnActualAmount.setOnClickListener(this);
        btnTail.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvAudit.setOnClickListener(this);
        tvAntiAudit.setOnClickListener(this);

        // Clears the shared PC-print flag, so the direct-print tap on this screen starts out able
        // to print.
        DataSaver.setCurrentPcPrintIsSuccess(false);

        //titleBackClick
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a screen that changed server data reports RESULT_OK; onKeyDown does the
                // same for the back key.
                if (refresh) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }
        });

        // The right icon starts as delete; changeBtnType may later swap it for the print popup
        // when several printers exist.
        titleView.setRightIconClickListener(deleteOnclickListener);

        // Agent and department text can't be typed; their values come only from the wheel pickers
        // below.
        ciAgent.getEditText().setEnabled(false);
        ciDepartment.getEditText().setEnabled(false);
        ciAgent.setOnItemClickListener(new View.OnClickListener() {
            // Wheel position last reported by the selection callback. It starts at 0 and keeps its
            // value between taps, because this listener object is reused.
            private int mPosition;

            @Override
            public void onClick(View v) {
                // Without a cached agent list the tap does nothing.
                if (DataSaver.getAgentListData() == null) {
                    return;
                }
                WheelViewBottomDialog dialog = new WheelViewBottomDialog(MoneyBillDetailActivity.this);


                List<String> wheelData = new ArrayList<>();

                if (DataSaver.getAgentListData().Value != null)
                    for (AgentListEntity.ValueEntity item : DataSaver.getAgentListData().Value) {
                        wheelData.add(item.Name);
                        // Preselects the wheel at the bill's current agent by matching Id against
                        // EmployeeId.
                        if (moneyBillInfo != null && item.Id == moneyBillInfo.EmployeeId) {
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
                        // Looks the agent up by wheel position in the same cached list the labels
                        // came from, so position and entry line up while that list is unchanged.
                        setEmployee(DataSaver.getAgentListData().Value.get(mPosition));
                    }
                });

                dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_agent));
                dialog.show();
            }
        });

        ciDepartment.setOnItemClickListener(new View.OnClickListener() {
            int mPosition;

            @Override
            public void onClick(View v) {
                // Without a bill the tap is ignored. An empty or missing cache triggers
                // getDepartmentList, which shows the picker itself once data arrives.
                if (moneyBillInfo != null) {
                    if (mDepartmentListEntityList != null && mDepartmentListEntityList.size() > 0) {
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(MoneyBillDetailActivity.this);
                        List<String> wheelData = new ArrayList<>();

                        for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                            wheelData.add(item.Name);
                            if (item.Id == moneyBillInfo.DepartmentId) {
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
                                // Writes both id and name into the bill, so a later save carries
                                // the new department.
                                moneyBillInfo.DepartmentId = mDepartmentListEntityList.get(mPosition).Id;
                                moneyBillInfo.DepartmentName = mDepartmentListEntityList.get(mPosition).Name;
                                ciDepartment.getEditText().setText(moneyBillInfo.DepartmentName);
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


        ciAccSubject.setOnItemClickListener(new View.OnClickListener() {
            int mPosition;

            @Override
            public void onClick(View v) {
                if (moneyBillInfo != null) {
                    // Unlike departments, an empty subject list is not fetched again; the tap is
                    // just ignored.
                    if (mAccSubjectListEntityList != null && mAccSubjectListEntityList.size() > 0) {

                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(MoneyBillDetailActivity.this);


                        List<String> wheelData = new ArrayList<>();

                        for (AccSubjectListEntity.ValueEntity item : mAccSubjectListEntityList) {
                            wheelData.add(item.Name);
                            if (item.Id == moneyBillInfo.AccSubjectId) {
                                dialog.setIndex(mAccSubjectListEntityList.indexOf(item));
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

                                moneyBillInfo.AccSubjectId = mAccSubjectListEntityList.get(mPosition).Id;
                                moneyBillInfo.AccSubjectName = mAccSubjectListEntityList.get(mPosition).Name;
                                ciAccSubject.getEditText().setText(moneyBillInfo.AccSubjectName);
                                // Only an empty remark is filled with the subject name, so text
                                // the user typed is kept.
                                if (TextUtils.isEmpty(moneyBillInfo.Remark)) {
                                    moneyBillInfo.Remark = moneyBillInfo.AccSubjectName;
                                    ciRemark.getEditText().setText(moneyBillInfo.Remark);
                                }
                            }
                        });


                        dialog.setTitle(getString(R.string.select_accsubject));
                        dialog.show();
                    }
                }
            }
        });

        // Keeps Remark in the bill in step with the field. setData's setText also passes through
        // here and writes the same text back.
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (moneyBillInfo != null) {
                    moneyBillInfo.Remark = s.toString();
                }
            }
        });


    }


    /**
     * Rebuilds one SelectSaleOrderItem row per bill item and then sets the total. With created
     * true the amount is the sum of item Amounts, so items of 30 and 20 give 50. With created
     * false the bill's own Amount is kept and the rows are only redrawn. firstIn is passed on to
     * setActualPrice.
     */
    private void createSelectSaleOrderItemView(boolean firstIn, boolean created) {

        // Clearing first keeps rows from piling up on each rebuild.
        llAddGoodsContainer.removeAllViews();
        double allTotalPrice = 0;
        // Needs a non-null item list; setData replaces a null list with an empty one before the
        // first call.
        if (moneyBillInfo.MoneyBillItemList.size() > 0) {
            llContent.setVisibility(View.VISIBLE);
        } else {
            llContent.setVisibility(View.GONE);
        }
        for (MoneyBillItemEntity.ValueEntity item : moneyBillInfo.MoneyBillItemList) {
            SelectSaleOrderItem itemView = new SelectSaleOrderItem(this);
            itemView.setOrderType(item.ReferenceBillTypeName);
            itemView.setActualAmount(NumberUtil.formatDouble2String(item.Amount));
            itemView.setOrderId(item.ReferenceBillCode);
            itemView.setFinishedAmount(NumberUtil.formatDouble2String(item.ReferenceBillFinishedAmount));
            itemView.setUnfinishedAmount(NumberUtil.formatDouble2String(item.ReferenceBillUnfinishedAmount));
            itemView.setBillAmount(NumberUtil.formatDouble2String(item.ReferenceBillAmount));
            allTotalPrice += item.Amount;
            llAddGoodsContainer.addView(itemView);

        }
        if (created) {
            setActualPrice(firstIn, allTotalPrice);
        } else {
            setActualPrice(firstIn, moneyBillInfo.Amount);
        }
    }

    /**
     * Stores the total, passed through NumberUtil.formatDouble, as Amount and redraws the amount
     * and tail labels. When firstIn is false the discarded amount is reset to 0, so the
     * subtraction leaves Amount equal to the total: reselected orders totalling 50 show 50 with a
     * tail of 0.
     */
    private void setActualPrice(boolean firstIn, double allTotalPrice) {
        moneyBillInfo.Amount = NumberUtil.formatDouble(allTotalPrice);
        if (!firstIn) {
            moneyBillInfo.DiscardedAmount = 0;
            moneyBillInfo.Amount = NumberUtil.formatDouble(moneyBillInfo.Amount - moneyBillInfo.DiscardedAmount);

        }
        tvActualPrice.setText(NumberUtil.formatDouble2String(moneyBillInfo.Amount));
        // The tail label wraps the discarded amount between the tail_amount text and a closing
        // parenthesis.
        String desc = getString(R.string.tail_amount) + NumberUtil.formatDouble2String(moneyBillInfo.DiscardedAmount) + getString(R.string.right_parenthesis);
        tvTail.setText(desc);
    }

    /**
     * Fills the form from moneyBillInfo. For a newly created bill (created true) it first sets
     * defaults for agent, date, remark, trader and account subject; a fetched bill is shown as the
     * server sent it.
     */
    private void setData(boolean created) {
        if (moneyBillInfo != null) {
            if (moneyBillInfo.MoneyBillItemList == null) {
                moneyBillInfo.MoneyBillItemList = new ArrayList<MoneyBillItemEntity.ValueEntity>();
            }
            // Shares this bill's item list through DataSaver; a successful save sets it again and
            // onDestroy clears it.
            DataSaver.setCurrentMoneyBillItemList(moneyBillInfo.MoneyBillItemList);
            if (created) {
                // With the current-account flag set, the first cached agent becomes the employee.
                // Otherwise the logged-in user supplies both employee and department through
                // initEmployee.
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

                // BillDate is stored in seconds; the display below multiplies it by 1000 before
                // formatting.
                moneyBillInfo.BillDate = System.currentTimeMillis() / 1000;
                moneyBillInfo.CreatedTime = moneyBillInfo.BillDate;
                moneyBillInfo.Remark = "";

                // Trader and subject defaults are applied only when the caller passed a customer.
                if (customerEntity != null) {

                    moneyBillInfo.TraderId = customerEntity.Id;
                    LogUtil.e("客户ID", customerEntity.Id + "");
                    moneyBillInfo.TraderName = customerEntity.Name;

                    // A stored subject code selects the subject with that Code and copies its name
                    // into Remark; with no stored code, the first subject is used. A stored code
                    // that matches nothing leaves the subject unset and Remark empty.
                    String accSubjectCode = PreferencesUtil.getString("acc_subject");
                    if (mAccSubjectListEntityList != null) {
                        if (!TextUtils.isEmpty(accSubjectCode)) {
                            for (AccSubjectListEntity.ValueEntity item : mAccSubjectListEntityList) {
                                if (item.Code.equals(accSubjectCode)) {
                                    moneyBillInfo.AccSubjectId = item.Id;
                                    moneyBillInfo.AccSubjectName = item.Name;
                                    moneyBillInfo.Remark = moneyBillInfo.AccSubjectName;
                                    break;
                                }
                            }
                        } else {
                            moneyBillInfo.AccSubjectId = mAccSubjectListEntityList.get(0).Id;
                            moneyBillInfo.AccSubjectName = mAccSubjectListEntityList.get(0).Name;
                            moneyBillInfo.Remark = moneyBillInfo.AccSubjectName;
                        }
                    }

                }

            }

        }

        ciDate.getEditText().setText(DateUtil.getFormatDate(moneyBillInfo.BillDate * 1000));
        ciRemark.getEditText().setText(moneyBillInfo.Remark);
        tvActualPrice.setText(NumberUtil.formatDouble2String(moneyBillInfo.Amount));
        ciCorrespondentUnit.getEditText().setText(moneyBillInfo.TraderName);
        ciAccSubject.getEditText().setText(moneyBillInfo.AccSubjectName);
        ciAgent.getEditText().setText(moneyBillInfo.EmployeeName);
        ciDepartment.getEditText().setText(moneyBillInfo.DepartmentName);
        // firstIn true keeps any discarded amount the server sent; created decides whether the
        // amount comes from summing the items or from the bill.
        createSelectSaleOrderItemView(true, created);

    }

    /**
     * Runs once the account-subject list is available, from that request's success callback.
     */
    private void processInitData() {
        switch (showType) {
            case TYPE_CREATE:
                break;
            case TYPE_QUERY:
                break;
            case TYPE_QUERY2:
                // TYPE_QUERY2 locks the form into its approved state before the bill has even
                // arrived.
                changeBtnType(1);
                break;
            default:
                break;
        }

        // A bill id without a customer means viewing an existing bill. Every other combination,
        // including a zero id, asks the server for a new one.
        if (customerEntity == null && moneyBillId != 0) {
            getOrderData(mainUrl);
        } else {
            createMoneyBill(mainUrl);
        }

    }


    /**
     * Applies the agent chosen in the wheel. The text field updates even when no bill is loaded
     * yet, though nothing is stored then.
     */
    private void setEmployee(AgentListEntity.ValueEntity employee) {
        if (moneyBillInfo != null) {
            moneyBillInfo.EmployeeId = employee.Id;
            moneyBillInfo.EmployeeName = employee.Name;

        }
        ciAgent.getEditText().setText(employee.Name);

    }

    /**
     * Like setEmployee, but for the logged-in user, and it also copies the user's department into
     * the bill. Only the agent text is set here; setData fills the department field afterwards.
     */
    private void initEmployee(CurrentUserEntity.ValueEntity employee) {
        if (moneyBillInfo != null) {
            moneyBillInfo.EmployeeId = employee.Id;
            moneyBillInfo.EmployeeName = employee.Name;
            moneyBillInfo.DepartmentId = employee.DepartmentId;
            moneyBillInfo.DepartmentName = employee.DepartmentName;
        }
        ciAgent.getEditText().setText(employee.Name);

    }

    private void getOrderData(String url) {

        LogUtil.e("getOrderData moneyBillId", "" + moneyBillId);
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "MoneyBill");
        // Looks the bill up by id; for id 57 the body is the text Id=57. Param [401] is the same
        // value that create, save and delete send.
        params.put("Body", "Id=" + moneyBillId);
        params.put("Param", "[401]");
        params.put("Token", AppInfoUtil.getToken());

        // Only success is handled. HasError shows the server's Information or a generic network
        // message; otherwise setData(false) shows the bill without applying create defaults.
        Requester.post(url + "/Fetch",
                params, MoneyBillEntity.class,
                new RequestListener<MoneyBillEntity>() {
                    @Override
                    public void onSuccess(MoneyBillEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            moneyBillInfo = entity.Value;

                            setData(false);
                        } else {
                            ToastUtil.showToastShort((entity.Information == null) ? getString(R.string.network_exception) : entity.Information.toString());
                        }
                    }
                });
    }


    /**
     * Loads the account subjects. A non-empty result is cached in the field and in DataSaver
     * before processInitData runs, and this callback is the only place the screen starts loading
     * its bill.
     */
    private void getAccSubjectList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "AccSubjectList");
        // classId = 1 表示获取收款账户
        params.put("Body", "classId" + " = 1");
        params.put("Param", "");
        params.put("PageInfo", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList",
                params, AccSubjectListEntity.class,
                new RequestListener<AccSubjectListEntity>() {
                    @Override
                    public void onSuccess(AccSubjectListEntity entity) {
                        super.onSuccess(entity);
                        // An empty list counts as failure, and the server message or a generic one
                        // is logged and shown.
                        if (!entity.HasError && entity.Value != null && entity.Value.size() > 0) {
                            mAccSubjectListEntityList = entity.Value;
                            DataSaver.setAccSubjectListData(mAccSubjectListEntityList);
                            processInitData();
                        } else {
                            LogUtil.e("获取收款账户", (entity.Information == null) ? getString(R.string.network_exception) : entity.Information.toString());
                            ToastUtil.showToastShort((entity.Information == null) ? getString(R.string.network_exception) : entity.Information.toString());
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        ToastUtil.showToastShort(getString(R.string.network_request_failure));
                        LogUtil.e("获取收款账户", "onFailure");
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        LogUtil.e("获取收款账户", "onError");
                        ToastUtil.showToastShort(getString(R.string.network_request_failure));
                    }
                });
    }


    /**
     * Asks the server for a new bill, sending no body. The returned Value becomes moneyBillInfo,
     * and setData(true) fills in the defaults locally.
     */
    private void createMoneyBill(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "MoneyBill");
        params.put("Param", "[401]");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Create",
                params, MoneyBillEntity.class,
                new RequestListener<MoneyBillEntity>() {
                    @Override
                    public void onSuccess(MoneyBillEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            moneyBillInfo = entity.Value;


                            setData(true);
                        } else {
                            ToastUtil.showToastShort((entity.Information == null) ? getString(R.string.network_exception) : entity.Information.toString());
                        }
                    }
                });
    }

    /**
     * Posts the whole bill, serialized to JSON and gzipped, to /Save; a bill without items is
     * refused locally with a toast. With isAudit true, a successful save goes straight on to
     * auditMoneyBill, and the save toast is left out so only the audit result is reported.
     */
    private void saveMoneyBill(String url, final boolean isAudit) {
        if (moneyBillInfo != null) {
            if (moneyBillInfo.MoneyBillItemList == null || moneyBillInfo.MoneyBillItemList.size() <= 0) {
                ToastUtil.showToastShort(getString(R.string.select_order_nothing));
            } else {
                LogUtil.e("saveMoneyBill", "保存收款单");
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "MoneyBill");
                params.put("Param", "[401]");
                params.put("Body", ZipUtil.gzip(JSON.toJSONString(moneyBillInfo)));
                params.put("Token", AppInfoUtil.getToken());

                Requester.post(url + "/Save",
                        params, MoneyBillEntity.class,
                        new RequestListener<MoneyBillEntity>() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                // tvSave is disabled while the request runs and re-enabled in
                                // onFinish, so a second tap can't post the same bill twice.
                                tvSave.setEnabled(false);
                            }

                            @Override
                            public void onSuccess(MoneyBillEntity entity) {
                                super.onSuccess(entity);
                                if (!entity.HasError) {
                                    // A successful save must return the stored bill in Tag. It
                                    // replaces the local copy, so later audit and delete calls
                                    // send the returned id and modification time.
                                    if (entity.Tag != null) {
                                        moneyBillInfo = entity.Tag;
                                        if (!isAudit)
                                            ToastUtil.showToastShort(getString(R.string.save_success));
                                        LogUtil.e("saveMoneyBill", getString(R.string.save_success));
                                        // moneyBillInfo now refers to the returned object, so
                                        // DataSaver is given that object's item list.
                                        DataSaver.setCurrentMoneyBillItemList(moneyBillInfo.MoneyBillItemList);
                                        refresh = true;
                                        isSave = true;
                                        if (isAudit) {
                                            auditMoneyBill(mainUrl);
                                        }
                                    } else {
                                        if (isAudit) {
                                            LogUtil.e("saveMoneyBill", getString(R.string.save_failure));
                                            ToastUtil.showToastShort(getString(R.string.audit_failure));
                                        } else {
                                            LogUtil.e("saveMoneyBill", getString(R.string.save_failure));
                                            ToastUtil.showToastShort(getString(R.string.save_failure));
                                        }
                                    }
                                } else {
                                    ToastUtil.showToastShort((entity.Information == null) ? getString(R.string.network_exception) : entity.Information.toString());
                                }
                            }

                            @Override
                            public void onFinish(boolean success) {
                                super.onFinish(success);
                                tvSave.setEnabled(true);
                            }
                        });
            }
        }
    }


    /**
     * Posts the bill to /Execute with Param [1]; anti-audit uses the same endpoint with [2]. On
     * success the returned Tag replaces the bill, and the first success shows a toast and locks
     * the form via changeBtnType(1). moneyBillInfo must be non-null, since the logging here reads
     * it directly.
     */
    private void auditMoneyBill(String url) {
        LogUtil.e("auditMoneyBill", "审批收款单");
        LogUtil.e("审核", "" + moneyBillInfo.AccSubjectId);
        LogUtil.e("审核", "" + moneyBillInfo.AccSubjectName);

        RequestParams params = new RequestParams();
        params.put("DataTypeName", "MoneyBill");
        params.put("Param", "[1]");
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(moneyBillInfo)));
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Execute",
                params, MoneyBillEntity.class,
                new RequestListener<MoneyBillEntity>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Disabling tvAudit while the request runs keeps a repeated tap from
                        // posting a second audit.
                        tvAudit.setEnabled(false);
                    }

                    @Override
                    public void onSuccess(MoneyBillEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            if (entity.Tag != null) {
                                moneyBillInfo = entity.Tag;
                                switch (auditBtnType) {
                                    case 0:
                                        ToastUtil.showToastShort(getString(R.string.audit_success));
                                        changeBtnType(1);
                                        break;
                                }
                                // refresh is set on every audit that returns a Tag, so back then
                                // reports RESULT_OK.
                                refresh = true;

                            } else {
                                LogUtil.e("saveMoneyBill", getString(R.string.audit_failure));
                                ToastUtil.showToastShort(getString(R.string.audit_failure));
                            }
                        } else {
                            ToastUtil.showToastShort((entity.Information == null) ? getString(R.string.network_exception) : entity.Information.toString());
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
     * Puts the form into its approved, read-only state and sets up the title bar for printing.
     * With fewer than two printers, the right text prints to the only printer or, when there is
     * none, opens print settings. With two or more, the right icon opens PrintPageUtil's popup
     * instead of deleting. The type argument is stored in auditBtnType.
     */
    private void changeBtnType(int type) {
        if (printerMap != null) {
            if (printerMap.size() < 2) {
                // The loop takes the single entry's key; with an empty map singlePrinter keeps its
                // previous value.
                for (String printer : printerMap.keySet()) {
                    singlePrinter = printer;
                }
                titleView.setRightImageVisibility(View.GONE);
                titleView.setRightTextClickListener(view -> {
                    // printerMap is read at tap time, so a map reloaded after the settings screen
                    // returns is the one that decides here.
                    if (printerMap.size() == 1) {
                        if (moneyBillInfo != null) {
                            isPcPrintSuccess = DataSaver.getCurrentPcPrintIsSuccess();
                            // Once DataSaver reports a successful PC print, the text is greyed and
                            // disabled instead of printing again.
                            if (!isPcPrintSuccess)
                                PrintPageUtil.singlePrinter(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, 2, moneyBillInfo,
                                        mainUrl, singlePrinter);
                            else {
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
                // Setting null first removes the delete listener from initView before the print
                // listener takes over.
                titleView.setRightIconClickListener(null);
                titleView.setRightIconClickListener(printOnclickListener);
            }
        }
        // Save and the add-order icons disappear, anti-audit becomes available, and the audit
        // button is greyed out and disabled as approved.
        tvSave.setVisibility(View.GONE);
        tvAntiAudit.setText(R.string.anti_audit);
        tvAntiAudit.setVisibility(View.VISIBLE);
        auditBtnType = type;
        rlAddIcons.setVisibility(View.GONE);
        flContentCover.setClickable(true);
        tvAudit.setText(R.string.approved);
        tvAudit.setBackgroundColor(Color.parseColor("#777777"));
        tvAudit.setEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back only skips the default handling when server data changed, so that the caller gets
        // RESULT_OK.
        if (keyCode == KeyEvent.KEYCODE_BACK && refresh) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnActualAmount:
                actualAmountClick();
                break;
            case R.id.btnTail:
                tailClick();
                break;
            case R.id.tvAntiAudit:
                // Anti-audit needs permission and a confirmation. The dialog can't be cancelled by
                // a tap outside it, so one of its buttons must be chosen.
                if (ANTI_AUDIT_PERMISSION) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.receive_dialog_title)
                            .setMessage(R.string.anti_audit_money_bill_warn)
                            .setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            antiAuditAndNegativePosting(mainUrl);
                        }
                    }).show()
                            .setCancelable(false);
                } else {
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_anti_audit_permission));
                }
                break;
            case R.id.tvAudit:
                if (AUDIT_PERMISSION) {
                    // An unsaved bill is saved first with isAudit true, and the save callback then
                    // audits it. isSave is only set by that callback, so a fetched bill also goes
                    // through a save on its first audit.
                    if (isSave) {
                        auditMoneyBill(mainUrl);
                    } else {
                        saveMoneyBill(mainUrl, true);
                    }
                } else {
                    PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_audit_permission));
                }


                break;
            case R.id.tvSave:
                saveMoneyBill(mainUrl, false);
                break;
            case R.id.tvSelectOrder:
                if (moneyBillInfo != null) {
                    Intent intent = new Intent(mActivity, SaleOrderListActivity.class);

                    // Query mode looks up orders for the bill's trader with Draft true, and create
                    // mode for the passed-in customer with Draft false. TYPE_QUERY2 sends neither
                    // extra. Department and bill id are sent in every case.
                    if (showType == TYPE_QUERY) {
                        intent.putExtra("CustomerId", moneyBillInfo.TraderId);
                        intent.putExtra("Draft", true);
                    } else if (showType == TYPE_CREATE) {
                        intent.putExtra("CustomerId", customerEntity.Id);
                        intent.putExtra("Draft", false);
                    }
                    intent.putExtra("DepartmentId",moneyBillInfo.DepartmentId);
                    intent.putExtra("BillId", moneyBillInfo.Id);
                    LogUtil.e("DepartmentId", moneyBillInfo.DepartmentId + "");
                    startActivityForResult(intent, REQUEST_SELECT_SALE_ORDER);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds the rows from moneyBillInfo.MoneyBillItemList, which setData shared through
        // DataSaver before this screen opened. created true re-sums the item amounts, and firstIn
        // false resets the discarded amount to 0.
        if (requestCode == REQUEST_SELECT_SALE_ORDER && resultCode == Activity.RESULT_OK) {
            createSelectSaleOrderItemView(false, true);
        } else if (requestCode == REQUEST_CONFIGURE_PRINT_SETTINGS && resultCode == Activity.RESULT_OK) {
            printerMap = PrintPageUtil.getPrinter(false);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared lists, so they no longer hold this bill's items or order selection.
        DataSaver.setCurrentMoneyBillItemList(null);
        DataSaver.setCurrentSelectSaleOrderList(null);

    }

    /**
     * Lets the user enter a discarded (tail) amount. The live preview shows 0 for text that
     * doesn't parse, and OK applies only a value above 0, so the tail can't be set back to 0 here.
     */
    private void tailClick() {
        if (moneyBillInfo != null) {
            final EditAlertDialog dialog = new EditAlertDialog(this);
            dialog.setTitle(getString(R.string.order_tail));
            dialog.setContent(getString(R.string.money_bill_activity_mol_amount) + NumberUtil.formatDouble2String(moneyBillInfo.DiscardedAmount));
            dialog.getEditText().setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
            dialog.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    double amountTail = 0;
                    try {
                        amountTail = Double.parseDouble(s.toString());
                    } catch (NumberFormatException ignored) {

                    }
                    dialog.setContent(getString(R.string.money_bill_activity_mol_amount) + NumberUtil.formatDouble2String(amountTail));
                }
            });
            dialog.setOkBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    double amountTail = 0;
                    try {
                        amountTail = Double.parseDouble(dialog.getEditText().getText().toString());
                    } catch (NumberFormatException ignored) {

                    }
                    if (amountTail > 0) {
                        setAmountTailedPrice(amountTail);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Stores the tail and spreads Amount plus tail over the items while keeping Amount: with
     * Amount 50 and tail 5, 55 is allotted to the items and Amount stays 50. firstIn true keeps
     * setActualPrice from clearing the new tail.
     */
    private void setAmountTailedPrice(double amountTail) {
        moneyBillInfo.DiscardedAmount = amountTail;
        calculateItem(moneyBillInfo.Amount + amountTail, false, true);
        String desc = getString(R.string.tail_amount) + NumberUtil.formatDouble2String(moneyBillInfo.DiscardedAmount) + getString(R.string.right_parenthesis);
        tvTail.setText(desc);
    }

    /**
     * Lets the user change the collected amount. A value above the current Amount needs
     * confirmation; after that, Amount is updated, it is spread again with the tail over the
     * items, and the bill is saved at once. A smaller value is spread again without saving, an
     * equal one changes nothing, and one not above 0 is refused with a toast.
     */
    private void actualAmountClick() {
        if (moneyBillInfo != null) {
            final EditAlertDialog dialog = new EditAlertDialog(this);
            dialog.setTitle(getString(R.string.paid_in_amount));
            dialog.setContent(getString(R.string.money_bill_activity_actual_amount) + NumberUtil.formatDouble2String(moneyBillInfo.Amount));
            dialog.getEditText().setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
            dialog.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String desc = getString(R.string.actual_amount) + s;
                    dialog.setContent(desc);
                }
            });
            dialog.setOkBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    double actualAmount = 0;
                    try {
                        actualAmount = Double.parseDouble(dialog.getEditText().getText().toString());
                    } catch (NumberFormatException ignored) {

                    }
                    if (actualAmount > 0) {

                        if (actualAmount > moneyBillInfo.Amount) {
                            final double tempActualAmount = actualAmount;
                            new AlertDialog.Builder(MoneyBillDetailActivity.this)
                                    .setTitle(getString(R.string.receive_dialog_title))
                                    .setMessage(getString(R.string.money_bill_activity_dialog_contnet))
                                    .setNegativeButton(getString(R.string.select_false), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).setPositiveButton(getString(R.string.select_true), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    moneyBillInfo.Amount = tempActualAmount;
                                    // save true makes calculateItem call saveMoneyBill after
                                    // redrawing; with firstIn false, setActualPrice then resets
                                    // DiscardedAmount to 0.
                                    calculateItem(tempActualAmount + moneyBillInfo.DiscardedAmount, true, false);

                                }
                            }).show()
                                    .setCancelable(false);
                        } else {
                            // Returning here skips the label update below, since nothing changed.
                            if (actualAmount == moneyBillInfo.Amount) {
                                return;
                            } else if (actualAmount < moneyBillInfo.Amount) {
                                moneyBillInfo.Amount = actualAmount;
                                calculateItem(moneyBillInfo.DiscardedAmount + actualAmount, false, false);
                            }
                        }

                        // In the larger-amount case the confirmation is still open at this point,
                        // so this shows the old Amount until the confirm handler redraws it.
                        tvActualPrice.setText(NumberUtil.formatDouble2String(moneyBillInfo.Amount));
                    } else {
                        ToastUtil.showToastShort(getString(R.string.money_bill_activity_dialog_toast));
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Allots actualAmount to the items in list order, each taking up to its unfinished amount, and
     * then redraws. With unfinished amounts 40 and 30 (sum 70), 55 gives the first item 40 and the
     * second the remaining 15. A total above the sum of unfinished amounts leaves item amounts
     * untouched. save triggers a plain save afterwards.
     */
    private void calculateItem(double actualAmount, boolean save, boolean firstIn) {
        double detailAmount = 0;
        for (MoneyBillItemEntity.ValueEntity item : moneyBillInfo.MoneyBillItemList) {
            detailAmount += item.ReferenceBillUnfinishedAmount;
        }

        if (actualAmount <= detailAmount) {
            // Zeroing every item first means items after the one that takes the remainder end up
            // at 0.
            for (MoneyBillItemEntity.ValueEntity item : moneyBillInfo.MoneyBillItemList) {
                item.Amount = 0;
            }

            for (MoneyBillItemEntity.ValueEntity item : moneyBillInfo.MoneyBillItemList) {
                if (actualAmount > 0) {
                    // An item that can hold all that is left takes it and ends the loop; otherwise
                    // it takes its full unfinished amount and the remainder shrinks.
                    if (item.ReferenceBillUnfinishedAmount >= actualAmount) {
                        item.Amount = actualAmount;
                        break;
                    } else {
                        item.Amount = item.ReferenceBillUnfinishedAmount;
                        actualAmount -= item.Amount;
                    }
                } else {
                    item.Amount = 0;
                }
            }
        }
        // created false keeps moneyBillInfo.Amount instead of re-summing the amounts just set on
        // the items.
        createSelectSaleOrderItemView(firstIn, false);
        if (save) {
            saveMoneyBill(mainUrl, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Once storage permission is granted, the print PrintPageUtil started carries on,
                // using the stored Bluetooth address.
                String bluetoothAddress = PreferencesUtil.getString("BluetoothAddress");

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PrintPageUtil.genPrintFileAndPrint(mActivity, bluetoothAddress);
                } else {
                    ToastUtil.showToastShort(getString(R.string.refuse_permission));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Field initializers run during construction, before onCreate, so this listener already exists
     * when initView gives it to the title bar.
     */
    private View.OnClickListener deleteOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delete needs permission and a confirmation that can't be dismissed by a tap outside
            // the dialog.
            if (DELETE_ORDER_PERMISSION) {
                new AlertDialog.Builder(mActivity)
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
                        deleteMoneyBillOrder(mainUrl);
                    }
                }).show()
                        .setCancelable(false);
            } else {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_delete_money_bill_permission));
            }
        }
    };

    /**
     * Becomes the right icon action once changeBtnType finds two or more printers; it shows
     * PrintPageUtil's popup anchored to the title bar.
     */
    private View.OnClickListener printOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moneyBillInfo != null) {
                PrintPageUtil.showPopupWindow(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, 2, moneyBillInfo,
                        mainUrl, titleView);
            }
        }
    };

    /**
     * Deletes the bill, sending its id and last modification time in Param with an empty body: Id
     * 12 and ModifiedTime 345 give [401,12,345]. On success the deleted marker shows, the form is
     * locked, save, audit and the right icon are hidden, and refresh is set so that leaving
     * returns RESULT_OK.
     */
    private void deleteMoneyBillOrder(String url) {
        if (moneyBillInfo != null) {
            RequestParams params = new RequestParams();
            params.put("Token", AppInfoUtil.getToken());
            params.put("DataTypeName", "MoneyBill");
            params.put("Body", "");
            params.put("Param", "[401," + moneyBillInfo.Id + "," + moneyBillInfo.ModifiedTime + "]");

            Requester.post(url + "/Delete", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {
                @Override
                public void onSuccess(CreateOrderEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        ToastUtil.showToastShort(getString(R.string.delete_success));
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
    }

    /**
     * Posts the bill to /Execute with Param [2]. A success with a Tag closes the screen with
     * RESULT_OK instead of redrawing it; a success without a Tag shows nothing and leaves the
     * screen as it is.
     */
    private void antiAuditAndNegativePosting(String url) {
        LogUtil.e("auditMoneyBill", "反审核收款单");
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "MoneyBill");
        params.put("Param", "[2]");
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(moneyBillInfo)));
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Execute",
                params, MoneyBillEntity.class,
                new RequestListener<MoneyBillEntity>() {

                    @Override
                    public void onSuccess(MoneyBillEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            if (entity.Tag != null) {
                                ToastUtil.showToastShort(getString(R.string.anti_audit_successful));
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        } else {
                            ToastUtil.showToastShort((entity.Information == null) ? getString(R.string.network_exception) : entity.Information.toString());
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
     * Fetches all departments, caches them for later taps and at once shows the department picker,
     * preselected at the bill's current department. A null Value shows nothing, and failure and
     * error each show their own toast.
     */
    private void getDepartmentList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "DepartmentList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList",
                params, DepartmentListEntity.class,
                new RequestListener<DepartmentListEntity>() {
                    // Wheel position held on the callback object; it starts at 0 and changes only
                    // through the wheel's selection callback.
                    int mPosition;

                    @Override
                    public void onSuccess(DepartmentListEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError && entity.Value != null) {

                            mDepartmentListEntityList = entity.Value;

                            WheelViewBottomDialog dialog = new WheelViewBottomDialog(MoneyBillDetailActivity.this);
                            List<String> wheelData = new ArrayList<>();

                            for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                                wheelData.add(item.Name);
                                // Reached only from the department tap, which has already checked
                                // moneyBillInfo for null.
                                if (item.Id == moneyBillInfo.DepartmentId) {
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
                                    moneyBillInfo.DepartmentId = mDepartmentListEntityList.get(mPosition).Id;
                                    moneyBillInfo.DepartmentName = mDepartmentListEntityList.get(mPosition).Name;
                                    ciDepartment.getEditText().setText(moneyBillInfo.DepartmentName);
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


}
