/*
 * Shows one trading partner, a customer when type is 1 or a supplier when type is 2, either as an
 * editable detail view (non-zero id) or as a blank create form (id 0). initView reads the intent,
 * picks the server URL, relabels the fields and wires every listener through init, then getData
 * loads the record into customerInfo, the one object that the text watchers and picker dialogs
 * write into. doSave sends that object to the server, and delete removes the record after a
 * confirmation. The settle-method list is requested when the record request finishes, and the
 * department list is loaded on the first tap of its field.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.CurrentUserEntity;
import com.valnevik.yifa.net.custom.entity.CustomerDetailEntity;
import com.valnevik.yifa.net.custom.entity.DepartmentListEntity;
import com.valnevik.yifa.net.custom.entity.SettleMethodEntity;
import com.valnevik.yifa.net.custom.entity.SettleMethodListEntity;
import com.valnevik.yifa.net.custom.entity.TraderContactEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PriceSystemGenerator;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;
import com.valnevik.yifa.vo.PriceSystem;
import com.valnevik.yifa.vo.StateList;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 我的客户详情(我的供应商详情) 添加新客户（添加新供应商）
 */
public class CustomerDetailActivity extends BaseActivity implements View.OnClickListener {

    TitleView titleView;
    DeleteItem deleteItem;
    CustomEditItem ciName;
    CustomEditItem ciMnemonic; //助记码
    CustomEditItem ciContact; //联系人
    CustomEditItem ciCode;
    CustomEditItem ciAddress;
    CustomEditItem ciReceivableAmount; //期初应收
    CustomEditItem ciDeliveryAddress; //收货地址
    CustomEditItem ciRemark;
    CustomEditItem ciStatus; //我的供应商详情中是 供应商状态
    CustomEditItem ciAgent; //业务员
    CustomEditItem ciPriceSystem;//价格体系
    CustomEditItem ciSettleMethod;
    CustomEditItem ciSubordinateDepartment; //所属部门
    CustomEditItem ciBalanceAmount; //期初余额
    CustomEditItem ciPayableAmount; //期初应付
    FrameLayout flContentCover;
    /**
     * 客户实体信息
     */
    private CustomerDetailEntity.ValueEntity customerInfo;
    /**
     * Id   为零时 从 我的客户列表 或 我的供应商列表 页面过来，为添加客户/供应商  不为零时 详细客户/供应商
     * type 为1时 是 客户  为2时 是供应商
     */
    private int id;
    /**
     * Any type other than 1 or 2 keeps the layout's default labels and titles, but getData still
     * sends it in Param when creating a record.
     */
    private int type;
    /**
     * Null until getSettleMethodList succeeds; until then the settle-method picker ignores taps.
     */
    private List<SettleMethodEntity.ValueEntity> settleMethodList;
    /**
     * Set by the first successful getDepartmentList; while it is null or empty, a tap on the
     * department field starts a fetch instead of opening the picker.
     */
    private List<DepartmentListEntity.ValueEntity> mDepartmentListEntityList;
    /**
     * Chosen once in initView from DataSaver.getCurrentAccount(): the experience URL when that is
     * true, the base URL otherwise. Each request appends an action path such as /Fetch or
     * /SaveLoad to it.
     */
    private String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView, because every findViewById there would
        // otherwise return null.
        setContentView(R.layout.activity_customer_detail);
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
        ciName = (CustomEditItem) findViewById(R.id.ciName);
        ciCode = (CustomEditItem) findViewById(R.id.ciCode);
        ciMnemonic = (CustomEditItem) findViewById(R.id.ciMnemonic);
        ciAddress = (CustomEditItem) findViewById(R.id.ciAddress);
        ciDeliveryAddress = (CustomEditItem) findViewById(R.id.ciDeliveryAddress);
        ciPriceSystem = (CustomEditItem) findViewById(R.id.ciPriceSystem);
        ciSettleMethod = (CustomEditItem) findViewById(R.id.ciSettleMethod);
        ciAgent = (CustomEditItem) findViewById(R.id.ciAgent);
        ciStatus = (CustomEditItem) findViewById(R.id.ciStatus);
        ciContact = (CustomEditItem) findViewById(R.id.ciContact);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        flContentCover = (FrameLayout) findViewById(R.id.flContentCover);
        ciPayableAmount = (CustomEditItem) findViewById(R.id.ciPayableAmount);
        ciBalanceAmount = (CustomEditItem) findViewById(R.id.ciBalanceAmount);
        ciReceivableAmount = (CustomEditItem) findViewById(R.id.ciReceivableAmount);
        ciSubordinateDepartment = (CustomEditItem) findViewById(R.id.ciSubordinateDepartment);

