/*
 * Lets the user create, edit, audit, un-audit or delete a stock allot bill that moves goods from
 * an out warehouse to an in warehouse. The bill is first loaded from the server, either by
 * fetching an existing id or by asking /Create for a blank one. It is then held in orderInfo,
 * which the pickers, the remark watcher, the item list adapter and every request read and change.
 * Changing the price system refetches each product's price, and the name is committed only after
 * the last reply. Saving posts the gzipped JSON bill to /SaveLoad, and auditing posts it to
 * /Execute; auditing an unsaved bill saves first and then chains the audit. The refresh flag makes
 * the screen report RESULT_OK when it closes, and the item list is handed to DataSaver while the
 * screen lives.
 */
package com.valnevik.yifa.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.CurrentUserEntity;
import com.valnevik.yifa.net.custom.entity.DepartmentListEntity;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.entity.StockAllotBillEntity;
import com.valnevik.yifa.ui.adapter.StockAllotBillItemRecycleViewAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.JsonUtils;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PriceSystemGeneratorComplete;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;
import com.valnevik.yifa.vo.PriceSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * The view fields are bound in initView. orderInfo stays null until the fetch or create reply
 * arrives, so every listener that touches it checks for null first.
 */
public class CreateStockAllotBillActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    TextView tvActualPrice;
    TextView tvTotalGoods;

    CustomEditItem ciOutWarehouseName;
    CustomEditItem ciInWarehouseName;
    CustomEditItem ciAllotBillPrice;
    CustomEditItem ciDepartment;
    RecyclerView lvContent;
    CustomEditItem ciDate;
    CustomEditItem ciAgent;
    CustomEditItem ciRemark;
    TextView tvSave;
    TextView tvAudit;
    TextView tvAntiAudit;
    FrameLayout flContentCover;
    CustomEditItem ciReceiveMethod;
    ImageView ivOrderDeleted;
    RelativeLayout rlAddIcons;
    TextView tvScan;
    TextView tvManualAdd;
    /**
     * Chosen once in onCreate. Every request method receives it as its url argument and appends an
     * endpoint such as /Fetch or /SaveLoad.
     */
    private String mainUrl;

    /**
     * Taken from the DataSaver cache only when it holds at least one warehouse. Otherwise it stays
     * null and both warehouse pickers ignore taps.
     */
    private List<RepositoryListEntity.ValueEntity> repositoryList;
    private StockAllotBillItemRecycleViewAdapter mItemAdapter;
    /**
     * Read from the intent. The value 2 opens an existing bill in the locked, audited state.
     */
    private int type;
    /**
     * Read from the intent with a default of 0, and 0 means a new bill is being created.
     */
    private int orderId;
    /**
     * Cleared in onStart and restored in onFinish of each product price request. The price-system
     * loop issues a request for an item only while it is true.
     */
    private boolean finish = true;
    /**
     * Id of the committed price system, passed to the scan and manual-add screens. It changes only
     * when a price-system pick is committed, so a new bill keeps its initial 0 until then.
     */
    private int allotPriceId;
    /**
     * Set after a successful save, audit or delete. Leaving through the title back icon or the
     * back key then reports RESULT_OK to the caller.
     */
    private boolean refresh;
    private StockAllotBillEntity.ValueEntity orderInfo;
    /**
     * Handed to the item adapter when it is first created, so changing it later has no effect on
     * rows already shown.
     */
    private boolean VIEW_PURCHASEPRICE_PERMISSION;
    /**
     * Audit reads this flag to decide whether it can send the bill directly or must save it first.
     */
    private boolean isSave;//保存成功后置为true；
    private List<DepartmentListEntity.ValueEntity> mDepartmentListEntityList;//部门
    private LoadingDialog mLoadingDialog;
    /**
     * Reset to 0 before the loop in the price-system picker, raised once per issued request and
     * lowered once per successful reply. For example, three items give 3, and the third successful
     * reply takes it to 0 and commits.
     */
    private int pendingPriceCount;//尚未返回的调拨价请求数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_stock_allot_bill);
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;//公众包的地址
        } else {//普通用户
            mainUrl = Constants.CUrl.BASE_URL;//用户的真实地址
        }
        // Both run after mainUrl is set, because initView starts network requests with it at once.
        initPermission();
        initView();
    }

    private void initPermission() {
        // The experience account and administrators always get the purchase-price view. Other
        // users get whatever boolean is stored under the preference key.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            VIEW_PURCHASEPRICE_PERMISSION = true;
        } else {
            VIEW_PURCHASEPRICE_PERMISSION = PreferencesUtil.getBoolean("viewpurchaseprice_permission");
        }
    }

    /**
     * Binds the views and wires every listener, then starts either the fetch or the create
     * request. Pickers are attached before any data exists, which is why their OK handlers check
     * orderInfo.
     */
    private void initView() {

        titleView = ((TitleView) findViewById(R.id.titleView));
        tvActualPrice = ((TextView) findViewById(R.id.tvActualPrice));
        tvTotalGoods = ((TextView) findViewById(R.id.tv_totalGoods));
        ciOutWarehouseName = ((CustomEditItem) findViewById(R.id.ciOutWarehouseName));
        ciInWarehouseName = ((CustomEditItem) findViewById(R.id.ciInWarehouseName));
        ciAllotBillPrice = ((CustomEditItem) findViewById(R.id.ciAllotBillPrice));
        ciDepartment = ((CustomEditItem) findViewById(R.id.ciDepartment));
        lvContent = ((RecyclerView) findViewById(R.id.lvContent));
        ciDate = ((CustomEditItem) findViewById(R.id.ciDate));
        ciAgent = ((CustomEditItem) findViewById(R.id.ciAgent));
        ciRemark = ((CustomEditItem) findViewById(R.id.ciRemark));
        tvSave = ((TextView) findViewById(R.id.tvSave));
        tvAudit = ((TextView) findViewById(R.id.tvAudit));
        tvAntiAudit = ((TextView) findViewById(R.id.tvAntiAudit));
        tvScan = ((TextView) findViewById(R.id.tvScan));
        tvManualAdd = ((TextView) findViewById(R.id.tvManualAdd));
        flContentCover = ((FrameLayout) findViewById(R.id.flContentCover));
        ciReceiveMethod = ((CustomEditItem) findViewById(R.id.ciReceiveMethod));
        ivOrderDeleted = ((ImageView) findViewById(R.id.ivOrderDeleted));
        rlAddIcons = ((RelativeLayout) findViewById(R.id.rlAddIcons));
        tvSave.setOnClickListener(this);
        tvAudit.setOnClickListener(this);
        tvScan.setOnClickListener(this);
        tvManualAdd.setOnClickListener(this);
        tvAntiAudit.setOnClickListener(this);
        titleView.setLeftIconClickListener(v -> {
            // RESULT_OK is sent only if something was saved, audited or deleted, so the caller can
            // decide whether to reload.
            if (refresh) {
                setResult(RESULT_OK);
            }
            finish();
        });

        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is the only path into deleteOrder. The negative button
                // just closes it.
                new AlertDialog.Builder(mActivity).setTitle(R.string.receive_dialog_title).setMessage(R.string
                        .order_delete_warn).setNegativeButton(getString(R.string.select_false), new DialogInterface
                        .OnClickListener() {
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
                }).show()
                        .setCancelable(false);
            }
        });
        titleView.setRightTextVisibility(View.GONE);
        // A missing extra gives 0, which takes the create branch below.
        orderId = getIntent().getIntExtra("orderId", 0);
        type = getIntent().getIntExtra("type", 0);
        if (orderId != 0) {
            getStockAllotBillData(mainUrl);
            // The same locked state that changeBtnType applies after a successful audit: no save,
            // delete or add controls, a disabled audit button and a visible anti-audit button.
            if (type == 2) {
                flContentCover.setClickable(true);
                titleView.setRightImageVisibility(View.GONE);
                tvSave.setVisibility(View.GONE);
                rlAddIcons.setVisibility(View.GONE);
                tvAudit.setText(getString(R.string.approved));
                tvAudit.setBackgroundColor(Color.parseColor("#777777"));
                tvAudit.setEnabled(false);
                //反审核
                tvAntiAudit.setVisibility(View.VISIBLE);
                tvAntiAudit.setBackgroundColor(Color.parseColor("#dd4510"));
                tvAntiAudit.setText(R.string.anti_audit);
            }
        } else {
            // A new bill has nothing to delete yet. The delete icon appears only after the first
            // successful save.
            titleView.setRightImageVisibility(View.GONE);
            createStockAllotBillInfo(mainUrl);
        }

        // Starts the agent list fetch when nothing is cached. Until it lands, the agent picker
        // returns without opening.
        if (DataSaver.getAgentListData() == null) {
            MainActivity.getAgentList(mainUrl);
        }


        if (DataSaver.getRepositoryList() != null && DataSaver.getRepositoryList().Value != null && DataSaver
                .getRepositoryList().Value.size() > 0) {
            repositoryList = DataSaver.getRepositoryList().Value;
        }

        // Disabling the text box means the warehouse can only be set through the picker below.
        ciOutWarehouseName.getEditText().setEnabled(false);
        ciOutWarehouseName.setOnItemClickListener(new View.OnClickListener() {
            // Holds the last position the wheel reported. It belongs to the listener, so it starts
            // at 0 and keeps its value between openings of the dialog.
            private int mPosition;

            @Override
            public void onClick(View v) {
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
                            // A pick made before the bill has loaded is dropped with a toast,
                            // because there is no bill to write it into.
                            if (orderInfo != null) {
                                RepositoryListEntity.ValueEntity repository = repositoryList.get(mPosition);
                                ciOutWarehouseName.getEditText().setText(repository.Name);
                                // Both the id and the name are written. Save and audit compare the
                                // ids to refuse a bill whose two warehouses are the same.
                                orderInfo.OutWarehouseId = repository.Id;
                                orderInfo.OutWarehouseName = repository.Name;
                            } else {
                                ToastUtil.showToastShort(getString(R.string.data_is_not_loaded));
                            }
                        }
                    });
                    dialog.setTitle(getString(R.string.select_stock_allot_bill_warehouse_out));
                    dialog.show();
                }
            }
        });

        // Same flow as the out-warehouse picker, writing the in-warehouse id and name instead.
        ciInWarehouseName.getEditText().setEnabled(false);
        ciInWarehouseName.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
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
                            if (orderInfo != null) {
                                RepositoryListEntity.ValueEntity repository = repositoryList.get(mPosition);
                                ciInWarehouseName.getEditText().setText(repository.Name);
                                orderInfo.InWarehouseId = repository.Id;
                                orderInfo.InWarehouseName = repository.Name;
                            } else {
                                ToastUtil.showToastShort(getString(R.string.data_is_not_loaded));
                            }
                        }
                    });
                    dialog.setTitle(getString(R.string.select_stock_allot_bill_warehouse_in));
                    dialog.show();
                }
            }
        });

        // Needs a loaded bill. If the department list has not been fetched yet, this tap fetches
        // it, and the reply opens its own picker. Once the list is kept, later taps open this
        // dialog directly.
        ciDepartment.setOnItemClickListener(new View.OnClickListener() {
            int mPosition;

            @Override
            public void onClick(View v) {
                if (orderInfo != null) {
                    if (mDepartmentListEntityList != null && mDepartmentListEntityList.size() > 0) {
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateStockAllotBillActivity.this);
                        List<String> wheelData = new ArrayList<>();
                        for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                            wheelData.add(item.Name);
                            // Opens the wheel at the bill's current department by matching ids.
                            // For example, DepartmentId 7 found at list index 2 gives index 2.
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
                                // Reads the same list that built the wheel, so the position maps
                                // to the department whose name was shown.
                                orderInfo.DepartmentId = mDepartmentListEntityList.get(mPosition).Id;
                                orderInfo.DepartmentName = mDepartmentListEntityList.get(mPosition).Name;
                                ciDepartment.getEditText().setText(orderInfo.DepartmentName);
                            }
                        });
                        dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_department));
                        dialog.show();
                    } else {
                        getDepartmentList(mainUrl);//只在赋值前获取一次;
                    }
                }
            }
        });
        // The agent picker is always attached; it opens only once the agent list has been cached.
        ciAgent.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (DataSaver.getAgentListData() == null) {
                    return;
                }
                WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateStockAllotBillActivity.this);
                List<String> wheelData = new ArrayList<>();
                // A null Value gives an empty wheel, and pressing OK on it would then look up a
                // position in that null list.
                if (DataSaver.getAgentListData().Value != null) {
                    for (AgentListEntity.ValueEntity item : DataSaver.getAgentListData().Value) {
                        wheelData.add(item.Name);
                        // Preselects the bill's current agent once the bill has loaded. Before
                        // that, the wheel opens at its default index.
                        if (orderInfo != null && item.Id == orderInfo.EmployeeId) {
                            dialog.setIndex(((DataSaver.getAgentListData())).Value.indexOf(item));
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
                        // setEmployee always updates the text box, but it writes to the bill only
                        // when one is loaded.
                        setEmployee(DataSaver.getAgentListData().Value.get(mPosition));
                    }
                });
                dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_agent));
                dialog.show();
            }
        });

        // The wheel shows the names from PriceSystemGeneratorComplete, and OK looks up
        // PriceSystemList by the same index. The two lists must therefore keep the same order.
        ciAllotBillPrice.getEditText().setEnabled(false);
        ciAllotBillPrice.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateStockAllotBillActivity.this);
                dialog.setWheelData(PriceSystemGeneratorComplete.getPriceSystemName());

                dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, Object o) {
                        mPosition = position;
                    }
                });

                dialog.setOkBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PriceSystem.PriceSystemListEntity priceSystem = PriceSystemGeneratorComplete.getInstance
                                ().PriceSystemList.get(mPosition);
                        // Picking the name the bill already has does nothing, and so does any pick
                        // made before the bill has loaded.
                        if (orderInfo != null && !priceSystem.Name.equals(orderInfo.AllotBillPrice)) {
                            // With items, every item's price must be refetched first. The new name
                            // and id are committed by the last reply in getProductData, not here.
                            if (orderInfo.StockAllotBillItemList.size() > 0) {
                                mLoadingDialog = new LoadingDialog(CreateStockAllotBillActivity.this, getString(R.string
                                        .loading_allot_price));
                                mLoadingDialog.show();
                                // The counter is reset before the loop, so it always equals the
                                // number of requests issued by this pick.
                                pendingPriceCount = 0;
                                for (int i = 0; i < orderInfo.StockAllotBillItemList.size(); i++) {
                                    // Items are skipped while a price request sits between its
                                    // onStart and onFinish. Only issued requests are counted, so
                                    // the commit still waits for exactly those.
                                    if (finish) {
                                        pendingPriceCount++;
                                        getProductData(mainUrl, orderInfo.StockAllotBillItemList.get(i).ProductId, i,
                                                priceSystem);
                                    }
                                }
                            } else {
                                // An empty bill needs no repricing, so the choice is committed at
                                // once.
                                orderInfo.AllotBillPrice = priceSystem.Name;
                                allotPriceId = priceSystem.Id;
                                ciAllotBillPrice.getEditText().setText(priceSystem.Name);
                            }
                        }
                    }
                });
                dialog.setTitle(getString(R.string.select_allot_bill_price));
                dialog.show();
            }
        });
        // Copies every edit into the bill, so save and audit always send the current text.
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is copied as it is, so clearing the field clears the Remark on the
                // bill.
                if (orderInfo != null) {
                    orderInfo.Remark = s.toString();
                }
            }
        });

    }

    /**
     * Fetches one product and takes the price that matches the chosen price system. It writes that
     * price into the item at index and recomputes that item's total. When the last outstanding
     * reply arrives, it commits the price system for the whole bill.
     */
    private void getProductData(String url, int productId, int index, PriceSystem.PriceSystemListEntity priceSystem) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "Product");
        // The product is selected by an Id= expression in the Body, the same form
        // getStockAllotBillData uses for the bill.
        params.put("Body", "Id=" + productId);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, GoodsDetailEntity.class, new RequestListener<GoodsDetailEntity>() {

            @Override
            public void onStart() {
                super.onStart();
                // Marks a request as in flight for the finish guard in the price-system loop.
                finish = false;
            }

            @Override
            public void onSuccess(GoodsDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    //保存价格
                    double price = 0;
                    // The chosen price system's id picks one of Price0 to Price10. Any id outside
                    // 0–10 leaves the price at 0.
                    switch (priceSystem.Id) {
                        case 0:
                            price = entity.Value.Price0;
                            break;
                        case 1:
                            price = entity.Value.Price1;
                            break;
                        case 2:
                            price = entity.Value.Price2;
                            break;
                        case 3:
                            price = entity.Value.Price3;
                            break;
                        case 4:
                            price = entity.Value.Price4;
                            break;
                        case 5:
                            price = entity.Value.Price5;
                            break;
                        case 6:
                            price = entity.Value.Price6;
                            break;
                        case 7:
                            price = entity.Value.Price7;
                            break;
                        case 8:
                            price = entity.Value.Price8;
                            break;
                        case 9:
                            price = entity.Value.Price9;
                            break;
                        case 10:
                            price = entity.Value.Price10;
                            break;
                        default:
                            break;
                    }
                    // The item is found by the position captured when the request was sent, so the
                    // list must keep its order until every reply is in.
                    StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity item = orderInfo
                            .StockAllotBillItemList.get(index);
                    item.BasicUnitPrice = price;
                    // For example, a unit price of 12.5 and a BasicQuantity of 4 give a TotalPrice
                    // of 50.
                    item.TotalPrice = item.BasicUnitPrice * item.BasicQuantity;
                    // Only the last response to arrive commits the new price name and id and
                    // refreshes the rows. Earlier responses just update their own item.
                    if (--pendingPriceCount == 0) {
                        // createItemView sums every item's TotalPrice into the bill total before
                        // the new price name is shown.
                        createItemView();
                        ciAllotBillPrice.getEditText().setText(priceSystem.Name);
                        orderInfo.AllotBillPrice = priceSystem.Name;
                        allotPriceId = priceSystem.Id;
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                        }
                    }
                } else {
                    // A server error dismisses the loading dialog without lowering the counter, so
                    // the bill's price name and id stay as they were.
                    ToastUtil.showToastShort(getString(R.string.set_allotbillprice_failed_server));
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // The failing item's index is logged to show which product's price could not be
                // fetched.
                ToastUtil.showToastShort(getString(R.string.set_allotbillprice_failed_network));
                LogUtil.e("设置调拨价失败，网络异常", "" + index);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }


            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Runs on success and on failure, so the finish flag is restored in either case.
                finish = true;
            }
        });
    }


    /**
     * Any value other than 1 switches to the locked, audited layout. After a successful audit it
     * is called with 2.
     */
    private void changeBtnType(int type) {
        if (type != 1) {//类型变为审核完
            flContentCover.setClickable(true);
            titleView.setRightImageVisibility(View.GONE);
            tvSave.setVisibility(View.GONE);
            tvAudit.setText(getString(R.string.approved));
            rlAddIcons.setVisibility(View.GONE);
            tvAudit.setBackgroundColor(Color.parseColor("#777777"));
            tvAudit.setEnabled(false);
            //反审核
            tvAntiAudit.setVisibility(View.VISIBLE);
            tvAntiAudit.setBackgroundColor(Color.parseColor("#dd4510"));
            tvAntiAudit.setText(R.string.anti_audit);
        }
    }

    private void openScanPage() {
        // Does nothing until the bill has loaded. It passes the bill id, the committed
        // price-system id and the fixed type 3 to the scan screen.
        if (orderInfo != null) {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("allotBillPrice", allotPriceId);
            intent.putExtra("billId", orderInfo.Id);
            intent.putExtra("type", 3);
            startActivity(intent);
        }
    }

    private void openManualChoosePage() {
        // Same extras as openScanPage, sent to the manual goods list instead.
        if (orderInfo != null) {
            Intent intent = new Intent(this, GoodsListActivity.class);
            intent.putExtra("billId", orderInfo.Id);
            intent.putExtra("allotBillPrice", allotPriceId);
            intent.putExtra("type", 3);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvAntiAudit:
                // Un-audit sends the current bill straight away, with no checks. On success the
                // screen closes with RESULT_OK.
                auditStockAllotBillInfo(mainUrl, false);
                break;
            case R.id.tvAudit:
                if (orderInfo != null) {
                    // Audit makes the same three checks as save, in this order: at least one item,
                    // a price name, and different in and out warehouse ids.
                    if (orderInfo.StockAllotBillItemList.size() == 0) {
                        ToastUtil.showToastShort(getString(R.string.edit_unit_activity_save_item_none));
                        return;
                    }
                    if (StringUtil.isEmpty(orderInfo.AllotBillPrice)) {
                        ToastUtil.showToastShort(R.string.select_allotbillprice);
                        return;
                    }
                    if (orderInfo.InWarehouseId == orderInfo.OutWarehouseId) {
                        ToastUtil.showToastShort(getString(R.string.remind_allot_bill));
                        return;
                    }
                    // The auditor id and time are stamped onto the bill before it is sent. A
                    // missing current user leaves AuditedUserId as it was.
                    CurrentUserEntity.ValueEntity employee = DataSaver.getCurrentUser();
                    if (employee != null) {
                        orderInfo.AuditedUserId = employee.Id;
                    }
                    // Stored in seconds, like BillDate, which setData multiplies by 1000 before
                    // formatting.
                    orderInfo.AuditedTime = System.currentTimeMillis() / 1000;
                    // The audit is sent directly only for an existing bill that was saved during
                    // this session. Otherwise the bill is saved with isAudit true, and the save
                    // reply then chains the audit. An opened bill that has not been saved here is
                    // therefore saved first.
                    if (orderId != 0 && isSave) {
                        auditStockAllotBillInfo(mainUrl, true);
                    } else {//数据还未提交，先保存再审核
                        saveStockAllotBillInfo(mainUrl, true);
                    }
                }
                break;
            case R.id.tvManualAdd:
                openManualChoosePage();
                break;
            case R.id.tvSave:
                if (orderInfo == null) {
                    return;
                }
                // Save needs a loaded bill and passes the same three checks as audit before it
                // posts anything.
                if (orderInfo.StockAllotBillItemList.size() == 0) {
                    ToastUtil.showToastShort(getString(R.string.edit_unit_activity_save_item_none));
                    return;
                }
                if (StringUtil.isEmpty(orderInfo.AllotBillPrice)) {
                    ToastUtil.showToastShort(getString(R.string.select_allotbillprice));
                    return;
                }
                if (orderInfo.OutWarehouseId == orderInfo.InWarehouseId) {
                    ToastUtil.showToastShort(getString(R.string.remind_allot_bill));
                    return;
                }
                saveStockAllotBillInfo(mainUrl, false);
                break;
            case R.id.tvScan:
                openScanPage();
                break;
            default:
                break;
        }
    }

    /**
     * Posts the whole bill as gzipped JSON with an Audit or UnAudit command. The reply replaces
     * orderInfo and sets refresh.
     */
    private void auditStockAllotBillInfo(String url, final boolean isAudit) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockAllotBill");

        // The same serialize-then-gzip encoding that saveStockAllotBillInfo uses.
        String body = ZipUtil.gzip(JsonUtils.serialize(orderInfo));
        params.put("Body", body);
        params.put("Param", isAudit ? "[\"Audit\"]" : "[\"UnAudit\"]");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Execute", params, StockAllotBillEntity.class, new RequestListener<StockAllotBillEntity>
                () {
            @Override
            public void onSuccess(StockAllotBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    orderInfo = entity.Value;
                    ToastUtil.showToastShort(getString(isAudit ? R.string.audit_success : R.string
                            .anti_audit_successful));
                    refresh = true;
                    // After un-audit, the screen closes at once. After audit, it stays open in the
                    // locked state.
                    if (!isAudit) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        changeBtnType(2);
                    }
                } else {
                    // Shows the server's own message when it sends one, and falls back to the
                    // generic network text when it does not.
                    ToastUtil.showToastShort((entity.Information == null ? getString(R.string.network_exception)
                            : entity.Information.toString()));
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
     * Fetches the existing bill by orderId and renders it with setData(false), which keeps the
     * server values and fills in no defaults.
     */
    private void getStockAllotBillData(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockAllotBill");
        params.put("Body", "Id=" + orderId);
        params.put("Param", "[306]");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, StockAllotBillEntity.class, new RequestListener<StockAllotBillEntity>
                () {
            @Override
            public void onSuccess(StockAllotBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    orderInfo = entity.Value;
                    setData(false);
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_exception));
                }
            }
        });
    }

    /**
     * Sets the bill's agent from the agent list. The text box is updated even while no bill is
     * loaded.
     */
    private void setEmployee(AgentListEntity.ValueEntity employee) {
        if (orderInfo != null) {
            orderInfo.EmployeeId = employee.Id;
            orderInfo.EmployeeName = employee.Name;
        }
        ciAgent.getEditText().setText(employee.Name);
    }

    /**
     * Like setEmployee, but it also copies the user's department into the bill. Only the text box
     * for the agent is updated here, and setData fills the department field afterwards.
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
     * Guarantees the item list is non-null and hands it to DataSaver. For a newly created bill
     * (created true) it fills in the default agent, dates, price name and empty texts. It then
     * copies the bill into the fields and builds the item rows.
     */
    private void setData(boolean created) {
        if (orderInfo != null) {
            // A null list from the server is replaced, so every later size() call and loop over
            // the items works.
            if (orderInfo.StockAllotBillItemList == null) {
                orderInfo.StockAllotBillItemList = new ArrayList<>();
            }
            // Shares the item list through DataSaver for as long as the screen lives, and
            // onDestroy clears it again.
            DataSaver.setCurrentStockAllotItemList(orderInfo.StockAllotBillItemList);
            if (created) {//创建调拨单

                // For the experience account, the first cached agent is used. Otherwise the
                // logged-in user, with their department, becomes the bill's agent.
                if (DataSaver.getCurrentAccount()) {//公众包
                    if (DataSaver.getAgentListData() != null && DataSaver.getAgentListData().Value != null && DataSaver
                            .getAgentListData().Value.size() > 0) {
                        setEmployee(DataSaver.getAgentListData().Value.get(0));
                    }
                } else {//非公众包取当前登录用户
                    CurrentUserEntity.ValueEntity employee = DataSaver.getCurrentUser();
                    if (employee != null) {
                        initEmployee(employee);
                    }
                }

                // The bill date is in seconds, and the created time reuses the same value.
                orderInfo.BillDate = System.currentTimeMillis() / 1000;
                orderInfo.CreatedTime = orderInfo.BillDate;
                // A fixed default price name lets a new bill pass the price check in save and
                // audit without a pick. allotPriceId is left at its initial value.
                orderInfo.AllotBillPrice = "采购价";
                orderInfo.Remark = "";
                orderInfo.InWarehouseName = "";
                orderInfo.OutWarehouseName = "";
            }

            ciOutWarehouseName.getEditText().setText(orderInfo.OutWarehouseName);
            ciInWarehouseName.getEditText().setText(orderInfo.InWarehouseName);
            ciAllotBillPrice.getEditText().setText(orderInfo.AllotBillPrice);
            // BillDate is in seconds, so it is multiplied by 1000 to give the milliseconds the
            // formatter receives.
            ciDate.getEditText().setText(DateUtil.getFormatDate(orderInfo.BillDate * 1000));
            ciRemark.getEditText().setText((orderInfo.Remark == null ? "" : orderInfo.Remark));
            tvActualPrice.setText("￥" + NumberUtil.formatDouble2String(orderInfo.TotalPrice));
            // The row count and quantity total appear in the same header that createItemView later
            // rebuilds from string resources.
            tvTotalGoods.setText("共" + orderInfo.StockAllotBillItemList.size() + "款，总数" + getGoodsTotalCount());
            ciAgent.getEditText().setText(orderInfo.EmployeeName);
            ciDepartment.getEditText().setText(orderInfo.DepartmentName);

            createItemView();
        }
    }

    /**
     * Sums Quantity, not BasicQuantity, across the items. For example, rows of 3 and 2.5 give 5.5.
     * An exception part way through is logged, and the partial sum is still returned.
     */
    private String getGoodsTotalCount() {
        double count = 0;
        try {
            //遍历获取总数量；
            for (int i = 0; i < orderInfo.StockAllotBillItemList.size(); i++) {
                StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity item = orderInfo
                        .StockAllotBillItemList.get(i);
                count += item.Quantity;
            }
        } catch (Exception e) {
            LogUtil.e("计算货品总数", "ConcurrentModificationException");
        }
        return NumberUtil.formatDouble2String(count);
    }

    /**
     * The first call creates the layout manager, the divider and the adapter, and keeps the
     * server's TotalPrice. Each later call recomputes the bill total from the items and rebuilds
     * the header.
     */
    private void createItemView() {
        LogUtil.e("Item", orderInfo.StockAllotBillItemList.size() + "");
        if (mItemAdapter == null) {
            lvContent.setLayoutManager(new LinearLayoutManager(this));
            lvContent.addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
            mItemAdapter = new StockAllotBillItemRecycleViewAdapter(this, orderInfo,
                    VIEW_PURCHASEPRICE_PERMISSION);
            lvContent.setAdapter(mItemAdapter);
            mItemAdapter.setOnItemClickListener(new StockAllotBillItemRecycleViewAdapter
                    .OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(mActivity, StockAllotBillItemActivity.class);
                    //item条数必须小于集合大小
                    if (position < orderInfo.StockAllotBillItemList.size()) {
                        intent.putExtra("stockItem", position);
                    } else {
                        intent.putExtra("stockItem", orderInfo.StockAllotBillItemList.size() - 1);
                    }
                    startActivity(intent);
                }
            });
        } else {
            // The bill total is rebuilt from scratch. For example, items totalling 50 and 20 give
            // 70.
            double allTotalPrice = 0;
            for (StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity item : orderInfo.StockAllotBillItemList) {
                allTotalPrice += item.TotalPrice;
            }
            orderInfo.TotalPrice = allTotalPrice;
            tvActualPrice.setText("￥" + NumberUtil.formatDouble2String(orderInfo.TotalPrice));
            tvTotalGoods.setText(getString(R.string.common) + orderInfo.StockAllotBillItemList.size() + getString(R
                    .string.statistics_goods) + getGoodsTotalCount());
        }
        // Runs on both paths, so the rows always match the list after any call.
        mItemAdapter.notifyDataSetChanged();

    }


    @Override
    protected void onResume() {
        // Re-renders once a bill is loaded, so the rows and totals show the current list after
        // another screen has been on top.
        super.onResume();
        if (orderInfo != null) {
            createItemView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the list that setData handed to DataSaver.
        DataSaver.setCurrentStockAllotItemList(null);
    }

    /**
     * 获取一个创建调拨单时的数据
     */
    private void createStockAllotBillInfo(String url) {
        // Asks the server for a blank bill. On success, setData(true) fills in the defaults. On
        // failure orderInfo stays null, so the pickers and buttons do nothing.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockAllotBill");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Create", params, StockAllotBillEntity.class, new RequestListener<StockAllotBillEntity>
                () {
            @Override
            public void onSuccess(StockAllotBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    orderInfo = entity.Value;
                    setData(true);
                    LogUtil.e("createStockAllotBillInfo", "创建调拨单成功");
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_exception));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("createStockAllotBillInfo onFailure", "创建调拨单失败");
            }
        });
    }

    /**
     * 保存调拨单
     *
     * @param isAudit true,保存完后再进行审核
     */
    private void saveStockAllotBillInfo(String url, final boolean isAudit) {
        // Posts the whole bill as gzipped JSON. A successful reply replaces orderInfo and sets
        // refresh and isSave. A plain save shows the delete icon, while isAudit true goes on to
        // audit the bill just returned.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockAllotBill");
        String body = ZipUtil.gzip(JsonUtils.serialize(orderInfo));
        params.put("Body", body);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/SaveLoad", params, StockAllotBillEntity.class, new RequestListener<StockAllotBillEntity>
                () {
            @Override
            public void onSuccess(StockAllotBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    orderInfo = entity.Value;
                    refresh = true;
                    // From here on, the audit button sends the bill directly instead of saving it
                    // first, but only when orderId is non-zero.
                    isSave = true;
                    if (!isAudit) {
                        ToastUtil.showToastShort(getString(R.string.save_success));
                        titleView.setRightImageVisibility(View.VISIBLE);
                    } else {
                        LogUtil.e("保存成功", "" + entity.HasError);
                        auditStockAllotBillInfo(mainUrl, true);
                    }
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_exception));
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
     * 删除订单（未审核）
     */
    private void deleteOrder(String url) {

        // Needs a loaded bill, since it reads its id and ModifiedTime. Success leaves the screen
        // open with the deleted marker shown and the editing controls hidden.
        RequestParams params = new RequestParams();
        params.put("Token", AppInfoUtil.getToken());
        params.put("DataTypeName", "StockAllotBill");
        params.put("Body", "");
        // Packs a fixed leading number, the bill id and its ModifiedTime into an array string. For
        // example, id 15 and ModifiedTime 1000 give [301,15,1000].
        params.put("Param", "[301," + orderInfo.Id + "," + orderInfo.ModifiedTime + "]");
        Requester.post(url + "/Delete", params, StockAllotBillEntity.class, new RequestListener<StockAllotBillEntity>
                () {
            @Override
            public void onSuccess(StockAllotBillEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    ToastUtil.showToastShort(getString(R.string.delete_success));
                    ivOrderDeleted.setVisibility(View.VISIBLE);
                    titleView.setRightImageVisibility(View.GONE);
                    tvSave.setVisibility(View.GONE);
                    flContentCover.setClickable(true);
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
     * 获取部门列表
     */
    private void getDepartmentList(String url) {
        // Fetches the department list, keeps it in mDepartmentListEntityList, and opens the same
        // picker that ciDepartment builds once the list exists.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "DepartmentList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, DepartmentListEntity.class, new RequestListener<DepartmentListEntity>
                () {
            int mPosition;

            @Override
            public void onSuccess(DepartmentListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        mDepartmentListEntityList = entity.Value;
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(CreateStockAllotBillActivity.this);
                        List<String> wheelData = new ArrayList<>();
                        for (DepartmentListEntity.ValueEntity item : mDepartmentListEntityList) {
                            wheelData.add(item.Name);
                            // Reads orderInfo without a null check. This is reached only from the
                            // department listener, which has already checked it.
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
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // A failed request and a server-reported error show different messages.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With refresh set, the back key reports RESULT_OK and closes the screen itself, consuming
        // the event. Otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && refresh) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
