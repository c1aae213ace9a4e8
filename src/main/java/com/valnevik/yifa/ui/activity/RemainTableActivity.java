/*
 * Shows trader balance history pages in a ListView and loads the next page when the user scrolls
 * to the bottom. A separate search overlay queries trader names by keyword into its own list.
 * getData and its scroll listener share pageInfo, the requesting and morePage flags, and the
 * accumulated tradeBalanceList. Back closes the search overlay before it can close the screen.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.TradeBalanceListEntity;
import com.valnevik.yifa.ui.adapter.TradeBalanceAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.SearchView;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

/**
 * 往来账户余额账表
 */

public class RemainTableActivity extends BaseActivity {
	TitleView titleView;
	ListView lvContent;
	SearchView searchView;
	/**
	 * PageIndex is raised before each request and lowered again on failure or error, so it counts
	 * pages loaded so far.
	 */
	private PageInfo pageInfo = new PageInfo();
	/**
	 * Cleared by an empty page, a failure or an error. After that, scrolling to the end requests
	 * nothing more.
	 */
	private boolean morePage = true;
	/**
	 * Blocks overlapping page requests. getData sets it and onFinish clears it, whatever the
	 * outcome.
	 */
	private boolean requesting;
	private TradeBalanceAdapter tradeBalanceAdapter;
	/**
	 * The first response becomes the list, and later pages are appended to its Value so one
	 * adapter covers all pages.
	 */
	private TradeBalanceListEntity tradeBalanceList;

	private String mainUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remain_table);
		//选择服务器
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
		searchView = (SearchView) findViewById(R.id.searchView);

		titleView.setLeftIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleView.setRightIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.show();
			}
		});

		searchView.setOnSearchClickListener(new SearchView.OnSearchClickListener() {
			@Override
			public void onSearch(String keyword) {
				doSearch(keyword,mainUrl);
			}
		});

		searchView.setOnCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel removes the search results and clears the keyword, but leaves the main
				// list unchanged.
				searchView.getListView().setAdapter(null);
				searchView.getEditText().setText("");
			}
		});

		// Pages are sorted by AccMonthId, and the first call raises PageIndex from its initial
		// value before the request.
		pageInfo.SortedColumn = "AccMonthId";
		getData(mainUrl);
	}

	private void doSearch(String keyword,String url) {
		// 单引号转义, 防止关键字破坏查询条件
		String safeKeyword = keyword == null ? null : keyword.replace("'", "''");
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "TraderBalanceHistoryInfoList");
		// Search sends no paging info and builds its results with a new adapter each time,
		// separate from the main list's adapter and page state.
		params.put("PageInfo", "");
		params.put("Body", "TraderMnemonic like '%"+safeKeyword+"%' or TraderName like '%"+safeKeyword+"%' or TraderFullName like '%"+safeKeyword+"%'");
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(url + "/FetchList", params, TradeBalanceListEntity.class, new RequestListener<TradeBalanceListEntity>() {
			@Override
			public void onSuccess(TradeBalanceListEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					if (entity.Value != null && entity.Value.size() > 0) {
						TradeBalanceAdapter tradeBalanceAdapter = new TradeBalanceAdapter(mContext, entity);
						searchView.getListView().setAdapter(tradeBalanceAdapter);
					} else {
						ToastUtil.showToastShort(getString(R.string.nothing_result));
					}
				} else {
					ToastUtil.showToastShort(getString(R.string.network_exception));
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
				super.onFailure(errorCode, errorMsg, throwable);
				ToastUtil.showToastShort(getString(R.string.request_failure) + errorMsg);
			}

		});
	}

	private void getData(String url) {
		if (!requesting) {
			requesting = true;
			RequestParams params = new RequestParams();
			params.put("DataTypeName", "TraderBalanceHistoryInfoList");
			pageInfo.PageIndex++;
			params.put("PageInfo", JSON.toJSONString(pageInfo));
			params.put("Body", "");
			params.put("Param", "");
			params.put("Token", AppInfoUtil.getToken());
			Requester.post(url + "/FetchList", params, TradeBalanceListEntity.class, new RequestListener<TradeBalanceListEntity>() {
				@Override
				public void onSuccess(TradeBalanceListEntity entity) {
					super.onSuccess(entity);
					// The first response is stored even when HasError is set. The adapter and
					// scroll listener are attached only when it has no error, so in that case no
					// further pages load.
					if (tradeBalanceList == null) {
						tradeBalanceList = entity;
						if (!tradeBalanceList.HasError) {
							tradeBalanceAdapter = new TradeBalanceAdapter(mContext, tradeBalanceList);
							lvContent.setAdapter(tradeBalanceAdapter);

							lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
								@Override
								public void onScrollStateChanged(AbsListView view, int scrollState) {
									switch (scrollState) {
										case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
											// Loads only when scrolling stops with the last item
											// visible, and only if no request is running and more
											// pages may exist.
											if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
												if (!requesting && morePage && tradeBalanceList!=null) {
													getData(mainUrl);
												}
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
					} else if (entity != null && entity.Value.size() > 0) {
						tradeBalanceList.Value.addAll(entity.Value);
						tradeBalanceAdapter.notifyDataSetChanged();
					} else {
						morePage = false;
					}

				}

				@Override
				public void onFinish(boolean success) {
					super.onFinish(success);
					requesting = false;
				}

				@Override
				public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
					super.onFailure(errorCode, errorMsg, throwable);
					morePage = false;
					// Undoes the increment so PageIndex matches the pages actually loaded.
					pageInfo.PageIndex--;
				}

				@Override
				public void onError(int errorCode, String errorMsg) {
					super.onError(errorCode, errorMsg);
					morePage = false;
					pageInfo.PageIndex--;
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back first hides an open search overlay and consumes the key. Otherwise the default
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && searchView.isShowing()) {
			searchView.hide();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
