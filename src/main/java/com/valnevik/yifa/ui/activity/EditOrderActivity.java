/*
 * Loads one sales-out bill by id and, depending on the launch type, lets the user post it, reverse
 * it, or take payment against it. onCreate picks the server base URL, loads permission flags,
 * registers a local broadcast receiver and a result Handler. It then calls initView, which wires
 * the buttons and printing and starts getOrderData; that request's success fills the form and the
 * goods list. Taking payment runs receivables, createMoneyBill, PayDetailFragment,
 * createMoneyBillAndSave and saveMoneyBill, then either an immediate audit or a scan or POS
 * payment whose outcome arrives through ScanPayReceiver or onActivityResult and ends in
 * auditMoneyBill. orderInfo, moneyBillInfo, payActualAmount and currentPatternOfPayment are shared
 * by these asynchronous callbacks.
 */
package com.valnevik.yifa.ui.activity;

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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.ums.AppHelper;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AccSubjectListEntity;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillItemEntity;
import com.valnevik.yifa.net.custom.entity.PosPayResultEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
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
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.ChosenSaleGoodsItem;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.PayDetailFragment;
import com.valnevik.yifa.view.TitleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for a single sales-out bill. It implements both PayDetailFragment listener interfaces, so
 * the payment dialog can hand the chosen payment pattern and the transaction amount back into this
 * activity's fields.
 */
public class EditOrderActivity extends BaseActivity implements PayDetailFragment.SelectedPatternOfPaymentListener, PayDetailFragment.GetActualAmountListener {

    /**
     * Request code passed to PrintPageUtil when printing; onRequestPermissionsResult only reacts
     * to results carrying this code.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    TitleView title;
    TextView tvTotalPrice;
    TextView tvTotalGoods;
    TextView tvSave;
    CustomEditItem ciName;
    RecyclerView lvContent;
    CustomEditItem ciContact;
    CustomEditItem ciPhone;
    CustomEditItem ciDebt;
    LinearLayout llAddGoodsContainer;
    CustomEditItem ciDate;
    CustomEditItem ciAddress;
    CustomEditItem ciAgent;
    CustomEditItem ciRemark;
    CustomEditItem ciReceiveMethod;
    TextView tvAntiAudit;
    /**
     * Launch mode read from the "type" extra, default 1. initView gives special button setups to
     * 2, 4, 68 and 132; any other value leaves both buttons as the layout defines them.
     */
    private int type;
    /**
     * Id from the "orderId" extra, default 0. Only the first fetch uses it; getOrderDataAgain uses
     * orderInfo.Id instead.
     */
    private int orderId;

    private List<AccSubjectListEntity.ValueEntity> mAccSubjectListEntityList;

    /**
     * Bill returned by getOrderData and later replaced by getOrderDataAgain. It stays null until
     * the first fetch returns, and the button actions check for null before they use it.
     */
    private CreateOrderEntity.ValueEntity orderInfo;

    /**
     * Collection bill created by createMoneyBill and replaced by the server copy after save and
     * audit. While it is null, createMoneyBillAndSave, saveMoneyBill and ScanPayReceiver send
     * nothing.
     */
    private MoneyBillEntity.ValueEntity moneyBillInfo;

    /**
     * The one line item of the collection bill. createMoneyBillAndSave builds it anew on each
     * call.
     */
    private MoneyBillItemEntity.ValueEntity moneyBillItemInfo;

    /**
     * receivables creates a new instance each time it runs; the Handler and the payment result
     * paths always call the latest one.
     */
    private PayDetailFragment payDetailFragment;

    /**
     * Payment pattern string. receivables seeds it from the saved preference, and
     * onSelectedPatternOfPaymentComplete overwrites it. It drives the account check, the routing
     * in the confirm listener and the routing after a save.
     */
    private String currentPatternOfPayment;

    /**
     * Amount typed in the payment dialog, parsed when the user confirms. It is checked against the
     * outstanding balance and is the amount sent to the POS terminal.
     */
    private double paidInAmount;
    /**
     * Set only by onGetGetActualAmountComplete and 0 until the fragment reports a value. It
     * becomes the collection bill amount and is compared with the order totals after an audit.
     */
    private double payActualAmount;

    //返回时是否需要通知上一页刷新
    private boolean refresh;

    /**
     * Permission flags filled by initPermission. The click listeners read them at tap time, not
     * when the listeners are created.
     */
    private boolean ANTI_AUDIT_PERMISSION;
    private boolean ACCOUNTING_PERMISSION;
    private boolean NEGATIVE_POSTING_PERMISSION;
    private boolean MONEYBILL_PERMISSION;
    private boolean MONEYBILL_ADD_PERMISSION;

    /**
     * Name of the only configured printer. It is used only when printerMap has fewer than two
     * entries.
     */
    private String singlePrinter;
    private Map<String, Boolean> printerMap;
    /**
     * Copy of DataSaver's PC-print flag, refreshed on each tap of the print text.
     */
    private boolean isPcPrintSuccess;
    /**
     * Base URL chosen once in onCreate; each request method in this class receives it or reads it
     * directly.
     */
    private String mainUrl;

    private LocalBroadcastManager mLocalBroadcastManager;
    private ScanPayReceiver mScanPayReceiver;

