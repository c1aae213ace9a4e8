/*
 * Bottom-sheet payment dialog in which a cashier confirms an amount, picks a payment method and an
 * accounting subject, and runs a cloud QR-code payment. Several panels in one layout slide in and
 * out by changing their visibility. Every click goes through one shared listener, and choices
 * reach the host activity through the two nested callback interfaces. For scan payments it fetches
 * and decrypts the merchant config, then posts signed JSON requests to place, query or cancel
 * orders. Two background threads drive polling by sending message codes to a main-thread Handler,
 * and cloudPayState, cloudPayCancelState, orderNO and cancelOrderNO are the state those callbacks,
 * the Handler and the threads share.
 */
package com.valnevik.yifa.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AccSubjectListEntity;
import com.valnevik.yifa.net.custom.entity.CloudPayResponseEntity;
import com.valnevik.yifa.net.custom.entity.MerchantSettingEntity;
import com.valnevik.yifa.ui.activity.MerchantSettingActivity;
import com.valnevik.yifa.ui.activity.ScanQrcodeActivity;
import com.valnevik.yifa.ui.adapter.AccSubjectListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.CloudPayUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DesUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NetworkUtil;
import com.valnevik.yifa.util.SoftKeyboardStateHelper;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created through newInstance, because onCreateDialog reads every value from the arguments
 * Bundle. The host activity must implement both GetActualAmountListener and
 * SelectedPatternOfPaymentListener, since it is cast to each of them.
 */
public class PayDetailFragment extends DialogFragment {
    private RelativeLayout rePayWay;
    private RelativeLayout rePayDetail;
    private LinearLayout LinPayWay;
    private Button btnPay;
    private LinearLayout linPass;
    private View.OnClickListener mOnConfirmPayListener;
    private FrameLayout flCloseOne;
    /**
     * Last chosen payment method label. It is set to the literal "POS刷卡支付", "扫码支付" or "现金", and
     * paymentReturn shows it in tvPayment.
     */
    private String patternOfPayment;
    private CustomItem ciPosPay;
    private CustomItem ciScanPay;
    private CustomItem ciXianJinPay;
    private LocalBroadcastManager mLocalBroadcastManager;
    private EditText etPay;
    private String mCustomer;
    private String mPayment;
    private String mOrderAmount;
    private String mActualPay;
    private String mFinishedAmount;
    private TextView tvCustomer;
    private TextView tvPayment;
    private TextView tvOrderAmount;
    private TextView tvTitleCustomer;
    private TextView tvTitlePay;
    private LoadingBar lbResult;
    private LinearLayout llHide;
    private TextView tvPayResult;
    private TextView tvPaid;
    private TextView tv_action_pay;
    /**
     * Created in onCreateDialog, so its messages are handled on the thread that created the
     * dialog. It stays null until then, so no polling or request callback may run before the
     * dialog exists.
     */
    private Handler mHandle;
    /**
     * ARGB colors for the result bar: red on failure or timeout, green while loading and on
     * success.
     */
    private int mLoadingBarColorRed = 0XFFF13626;
    private int mLoadingBarColorGreen = 0XFF21D061;
    /**
     * Filled by parseData from the decrypted merchant config, together with mMerchantId and
     * mTerminalId. It is appended to the signing input of every cloud pay request.
     */
    private String mMerchantKey;
    /**
     * Holds "商户扫客户", set in onCreateDialog, or "客户扫商户". The tab clicks toggle it, and the Handler
     * reads it to decide whether a success or timeout is shown by sliding to the result panel.
     */
    private String scanMode;
    private TextView tv_merchant_scan_customer;
    private TextView tv_customer_scan_merchant;
    private LinearLayout ll_scan_pay;
    private LinearLayout ll_start_scan;
    private FrameLayout flCloseTwo;
    private TextView tv_pay_channel;
    private RelativeLayout rl_select_pay_channel;
    private LinearLayout ll_select_pay_channel;
    private FrameLayout flCloseThree;
    private FrameLayout flCloseFour;
    private FrameLayout flCloseFive;
    private ImageView iv_qrcode;
    private CustomItem ci_WXP;
    private CustomItem ci_ALP;
    private CustomItem ci_YZF;
    private CustomItem ci_QQP;
    private CustomItem ci_JDP;
    private CustomItem ci_BDP;
    private CustomItem ci_YDP;
    private CustomItem ci_YLP;
    private String mTerminalId;
    /**
     * Channel code of the last tapped channel item, sent as chcd in the pre-order request.
     */
    private String payChannel; // 支付渠道
    /**
     * Order number of the latest pre-order or barcode order; each new order request overwrites it,
     * and poll ticks read it when their message is handled.
     */
    private String orderNO; // 订单号
    private String mMerchantId;
    private TextView tv_real_amount;
    /**
     * Maps a channel code, the clicked item's tag, to the label shown in tv_pay_channel; filled in
     * onCreateDialog.
     */
    private Map<String, String> payChannelMap;
    /**
     * Bitmap drawn from the last pre-order QR string; set to null on dismiss.
     */
    private Bitmap mBitmapQrcode;
    private LinearLayout ll_create_qrcode;
    /**
     * Values the code assigns: 0 idle, 101 barcode order sent, 105 polling, 102 paid, 103 failed,
     * 104 polling timed out. Close, dismiss and channel handlers treat 101 and 105 as an order
     * still in flight.
     */
    private int cloudPayState; // 正在支付或支付失败或支付成功
    /**
     * Set to 109 while the pre-cancel query for cancelOrderNO is outstanding and reset to 0 when
     * that query answers. It becomes 108 after the cancel attempts run out and 110 once the server
     * confirms a cancel.
     */
    private int cloudPayCancelState; // 正在取消或取消失败或取消成功
    // 循环查询订单标识
    private volatile boolean stopThread = false;
    // 当前循环查询线程的编号
    private volatile int queryGeneration;
    // 循环查询订单次数
    private int count;
    // 循环取消订单次数
    private int cancelCount;
    // 循环取消订单标识
    private boolean stopCancelOrderThread = false;
    // 待取消的订单号
    private String cancelOrderNO;

    private RecyclerView recyclerAccSubject;
    private RelativeLayout reAccSubject;
    private TextView tvAccSubject;
    private FrameLayout flCloseSix;
    /**
     * Account subjects read from the arguments; null when none were passed. In that case the
     * subject picker gets no adapter and currentAccSubject stays null.
     */
    private List<AccSubjectListEntity.ValueEntity> mAccSubjectListEntityList;
    private LinearLayout lin_accSubject;
    /**
     * Code of the subject to preselect; when no entry matches it, the first entry stays selected.
     */
    private String mAccSubjectCode;
    /**
     * Selected subject, returned by getCurrentSelectedAccSubject. Choosing POS, scan or cash may
     * replace it with the entry whose Code is "1007" or "1001".
     */
    private AccSubjectListEntity.ValueEntity currentAccSubject;
    /**
     * Slide animations loaded once in initView and shared by every panel switch. Each switch
     * starts one animation on the outgoing panel and one on the incoming panel, then flips their
     * visibilities.
     */
    private Animation slide_left_to_left;
    private Animation slide_right_to_left;
    private Animation slide_left_to_right;
    private Animation slide_left_to_left_in;

