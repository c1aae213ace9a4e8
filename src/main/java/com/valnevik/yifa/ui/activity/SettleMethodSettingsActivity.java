/*
 * Shows the user's settle methods for one direction and lets the user add or edit them. The
 * launching intent's "SettleMethod" extra chooses the direction: 1, which is also the default when
 * the extra is absent, means receiving, and any other value means paying. onCreate picks the
 * server root once, wires the title bar and list, then calls getSettleMethodList to fill a
 * RecyclerView. The right title icon opens EditSettleMethodActivity for a new entry, and a tapped
 * row opens it with that row's entity. Both launches use REQUEST_SETTLEMETHOD_DETAIL, and
 * onActivityResult reloads the list with the same url and type when the editor returns RESULT_OK.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.SettleMethodListEntity;
import com.valnevik.yifa.ui.adapter.SettleMethodRecycleViewAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.TitleView;

public class SettleMethodSettingsActivity extends BaseActivity {

    private TitleView titleView;
    private RecyclerView recycler;
    /**
     * Request code shared by the add and edit launches, so onActivityResult can recognise a return
     * from either one and reload.
     */
    public static final int REQUEST_SETTLEMETHOD_DETAIL = 10;
    private SettleMethodRecycleViewAdapter mSettleMethodRecycleViewAdapter;

    /**
     * Server root chosen once in onCreate and reused by every reload; it is not recomputed while
     * this screen lives.
     */
    private String mainUrl;

    /**
     * 1 means receive methods and anything else means payment methods; it drives the title, the
     * request body and the type handed to a new entry.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settle_method_settings);
        // The current-account flag selects EXPERIENCE_URL when true and BASE_URL otherwise.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        titleView = (TitleView) findViewById(R.id.titleView);
        recycler = (RecyclerView) findViewById(R.id.recycler);

        // Defaults to 1 when the extra is missing, so the screen falls back to receive methods.
        type = getIntent().getIntExtra("SettleMethod", 1);

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettleMethodSettingsActivity.this.finish();
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding passes only the list's type and no entity, which is what separates this
                // launch from the row tap below.
                Intent intent = new Intent(SettleMethodSettingsActivity.this, EditSettleMethodActivity.class);
                intent.putExtra("Type", type);
                startActivityForResult(intent, REQUEST_SETTLEMETHOD_DETAIL);
            }
        });
        if(type == 1){
            titleView.setTitle(getString(R.string.activity_receive_method));
        }else{
            titleView.setTitle(getString(R.string.activity_payment_method));
        }
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.addItemDecoration(new CustomDecoration(this, 1,
                R.drawable.divider_love, 0));
        getSettleMethodList(mainUrl, type);
    }

    /**
     * @param type 收款1/其他为付款
     */
    private void getSettleMethodList(String url, int type) {
        // Builds the FetchList request with the filter sent as text in Body, for example type 2
        // gives "type = 2", and the token from AppInfoUtil included in each call.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SettleMethodList");
        params.put("Body", "type = " + type);
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList",
                params, SettleMethodListEntity.class, new RequestListener<SettleMethodListEntity>() {
                    @Override
                    public void onSuccess(final SettleMethodListEntity entity) {
                        super.onSuccess(entity);
                        // A server error flag or a missing list shows the failure text followed by
                        // the server's Information, and any earlier adapter stays in place.
                        if (entity.HasError || entity.Value == null) {
                            ToastUtil.showToastShort(getString(R.string.get_settle_method_fialed) + entity.Information);
                        } else {
                            // A fresh adapter is built on each successful load, so a reload after
                            // editing replaces the whole list rather than patching rows.
                            mSettleMethodRecycleViewAdapter = new SettleMethodRecycleViewAdapter(SettleMethodSettingsActivity.this, entity);
                            recycler.setAdapter(mSettleMethodRecycleViewAdapter);
                            mSettleMethodRecycleViewAdapter.setOnItemClickListener(new SettleMethodRecycleViewAdapter.OnItemClickListener() {

                                @Override
                                public void onItemClick(View view, int position) {
                                    Intent intent = new Intent(SettleMethodSettingsActivity.this, EditSettleMethodActivity.class);
                                    intent.putExtra("SettleMethodEntity", entity.Value.get(position));
                                    intent.putExtra("Type", entity.Value.get(position).Type);
                                    startActivityForResult(intent, REQUEST_SETTLEMETHOD_DETAIL);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        // Transport failures and errors reported through onError both end in the
                        // same long toast and leave the list untouched.
                        ToastUtil.showToastLong(getString(R.string.network_request_failure));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        ToastUtil.showToastLong(getString(R.string.network_request_failure));
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return triggers a reload; backing out of the editor keeps the current
        // list without a new request.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SETTLEMETHOD_DETAIL:
                    getSettleMethodList(mainUrl, type);
                    break;
            }
        }
    }
}