    /**
     * Delivers payment outcomes to payDetailFragment on the main thread: what 0 calls
     * payResultSuccess and any other value calls payResultFailure. auditMoneyBill also uses it to
     * schedule retries.
     */
    private Handler mHandler;

    /**
     * Set when the fetched status is 132 or when an audit covers the outstanding amount. While it
     * is true, receivables returns without opening the payment dialog.
     */
    private boolean isClosedAccount=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order);
        // Stores true under "is_closedAccount" on every launch, whatever this bill's status is.
        PreferencesUtil.putBoolean("is_closedAccount",true);

        // When getCurrentAccount() is true, every request goes to EXPERIENCE_URL; otherwise every
        // request goes to BASE_URL.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        // Permissions load before initView wires the buttons that read them. The receiver
        // registered next is removed again in onDestroy.
        initPermission();
        registerScanPayReceiver();
        //根据收款结果更新支付界面：0为成功，其他为失败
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

        initView();
    }

    /**
     * Fills the five flags read by the button listeners in initView.
     */
    private void initPermission() {
        //非演示账户且非管理员时读取保存的权限，否则全部允许
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
            ANTI_AUDIT_PERMISSION = PreferencesUtil.getBoolean("anti_audit_permission");
            ACCOUNTING_PERMISSION = PreferencesUtil.getBoolean("accounting_permission");
            NEGATIVE_POSTING_PERMISSION = PreferencesUtil.getBoolean("negative_posting_permission");
            MONEYBILL_PERMISSION = PreferencesUtil.getBoolean("moneybill_permission");
            MONEYBILL_ADD_PERMISSION = PreferencesUtil.getBoolean("moneybill_add_permission");
        } else {
            ANTI_AUDIT_PERMISSION = true;
            ACCOUNTING_PERMISSION = true;
            NEGATIVE_POSTING_PERMISSION = true;
            MONEYBILL_PERMISSION = true;
            MONEYBILL_ADD_PERMISSION = true;
        }
    }

    /**
     * Registers on the app-local broadcast manager, so only in-process broadcasts with this action
     * reach ScanPayReceiver. onDestroy unregisters it with the same manager instance.
     */
    private void registerScanPayReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mScanPayReceiver = new ScanPayReceiver();
        IntentFilter filter = new IntentFilter("com.valnevik.yifa.BROADCAST_ACTION_SCANPAYSUCCESS");
        mLocalBroadcastManager.registerReceiver(mScanPayReceiver, filter);
    }

    private void initView() {
        // The printer map is read first because the title-bar print wiring below depends on it; a
        // null map leaves printing unwired.
        printerMap = PrintPageUtil.getPrinter(true);
        title = (TitleView) findViewById(R.id.title);
        tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);
        tvTotalGoods = (TextView) findViewById(R.id.tv_totalGoods);
        tvSave = (TextView) findViewById(R.id.tvSave);
        ciName = (CustomEditItem) findViewById(R.id.ciName);
        lvContent = (RecyclerView) findViewById(R.id.lvContent);
        ciContact = (CustomEditItem) findViewById(R.id.ciContact);
        ciPhone = (CustomEditItem) findViewById(R.id.ciPhone);
        ciDebt = (CustomEditItem) findViewById(R.id.ciDebt);
        llAddGoodsContainer = (LinearLayout) findViewById(R.id.llAddGoodsContainer);
        ciDate = (CustomEditItem) findViewById(R.id.ciDate);
        ciAddress = (CustomEditItem) findViewById(R.id.ciAddress);
        ciAgent = (CustomEditItem) findViewById(R.id.ciAgent);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        ciReceiveMethod = (CustomEditItem) findViewById(R.id.ciReceiveMethod);
        tvAntiAudit = (TextView) findViewById(R.id.tvAntiAudit);
        //默认pc未打印
        DataSaver.setCurrentPcPrintIsSuccess(false);

        // Order id and mode come from the launching Intent. A missing "type" extra gives 1, which
        // matches none of the handled modes.
        orderId = getIntent().getIntExtra("orderId", 0);
        boolean hideButton = getIntent().getBooleanExtra("hideButton", false);
        type = getIntent().getIntExtra("type", 1);

        // hideButton wins over type: both action buttons are hidden and no click listeners are
        // attached.
        if (hideButton) {
            tvSave.setVisibility(View.GONE);
            tvAntiAudit.setVisibility(View.GONE);
        } else {
            // Mode 2: the main button posts the bill through onSaveClick, and the second button
            // reverses it through antiAuditAndNegativePosting with true.
            if (type == 2) {
                tvSave.setText(getString(R.string.account));
                tvSave.setBackgroundColor(Color.parseColor("#1C7FFB"));
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without the permission the request is not sent and a dialog explains
                        // why.
                        if (ACCOUNTING_PERMISSION) {
                            onSaveClick(mainUrl);
                        } else {
                            PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_accounting_permission));
                        }
                    }
                });
                tvAntiAudit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ANTI_AUDIT_PERMISSION) {
                            antiAuditAndNegativePosting(mainUrl, true);
                        } else {
                            PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_anti_audit_permission));
                        }
                    }
                });
            } else if (type == 4) {
                // Mode 4: the main button opens collection, and the second button is relabelled
                // and calls antiAuditAndNegativePosting with false, which sends Param "[4]".
                tvSave.setText(getString(R.string.Receivables));
                tvSave.setBackgroundColor(Color.parseColor("#27AF1B"));
                tvAntiAudit.setText(getString(R.string.negative_posting));
                tvAntiAudit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NEGATIVE_POSTING_PERMISSION) {
                            antiAuditAndNegativePosting(mainUrl, false);
                        } else {
                            PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_negative_posting_permission));
                        }
                    }
                });
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collection needs both money-bill flags.
                        if (MONEYBILL_PERMISSION && MONEYBILL_ADD_PERMISSION) {
                            //判断销售单总金额，如果不大于0，则提示确认付款
                            if (orderInfo != null && orderInfo.Amount <= 0) {
                                // For a bill whose Amount is 0 or negative, a non-cancelable
                                // confirmation dialog appears first; only its positive button
                                // continues to receivables. If orderInfo is still null, the dialog
                                // is skipped and receivables itself does nothing.
                                new AlertDialog.Builder(EditOrderActivity.this)
                                        .setTitle(getString(R.string.receive_dialog_title))
                                        .setMessage(getString(R.string.receive_dialog_content))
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
                });
            } else if (type == 68) {
                // Mode 68 uses the same collection flow as mode 4 but hides the second button.
                tvSave.setText(getString(R.string.Receivables));
                tvSave.setBackgroundColor(Color.parseColor("#27AF1B"));
                tvAntiAudit.setVisibility(View.GONE);
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MONEYBILL_PERMISSION && MONEYBILL_ADD_PERMISSION) {
                            //判断销售单总金额，如果不大于0，则提示确认付款
                            if (orderInfo != null && orderInfo.Amount <= 0) {
                                new AlertDialog.Builder(EditOrderActivity.this)
                                        .setTitle(getString(R.string.receive_dialog_title))
                                        .setMessage(getString(R.string.receive_dialog_content))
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
                });
            } else if (type == 132) {
                // Mode 132 shows a disabled "settled" button, which is the same look
                // auditMoneyBill applies once a payment closes the bill.
                tvSave.setText(getString(R.string.already_settled));
                tvSave.setBackgroundColor(Color.parseColor("#f13626"));
                tvSave.setEnabled(false);
                tvAntiAudit.setVisibility(View.GONE);
            }
        }

        // Back icon: refresh is set after a successful post or a settling audit, so the caller
        // receives RESULT_OK and can reload.
        title.setLeftIconClickListener(v -> {
            if (refresh) {
                setResult(RESULT_OK);
            }
            finish();
        });


        if (printerMap != null) {
            // With zero or one printer, the loop leaves singlePrinter as the only key, or null for
            // an empty map. The right icon is hidden and the right text prints directly.
            if (printerMap.size() < 2) {
                for (String printer : printerMap.keySet()) {
                    singlePrinter = printer;
                }
                title.setRightIconClickListener(null);
                title.setRightImageVisibility(View.GONE);
                title.setRightTextClickListener(v -> {
                    if (orderInfo != null) {
                        //pc打印成功后不再重复打印
                        isPcPrintSuccess = DataSaver.getCurrentPcPrintIsSuccess();
                        // Once DataSaver reports a successful PC print, a tap disables and greys
                        // the print text instead of printing again.
                        if (!isPcPrintSuccess) {
                            PrintPageUtil.singlePrinter(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, 1, orderInfo, mainUrl, singlePrinter);
                        } else {
                            title.setTvRightEnabled(false);
                            title.setTvRightTextColor(R.color.text_desc);
                        }
                    } else {
                        ToastUtil.showToastShort(getString(R.string.toast_nothing_sale_order));
                    }
                });
            } else {
                // With two or more printers, the text is hidden and the icon opens a printer
                // chooser anchored to the title bar.
                title.setRightTextVisibility(View.GONE);
                title.setRightIconClickListener(v -> {
                    PrintPageUtil.showPopupWindow(mActivity, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, 1, orderInfo, mainUrl, title);
                });
            }
        }

        // The fetch is asynchronous, so orderInfo stays null until its success callback runs.
        getOrderData(mainUrl);
        // Payment accounts are cached in DataSaver and requested only when the cache is null or
        // empty.
        mAccSubjectListEntityList = DataSaver.getAccSubjectListData();
        if (mAccSubjectListEntityList == null || mAccSubjectListEntityList.size() == 0) {
            getAccSubjectList(mainUrl);
        }
    }

    /**
     * 尝试进行收款操作
     */
    private void receivables() {
        // Does nothing until the bill has been fetched.
        if (orderInfo != null) {
            LogUtil.e("收款 isClosedAccount",isClosedAccount+"");
            // A settled bill only logs; no dialog opens.
            if(!isClosedAccount){
                //从sp中获取上次保存的付款方式，付款账户
                String payment = PreferencesUtil.getString("mode_payment");
                String accSubjectCode = PreferencesUtil.getString("acc_subject");
                // Seeds the pattern with the last confirmed choice, so the user can confirm
                // without choosing again.
                currentPatternOfPayment = payment;

                String orderAmount = String.valueOf(orderInfo.Amount);
                // Default amount is the outstanding balance. For example, Amount 100 and
                // FinishedAmount 30 give "70.0"; a value the fragment reported earlier through
                // payActualAmount replaces it.
                String actualPayAmount = String.valueOf(orderInfo.Amount - orderInfo.FinishedAmount);
                if (payActualAmount != 0) actualPayAmount = String.valueOf(payActualAmount);
                String orderFinishedAmount = String.valueOf(orderInfo.FinishedAmount);
                // Passes the account list as it stands now, which is still null if
                // getAccSubjectList has not returned.
                payDetailFragment = PayDetailFragment.newInstance(orderInfo.TraderName, payment, accSubjectCode, orderAmount, actualPayAmount, orderFinishedAmount, mAccSubjectListEntityList);
                // Requests a fresh empty collection bill before the dialog appears. The response
                // sets moneyBillInfo later, and the confirm path sends nothing while it is still
                // null.
                createMoneyBill(mainUrl);

                payDetailFragment.setConfirmPayClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccSubjectListEntity.ValueEntity currentAccSubject = payDetailFragment.getCurrentSelectedAccSubject();
                        // A missing pattern or account sends the user back to the fragment's
                        // selection prompt.
                        if (currentPatternOfPayment == null || currentAccSubject == null) {
                            payDetailFragment.selectPayment();
                        } else {
                            boolean flag = true;
                            //确认选择的支付方式与付款账户是否匹配
                            switch (currentPatternOfPayment) {
                                // Cash requires an account code that does not contain "1007",
                                // while "POS刷卡支付" and "扫码支付" require the code to equal "1007". Any
                                // other pattern leaves flag true.
                                case "现金":
                                    flag = !currentAccSubject.Code.contains("1007");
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
                                // The pattern and account are saved for next time only after they
                                // pass the match check.
                                PreferencesUtil.putString("mode_payment",currentPatternOfPayment );
                                PreferencesUtil.putString("acc_subject",currentAccSubject.Code );
                                String temp = payDetailFragment.getEtPayAmount();
                                // An empty amount field shows a prompt and stops here.
                                if ("".endsWith(temp)) {
                                    ToastUtil.showToastShort(getString(R.string.please_input_amount));
                                } else {
                                    // Text that does not parse counts as 0, so it fails the
                                    // minimum check below.
                                    try {
                                        paidInAmount = Double.valueOf(temp);
                                    } catch (NumberFormatException e) {
                                        paidInAmount = 0;
                                    }
                                    // Valid range is 0.01 up to Amount minus FinishedAmount. With
                                    // 100 and 30, an input of 70 passes and 70.01 is rejected.
                                    if (paidInAmount < 0.01) {
                                        ToastUtil.showToastShort(getString(R.string.pain_in_amount_too_small));
                                    } else if (paidInAmount > (orderInfo.Amount - orderInfo.FinishedAmount)) {
                                        ToastUtil.showToastShort(getString(R.string.pain_in_amount_too_big));
                                    } else {
                                        // Maps the pattern to a route. A pattern outside the three
                                        // cases leaves -1 and nothing is sent.
                                        int i = -1;
                                        switch (currentPatternOfPayment) {
                                            case "现金":
                                                i = 2;
                                                break;
                                            case "扫码支付":
                                                i = 0;
                                                break;
                                            case "POS刷卡支付":
                                                i = 1;
                                                break;
                                        }
                                        switch (i) {
                                            case 0:
                                                // Scan and POS save without auditing. saveMoneyBill
                                                // then starts the merchant check or posPay, and the
                                                // audit follows once the payment result comes back.
                                                createMoneyBillAndSave(currentAccSubject, false);
                                                break;
                                            case 1:
                                                createMoneyBillAndSave(currentAccSubject, false);
                                                break;
                                            case 2:
                                                // Cash is confirmed in the dialog right away, and
                                                // the bill is saved with isAudit true, so
                                                // auditMoneyBill reports the outcome through
                                                // mHandler.
                                                payDetailFragment.confirmPay();
                                                createMoneyBillAndSave(currentAccSubject, true);
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                // The dialog is shown only after its confirm listener is attached.
                payDetailFragment.show(getSupportFragmentManager(), "payDetailFragment");
            }
        }
    }

    /**
     * 创建收款单并进行保存
     *
     * @param isAudit 是否需要直接审核
     */

    public void createMoneyBillAndSave(AccSubjectListEntity.ValueEntity accSubjectEntity, boolean isAudit) {
        // Sends nothing when createMoneyBill has not yet returned a bill.
        if (moneyBillInfo != null) {
            // Millisecond clock divided by 1000 gives whole seconds; for example 12 345 ms becomes
            // 12. DeliveryDate uses the same seconds unit, which is why getOrderData multiplies it
            // by 1000.
            moneyBillInfo.BillDate = System.currentTimeMillis() / 1000;
            moneyBillInfo.CreatedTime = moneyBillInfo.BillDate;
            moneyBillInfo.TraderId = orderInfo.TraderId;
            // The bill amount is payActualAmount as reported by the fragment, not the validated
            // paidInAmount.
            moneyBillInfo.Amount = payActualAmount;
            moneyBillInfo.DepartmentId = orderInfo.DepartmentId;
            moneyBillInfo.EmployeeId = orderInfo.EmployeeId;
            moneyBillInfo.TraderName = orderInfo.TraderName;
            moneyBillInfo.DepartmentName = orderInfo.DepartmentName;
            moneyBillInfo.EmployeeName = orderInfo.EmployeeName;
            moneyBillInfo.AccSubjectId = accSubjectEntity.Id;
            moneyBillInfo.AccSubjectName = accSubjectEntity.Name;
            // Remark falls back to a fixed string only when the account has no name.
            moneyBillInfo.Remark = moneyBillInfo.AccSubjectName == null ? getString(R.string.money_bill_remark) : moneyBillInfo.AccSubjectName;

            moneyBillItemInfo = new MoneyBillItemEntity.ValueEntity();
            moneyBillItemInfo.Amount = payActualAmount;
            // Links the line item to this collection bill and to the sales bill being paid,
            // including that bill's type and total.
            moneyBillItemInfo.BillId = moneyBillInfo.Id;
            moneyBillItemInfo.ReferenceBillId = orderInfo.Id;
            moneyBillItemInfo.ReferenceBillTypeId = orderInfo.BillTypeId;
            moneyBillItemInfo.ReferenceBillAmount = orderInfo.Amount;
            moneyBillItemInfo.Remark = currentPatternOfPayment;

            // Clearing the list keeps exactly one item on the bill even when this runs again after
            // a failed attempt.
            if (moneyBillInfo.MoneyBillItemList == null) {
                moneyBillInfo.MoneyBillItemList = new ArrayList<>();
            } else {
                moneyBillInfo.MoneyBillItemList.clear();
            }
            moneyBillInfo.MoneyBillItemList.add(moneyBillItemInfo);

            saveMoneyBill(mainUrl, moneyBillInfo, isAudit);
        }
    }

    /**
     * 使用POS机刷卡付款
     */
    private void posPay() {
        // confirmPay runs before the terminal call, which is why any failure below must reset the
        // fragment.
        try {
            payDetailFragment.confirmPay();
            // Amount is scaled by 100 and rounded to a whole number; 12.34 becomes 1234.0, which
            // appears in the JSON as "1234.0".
            double tempAmount = Math.rint(paidInAmount * 100);
            // The key is unquoted; org.json's lenient parser still accepts it.
            String jsonString = "{amt:" + tempAmount + "}";
            JSONObject jsonObject = new JSONObject(jsonString);
            AppHelper.callTrans(this, "银行卡收款", "消费", jsonObject);
        } catch (Exception e) {
            ToastUtil.showToastShort(getString(R.string.pos_pay_toast));
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            payDetailFragment.payResultFailure();
                        }
                    },1000);
        }
    }

    /**
     * 网络请求：销售单记账
     */
    private void onSaveClick(String url) {
        // Posts the whole order, serialized and gzipped, with Param "[3]".
        if (orderInfo != null) {
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "SalesOutBill");
            params.put("Param", "[3]");
            params.put("Body", ZipUtil.gzip(JsonUtils.serialize(orderInfo)));
            params.put("Token", AppInfoUtil.getToken());

            Requester.post(url + "/Execute", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {

                @Override
                public void onSuccess(CreateOrderEntity entity) {
                    super.onSuccess(entity);
                    // A success that has a Value sets refresh, returns RESULT_OK and closes the
                    // screen. A success with no error and no Value does nothing, and an error
                    // shows the server's Information or a generic message.
                    if (!entity.HasError) {
                        if (entity.Value != null) {
                            ToastUtil.showToastShort(getString(R.string.account_success));
                            refresh = true;
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                    }
                }
            });

        } else {
            ToastUtil.showToastShort(getString(R.string.nothing_order_information));
        }
    }

    /**
     * 网络请求：获取销售单数据
     */
    private void getOrderData(String url) {

        // The body is a filter string built from the id; for example, orderId 57 gives "Id=57".
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesOutBill");
        params.put("Body", "Id=" + orderId);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Fetch", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {
            // The loading dialog belongs to this listener: onStart shows it, and each of
            // onSuccess, onError and onFinish dismisses it, so it closes on every outcome.
            LoadingDialog mLoadingDialog = new LoadingDialog(EditOrderActivity.this, getString(R.string.get_sales_out_bill));

            @Override
            public void onStart() {
                super.onStart();
                if (mLoadingDialog != null) {
                    mLoadingDialog.show();
                }
            }

            @Override
            public void onSuccess(CreateOrderEntity entity) {
                super.onSuccess(entity);
                orderInfo = entity.Value;
                LogUtil.e("getOrderData", "Success");
                LogUtil.e("getOrderData HasError", String.valueOf(entity.HasError));
                if (!entity.HasError) {
                    // DeliveryDate is in seconds and is converted to milliseconds for formatting;
                    // 86400 becomes 86 400 000.
                    ciDate.getEditText().setText(DateUtil.getFormatDate((long) orderInfo.DeliveryDate * 1000));
                    ciName.getEditText().setText(orderInfo.TraderName);
                    ciContact.getEditText().setText(orderInfo.TraderContactName);
                    ciPhone.getEditText().setText(orderInfo.TraderPhone);
                    ciAddress.getEditText().setText(orderInfo.DeliveryAddress);
                    // The discount suffix is added only when DiscountAmount is at least 0.01.
                    tvTotalPrice.setText("￥" + NumberUtil.formatDouble2String(orderInfo.Amount) + (orderInfo.DiscountAmount >= 0.01 ? getString(R.string.tail_title) + orderInfo.DiscountAmount + getString(R.string.right_parenthesis) : ""));
                    // Shows the number of lines and the summed quantity. Two lines with quantities
                    // 2 and 3.5 give 2 lines and a total of 5.5 before formatting.
                    tvTotalGoods.setText("共" + orderInfo.SalesOutBillItemList.size() + "款，总数" + getGoodsTotalCount());
                    ciAgent.getEditText().setText(orderInfo.EmployeeName);
                    ciReceiveMethod.getEditText().setText(orderInfo.ReceiveMethod);
                    ciRemark.getEditText().setText(orderInfo.Remark);

                    if(orderInfo!=null&&orderInfo!=null) {
                        // Status 132 marks the bill closed, which turns receivables into a no-op
                        // for this screen.
                        if (orderInfo.Status == 132) {
                            isClosedAccount = true;
                        }
                    }

                    // The goods list is built only after the bill's fields are in place.
                    createItemView();
                } else {
                    LogUtil.e(EditOrderActivity.class.getName(), "getOrderData() 请求失败");
                    ToastUtil.showToastShort(getString(R.string.network_exception));
                }
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    //统计订单中的商品数量
    private String getGoodsTotalCount() {
        // Sums Quantity over all lines. If the loop throws partway through, the partial sum is
        // still formatted and returned.
        double count = 0;
        try {
            for (int i = 0; i < orderInfo.SalesOutBillItemList.size(); i++) {
                SaleGoodsItem.ValueEntity item = orderInfo.SalesOutBillItemList.get(i);
                count = count + item.Quantity;
            }
        } catch (Exception e) {
            LogUtil.e("计算货品总数", "ConcurrentModificationException");
        }
        return NumberUtil.formatDouble2String(count);
    }

    //重新请求一次订单数据
    private void getOrderDataAgain(String url) {
        // Refetches by the loaded bill's Id and replaces only orderInfo, without redrawing the
        // form. This keeps FinishedAmount and UnFinishedAmount current for the next payment and
        // settlement check.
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
                    LogUtil.e(EditOrderActivity.class.getName(), "getOrderData() 请求失败");
                    LogUtil.e("getOrderDataAgain", getString(R.string.network_exception));
                }
            }
        });
    }

    //改方法已弃置，订单中的货品采用RecyclerView展示
    @Deprecated
    private void createGoodsItemView() {

        // Builds one row per line with a positive Quantity into the container, clearing previous
        // rows first.
        llAddGoodsContainer.removeAllViews();
        for (SaleGoodsItem.ValueEntity item : orderInfo.SalesOutBillItemList) {
            if (item.Quantity > 0) {
                ChosenSaleGoodsItem itemView = new ChosenSaleGoodsItem(this);
                itemView.setPrice(NumberUtil.formatDouble2String(item.ActualPrice));
                // The sales-type label is looked up by the index DataSaver derives from the line's
                // SalesType.
                itemView.setSalesType(DataSaver.getSaleTypeList().typeNames.get(DataSaver.determineSalesTypeIndex(item.SalesType)));
                for (ProductUnitEntity.ValueEntity unitItem : item.ProductUnitList) {
                    // Unit text is set only when a unit's Id matches the line's UnitId, giving for
                    // example "3" followed by the unit name.
                    if (unitItem.Id == item.UnitId)
                        itemView.setUnit(NumberUtil.formatDouble2String(item.Quantity) + unitItem.Name);
                }
                itemView.setSpec(item.PackSpec);
                itemView.setTotalPrice(NumberUtil.formatDouble2String(item.TotalPrice));
                itemView.setDiscount(getString(R.string.discount_title) + NumberUtil.formatDiscount(item.Discount) + getString(R.string.discount));
                itemView.setName(item.ProductName);
                // Property rows are hidden when both property ids are 0. Otherwise each name is
                // found by matching its id in the corresponding list.
                if (item.ProperyId1 == 0 && item.ProperyId2 == 0)
                    itemView.setProperyLayoutGone();
                else {
                    if (!item.ProperyList1.isEmpty())
                        for (SaleGoodsItem.ValueEntity.ProperyListEntity Propery1 : item.ProperyList1) {
                            if (Propery1.Id == item.ProperyId1)
                                itemView.setPropery1(Propery1.Name);
                        }
                    if (!item.ProperyList2.isEmpty())
                        for (SaleGoodsItem.ValueEntity.ProperyListEntity Propery2 : item.ProperyList2) {
                            if (Propery2.Id == item.ProperyId2)
                                itemView.setPropery2(Propery2.Name);
                        }
                }
                llAddGoodsContainer.addView(itemView);
            }
        }
    }

    /**
     * 利用RecyclerView创建货品的信息
     */
    private void createItemView() {
        // The list is built from orderInfo's lines after each successful fetch.
        lvContent.setLayoutManager(new LinearLayoutManager(this));
        lvContent.addItemDecoration(new CustomDecoration(this, LinearLayoutManager.VERTICAL, R.drawable.divider_love, 0));
        SaleGoodsItemRecycleViewAdapter saleGoodsItemRecycleViewAdapter = new SaleGoodsItemRecycleViewAdapter(this);
        saleGoodsItemRecycleViewAdapter.setItems(orderInfo.SalesOutBillItemList);
        lvContent.setAdapter(saleGoodsItemRecycleViewAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's print request code is handled. When the permission is granted,
        // printing goes to the Bluetooth address saved in preferences.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            String bluetoothAddress = PreferencesUtil.getString("BluetoothAddress");
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PrintPageUtil.genPrintFileAndPrint(mActivity, bluetoothAddress);
            } else {
                ToastUtil.showToastShort(getString(R.string.refuse_permission));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored entirely, and the payment dialog is not
        // notified.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    //收银后处理成功失败之后对应的操作
                    if (data != null) {
                        try {
                            // The transaction result is read from the "transData" entry of
                            // AppHelper's filtered map and parsed as JSON.
                            String transDataString = (String) AppHelper.filterTransResult(data).get("transData"); // 交易结果
                            PosPayResultEntity entity = JsonUtils.deserialize(transDataString, PosPayResultEntity.class);
                            // Code "00" marks success. The fragment is told first, then the bill
                            // is audited with isNormalPost false, so network failures are retried
                            // every 3 seconds.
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
                    if (data != null) {
                        // A scanned barcode is handed to the fragment to place the payment order;
                        // a missing barcode shows a failure toast.
                        String barcode = data.getStringExtra("barcode");
                        if (barcode != null) {
                            payDetailFragment.startCloudPayPlaceOrderRequest(barcode);
                        } else {
                            ToastUtil.showToastShort(R.string.refund_scan_failed);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 获取用户选择的支付方式的回调接口的实现方法
     */
    @Override
    public void onSelectedPatternOfPaymentComplete(String patternOfPayment) {
        // Called by PayDetailFragment when the user picks a pattern. The confirm listener and
        // saveMoneyBill read the value later.
        currentPatternOfPayment = patternOfPayment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerScanPayReceiver, so a scan result arriving after the screen closes
        // does not start an audit.
        mLocalBroadcastManager.unregisterReceiver(mScanPayReceiver);
    }

    /**
     * 创建收款单
     */
    private void createMoneyBill(String url) {
        // Sends no Body, only Param "[401]". The returned Value becomes moneyBillInfo, which
        // createMoneyBillAndSave fills in later.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "MoneyBill");
        params.put("Param", "[401]");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Create", params, MoneyBillEntity.class, new RequestListener<MoneyBillEntity>() {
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
            public void onStart() {
                super.onStart();
                // The main button stays disabled while the request runs and is re-enabled in
                // onFinish.
                tvSave.setEnabled(false);
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                tvSave.setEnabled(true);
            }
        });
    }

    /**
     * 保存收款单
     */
    private void saveMoneyBill(String url, MoneyBillEntity.ValueEntity moneyBill, boolean isAudit) {
        // The guard is on the field, but the body is built from the moneyBill argument; the only
        // caller passes the field itself.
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
                    // A save counts as successful only when there is no error and Tag is present.
                    // Tag replaces the local bill, so a later audit sends the saved copy.
                    if (!entity.HasError && entity.Tag != null) {
                        moneyBillInfo = entity.Tag;
                        LogUtil.e("saveMoneyBill", getString(R.string.save_success));
                        //保存收款单之后，直接审核或者去执行扫码支付/POS刷卡
                        if (isAudit) {
                            auditMoneyBill(mainUrl, moneyBillInfo, true);
                        } else {
                            // The pattern decides the next step after saving: "扫码支付" starts the
                            // merchant check and "POS刷卡支付" starts posPay. Any other pattern stops
                            // here.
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
                        ToastUtil.showToastShort(entity.Information == null ? getString(R.string.create_money_bill_fialure) : entity.Information.toString());
                        // Message 1 makes mHandler call payResultFailure on the fragment.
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
                    tvSave.setEnabled(false);
                }

                @Override
                public void onFinish(boolean success) {
                    super.onFinish(success);
                    tvSave.setEnabled(true);
                }
            });
        }
    }

    /**
     * 审批收款单
     *
     * @param url          服务器地址
     * @param moneyBill    待审批的收款单
     * @param isNormalPost 是否由本方法通知支付界面结果，为false时网络失败会隔3秒重试，直到界面关闭
     */
    private void auditMoneyBill(String url, MoneyBillEntity.ValueEntity moneyBill, boolean isNormalPost) {
        // Sends the bill with Param "[1]". Success requires both no error and a Tag, which becomes
        // the new moneyBillInfo.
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
                        // Only the cash path (isNormalPost true) reports success through mHandler;
                        // the scan and POS paths have already told the fragment.
                        if (isNormalPost) {
                            mHandler.sendEmptyMessage(0);
                        }
                        LogUtil.e("审批收款单 payActualAmount", payActualAmount + "");
                        LogUtil.e("审批收款单 orderInfo.UnFinishedAmount", orderInfo.UnFinishedAmount + "");
                        // Settlement check against the order as last fetched. With
                        // UnFinishedAmount 0, the payment must equal Amount; otherwise it must
                        // equal UnFinishedAmount. For example, with Amount 100 and
                        // UnFinishedAmount 40, a payment of 40 closes the bill and 30 leaves it
                        // open. The comparison uses exact double equality.
                        if (orderInfo.UnFinishedAmount == 0) {
                            if (payActualAmount == orderInfo.Amount) {
                                isClosedAccount = true;
                                tvSave.setText(getString(R.string.already_settled));
                                tvSave.setBackgroundColor(Color.parseColor("#f13626"));
                                tvSave.setEnabled(false);
                                tvAntiAudit.setVisibility(View.GONE);
                                refresh = true;
                            }
                        } else {
                            if (payActualAmount == orderInfo.UnFinishedAmount) {
                                isClosedAccount = true;
                                tvSave.setText(getString(R.string.already_settled));
                                refresh = true;
                                tvSave.setBackgroundColor(Color.parseColor("#f13626"));
                                tvSave.setEnabled(false);
                                tvAntiAudit.setVisibility(View.GONE);
                            }
                        }
                        LogUtil.e("saveMoneyBill", getString(R.string.audit_success));
                        // Refetches the order so the next collection sees the updated amounts.
                        getOrderDataAgain(mainUrl);
                    } else {
                        LogUtil.e("saveMoneyBill", getString(R.string.audit_failure));
                        if (isNormalPost) {
                            mHandler.sendEmptyMessage(1);
                        }
                    }
                } else {
                    ToastUtil.showToastShort(entity.Information == null ? getString(R.string.money_bill_audit_failure) : entity.Information.toString());
                    if (isNormalPost) {
                        mHandler.sendEmptyMessage(1);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                if (isNormalPost) {
                    ToastUtil.showToastShort(getString(R.string.money_bill_audit_failure));
                    mHandler.sendEmptyMessage(1);
                } else {
                    // Only the non-normal path retries, and only on onFailure: the same audit is
                    // resent every 3000 ms until the activity is destroyed. onError does not
                    // retry.
                    mHandler.postDelayed(() -> {
                        if (!isDestroyed()) {
                            auditMoneyBill(url, moneyBill, isNormalPost);
                        }
                    }, 3000);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (isNormalPost) {
                    ToastUtil.showToastShort(getString(R.string.money_bill_audit_failure));
                    mHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                // The main button is disabled while the audit runs and re-enabled in onFinish.
                tvSave.setEnabled(false);
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                tvSave.setEnabled(true);
            }
        });
    }

    /**
     * 获取交易金额的回调接口的实现方法
     */
    @Override
    public void onGetGetActualAmountComplete(String actualAmount) {
        try {
            // Called by PayDetailFragment with the transaction amount. Text that does not parse
            // leaves the previous payActualAmount unchanged.
            payActualAmount = Double.parseDouble(actualAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 反审核销售单/负过账
     */
    private void antiAuditAndNegativePosting(String url, boolean isAntiAudit) {
        LogUtil.e("url", mainUrl);
        if (orderInfo != null) {
            RequestParams params = new RequestParams();
            params.put("Token", AppInfoUtil.getToken());
            params.put("DataTypeName", "SalesOutBill");
            params.put("Body", ZipUtil.gzip(JsonUtils.serialize(orderInfo)));
            // Reverse audit sends Param "[2]" and negative posting sends "[4]"; both post the
            // whole order.
            if (isAntiAudit) {
                params.put("Param", "[2]");
            } else {
                params.put("Param", "[4]");
            }
            Requester.post(url + "/Execute", params, CreateOrderEntity.class, new RequestListener<CreateOrderEntity>() {

                @Override
                public void onSuccess(CreateOrderEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        if (entity.Value != null) {
                            if (isAntiAudit) {
                                ToastUtil.showToastShort(getString(R.string.anti_audit_successful));
                            } else {
                                ToastUtil.showToastShort(getString(R.string.negative_posting_successful));
                            }
                            // On success with a Value, the screen returns RESULT_OK and closes so
                            // the caller can reload.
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
                    LogUtil.e("onError errorCode", errorCode + "");
                    LogUtil.e("onError errorMsg", errorMsg);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    ToastUtil.showToastShort(getString(R.string.network_request_failure));
                    LogUtil.e("onFailure errorCode", errorCode + "");
                    LogUtil.e("onFailure errorMsg", errorMsg);
                    LogUtil.e("onFailure throwable", throwable.getMessage());
                }
            });

        } else {
            ToastUtil.showToastShort(getString(R.string.nothing_order_information));
        }
    }

    /**
     * 获取收款单付款账户列表
     */
    private void getAccSubjectList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "AccSubjectList");
        // Fetches the payment accounts filtered by the body string "classId = 1".
        params.put("Body", "classId = 1");
        params.put("Param", "");
        params.put("PageInfo", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, AccSubjectListEntity.class, new RequestListener<AccSubjectListEntity>() {
            @Override
            public void onSuccess(AccSubjectListEntity entity) {
                super.onSuccess(entity);
                // Only a non-empty list is kept. It is also stored in DataSaver, so later screens
                // skip this request.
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

    /**
     * 扫码支付结束，传回结果之后的广播处理事件
     */
    private class ScanPayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A scan-payment broadcast triggers the audit with isNormalPost false, which retries
            // on network failure. Without a collection bill, the broadcast is ignored.
            if (moneyBillInfo != null) {
                auditMoneyBill(mainUrl, moneyBillInfo, false);
            }
        }
    }
}