    /**
     * Hides the soft keyboard using the clicked view's window token; nothing happens when the
     * input method manager reports it is not active.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Binds the dialog's views, sets up the subject list, the keyboard and amount listeners and
     * the animations, and routes every click to listener. It then fills the detail panel from the
     * argument fields, so it must run after the arguments are read and the content view is set.
     */
    private void initView(Dialog dialog) {
        rePayWay = (RelativeLayout) dialog.findViewById(R.id.re_pay_way);
        rePayDetail = (RelativeLayout) dialog.findViewById(R.id.re_pay_detail);
        rl_select_pay_channel = (RelativeLayout) dialog
                .findViewById(R.id.rl_select_pay_channel);
        LinPayWay = (LinearLayout) dialog.findViewById(R.id.lin_pay_way);
        ll_scan_pay = (LinearLayout) dialog.findViewById(R.id.ll_scan_pay);
        ll_select_pay_channel = (LinearLayout) dialog
                .findViewById(R.id.ll_select_pay_channel);
        ll_start_scan = (LinearLayout) dialog.findViewById(R.id.ll_start_scan);
        btnPay = (Button) dialog.findViewById(R.id.btnConfirmPay);
        linPass = (LinearLayout) dialog.findViewById(R.id.lin_pass);
        flCloseOne = (FrameLayout) dialog.findViewById(R.id.flCloseOne);
        flCloseTwo = (FrameLayout) dialog.findViewById(R.id.flCloseTwo);
        flCloseThree = (FrameLayout) dialog.findViewById(R.id.flCloseThree);
        flCloseFour = (FrameLayout) dialog.findViewById(R.id.flCloseFour);
        flCloseFive = (FrameLayout) dialog.findViewById(R.id.flCloseFive);
        iv_qrcode = (ImageView) dialog.findViewById(R.id.iv_qrcode);
        ciPosPay = (CustomItem) dialog.findViewById(R.id.ciPosPay);
        ciScanPay = (CustomItem) dialog.findViewById(R.id.ciScanPay);
        ci_WXP = (CustomItem) dialog.findViewById(R.id.ci_WXP);
        ci_ALP = (CustomItem) dialog.findViewById(R.id.ci_ALP);
        ci_YZF = (CustomItem) dialog.findViewById(R.id.ci_YZF);
        ci_YDP = (CustomItem) dialog.findViewById(R.id.ci_YDP);
        ci_QQP = (CustomItem) dialog.findViewById(R.id.ci_QQP);
        ci_JDP = (CustomItem) dialog.findViewById(R.id.ci_JDP);
        ci_BDP = (CustomItem) dialog.findViewById(R.id.ci_BDP);
        ci_YLP = (CustomItem) dialog.findViewById(R.id.ci_YLP);
        ciXianJinPay = (CustomItem) dialog.findViewById(R.id.ciXianJinPay);
        etPay = (EditText) dialog.findViewById(R.id.etPay);
        tvCustomer = (TextView) dialog.findViewById(R.id.tvCustomer);
        tvPayment = (TextView) dialog.findViewById(R.id.tvPayment);
        tvOrderAmount = (TextView) dialog.findViewById(R.id.tvOrderAmount);
        tvTitleCustomer = (TextView) dialog.findViewById(R.id.tvTitleCustomer);
        tvTitlePay = (TextView) dialog.findViewById(R.id.tvTitlePay);
        tvPayResult = (TextView) dialog.findViewById(R.id.tvPayResult);
        tvPaid = (TextView) dialog.findViewById(R.id.tvPaid);
        tv_action_pay = (TextView) dialog.findViewById(R.id.tv_action_pay);
        tv_merchant_scan_customer = (TextView) dialog
                .findViewById(R.id.tv_merchant_scan_customer);
        tv_customer_scan_merchant = (TextView) dialog
                .findViewById(R.id.tv_customer_scan_merchant);
        tv_pay_channel = (TextView) dialog.findViewById(R.id.tv_pay_channel);
        tv_real_amount = (TextView) dialog.findViewById(R.id.tv_real_amount);
        lbResult = (LoadingBar) dialog.findViewById(R.id.lbResult);
        llHide = (LinearLayout) dialog.findViewById(R.id.llHide);
        ll_create_qrcode = (LinearLayout) dialog
                .findViewById(R.id.ll_create_qrcode);
        reAccSubject = (RelativeLayout) dialog.findViewById(R.id.re_AccSubject);
        tvAccSubject = (TextView) dialog.findViewById(R.id.tvAccSubject);
        lin_accSubject = (LinearLayout) dialog.findViewById(R.id.lin_accSubject);
        flCloseSix = (FrameLayout) dialog.findViewById(R.id.flCloseSix);
        tvAccSubject = (TextView) dialog.findViewById(R.id.tvAccSubject);

        recyclerAccSubject = (RecyclerView) dialog
                .findViewById(R.id.recyclerAccSubject);
        // The subject list is optional; without it no adapter is attached and the subject label
        // keeps the text from the layout.
        if (mAccSubjectListEntityList != null) {
            // The first entry is the default, and the loop replaces it with the entry whose Code
            // equals the preselected code. Example: codes [1001, 1007] with mAccSubjectCode "1007"
            // select the second entry.
            currentAccSubject = mAccSubjectListEntityList.get(0);
            if (mAccSubjectCode != null) {
                for (AccSubjectListEntity.ValueEntity item : mAccSubjectListEntityList) {
                    if (mAccSubjectCode.equals(item.Code)) {
                        currentAccSubject = item;
                        break;
                    }
                }
            }
            recyclerAccSubject
                    .setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerAccSubject.addItemDecoration(new CustomDecoration(
                    getActivity(), 1,
                    R.drawable.divider_love, 0));

            AccSubjectListAdapter accSubjectListAdapter = new AccSubjectListAdapter(
                    mAccSubjectListEntityList, getActivity());
            recyclerAccSubject.setAdapter(accSubjectListAdapter);

            // Tapping a row stores that entry and slides back to the detail panel, which then
            // shows the entry's Name.
            accSubjectListAdapter
                    .setOnItemClickListener(new AccSubjectListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            currentAccSubject = mAccSubjectListEntityList
                                    .get(position);
                            accSubjectReturn();
                        }

                    });
        }
        // While the keyboard is open over the detail panel, llHide is hidden to give the amount
        // field room, and it is shown again when the keyboard closes.
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(
                dialog.findViewById(R.id.re_pay_detail));
        softKeyboardStateHelper
                .addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
                    @Override
                    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                        llHide.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSoftKeyboardClosed() {
                        llHide.setVisibility(View.VISIBLE);
                    }
                });
        // Every edit pushes the trimmed amount text to the host activity. The cast throws
        // ClassCastException if the activity does not implement GetActualAmountListener.
        etPay.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                GetActualAmountListener amountListener = (GetActualAmountListener) getActivity();
                amountListener.onGetGetActualAmountComplete(etPay.getText()
                        .toString().trim());
            }
        });
        // 动画初始化

        slide_left_to_left = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_left_to_left);
        slide_right_to_left = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_right_to_left);

        slide_left_to_right = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_left_to_right);

        slide_left_to_left_in = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_left_to_left_in);

        // Every clickable view shares the single listener below, which dispatches on the view id.
        rePayWay.setOnClickListener(listener);
        reAccSubject.setOnClickListener(listener);
        rl_select_pay_channel.setOnClickListener(listener);
        btnPay.setOnClickListener(listener);
        flCloseOne.setOnClickListener(listener);
        flCloseTwo.setOnClickListener(listener);
        flCloseThree.setOnClickListener(listener);
        flCloseFour.setOnClickListener(listener);
        flCloseFive.setOnClickListener(listener);
        flCloseSix.setOnClickListener(listener);
        ciPosPay.setTextColor(R.color.main_desc);
        ciScanPay.setTextColor(R.color.main_desc);
        ciXianJinPay.setTextColor(R.color.main_desc);

        ciPosPay.setOnClickListener(listener);
        ciScanPay.setOnClickListener(listener);
        ciXianJinPay.setOnClickListener(listener);
        ci_WXP.setOnClickListener(listener);
        ci_ALP.setOnClickListener(listener);
        ci_YZF.setOnClickListener(listener);
        ci_QQP.setOnClickListener(listener);
        ci_JDP.setOnClickListener(listener);
        ci_BDP.setOnClickListener(listener);
        ci_YDP.setOnClickListener(listener);
        ci_YLP.setOnClickListener(listener);
        tv_merchant_scan_customer.setOnClickListener(listener);
        tv_customer_scan_merchant.setOnClickListener(listener);
        ll_start_scan.setOnClickListener(listener);
        // The detail panel is filled only when the customer and the three amount arguments are all
        // present. A missing payment name falls back to the select-payment prompt.
        if (mCustomer != null && mOrderAmount != null && mActualPay != null
                && mFinishedAmount != null) {
            tvCustomer.setText(mCustomer);
            tvOrderAmount.setText(mOrderAmount);
            tvPaid.setText(mFinishedAmount);
            etPay.setText(mActualPay);
            if (mPayment == null)
                tvPayment.setText(R.string.select_payment_method);
            else
                tvPayment.setText(mPayment);
        }
        if (currentAccSubject != null)
            tvAccSubject.setText(currentAccSubject.Name);

    }

    /**
     * One click handler for the whole dialog. Each case either switches panels, changes the chosen
     * method or channel, or starts or cancels a cloud pay order.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ci_WXP:
                case R.id.ci_ALP:
                case R.id.ci_YZF:
                case R.id.ci_QQP:
                case R.id.ci_JDP:
                case R.id.ci_BDP:
                case R.id.ci_YDP:
                case R.id.ci_YLP:

                    // 切换支付渠道的时候，停止之前订单的循环查询
                    if (cloudPayState == 105) {
                        stopThread = true;
                    }
                    // The clicked item's tag is the channel code: it is sent as chcd and looked up
                    // in payChannelMap for the label.
                    payChannel = v.getTag().toString();
                    tv_pay_channel.setText(payChannelMap.get(payChannel));
                    // The pre-order runs asynchronously. The panel returns to the scan view at
                    // once, and the QR image appears when the response arrives.
                    cloudPayPreOrderRequest();
                    selectPayChannelReturn();
                    break;
                case R.id.ciPosPay:
                    // POS is accepted directly when no subject is chosen or the current code
                    // contains "1007". Otherwise the selection moves to the entry whose Code
                    // equals "1007", a toast asks for a scan pay subject, and the choice still
                    // goes through. If no such entry exists, the previous subject stays selected.
                    if (currentAccSubject == null || currentAccSubject.Code.contains("1007")) {
                        patternOfPayment = "POS刷卡支付";
                        SelectedPatternOfPaymentListener patternListener = (SelectedPatternOfPaymentListener) getActivity();
                        patternListener
                                .onSelectedPatternOfPaymentComplete(patternOfPayment);
                        paymentReturn();
                    } else {
                        if (mAccSubjectListEntityList != null) {
                            for (AccSubjectListEntity.ValueEntity item : mAccSubjectListEntityList) {
                                if (item.Code.equals("1007")) {
                                    currentAccSubject = item;
                                    break;
                                }
                            }
                            ToastUtil
                                    .showToastShort(getString(R.string.remind_please_select_scan_pay_accSubject));
                            tvAccSubject.setText(currentAccSubject.Name);
                            patternOfPayment = "POS刷卡支付";
                            SelectedPatternOfPaymentListener patternListener = (SelectedPatternOfPaymentListener) getActivity();
                            patternListener
                                    .onSelectedPatternOfPaymentComplete(patternOfPayment);
                            paymentReturn();
                        }
                    }

                    break;
                case R.id.ciScanPay:
                    // Same subject rule as the POS case, with "扫码支付" reported as the method.
                    if (currentAccSubject == null || currentAccSubject.Code.contains("1007")) {
                        patternOfPayment = "扫码支付";
                        SelectedPatternOfPaymentListener patternListener = (SelectedPatternOfPaymentListener) getActivity();
                        patternListener
                                .onSelectedPatternOfPaymentComplete(patternOfPayment);
                        paymentReturn();
                    } else {
                        if (mAccSubjectListEntityList != null) {
                            for (AccSubjectListEntity.ValueEntity item : mAccSubjectListEntityList) {
                                if (item.Code.equals("1007")) {
                                    currentAccSubject = item;
                                    break;
                                }
                            }
                            ToastUtil
                                    .showToastShort(getString(R.string.remind_please_select_scan_pay_accSubject));
                            tvAccSubject.setText(currentAccSubject.Name);
                            patternOfPayment = "扫码支付";
                            SelectedPatternOfPaymentListener patternListener = (SelectedPatternOfPaymentListener) getActivity();
                            patternListener
                                    .onSelectedPatternOfPaymentComplete(patternOfPayment);
                            paymentReturn();
                        }
                    }
                    break;
                case R.id.ciXianJinPay:
                    // Cash is reported to the host before the subject check. When a subject list
                    // exists and the current code lacks "1001", the entry with Code "1001" becomes
                    // selected.
                    patternOfPayment = "现金";
                    SelectedPatternOfPaymentListener patternListener = (SelectedPatternOfPaymentListener) getActivity();
                    patternListener
                            .onSelectedPatternOfPaymentComplete(patternOfPayment);
                    if (mAccSubjectListEntityList != null) {
                        if (!currentAccSubject.Code.contains("1001")) {
                            for (AccSubjectListEntity.ValueEntity item : mAccSubjectListEntityList) {
                                if (item.Code.equals("1001")) {
                                    currentAccSubject = item;
                                    break;
                                }
                            }
                            tvAccSubject.setText(currentAccSubject.Name);
                        }
                    }
                    paymentReturn();
                    break;
                case R.id.btnConfirmPay:
                    // Nothing happens until setConfirmPayClickListener has been called. The typed
                    // amount is copied to tv_real_amount after the host's handler has run.
                    if (mOnConfirmPayListener != null) {
                        hideKeyboard(v);

                        mOnConfirmPayListener.onClick(v);
                        tv_real_amount.setText(etPay.getText().toString());
                    }
                    break;
                case R.id.flCloseOne:
                    getDialog().dismiss();
                    break;
                case R.id.flCloseTwo:
                    getDialog().dismiss();
                    break;
                case R.id.flCloseThree:

                    // Close from the result panel. For scan payments, a paid order closes the
                    // dialog, and an order still being placed or polled is cancelled before
                    // returning to the scan panel. In any other state the panel only returns.
                    // Other methods close the dialog.
                    if (patternOfPayment == "扫码支付") {
                        if (cloudPayState == 102) {
                            getDialog().dismiss();
                        } else if (cloudPayState == 101 || cloudPayState == 105) {
                            // Because the state is reset to 0 before startCycleCancel, the later
                            // 112 message skips the timeout display but still starts the cancel
                            // thread. The 109 messages still send cancels because the state is not
                            // 102.
                            cloudPayState = 0;
                            stopThread = true;
                            startCycleCancel();
                            payResultReturn();
                            lbResult.reset();
                            tvPayResult.setVisibility(View.GONE);
                            ToastUtil
                                    .showToastShort(R.string.cancellation_of_payment);
                        } else {
                            payResultReturn();
                            lbResult.reset();
                            tvPayResult.setVisibility(View.GONE);
                        }
                    } else {
                        getDialog().dismiss();
                    }
                    break;
                case R.id.flCloseFour:
                    // 如果是二维码扫码，点击关闭，将正在发起的订单取消
                    if (cloudPayState == 105) {
                        cloudPayState = 0;
                        stopThread = true;
                        // 取消订单
                        startCycleCancel();
                    }
                    scanPayReturn();
                    iv_qrcode.setImageBitmap(null);
                    tv_pay_channel.setText(R.string.please_choose);
                    break;
                case R.id.flCloseFive:
                    selectPayChannelReturn();
                    break;
                case R.id.flCloseSix:
                    getDialog().dismiss();
                    break;
                case R.id.re_pay_way:
                    selectPayment();
                    break;
                case R.id.re_AccSubject:
                    selectAccSubject();
                    break;
                case R.id.rl_select_pay_channel:
                    selectPayChannel();
                    break;
                case R.id.tv_merchant_scan_customer:
                    // Switching to merchant-scans-customer first cancels any QR order still
                    // polling and clears its image and channel label.
                    if (cloudPayState == 105) {
                        cloudPayState = 0;
                        stopThread = true;
                        iv_qrcode.setImageBitmap(null);
                        tv_pay_channel.setText(R.string.please_choose);

                        // 取消订单
                        startCycleCancel();
                        ToastUtil.showToastShort(R.string.cancellation_of_payment);
                    }

                    // Tab colors and panels change only when the mode actually flips, so a click
                    // on the active tab does nothing beyond the cancel above.
                    if (scanMode == "客户扫商户") {
                        tv_merchant_scan_customer.setBackgroundColor(getResources()
                                .getColor(R.color.main_blue));
                        tv_merchant_scan_customer.setTextColor(getResources()
                                .getColor(R.color.white));
                        tv_customer_scan_merchant.setBackgroundColor(getResources()
                                .getColor(R.color.white));
                        tv_customer_scan_merchant.setTextColor(getResources()
                                .getColor(R.color.main_desc));
                        ll_start_scan.setVisibility(View.VISIBLE);
                        ll_create_qrcode.setVisibility(View.GONE);
                        scanMode = "商户扫客户";
                    }
                    break;
                case R.id.tv_customer_scan_merchant:

                    // Switching to customer-scans-merchant shows the QR panel. No order starts
                    // until a channel is picked.
                    if (scanMode == "商户扫客户") {
                        tv_merchant_scan_customer.setBackgroundColor(getResources()
                                .getColor(R.color.white));
                        tv_merchant_scan_customer.setTextColor(getResources()
                                .getColor(R.color.main_desc));
                        tv_customer_scan_merchant.setBackgroundColor(getResources()
                                .getColor(R.color.main_blue));
                        tv_customer_scan_merchant.setTextColor(getResources()
                                .getColor(R.color.white));
                        ll_start_scan.setVisibility(View.GONE);
                        ll_create_qrcode.setVisibility(View.VISIBLE);
                        scanMode = "客户扫商户";
                    }
                    break;
                case R.id.ll_start_scan:
                    // The scanner is started through the activity with request code 1001, so its
                    // result reaches the activity's onActivityResult, not this fragment.
                    Intent intent = new Intent(getActivity(),
                            ScanQrcodeActivity.class);
                    getActivity().startActivityForResult(intent, 1001);
                    getActivity().overridePendingTransition(R.anim.slide_in_up,
                            R.anim.fake_fade_out);
                    break;
            }
        }

    };

    /**
     * Implemented by the host activity, which receives the trimmed amount text after every edit of
     * etPay.
     */
    public interface GetActualAmountListener {
        void onGetGetActualAmountComplete(String amount);
    }

    /**
     * 将付款方式选择后的付款方式传递到主界面
     */
    public interface SelectedPatternOfPaymentListener {
        /**
         * Called with the chosen method label each time POS, scan or cash is picked.
         */
        void onSelectedPatternOfPaymentComplete(String patternOfPayment);
    }



    /**
     * Slides the channel list out to the right and the scan panel back in.
     */
    private void selectPayChannelReturn() {
        ll_select_pay_channel.startAnimation(slide_left_to_right);
        ll_select_pay_channel.setVisibility(View.GONE);
        ll_scan_pay.startAnimation(slide_left_to_left_in);
        ll_scan_pay.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the result panel out and the scan panel back in. The caller is responsible for
     * resetting the loading bar.
     */
    private void payResultReturn() {
        linPass.startAnimation(slide_left_to_right);
        linPass.setVisibility(View.GONE);
        ll_scan_pay.startAnimation(slide_left_to_left_in);
        ll_scan_pay.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the scan panel out to the left and the channel list in; selectPayChannelReturn
     * reverses it.
     */
    private void selectPayChannel() {
        ll_scan_pay.startAnimation(slide_left_to_left);
        ll_scan_pay.setVisibility(View.GONE);
        ll_select_pay_channel.startAnimation(slide_right_to_left);
        ll_select_pay_channel.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the detail panel out and the method list in; paymentReturn reverses it.
     */
    public void selectPayment() {
        rePayDetail.startAnimation(slide_left_to_left);
        rePayDetail.setVisibility(View.GONE);
        LinPayWay.startAnimation(slide_right_to_left);
        LinPayWay.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the detail panel out and the subject list in; accSubjectReturn reverses it.
     */
    public void selectAccSubject() {
        rePayDetail.startAnimation(slide_left_to_left);
        rePayDetail.setVisibility(View.GONE);
        lin_accSubject.startAnimation(slide_right_to_left);
        lin_accSubject.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the loading bar with the given outcome and color and shows msg beneath it. The Handler
     * uses it for success, failure and timeout.
     */
    private void setPayAnimation(boolean result, int color, String msg) {
        lbResult.loadingComplete(result);
        lbResult.setProgressColor(color);
        tvPayResult.setText(msg);
        tvPayResult.setVisibility(View.VISIBLE);
    }

    /**
     * Public failure display with a fixed red color and the failure text; same effect as
     * setPayAnimation(false, red, failure text).
     */
    public void payResultFailure() {
        lbResult.loadingComplete(false);
        lbResult.setProgressColor(mLoadingBarColorRed);
        tvPayResult.setText(R.string.payment_failure);
        tvPayResult.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the scan panel out and the result panel in, then posts 111 after 300 ms. When 111
     * runs it shows a timeout for state 104 and success for 102, and otherwise leaves the bar
     * loading, for example right after a barcode order with state 101.
     */
    public void payResult() {
        ll_scan_pay.startAnimation(slide_left_to_left);
        ll_scan_pay.setVisibility(View.GONE);
        linPass.startAnimation(slide_right_to_left);
        linPass.setVisibility(View.VISIBLE);
        mHandle.sendEmptyMessageDelayed(111, 300);
    }

    /**
     * Ends the bar as a success without changing its color or the result text.
     */
    public void payResultSuccess() {
        lbResult.loadingComplete(true);
        tvPayResult.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the handler that btnConfirmPay calls; without it the confirm button does nothing.
     */
    public void setConfirmPayClickListener(
            View.OnClickListener confirmPayListener) {
        mOnConfirmPayListener = confirmPayListener;
    }

    /**
     * These setters ignore empty text. They do nothing before initView has bound the views, so
     * calls made before the dialog is created are lost.
     */
    public void setTitleCustomer(String title) {
        if (!StringUtil.isEmpty(title) && tvTitleCustomer != null)
            tvTitleCustomer.setText(title);
    }

    public void setTitleBtnPay(String title) {
        if (!StringUtil.isEmpty(title) && btnPay != null) {
            btnPay.setText(title);
        }
    }

    public void setTitlePay(String title) {
        if (!StringUtil.isEmpty(title) && tvTitlePay != null)
            tvTitlePay.setText(title);
    }

    /**
     * Applies the three title setters in turn; each one skips its own empty argument.
     */
    public void setTitle(String titleCustomer, String titlePay, String titleBtnPay) {
        setTitleCustomer(titleCustomer);
        setTitlePay(titlePay);
        setTitleBtnPay(titleBtnPay);
    }

    /**
     * Same guards as the title setters. These overwrite what initView filled from the arguments.
     */
    public void setCustomerContent(String customer) {
        if (!StringUtil.isEmpty(customer) && tvCustomer != null)
            tvCustomer.setText(customer);
    }

    public void setPaymentContent(String payment) {
        if (!StringUtil.isEmpty(payment) && tvPayment != null)
            tvPayment.setText(payment);
    }

    public void setOrderAmountContent(String orderAmount) {
        if (!StringUtil.isEmpty(orderAmount) && tvOrderAmount != null)
            tvOrderAmount.setText(orderAmount);
    }

    /**
     * Setting etPay also fires the text watcher, which forwards the new amount to the host.
     */
    public void setPayContent(String pay) {
        if (!StringUtil.isEmpty(pay) && etPay != null)
            etPay.setText(pay);
    }

    /**
     * Swaps the detail panel for the result panel without animation and without starting any
     * order.
     */
    public void confirmPay() {
        rePayDetail.setVisibility(View.GONE);
        linPass.setVisibility(View.VISIBLE);
    }

    /**
     * 静态传值
     */
    public static PayDetailFragment newInstance(String customer,
                                                String payment, String accSubjectCode, String orderAmount, String pay,
                                                String finishedAmount, List<AccSubjectListEntity.ValueEntity> accSubjectListEntityList) {
        // Packs every value under the keys onCreateDialog reads. The list must be an ArrayList of
        // Parcelable entries, otherwise the cast below throws ClassCastException.
        Bundle args = new Bundle();
        PayDetailFragment payDetailFragment = new PayDetailFragment();
        args.putString("customer", customer);
        args.putString("payment", payment);
        args.putString("accSubjectCode", accSubjectCode);
        args.putString("orderAmount", orderAmount);
        args.putString("actualPay", pay);
        args.putString("finishedAmount", finishedAmount);
        args.putParcelableArrayList("accSubjectListEntityList", (ArrayList<? extends Parcelable>) accSubjectListEntityList);
        payDetailFragment.setArguments(args);
        return payDetailFragment;
    }

    /**
     * Currently selected subject; null when no subject list was passed.
     */
    public AccSubjectListEntity.ValueEntity getCurrentSelectedAccSubject() {
        return currentAccSubject;
    }

    /**
     * Reads the arguments into fields, builds a full-width bottom dialog, fills the channel names
     * and binds the views. It then creates the Handler that every network callback and polling
     * thread reports to.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCustomer = getArguments().getString("customer");
        mPayment = getArguments().getString("payment");
        mAccSubjectCode = getArguments().getString("accSubjectCode");

        mOrderAmount = getArguments().getString("orderAmount");
        mActualPay = getArguments().getString("actualPay");
        mFinishedAmount = getArguments().getString("finishedAmount");

        mAccSubjectListEntityList = getArguments().getParcelableArrayList("accSubjectListEntityList");

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // The merchant-scans-customer tab is the starting mode each time the dialog is created.
        scanMode = "商户扫客户";
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_pay_detail);
        // Touching outside the dialog dismisses it, which runs onDismiss and may cancel an order
        // in flight.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = 80;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Integer arithmetic multiplies before dividing. Example: a 1920-pixel display gives 1920
        // * 6 / 8 = 1440 pixels.
        lp.height = getActivity().getWindowManager().getDefaultDisplay()
                .getHeight() * 6 / 8;
        window.setAttributes(lp);
        payChannelMap = new HashMap<String, String>();
        payChannelMap.put("ALP", "支付宝");
        payChannelMap.put("WXP", "微信");
        payChannelMap.put("YZF", "翼支付");

        payChannelMap.put("QQP", "QQ钱包");
        payChannelMap.put("JDP", "京东钱包");
        payChannelMap.put("BDP", "百度钱包");

        payChannelMap.put("YDP", "移动和包");
        payChannelMap.put("YLP", "银联钱包");

        initView(dialog);

        // Created after initView on the calling thread's looper. The worker threads never touch
        // views; they only send these codes.
        mHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // 支付成功
                    case 102:
                        // Success: the scan pay success action is broadcast locally, then state
                        // 102 is recorded so later poll and cancel messages stop acting on the
                        // order.
                        Intent intent = new Intent();
                        intent.setAction("com.valnevik.yifa.BROADCAST_ACTION_SCANPAYSUCCESS");
                        mLocalBroadcastManager.sendBroadcast(intent);
                        cloudPayState = 102;

                        // In customer-scans-merchant mode the QR panel is still showing, so
                        // polling stops, the QR is cleared, and payResult slides to the result
                        // panel, where 111 shows success. In barcode mode the result panel is
                        // already up.
                        if (scanMode == "客户扫商户") {
                            stopThread = true;
                            iv_qrcode.setImageBitmap(null);
                            tv_pay_channel.setText(R.string.please_choose);
                            payResult();
                        } else {
                            setPayAnimation(true, mLoadingBarColorGreen,
                                    getString(R.string.pay_success));
                        }
                        break;
                    // 支付失败
                    case 103:
                        // Failure reported directly by the barcode order response; no polling or
                        // cancel follows.
                        cloudPayState = 103;
                        setPayAnimation(false, mLoadingBarColorRed,
                                getString(R.string.payment_failure));
                        break;
                    // 循环查询结束
                    case 106:

                        // Polling ran out without a payment: the state becomes 104 and the
                        // query-then-cancel sequence starts for orderNO.
                        if (cloudPayState != 102) {
                            cloudPayState = 104;
                            // 支付超时，发起撤销
                            startCycleCancel();
                        }
                        break;
                    // 查询订单
                    case 107:
                        // Each poll tick queries the current orderNO unless the payment has
                        // already succeeded.
                        if (cloudPayState != 102) {
                            cloudPayQueryOrderRequest(orderNO);
                        }
                        break;
                    // 取消订单次数用完
                    case 108:
                        // Records that the cancel thread used up its attempts; no further cancels
                        // are sent.
                        cloudPayCancelState = 108;
                        break;
                    // 取消订单
                    case 109:
                        // Each cancel tick sends a cancel for cancelOrderNO, skipped once the
                        // order is known to be paid.
                        if (cloudPayState != 102) {
                            cloudPayCancelOrderRequest(cancelOrderNO);
                        }
                        break;
                    // 暂停循环取消订单
                    case 110:
                        // A cancel confirmed by the server ends the cancel loop at the thread's
                        // next check.
                        stopCancelOrderThread = true;
                        cloudPayCancelState = 110;
                        break;

                    case 111:
                        // Runs 300 ms after payResult so the outcome is drawn once the result
                        // panel has slid in.
                        if (cloudPayState == 104) {
                            setPayAnimation(false, mLoadingBarColorRed,
                                    getString(R.string.pay_timeout));
                        } else if (cloudPayState == 102) {
                            setPayAnimation(true, mLoadingBarColorGreen,
                                    getString(R.string.pay_success));
                        }
                        break;
                    // 开始循环取消订单
                    case 112:
                        // Reached when the pre-cancel query found the order unpaid. For a timeout
                        // (104) the timeout result is shown first: through payResult in QR mode,
                        // where 111 then shows it, or directly otherwise. When a close triggered
                        // the cancel, the state is already 0 and nothing is shown.
                        if (cloudPayState == 104) {
                            if (scanMode == "客户扫商户") {
                                iv_qrcode.setImageBitmap(null);
                                tv_pay_channel.setText(R.string.please_choose);
                                payResult();
                            } else {
                                setPayAnimation(false, mLoadingBarColorRed,
                                        getString(R.string.pay_timeout));
                            }
                        }

                        // The attempt counter is reset before a fresh cancel thread starts, so
                        // each cancel sequence gets its own six tries.
                        stopCancelOrderThread = false;
                        cancelCount = 0;
                        new CycleCancelOrderThread().start();
                        break;
                }
            }

        };

        return dialog;
    }

    /**
     * 查询商户支付配置
     */
    public void checkMerchantInfor(final String mainUrl) {
        // Identifies the device by its ANDROID_ID in the query body and posts to mainUrl plus
        // "/Fetch". The response decides whether the scan panel opens or the settings prompt is
        // built.
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        final RequestParams params = new RequestParams();
        params.put("DataTypeName", "PhonePaymentConfig");
        params.put("Param", "");
        params.put("Body", "PhoneCode='" + androidId + "'");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(mainUrl + "/" + "Fetch", params, MerchantSettingEntity.class, new RequestListener<MerchantSettingEntity>() {
            LoadingDialog d;

            @Override
            public void onStart() {
                super.onStart();
                // The loading dialog is shown only when the network is available, so d may stay
                // null, and onFinish checks for that.
                if (NetworkUtil.isNetworkAvailable()) {
                    d = new LoadingDialog(getActivity(), R.string.loading);
                    d.show();
                }
            }

            @Override
            public void onSuccess(MerchantSettingEntity entity) {
                super.onSuccess(entity);
                if (entity != null) {
                    // Only a response with a value and no error flag is used; anything else shows
                    // a load error toast.
                    if (entity.getValue() != null && !entity.isHasError()) {
                        if (entity.getValue().getConfigContent() != null) {
                            String content = entity.getValue().getConfigContent();
                            // If decryption throws, a toast is shown and the method returns before
                            // the scan panel opens, so the merchant fields keep their earlier
                            // values.
                            try {
                                content = DesUtil.decrypt(content);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtil.showToastShort(R.string.merchant_infor_loading_error);
                                return;
                            }
                            // scanPay opens the scan panel and parseData then fills the merchant
                            // key, id and terminal. Both run synchronously in this callback, so
                            // the fields are set before the user can pick a channel.
                            scanPay();
                            parseData(content);


                        } else {
                            // No stored config: builds the prompt whose OK button opens merchant
                            // settings.
                            initDialog();
                        }

                    } else {
                        ToastUtil.showToastShort(R.string.merchant_infor_loading_error);
                    }
                } else {
                    ToastUtil.showToastShort(R.string.merchant_infor_loading_error);
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                try {
                    // Exceptions from dismissing are swallowed so a dialog whose window is gone
                    // does not crash the callback.
                    if (d != null) {
                        d.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Builds a message-only alert, with its edit field hidden, whose OK button opens merchant
     * settings.
     */
    private void initDialog() {
        EditAlertDialog editAlertDialog = new EditAlertDialog(getActivity());
        editAlertDialog.getEditText().setVisibility(View.GONE);
        editAlertDialog.setTitle(R.string.delete_dialog_title);
        editAlertDialog.setContent(R.string.merchant_infor_setting_hint);
        editAlertDialog.setOkText(getString(R.string.go_to));
        editAlertDialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMerchantSetting();
            }
        });
    }

    /**
     * Opens merchant settings with extra "not_init_query" set to 1002.
     */
    private void startMerchantSetting() {
        Intent intent = new Intent(getActivity(), MerchantSettingActivity.class);
        intent.putExtra("not_init_query", 1002);
        startActivity(intent);
    }

    /**
     * 解析获取的字符串 merchantKey=..&merchantId=..&terminalId=..
     *
     * @param data .
     */
    private void parseData(String data) {
        // Splits on "&" and then each part on its first "=" only (limit 2), so a value may itself
        // contain "=". Example: "merchantKey=a=b&merchantId=7" gives key "a=b" and id "7". Unknown
        // names are ignored, and a repeated name keeps its last value.
        String[] strings = data.split("&");
        for (int i = 0; i < strings.length; i++) {
            String[] temps = strings[i].split("=", 2);
            switch (temps[0]) {
                case "merchantKey":
                    mMerchantKey = temps[1];
                    break;
                case "merchantId":
                    mMerchantId = temps[1];
                    break;
                case "terminalId":
                    mTerminalId = temps[1];
                    break;
            }
        }
    }

    /**
     * Sets the method to scan pay, copies the shown method text into the scan panel header, and
     * slides the detail panel out and the scan panel in.
     */
    public void scanPay() {
        patternOfPayment = "扫码支付";
        tv_action_pay.setText(tvPayment.getText().toString());
        rePayDetail.startAnimation(slide_left_to_left);
        rePayDetail.setVisibility(View.GONE);

        ll_scan_pay.startAnimation(slide_right_to_left);
        ll_scan_pay.setVisibility(View.VISIBLE);
    }

    /**
     * Shows patternOfPayment in the detail panel and slides the method list back out.
     */
    public void paymentReturn() {
        tvPayment.setText(patternOfPayment);
        rePayDetail.startAnimation(slide_left_to_left_in);
        rePayDetail.setVisibility(View.VISIBLE);
        LinPayWay.startAnimation(slide_left_to_right);
        LinPayWay.setVisibility(View.GONE);
    }

    /**
     * Shows the selected subject's Name, then slides the subject list out and the detail panel in.
     * currentAccSubject must be non-null here.
     */
    public void accSubjectReturn() {
        tvAccSubject.setText(currentAccSubject.Name);
        rePayDetail.startAnimation(slide_left_to_left_in);
        rePayDetail.setVisibility(View.VISIBLE);
        lin_accSubject.startAnimation(slide_left_to_right);
        lin_accSubject.setVisibility(View.GONE);
    }

    /**
     * Slides the scan panel out and the detail panel back in.
     */
    public void scanPayReturn() {
        rePayDetail.startAnimation(slide_left_to_left_in);
        rePayDetail.setVisibility(View.VISIBLE);

        ll_scan_pay.startAnimation(slide_left_to_right);
        ll_scan_pay.setVisibility(View.GONE);
    }

    /**
     * 第一次请求用来获取二维码
     */
    private void cloudPayPreOrderRequest() {
        // Builds the signed pre-order (busicd PAUT) for the selected channel. A new order number
        // is stored in orderNO before sending, so later polls and cancels target it.
        final Map<String, String> map = new HashMap<>();
        // 版本号
        map.put("version", "2.0");
        // 签名算法类型
        map.put("signType", "SHA256");
        // 字符集编码 utf-8
        map.put("charset", "utf-8");
        // 商户订单号
        orderNO = CloudPayUtil.getOrderNO();
        map.put("orderNum", orderNO);
        // 交易方向:固定值 Q
        map.put("txndir", "Q");
        // 交易类型 : PAUT
        map.put("busicd", "PAUT");
        // 机构代码 : 10130001
        map.put("inscd", "10130001");
        // 渠道类型 : 由app传过来
        map.put("chcd", payChannel);
        // 商户代码
        map.put("mchntid", mMerchantId);
        // 交易终端号Id
        map.put("terminalid", mTerminalId);

        // 交易金额(以分为单位)
        String amount = etPay.getText().toString().trim();
        // The amount is read from etPay at call time, so edits made after the channel is picked
        // are not included in this order.
        String orderAmount = CloudPayUtil.amountFormat(amount);
        map.put("txamt", orderAmount);

        // The signature covers every field put so far plus mMerchantKey, and only then is "sign"
        // added, so it is not part of its own input. A field added after this line would be left
        // unsigned.
        String sign = CloudPayUtil.encrypt(
                CloudPayUtil.sortASCII(map) + mMerchantKey, "SHA-256");
        map.put("sign", sign);
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Requester.post(Constants.CloudPay.CLOUD_URL, jsonObject,
                CloudPayResponseEntity.class,
                new RequestListener<CloudPayResponseEntity>() {
                    LoadingDialog d;

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (NetworkUtil.isNetworkAvailable()) {
                            d = new LoadingDialog(getActivity(),
                                    getString(R.string.access_server));
                            d.show();
                        }

                    }

                    @Override
                    public void onSuccess(CloudPayResponseEntity entity) {
                        super.onSuccess(entity);
                        // A QR string is required. If it is null or drawing it throws
                        // WriterException, the image is hidden and the method stops before polling
                        // starts.
                        if (entity != null) {

                            String qrcode = entity.qrcode;
                            if (qrcode == null) {
                                iv_qrcode.setVisibility(View.INVISIBLE);
                                ToastUtil.showToastShort(R.string.code_generation_failed);
                                return;
                            }
                            try {
                                mBitmapQrcode = CloudPayUtil
                                        .Create2DCode(qrcode);
                                iv_qrcode.setVisibility(View.VISIBLE);
                                iv_qrcode.setImageBitmap(mBitmapQrcode);
                            } catch (WriterException e) {
                                e.printStackTrace();
                                iv_qrcode.setVisibility(View.INVISIBLE);
                                ToastUtil.showToastShort(R.string.code_generation_failed);
                                return;
                            }
                            // On this path polling starts only once the QR is on screen.
                            // startCycleQuery sets state 105 and retires any older polling thread.
                            startCycleQuery();

                        } else {
                            iv_qrcode.setVisibility(View.INVISIBLE);
                            ToastUtil.showToastShort(R.string.code_generation_failed);
                        }

                    }

                    // Errors are only logged; the state is unchanged and no polling starts.
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        LogUtil.i("PayDetailFragment", "cloudPayPreOrderRequest " +
                                "onError : errorCode = " + errorCode
                                + "//errorMsg = " + errorMsg);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg,
                                          Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        LogUtil.i("PayDetailFragment", "cloudPayPreOrderRequest onFailure : " +
                                "errorCode = " + errorCode
                                + "//errorMsg = " + errorMsg
                                + "//throwable = " + throwable);
                    }

                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);
                        try {
                            if (d != null) {
                                d.dismiss();
                            }
                        } catch (Exception e) {
                            LogUtil.i("PayDetailFragment", "cloudPayPreOrderRequest e = " + e.toString());
                        }
                    }
                });
    }

    /**
     * 查询请求
     */
    private void cloudPayQueryOrderRequest(final String orderNumber) {

        // Status query (busicd INQY) for orderNumber. The response is read one of two ways,
        // depending on whether it answers the pre-cancel check.
        final Map<String, String> map = new HashMap<String, String>();
        // 版本号
        map.put("version", "2.0");
        // 签名算法类型
        map.put("signType", "SHA256");
        // 字符集编码 utf-8
        map.put("charset", "utf-8");
        // 订单号同下单时提交的orderNum
        map.put("origOrderNum", orderNumber);
        // 交易方向:固定值 Q
        map.put("txndir", "Q");
        // 状态查询交易 : INQY
        map.put("busicd", "INQY");
        // 机构代码
        map.put("inscd", "10130001");
        // 商户代码
        map.put("mchntid", mMerchantId);
        // 交易终端号Id
        map.put("terminalid", mTerminalId);

        String sign = CloudPayUtil.encrypt(CloudPayUtil.sortASCII(map)
                + mMerchantKey, "SHA-256");
        map.put("sign", sign);
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Requester.post(Constants.CloudPay.CLOUD_URL, jsonObject,
                CloudPayResponseEntity.class,
                new RequestListener<CloudPayResponseEntity>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(CloudPayResponseEntity entity) {
                        super.onSuccess(entity);
                        if (entity != null) {
                            String respcd = entity.respcd;

                            // 取消订单前的查询
                            if (cloudPayCancelState == 109 && orderNumber != null
                                    && orderNumber.equals(cancelOrderNO)) {
                                cloudPayCancelState = 0;
                                if ("00".equals(respcd)) {
                                    mHandle.sendEmptyMessage(102);
                                } else {
                                    mHandle.sendEmptyMessage(112);
                                }
                            } else {
                                // Ordinary poll: only "00" matters. The check on 102 stops a late
                                // reply from reporting success twice; other codes let polling
                                // continue until the count runs out.
                                if ("00".equals(respcd) && cloudPayState != 102) {
                                    mHandle.sendEmptyMessage(102);
                                }
                            }

                        } else {
                            LogUtil.i("PayDetailFragment", "cloudPayQueryOrderRequest entity = null");
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        LogUtil.i("PayDetailFragment", "cloudPayQueryOrderRequest " +
                                "onError : errorCode = " + errorCode
                                + "//errorMsg = " + errorMsg);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg,
                                          Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        Log.i("PayDetailFragment", "cloudPayQueryOrderRequest onFailure : " +
                                "errorCode = " + errorCode
                                + "//errorMsg = " + errorMsg
                                + "//throwable = " + throwable);
                    }

                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);

                    }
                });
    }


    /**
     * 扫描客户付款码后下单
     */
    private void cloudPayPlaceOrderRequest(String scanCode) {

        // Barcode payment (busicd PURC) with the scanned code as scanCodeId and no chcd. Like the
        // pre-order, it stores a fresh orderNO.
        final Map<String, String> map = new HashMap<String, String>();
        // 版本号
        map.put("version", "2.0");
        // 签名算法类型
        map.put("signType", "SHA256");
        // 字符集编码 utf-8
        map.put("charset", "utf-8");
        // 商户订单号
        orderNO = CloudPayUtil.getOrderNO();
        map.put("orderNum", orderNO);
        // 交易方向:固定值 Q
        map.put("txndir", "Q");
        // 交易类型 : PURC
        map.put("busicd", "PURC");
        // 机构代码 : 10130001
        map.put("inscd", "10130001");
        // 商户代码
        map.put("mchntid", mMerchantId);
        // 交易终端号Id
        map.put("terminalid", mTerminalId);

        // 交易金额(以分为单位)
        String amount = etPay.getText().toString().trim();
        String orderAmount = CloudPayUtil.amountFormat(amount);
        map.put("txamt", orderAmount);
        map.put("scanCodeId", scanCode);
        String sign = CloudPayUtil.encrypt(CloudPayUtil.sortASCII(map)
                + mMerchantKey, "SHA-256");
        map.put("sign", sign);
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Requester.post(Constants.CloudPay.CLOUD_URL, jsonObject,
                CloudPayResponseEntity.class,
                new RequestListener<CloudPayResponseEntity>() {

                    @Override
                    public void onSuccess(CloudPayResponseEntity entity) {
                        super.onSuccess(entity);
                        if (entity != null) {
                            String respcd = entity.respcd;
                            // Code "09" hands over to polling, "00" reports success at once, and
                            // any other code reports failure. A null response is only logged and
                            // leaves state 101.
                            if ("09".equals(respcd)) {
                                // 循环发起查询请求
                                startCycleQuery();

                            } else if ("00".equals(respcd)) {
                                mHandle.sendEmptyMessage(102);
                            } else {
                                mHandle.sendEmptyMessage(103);
                            }
                        } else {
                            LogUtil.i("PayDetailFragment", "cloudPayPlaceOrderRequest entity = null");
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        LogUtil.i("PayDetailFragment", "cloudPayPlaceOrderRequest " +
                                "onError : errorCode = " + errorCode
                                + "//errorMsg = " + errorMsg);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg,
                                          Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        Log.i("PayDetailFragment", "cloudPayPlaceOrderRequest onFailure : " +
                                "errorCode = " + errorCode
                                + "//errorMsg = " + errorMsg
                                + "//throwable = " + throwable);
                    }

                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);
                    }
                });

    }

    /**
     * 取消订单请求
     */
    private void cloudPayCancelOrderRequest(String orderNumber) {

        // Cancel request (busicd CANC) with its own fresh orderNum and the order being cancelled
        // as origOrderNum; orderNO is not touched.
        final Map<String, String> map = new HashMap<String, String>();
        // 版本号
        map.put("version", "2.0");
        // 签名算法类型
        map.put("signType", "SHA256");
        // 字符集编码 utf-8
        map.put("charset", "utf-8");
        // 商户订单号
        String orderNum = CloudPayUtil.getOrderNO();
        map.put("orderNum", orderNum);
        // 订单号同下单时提交的orderNum
        map.put("origOrderNum", orderNumber);
        // 交易方向:固定值 Q
        map.put("txndir", "Q");
        // 撤销交易 : CANC
        map.put("busicd", "CANC");
        // 机构代码 : 10130001
        map.put("inscd", "10130001");
        // 商户代码
        map.put("mchntid", mMerchantId);
        // 交易终端号Id
        map.put("terminalid", mTerminalId);

        String sign = CloudPayUtil.encrypt(CloudPayUtil.sortASCII(map)
                + mMerchantKey, "SHA-256");
        map.put("sign", sign);
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Requester.post(Constants.CloudPay.CLOUD_URL, jsonObject,
                CloudPayResponseEntity.class,
                new RequestListener<CloudPayResponseEntity>() {

                    @Override
                    public void onSuccess(CloudPayResponseEntity entity) {
                        super.onSuccess(entity);
                        if (entity != null) {
                            String respcd = entity.respcd;
                            // A "00" reply stops the cancel loop through 110. The check on 110
                            // keeps repeated successes from posting it again.
                            if ("00".equals(respcd) && cloudPayCancelState != 110) {
                                mHandle.sendEmptyMessage(110);
                            }
                        } else {
                            Log.i("PayDetailFragment", "cloudPayCancelOrderRequest entity = null");
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        Log.i("PayDetailFragment", "cloudPayCancelOrderRequest " +
                                "onError : errorCode = " + errorCode
                                + "//errorMsg = " + errorMsg);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg,
                                          Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        Log.i("PayDetailFragment", "cloudPayCancelOrderRequest onFailure : " +
                                "errorCode = " + errorCode
                                + "//errorMsg = " + errorMsg
                                + "//throwable = " + throwable);
                    }

                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);
                    }
                });

    }

    /**
     * Sends one message per five-second tick: 109 (send a cancel) for counts 1 to 6, then 108 at
     * count 7, which stops the loop. A 110 from a confirmed cancel also ends it at the next check.
     * Example: started at t=0, cancels go out near 0, 5, 10, 15, 20 and 25 s, and 108 near 30 s.
     */
    private class CycleCancelOrderThread extends Thread {

        @Override
        public void run() {
            while (!stopCancelOrderThread) {
                cancelCount++;
                if (cancelCount == 7) {
                    // 取消循环
                    stopCancelOrderThread = true;
                    mHandle.sendEmptyMessage(108);
                } else {
                    mHandle.sendEmptyMessage(109);
                }
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sleeps five seconds before each tick, then sends 107 (query) for counts 1 to 18 and 106
     * (timeout) at count 19. A payment therefore has about 95 s before the cancel flow starts.
     */
    private class CycleQueryThread extends Thread {
        /**
         * The generation is captured at construction, right after startCycleQuery increments
         * queryGeneration. An older thread sees the mismatch and exits without sending, even
         * though stopThread was reset to false.
         */
        private final int generation = queryGeneration;

        @Override
        public void run() {
            while (!stopThread && generation == queryGeneration) {
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the sleep, so a thread that was replaced, or whose fragment
                // detached during the wait, sends nothing.
                if (getActivity() != null && generation == queryGeneration) {
                    count++;
                    if (count == 19) {
                        // 取消此循环
                        stopThread = true;
                        mHandle.sendEmptyMessage(106);
                    } else {
                        mHandle.sendEmptyMessage(107);
                    }
                }
            }
        }

    }

    /**
     * State, flag and counter are reset and the generation is incremented before the new thread is
     * constructed, because the thread reads queryGeneration when it is built.
     */
    private void startCycleQuery() {
        cloudPayState = 105;
        stopThread = false;
        count = 0;
        queryGeneration++;
        new CycleQueryThread().start();
    }

    /**
     * 先查询订单状态，未支付成功则开始循环撤销订单
     */
    private void startCycleCancel() {
        // Copies orderNO into cancelOrderNO so a later pre-order cannot redirect the cancel, marks
        // the pending check with 109, and queries first. The answer either reports success or
        // sends 112 to start the cancel loop.
        cloudPayCancelState = 109;
        cancelOrderNO = orderNO;
        cloudPayQueryOrderRequest(cancelOrderNO);
    }

    /* 当Dialog 消失后 */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing during barcode placement (101) or QR polling (105) starts the
        // query-then-cancel flow, which keeps running through the Handler after the dialog is
        // gone. The state is then reset to 0 and polling stopped, so a later 112 only starts the
        // cancel loop and shows no result.
        super.onDismiss(dialog);
        if (cloudPayState == 101
                || cloudPayState == 105) {
            // 撤销正在进行的订单
            startCycleCancel();
            ToastUtil.showToastShort(R.string.cancellation_of_payment);
        }
        mBitmapQrcode = null;
        cloudPayState = 0;
        stopThread = true;
    }

    /**
     * 客户付款码支付，由activity调用
     */
    public void startCloudPayPlaceOrderRequest(String barcode) {
        // State 101 is set first so that closing during the request cancels it. The bar is cleared
        // unless it is already loading and is restarted in green, then the result panel slides in
        // and the order is placed.
        cloudPayState = 101;
        if (!lbResult.isLoading) {
            lbResult.clear();
        }
        lbResult.setProgressColor(mLoadingBarColorGreen);
        lbResult.loading();
        payResult();
        cloudPayPlaceOrderRequest(barcode);
    }

    /**
     * Returns the trimmed amount text; valid only after initView has bound etPay.
     */
    public String getEtPayAmount() {
        String amount = etPay.getText().toString().trim();
        return amount;
    }
}
