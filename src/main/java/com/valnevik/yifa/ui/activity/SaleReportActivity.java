/*
 * Shows a sales report for a date range, with summary figures for cost, amount, profit and margin
 * at the top and a paged list of bill detail rows below. The range starts at today's midnight and
 * ends at the current moment, and choosing either date re-runs both requests. The summary request
 * keeps no request state. The list request uses pageInfo, requesting, morePage and requestSeq: a
 * reset bumps the sequence so replies to older requests are dropped. Scrolling to the bottom then
 * fetches the next page until an empty page or a failure ends paging.
 */
package com.valnevik.yifa.ui.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.BusinessConditionEntity;
import com.valnevik.yifa.net.custom.entity.SalesOutBillDetailsListEntity;
import com.valnevik.yifa.ui.adapter.SaleReportAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

import java.util.Calendar;
import java.util.Locale;

public class SaleReportActivity extends BaseActivity {

	TitleView titleView;
	TextView tvDateEnd;
	TextView tvDateStart;
	ListView lvContent;

	TextView tv1;
	TextView tv2;
	TextView tv3;
	TextView tv4;

	/**
	 * Epoch milliseconds; both requests send them divided by 1000, as whole seconds.
	 */
	private Long startTime;
	private Long endTime;

	private String mainUrl;
	/**
	 * PageIndex is incremented before each list request, and a reset sets it to -1, so the first
	 * request after a reset sends page 0.
	 */
	private PageInfo pageInfo = new PageInfo();

	private SaleReportAdapter saleReportAdapter;

	private double saleCost;
	private double saleAmount;

	private boolean requesting;
	/**
	 * Bumped on every reset. Each list callback captures the value current when it was sent and
	 * ignores itself once the value has changed.
	 */
	private int requestSeq;
	/**
	 * Cleared by an empty page, an error or a failure, which stops the scroll listener from asking
	 * for more pages.
	 */
	private boolean morePage = true;

