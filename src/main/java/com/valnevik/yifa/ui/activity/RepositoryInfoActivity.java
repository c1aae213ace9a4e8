/*
 * Lets the user view, create, edit or delete one warehouse and its list of product locations. On
 * start it picks the server root from the account type and wires the views. It then posts Create
 * (no id given) or Fetch to get a RepositoryDetailEntity, which becomes the single shared model.
 * Text watchers, the two wheel dialogs, the switch and results from the location editor all write
 * into that model's Value. Save sends Value as gzipped JSON. Save or delete sets RESULT_OK, so the
 * caller can tell that the data changed.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.sevenheaven.iosswitch.ShSwitchView;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.ProductLocationEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryDetailEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.ProductLocationItem;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;
import com.valnevik.yifa.vo.RepositoryTypeList;
import com.valnevik.yifa.vo.StateList;

import java.util.ArrayList;

public class RepositoryInfoActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    DeleteItem deleteItem;
    ShSwitchView switchView;
    CustomEditItem ciName;
    CustomEditItem ciCode;
    CustomEditItem ciType;
    CustomEditItem ciStatus;
    FrameLayout flContentCover;
    LinearLayout llAddGoodsContainer;
    TextView tvAdd;
    /**
     * Comes from the "id" intent extra, which defaults to 0. Zero means a new warehouse: the
     * screen is titled as new, the delete item is hidden, and getData posts Create instead of
     * Fetch.
     */
    private int warehouseId;

    /**
     * Stays null until getData gets a response without HasError. Every listener checks it first,
     * so edits made before then are not stored anywhere.
     */
    private RepositoryDetailEntity repositoryEntity;
    /**
     * Server root used by every request on this screen; set once in onCreate.
     */
    private String mainUrl;
    /**
     * Used both when opening an existing location and when adding a new one, so onActivityResult
     * handles both through one merge path.
     */
    private static final int REQUEST_PRODUCT_LOCATION = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repository_info);
        // A true result selects the experience endpoint, otherwise the base endpoint. Fetch,
        // Create, Save and Delete all hang off this root.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        // Must run after setContentView, because it looks up views in that layout.
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
        deleteItem.setOnClickListener(this);
        switchView = (ShSwitchView) findViewById(R.id.switchView);
        ciName = (CustomEditItem) findViewById(R.id.ciName);
        ciCode = (CustomEditItem) findViewById(R.id.ciCode);
        ciType = (CustomEditItem) findViewById(R.id.ciType);
        ciStatus = (CustomEditItem) findViewById(R.id.ciStatus);
        flContentCover = (FrameLayout) findViewById(R.id.flContentCover);
        llAddGoodsContainer = (LinearLayout) findViewById(R.id.llAddGoodsContainer);
        tvAdd = (TextView) findViewById(R.id.tvAdd);
        tvAdd.setOnClickListener(this);
        warehouseId = getIntent().getIntExtra("id", 0);
        if (warehouseId == 0) {
            titleView.setTitle(getString(R.string.new_warehouse));
        }
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave(mainUrl);
            }
        });
        // init attaches the watchers before getData fills the fields. getData assigns the model
        // before calling setText, so the watchers copy the fetched name and code back into the
        // same model.
        init();
        getData(mainUrl);
    }

    /**
     * An Enter key release saves the form and consumes the event by returning true. Every other
     * key event, including the Enter press itself, goes to the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            doSave(mainUrl);
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    /**
     * Rebuilds the location rows from scratch out of repositoryEntity.Value.ProductLocationList,
     * so it is safe to call again after each change. With no model loaded, the container is simply
     * left empty.
     */
    private void addProductLocationItemView() {
        llAddGoodsContainer.removeAllViews();
        if (repositoryEntity != null) {
            if (repositoryEntity.Value.ProductLocationList.size() > 0) {
                for (final ProductLocationEntity.ValueEntity item : repositoryEntity.Value.ProductLocationList) {
                    ProductLocationItem itemView = new ProductLocationItem(RepositoryInfoActivity.this);
                    itemView.setSlot(item.Name);
                    itemView.setRemark(item.Remark);
                    itemView.setOnViewItemClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, EditProductLocationActivity.class);
                            // Each row's listener holds its own final item, so the editor receives
                            // that row's Id and the whole parcelable entity.
                            intent.putExtra("locationId", item.Id);
                            intent.putExtra("productLocation", item);
                            startActivityForResult(intent, REQUEST_PRODUCT_LOCATION);
                        }
                    });
                    llAddGoodsContainer.addView(itemView);
                }
            }
        }
    }

    /**
     * Hides delete for a new warehouse and attaches the listeners that copy user input into the
     * model. Only the copying of input depends on the model having loaded.
     */
    private void init() {
        if (warehouseId == 0) {
            deleteItem.setVisibility(View.GONE);
        }
        ciCode.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // Skips the write while no model exists yet, so the typed text stays only in the
                // view.
                if (repositoryEntity != null && repositoryEntity.Value != null) {
                    repositoryEntity.Value.Code = s.toString();
                }
            }
        });
        ciName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (repositoryEntity != null && repositoryEntity.Value != null) {
                    repositoryEntity.Value.Name = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The type cannot be typed in; it is chosen through the wheel dialog only.
        ciType.getEditText().setEnabled(false);
        ciType.setOnItemClickListener(new View.OnClickListener() {
            // Field of this listener instance, so it keeps the last position the wheel reported
            // across openings of the dialog; it starts at 0. Pressing OK without scrolling uses
            // whatever value it already holds.
            private int mPosition;

            @Override
            public void onClick(View v) {
                WheelViewBottomDialog dialog = new WheelViewBottomDialog(RepositoryInfoActivity.this);
                dialog.setWheelData(DataSaver.getRepositoryTypeList().typeNames);
                dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, Object o) {
                        mPosition = position;
                    }
                });
                dialog.setOkBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // typeNames and types are read at the same index. Position 2, for example,
                        // shows the third name and stores the third type's id, so the two lists
                        // must stay aligned.
                        ciType.getEditText().setText(DataSaver.getRepositoryTypeList().typeNames.get(mPosition));
                        if (repositoryEntity != null && repositoryEntity.Value != null) {
                            repositoryEntity.Value.TypeId = DataSaver.getRepositoryTypeList().types.get(mPosition).type;
                        }
                    }
                });
                dialog.setTitle(getString(R.string.wheel_dialog_select_warehouse_type));
                dialog.show();
            }
        });
        ciStatus.getEditText().setEnabled(false);
        ciStatus.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                WheelViewBottomDialog dialog = new WheelViewBottomDialog(RepositoryInfoActivity.this);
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
                        // statusStrs and datas are also read at the same index, giving the label
                        // to show and the status code to store.
                        ciStatus.getEditText().setText(DataSaver.getStateList().statusStrs.get(mPosition));
                        if (repositoryEntity != null && repositoryEntity.Value != null) {
                            repositoryEntity.Value.Status = DataSaver.getStateList().datas.get(mPosition).status;
                        }
                    }
                });
                dialog.setTitle(getString(R.string.wheel_dialog_select_warehouse_status));
                dialog.show();
            }
        });
        switchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (repositoryEntity != null && repositoryEntity.Value != null) {
                    repositoryEntity.Value.LockStock = isOn;
                }
            }
        });
    }

    /**
     * Posts url + "/Create" for a new warehouse and url + "/Fetch" otherwise. For id 7 the Body is
     * "Id=7"; for a new one it is empty. Both paths return a RepositoryDetailEntity that becomes
     * the model.
     */
    private void getData(final String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "Warehouse");
        if (warehouseId != 0) {
            params.put("Body", "Id=" + warehouseId);
        } else {
            params.put("Body", "");
        }
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(warehouseId == 0 ? url + "/Create" : url + "/Fetch", params, RepositoryDetailEntity.class, new RequestListener<RepositoryDetailEntity>() {
            @Override
            public void onSuccess(RepositoryDetailEntity entity) {
                super.onSuccess(entity);
                // On HasError the server's Information is shown and the screen closes, since there
                // is no model left to edit.
                if (!entity.HasError) {
                    // Assigned before any setText, so the text watchers that fire from the calls
                    // below write into this new model.
                    repositoryEntity = entity;
                    if (warehouseId != 0) {
                        ciName.getEditText().setText(entity.Value.Name);
                        ciCode.getEditText().setText(entity.Value.Code);
                        // Maps the stored status code to its label by a full scan. It never
                        // breaks, so a later match overwrites an earlier one, and no match leaves
                        // the field blank.
                        for (StateList.State item : DataSaver.getStateList().datas) {
                            if (item.status == entity.Value.Status) {
                                ciStatus.getEditText().setText(item.statusStr);
                            }
                        }
                        for (RepositoryTypeList.RepositoryType item : DataSaver.getRepositoryTypeList().types) {
                            if (item.type == entity.Value.TypeId) {
                                ciType.getEditText().setText(item.name);
                            }
                        }
                        switchView.setOn(entity.Value.LockStock);
                        addProductLocationItemView();
                    } else {
                        // A new warehouse defaults to the entry at index 1 of both the state list
                        // and the type list. The label is shown and the code is stored, so both
                        // lists need at least two entries.
                        StateList.State state = DataSaver.getStateList().datas.get(1);
                        ciStatus.getEditText().setText(state.statusStr);
                        repositoryEntity.Value.Status = state.status;
                        RepositoryTypeList.RepositoryType repositoryType = DataSaver.getRepositoryTypeList().types.get(1);
                        ciType.getEditText().setText(repositoryType.name);
                        repositoryEntity.Value.TypeId = repositoryType.type;
                        // Starts with an empty location list, so adding locations and computing
                        // ordinals work before the first save.
                        repositoryEntity.Value.ProductLocationList = new ArrayList<>();
                    }
                } else {
                    ToastUtil.showToastLong(entity.Information);
                    finish();
                }
            }
        });
    }

    /**
     * Asks for confirmation in a dialog whose input box is hidden, and only OK sends the request.
     * For id 7 the Body is "Id=7" and the Param is "[7]". The screen closes after any server
     * reply, but only a reply without HasError sets RESULT_OK.
     */
    private void doDelete(final String url) {
        EditAlertDialog dialog = new EditAlertDialog(this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "Warehouse");
                params.put("Body", "Id=" + warehouseId);
                params.put("Param", "[" + warehouseId + "]");
                params.put("Token", AppInfoUtil.getToken());
                Requester.post(url + "/Delete", params, RepositoryDetailEntity.class, new RequestListener<RepositoryDetailEntity>() {
                    @Override
                    public void onSuccess(RepositoryDetailEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            ToastUtil.showToastLong(getString(R.string.delete_success));
                            setResult(RESULT_OK);
                        } else {
                            ToastUtil.showToastLong(getString(R.string.delete_failure) + entity.Information);
                        }
                        finish();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Checks in order that the model has loaded, the name is non-empty and the code is non-empty,
     * stopping with a toast at the first failure. Otherwise it serializes Value with fastjson,
     * gzips it and posts to url + "/Save".
     */
    private void doSave(String url) {
        if (repositoryEntity == null) {
            ToastUtil.showToastShort(getString(R.string.repositoryinfo_activity_save_none));
        } else if (StringUtil.isEmpty(repositoryEntity.Value.Name)) {
            ToastUtil.showToastShort(getString(R.string.repositoryinfo_activity_save_name_none));
        } else if (StringUtil.isEmpty(repositoryEntity.Value.Code)) {
            ToastUtil.showToastShort(getString(R.string.repositoryinfo_activity_save_name_error));
        } else {
            if (repositoryEntity != null) {
                // Reset to an empty list before every save, so the JSON always carries an empty
                // DeletedLocationList. Locations the user removed are simply absent from
                // ProductLocationList.
                repositoryEntity.Value.DeletedLocationList = new ArrayList<>();
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "Warehouse");
                params.put("Body", ZipUtil.gzip(JSON.toJSONString(repositoryEntity.Value)));
                params.put("Param", "");
                params.put("Token", AppInfoUtil.getToken());
                Requester.post(url + "/Save", params, RepositoryDetailEntity.class, new RequestListener<RepositoryDetailEntity>() {
                    @Override
                    public void onSuccess(RepositoryDetailEntity entity) {
                        super.onSuccess(entity);
                        // A successful save closes the screen with RESULT_OK. A server error keeps
                        // it open, with the user's edits still in the model, so saving can be
                        // tried again.
                        if (!entity.HasError) {
                            ToastUtil.showToastLong(getString(R.string.save_success));
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.showToastLong(getString(R.string.save_failure) + entity.Information);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        LogUtil.e("onFailure", getString(R.string.network_request_failure));
                    }
                });
            }
        }
    }

    /**
     * Handles the delete item and the add button, the two views registered with this activity as
     * their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteItem:
                doDelete(mainUrl);
                break;
            case R.id.tvAdd:
                if (repositoryEntity != null) {
                    Intent intent = new Intent(mContext, EditProductLocationActivity.class);
                    // The new ordinal is one more than the larger of the list size and the highest
                    // existing Ordinal. With three locations whose ordinals are 1, 2 and 5: max(3,
                    // 5) = 5, so 6 is sent. An empty list sends 1.
                    int ordinal = repositoryEntity.Value.ProductLocationList.size();
                    for (ProductLocationEntity.ValueEntity location : repositoryEntity.Value.ProductLocationList) {
                        ordinal = Math.max(ordinal, location.Ordinal);
                    }
                    intent.putExtra("ordinal", ordinal + 1);
                    startActivityForResult(intent, REQUEST_PRODUCT_LOCATION);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Merges one location returned by the editor into the model, then redraws the rows. Results
     * with any other request code, or without RESULT_OK, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRODUCT_LOCATION && resultCode == RESULT_OK) {
            ProductLocationEntity.ValueEntity modifiedProductLocation = data.getParcelableExtra("productLocation");
            boolean removeLocation = data.getBooleanExtra("removeLocation", false);
            if (repositoryEntity != null) {
                // Creates the list if the server sent none, so the add and update paths below can
                // rely on it.
                if (repositoryEntity.Value.ProductLocationList == null) {
                    repositoryEntity.Value.ProductLocationList = new ArrayList<>();
                }
                ProductLocationEntity.ValueEntity oldItem = null;
                if (repositoryEntity.Value.ProductLocationList.size() > 0) {
                    for (int i = 0; i < repositoryEntity.Value.ProductLocationList.size(); i++) {
                        // An entry counts as the same location only when both Id and Ordinal are
                        // equal. A returned location with no match is appended as a new one.
                        if (repositoryEntity.Value.ProductLocationList.get(i).Id == modifiedProductLocation.Id
                                && repositoryEntity.Value.ProductLocationList.get(i).Ordinal == modifiedProductLocation.Ordinal) {
                            oldItem = repositoryEntity.Value.ProductLocationList.get(i);
                            break;
                        }
                    }
                    if (oldItem != null) {
                        if (removeLocation) {
                            repositoryEntity.Value.ProductLocationList.remove(oldItem);
                        } else {
                            // Only Remark and Name are copied onto the existing entry; any other
                            // field of the returned entity is dropped.
                            oldItem.Remark = modifiedProductLocation.Remark;
                            oldItem.Name = modifiedProductLocation.Name;
                        }
                    } else {
                        repositoryEntity.Value.ProductLocationList.add(modifiedProductLocation);
                    }
                } else {
                    // With an empty list there is nothing to match against, so the returned
                    // location is appended directly.
                    repositoryEntity.Value.ProductLocationList.add(modifiedProductLocation);
                }
                addProductLocationItemView();
            }
        }
    }
}
