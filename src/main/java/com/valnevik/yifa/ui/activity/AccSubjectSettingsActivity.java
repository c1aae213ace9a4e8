/*
 * Shows four payment-method rows and lets the user pick an accounting subject for each, then posts
 * the choices to the server. Both the subject list and the current payment-type settings are first
 * read from DataSaver, and whichever is missing is fetched over HTTP. Rows are labelled only once
 * both pieces of data exist, whether that happens in initData or in whichever fetch callback
 * finishes last. A wheel dialog edits one slot at a time, writing the new id into both
 * phonePayTypeList and phonePayTypeListInfo. The right title button saves phonePayTypeListInfo.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AccSubjectListEntity;
import com.valnevik.yifa.net.custom.entity.PhonePayTypeListEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.AccSubjectItem;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 科目设置页面
 *
 */

public class AccSubjectSettingsActivity extends BaseActivity implements View.OnClickListener {


    /**
     * The four rows map to fixed slots 0 to 3 in phonePayTypeList: WeChat, Alipay, POS, cash.
     */
    TitleView titleView;
    AccSubjectItem accWeChatPay;
    AccSubjectItem accAlipayPay;
    AccSubjectItem accPosPay;
    AccSubjectItem accXianJinPay;

    /**
     * Stays null until DataSaver or the FetchList request supplies it; every reader checks for
     * null first.
     */
    private List<AccSubjectListEntity.ValueEntity> accSubjectListInfo;
    /**
     * The object that savePhonePayTypeList serializes, so each edit made in the dialog must also
     * be written into it.
     */
    private PhonePayTypeListEntity.ValueEntity phonePayTypeListInfo;
    /**
     * Holds the four ids in the order WeiXinPayId, ZhiFuBaoPayId, YinLianPosPayId,
     * XianJinPosPayId. It is either empty or holds exactly four, since each fill clears it and
     * adds four, so a size above zero is enough to make indexes 0 to 3 valid.
     */
    private List<Integer> phonePayTypeList = new ArrayList<>();