	private SalesOutBillDetailsListEntity saleBillDetailsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sale_report);

		if (DataSaver.getCurrentAccount()) {
			mainUrl = Constants.CUrl.EXPERIENCE_URL;
		} else {
			mainUrl = Constants.CUrl.BASE_URL;
		}

		initView();
	}

	private void initView() {
		titleView = (TitleView) findViewById(R.id.titleView);
		tvDateEnd = (TextView) findViewById(R.id.tvDateEnd);
		tvDateStart = (TextView) findViewById(R.id.tvDateStart);
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);
		tv4 = (TextView) findViewById(R.id.tv4);
		lvContent = (ListView) findViewById(R.id.lvContent);

		titleView.setLeftIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}

		});

		init();
		getBusinessCondition(mainUrl);
		getSaleReportList(false, mainUrl);
	}

	private void init() {

		titleView.setLeftIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});

		// The start defaults to 00:00:00.000 today.
		Calendar cStart = Calendar.getInstance(Locale.CHINA);
		cStart.set(Calendar.HOUR_OF_DAY, 0);
		cStart.set(Calendar.MINUTE, 0);
		cStart.set(Calendar.SECOND, 0);
		cStart.set(Calendar.MILLISECOND, 0);

		tvDateStart.setText(DateUtil.getFormatDate(cStart.getTimeInMillis()));
		startTime = cStart.getTimeInMillis();
		tvDateStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance(Locale.CHINA);
				// The dialog opens on the current start date; a value of 0 falls back to today.
				if (startTime != 0) {
					c.setTimeInMillis(startTime);
				}
				DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar c = Calendar.getInstance(Locale.CHINA);
						// set() leaves MILLISECOND at the value getInstance gave it, but the
						// division by 1000 drops it from the requests.
						c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						tvDateStart.setText(DateUtil.getFormatDate(c.getTimeInMillis()));

						startTime = c.getTimeInMillis();
						getBusinessCondition(mainUrl);
						getSaleReportList(true, mainUrl);

					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});

		// The end defaults to the current moment, not to the end of the day.
		Calendar cEnd = Calendar.getInstance(Locale.CHINA);
		tvDateEnd.setText(DateUtil.getFormatDate(cEnd.getTimeInMillis()));
		endTime = cEnd.getTimeInMillis();
		tvDateEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance(Locale.CHINA);
				if (endTime != 0) {
					c.setTimeInMillis(endTime);
				}
				DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar c = Calendar.getInstance(Locale.CHINA);
						// A picked end date covers the whole day, up to 23:59:59.
						c.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
						tvDateEnd.setText(DateUtil.getFormatDate(c.getTimeInMillis()));
						endTime = c.getTimeInMillis();
						getBusinessCondition(mainUrl);
						getSaleReportList(true, mainUrl);

					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});

	}

	private void getBusinessCondition(final String url) {

		RequestParams params = new RequestParams();
		params.put("DataTypeName", "SalesManageStatusSummaryList");
		params.put("Body", "");
		params.put("PageInfo", "");
		StringBuilder sb = new StringBuilder("[");
		// Param holds the start and end in whole seconds followed by the fixed 0,1; integer
		// division means 1999 ms becomes 1.
		sb.append(startTime / 1000).append(",").append(endTime / 1000).append(",").append("0,1").append("]");
		params.put("Param", sb.toString());
		params.put("Token", AppInfoUtil.getToken());

		Requester.post(url + "/FetchList", params, BusinessConditionEntity.class, new RequestListener<BusinessConditionEntity>() {
			@Override
			public void onSuccess(BusinessConditionEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					if (entity.Value != null) {
						for (BusinessConditionEntity.ValueEntity item : entity.Value) {

							// Each row's column name decides which total it fills; rows with any
							// other name are ignored.
							switch (item.ColumnName) {
								case "销售成本":
									tv1.setText(String.valueOf(item.TotalPrice));
									saleCost = item.TotalPrice;
									break;
								case "销售额":
									tv2.setText(String.valueOf(item.TotalPrice));
									saleAmount = item.TotalPrice;
									break;
								default:
									break;
							}
							// Profit and margin are recomputed after every row from the current
							// saleAmount and saleCost. Amount 1000 and cost 750 give "250.00" and
							// "25.00%". When the amount is 0 the margin shows 0, which avoids
							// dividing by zero.
							tv3.setText(String.format(Locale.CHINA, "%.2f", (saleAmount - saleCost)));
							tv4.setText(String.format(Locale.CHINA, "%.2f", saleAmount == 0 ? 0 : ((saleAmount - saleCost) * 100 / (saleAmount))) + "%");
						}
					} else {
						ToastUtil.showToastLong(getString(R.string.nothing_data));
					}
				}
			}
		});
	}

	private void getSaleReportList(boolean reset, final String url) {

		if (reset) {
			// Bumping requestSeq and clearing requesting lets the new range's request go out at
			// once, even while an older one is in flight; the older reply is then discarded by the
			// seq check.
			requestSeq++;
			requesting = false;
			pageInfo.PageIndex = -1;
			saleBillDetailsList = null;
			morePage = true;
		}

		if (!requesting) {
			requesting = true;
			final int seq = requestSeq;

			RequestParams params = new RequestParams();
			params.put("DataTypeName", "SalesOutBillDetailsList");
			pageInfo.PageIndex++;
			params.put("PageInfo", JSON.toJSONString(pageInfo));
			params.put("Body", "status & 4 = 4");

			StringBuilder sb = new StringBuilder("[");
			sb.append(startTime / 1000).append(",").append(endTime / 1000).append(",").append("0,1").append("]");
			params.put("Param", sb.toString());
			params.put("Token", AppInfoUtil.getToken());

			Requester.post(url + "/FetchList", params, SalesOutBillDetailsListEntity.class, new RequestListener<SalesOutBillDetailsListEntity>() {
				@Override
				public void onSuccess(SalesOutBillDetailsListEntity entity) {
					super.onSuccess(entity);
					// Drops replies sent before the latest reset.
					if (seq != requestSeq) return;

					// The first page, when the list is null, installs the adapter and the scroll
					// listener; later pages append to the same list.
					if (saleBillDetailsList == null) {

						saleBillDetailsList = entity;

						if (!saleBillDetailsList.HasError) {
							saleReportAdapter = new SaleReportAdapter(mContext, saleBillDetailsList);
							lvContent.setAdapter(saleReportAdapter);
							lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
								@Override
								public void onScrollStateChanged(AbsListView view, int scrollState) {
									switch (scrollState) {
										case SCROLL_STATE_IDLE:
											// The next page is fetched only when scrolling stops
											// with the last row visible, no request pending and
											// more pages expected.
											boolean scrollToBottom = view.getLastVisiblePosition() == view.getCount() - 1;
											if (scrollToBottom && !requesting && morePage && saleBillDetailsList != null) {
												getSaleReportList(false, mainUrl);
											}
											break;
										default:
											break;
									}
								}

								@Override
								public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

								}
							});
						} else {
							ToastUtil.showToastShort(getString(R.string.network_exception));
						}
					} else {
						// A missing or empty page ends paging.
						if (entity != null && entity.Value.size() > 0) {
							saleBillDetailsList.Value.addAll(entity.Value);
							saleReportAdapter.notifyDataSetChanged();
						} else {
							morePage = false;
						}

					}
				}

				@Override
				public void onFinish(boolean success) {
					super.onFinish(success);
					// Only the current request may clear the flag, so a stale reply cannot unlock
					// a newer request.
					if (seq == requestSeq) {
						requesting = false;
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
					super.onFailure(errorCode, errorMsg, throwable);
					if (seq != requestSeq) return;
					// Failure stops paging and undoes the PageIndex increment, so a later request
					// would ask for the same page again.
					morePage = false;
					pageInfo.PageIndex--;
				}

				@Override
				public void onError(int errorCode, String errorMsg) {
					super.onError(errorCode, errorMsg);
					if (seq != requestSeq) return;
					// Handled like onFailure: paging stops and the page index steps back.
					morePage = false;
					pageInfo.PageIndex--;
				}

			});
		}
	}
}
