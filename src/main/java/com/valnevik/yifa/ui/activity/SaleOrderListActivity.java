/*
 * Lists a customer's and department's unfinished bills fetched from the /FetchList endpoint and
 * lets the user tick rows. On commit, each ticked row becomes a money bill item stored through
 * DataSaver, the selection map is saved, and the activity finishes with RESULT_OK. Intent extras
 * are read before initView starts the request, so the ids are set when the request parameters are
 * built. Selection state lives in the adapter's static map from
 * SaleOrderListAdapter.getIsSelected(), keyed by list position and shared by the row click
 * handler, selectAll, selectNone and commit.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.MoneyBillItemEntity;
import com.valnevik.yifa.net.custom.entity.SelectSaleOrderEntity;
import com.valnevik.yifa.ui.adapter.SaleOrderListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;

import java.util.HashMap;

public class SaleOrderListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code checked in onActivityResult; only a RESULT_OK reply carrying this code triggers
	 * a reload of the list.
	 */
	private final static int REQUEST_REFRESH = 11;

	TitleView titleView;

	TextView tvListNull;

	ListView lvContent;
	private String mainUrl;
	private SelectSaleOrderEntity saleOrderList;
	private int customerId;
	private int departmentId;
	RelativeLayout rlBottomView;
	private SaleOrderListAdapter saleOrderListAdapter;
	TextView tvCommit;
	TextView tvCancel;
	TextView tvSelectAll;
	TextView tvSelectNone;
	/**
	 * Takes the adapter's static selection map at construction; commit reads it again from the
	 * adapter before use, so it always works on the current map.
	 */
	private HashMap<Integer, Boolean> map = SaleOrderListAdapter.getIsSelected();
	private HashMap<Integer, Boolean> mapSelect = new HashMap<>();
	/**
	 * Prevents overlapping fetches: set before posting and cleared in onFinish, so a call made
	 * while a request is in flight does nothing.
	 */
	private boolean requesting;

	private int checkNum;
	/**
	 * Filled by createMoneyBillItemList and read straight afterwards by commit; it only carries
	 * the most recently built item between those two calls.
	 */
	private MoneyBillItemEntity.ValueEntity moneyBillItemInfo;
	private int billId;
	private boolean isDraft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_sale_order_list);

		// Extras must be read first because initView sends the request using customerId and
		// departmentId.
		getIntentExtra();
		// The account flag picks the base URL that every request from this screen uses.
		if (DataSaver.getCurrentAccount()) {
			mainUrl = Constants.CUrl.EXPERIENCE_URL;
		} else {
			mainUrl = Constants.CUrl.BASE_URL;
		}
		initView();

	}

	private void initView() {
		titleView = (TitleView) findViewById(R.id.titleView);
		lvContent = (ListView) findViewById(R.id.lvContent);
		tvListNull = (TextView) findViewById(R.id.tvListNull);
		tvCommit = (TextView) findViewById(R.id.tvCommit);
		tvCancel = (TextView) findViewById(R.id.tvCancel);
		tvSelectAll = (TextView) findViewById(R.id.tvSelectAll);
		tvSelectNone = (TextView) findViewById(R.id.tvSelectNone);
		rlBottomView = (RelativeLayout) findViewById(R.id.rlBottomView);

		tvCommit.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		tvSelectAll.setOnClickListener(this);
		tvSelectNone.setOnClickListener(this);
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's ViewHolder comes from the view tag; its checkbox is toggled and the
				// new state is stored under the row position, where commit and the adapter read
				// it.
				SaleOrderListAdapter.ViewHolder holder = (SaleOrderListAdapter.ViewHolder) view.getTag();
				holder.checkBox.toggle();
				SaleOrderListAdapter.getIsSelected().put(position, holder.checkBox.isChecked());
			}
		});

		init();
		getSaleOrderListData(mainUrl, customerId, departmentId);
	}

	private void getIntentExtra() {
		// Missing extras default to 0 for the ids and false for Draft; isDraft is only handed to
		// the adapter.
		customerId = getIntent().getIntExtra("CustomerId", 0);
		departmentId = getIntent().getIntExtra("DepartmentId", 0);
		billId = getIntent().getIntExtra("BillId", 0);
		isDraft = getIntent().getBooleanExtra("Draft", false);

	}

	private void init() {

		titleView.setLeftIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleView.setRightTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});

	}

	/**
	 * Puts true for every position from 0 to size-1 and redraws the list; with 3 orders, keys 0, 1
	 * and 2 become true. Relies on saleOrderList having been set by a completed fetch.
	 */
	private void selectAll() {

		if (SaleOrderListAdapter.getIsSelected() != null) {

			for (int i = 0; i < saleOrderList.Value.size(); i++) {
				SaleOrderListAdapter.getIsSelected().put(i, true);// 给map中的每个元素都设置为true

			}
			checkNum = saleOrderList.Value.size();

			// 数量设为list的长度
			saleOrderListAdapter.notifyDataSetChanged();// 刷新listview
		}

	}

	/**
	 * Same walk as selectAll, but it stores false at every position so nothing is selected when
	 * commit runs.
	 */
	private void selectNone() {
		if (SaleOrderListAdapter.getIsSelected() != null) {

			for (int i = 0; i < saleOrderList.Value.size(); i++) {
				SaleOrderListAdapter.getIsSelected().put(i, false);// 给map中的每个元素都设置为false
			}
			checkNum = saleOrderList.Value.size(); // 数量设为list的长度
			saleOrderListAdapter.notifyDataSetChanged();// 刷新listview
		}

	}

	private void getSaleOrderListData(String url, int customerId, int departmentId) {

		LogUtil.e("getSaleOrderListData customerId", String.valueOf(customerId));
		LogUtil.e("getSaleOrderListData departmentId", String.valueOf(departmentId));

		if (!requesting) {
			requesting = true;
			RequestParams params = new RequestParams();
			params.put("DataTypeName", "UnfinishedMoneyBillList");
			params.put("PageInfo", "");
			params.put("Body", "");
			// Param is a bracketed list of the fixed 401 followed by the two ids; customerId 12
			// and departmentId 3 give "[401,12,3]".
			params.put("Param", "[" + 401 + "," + customerId + "," + departmentId + "]");
			params.put("Token", AppInfoUtil.getToken());

			Requester.post(url + "/FetchList", params, SelectSaleOrderEntity.class, new RequestListener<SelectSaleOrderEntity>() {
				@Override
				public void onSuccess(SelectSaleOrderEntity entity) {
					super.onSuccess(entity);

					// The first response, when saleOrderList is still null, either builds the
					// adapter or shows the empty state. Later responses append to the existing
					// list. onActivityResult nulls saleOrderList so that a reload takes the first
					// branch again.
					if (saleOrderList == null) {

						saleOrderList = entity;
						LogUtil.e("getSaleOrderListData onSuccess", saleOrderList.HasError + "");
						if (!saleOrderList.HasError) {
							if (saleOrderList.Value.size() > 0) {
								saleOrderListAdapter = new SaleOrderListAdapter(mContext, saleOrderList, isDraft);
								lvContent.setAdapter(saleOrderListAdapter);
							} else {
								// An empty result shows the empty-list text and hides both the
								// title action and the bottom bar, so there is nothing to commit.
								tvListNull.setVisibility(View.VISIBLE);
								titleView.setRightTextVisibility(View.GONE);
								rlBottomView.setVisibility(View.GONE);
							}
						} else {
							// Shows the server's Information text, or the generic network message
							// when that text is null.
							ToastUtil.showToastShort(entity.Information == null ? getString(R.string.network_exception) : entity.Information.toString());
						}
					} else {
						if (entity != null) {
							if (entity.Value.size() > 0) {
								saleOrderList.Value.addAll(entity.Value);
								saleOrderListAdapter.notifyDataSetChanged();
							}
						}
					}
				}

				@Override
				public void onFinish(boolean success) {
					super.onFinish(success);
					requesting = false;
				}

			});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_REFRESH) {
			// Clearing both fields makes the reload take the first-load path instead of appending
			// to the old list.
			requesting = false;
			saleOrderList = null;
			getSaleOrderListData(mainUrl, customerId, departmentId);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvCancel:
				finish();
				break;

			case R.id.tvCommit:
				commit();
				break;
			case R.id.tvSelectAll:
				selectAll();
				break;
			case R.id.tvSelectNone:
				selectNone();
				break;
			default:
				break;
		}
	}

	/**
	 * Counts the ticked positions first. With at least one, it clears the stored items, builds one
	 * item per ticked position from the matching order, stores each item and the map, and returns
	 * RESULT_OK. Both the bottom commit button and the title's right text call this.
	 */
	public void commit() {
		map = SaleOrderListAdapter.getIsSelected();

		int count = 0;

		// Reads keys 0 to size-1, so the map's keys are expected to be consecutive list positions.
		for (int i = 0; i < map.size(); i++) {

			if (map.get(i) == true) {
				count++;
			}
		}
		if (count > 0) {
			DataSaver.clearMoneyBillItem();
			for (int i = 0; i < map.size(); i++) {
				if (map.get(i) == true) {
					createMoneyBillItemList(saleOrderList.Value.get(i).Amount,
							i, billId,
							saleOrderList.Value.get(i).Id,
							saleOrderList.Value.get(i).BillTypeId,
							saleOrderList.Value.get(i).FinishedAmount,
							saleOrderList.Value.get(i).UnfinishedAmount,
							saleOrderList.Value.get(i).Code,
							saleOrderList.Value.get(i).BillTypeName);
					DataSaver.addMoneyBillItem(moneyBillItemInfo);
				}
			}
			DataSaver.setCurrentSelectSaleOrderList(map);
			setResult(RESULT_OK);
			finish();
		} else {
			ToastUtil.showToastShort(getString(R.string.select_order_nothing));
			DataSaver.setCurrentSelectSaleOrderList(map);
			DataSaver.clearMoneyBillItem();
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Copies one order into a new item. Id is the list position, while the order's own Id goes
	 * into ReferenceBillId. Amount starts at the unfinished amount: Amount 500, FinishedAmount 200
	 * and UnfinishedAmount 300 give an item with ReferenceBillAmount 500 and Amount 300.
	 */
	private void createMoneyBillItemList(double amount, int id, int billId, int referenceBillId, int referenceBillTypeId, double finishedAmount, double unFinishedAmount, String Code, String billTypeName) {
		moneyBillItemInfo = new MoneyBillItemEntity.ValueEntity();
		moneyBillItemInfo.ReferenceBillAmount = amount;
		moneyBillItemInfo.Id = id;
		moneyBillItemInfo.BillId = billId;
		moneyBillItemInfo.ReferenceBillId = referenceBillId;
		moneyBillItemInfo.ReferenceBillTypeId = referenceBillTypeId;
		moneyBillItemInfo.Remark = getString(R.string.money_bill_remark);
		moneyBillItemInfo.ReferenceBillFinishedAmount = finishedAmount;
		moneyBillItemInfo.ReferenceBillUnfinishedAmount = unFinishedAmount;
		moneyBillItemInfo.ReferenceBillCode = Code;
		moneyBillItemInfo.ReferenceBillTypeName = billTypeName;
		moneyBillItemInfo.Amount = unFinishedAmount;
	}
}