    /**
     * Wheel row the user is on while the dialog is open, read by its OK handler as an index into
     * accSubjectListInfo.
     */
    private int mPosition;
    /**
     * Base address for every request in this screen, so it must be set before initData can start a
     * fetch.
     */
    private String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accsubject_settings);

        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        // initView must run first because initData calls setAccSubject on the rows it binds.
        initView();
        initData();
    }

    private void initData() {
        phonePayTypeListInfo = DataSaver.getPhonePayTypeList();
        accSubjectListInfo = DataSaver.getAccSubjectListData();

        // Fetches silently (false means no loading dialog or toasts); if the pay types are already
        // present, the callback labels the rows itself.
        if (accSubjectListInfo == null) {
            LogUtil.e("initData", "accSubjectListInfo == null");
            getAccSubjectList(mainUrl, false);
        }

        if (phonePayTypeListInfo != null) {
            phonePayTypeList.clear();
            phonePayTypeList.add(phonePayTypeListInfo.WeiXinPayId);
            phonePayTypeList.add(phonePayTypeListInfo.ZhiFuBaoPayId);
            phonePayTypeList.add(phonePayTypeListInfo.YinLianPosPayId);
            phonePayTypeList.add(phonePayTypeListInfo.XianJinPosPayId);
        } else {
            LogUtil.e("initData", "phonePayTypeListInfo == null");
            getPhonePayTypeList(mainUrl, false);
        }

        // When either piece is still missing, the fetch callback that completes later does this
        // labelling instead.
        if (phonePayTypeList.size() > 0 && accSubjectListInfo != null) {
            accWeChatPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(0)));
            accAlipayPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(1)));
            accPosPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(2)));
            accXianJinPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(3)));
        }
    }


    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        accWeChatPay = (AccSubjectItem) findViewById(R.id.accWeChatPay);
        accAlipayPay = (AccSubjectItem) findViewById(R.id.accAlipayPay);
        accPosPay = (AccSubjectItem) findViewById(R.id.accPosPay);
        accXianJinPay = (AccSubjectItem) findViewById(R.id.accXianJinPay);

        accWeChatPay.setOnClickListener(this);
        accAlipayPay.setOnClickListener(this);
        accXianJinPay.setOnClickListener(this);
        accPosPay.setOnClickListener(this);


        // The right text button saves rather than finishes; the screen closes only when the save
        // succeeds.
        titleView.setLeftIconClickListener(v -> finish());
        titleView.setRightTextClickListener(view -> {
            savePhonePayTypeList(mainUrl);
        });
    }

    /**
     * Scans the whole list without breaking, so with duplicate ids the last match wins: for [{Id
     * 5, "A"}, {Id 5, "B"}] and id 5 it returns "B". With no match or no list it returns an empty
     * string, which leaves the row label blank.
     */
    private String getAccSubjectName(int id) {
        String accName = "";
        if (accSubjectListInfo != null && accSubjectListInfo.size() > 0) {
            for (AccSubjectListEntity.ValueEntity accSubject : accSubjectListInfo) {
                if (accSubject.Id == id) {
                    accName = accSubject.Name;
                }
            }
        }
        return accName;
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing until the payment types have been loaded, because the slot ids come
        // from this list.
        if (phonePayTypeList.size() > 0) {
            switch (view.getId()) {
                case R.id.accWeChatPay:
                    selectAccSubjectDialog(phonePayTypeList.get(0), 0);
                    break;
                case R.id.accAlipayPay:
                    selectAccSubjectDialog(phonePayTypeList.get(1), 1);
                    break;
                case R.id.accPosPay:
                    selectAccSubjectDialog(phonePayTypeList.get(2), 2);
                    break;
                case R.id.accXianJinPay:
                    selectAccSubjectDialog(phonePayTypeList.get(3), 3);
                    break;
            }
        }
    }

    /**
     * accSubjectId is the slot's current subject, used to preselect the wheel row; index is the
     * slot (0 to 3) that OK writes back to.
     */
    private void selectAccSubjectDialog(final int accSubjectId, final int index) {
        if (accSubjectListInfo != null && phonePayTypeListInfo != null) {
            WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
            List<String> wheelData = new ArrayList<>();
            // Reset for each dialog. If the current id is not in the list, setIndex is never
            // called and mPosition stays 0, so pressing OK without scrolling assigns the first
            // subject.
            mPosition = 0;
            for (AccSubjectListEntity.ValueEntity item : accSubjectListInfo) {
                wheelData.add(item.Name);
                if (item.Id == accSubjectId) {
                    mPosition = accSubjectListInfo.indexOf(item);
                    dialog.setIndex(mPosition);
                }
            }
            dialog.setWheelData(wheelData);
            // mPosition starts at the preselected row and follows the wheel's selection. The OK
            // handler reads it as an index into accSubjectListInfo.
            dialog.setOnWheelItemSelectedListener((position, data) -> mPosition = position);
            dialog.setOkBtnClickListener(v -> {
                // Updates the list used for later dialogs and the object that gets saved; the
                // switch also refreshes the visible row.
                phonePayTypeList.set(index, accSubjectListInfo.get(mPosition).Id);
                switch (index) {
                    case 0:
                        phonePayTypeListInfo.WeiXinPayId = accSubjectListInfo.get(mPosition).Id;
                        accWeChatPay.setAccSubject(accSubjectListInfo.get(mPosition).Name);
                        break;
                    case 1:
                        phonePayTypeListInfo.ZhiFuBaoPayId = accSubjectListInfo.get(mPosition).Id;
                        accAlipayPay.setAccSubject(accSubjectListInfo.get(mPosition).Name);
                        break;
                    case 2:
                        phonePayTypeListInfo.YinLianPosPayId = accSubjectListInfo.get(mPosition).Id;
                        accPosPay.setAccSubject(accSubjectListInfo.get(mPosition).Name);
                        break;
                    case 3:
                        phonePayTypeListInfo.XianJinPosPayId = accSubjectListInfo.get(mPosition).Id;
                        accXianJinPay.setAccSubject(accSubjectListInfo.get(mPosition).Name);
                        break;
                }
            });
            dialog.setTitle(getString(R.string.select_accsubject));
            dialog.show();
        } else {
            // Shown when either dataset is missing. Confirming fetches only one of them, the
            // subject list first, with loading dialog and toasts; if both are missing, a second
            // tap is needed to fetch the pay types.
            new android.support.v7.app.AlertDialog.Builder(mActivity)
                    .setTitle(R.string.receive_dialog_title)
                    .setMessage(R.string.accsubject_dialog_message)
                    .setPositiveButton(getString(R.string.select_true), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        if (accSubjectListInfo == null) {
                            getAccSubjectList(mainUrl, true);
                        } else if (phonePayTypeListInfo == null) {
                            getPhonePayTypeList(mainUrl, true);
                        }
                    })
                    .setNegativeButton(getString(R.string.select_false), (dialogInterface, i) -> dialogInterface.dismiss())
                    .show()
                    .setCancelable(false);
        }
    }

    /**
     * Posts to /FetchList with a fixed filter "classId = 1" and no paging.
     */
    private void getAccSubjectList(String url, final boolean isShowDialog) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "AccSubjectList");
        params.put("Body", "classId = 1");
        params.put("Param", "");
        params.put("PageInfo", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, AccSubjectListEntity.class, new RequestListener<AccSubjectListEntity>() {

            LoadingDialog mLoadingDialog;

            @Override
            public void onStart() {
                super.onStart();
                // The dialog is created on every call but shown only when isShowDialog is true;
                // onFinish dismisses it under the same condition.
                mLoadingDialog = new LoadingDialog(mActivity, getString(R.string.loading_dialog_accsubject));
                if (isShowDialog) {
                    mLoadingDialog.show();
                }
            }

            @Override
            public void onSuccess(AccSubjectListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    // Unlike the pay-type fetch, Value is not null-checked, so the list may become
                    // null here; the check below guards the row update.
                    accSubjectListInfo = entity.Value;
                    DataSaver.setAccSubjectListData(accSubjectListInfo);
                    if (isShowDialog) {
                        ToastUtil.showToastShort(getString(R.string.get_accsubject_success));
                    }
                    LogUtil.e("获取收款账户", "成功");

                    if (phonePayTypeList.size() > 0 && accSubjectListInfo != null) {
                        accWeChatPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(0)));
                        accAlipayPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(1)));
                        accPosPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(2)));
                        accXianJinPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(3)));
                    }

                } else {
                    // Logs the server's Information, falling back to the generic network message
                    // when there is none.
                    LogUtil.e("获取收款账户", entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
                    if (isShowDialog) {
                        ToastUtil.showToastShort(getString(R.string.get_accsubject_failure));
                    }
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                if (isShowDialog) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Uses the current user's DepartmentId, or 100 when no user is stored.
     */
    private void getPhonePayTypeList(String url, final boolean isShowDialog) {
        int departmentId;
        if (DataSaver.getCurrentUser() != null) {
            departmentId = DataSaver.getCurrentUser().DepartmentId;
        } else {
            departmentId = 100;
        }
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PhonePayType");
        // With DepartmentId 7 the body becomes "id =7".
        params.put("Body", "id =" + departmentId);
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");

        Requester.post(url + "/Fetch", params, PhonePayTypeListEntity.class, new RequestListener<PhonePayTypeListEntity>() {

            LoadingDialog mLoadingDialog;

            @Override
            public void onStart() {
                super.onStart();
                mLoadingDialog = new LoadingDialog(mActivity, getString(R.string.loading_dialog_accsubject));
                if (isShowDialog) {
                    mLoadingDialog.show();
                }
            }

            @Override
            public void onSuccess(PhonePayTypeListEntity entity) {
                super.onSuccess(entity);
                // A response without Value counts as a failure, so the cache and in-memory state
                // are left untouched.
                if (!entity.HasError && entity.Value != null) {
                    DataSaver.setPhonePayTypeList(entity.Value);
                    LogUtil.e("获取收付款方式接口", "Success");
                    phonePayTypeListInfo = entity.Value;
                    // Clearing first keeps the list at exactly four entries across repeated
                    // fetches.
                    phonePayTypeList.clear();
                    phonePayTypeList.add(phonePayTypeListInfo.WeiXinPayId);
                    phonePayTypeList.add(phonePayTypeListInfo.ZhiFuBaoPayId);
                    phonePayTypeList.add(phonePayTypeListInfo.YinLianPosPayId);
                    phonePayTypeList.add(phonePayTypeListInfo.XianJinPosPayId);
                    if (isShowDialog) {
                        ToastUtil.showToastShort(getString(R.string.get_accsubject_success));
                    }

                    if (phonePayTypeList.size() > 0 && accSubjectListInfo != null) {
                        accWeChatPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(0)));
                        accAlipayPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(1)));
                        accPosPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(2)));
                        accXianJinPay.setAccSubject(getAccSubjectName(phonePayTypeList.get(3)));
                    }

                } else {
                    LogUtil.e("获取收付款方式接口", "Failure");
                    if (isShowDialog) {
                        ToastUtil.showToastShort(getString(R.string.get_accsubject_failure));
                    }
                }
            }

            // onError and onFailure only log; no toast is shown even when isShowDialog is true,
            // though onFinish still dismisses the dialog.
            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("获取收付款方式接口", "onError");
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("获取收付款方式接口", "onFailure");
                LogUtil.e("获取收付款方式接口 errorMsg ", errorMsg);
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                if (isShowDialog) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Does nothing when no user is stored. The body is phonePayTypeListInfo as JSON passed through
     * ZipUtil.gzip, and Param wraps the department id in brackets, for example "[7]".
     */
    private void savePhonePayTypeList(String url) {
        if (DataSaver.getCurrentUser() != null) {
            int departmentId = DataSaver.getCurrentUser().DepartmentId;
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "PhonePayType");
            params.put("Body", ZipUtil.gzip(JSON.toJSONString(phonePayTypeListInfo)));
            params.put("Token", AppInfoUtil.getToken());
            params.put("Param", "[" + departmentId + "]");
            Requester.post(url + "/Save", params, PhonePayTypeListEntity.class, new RequestListener<PhonePayTypeListEntity>() {
                @Override
                public void onSuccess(PhonePayTypeListEntity entity) {
                    super.onSuccess(entity);
                    // Success needs both no error and a non-null Value; only then does the screen
                    // close, while on failure it stays open with the edits kept.
                    if (!entity.HasError && entity.Value != null) {

                        LogUtil.e("保存收付款方式", "Success");
                        ToastUtil.showToastShort(getString(R.string.save_success));
                        finish();
                    } else {
                        LogUtil.e("保存收付款方式", "Failure");
                        ToastUtil.showToastShort(getString(R.string.save_failure));
                    }
                }
            });
        }
    }
}