        // Taps on the delete row go to this activity's onClick, which dispatches on the view id to
        // delete.
        deleteItem.setOnClickListener(CustomerDetailActivity.this);

        //页面标志
        this.id = getIntent().getIntExtra("id", 0);
        this.type = getIntent().getIntExtra("type", 0);

        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        // For type 1 only the title, delete label, agent label and settle label change. Type 2
        // also relabels name, code and status and hides the delivery address row. Example: type 2
        // with id 0 shows the add-supplier title.
        if (type == 1) {
            if (id != 0) {
                titleView.setTitle(getString(R.string.activity_customer_detail_title));
            } else {
                titleView.setTitle(getString(R.string.add_customer));
            }
            deleteItem.setTitle(getString(R.string.delete_customer));
            ciAgent.setItemName(getString(R.string.business_executive));
            ciSettleMethod.setItemName(getString(R.string.activity_receive_method));
        } else if (type == 2) {
            if (id != 0) {
                titleView.setTitle(getString(R.string.supplier_detail_title));
            } else {
                titleView.setTitle(getString(R.string.add_supplier));
            }
            deleteItem.setTitle(getString(R.string.delete_supplier));
            ciName.setItemName(getString(R.string.activity_customer__supplier_name));
            ciCode.setItemName(getString(R.string.supplier_code));
            ciStatus.setItemName(getString(R.string.supplier_status));
            ciDeliveryAddress.setVisibility(View.GONE);
            ciAgent.setItemName(getString(R.string.buyer));
            ciSettleMethod.setItemName(getString(R.string.activity_payment_method));
        }

        // Closing with the back icon does not save; edits held only in customerInfo are dropped
        // with the activity.
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right title text and the Enter key both lead to the same save.
                doSave(mainUrl);
            }
        });

        // init() runs before the agent-list fetch below. The agent picker reads the cached list on
        // each tap, so a list fetched here is used once it arrives.
        init();
        getData(mainUrl);
        //若本地未保存业务员信息，从服务器获取并保存
        if (DataSaver.getAgentListData() == null) {
            MainActivity.getAgentList(mainUrl);
        }
    }

    private void init() {
        // Id 0 means a new record, so there is nothing on the server to delete yet.
        if (id == 0) {
            deleteItem.setVisibility(View.GONE);
        }

        // The agent field cannot be typed into; the picker below is the only way to change it. The
        // other picker fields are locked the same way.
        ciAgent.getEditText().setEnabled(false);
        // The handler is always attached and reads the cached agent list on each tap. Until a
        // list is cached, tapping the agent field does nothing.
            ciAgent.setOnItemClickListener(new View.OnClickListener() {
                // Kept on the listener, so it lasts between openings of the dialog and is changed
                // only by the wheel's selection callback.
                private int mPosition;

                @Override
                public void onClick(View v) {
                    // customerInfo must be loaded too, because its EmployeeId chooses the
                    // preselected row and the chosen agent is written back into it.
                    if (DataSaver.getAgentListData() != null && DataSaver.getAgentListData().Value != null && customerInfo != null) {
                        final List<AgentListEntity.ValueEntity> mAgentList = new ArrayList<AgentListEntity.ValueEntity>();
                        // The picker works on its own copy of the cached agent list.
                        mAgentList.addAll(DataSaver.getAgentListData().Value);
                        if (mAgentList.size() == 0) {
                            ToastUtil.showToastShort(type == 1 ? getString(R.string.nothing_business_executive) : getString(R.string.noting_buyer));
                        } else {
                            WheelViewBottomDialog dialog = new WheelViewBottomDialog(CustomerDetailActivity.this);
                            final List<String> wheelData = new ArrayList<>();

                            final List<AgentListEntity.ValueEntity> shownAgents = new ArrayList<AgentListEntity.ValueEntity>();
                            for (AgentListEntity.ValueEntity item : mAgentList) {
                                // Agents with an empty name are left out, and shownAgents is
                                // filled in step with wheelData so a wheel position maps straight
                                // to an agent. Example: agents (1,"Li"), (2,""), (3,"Wang") give
                                // the wheel ["Li","Wang"].
                                if (!StringUtil.isEmpty(item.Name)) {
                                    wheelData.add(item.Name);
                                    shownAgents.add(item);
                                    // The index is taken from the filtered wheel list, not from
                                    // mAgentList. In the example above, EmployeeId 3 preselects
                                    // row 1, not row 2.
                                    if (item.Id == customerInfo.EmployeeId) {
                                        dialog.setIndex(wheelData.size() - 1);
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
                                    // mPosition indexes shownAgents, which holds the same named
                                    // agents as wheelData in the same order.
                                    AgentListEntity.ValueEntity agent = shownAgents.get(mPosition);
                                    ciAgent.getEditText().setText(agent.Name);
                                    customerInfo.EmployeeId = agent.Id;
                                    customerInfo.EmployeeName = agent.Name;
                                }
                            });
                            dialog.setTitle(type == 1 ? getString(R.string.select_business_executive) : getString(R.string.select_buyer));
                            dialog.show();
                        }
                    }
                }
            });

        ciSubordinateDepartment.getEditText().setEnabled(false);
        ciSubordinateDepartment.setOnItemClickListener(new View.OnClickListener() {
            int mPosition;

            @Override
            public void onClick(View v) {
                if (customerInfo != null) {
                    // With no departments cached, the tap fetches them instead, and
                    // getDepartmentList opens the same picker once the list arrives.
                    if (mDepartmentListEntityList != null && mDepartmentListEntityList.size() > 0) {
                        final List<DepartmentListEntity.ValueEntity> tempDepartmentListEntityList = new ArrayList<DepartmentListEntity.ValueEntity>();
                        tempDepartmentListEntityList.addAll(mDepartmentListEntityList);
                        WheelViewBottomDialog dialog = new WheelViewBottomDialog(CustomerDetailActivity.this);
                        final List<String> wheelData = new ArrayList<>();

                        for (DepartmentListEntity.ValueEntity item : tempDepartmentListEntityList) {
                            wheelData.add(item.Name);
                            // Every department is shown, so a position in wheelData equals a
                            // position in the copied list. Example: DepartmentId 7 at the third
                            // entry preselects index 2.
                            if (item.Id == customerInfo.DepartmentId) {
                                dialog.setIndex(tempDepartmentListEntityList.indexOf(item));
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
                                // mPosition is used on the copied list, which has the same order
                                // as the names shown.
                                customerInfo.DepartmentId = tempDepartmentListEntityList.get(mPosition).Id;
                                customerInfo.DepartmentName = tempDepartmentListEntityList.get(mPosition).Name;
                                ciSubordinateDepartment.getEditText().setText(customerInfo.DepartmentName);
                            }
                        });
                        dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_subordinate_department));
                        dialog.show();
                    } else {
                        getDepartmentList(mainUrl);
                    }
                }
            }
        });

        ciPriceSystem.getEditText().setEnabled(false);
        ciPriceSystem.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (customerInfo != null) {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CustomerDetailActivity.this);
                    // No row is preselected here. The OK handler reads PriceSystemList at the
                    // wheel position, so getPriceSystemName must return its names in that list's
                    // order.
                    dialog.setWheelData(PriceSystemGenerator.getPriceSystemName());
                    dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                        @Override
                        public void onItemSelected(int position, Object o) {
                            mPosition = position;
                        }
                    });

                    dialog.setOkBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PriceSystem.PriceSystemListEntity priceSystem = PriceSystemGenerator.getInstance().PriceSystemList.get(mPosition);
                            ciPriceSystem.getEditText().setText(priceSystem.Name);
                            customerInfo.DefaultPriceSystemId = priceSystem.Id;
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_price_system));
                    dialog.show();
                }
            }
        });

        ciStatus.getEditText().setEnabled(false);
        ciStatus.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (customerInfo != null) {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CustomerDetailActivity.this);
                    // statusStrs supplies the labels, and the OK handler reads datas at the same
                    // position, so both lists must stay the same length and in the same order.
                    dialog.setWheelData(DataSaver.getStateList().statusStrs);
                    dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                        @Override
                        public void onItemSelected(int position, Object o) {
                            mPosition = position;
                        }
                    });

                    dialog.setOkBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ciStatus.getEditText().setText(DataSaver.getStateList().statusStrs.get(mPosition));
                            if (customerInfo != null) {
                                customerInfo.Status = DataSaver.getStateList().datas.get(mPosition).status;
                            }
                        }
                    });
                    if (type == 2) {
                        dialog.setTitle(getString(R.string.wheel_dialog_select_supplier_status));
                    } else {
                        dialog.setTitle(getString(R.string.wheel_dialog_select_customer_status));
                    }
                    dialog.show();
                }
            }
        });

        // Each keystroke copies the name into customerInfo. Text typed before the record loads is
        // not kept, and the setText calls in getData write the loaded values back through these
        // watchers.
        ciName.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (customerInfo != null) {
                    customerInfo.Name = s.toString();
                }
            }
        });

        ciAddress.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (customerInfo != null) {
                    customerInfo.Address = s.toString();
                }
            }
        });

        // Delivery addresses are edited on another screen. The list is handed over through
        // DataSaver, any exception from that step is only logged, and the screen opens anyway with
        // the trader id.
        ciDeliveryAddress.getEditText().setEnabled(false);
        ciDeliveryAddress.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customerInfo != null) {
                    Intent intent = new Intent(mActivity, EditAddressActivity.class);
                    try {
                        DataSaver.setAddressList(customerInfo.TraderDeliveryAddressList);
                    } catch (Exception e) {
                        LogUtil.d(CustomerDetailActivity.class.getName(), e.toString());
                    }
                    intent.putExtra("traderId", customerInfo.Id);
                    startActivity(intent);
                }
            }
        });

        ciContact.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact screen opens even before the trader loads. Once the trader has
                // loaded, the list in DataSaver is replaced with its list, created empty if absent.
                Intent intent = new Intent(mActivity, EditContactListActivity.class);
                if (customerInfo != null) {
                    if (customerInfo.TraderContactList == null) {
                        customerInfo.TraderContactList = new ArrayList<>();
                    }
                    DataSaver.setContactList(customerInfo.TraderContactList);
                }
                startActivity(intent);
            }
        });

        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (customerInfo != null) {
                    customerInfo.Remark = s.toString();
                }
            }
        });

        ciMnemonic.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (customerInfo != null) {
                    customerInfo.Mnemonic = s.toString();
                }
            }
        });

        // Amounts go through amount(), so a field holding "" or "abc" stores 0 while "12.5" stores
        // 12.5.
        ciReceivableAmount.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (customerInfo != null) {
                    customerInfo.ReceivableAmount = amount(s);
                }
            }
        });

        ciPayableAmount.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (customerInfo != null) {
                    customerInfo.PayableAmount = amount(s);
                }
            }
        });

        ciSettleMethod.getEditText().setEnabled(false);
        ciSettleMethod.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                // Both the loaded record and the settle methods are needed; the settle-method list
                // only arrives after the record request has ended.
                if (settleMethodList != null && customerInfo != null) {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CustomerDetailActivity.this);
                    final List<String> wheelData = new ArrayList<>();
                    for (SettleMethodEntity.ValueEntity s : settleMethodList) {
                        wheelData.add(s.Name);
                        if (customerInfo.DefaultSettleMethodId == s.Id) {
                            // Example: DefaultSettleMethodId 4 held by the second method
                            // preselects index 1.
                            dialog.setIndex(settleMethodList.indexOf(s));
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
                            // The label and the stored name and id all come from the same
                            // position, since wheelData was built from settleMethodList in order.
                            ciSettleMethod.getEditText().setText(wheelData.get(mPosition));
                            if (customerInfo != null) {
                                customerInfo.DefaultSettleMethodName = settleMethodList.get(mPosition).Name;
                                customerInfo.DefaultSettleMethodId = settleMethodList.get(mPosition).Id;
                            }
                        }
                    });
                    dialog.setTitle(type == 1 ? getString(R.string.wheel_dialog_title_name_select_receive_method) : getString(R.string.select_pay_method));
                    dialog.show();
                }
            }
        });
    }

    /** 输入的金额，不是数字时为 0 */
    private static double amount(CharSequence s) {
        try {
            // Example: " 8 " parses to 8.0. An empty field throws NumberFormatException, so it
            // becomes 0 instead of an error.
            return Double.parseDouble(s.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 回车键抬起时保存
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
            // Only the key release saves, so one press does not save twice. Returning true
            // consumes the event, so the focused field never sees that Enter; other keys and the
            // Enter press pass to the default handling.
            doSave(mainUrl);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Writes the agent into the record if it has loaded and always updates the field. The
     * department is left as it was.
     */
    private void setEmployee(AgentListEntity.ValueEntity employee) {
        if (customerInfo != null) {
            customerInfo.EmployeeId = employee.Id;
            customerInfo.EmployeeName = employee.Name;
        }
        ciAgent.getEditText().setText(employee.Name);
    }

    /**
     * Like setEmployee, but it also copies the user's department, so a new record starts assigned
     * to the signed-in user and that user's department.
     */
    private void initEmployee(CurrentUserEntity.ValueEntity employee) {
        if (customerInfo != null) {
            customerInfo.EmployeeId = employee.Id;
            customerInfo.EmployeeName = employee.Name;
            customerInfo.DepartmentId = employee.DepartmentId;
            customerInfo.DepartmentName = employee.DepartmentName;
        }
        ciAgent.getEditText().setText(employee.Name);
        ciSubordinateDepartment.getEditText().setText(employee.DepartmentName);
    }

    private void getData(String mainUrl) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "Trader");
        // Example: id 57 posts Body "Id=57" to mainUrl/Fetch. Id 0 with type 2 posts Param "[2]"
        // to mainUrl/Create, and the server returns a new, unsaved record.
        if (id != 0) {
            params.put("Body", "Id=" + id);
            params.put("Param", "");
        } else {
            params.put("Body", "");
            params.put("Param", "[" + type + /*TraderTypeEnum*/"]");
        }
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(id == 0 ? mainUrl + "/Create" : mainUrl + "/Fetch", params, CustomerDetailEntity.class, new RequestListener<CustomerDetailEntity>() {
            @Override
            public void onSuccess(CustomerDetailEntity entity) {
                super.onSuccess(entity);
                // When HasError is set, customerInfo stays null, which leaves every picker,
                // watcher and save on this screen inert.
                if (!entity.HasError) {
                    customerInfo = entity.Value;

                    // Only an existing record fills the fields from the response; a new record
                    // gets its defaults in the else branch.
                    if (id != 0) {
                        ciName.getEditText().setText(entity.Value.Name);
                        ciAddress.getEditText().setText(entity.Value.Address);
                        ciAgent.getEditText().setText(entity.Value.EmployeeName);
                        ciCode.getEditText().setText(entity.Value.Code);
                        ciMnemonic.getEditText().setText(entity.Value.Mnemonic); //助记码
                        ciSubordinateDepartment.getEditText().setText(entity.Value.DepartmentName);
                        ciSettleMethod.getEditText().setText(entity.Value.DefaultSettleMethodName);

                        // The loop does not stop at a match, so the last matching price system
                        // wins. With no match the field stays empty.
                        for (PriceSystem.PriceSystemListEntity item : PriceSystemGenerator.getInstance().PriceSystemList) {
                            if (item.Id == entity.Value.DefaultPriceSystemId) {
                                ciPriceSystem.getEditText().setText(item.Name);
                            }
                        }

                        ciRemark.getEditText().setText(entity.Value.Remark);

                        for (StateList.State item : DataSaver.getStateList().datas) {
                            if (item.status == entity.Value.Status) {
                                ciStatus.getEditText().setText(item.statusStr);
                            }
                        }
                    } else {
                        // A new record starts with all three opening amounts at zero, and the
                        // fields below show them that way.
                        customerInfo.BalanceAmount = 0; //期初余额
                        customerInfo.PayableAmount = 0; //期初应付
                        customerInfo.ReceivableAmount = 0; //期初应收

                        // Defaults to the first price system, which needs a non-empty list; get(0)
                        // throws on an empty one.
                        PriceSystem.PriceSystemListEntity priceSystemListEntity = PriceSystemGenerator.getInstance().PriceSystemList.get(0);
                        ciPriceSystem.getEditText().setText(priceSystemListEntity.Name);
                        customerInfo.DefaultPriceSystemId = priceSystemListEntity.Id;

                        //（状态） 不勾选
                        StateList.State repositoryState = DataSaver.getStateList().datas.get(1);
                        // Index 1 needs the state list to hold at least two entries.
                        ciStatus.getEditText().setText(repositoryState.statusStr);
                        customerInfo.Status = repositoryState.status;

                        //管理员帐号信息
                        if (DataSaver.getCurrentAccount()) {
                            // An experience account gets the first cached agent, if any are cached
                            // yet. Otherwise the signed-in user and that user's department are
                            // used.
                            if (DataSaver.getAgentListData() != null && DataSaver.getAgentListData().Value != null && DataSaver.getAgentListData().Value.size() > 0) {
                                setEmployee(DataSaver.getAgentListData().Value.get(0));
                            }
                        } else {
                            CurrentUserEntity.ValueEntity employee = DataSaver.getCurrentUser();
                            if (employee != null) {
                                initEmployee(employee);
                            }
                        }

                        if (type == 1) {
                            // Flag follows the screen type; any other type leaves Flag as the
                            // server returned it.
                            customerInfo.Flag = /*TraderTypeEnum*/1;
                        } else if (type == 2) {
                            customerInfo.Flag = /*TraderTypeEnum*/2;
                        }

                        // The code comes from the server's create response, and doSave refuses to
                        // send a record whose code is empty.
                        ciCode.getEditText().setText(customerInfo.Code);

                        // Both lists are made non-null so the address and contact screens get a
                        // list they can fill.
                        if (customerInfo.TraderDeliveryAddressList == null) {
                            customerInfo.TraderDeliveryAddressList = new ArrayList<>();
                        }
                        if (customerInfo.TraderContactList == null) {
                            customerInfo.TraderContactList = new ArrayList<>();
                        }
                    }

                    // The opening receivable and payable are written back by their text watchers;
                    // the balance has none and only shows the server's value.
                    ciBalanceAmount.getEditText().setText(NumberUtil.formatDouble2String(customerInfo.BalanceAmount));
                    ciPayableAmount.getEditText().setText(NumberUtil.formatDouble2String(customerInfo.PayableAmount));
                    ciReceivableAmount.getEditText().setText(NumberUtil.formatDouble2String(customerInfo.ReceivableAmount));
                } else {
                    ToastUtil.showToastShort(getString(R.string.network_exception));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastLong(getString(R.string.get_customer_request_failure));
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // This runs whatever the success flag says, so the settle-method list is requested
                // each time the record request ends.
                getSettleMethodList(CustomerDetailActivity.this.mainUrl, type);
            }
        });
    }

    private void delete(final String mainUrl) {
        // Without a loaded record there is no ModifiedTime to send, so only a toast is shown.
        if (customerInfo == null) {
            ToastUtil.showToastShort(getString(R.string.customer_detail_activity_delete_toast));
        } else {
            EditAlertDialog dialog = new EditAlertDialog(CustomerDetailActivity.this);
            dialog.setTitle(getString(R.string.delete_dialog_title));
            dialog.setOkText(getString(R.string.ok));
            dialog.setContent(getString(R.string.delete_dialog_content));
            // The edit dialog is used as a plain confirmation, so its input box is hidden.
            dialog.getEditText().setVisibility(View.GONE);
            dialog.setOkBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RequestParams params = new RequestParams();
                    params.put("DataTypeName", "Trader");
                    params.put("Body", "Id=" + id);
                    // Example: id 57 sends Param "[57,<ModifiedTime>]" using the ModifiedTime from
                    // the loaded record. The delete row is hidden when id is 0, so id here is the
                    // loaded record's id.
                    params.put("Param", "[" + id + "," + customerInfo.ModifiedTime + "]");
                    params.put("Token", AppInfoUtil.getToken());

                    Requester.post(mainUrl + "/Delete", params, CustomerDetailEntity.class, new RequestListener<CustomerDetailEntity>() {
                        @Override
                        public void onSuccess(CustomerDetailEntity entity) {
                            super.onSuccess(entity);
                            if (!entity.HasError) {
                                ToastUtil.showToastLong(getString(R.string.delete_success));
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                ToastUtil.showToastLong(getString(R.string.delete_failure) + entity.Information);
                            }
                            // Only a delete without HasError returns RESULT_OK and closes the
                            // screen. On error the toast carries Information and the screen stays
                            // open. A network failure leaves the screen open with no message
                            // here.
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    private void doSave(final String mainUrl) {
        // Checks run in order: with no record nothing happens, then an empty name and then an
        // empty code each stop the save with a toast.
        if (customerInfo != null) {
            if (StringUtil.isEmpty(customerInfo.Name)) {
                ToastUtil.showToastShort(getString(R.string.customer_detail_activity_save_toast_name));
            } else {
                if (StringUtil.isEmpty(customerInfo.Code)) {
                    ToastUtil.showToastShort(getString(R.string.customer_detail_activity_save_toast_crete_failure));
                } else {
                    // A record without contacts gets one named after the trader. Example: Name
                    // "Acme" adds a contact "Acme". It stays in customerInfo if the save fails, so
                    // a retry does not add a second one.
                    if (customerInfo.TraderContactList == null || customerInfo.TraderContactList.size() == 0) {
                        if (customerInfo.TraderContactList == null) {
                            customerInfo.TraderContactList = new ArrayList<>();
                        }
                        TraderContactEntity contactEntity = new TraderContactEntity();
                        contactEntity.ContactName = customerInfo.Name;
                        customerInfo.TraderContactList.add(contactEntity);
                    }
                    RequestParams params = new RequestParams();
                    params.put("DataTypeName", "Trader");
                    // The whole record, with its address and contact lists, is serialized to JSON
                    // by fastjson and passed through ZipUtil.gzip as the Body.
                    params.put("Body", ZipUtil.gzip(JSON.toJSONString(customerInfo)));
                    params.put("Param", "");
                    params.put("Token", AppInfoUtil.getToken());

                    Requester.post(mainUrl + "/SaveLoad", params, CustomerDetailEntity.class, new RequestListener<CustomerDetailEntity>() {
                        @Override
                        public void onSuccess(CustomerDetailEntity entity) {
                            super.onSuccess(entity);
                            // On success the caller gets RESULT_OK and the screen closes. With
                            // HasError the screen stays open so the user can retry.
                            if (!entity.HasError) {
                                ToastUtil.showToastLong(getString(R.string.save_success));
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                ToastUtil.showToastLong(getString(R.string.save_failure));
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the delete row is registered with this listener; other ids are ignored.
        switch (v.getId()) {
            case R.id.deleteItem:
                delete(this.mainUrl);
                break;
            default:
                break;
        }
    }

    /**
     * Example: type 1 sends Body "type = 1". Only a list without error is stored; on an error the
     * earlier list, null at first, is kept and the failure is only logged.
     */
    private void getSettleMethodList(final String mainUrl, int type) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SettleMethodList");
        params.put("Body", "type = " + type);
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(mainUrl + "/FetchList", params, SettleMethodListEntity.class, new RequestListener<SettleMethodListEntity>() {
            @Override
            public void onSuccess(SettleMethodListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    settleMethodList = entity.Value;
                } else {
                    LogUtils.e("获取收付款方式列表失败，" + entity.Information);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtils.e("获取收付款方式列表失败 onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtils.e("获取收付款方式列表失败 onError");
            }
        });
    }

    /**
     * Called only from the department field's tap handler after it has checked customerInfo, so
     * the dialog below can read customerInfo without its own check.
     */
    private void getDepartmentList(final String mainUrl) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "DepartmentList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(mainUrl + "/FetchList", params, DepartmentListEntity.class, new RequestListener<DepartmentListEntity>() {
            // Shared by the dialog's wheel and OK callbacks, starting at 0 until the wheel reports
            // a selection.
            int mPosition;

            @Override
            public void onSuccess(DepartmentListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    // The list is cached before the picker opens, so later taps open the picker at
                    // once without fetching again.
                    mDepartmentListEntityList = entity.Value;
                    final List<DepartmentListEntity.ValueEntity> tempDepartmentListEntityList = new ArrayList<DepartmentListEntity.ValueEntity>();
                    tempDepartmentListEntityList.addAll(mDepartmentListEntityList);
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(CustomerDetailActivity.this);
                    final List<String> wheelData = new ArrayList<>();

                    for (DepartmentListEntity.ValueEntity item : tempDepartmentListEntityList) {
                        wheelData.add(item.Name);
                        // Preselects the record's current department, as the tap handler does.
                        if (item.Id == customerInfo.DepartmentId) {
                            dialog.setIndex(tempDepartmentListEntityList.indexOf(item));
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
                            // The position is used on the copied list, built in the same order as
                            // the names shown.
                            customerInfo.DepartmentId = tempDepartmentListEntityList.get(mPosition).Id;
                            customerInfo.DepartmentName = tempDepartmentListEntityList.get(mPosition).Name;
                            ciSubordinateDepartment.getEditText().setText(customerInfo.DepartmentName);
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_subordinate_department));
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // Unlike the settle-method fetch, a failure here is shown to the user, since they
                // tapped the field and are waiting for the picker.
                ToastUtil.showToastShort(R.string.get_subordinate_department_failed);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(R.string.the_web_is_deserted);
            }
        });
    }
}
