/*
 * Lets the user add a product to the current sales order, or edit one of its line items, and then
 * writes the result back into the order list held by DataSaver. There are two entry paths. In the
 * add path a product record arrives and the server is asked to create an empty line item, which
 * assignDataAndSave fills from the product. In the edit path an existing line item arrives and is
 * shown at once. For a new product with two properties, stock rows and both property option lists
 * are loaded first and shown as a grid in which the user types one quantity per pair of options.
 * initView (or refreshView, which switches to another order entry) binds the pickers and text
 * watchers, and they all mutate the shared goodsItem. Price changes flow through
 * setGoodsItemPriceWithUnitAndPriceSystem, setActualUnitPrice and setPrice; saveGoodsItem then
 * updates the list, sends a local broadcast and closes the screen.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kelin.scrollablepanel.library.ScrollablePanel;
import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.RetrofitHelper;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.ProductLocationEntity;
import com.valnevik.yifa.net.custom.entity.ProductPictureListEntity;
import com.valnevik.yifa.net.custom.entity.ProductPriceEntity;
import com.valnevik.yifa.net.custom.entity.ProductProperyEntity;
import com.valnevik.yifa.net.custom.entity.ProductProperyListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryDetailEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryInfoListEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.ui.adapter.GoodsPictureAdapter;
import com.valnevik.yifa.ui.adapter.ScrollablePanelAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.InputUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PriceSystemGenerator;
import com.valnevik.yifa.util.ProductPictureUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.MyGridView;
import com.valnevik.yifa.view.SaleOrderDetailsGoodsItem;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;
import com.valnevik.yifa.vo.PriceSystem;
import com.valnevik.yifa.vo.SaleTypeList;
import com.valnevik.yifa.vo.SelectedPropery;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads these Intent extras: "goodsItemEntity" (an existing line item), "goodsItem" (that item's
 * index in the order list), "goodsEntity" (a product being added), "barcode" with "ScanBarcode",
 * and EXTRA_TRADE_ID for the customer id used in price lookups.
 */
public class ChooseGoodsActivity extends BaseActivity implements View.OnClickListener {

	TitleView titleView;
	View viewTop;
	View viewBottom;
	ScrollablePanel mScrollablePanel;
	SaleOrderDetailsGoodsItem detailsGoodsItem;
	CustomEditItem ciRepository;
	CustomEditItem ciPrice;
	CustomEditItem ciPriceSystem;
	CustomEditItem ciUnit;
	CustomEditItem ciPropertyUnit;
	CustomEditItem ciSaleType;
	CustomEditItem ciDiscount;
	CustomEditItem ciNumber;
	CustomEditItem ciCurrentRepo;
	CustomEditItem ciDoneRepo;
	CustomEditItem ciLeftRepo;
	CustomEditItem ciRemark;
	CustomEditItem ciBasicPrice;
	DeleteItem deleteItem;
	MyGridView gvProductPicture;
	CustomEditItem ciProductLocation;
	CustomEditItem ciProperyId2;
	CustomEditItem ciProperyId1;
	LinearLayout llContainer;
	LinearLayout llPropery;
	CustomEditItem ciSpecification;

	/**
	 * Current order type from DataSaver. assignDataAndSave maps it to SalesType, and the value 1
	 * locks the sale type field.
	 */
	private int type;
	/**
	 * The line item shown and edited here. Every picker and watcher writes into it, refreshView
	 * may replace it, and it is kept across recreation through the instance state bundle.
	 */
	private SaleGoodsItem.ValueEntity goodsItem;
	/**
	 * Non-null only when a product is being added. Its presence, and whether both of its property
	 * ids are non-zero, decides which loading, saving and broadcast path is taken.
	 */
	private GoodsListEntity.ValueEntity goodsEntity;
	/**
	 * Set from the scan flag extra; together with barcode it makes initView choose the unit bound
	 * to the scanned barcode.
	 */
	private boolean isScanBarcode;
	private String barcode;
	/**
	 * Customer id placed in the TraderProductPrice query bodies; it defaults to 0 when the extra
	 * is absent.
	 */
	private int traderId;
	/**
	 * Preferred price system id from preferences. 0 means none, and then the first entry of the
	 * price system list is used.
	 */
	private int defaultPriceSystemId;
	private LocalBroadcastManager mLocalBroadcastManager;
	private List<ProductPictureListEntity.ValueEntity> productPictures;
	private GoodsPictureAdapter mGoodsPictureAdapter;
	/**
	 * Picture paths backing the grid adapter. It is cleared and refilled on each successful fetch,
	 * and a tap indexes into it by grid position.
	 */
	private List<String> ProductPicturePathList = new ArrayList<>();
	/**
	 * Server root for every request: the experience URL when DataSaver reports that account mode,
	 * otherwise the base URL.
	 */
	private String mainUrl;
	/**
	 * Starts false. The basic-price watcher sets it after its first unparsable text, so the first
	 * parse failure there is silent and later ones (in either price watcher) show a toast.
	 */
	private boolean toastFlag = false;
	private RepositoryDetailEntity repositoryEntity;
	/**
	 * Last successful stock response: one row per warehouse and property pair, with Quantity and a
	 * prebuilt QuantityPackString.
	 */
	private RepositoryInfoListEntity repositoryInfoListEntity;
	/**
	 * Option list for property 1. In the edit path it is the same list object as
	 * goodsItem.ProperyList1; in the add path getProductProperyList1 appends to it. Grid column j
	 * and SelectedPropery.Row index into it.
	 */
	private List<SaleGoodsItem.ValueEntity.ProperyListEntity> productPropery1 = new ArrayList<>();
	/**
	 * Option list for property 2. It supplies grid row i and SelectedPropery.Column when the line
	 * items are built in saveGoodsItem.
	 */
	private List<SaleGoodsItem.ValueEntity.ProperyListEntity> productPropery2 = new ArrayList<>();
	/**
	 * Grid cells that currently hold a typed quantity, at most one per Row/Column pair.
	 * saveGoodsItem turns each one into a separate line item.
	 */
	private List<SelectedPropery> mSelectedProperies = new ArrayList<>();
	private ScrollablePanelAdapter mScrollablePanelAdapter;
	/**
	 * When true, saveGoodsItem refuses to save if ActualUnitPrice is below the product's PriceN,
	 * where N is notifyProtectivePriceId (1 to 10; any other id gives a limit of 0).
	 */
	private boolean isNotifyProtectivePrice;
	private int notifyProtectivePriceId;
	/**
	 * Chooses how a remembered customer price is read. True means it is the price of the chosen
	 * unit; false means it is the basic-unit price and gets converted by the unit factor.
	 */
	private boolean tempUseMemoryPriceStatus;
	/**
	 * When true, a remembered price also brings its stored Discount into goodsItem and into the
	 * discount field.
	 */
	private boolean tempNotifySalesProductStatus;
	public static final String EXTRA_TRADE_ID = "tradeId";
	/**
	 * Index of the edited item in DataSaver's order list. It is used for recovery and as the
	 * broadcast position when auto-merge is off.
	 */
	private int itemPosition;
	/**
	 * When true, items of the same product and sale type (and, for the grid, the same property
	 * pair) are merged into one order entry instead of being added again.
	 */
	private boolean isAutoMerge;
	private boolean isMemorySalesPrice;
	/**
	 * Snapshot of the order list. Only the sale type picker's auto-merge branch assigns it; the
	 * property pickers read it and skip their merge lookup while it is null.
	 */
	private List<SaleGoodsItem.ValueEntity> currentSaleGoodsItemList;
	/**
	 * The price watchers are kept in fields so they can be detached while code writes the paired
	 * field, and re-created in refreshView after the old instances are removed.
	 */
	private SimpleTextWatcher ciPriceSimpleTextWatcher;
	private SimpleTextWatcher ciBasicPriceSimpleTextWatcher;
	private SimpleTextWatcher ciNumberSimpleTextWatcher;
	private SimpleTextWatcher ciDiscountSimpleTextWatcher;
	private SimpleTextWatcher ciRemarkSimpleTextWatcher;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// goodsItem must be Parcelable for this; only the item is saved, not the grid selections
		// or the loaded lists.
		outState.putParcelable("GOODSITEM", goodsItem);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the restored item replaces whatever initViewId took from
		// the Intent. Listeners built in initView read the field at event time and therefore see
		// the restored object.
		goodsItem = savedInstanceState.getParcelable("GOODSITEM");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_goods);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		// All flags are read once here. The ciUnit picker re-reads "memory_sales_price" on every
		// confirm, and getMemoryPrice re-reads the memory price status flag.
		isNotifyProtectivePrice = PreferencesUtil.getBoolean("notify_protective_price");
		tempUseMemoryPriceStatus = PreferencesUtil.getBoolean("notify_usr_memory_price_status");
		tempNotifySalesProductStatus = PreferencesUtil.getBoolean("notify_sales_product_status");
		notifyProtectivePriceId = PreferencesUtil.getInt("notify_protective_price_id");
		defaultPriceSystemId = PreferencesUtil.getInt("default_price_system_id");
		isMemorySalesPrice = PreferencesUtil.getBoolean("memory_sales_price");
		// Auto-merge is the only flag given an explicit default of false.
		isAutoMerge = PreferencesUtil.getBoolean("order_item_automatic_merge", false);
		initViewId();
	}

	/**
	 * Binds the views, then decides the path. With no network, only the view lookup and the
	 * goodsItem extra take effect: no listeners are bound and nothing is loaded.
	 */
	private void initViewId() {
		titleView = (TitleView) findViewById(R.id.titleView);
		viewTop = findViewById(R.id.viewTop);
		viewBottom = findViewById(R.id.viewBottom);
		mScrollablePanel = (ScrollablePanel) findViewById(R.id.scrollable_panel);
		detailsGoodsItem = (SaleOrderDetailsGoodsItem) findViewById(R.id.cgiGoodsIntro);
		ciRepository = (CustomEditItem) findViewById(R.id.ciRepository);
		ciPrice = (CustomEditItem) findViewById(R.id.ciPrice);
		ciPriceSystem = (CustomEditItem) findViewById(R.id.ciPriceSystem);
		ciUnit = (CustomEditItem) findViewById(R.id.ciUnit);
		ciPropertyUnit = (CustomEditItem) findViewById(R.id.ciPropertyUnit);
		ciSaleType = (CustomEditItem) findViewById(R.id.ciSaleType);
		ciDiscount = (CustomEditItem) findViewById(R.id.ciDiscount);
		ciNumber = (CustomEditItem) findViewById(R.id.ciNumber);
		ciCurrentRepo = (CustomEditItem) findViewById(R.id.ciCurrentRepo);
		ciDoneRepo = (CustomEditItem) findViewById(R.id.ciDoneRepo);
		ciLeftRepo = (CustomEditItem) findViewById(R.id.ciLeftRepo);
		ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
		ciBasicPrice = (CustomEditItem) findViewById(R.id.ciBasicPrice);
		deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
		gvProductPicture = (MyGridView) findViewById(R.id.gvProductPicture);
		ciProductLocation = (CustomEditItem) findViewById(R.id.ciProductLocation);
		ciProperyId2 = (CustomEditItem) findViewById(R.id.ciProperyId2);
		ciProperyId1 = (CustomEditItem) findViewById(R.id.ciProperyId1);
		llContainer = (LinearLayout) findViewById(R.id.llContainer);
		llPropery = (LinearLayout) findViewById(R.id.llPropery);
		ciSpecification = (CustomEditItem) findViewById(R.id.ciSpecification);
		// Only the delete item routes through this activity's onClick; every other view gets its
		// own anonymous listener in initView or refreshView.
		deleteItem.setOnClickListener(this);
		goodsItem =  getIntent().getParcelableExtra("goodsItemEntity");
		if (DataSaver.getCurrentAccount()) {
			mainUrl = Constants.CUrl.EXPERIENCE_URL;
		} else {
			mainUrl = Constants.CUrl.BASE_URL;
		}
		// Everything that loads data, and so every listener set in initView, depends on this check
		// passing.
		if (AppInfoUtil.isNetworkAvailable(this)) {
			// The default 0 means the first list entry is used when recovering from DataSaver.
			itemPosition = getIntent().getIntExtra("goodsItem", 0);
			barcode = getIntent().getStringExtra("barcode");
			traderId = getIntent().getIntExtra(EXTRA_TRADE_ID, 0);
			type = DataSaver.getCurrentOrderType();
			isScanBarcode = getIntent().getBooleanExtra("ScanBarcode", false);
			goodsEntity = getIntent().getParcelableExtra("goodsEntity");
			//数据丢失时从DataSaver恢复
			if (goodsEntity == null && goodsItem == null) {
				// Falls back to the shared order list entry at itemPosition when neither the
				// product nor the item survived in the Intent.
				if(DataSaver.getCurrentGoodsItemList() != null && DataSaver.getCurrentGoodsItemList().size() > 0){
					goodsItem = DataSaver.getCurrentGoodsItemList().get(itemPosition);
				}

			}
			// Add path. The property editors are hidden because the grid or a later initView takes
			// their place.
			if (goodsEntity != null) {//新增
				llPropery.setVisibility(View.GONE);
				// With both properties present the grid is used. The chain is stock rows, then
				// property list 1, then list 2 with the grid, then server item creation, then
				// initView.
				if (goodsEntity.ProperyId1 != 0 && goodsEntity.ProperyId2 != 0) {
					ciPropertyUnit.setVisibility(View.VISIBLE);
					llContainer.setVisibility(View.GONE);
					getRepositoryCondition(mainUrl, true);//获取库存信息
				} else {
					viewBottom.setVisibility(View.GONE);
					viewTop.setVisibility(View.GONE);
					mScrollablePanel.setVisibility(View.GONE);
					createGoodsItem(goodsEntity, mainUrl);
				}

			} else {
				//编辑
				if (goodsItem != null) {
					viewBottom.setVisibility(View.GONE);
					viewTop.setVisibility(View.GONE);
					mScrollablePanel.setVisibility(View.GONE);
					productPropery1 = goodsItem.ProperyList1;
					productPropery2 = goodsItem.ProperyList2;
					// If either cached header name is missing, both are refetched in a chain:
					// parent 1 first, and its success starts parent 2.
					if (StringUtil.isEmpty(goodsItem.ProductProperyId1Name) || StringUtil.isEmpty(goodsItem.ProductProperyId2Name)) {
						getProductProperyParent1(mainUrl, goodsItem.ProductProperyId1);
					} else {
						ciProperyId1.setItemName(goodsItem.ProductProperyId1Name);
						ciProperyId2.setItemName(goodsItem.ProductProperyId2Name);
					}
					if (goodsItem.ProperyList1 != null && goodsItem.ProperyList1.size() > 0) {
						LogUtil.e("属性1List", "" + goodsItem.ProperyList1.size());
						LogUtil.e("goodsItem != null,goodsItem.ProperyId1=", "" + goodsItem.ProperyId1);
						for (SaleGoodsItem.ValueEntity.ProperyListEntity ProperyList1 : goodsItem.ProperyList1) {
							// Shows the name of the option whose id matches the item's current
							// ProperyId1. With no match the field stays empty.
							if (ProperyList1.Id == goodsItem.ProperyId1) {
								ciProperyId1.getEditText().setText(ProperyList1.Name);
							}
						}
					} else {
						// The picker is hidden only when there are no options and no selected id.
						if (goodsItem.ProperyId1 == 0) {
							ciProperyId1.setVisibility(View.GONE);
						}
					}

					if (goodsItem.ProperyList2 != null && goodsItem.ProperyList2.size() > 0) {
						LogUtil.e("属性2List", "" + goodsItem.ProperyList2.size());
						LogUtil.e("goodsItem != null,goodsItem.ProperyId2=", "" + goodsItem.ProperyId2);
						for (SaleGoodsItem.ValueEntity.ProperyListEntity ProperyList2 : goodsItem.ProperyList2) {
							if (ProperyList2.Id == goodsItem.ProperyId2) {
								ciProperyId2.getEditText().setText(ProperyList2.Name);
							}
						}
					} else {
						if (goodsItem.ProperyId2 == 0) {
							ciProperyId2.setVisibility(View.GONE);
						}
					}
					// A failure anywhere in initView is swallowed, so the screen may be left with
					// only some listeners bound.
					try {
						initView();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Fetches the property record by id and uses its Name as the header for property 1, caching it
	 * in goodsItem.ProductProperyId1Name. Only a success with a value goes on to load parent 2; a
	 * null value, failure or error puts generic resource titles on both headers, and a response
	 * flagged HasError changes nothing.
	 */
	private void getProductProperyParent1(String mainUrl, int id) {
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "ProductPropery");
		params.put("Body", "id=" + id);
		params.put("Token", AppInfoUtil.getToken());
		params.put("Param", "");
		Requester.post(mainUrl + "/Fetch", params, ProductProperyEntity.class, new RequestListener<ProductProperyEntity>() {
			@Override
			public void onSuccess(ProductProperyEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					if (entity.Value != null) {
						ciProperyId1.setItemName(entity.Value.Name);
						goodsItem.ProductProperyId1Name = entity.Value.Name;
						// Uses the activity field rather than the parameter; both hold the same
						// URL because the callers pass mainUrl.
						getProductProperyParent2(ChooseGoodsActivity.this.mainUrl, goodsItem.ProductProperyId2);
					} else {
						ciProperyId1.setItemName(R.string.property1);
						ciProperyId2.setItemName(R.string.property2);
					}
				}
			}

			@Override
			public void onFailure(int t, String strMsg, Throwable throwable) {
				super.onFailure(t, strMsg, throwable);
				ciProperyId1.setItemName(R.string.property1);
				ciProperyId2.setItemName(R.string.property2);
				LogUtil.e("获取产品父属性1 ", "onFailure");
			}

			@Override
			public void onError(int errorCode, String errMessage) {
				super.onError(errorCode, errMessage);
				LogUtil.e("获取产品父属性1", "onError");
				ciProperyId1.setItemName(R.string.property1);
				ciProperyId2.setItemName(R.string.property2);
			}
		});
	}

	/**
	 * Second link of the header-name chain. A success with a value caches Name in
	 * goodsItem.ProductProperyId2Name; every other outcome except HasError falls back to the
	 * generic property-2 title.
	 */
	private void getProductProperyParent2(String mainUrl, int id) {
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "ProductPropery");
		params.put("Body", "id=" + id);
		params.put("Token", AppInfoUtil.getToken());
		params.put("Param", "");
		Requester.post(mainUrl + "/Fetch", params, ProductProperyEntity.class, new RequestListener<ProductProperyEntity>() {
			@Override
			public void onSuccess(ProductProperyEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					if (entity.Value != null) {
						ciProperyId2.setItemName(entity.Value.Name);
						goodsItem.ProductProperyId2Name = entity.Value.Name;
					} else {
						ciProperyId2.setItemName(R.string.property2);
					}
				}
			}

			@Override
			public void onFailure(int t, String strMsg, Throwable throwable) {
				super.onFailure(t, strMsg, throwable);
				ciProperyId2.setItemName(R.string.property2);
			}

			@Override
			public void onError(int errorCode, String errMessage) {
				super.onError(errorCode, errMessage);
				ciProperyId2.setItemName(R.string.property2);
			}
		});
	}

	/**
	 * 通过 LocalBroadcastManager 发送一条广播
	 *
	 * @param operationItemType     数据增减类型
	 * @param operationItemPosition 数据操作位置
	 */
	public void sendAutoSaveBroadcast(int operationItemType, int operationItemPosition) {
		// In this class the type is 0 for a newly added entry, 1 for an updated existing entry, 2
		// for a removed entry, and -1 when no branch set it. The position is an index into the
		// order list, or -1 when unknown.
		Intent intent = new Intent();
		intent.putExtra("operationItemType", operationItemType);
		intent.putExtra("operationItemPosition", operationItemPosition);
		intent.setAction("com.valnevik.yifa.BROADCAST_ACTION_CREATEORDER");
		mLocalBroadcastManager.sendBroadcast(intent);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The leak fix is applied only on API 19 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			InputUtil.fixFocusedViewLeak(getApplication());
		}
	}

	/**
	 * Loads stock rows for the product: the id comes from goodsEntity while no line item exists
	 * yet, otherwise from goodsItem. isNew is true only on the add path with both properties,
	 * where the response feeds the grid. Otherwise it fills the stock fields and then loads
	 * pictures.
	 */
	private void getRepositoryCondition(String url, boolean isNew) {
		int Id;
		if (goodsItem == null) {
			Id = goodsEntity.Id;
		} else {
			Id = goodsItem.ProductId;
		}

		// Runs on a new thread, delivers on the main thread, and is bound to the activity
		// lifecycle so results after destruction are dropped.
		RetrofitHelper.getRepositoryInfoListApi(url).getRepositoryInfoList("StockInfoForToolTipList", "", "ProductId=" + Id, "", AppInfoUtil.getToken())
				.compose(bindToLifecycle())
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<RepositoryInfoListEntity>() {
					@Override
					public void onSubscribe(@NonNull Disposable d) {

					}

					@Override
					public void onNext(@NonNull RepositoryInfoListEntity entity) {
						if (!entity.HasError) {
							// A response with HasError leaves the previous rows in place.
							repositoryInfoListEntity = entity;
						}
						// On the add path, setStockInfo is deferred to initView, because goodsItem
						// does not exist yet.
						if (!isNew) {
							try {
								setStockInfo();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onError(@NonNull Throwable e) {
						// A message containing "HTTP 500" resubscribes with the same arguments.
						// Any other error is routed to onComplete so the load chain still
						// continues.
						if (!StringUtil.isEmpty(e.getMessage()) && e.getMessage().contains("HTTP 500")) {//出现HTTP 500,重新获取
							getRepositoryCondition(url, isNew);
						} else {
							onComplete();
						}
					}

					@Override
					public void onComplete() {
						// New product: continues with property list 1, or closes the screen if
						// there is no product. Existing item: continues with the pictures.
						if (isNew) {
							if (goodsEntity != null) {
								getProductProperyList1(mainUrl, goodsEntity.ProperyId1, goodsEntity.Id);
							} else {
								finish();
							}
						} else {
							fetchProductPictureList(mainUrl, goodsItem.ProductId);
						}
					}
				});
	}

	//将库存数量换算为多单位字符串，例:10盒3瓶1粒
	private String getStockPackString(List<ProductUnitEntity.ValueEntity> productUnitList, double repositoryQuantity) {
		String stockPackString = null;
		if (productUnitList != null && productUnitList.size() > 0) {
			// A quantity of exactly 0 shows as "0" plus the basic unit's name, or as an empty
			// string when no unit is marked basic.
			if (repositoryQuantity == 0) {//判断当前仓库库存是否为0
				ProductUnitEntity.ValueEntity valueEntity = null;
				for (ProductUnitEntity.ValueEntity item : productUnitList) {
					if (item.IsBasic) {
						valueEntity = item;
						break;
					}
				}
				stockPackString = valueEntity == null ? "" : "0" + valueEntity.Name;
			} else {
				StringBuilder builder = new StringBuilder();
				double restNum = repositoryQuantity;
				for (int i = productUnitList.size() - 1; i >= 0; i--) {
					ProductUnitEntity.ValueEntity item = productUnitList.get(i);
					if (item.BasicFactor != 0) {
						double mRestNum = restNum % item.BasicFactor;//余数
						double mSearchNum = restNum / item.BasicFactor;//需要展示的数字
						if (!item.IsBasic) {
							// Negatives are rounded toward zero. With -15 and factor 10 the count
							// is -1 and the Java remainder -5 carries on to the smaller units.
							if (mSearchNum >= 0) {
								mSearchNum = Math.floor(mSearchNum);
							} else {
								mSearchNum = Math.ceil(mSearchNum);
							}
						}
						mSearchNum = NumberUtil.formatDouble(mSearchNum);
						if (mSearchNum != 0) {
							builder.append(NumberUtil.formatDouble2String(mSearchNum)).append(item.Name);
						}
						restNum = mRestNum;
					}

				}
				stockPackString = builder.toString();
			}

		}
		return stockPackString;
	}

	/**
	 * Sums Quantity over the stock rows for goodsItem's warehouse and shows it as a multi-unit
	 * string. repositoryInfoListEntity must be non-null, which is why callers wrap this in
	 * try/catch. With no rows, or no row for that warehouse, the stock fields show the "nothing"
	 * text.
	 */
	private void setStockInfo() {
		if (repositoryInfoListEntity.Value != null && repositoryInfoListEntity.Value.size() > 0) {
			boolean isMatch = false;
			double sumQuantity = 0;
			for (RepositoryInfoListEntity.ValueEntity item : repositoryInfoListEntity.Value) {
				if (item.WarehouseId == goodsItem.WarehouseId) {
					isMatch = true;
					//计算当前仓库库存数量
					sumQuantity += item.Quantity;
				}
				// Units come from the product on the add path, because the server-created item may
				// not have its own list yet.
				List<ProductUnitEntity.ValueEntity> productUnitList;
				if (goodsEntity != null) {
					productUnitList = goodsEntity.ProductUnitList;
				} else {
					productUnitList = goodsItem.ProductUnitList;
				}
				// The label is rewritten on every row, even for other warehouses, so the text left
				// after the loop reflects the full sum for the selected warehouse.
				String stockPackString = getStockPackString(productUnitList, sumQuantity);
				if (stockPackString == null) {
					detailsGoodsItem.setStock(getString(R.string.nothing));
				} else {
					detailsGoodsItem.setStock(stockPackString);
				}
			}
			if (!isMatch) {
				ciCurrentRepo.getEditText().setText(getString(R.string.nothing));
				ciDoneRepo.getEditText().setText(getString(R.string.nothing));
				ciLeftRepo.getEditText().setText(getString(R.string.nothing));
				detailsGoodsItem.setStock(getString(R.string.nothing));
			}
		} else {
			ciCurrentRepo.getEditText().setText(getString(R.string.nothing));
			ciDoneRepo.getEditText().setText(getString(R.string.nothing));
			ciLeftRepo.getEditText().setText(getString(R.string.nothing));
			detailsGoodsItem.setStock(getString(R.string.nothing));
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of Enter saves and is consumed; the key-down and every other key go to
		// the default dispatch. Exceptions from saving are swallowed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
			try {
				saveGoodsItem();
			} catch (Exception e) {
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	/**
	 * Binds every picker and watcher and fills the fields from goodsItem, which must be non-null
	 * here. Its tail sets the initial unit, picks or fetches the price, and loads stock or
	 * pictures. refreshView repeats this same binding for a different entry.
	 */
	private void initView() {
		titleView.setLeftIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				finish();
			}
		});

		titleView.setRightTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveGoodsItem();
			}
		});

		// Shared by the price, quantity, discount and remark fields. It returns false so the IME's
		// default Done handling still runs after the save.
		TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveGoodsItem();
				}
				return false;
			}
		};

		gvProductPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position is used directly as an index into the path list that backs the
				// adapter.
				ProductPictureUtil.createLargeImageDialog(ChooseGoodsActivity.this.mActivity, AppInfoUtil.genPicUrl(ProductPicturePathList.get(position)));
			}
		});

		// The text box is disabled so the value can only change through the wheel dialog.
		ciProperyId1.getEditText().setEnabled(false);
		ciProperyId1.setOnItemClickListener(new View.OnClickListener() {
			// Last position reported by the wheel. It starts at 0 and lives on the click listener,
			// so it persists between openings of the dialog.
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (productPropery1 != null && productPropery1.size() > 0) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					List<String> wheelData = new ArrayList<>();
					for (SaleGoodsItem.ValueEntity.ProperyListEntity item : productPropery1) {
						wheelData.add(item.Name);
						// Preselects the option matching the item's current ProperyId1.
						if (item.Id == goodsItem.ProperyId1) {
							dialog.setIndex(productPropery1.indexOf(item));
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
							// Auto-merge. Choosing a different option scans the order snapshot. An
							// entry of the same product that already has this option becomes the
							// edited item through refreshView. An entry of the same product
							// without it causes goodsItem to be replaced by a clone carrying the
							// new id, and an entry of another product sets the id directly. The
							// loop runs to the end even after a switch.
							if (isAutoMerge) {
								SaleGoodsItem.ValueEntity.ProperyListEntity propery = productPropery1.get(mPosition);
								ciProperyId1.getEditText().setText(propery.Name);
								if (propery.Id != goodsItem.ProperyId1) {
									if (currentSaleGoodsItemList != null && currentSaleGoodsItemList.size() > 0) {
										for (SaleGoodsItem.ValueEntity currentSaleGoodsItem : currentSaleGoodsItemList) {
											if (currentSaleGoodsItem.ProductId == goodsItem.ProductId) {
												if (currentSaleGoodsItem.ProperyId1 == propery.Id) {
													refreshView(currentSaleGoodsItem);
												} else {
													// The clone keeps the original list entry unmodified
													// until save, where it is added as a separate item.
													final SaleGoodsItem.ValueEntity tempGoodsItem = goodsItem.clone();
													tempGoodsItem.ProperyId1 = propery.Id;
													goodsItem = tempGoodsItem;
												}
											} else {
												goodsItem.ProperyId1 = propery.Id;
												LogUtil.e("选择了ciProperyId1：", "" + goodsItem.ProperyId1);
											}
										}
									} else {
										goodsItem.ProperyId1 = propery.Id;
										LogUtil.e("选择了ciProperyId1：", "" + goodsItem.ProperyId1);
									}
								} else {
									goodsItem.ProperyId1 = propery.Id;
									LogUtil.e("选择了ciProperyId1：", "" + goodsItem.ProperyId1);
								}
							} else {
								SaleGoodsItem.ValueEntity.ProperyListEntity propery = productPropery1.get(mPosition);
								ciProperyId1.getEditText().setText(propery.Name);
								goodsItem.ProperyId1 = propery.Id;
								LogUtil.e("选择了ciProperyId1：", "" + goodsItem.ProperyId1);
							}
						}
					});
					// Title priority: the product's property name when adding, then the item's
					// cached header name, then a generic title.
					if (goodsEntity != null) {
						dialog.setTitle(getString(R.string.select_product) + goodsEntity.ProperyId1Name);
					} else if (goodsItem != null) {
						if (goodsItem.ProductProperyId1Name != null) {
							dialog.setTitle(getString(R.string.select_product) + goodsItem.ProductProperyId1Name);
						} else {
							dialog.setTitle(getString(R.string.select_property1));
						}
					}
					dialog.show();
				}
			}
		});
		// Mirror of the property-1 picker for property 2, keyed on ProperyId2 and productPropery2.
		ciProperyId2.getEditText().setEnabled(false);
		ciProperyId2.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (productPropery2 != null && productPropery2.size() > 0) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					List<String> wheelData = new ArrayList<>();
					for (SaleGoodsItem.ValueEntity.ProperyListEntity item : productPropery2) {
						wheelData.add(item.Name);
						if (item.Id == goodsItem.ProperyId2) {
							dialog.setIndex(productPropery2.indexOf(item));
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
							if (isAutoMerge) {
								SaleGoodsItem.ValueEntity.ProperyListEntity propery = productPropery2.get(mPosition);
								ciProperyId2.getEditText().setText(propery.Name);
								if (propery.Id != goodsItem.ProperyId2) {
									if (currentSaleGoodsItemList != null && currentSaleGoodsItemList.size() > 0) {
										for (SaleGoodsItem.ValueEntity currentSaleGoodsItem : currentSaleGoodsItemList) {
											if (currentSaleGoodsItem.ProductId == goodsItem.ProductId) {
												if (currentSaleGoodsItem.ProperyId2 == propery.Id) {
													refreshView(currentSaleGoodsItem);
												} else {
													final SaleGoodsItem.ValueEntity tempGoodsItem = goodsItem.clone();
													tempGoodsItem.ProperyId2 = propery.Id;
													goodsItem = tempGoodsItem;
												}
											} else {
												goodsItem.ProperyId2 = propery.Id;
												LogUtil.e("选择了ciProperyId2：", "" + goodsItem.ProperyId2);
											}
										}
									} else {
										goodsItem.ProperyId2 = propery.Id;
										LogUtil.e("选择了ciProperyId2：", "" + goodsItem.ProperyId2);
									}
								} else {
									goodsItem.ProperyId2 = propery.Id;
									LogUtil.e("选择了ciProperyId2：", "" + goodsItem.ProperyId2);
								}
							} else {
								SaleGoodsItem.ValueEntity.ProperyListEntity propery = productPropery2.get(mPosition);
								ciProperyId2.getEditText().setText(propery.Name);
								goodsItem.ProperyId2 = propery.Id;
								LogUtil.e("选择了ciProperyId2：", "" + goodsItem.ProperyId2);
							}
						}
					});
					if (goodsEntity != null) {
						dialog.setTitle(getString(R.string.select_product) + goodsEntity.ProperyId2Name);
					} else if (goodsItem != null) {
						if (goodsItem.ProductProperyId2Name != null) {
							dialog.setTitle(getString(R.string.select_product) + goodsItem.ProductProperyId2Name);
						} else {
							dialog.setTitle(getString(R.string.select_property2));
						}
					}
					dialog.show();
				}
			}
		});

		// Warehouse picker built from DataSaver's cached warehouse list. The dialog opens only
		// when that list is non-empty.
		ciRepository.getEditText().setEnabled(false);
		ciRepository.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;
			private RepositoryListEntity repositoryList;

			@Override
			public void onClick(View v) {
				repositoryList = DataSaver.getRepositoryList();
				if (repositoryList != null) {
					if (repositoryList.Value != null && repositoryList.Value.size() > 0) {
						final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
						List<String> wheelData = new ArrayList<>();
						for (RepositoryListEntity.ValueEntity item : repositoryList.Value) {
							wheelData.add(item.Name);
							// Preselects the current warehouse by id.
							if (item.Id == goodsItem.WarehouseId) {
								dialog.setIndex(repositoryList.Value.indexOf(item));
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
								RepositoryListEntity.ValueEntity repository = repositoryList.Value.get(mPosition);
								ciRepository.getEditText().setText(repository.Name);
								if (goodsItem != null) {
									goodsItem.WarehouseId = repository.Id;
									goodsItem.WarehouseName = repository.Name;
									try {
										// Stock shown for the item depends on WarehouseId, so it
										// is recomputed right after the change.
										setStockInfo();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// On the grid path each cell's stock is rebuilt for the newly
								// chosen warehouse.
								if (goodsEntity != null && goodsEntity.ProperyId1 != 0 && goodsEntity.ProperyId2 != 0 && mScrollablePanelAdapter != null) {
									refreshProperyStock();
								}
							}
						});
						dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
						dialog.show();
					}
				}
			}
		});

		ciProductLocation.getEditText().setEnabled(false);
		ciProductLocation.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fetches the chosen warehouse's locations on every tap, so the list follows the
				// current WarehouseId.
				getProductLocationListData(mainUrl, goodsItem.WarehouseId);
			}
		});

		//选择销售方式.
		if (type == 1) {
			ciSaleType.setEditable(false);
		} else {
			ciSaleType.getEditText().setEnabled(false);
			ciSaleType.setOnItemClickListener(new View.OnClickListener() {
				private int mPosition;

				@Override
				public void onClick(View v) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					dialog.setWheelData(DataSaver.getSaleTypeList().typeNames);
					dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
						@Override
						public void onItemSelected(int position, Object o) {
							mPosition = position;
						}
					});
					//显示当前选择
					List<SaleTypeList.SaleType> saleTypes = DataSaver.getSaleTypeList().types;
					for (SaleTypeList.SaleType saleType1 : saleTypes) {
						// Preselects through each sale type's own index field rather than its list
						// position.
						if (saleType1.type == goodsItem.SalesType) {
							dialog.setIndex(saleType1.index);
						}
					}
					dialog.setOkBtnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The confirmed position indexes types, so typeNames and types must
							// share one order.
							final SaleTypeList.SaleType saleType = DataSaver.getSaleTypeList().types.get(mPosition);
							ciSaleType.getEditText().setText(saleType.name);
							//传递saleType的factor给商品
							if (isAutoMerge) {
								currentSaleGoodsItemList = DataSaver.getCurrentGoodsItemList();
								ciSaleType.getEditText().setText(saleType.name);
								if (saleType.type != goodsItem.SalesType) {
									if (currentSaleGoodsItemList != null && currentSaleGoodsItemList.size() > 0) {
										for (SaleGoodsItem.ValueEntity currentSaleGoodsItem : currentSaleGoodsItemList) {
											if (currentSaleGoodsItem.ProductId == goodsItem.ProductId) {
												if (currentSaleGoodsItem.SalesType == saleType.type) {
													refreshView(currentSaleGoodsItem);
													break;
												} else {
													final SaleGoodsItem.ValueEntity tempGoodsItem = goodsItem.clone();
													tempGoodsItem.SalesType = saleType.type;
													tempGoodsItem.Id = 0;
													tempGoodsItem.priceFactor = saleType.factor;
													goodsItem = tempGoodsItem;
													// The true flag detaches both price watchers before
													// the fields are rewritten. Focus listeners
													// re-attach them the next time a field gains focus.
													setPrice(goodsItem, false, true);//更改销售类型
												}
											} else {
												goodsItem.SalesType = saleType.type;
												goodsItem.priceFactor = saleType.factor;
												setPrice(goodsItem, false, true);//更改销售类型
											}
										}
									} else {
										goodsItem.SalesType = saleType.type;
										goodsItem.priceFactor = saleType.factor;
										setPrice(goodsItem, false, true);//更改销售类型
									}
								} else {
									// Same sale type: only the factor is refreshed and the total
									// recomputed.
									goodsItem.priceFactor = saleType.factor;
									setPrice(goodsItem, false, true);
								}
							} else {
								goodsItem.SalesType = saleType.type;
								goodsItem.priceFactor = saleType.factor;
								setPrice(goodsItem, false, true);//更改销售类型
							}
						}
					});
					dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_sale_type));
					dialog.show();
				}
			});
		}

		// Price system picker. A confirm sets PriceSystemId and re-derives all prices from the
		// product's price table with no remembered price.
		ciPriceSystem.getEditText().setEnabled(false);
		ciPriceSystem.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
				dialog.setWheelData(PriceSystemGenerator.getPriceSystemName());
				dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
					@Override
					public void onItemSelected(int position, Object o) {
						mPosition = position;
					}
				});
				//显示当前选择
				List<PriceSystem.PriceSystemListEntity> priceSystemList = PriceSystemGenerator.getInstance().PriceSystemList;
				for (PriceSystem.PriceSystemListEntity priceSystemListEntity : priceSystemList) {
					if (priceSystemListEntity.Id == goodsItem.PriceSystemId) {
						dialog.setIndex(PriceSystemGenerator.getInstance().PriceSystemList.indexOf(priceSystemListEntity));
					}
				}
				dialog.setOkBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final PriceSystem.PriceSystemListEntity priceSystem = PriceSystemGenerator.getInstance().PriceSystemList.get(mPosition);
						ciPriceSystem.getEditText().setText(priceSystem.Name);
						goodsItem.PriceSystemId = priceSystem.Id;
						setGoodsItemPriceWithUnitAndPriceSystem(0);
					}
				});
				dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_price_system));
				dialog.show();
			}
		});

		// Unit picker. A confirm sets UnitId and name, then either fetches the customer's
		// remembered price for that unit or recalculates from the price table.
		ciUnit.getEditText().setEnabled(false);
		ciUnit.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (goodsItem.ProductUnitList != null) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					List<String> wheelData = new ArrayList<>();
					for (ProductUnitEntity.ValueEntity item : goodsItem.ProductUnitList) {
						wheelData.add(item.Name);
						if (item.Id == goodsItem.UnitId) {
							dialog.setIndex(goodsItem.ProductUnitList.indexOf(item));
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
							ProductUnitEntity.ValueEntity item = goodsItem.ProductUnitList.get(mPosition);
							ciUnit.getEditText().setText(item.Name);
							goodsItem.UnitId = item.Id;
							goodsItem.ProductUnitName = item.Name;
							// The preference is read again here, while ciPropertyUnit uses the
							// value cached in onCreate.
							boolean memorySalesPrice = PreferencesUtil.getBoolean("memory_sales_price");
							if (memorySalesPrice) {
								getProductPrice(item.Id, mainUrl);
							} else {
								setGoodsItemPriceWithUnitAndPriceSystem(0);
							}
						}
					});
					dialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
					dialog.show();
				}
			}
		});

		// Same picker for the grid-path unit field, which is the one made visible for two-property
		// products.
		ciPropertyUnit.getEditText().setEnabled(false);
		ciPropertyUnit.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (goodsItem.ProductUnitList != null) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					List<String> wheelData = new ArrayList<>();
					for (ProductUnitEntity.ValueEntity item : goodsItem.ProductUnitList) {
						wheelData.add(item.Name);
						if (item.Id == goodsItem.UnitId) {
							dialog.setIndex(goodsItem.ProductUnitList.indexOf(item));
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
							ProductUnitEntity.ValueEntity item = goodsItem.ProductUnitList.get(mPosition);
							ciPropertyUnit.getEditText().setText(item.Name);
							goodsItem.UnitId = item.Id;
							goodsItem.ProductUnitName = item.Name;
							if (isMemorySalesPrice) {
								getProductPrice(item.Id, mainUrl);
							} else {
								setGoodsItemPriceWithUnitAndPriceSystem(0);
							}
						}
					});
					dialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
					dialog.show();
				}
			}
		});

		// Runs on typed deal price. Unparsable text becomes 0. A value differing from the stored
		// one is stored as its absolute value, so typing -5 stores 5 while the field keeps showing
		// -5. The basic-unit price is derived from it and the total recomputed without rewriting
		// this field.
		ciPriceSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				double actualPrice = 0;
				try {
					actualPrice = Double.parseDouble(s.toString().trim());
				} catch (NumberFormatException e) {
					if (toastFlag) {
						ToastUtil.showToastShort(getString(R.string.edit_text_listener_catch));
					}
				}
				if (actualPrice != goodsItem.ActualPrice) {
					goodsItem.ActualPrice = Math.abs(actualPrice);
					setActualUnitPrice(false);//设置实际单位价格
					// true keeps setPrice from writing the field being typed in, which would move
					// the cursor and re-enter this watcher.
					setPrice(goodsItem, true, false);
					//设置光标移动至末尾
					Editable etext = ciPrice.getEditText().getText();
					Selection.setSelection(etext, etext.length());
					ciPrice.getEditText().setSelectAllOnFocus(true);
				}
			}
		};
		ciPrice.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		ciPrice.getEditText().setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
		ciPrice.setOnEditTextActionListener(mOnEditorActionListener);
		// The watcher is attached only while the field is focused, so programmatic setText from
		// setPrice or setActualUnitPrice does not feed back into it.
		ciPrice.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					ciPrice.getEditText().addTextChangedListener(ciPriceSimpleTextWatcher);
				} else {
					ciPrice.getEditText().removeTextChangedListener(ciPriceSimpleTextWatcher);
				}
			}
		});

		// Runs on typed basic-unit price. Unlike the deal-price watcher it has no equality check,
		// so every change recomputes the deal price and total.
		ciBasicPriceSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				double actualUnitPrice = 0;
				try {
					actualUnitPrice = Double.parseDouble(s.toString().trim());
				} catch (NumberFormatException e) {
					if (toastFlag) {
						ToastUtil.showToastShort(getString(R.string.edit_text_listener_catch));
					}
					// After the first failure, later unparsable entries in either price field
					// produce a toast.
					toastFlag = true;

				}
				goodsItem.ActualUnitPrice = Math.abs(actualUnitPrice);
				setActualUnitPrice(true);//设置实际单位价格
				setPrice(goodsItem, true, false);
				//设置光标移动至末尾
				Editable etext = ciBasicPrice.getEditText().getText();
				Selection.setSelection(etext, etext.length());
				ciBasicPrice.getEditText().setSelectAllOnFocus(true);
			}
		};

		ciBasicPrice.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		ciBasicPrice.getEditText().setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
		ciBasicPrice.setOnEditTextActionListener(mOnEditorActionListener);
		ciBasicPrice.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					ciBasicPrice.getEditText().addTextChangedListener(ciBasicPriceSimpleTextWatcher);
				} else {
					ciBasicPrice.getEditText().removeTextChangedListener(ciBasicPriceSimpleTextWatcher);
				}
			}
		});

		// Runs on typed quantity. Empty or unparsable text gives quantity 0, which saveGoodsItem
		// treats as removal.
		ciNumberSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				double quantity = 0;
				try {
					quantity = Double.parseDouble(s.toString());
				} catch (NumberFormatException e) {

				}
				if (goodsItem != null) {
					goodsItem.Quantity = quantity;
					setPrice(goodsItem, false, false);
				}
			}
		};
		ciNumber.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		ciNumber.getEditText().setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
		// Unlike the other fields this watcher stays attached regardless of focus, so the setText
		// in the field setup below already triggers a total recalculation.
		ciNumber.getEditText().addTextChangedListener(ciNumberSimpleTextWatcher);
		ciNumber.setOnEditTextActionListener(mOnEditorActionListener);

		// Runs on typed discount. Unparsable or empty text counts as 1 (no discount). A negative
		// value is rejected with a toast and not stored.
		ciDiscountSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				double discount = 1;
				try {
					discount = Double.parseDouble(s.toString());
				} catch (NumberFormatException e) {

				}
				if (discount >= 0) {
					goodsItem.Discount = discount;
					detailsGoodsItem.setDiscount(getString(R.string.discount_title) + NumberUtil.formatDiscount(goodsItem.Discount));
					setPrice(goodsItem, false, false);
				} else {
					ToastUtil.showToastShort(getString(R.string.discount_nonsupport));
				}
			}
		};
		ciDiscount.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		ciDiscount.getEditText().setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
		ciDiscount.setOnEditTextActionListener(mOnEditorActionListener);
		ciDiscount.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					ciDiscount.getEditText().addTextChangedListener(ciDiscountSimpleTextWatcher);
				} else {
					ciDiscount.getEditText().removeTextChangedListener(ciDiscountSimpleTextWatcher);
				}
			}
		});

		// Focus-gated like the price fields, so the initial setText of an existing remark does not
		// write it back.
		ciRemarkSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (goodsItem != null) {
					goodsItem.Remark = s.toString();
				}
			}
		};
		ciRemark.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		ciRemark.setOnEditTextActionListener(mOnEditorActionListener);
		ciRemark.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					ciRemark.getEditText().addTextChangedListener(ciRemarkSimpleTextWatcher);
				} else {
					ciRemark.getEditText().removeTextChangedListener(ciRemarkSimpleTextWatcher);
				}
			}
		});

		// priceFactor comes from the item's sale type and multiplies every total computed in
		// setPrice and saveGoodsItem.
		for (SaleTypeList.SaleType saleType : DataSaver.getSaleTypeList().types) {
			if (saleType.type == goodsItem.SalesType) {
				ciSaleType.getEditText().setText(saleType.name);
				goodsItem.priceFactor = saleType.factor;
			}
		}

		// Scan path, applied only when adding a product. A barcode with unit 0 takes the default
		// unit, or the first unit. A barcode with a unit updates the labels always, but assigns
		// the unit to goodsItem only while ProductUnitName is still empty.
		if (isScanBarcode && barcode != null) {
			if (goodsEntity != null) {
				for (GoodsListEntity.ValueEntity.ProductBarcodeListEntity barcodeItem : goodsEntity.ProductBarcodeList) {
					if (barcode.equals(barcodeItem.Barcode)) {
						if (barcodeItem.UnitId == 0) {
							ProductUnitEntity.ValueEntity pdUnitEntity = getDefaultProductUnit();
							if (pdUnitEntity != null) {
								ciUnit.getEditText().setText(pdUnitEntity.Name);
								ciPropertyUnit.getEditText().setText(pdUnitEntity.Name);
								goodsItem.UnitId = pdUnitEntity.Id;
								goodsItem.ProductUnitName = pdUnitEntity.Name;
								goodsItem.BasicQuantity = pdUnitEntity.BasicFactor;
							} else {
								ProductUnitEntity.ValueEntity item = goodsItem.ProductUnitList.get(0);
								ciUnit.getEditText().setText(item.Name);
								ciPropertyUnit.getEditText().setText(item.Name);
								goodsItem.UnitId = item.Id;
								goodsItem.ProductUnitName = item.Name;
								goodsItem.BasicQuantity = item.BasicFactor;
							}
						} else {
							for (ProductUnitEntity.ValueEntity unitItem : goodsEntity.ProductUnitList) {
								if (unitItem.Id == barcodeItem.UnitId) {
									ciUnit.getEditText().setText(unitItem.Name);
									ciPropertyUnit.getEditText().setText(unitItem.Name);
									if (StringUtil.isEmpty(goodsItem.ProductUnitName)) {
										goodsItem.UnitId = unitItem.Id;
										goodsItem.ProductUnitName = unitItem.Name;
										goodsItem.BasicQuantity = unitItem.BasicFactor;
									}
								}
							}
						}

					}
				}
			}
		} else {
			// No scan. An item with no unit gets the default unit or the first unit; otherwise
			// only the unit name is refreshed from the list.
			if (goodsItem.UnitId == 0) {
				ProductUnitEntity.ValueEntity pdUnitEntity = getDefaultProductUnit();
				if (pdUnitEntity != null) {
					ciUnit.getEditText().setText(pdUnitEntity.Name);
					ciPropertyUnit.getEditText().setText(pdUnitEntity.Name);
					goodsItem.UnitId = pdUnitEntity.Id;
					goodsItem.ProductUnitName = pdUnitEntity.Name;
					goodsItem.BasicQuantity = pdUnitEntity.BasicFactor;
				} else {
					ProductUnitEntity.ValueEntity item = goodsItem.ProductUnitList.get(0);
					ciUnit.getEditText().setText(item.Name);
					ciPropertyUnit.getEditText().setText(item.Name);
					goodsItem.UnitId = item.Id;
					goodsItem.ProductUnitName = item.Name;
					goodsItem.BasicQuantity = item.BasicFactor;
				}
			} else {
				if (goodsItem.ProductUnitList != null) {
					for (ProductUnitEntity.ValueEntity item : goodsItem.ProductUnitList) {
						if (item.Id == goodsItem.UnitId) {
							ciUnit.getEditText().setText(item.Name);
							ciPropertyUnit.getEditText().setText(item.Name);
							goodsItem.ProductUnitName = item.Name;
						}
					}
				}

			}
		}

		detailsGoodsItem.setName(goodsItem.ProductName);
		detailsGoodsItem.setSpecification(StringUtil.isEmpty(goodsItem.Specification) ? getString(R.string.nothing) : goodsItem.Specification);
		detailsGoodsItem.setSpec(goodsItem.PackSpec);
		//替换掉-0的显示
		String tempTotalPrice = NumberUtil.formatDouble2String(goodsItem.TotalPrice);
		if (tempTotalPrice.equals("-0")) {
			detailsGoodsItem.setTotalPrice("￥0");
		} else {
			detailsGoodsItem.setTotalPrice("￥" + tempTotalPrice);
		}
		detailsGoodsItem.setDiscount(getString(R.string.discount_title) + NumberUtil.formatDiscount(goodsItem.Discount));
		ciNumber.getEditText().setText(NumberUtil.formatDouble2String(goodsItem.Quantity));
		ciNumber.getEditText().setSelection(0, ciNumber.getEditText().getText().length());
		ciNumber.getEditText().setSelectAllOnFocus(true);
		// At most 7 characters can be typed into the quantity field.
		ciNumber.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});

		ciRepository.getEditText().setText(goodsItem.WarehouseName);
		ciProductLocation.getEditText().setText(goodsItem.DefaultLocationName);//仓库货位
		ciDiscount.getEditText().setText(String.valueOf(NumberUtil.formatDiscount(goodsItem.Discount)));
		if (!StringUtil.isEmpty(goodsItem.Specification)) {
			ciSpecification.getEditText().setText(goodsItem.Specification);//规格
		}
		if (!StringUtil.isEmpty(goodsItem.Remark)) {
			ciRemark.getEditText().setText(goodsItem.Remark);//备注
		}
		detailsGoodsItem.setProductRemark(goodsItem.OweRemark);//欠货

		// Shows the name of the item's price system. If the id matches nothing, the field keeps
		// its previous text.
		for (PriceSystem.PriceSystemListEntity priceSystem : PriceSystemGenerator.getInstance().PriceSystemList) {
			if (priceSystem.Id == goodsItem.PriceSystemId) {
				this.goodsItem.PriceSystemId = priceSystem.Id;
				ciPriceSystem.getEditText().setText(priceSystem.Name);
			}
		}

		// An item whose deal price is already above 0.001 keeps it: the remembered price is only
		// displayed for reference. Otherwise the price comes from the customer's remembered price,
		// when enabled, or from the default price system, falling back to the first one when none
		// is set or the id is unknown.
		if (goodsItem.ActualPrice > 0.001) {
			//已有成交价
			setDetailsGoodsItemMemoryPrice();
			setPrice(goodsItem, false, false);
		} else {
			if (isMemorySalesPrice) {
				getProductPrice(goodsItem.UnitId, mainUrl);
			} else {
				PriceSystem.PriceSystemListEntity selectedPriceSystem = null;
				if (defaultPriceSystemId != 0) {
					for (PriceSystem.PriceSystemListEntity item : PriceSystemGenerator.getInstance().PriceSystemList) {
						if (item.Id == defaultPriceSystemId) {
							selectedPriceSystem = item;
						}
					}
				} else {
					selectedPriceSystem = PriceSystemGenerator.getInstance().PriceSystemList.get(0);
				}
				if (selectedPriceSystem == null) {
					selectedPriceSystem = PriceSystemGenerator.getInstance().PriceSystemList.get(0);
				}
				ciPriceSystem.getEditText().setText(selectedPriceSystem.Name);
				goodsItem.PriceSystemId = selectedPriceSystem.Id;
				setGoodsItemPriceWithUnitAndPriceSystem(0);
			}
		}

		// Only on the add path with both properties were the stock rows fetched before this point,
		// so they are shown now and pictures are loaded. In every other case the stock is fetched
		// with isNew false, which loads pictures afterwards.
		if (goodsItem != null && goodsItem.ProductId != 0) {
			if (goodsEntity != null && (goodsEntity == null || (goodsEntity.ProperyId1 != 0 && goodsEntity.ProperyId2 != 0))) {
				try {
					setStockInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
				fetchProductPictureList(mainUrl, goodsItem.ProductId);
			} else {
				getRepositoryCondition(mainUrl, false);
			}

		}

		// Permission flags: without them, discount and both price fields become read-only and the
		// price system picker is unbound.
		boolean modifySalesDiscountStatus = PreferencesUtil.getBoolean("modify_sales_discount_status");
		boolean modifySalesPriceStatus = PreferencesUtil.getBoolean("modify_sales_price_status");
		boolean modifySalesPriceSystemStatus = PreferencesUtil.getBoolean("modify_sales_price_system_status");

		if (!modifySalesDiscountStatus) {
			ciDiscount.setEditable(false);
		}

		if (!modifySalesPriceStatus) {
			ciBasicPrice.setEditable(false);
			ciPrice.setEditable(false);
		}

		if (!modifySalesPriceSystemStatus) {
			ciPriceSystem.setOnItemClickListener(null);
		}
	}

	/**
	 * 开启记忆价格时，查询并显示记忆价格
	 */
	private void setDetailsGoodsItemMemoryPrice() {
		// Only affects the reference label; the deal price stays as it is.
		if (this.isMemorySalesPrice) {
			getMemoryPrice(goodsItem.UnitId, mainUrl);
		}
	}

	/**
	 * 隐藏输入法键盘
	 */
	public void hideInputMethod() {
		if (null != this.getCurrentFocus()) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().
					getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Validates and writes goodsItem, or the grid cells, into DataSaver's order list. It then
	 * broadcasts what changed and closes. Nothing happens without network or without an item.
	 */
	private void saveGoodsItem() {
		if (!AppInfoUtil.isNetworkAvailable(this)) {
			return;
		}

		if (goodsItem != null) {
			//判断是否保护基础售价
			if (isNotifyProtectivePrice) {
				double actualUnitPrice = goodsItem.ActualUnitPrice;
				double notifyProtectivePrice = 0;
				// Example: with id 3 and Price3 = 10, an ActualUnitPrice of 8 builds the reminder
				// dialog and returns without saving.
				switch (notifyProtectivePriceId) {
					case 1:
						notifyProtectivePrice = goodsItem.Price1;
						break;
					case 2:
						notifyProtectivePrice = goodsItem.Price2;
						break;
					case 3:
						notifyProtectivePrice = goodsItem.Price3;
						break;
					case 4:
						notifyProtectivePrice = goodsItem.Price4;
						break;
					case 5:
						notifyProtectivePrice = goodsItem.Price5;
						break;
					case 6:
						notifyProtectivePrice = goodsItem.Price6;
						break;
					case 7:
						notifyProtectivePrice = goodsItem.Price7;
						break;
					case 8:
						notifyProtectivePrice = goodsItem.Price8;
						break;
					case 9:
						notifyProtectivePrice = goodsItem.Price9;
						break;
					case 10:
						notifyProtectivePrice = goodsItem.Price10;
						break;
				}
				if (actualUnitPrice < notifyProtectivePrice) {
					final CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
					mDialog.setContent(getString(R.string.remind_base_price));
					mDialog.setConfirmClickListener(view -> mDialog.dismiss());
					return;
				}
			}
			int operationItemType = -1;
			int operationItemPosition = -1;

			// Grid path: at least one cell must hold a quantity.
			if (goodsEntity != null && goodsEntity.ProperyId1 != 0 && goodsEntity.ProperyId2 != 0) {

				//新增商品有属性1，属性2；
				if (mSelectedProperies.size() <= 0) {
					ToastUtil.showToastShort(R.string.empty_number);
					return;
				}
				//按所选属性逐条生成货品明细

				for (SelectedPropery item : mSelectedProperies) {
					double quantity = 0;
					try {
						quantity = Double.parseDouble(item.Number);
					} catch (NumberFormatException e) {
					}

					// Each cell becomes a clone of the template item. Its property ids come from
					// the cell's Row (property 1) and Column (property 2), and it shares the
					// template's prices.
					final SaleGoodsItem.ValueEntity tempSaleGoodItem = this.goodsItem.clone();
					tempSaleGoodItem.ProperyId1 = productPropery1.get(item.Row).Id;
					tempSaleGoodItem.ProperyId2 = productPropery2.get(item.Column).Id;
					tempSaleGoodItem.Quantity = quantity;
					tempSaleGoodItem.BasicUnitPrice = this.goodsItem.BasicUnitPrice;
					tempSaleGoodItem.ActualUnitPrice = this.goodsItem.ActualUnitPrice;
					tempSaleGoodItem.UnitPrice = this.goodsItem.UnitPrice;
					tempSaleGoodItem.ActualPrice = this.goodsItem.ActualPrice;
					// Example: price 12, quantity 3, discount 0.9, tax rate 1 and factor 1 give
					// 32.4. Unlike setPrice this product is not passed through formatDouble.
					tempSaleGoodItem.TotalPrice = this.goodsItem.ActualPrice * quantity * this.goodsItem.Discount * this.goodsItem.TaxRate * this.goodsItem.priceFactor;
					List<SaleGoodsItem.ValueEntity> itemList = DataSaver.getCurrentGoodsItemList();
					if (itemList != null) {
						if (isAutoMerge) {
							SaleGoodsItem.ValueEntity oldItem = null;
							// Finds the last order entry with the same product, sale type and both
							// property ids.
							for (SaleGoodsItem.ValueEntity saleGoodsItem : itemList) {
								if (saleGoodsItem.ProductId == tempSaleGoodItem.ProductId &&
										saleGoodsItem.SalesType == tempSaleGoodItem.SalesType &&
										saleGoodsItem.ProperyId1 == tempSaleGoodItem.ProperyId1 &&
										saleGoodsItem.ProperyId2 == tempSaleGoodItem.ProperyId2) {
									oldItem = saleGoodsItem;
								}
							}
							// A quantity of 0 removes the matching entry (type 2). Otherwise the
							// clone is added in merge mode, reported as new (type 0) or as an
							// update at the old entry's index (type 1).
							if (tempSaleGoodItem.Quantity == 0) {
								operationItemType = 2;
								operationItemPosition = itemList.indexOf(oldItem);
								DataSaver.removeSaleGoodsItemOldM(oldItem);
							} else {
								if (oldItem == null) {
									operationItemType = 0;
								} else {
									operationItemType = 1;
									operationItemPosition = itemList.indexOf(oldItem);
								}
								DataSaver.addSaleGoodsItem(tempSaleGoodItem, true);
							}
						} else {
							// Without merging, cells with quantity 0 are skipped and each other
							// cell is appended. The broadcast sent afterwards carries only the
							// type and position of the last cell processed.
							if (tempSaleGoodItem.Quantity != 0) {
								operationItemType = 0;
								DataSaver.addSaleGoodsItem(tempSaleGoodItem, false);
							}
						}
					}
				}
			} else {
				// Single item: merge mode matches entries on product and sale type only.
				List<SaleGoodsItem.ValueEntity> itemList = DataSaver.getCurrentGoodsItemList();
				if (itemList != null) {
					if (isAutoMerge) {
						SaleGoodsItem.ValueEntity oldItem = null;
						for (SaleGoodsItem.ValueEntity saleGoodsItem : itemList) {
							if (saleGoodsItem.ProductId == this.goodsItem.ProductId && saleGoodsItem.SalesType == this.goodsItem.SalesType) {
								oldItem = saleGoodsItem;
							}
						}
						if (goodsItem.Quantity == 0) {
							operationItemType = 2;
							operationItemPosition = itemList.indexOf(oldItem);
							DataSaver.removeSaleGoodsItemOldM(goodsItem);
						} else {
							// A product being added reports type 0 even when an existing entry
							// matched; an edited item reports type 1 at the matched index.
							if (goodsEntity != null) {
								operationItemType = 0;
							} else {
								operationItemType = 1;
								operationItemPosition = itemList.indexOf(oldItem);
							}
							DataSaver.addSaleGoodsItem(goodsItem, true);
						}
					} else {
						// Without merging, quantity 0 removes the item at itemPosition. An edited
						// item makes no DataSaver call here, and only the broadcast reports its
						// position.
						if (goodsItem.Quantity == 0) {
							operationItemType = 2;
							operationItemPosition = itemPosition;
							DataSaver.removeSaleGoodsItem(goodsItem);
						} else {
							if (goodsEntity != null) {
								operationItemType = 0;
								DataSaver.addSaleGoodsItem(goodsItem, false);
							} else {
								operationItemType = 1;
								operationItemPosition = itemPosition;
							}
						}
					}
				}
			}

			// Sent even when the order list was null, in which case it carries -1 and -1.
			sendAutoSaveBroadcast(operationItemType, operationItemPosition);

			hideInputMethod();
			finish();
		}
	}

	/**
	 * Asks the server's Create endpoint for a new empty SalesOutBillItem. On success the returned
	 * item becomes goodsItem and is filled from the product.
	 */
	private void createGoodsItem(GoodsListEntity.ValueEntity goodsEntity, String mainUrl) {
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "SalesOutBillItem");
		params.put("Param", "");
		params.put("Body", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(mainUrl + "/Create", params, SaleGoodsItem.class, new RequestListener<SaleGoodsItem>() {
			@Override
			public void onSuccess(SaleGoodsItem entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					if (entity.Value != null) {
						goodsItem = entity.Value;
						LogUtil.e("创建货品明细", "Success");
						assignDataAndSave(goodsEntity);
					}
				}
			}

			@Override
			public void onFinish(boolean isOK) {
				super.onFinish(isOK);
				// A failed request that produced no item closes the screen, since nothing could be
				// edited.
				if (!isOK && goodsItem == null) {
					LogUtil.e("创建货品明细失败", "finish");
					finish();
				}
			}
		});
	}


	/**
	 * Loads the options under parentId that are granted to this product, using the SQL-style
	 * filter in Body. They are converted to the line item's option type and appended to
	 * productPropery1. A non-empty result continues to property 2; an empty or errored result
	 * stops the add chain.
	 */
	private void getProductProperyList1(String mainUrl, int parentId, final int productId) {
		LogUtil.e("获取产品多属性1 ParentId:", String.valueOf(parentId));
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "ProductProperyList");
		params.put("Body", "ParentId = " + parentId + " and  Id in (select ProductProperyId from TB_ProductProperyGrant where ProductId =  " + productId + ")");
		params.put("PageInfo", "");
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(mainUrl + "/FetchList", params, ProductProperyListEntity.class, new RequestListener<ProductProperyListEntity>() {
			@Override
			public void onSuccess(ProductProperyListEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError && entity.Value != null) {
					for (ProductProperyListEntity.ValueEntity propery : entity.Value
							) {
						SaleGoodsItem.ValueEntity.ProperyListEntity ProperyList1 = new SaleGoodsItem.ValueEntity.ProperyListEntity();
						ProperyList1.Id = propery.Id;
						ProperyList1.Level = propery.Level;
						ProperyList1.Name = propery.Name;
						ProperyList1.Ordinal = propery.Ordinal;
						ProperyList1.ParentId = propery.ParentId;
						ProperyList1.Path = propery.Path;
						ProperyList1.ProductCount = propery.ProductCount;
						productPropery1.add(ProperyList1);
					}
					//获取多属性列表
					if (productPropery1.size() > 0) {
						//若属性二不为空，则获取属性二信息
						if (goodsEntity.ProperyId2 == 0) {
							ciProperyId2.setVisibility(View.GONE);
						} else {
							getProductProperyList2(mainUrl, goodsEntity.ProperyId2, productId);
						}
					}
				} else {
					ToastUtil.showToastShort(R.string.get_property1_failed);
				}

			}

			@Override
			public void onFailure(int t, String strMsg, Throwable throwable) {
				super.onFailure(t, strMsg, throwable);
				ToastUtil.showToastShort(R.string.get_property1_failed);
			}

		});

	}

	/**
	 * Fills the grid adapter: property-2 options become rows, property-1 options columns, and each
	 * cell holds an empty quantity plus the stock for its pair. Stock is read for the product's
	 * default warehouse, the first cached warehouse, or, with no cached list, the warehouse of the
	 * first stock row.
	 */
	private void generateData(ScrollablePanelAdapter adapter) {
		RepositoryListEntity.ValueEntity selectedRepository = null;
		if (DataSaver.getRepositoryList() != null && DataSaver.getRepositoryList().Value != null && DataSaver.getRepositoryList().Value.size() > 0) {
			List<RepositoryListEntity.ValueEntity> repositoryList = DataSaver.getRepositoryList().Value;
			boolean hasDefault = false;
			for (RepositoryListEntity.ValueEntity valueEntity : repositoryList) {
				if (valueEntity.Id == goodsEntity.DefaultWarehouseId) {
					selectedRepository = valueEntity;
					hasDefault = true;
				}
			}
			if (!hasDefault) {
				selectedRepository = repositoryList.get(0);
			}
		}

		adapter.setProductPropery1(productPropery1);
		adapter.setProductPropery2(productPropery2);
		// The corner title reads "property2 name/property1 name", matching rows and columns.
		adapter.setTitle(goodsEntity.ProperyId2Name + "/" + goodsEntity.ProperyId1Name);

		HashMap<String, String> hashMap = new HashMap<>();
		String basicUnitName = "";
		for (ProductUnitEntity.ValueEntity item : goodsEntity.ProductUnitList) {
			if (item.IsBasic) {
				basicUnitName = item.Name;
				break;
			}
		}
		if (repositoryInfoListEntity != null && repositoryInfoListEntity.Value.size() > 0) {
			int WarehouseId;
			if (selectedRepository == null) {
				WarehouseId = repositoryInfoListEntity.Value.get(0).WarehouseId;
			} else {
				WarehouseId = selectedRepository.Id;
			}
			for (RepositoryInfoListEntity.ValueEntity item : repositoryInfoListEntity.Value) {
				if (item.WarehouseId == WarehouseId) {
					// Keys are "p1,p2" id pairs, e.g. "12,34", so a cell finds its stock by the
					// same concatenation.
					String p1p2 = item.ProperyId1 + "," + item.ProperyId2;
					String stockStr = TextUtils.isEmpty(item.QuantityPackString) ? "0" + basicUnitName : item.QuantityPackString;
					hashMap.put(p1p2, stockStr);
				}
			}
		}
		List<List<SelectedPropery>> entities = new ArrayList<>();
		for (int i = 0; i < productPropery2.size(); i++) {
			List<SelectedPropery> selectedPropery = new ArrayList<>();
			for (int j = 0; j < productPropery1.size(); j++) {
				String p1p2 = productPropery1.get(j).Id + "," + productPropery2.get(i).Id;
				SelectedPropery propery = new SelectedPropery();
				propery.Number = "";
				propery.Column = 0;
				propery.Row = 0;
				propery.ProperyId1 = productPropery1.get(j).Id;
				propery.ProperyId2 = productPropery2.get(i).Id;
				// Pairs without a stock row show "0" followed by the basic unit name.
				String stockStr = hashMap.containsKey(p1p2) ? hashMap.get(p1p2) : "0" + basicUnitName;
				propery.Stock = stockStr;
				selectedPropery.add(propery);
			}
			entities.add(selectedPropery);
		}
		adapter.setNumList(entities);
	}


	//更新库存
	private void refreshProperyStock() {
		HashMap<String, String> hashMap = new HashMap<>();
		String basicUnitName = "";
		for (ProductUnitEntity.ValueEntity item : goodsEntity.ProductUnitList) {
			if (item.IsBasic) {
				basicUnitName = item.Name;
				break;
			}
		}
		if (repositoryInfoListEntity != null && repositoryInfoListEntity.Value.size() > 0) {
			int WarehouseId = goodsItem.WarehouseId;
			for (RepositoryInfoListEntity.ValueEntity item : repositoryInfoListEntity.Value) {
				if (item.WarehouseId == WarehouseId) {
					String p1p2 = item.ProperyId1 + "," + item.ProperyId2;
					String stockStr = TextUtils.isEmpty(item.QuantityPackString) ? "0" + basicUnitName : item.QuantityPackString;
					hashMap.put(p1p2, stockStr);
				}
			}
		}

		List<List<SelectedPropery>> numList = mScrollablePanelAdapter.getNumList();
		// Only the outer list is copied, so each cell object is shared. Number is written back
		// unchanged and only Stock is replaced.
		List<List<SelectedPropery>> copyList = new ArrayList<>(numList);
		for (int i = 0; i < copyList.size(); i++) {
			for (int j = 0; j < copyList.get(i).size(); j++) {
				SelectedPropery item = copyList.get(i).get(j);
				String p1p2 = item.ProperyId1 + "," + item.ProperyId2;
				String stockStr = hashMap.containsKey(p1p2) ? hashMap.get(p1p2) : "0" + basicUnitName;
				numList.get(i).get(j).Number = item.Number;
				numList.get(i).get(j).Stock = stockStr;
			}
		}
		mScrollablePanelAdapter.setNumList(numList);
		mScrollablePanel.notifyDataSetChanged();
	}

	/**
	 * Loads property-2 options as for property 1. It then builds the grid, hooks the quantity
	 * listener and asks the server to create the line item, which ends in initView.
	 */
	private void getProductProperyList2(String mainUrl, int parentId, final int productId) {
		LogUtil.e("获取产品多属性2 ParentId:", String.valueOf(parentId));
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "ProductProperyList");
		params.put("Body", "ParentId = " + parentId + " and  Id in (select ProductProperyId from TB_ProductProperyGrant where ProductId =  " + productId + ")");
		params.put("PageInfo", "");
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(mainUrl + "/FetchList", params, ProductProperyListEntity.class, new RequestListener<ProductProperyListEntity>() {

					@Override
					public void onSuccess(ProductProperyListEntity entity) {
						super.onSuccess(entity);
						if (!entity.HasError && entity.Value != null) {
							for (ProductProperyListEntity.ValueEntity propery : entity.Value
									) {
								SaleGoodsItem.ValueEntity.ProperyListEntity ProperyList2 = new SaleGoodsItem.ValueEntity.ProperyListEntity();
								ProperyList2.Id = propery.Id;
								ProperyList2.Level = propery.Level;
								ProperyList2.Name = propery.Name;
								ProperyList2.Ordinal = propery.Ordinal;
								ProperyList2.ParentId = propery.ParentId;
								ProperyList2.Path = propery.Path;
								ProperyList2.ProductCount = propery.ProductCount;
								productPropery2.add(ProperyList2);
							}
							mScrollablePanelAdapter = new ScrollablePanelAdapter();
							generateData(mScrollablePanelAdapter);
							mScrollablePanel.setPanelAdapter(mScrollablePanelAdapter);
							mScrollablePanelAdapter.setOnItemTextChangeListener(new ScrollablePanelAdapter.OnItemTextChangeListener() {
								@Override
								public void onItemTextChange(SelectedPropery selectedPropery) {
									// Keeps one entry per Row/Column. An existing entry is dropped
									// and the new one re-added only when its quantity is
									// non-empty, so clearing a cell deselects it.
									if (mSelectedProperies.contains(selectedPropery)) {
										SelectedPropery oldSP = null;
										for (SelectedPropery item : mSelectedProperies) {
											if (item.Row == selectedPropery.Row && item.Column == selectedPropery.Column) {
												oldSP = item;
												break;
											}
										}
										mSelectedProperies.remove(oldSP);
										if (!TextUtils.isEmpty(selectedPropery.Number)) {//数量不为空时重新添加入数组
											mSelectedProperies.add(selectedPropery);
										}
									} else {
										mSelectedProperies.add(selectedPropery);
									}
									//遍历mSelectedProperies,计算数量
									double count = 0;
									for (SelectedPropery item : mSelectedProperies) {
										String number = item.Number;
										double quantity = 0;
										try {
											quantity = Double.parseDouble(number);
										} catch (NumberFormatException e) {

										}
										count += quantity;
									}

									// 计算价格
									double TotalPrice = NumberUtil.formatDouble(goodsItem.ActualPrice * count * goodsItem.Discount * goodsItem.TaxRate * goodsItem.priceFactor);
									// 设置界面数据
									detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(TotalPrice));
								}
							});

							// Creating the item last means initView runs only after both option
							// lists and the grid exist.
							createGoodsItem(goodsEntity, mainUrl);

						} else {
							ToastUtil.showToastShort(R.string.get_property2_failed);
						}

					}

					@Override
					public void onFailure(int t, String strMsg, Throwable throwable) {
						super.onFailure(t, strMsg, throwable);
						ToastUtil.showToastShort(R.string.get_property2_failed);
					}
				}

		);

	}


	/**
	 * Copies the product's names, prices, limits, location, specification and unit list onto the
	 * server-created item. It selects the first option of each property, sets tax rate, discount
	 * and quantity to 1, and chooses the default or first warehouse. It then runs initView;
	 * nothing is written to the order list here.
	 */
	private void assignDataAndSave(GoodsListEntity.ValueEntity goodsEntity) {
		goodsItem.ProductProperyId1Name = goodsEntity.ProperyId1Name;
		goodsItem.ProductProperyId2Name = goodsEntity.ProperyId2Name;
		if (productPropery1.size() > 0) {
			goodsItem.ProperyId1 = productPropery1.get(0).Id;
			// The item shares the activity's option list objects, so later appends would be
			// visible through the item too.
			goodsItem.ProperyList1 =productPropery1;
			LogUtil.e("添加属性1List",""+goodsItem.ProperyList1.size());
		}
		if (productPropery2.size() > 0) {
			goodsItem.ProperyId2 = productPropery2.get(0).Id;
			goodsItem.ProperyList2 = productPropery2;
			LogUtil.e("添加属性2List",""+goodsItem.ProperyList2.size());
		}

		goodsItem.ProductProperyId1 = goodsEntity.ProperyId1;
		goodsItem.ProductProperyId2 = goodsEntity.ProperyId2;
		goodsItem.ProductMenmonic = goodsEntity.Mnemonic;
		goodsItem.ProductId = goodsEntity.Id;
		goodsItem.ProductCode = goodsEntity.Code;
		goodsItem.ProductName = goodsEntity.Name;
		goodsItem.LocationId = goodsEntity.DefaultLocationId;
		goodsItem.PackSpec = goodsEntity.PackSpec;
		goodsItem.Price0 = goodsEntity.Price0;
		goodsItem.Price1 = goodsEntity.Price1;
		goodsItem.Price2 = goodsEntity.Price2;
		goodsItem.Price3 = goodsEntity.Price3;
		goodsItem.Price4 = goodsEntity.Price4;
		goodsItem.Price5 = goodsEntity.Price5;
		goodsItem.Price6 = goodsEntity.Price6;
		goodsItem.Price7 = goodsEntity.Price7;
		goodsItem.Price8 = goodsEntity.Price8;
		goodsItem.Price9 = goodsEntity.Price9;
		goodsItem.Price10 = goodsEntity.Price10;
		goodsItem.MinSalesQuantity = goodsEntity.MinSalesQuantity;
		goodsItem.MaxSalesQuantity = goodsEntity.MaxSalesQuantity;
		goodsItem.MinSalesPrice = goodsEntity.MinSalesPrice;
		goodsItem.MaxPurchasePrice = goodsEntity.MaxPurchasePrice;
		goodsItem.DefaultLocationName = goodsEntity.DefaultLocationName;//默认货位
		goodsItem.OweRemark = goodsEntity.Remark;
		goodsItem.Specification = goodsEntity.Specification;
		goodsItem.TaxRate = 1;
		goodsItem.Discount = 1;
		if (goodsItem.ProductUnitList == null) {
			goodsItem.ProductUnitList = new ArrayList<>();
		}
		goodsItem.ProductUnitList = goodsEntity.ProductUnitList;

		if (DataSaver.getRepositoryList() != null && DataSaver.getRepositoryList().Value != null && DataSaver.getRepositoryList().Value.size() > 0) {
			List<RepositoryListEntity.ValueEntity> repositoryList = DataSaver.getRepositoryList().Value;
			RepositoryListEntity.ValueEntity selectedRepository = null;
			boolean hasDefault = false;
			for (RepositoryListEntity.ValueEntity valueEntity : repositoryList) {
				if (valueEntity.Id == goodsEntity.DefaultWarehouseId) {
					selectedRepository = valueEntity;
					hasDefault = true;
				}
			}
			if (!hasDefault) {
				selectedRepository = repositoryList.get(0);
			}
			// With no cached warehouses, WarehouseId and WarehouseName keep the server values.
			goodsItem.WarehouseId = selectedRepository.Id;
			goodsItem.WarehouseName = selectedRepository.Name;
		}
		for (ProductUnitEntity.ValueEntity unitItem : goodsEntity.ProductUnitList) {
			if (unitItem.IsBasic) {
				// If several units are marked basic, the last one wins.
				goodsItem.BasicUnitId = unitItem.Id;
			}
		}
		goodsItem.Quantity = 1;

		// Order types 0 to 7 map to SalesType 1 << type: 0 gives 1, 3 gives 8, 7 gives 128. Any
		// other type keeps the server value.
		if (type == 1) {
			goodsItem.SalesType = 2;
		} else if (type == 0) {
			goodsItem.SalesType = 1;
		} else if (type == 2) {
			goodsItem.SalesType = 4;
		} else if (type == 3) {
			goodsItem.SalesType = 8;
		} else if (type == 4) {
			goodsItem.SalesType = 16;
		} else if (type == 5) {
			goodsItem.SalesType = 32;
		} else if (type == 6) {
			goodsItem.SalesType = 64;
		} else if (type == 7) {
			goodsItem.SalesType = 128;
		}

		initView();
	}

	/**
	 * Returns the first unit flagged IsDefault, or null; callers then fall back to the first unit
	 * in the list.
	 */
	private ProductUnitEntity.ValueEntity getDefaultProductUnit() {
		if (goodsItem != null) {
			if (goodsItem.ProductUnitList != null && goodsItem.ProductUnitList.size() > 0) {
				List<ProductUnitEntity.ValueEntity> productUnitListEntity = goodsItem.ProductUnitList;
				for (ProductUnitEntity.ValueEntity entity : productUnitListEntity) {
					if (entity.IsDefault) {
						return entity;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fetches the customer's remembered price for this product, then chooses a price system and
	 * recalculates. A valid remembered price selects its own price system and may bring its
	 * discount. Without one, the configured default is used. Either way, an unmatched id falls
	 * back to the first system.
	 */
	private void getProductPrice(int UnitId, final String mainUrl) {
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "TraderProductPrice");
		params.put("Param", "");

		String body;
		// The query targets the given unit in per-unit mode, or the product's basic unit
		// otherwise, to match how setGoodsItemPriceWithUnitAndPriceSystem interprets the returned
		// price.
		if (tempUseMemoryPriceStatus) {//开启价格记忆 查询当前商品单位id的traderproductprice
			body = "ProductId=" + goodsItem.ProductId + " and TraderId=" + traderId + " and ProductUnitId=" + UnitId;
		} else {//未开启价格记忆，查询商品基本单位的traderproductprice，然后换算价格
			body = "ProductId=" + goodsItem.ProductId + " and TraderId=" + traderId + " and ProductUnitId=" + goodsItem.BasicUnitId;
		}
		LogUtil.e("tempUseMemoryPriceStatus", "" + tempUseMemoryPriceStatus);

		params.put("Body", body);
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(mainUrl + "/Fetch", params, ProductPriceEntity.class, new RequestListener<ProductPriceEntity>() {
			@Override
			public void onSuccess(ProductPriceEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					LogUtil.e("开单获取记忆价格", "onSuccess");
					//根据price获取其对应的priceSystemId
					PriceSystem.PriceSystemListEntity selectedPriceSystem = null;
					boolean isPriceHasMatch = false;
					double price = 0;
					// A price counts as remembered only when product id, unit id and a positive
					// price are all present. With none and no default system, isPriceHasMatch
					// stays false and the first system is used.
					if (entity.Value.ProductId == 0 || entity.Value.ProductUnitId == 0 || !(entity.Value.Price > 0)) {
						if (defaultPriceSystemId != 0) {
							for (PriceSystem.PriceSystemListEntity item : PriceSystemGenerator.getInstance().PriceSystemList) {
								if (item.Id == defaultPriceSystemId) {
									isPriceHasMatch = true;
									selectedPriceSystem = item;
								}
							}
							Log.e("LOG", "不存在记忆价格");
						}
					} else {
						for (PriceSystem.PriceSystemListEntity item : PriceSystemGenerator.getInstance().PriceSystemList) {
							if (entity.Value.PriceSystemId == item.Id) {
								isPriceHasMatch = true;
								selectedPriceSystem = item;
							}
						}
						price = entity.Value.Price;
						Log.e("LOG", "存在记忆价格,记忆价格为:" + price);
						//返回记忆价格时，按设置同时带出商品“优惠”
						if (tempNotifySalesProductStatus) {
							goodsItem.Discount = entity.Value.Discount;
						}
					}

					if (!isPriceHasMatch) {
						selectedPriceSystem = PriceSystemGenerator.getInstance().PriceSystemList.get(0);
					}
					ciPriceSystem.getEditText().setText(selectedPriceSystem.Name);
					goodsItem.PriceSystemId = selectedPriceSystem.Id;
					//该单位的价格替换
					setGoodsItemPriceWithUnitAndPriceSystem(price);
				}
			}

			@Override
			public void onFailure(int t, String strMsg, Throwable throwable) {
				super.onFailure(t, strMsg, throwable);
				LogUtil.e("开单获取记忆价格", "onFailure");
				// On failure or error the current PriceSystemId is kept and prices are
				// recalculated without a remembered price.
				setGoodsItemPriceWithUnitAndPriceSystem(0);
			}

			@Override
			public void onError(int errorCode, String errMessage) {
				super.onError(errorCode, errMessage);
				LogUtil.e("开单获取记忆价格", "onError");
				setGoodsItemPriceWithUnitAndPriceSystem(0);
			}
		});
	}

	/**
	 * Same query as getProductPrice, but it only highlights the remembered price in the details
	 * label and leaves the item's prices untouched.
	 */
	private void getMemoryPrice(int UnitId, final String mainUrl) {
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "TraderProductPrice");
		params.put("Param", "");
		// Re-read here so the query unit matches the current preference. getProductPrice also
		// reads this field.
		tempUseMemoryPriceStatus = PreferencesUtil.getBoolean("notify_usr_memory_price_status");
		String body;
		if (tempUseMemoryPriceStatus) {//开启价格记忆 查询当前商品单位id的traderproductprice
			body = "ProductId=" + goodsItem.ProductId + " and TraderId=" + traderId + " and ProductUnitId=" + UnitId;
		} else {//未开启价格记忆，查询商品基本单位的traderproductprice，然后换算价格
			body = "ProductId=" + goodsItem.ProductId + " and TraderId=" + traderId + " and ProductUnitId=" + goodsItem.BasicUnitId;
		}
		params.put("Body", body);
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(mainUrl + "/Fetch", params, ProductPriceEntity.class, new RequestListener<ProductPriceEntity>() {
			@Override
			public void onSuccess(ProductPriceEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					if (entity.Value.ProductId != 0 && entity.Value.ProductUnitId != 0 && entity.Value.Price > 0) {
						detailsGoodsItem.getMemoryPrice().setTextColor(getResources().getColor(R.color.main_green));
						detailsGoodsItem.setMemoryPrice(NumberUtil.formatDouble2String(entity.Value.Price));
					}
				}
			}
		});
	}

	/**
	 * 根据当前选择的Unit以及预期特殊价格更新货品信息
	 *
	 * @param memoryPrice 记忆价格
	 */
	private void setGoodsItemPriceWithUnitAndPriceSystem(double memoryPrice) {
		double basicUnitPrice = 0;//商品在当前价格系统的基本单位基础售价
		double unitPrice = 0;//商品在当前价格系统、当前单位的产品售价
		double actualPrice = 0;
		double actualUnitPrice = 0;
		switch (goodsItem.PriceSystemId) {
			case 1:
				basicUnitPrice = goodsItem.Price1;
				break;
			case 2:
				basicUnitPrice = goodsItem.Price2;
				break;
			case 3:
				basicUnitPrice = goodsItem.Price3;
				break;
			case 4:
				basicUnitPrice = goodsItem.Price4;
				break;
			case 5:
				basicUnitPrice = goodsItem.Price5;
				break;
			case 6:
				basicUnitPrice = goodsItem.Price6;
				break;
			case 7:
				basicUnitPrice = goodsItem.Price7;
				break;
			case 8:
				basicUnitPrice = goodsItem.Price8;
				break;
			case 9:
				basicUnitPrice = goodsItem.Price9;
				break;
			case 10:
				basicUnitPrice = goodsItem.Price10;
				break;
		}
		actualUnitPrice = basicUnitPrice;
		goodsItem.BasicUnitPrice = basicUnitPrice;
		goodsItem.ActualUnitPrice = basicUnitPrice;
		//获取成交单位价格
		for (ProductUnitEntity.ValueEntity unitItem : goodsItem.ProductUnitList) {
			if (unitItem.Id == goodsItem.UnitId) {
				unitPrice = goodsItem.BasicUnitPrice * unitItem.BasicFactor;
			}
		}

		// Example with memory price 30 in per-unit mode: ActualPrice 30 and ActualUnitPrice 30/12
		// = 2.5. In basic mode a memory price of 2.8 gives ActualUnitPrice 2.8 and ActualPrice
		// 33.6. The field holding the remembered value is shown in green.
		if (memoryPrice > 0) {
			if (this.tempUseMemoryPriceStatus) {//开启了使用记忆价格，设置价格为记忆价格
				actualPrice = memoryPrice;
				//绿色提示
				ciPrice.getEditText().setTextColor(getResources().getColor(R.color.main_green));
				for (ProductUnitEntity.ValueEntity unitItem : goodsItem.ProductUnitList) {
					if (unitItem.Id == goodsItem.UnitId) {
						actualUnitPrice = actualPrice / unitItem.BasicFactor;
					}
				}
			} else {//未开启使用记忆价格，设置单位价格为记忆价格
				actualUnitPrice = memoryPrice;
				//绿色提示
				ciBasicPrice.getEditText().setTextColor(getResources().getColor(R.color.main_green));
				for (ProductUnitEntity.ValueEntity unitItem : goodsItem.ProductUnitList) {
					if (unitItem.Id == goodsItem.UnitId) {
						actualPrice = actualUnitPrice * unitItem.BasicFactor;
					}
				}
			}
			//记忆价格中加入Discount显示
			if (tempNotifySalesProductStatus) {
				ciDiscount.getEditText().setText(String.valueOf(NumberUtil.formatDiscount(goodsItem.Discount)));
			}
			detailsGoodsItem.setMemoryPrice(NumberUtil.formatDouble2String(memoryPrice));
			detailsGoodsItem.getMemoryPrice().setTextColor(getResources().getColor(R.color.main_green));
		} else {
			//无记忆价格，取消高亮
			detailsGoodsItem.setMemoryPrice(getString(R.string.nothing));
			detailsGoodsItem.getMemoryPrice().setTextColor(getResources().getColor(R.color.main_text));
			ciPrice.getEditText().setTextColor(getResources().getColor(R.color.main_text2));
			ciBasicPrice.getEditText().setTextColor(getResources().getColor(R.color.main_text2));

			for (ProductUnitEntity.ValueEntity unitItem : goodsItem.ProductUnitList) {
				if (unitItem.Id == goodsItem.UnitId) {
					actualPrice = goodsItem.ActualUnitPrice * unitItem.BasicFactor;
				}
			}
		}

		goodsItem.UnitPrice = unitPrice;
		goodsItem.ActualPrice = actualPrice;
		goodsItem.ActualUnitPrice = actualUnitPrice;
		// The final values are written to goodsItem and displayed through setPrice.
		setPrice(goodsItem, false, false);
	}

	/**
	 * 根据当前单位在成交价与基本单位价之间换算
	 */
	private void setActualUnitPrice(boolean isEditBasicEditText) {
		if (goodsItem.ProductUnitList != null) {
			for (ProductUnitEntity.ValueEntity unitItem : goodsItem.ProductUnitList) {
				if (unitItem.Id == goodsItem.UnitId) {
					//除了更新价格，还需要更新EditText
					if (isEditBasicEditText) {
						//修改基本单位售价，计算成交价
						ciPrice.getEditText().removeTextChangedListener(ciPriceSimpleTextWatcher);
						goodsItem.ActualPrice = goodsItem.ActualUnitPrice * (unitItem.BasicFactor == 0 ? 1 : unitItem.BasicFactor);
						ciPrice.getEditText().setText(NumberUtil.formatDouble2String(goodsItem.ActualPrice));
						ciPrice.getEditText().addTextChangedListener(ciPriceSimpleTextWatcher);
					} else {
						//修改成交价，计算基本单位售价
						ciBasicPrice.getEditText().removeTextChangedListener(ciBasicPriceSimpleTextWatcher);
						goodsItem.ActualUnitPrice = goodsItem.ActualPrice / (unitItem.BasicFactor == 0 ? 1 : unitItem.BasicFactor);
						ciBasicPrice.getEditText().setText(NumberUtil.formatDouble2String(goodsItem.ActualUnitPrice));
						ciBasicPrice.getEditText().addTextChangedListener(ciBasicPriceSimpleTextWatcher);
					}
				}
			}

		}
	}


	/**
	 * Recomputes TotalPrice as ActualPrice × Quantity × Discount × TaxRate × priceFactor, rounded
	 * by NumberUtil.formatDouble. Example: 36 × 2 × 0.95 × 1 × 1 = 68.4. With isPriceChanged false
	 * both price fields are rewritten with the cursor at the end; isChangedSaleType detaches the
	 * price watchers first.
	 */
	private void setPrice(SaleGoodsItem.ValueEntity goodsItem, boolean isPriceChanged, boolean isChangedSaleType) {
		if (isChangedSaleType) {
			ciPrice.getEditText().removeTextChangedListener(ciPriceSimpleTextWatcher);
			ciBasicPrice.getEditText().removeTextChangedListener(ciBasicPriceSimpleTextWatcher);
		}
		// 计算价格
		goodsItem.TotalPrice = NumberUtil.formatDouble(goodsItem.ActualPrice * goodsItem.Quantity * goodsItem.Discount * goodsItem.TaxRate * goodsItem.priceFactor);
		// 设置界面数据
		if (!isPriceChanged) {
			ciPrice.getEditText().setText(NumberUtil.formatDouble2String(goodsItem.ActualPrice));
			ciPrice.getEditText().setSelection(NumberUtil.formatDouble2String(goodsItem.ActualPrice).length());
			ciBasicPrice.getEditText().setText(NumberUtil.formatDouble2String(goodsItem.ActualUnitPrice));
			ciBasicPrice.getEditText().setSelection(NumberUtil.formatDouble2String(goodsItem.ActualUnitPrice).length());
		}


		//替换掉-0的显示
		String tempTotalPrice = NumberUtil.formatDouble2String(goodsItem.TotalPrice);
		if (tempTotalPrice.equals("-0")) {
			detailsGoodsItem.setTotalPrice("￥0");
		} else {
			detailsGoodsItem.setTotalPrice("￥" + tempTotalPrice);
		}

		// On the grid path the label shows the total for the summed cell quantities instead, e.g.
		// cells 2 and 4 at price 5 give ￥30. TotalPrice keeps the single-item value.
		if (mSelectedProperies.size() > 0) {
			//遍历mSelectedProperies,计算数量
			double count = 0;
			for (SelectedPropery item : mSelectedProperies) {
				double quantity = 0;
				try {
					quantity = Double.parseDouble(item.Number);
				} catch (NumberFormatException e) {
				}
				count += quantity;
			}
			LogUtil.e("setPrice", goodsItem.ProductUnitName);
			// 计算价格
			double TotalPrice = NumberUtil.formatDouble(goodsItem.ActualPrice * count * goodsItem.Discount * goodsItem.TaxRate * goodsItem.priceFactor);
			detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(TotalPrice));
		}
	}



	/**
	 * After a confirm dialog, removes the item from the order list, broadcasts type 2 and closes.
	 */
	private void onDeleteClick() {
		if (!AppInfoUtil.isNetworkAvailable(this)) {
			return;
		}
		if (goodsItem != null) {
			final EditAlertDialog dialog = new EditAlertDialog(this);
			dialog.setTitle(getString(R.string.delete_dialog_title));
			dialog.setOkText(getString(R.string.ok));
			dialog.setContent(getString(R.string.delete_dialog_content));
			dialog.getEditText().setVisibility(View.GONE);
			dialog.setOkBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int operationItemType;
					int operationItemPosition;
					// In merge mode the position is the index of the last entry with the same
					// product, of any sale type. If the order list is null, nothing happens and
					// the dialog stays open.
					if (isAutoMerge) {
						List<SaleGoodsItem.ValueEntity> itemList = DataSaver.getCurrentGoodsItemList();
						if (itemList != null) {
							SaleGoodsItem.ValueEntity oldItem = null;
							for (SaleGoodsItem.ValueEntity saleGoodsItem : itemList) {
								if (saleGoodsItem.ProductId == goodsItem.ProductId) {
									oldItem = saleGoodsItem;
								}
							}
							operationItemType = 2;
							operationItemPosition = itemList.indexOf(oldItem);
							DataSaver.removeSaleGoodsItemOldM(goodsItem);
							sendAutoSaveBroadcast(operationItemType, operationItemPosition);
							hideInputMethod();
							dialog.dismiss();
							finish();
						}
					} else {
						operationItemType = 2;
						operationItemPosition = itemPosition;
						DataSaver.removeSaleGoodsItem(goodsItem);
						sendAutoSaveBroadcast(operationItemType, operationItemPosition);
						hideInputMethod();
						dialog.dismiss();
						finish();
					}

				}
			});

			dialog.show();

		}
	}

	@Override
	public void onClick(View v) {
		// Only the delete item is routed here.
		switch (v.getId()) {
			case R.id.deleteItem:
				onDeleteClick();
				break;
		}
	}

	/**
	 * Loads the product's pictures into the grid. The id is sent as a one-element bracketed list.
	 * A null list or an error response hides the grid. An error whose message contains "HTTP 500"
	 * retries with the same id, other errors with a message hide the grid, and errors without a
	 * message change nothing.
	 */
	private void fetchProductPictureList(String mainUrl, int Id) {
		LogUtil.e("fetchProductPictureList", "查询货品图片列表");
		RetrofitHelper.getProductImageListApi(mainUrl).getProductImageList("ProductImageList", "", "", "[" + Id + "]", AppInfoUtil.getToken())
				.compose(bindToLifecycle())
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<ProductPictureListEntity>() {

					@Override
					public void onSubscribe(@NonNull Disposable d) {

					}

					@Override
					public void onNext(@NonNull ProductPictureListEntity entity) {
						if (!entity.HasError) {
							productPictures = entity.Value;
							if (productPictures != null) {
								ProductPicturePathList.clear();
								for (ProductPictureListEntity.ValueEntity productPictureList : productPictures) {
									ProductPicturePathList.add(productPictureList.Path);
								}
								// A new adapter is created for every successful load over the
								// refilled shared path list.
								mGoodsPictureAdapter = new GoodsPictureAdapter(mContext, ProductPicturePathList, false, false);
								gvProductPicture.setAdapter(mGoodsPictureAdapter);
							} else {
								gvProductPicture.setVisibility(View.GONE);
							}
						} else {
							gvProductPicture.setVisibility(View.GONE);
							ToastUtil.showToastShort(entity.Information == null ? getString(R.string.get_product_picture_list_failure) : entity.Information.toString());
						}
					}

					@Override
					public void onError(@NonNull Throwable e) {
						if (!StringUtil.isEmpty(e.getMessage())) {
							LogUtil.e("查询货品图片列表", e.getMessage());
							if (e.getMessage().contains("HTTP 500")){//出现HTTP 500,重新获取
								fetchProductPictureList(mainUrl, Id);
							}else {
								gvProductPicture.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onComplete() {

					}
				});
	}

	/**
	 * Fetches the warehouse record by id and offers its storage locations in a wheel dialog,
	 * preselecting goodsItem.LocationId. A confirm updates the item's location id and name; an
	 * error, or a warehouse with no locations, shows a toast.
	 */
	private void getProductLocationListData(String mainUrl, int WarehouseId) {
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "Warehouse");
		params.put("Body", "Id=" + WarehouseId);
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(mainUrl + "/Fetch", params, RepositoryDetailEntity.class, new RequestListener<RepositoryDetailEntity>() {
			// The loading dialog is created in onStart and dismissed in onFinish, onError and
			// onFailure. The null checks cover callbacks that arrive without onStart.
			LoadingDialog d;
			private int mPosition;

			@Override
			public void onStart() {
				super.onStart();
				d = new LoadingDialog(ChooseGoodsActivity.this.mActivity, getString(R.string.loading_dialog_title_product_location));
			}

			@Override
			public void onSuccess(RepositoryDetailEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError && entity.Value != null) {
					repositoryEntity = entity;
					if (entity.Value.ProductLocationList != null && entity.Value.ProductLocationList.size() > 0) {
						final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this.mActivity);
						List<String> wheelData = new ArrayList<>();
						for (ProductLocationEntity.ValueEntity item : entity.Value.ProductLocationList) {
							wheelData.add(item.Name);
							if (item.Id == goodsItem.LocationId) {
								dialog.setIndex(repositoryEntity.Value.ProductLocationList.indexOf(item));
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
								ProductLocationEntity.ValueEntity productLocation = repositoryEntity.Value.ProductLocationList.get(mPosition);
								ciProductLocation.getEditText().setText(productLocation.Name);
								if (goodsItem != null) {
									goodsItem.LocationId = productLocation.Id;
									goodsItem.DefaultLocationName = productLocation.Name;
								}
							}
						});
						dialog.setTitle(getString(R.string.wheel_dialog_select_slot));
						dialog.show();
					} else {
						ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
					}

				} else {
					ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
				}
			}

			@Override
			public void onFinish(boolean isOK) {
				super.onFinish(isOK);
				if (d != null) {
					d.dismiss();
				}
			}

			@Override
			public void onError(int errorCode, String errMessage) {
				super.onError(errorCode, errMessage);
				if (d != null) {
					d.dismiss();
				}
				ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
			}

			@Override
			public void onFailure(int t, String strMsg, Throwable throwable) {
				super.onFailure(t, strMsg, throwable);
				if (d != null) {
					d.dismiss();
				}
				ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
			}
		});
	}


	/**
	 * 更新页面信息
	 *
	 * @param currentGoodsItem
	 */
	private void refreshView(SaleGoodsItem.ValueEntity currentGoodsItem) {
		//切换goodsItem
		goodsItem = currentGoodsItem;

		// Clearing and then setting the listener is equivalent to replacing it.
		titleView.setRightTextClickListener(null);
		titleView.setRightTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveGoodsItem();
			}
		});

		TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveGoodsItem();
				}
				return false;
			}
		};


		// Same property-1 picker as in initView; it can call refreshView again for a further
		// switch.
		ciProperyId1.getEditText().setEnabled(false);
		ciProperyId1.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (productPropery1 != null && productPropery1.size() > 0) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					List<String> wheelData = new ArrayList<>();
					for (SaleGoodsItem.ValueEntity.ProperyListEntity item : productPropery1) {
						wheelData.add(item.Name);
						if (item.Id == goodsItem.ProperyId1) {
							dialog.setIndex(productPropery1.indexOf(item));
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
							if (isAutoMerge) {
								SaleGoodsItem.ValueEntity.ProperyListEntity propery = productPropery1.get(mPosition);
								ciProperyId1.getEditText().setText(propery.Name);
								if (propery.Id != goodsItem.ProperyId1) {
									if (currentSaleGoodsItemList != null && currentSaleGoodsItemList.size() > 0) {
										for (SaleGoodsItem.ValueEntity currentSaleGoodsItem : currentSaleGoodsItemList) {
											if (currentSaleGoodsItem.ProductId == goodsItem.ProductId) {
												if (currentSaleGoodsItem.ProperyId1 == propery.Id) {
													refreshView(currentSaleGoodsItem);
												} else {
													final SaleGoodsItem.ValueEntity tempGoodsItem = goodsItem.clone();
													tempGoodsItem.ProperyId1 = propery.Id;
													goodsItem = tempGoodsItem;
												}
											} else {
												goodsItem.ProperyId1 = propery.Id;
												LogUtil.e("选择了ciProperyId1：", "" + goodsItem.ProperyId1);
											}
										}
									} else {
										goodsItem.ProperyId1 = propery.Id;
										LogUtil.e("选择了ciProperyId1：", "" + goodsItem.ProperyId1);
									}
								} else {
									goodsItem.ProperyId1 = propery.Id;
									LogUtil.e("选择了ciProperyId1：", "" + goodsItem.ProperyId1);
								}
							} else {
								SaleGoodsItem.ValueEntity.ProperyListEntity propery = productPropery1.get(mPosition);
								ciProperyId1.getEditText().setText(propery.Name);
								goodsItem.ProperyId1 = propery.Id;
								LogUtil.e("选择了ciProperyId1：", "" + goodsItem.ProperyId1);
							}
						}
					});
					if (goodsEntity != null) {
						dialog.setTitle(getString(R.string.select_product) + goodsEntity.ProperyId1Name);
					} else if (goodsItem != null) {
						if (goodsItem.ProductProperyId1Name != null) {
							dialog.setTitle(getString(R.string.select_product) + goodsItem.ProductProperyId1Name);
						} else {
							dialog.setTitle(getString(R.string.select_property1));
						}
					}
					dialog.show();
				}
			}
		});
		ciProperyId2.getEditText().setEnabled(false);
		ciProperyId2.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (productPropery2 != null && productPropery2.size() > 0) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					List<String> wheelData = new ArrayList<>();
					for (SaleGoodsItem.ValueEntity.ProperyListEntity item : productPropery2) {
						wheelData.add(item.Name);
						if (item.Id == goodsItem.ProperyId2) {
							dialog.setIndex(productPropery2.indexOf(item));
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
							if (isAutoMerge) {
								SaleGoodsItem.ValueEntity.ProperyListEntity propery = productPropery2.get(mPosition);
								ciProperyId2.getEditText().setText(propery.Name);
								if (propery.Id != goodsItem.ProperyId2) {
									if (currentSaleGoodsItemList != null && currentSaleGoodsItemList.size() > 0) {
										for (SaleGoodsItem.ValueEntity currentSaleGoodsItem : currentSaleGoodsItemList) {
											if (currentSaleGoodsItem.ProductId == goodsItem.ProductId) {
												if (currentSaleGoodsItem.ProperyId2 == propery.Id) {
													refreshView(currentSaleGoodsItem);
												} else {
													final SaleGoodsItem.ValueEntity tempGoodsItem = goodsItem.clone();
													tempGoodsItem.ProperyId2 = propery.Id;
													goodsItem = tempGoodsItem;
												}
											} else {
												goodsItem.ProperyId2 = propery.Id;
												LogUtil.e("选择了ciProperyId2：", "" + goodsItem.ProperyId2);
											}
										}
									} else {
										goodsItem.ProperyId2 = propery.Id;
										LogUtil.e("选择了ciProperyId2：", "" + goodsItem.ProperyId2);
									}
								} else {
									goodsItem.ProperyId2 = propery.Id;
									LogUtil.e("选择了ciProperyId2：", "" + goodsItem.ProperyId2);
								}
							} else {
								SaleGoodsItem.ValueEntity.ProperyListEntity propery = productPropery2.get(mPosition);
								ciProperyId2.getEditText().setText(propery.Name);
								goodsItem.ProperyId2 = propery.Id;
								LogUtil.e("选择了ciProperyId2：", "" + goodsItem.ProperyId2);
							}
						}
					});
					if (goodsEntity != null) {
						dialog.setTitle(getString(R.string.select_product) + goodsEntity.ProperyId2Name);
					} else if (goodsItem != null) {
						if (goodsItem.ProductProperyId2Name != null) {
							dialog.setTitle(getString(R.string.select_product) + goodsItem.ProductProperyId2Name);
						} else {
							dialog.setTitle(getString(R.string.select_property2));
						}
					}
					dialog.show();
				}
			}
		});

		// Unlike the initView version, a warehouse confirm here refreshes only the item's stock
		// fields, not the grid.
		ciRepository.getEditText().setEnabled(false);
		ciRepository.setOnItemClickListener(null);
		ciRepository.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;
			private RepositoryListEntity repositoryList;

			@Override
			public void onClick(View v) {
				repositoryList = DataSaver.getRepositoryList();
				if (repositoryList != null) {
					if (repositoryList.Value != null && repositoryList.Value.size() > 0) {
						final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
						List<String> wheelData = new ArrayList<>();
						for (RepositoryListEntity.ValueEntity item : repositoryList.Value) {
							wheelData.add(item.Name);
							if (item.Id == goodsItem.WarehouseId) {
								dialog.setIndex(repositoryList.Value.indexOf(item));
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
								RepositoryListEntity.ValueEntity repository = repositoryList.Value.get(mPosition);
								ciRepository.getEditText().setText(repository.Name);
								if (goodsItem != null) {
									goodsItem.WarehouseId = repository.Id;
									goodsItem.WarehouseName = repository.Name;
									try {
										setStockInfo();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
						dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
						dialog.show();
					}
				}
			}
		});

		ciProductLocation.getEditText().setEnabled(false);
		ciProductLocation.setOnItemClickListener(null);
		ciProductLocation.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getProductLocationListData(mainUrl, goodsItem.WarehouseId);
			}
		});

		//选择销售方式.
		if (type == 1) {
			ciSaleType.setEditable(false);
		} else {
			ciSaleType.getEditText().setEnabled(false);
			// Same sale type picker as in initView, except that its merge loop does not stop after
			// switching entries.
			ciSaleType.setOnItemClickListener(null);
			ciSaleType.setOnItemClickListener(new View.OnClickListener() {
				private int mPosition;

				@Override
				public void onClick(View v) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					dialog.setWheelData(DataSaver.getSaleTypeList().typeNames);
					dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
						@Override
						public void onItemSelected(int position, Object o) {
							mPosition = position;
						}
					});
					//显示当前选择
					List<SaleTypeList.SaleType> saleTypes = DataSaver.getSaleTypeList().types;
					for (SaleTypeList.SaleType saleType1 : saleTypes) {
						if (saleType1.type == goodsItem.SalesType) {
							dialog.setIndex(saleType1.index);
						}
					}
					dialog.setOkBtnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final SaleTypeList.SaleType saleType = DataSaver.getSaleTypeList().types.get(mPosition);
							ciSaleType.getEditText().setText(saleType.name);
							//传递saleType的factor给商品
							if (isAutoMerge) {
								currentSaleGoodsItemList = DataSaver.getCurrentGoodsItemList();
								ciSaleType.getEditText().setText(saleType.name);
								if (saleType.type != goodsItem.SalesType) {
									if (currentSaleGoodsItemList != null && currentSaleGoodsItemList.size() > 0) {
										for (SaleGoodsItem.ValueEntity currentSaleGoodsItem : currentSaleGoodsItemList) {
											if (currentSaleGoodsItem.ProductId == goodsItem.ProductId) {
												if (currentSaleGoodsItem.SalesType == saleType.type) {
													refreshView(currentSaleGoodsItem);
												} else {
													final SaleGoodsItem.ValueEntity tempGoodsItem = goodsItem.clone();
													tempGoodsItem.SalesType = saleType.type;
													tempGoodsItem.Id = 0;
													tempGoodsItem.priceFactor = saleType.factor;
													goodsItem = tempGoodsItem;
													setPrice(goodsItem, false, true);//更改销售类型
												}
											} else {
												goodsItem.SalesType = saleType.type;
												goodsItem.priceFactor = saleType.factor;
												setPrice(goodsItem, false, true);//更改销售类型
											}
										}
									} else {
										goodsItem.SalesType = saleType.type;
										goodsItem.priceFactor = saleType.factor;
										setPrice(goodsItem, false, true);//更改销售类型
									}
								} else {
									goodsItem.priceFactor = saleType.factor;
									setPrice(goodsItem, false, true);
								}
							} else {
								goodsItem.SalesType = saleType.type;
								goodsItem.priceFactor = saleType.factor;
								setPrice(goodsItem, false, true);//更改销售类型
							}
						}
					});
					dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_sale_type));
					dialog.show();
				}
			});
		}

		// Price system picker re-created unchanged. The permission check at the end may unbind it
		// again.
		ciPriceSystem.getEditText().setEnabled(false);
		ciPriceSystem.setOnItemClickListener(null);
		ciPriceSystem.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
				dialog.setWheelData(PriceSystemGenerator.getPriceSystemName());
				dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
					@Override
					public void onItemSelected(int position, Object o) {
						mPosition = position;
					}
				});
				//显示当前选择
				List<PriceSystem.PriceSystemListEntity> priceSystemList = PriceSystemGenerator.getInstance().PriceSystemList;
				for (PriceSystem.PriceSystemListEntity priceSystemListEntity : priceSystemList) {
					if (priceSystemListEntity.Id == goodsItem.PriceSystemId) {
						dialog.setIndex(PriceSystemGenerator.getInstance().PriceSystemList.indexOf(priceSystemListEntity));
					}
				}
				dialog.setOkBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final PriceSystem.PriceSystemListEntity priceSystem = PriceSystemGenerator.getInstance().PriceSystemList.get(mPosition);
						ciPriceSystem.getEditText().setText(priceSystem.Name);
						goodsItem.PriceSystemId = priceSystem.Id;
						setGoodsItemPriceWithUnitAndPriceSystem(0);
					}
				});
				dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_price_system));
				dialog.show();
			}
		});

		ciUnit.getEditText().setEnabled(false);
		ciUnit.setOnItemClickListener(null);
		ciUnit.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (goodsItem.ProductUnitList != null) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					List<String> wheelData = new ArrayList<>();
					for (ProductUnitEntity.ValueEntity item : goodsItem.ProductUnitList) {
						wheelData.add(item.Name);
						if (item.Id == goodsItem.UnitId) {
							dialog.setIndex(goodsItem.ProductUnitList.indexOf(item));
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
							ProductUnitEntity.ValueEntity item = goodsItem.ProductUnitList.get(mPosition);
							ciUnit.getEditText().setText(item.Name);
							goodsItem.UnitId = item.Id;
							goodsItem.ProductUnitName = item.Name;
							boolean memorySalesPrice = PreferencesUtil.getBoolean("memory_sales_price");
							if (memorySalesPrice) {
								getProductPrice(item.Id, mainUrl);
							} else {
								setGoodsItemPriceWithUnitAndPriceSystem(0);
							}
						}
					});
					dialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
					dialog.show();
				}
			}
		});

		ciPropertyUnit.getEditText().setEnabled(false);
		ciPropertyUnit.setOnItemClickListener(null);
		ciPropertyUnit.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (goodsItem.ProductUnitList != null) {
					final WheelViewBottomDialog dialog = new WheelViewBottomDialog(ChooseGoodsActivity.this);
					List<String> wheelData = new ArrayList<>();
					for (ProductUnitEntity.ValueEntity item : goodsItem.ProductUnitList) {
						wheelData.add(item.Name);
						if (item.Id == goodsItem.UnitId) {
							dialog.setIndex(goodsItem.ProductUnitList.indexOf(item));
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
							ProductUnitEntity.ValueEntity item = goodsItem.ProductUnitList.get(mPosition);
							ciPropertyUnit.getEditText().setText(item.Name);
							goodsItem.UnitId = item.Id;
							goodsItem.ProductUnitName = item.Name;
							if (isMemorySalesPrice) {
								getProductPrice(item.Id, mainUrl);
							} else {
								setGoodsItemPriceWithUnitAndPriceSystem(0);
							}
						}
					});
					dialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
					dialog.show();
				}
			}
		});

		// The old watcher instance is removed before the field is overwritten; once the field
		// points to a new instance, the old one could no longer be detached.
		ciPrice.getEditText().removeTextChangedListener(ciPriceSimpleTextWatcher);
		ciPrice.getEditText().setOnFocusChangeListener(null);
		ciPriceSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				double actualPrice = 0;
				try {
					actualPrice = Double.parseDouble(s.toString().trim());
				} catch (NumberFormatException e) {
					if (toastFlag) {
						ToastUtil.showToastShort(getString(R.string.edit_text_listener_catch));
					}
				}
				if (actualPrice != goodsItem.ActualPrice) {
					goodsItem.ActualPrice = Math.abs(actualPrice);
					setActualUnitPrice(false);//设置实际单位价格
					setPrice(goodsItem, true, false);
					//设置光标移动至末尾
					Editable etext = ciPrice.getEditText().getText();
					Selection.setSelection(etext, etext.length());
					ciPrice.getEditText().setSelectAllOnFocus(true);
				}
			}
		};
		ciPrice.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					ciPrice.getEditText().addTextChangedListener(ciPriceSimpleTextWatcher);
				} else {
					ciPrice.getEditText().removeTextChangedListener(ciPriceSimpleTextWatcher);
				}
			}
		});

		ciBasicPrice.getEditText().removeTextChangedListener(ciBasicPriceSimpleTextWatcher);
		ciBasicPrice.getEditText().setOnFocusChangeListener(null);
		ciBasicPriceSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				double actualUnitPrice = 0;
				try {
					actualUnitPrice = Double.parseDouble(s.toString().trim());
				} catch (NumberFormatException e) {
					if (toastFlag) {
						ToastUtil.showToastShort(getString(R.string.edit_text_listener_catch));
					}
					toastFlag = true;

				}
				goodsItem.ActualUnitPrice = Math.abs(actualUnitPrice);
				setActualUnitPrice(true);//设置实际单位价格
				setPrice(goodsItem, true, false);
				//设置光标移动至末尾
				Editable etext = ciBasicPrice.getEditText().getText();
				Selection.setSelection(etext, etext.length());
				ciBasicPrice.getEditText().setSelectAllOnFocus(true);
			}
		};
		ciBasicPrice.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					ciBasicPrice.getEditText().addTextChangedListener(ciBasicPriceSimpleTextWatcher);
				} else {
					ciBasicPrice.getEditText().removeTextChangedListener(ciBasicPriceSimpleTextWatcher);
				}
			}
		});

		// Quantity keeps an always-attached watcher, so the old one is removed before the new one
		// is added. Otherwise both would fire on each change.
		ciNumber.getEditText().removeTextChangedListener(ciNumberSimpleTextWatcher);
		ciNumberSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				double quantity = 0;
				try {
					quantity = Double.parseDouble(s.toString());
				} catch (NumberFormatException e) {

				}
				if (goodsItem != null) {
					goodsItem.Quantity = quantity;
					setPrice(goodsItem, false, false);
				}
			}
		};

		// Attached before the quantity text is set below, so that setText recalculates the total
		// for the switched-to entry.
		ciNumber.getEditText().addTextChangedListener(ciNumberSimpleTextWatcher);

		ciDiscount.getEditText().removeTextChangedListener(ciDiscountSimpleTextWatcher);
		ciDiscount.getEditText().setOnFocusChangeListener(null);
		ciDiscountSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				double discount = 1;
				try {
					discount = Double.parseDouble(s.toString());
				} catch (NumberFormatException e) {

				}
				if (discount >= 0) {
					goodsItem.Discount = discount;
					detailsGoodsItem.setDiscount(getString(R.string.discount_title) + NumberUtil.formatDiscount(goodsItem.Discount));
					setPrice(goodsItem, false, false);
				} else {
					ToastUtil.showToastShort(getString(R.string.discount_nonsupport));
				}
			}
		};
		ciDiscount.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					ciDiscount.getEditText().addTextChangedListener(ciDiscountSimpleTextWatcher);
				} else {
					ciDiscount.getEditText().removeTextChangedListener(ciDiscountSimpleTextWatcher);
				}
			}
		});

		ciRemark.getEditText().removeTextChangedListener(ciRemarkSimpleTextWatcher);
		ciRemark.getEditText().setOnFocusChangeListener(null);
		ciRemarkSimpleTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (goodsItem != null) {
					goodsItem.Remark = s.toString();
				}
			}
		};
		ciRemark.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					ciRemark.getEditText().addTextChangedListener(ciRemarkSimpleTextWatcher);
				} else {
					ciRemark.getEditText().removeTextChangedListener(ciRemarkSimpleTextWatcher);
				}
			}
		});


		//根据销售类型显示销售方式
		for (SaleTypeList.SaleType saleType : DataSaver.getSaleTypeList().types) {
			// Restores the sale type label and priceFactor for the switched-to entry.
			if (saleType.type == goodsItem.SalesType) {
				ciSaleType.getEditText().setText(saleType.name);
				goodsItem.priceFactor = saleType.factor;
			}
		}

		// Same unit selection as in initView: scanned barcode first, then default or first unit,
		// otherwise only a name refresh.
		if (isScanBarcode && barcode != null) {
			if (goodsEntity != null) {
				for (GoodsListEntity.ValueEntity.ProductBarcodeListEntity barcodeItem : goodsEntity.ProductBarcodeList) {
					if (barcode.equals(barcodeItem.Barcode)) {
						if (barcodeItem.UnitId == 0) {
							ProductUnitEntity.ValueEntity pdUnitEntity = getDefaultProductUnit();
							if (pdUnitEntity != null) {
								ciUnit.getEditText().setText(pdUnitEntity.Name);
								ciPropertyUnit.getEditText().setText(pdUnitEntity.Name);
								goodsItem.UnitId = pdUnitEntity.Id;
								goodsItem.ProductUnitName = pdUnitEntity.Name;
								goodsItem.BasicQuantity = pdUnitEntity.BasicFactor;
							} else {
								ProductUnitEntity.ValueEntity item = goodsItem.ProductUnitList.get(0);
								ciUnit.getEditText().setText(item.Name);
								ciPropertyUnit.getEditText().setText(item.Name);
								goodsItem.UnitId = item.Id;
								goodsItem.ProductUnitName = item.Name;
								goodsItem.BasicQuantity = item.BasicFactor;
							}
						} else {
							for (ProductUnitEntity.ValueEntity unitItem : goodsEntity.ProductUnitList) {
								if (unitItem.Id == barcodeItem.UnitId) {
									ciUnit.getEditText().setText(unitItem.Name);
									ciPropertyUnit.getEditText().setText(unitItem.Name);
									if (StringUtil.isEmpty(goodsItem.ProductUnitName)) {
										goodsItem.UnitId = unitItem.Id;
										goodsItem.ProductUnitName = unitItem.Name;
										goodsItem.BasicQuantity = unitItem.BasicFactor;
									}
								}
							}
						}

					}
				}
			}
		} else {
			if (goodsItem.UnitId == 0) {
				ProductUnitEntity.ValueEntity pdUnitEntity = getDefaultProductUnit();
				if (pdUnitEntity != null) {
					ciUnit.getEditText().setText(pdUnitEntity.Name);
					ciPropertyUnit.getEditText().setText(pdUnitEntity.Name);
					goodsItem.UnitId = pdUnitEntity.Id;
					goodsItem.ProductUnitName = pdUnitEntity.Name;
					goodsItem.BasicQuantity = pdUnitEntity.BasicFactor;
				} else {
					ProductUnitEntity.ValueEntity item = goodsItem.ProductUnitList.get(0);
					ciUnit.getEditText().setText(item.Name);
					ciPropertyUnit.getEditText().setText(item.Name);
					goodsItem.UnitId = item.Id;
					goodsItem.ProductUnitName = item.Name;
					goodsItem.BasicQuantity = item.BasicFactor;
				}
			} else {
				if (goodsItem.ProductUnitList != null) {
					for (ProductUnitEntity.ValueEntity item : goodsItem.ProductUnitList) {
						if (item.Id == goodsItem.UnitId) {
							ciUnit.getEditText().setText(item.Name);
							ciPropertyUnit.getEditText().setText(item.Name);
							goodsItem.ProductUnitName = item.Name;
						}
					}
				}

			}
		}

		detailsGoodsItem.setName(goodsItem.ProductName);
		detailsGoodsItem.setSpecification(StringUtil.isEmpty(goodsItem.Specification) ? getString(R.string.nothing) : goodsItem.Specification);
		detailsGoodsItem.setSpec(goodsItem.PackSpec);
		//替换掉-0的显示
		String tempTotalPrice = NumberUtil.formatDouble2String(goodsItem.TotalPrice);
		if (tempTotalPrice.equals("-0")) {
			detailsGoodsItem.setTotalPrice("￥0");
		} else {
			detailsGoodsItem.setTotalPrice("￥" + tempTotalPrice);
		}
		detailsGoodsItem.setDiscount(getString(R.string.discount_title) + NumberUtil.formatDiscount(goodsItem.Discount));
		ciNumber.getEditText().setText(NumberUtil.formatDouble2String(goodsItem.Quantity));
		ciNumber.getEditText().setSelection(0, ciNumber.getEditText().getText().length());
		ciNumber.getEditText().setSelectAllOnFocus(true);
		ciNumber.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});

		ciRepository.getEditText().setText(goodsItem.WarehouseName);
		ciProductLocation.getEditText().setText(goodsItem.DefaultLocationName);//仓库货位
		ciDiscount.getEditText().setText(String.valueOf(NumberUtil.formatDiscount(goodsItem.Discount)));
		if (!StringUtil.isEmpty(goodsItem.Specification)) {
			ciSpecification.getEditText().setText(goodsItem.Specification);//规格
		}
		if (!StringUtil.isEmpty(goodsItem.Remark)) {
			ciRemark.getEditText().setText(goodsItem.Remark);//备注
		}
		detailsGoodsItem.setProductRemark(goodsItem.OweRemark);//欠货


		for (PriceSystem.PriceSystemListEntity priceSystem : PriceSystemGenerator.getInstance().PriceSystemList) {
			if (priceSystem.Id == goodsItem.PriceSystemId) {
				this.goodsItem.PriceSystemId = priceSystem.Id;
				ciPriceSystem.getEditText().setText(priceSystem.Name);
			}
		}

		// Same pricing decision as in initView: a stored deal price above 0.001 is kept, otherwise
		// the price comes from the remembered price or the default price system.
		if (goodsItem.ActualPrice > 0.001) {
			//已有成交价
			setDetailsGoodsItemMemoryPrice();
			setPrice(goodsItem, false, false);
		} else {
			if (isMemorySalesPrice) {
				getProductPrice(goodsItem.UnitId, mainUrl);
			} else {
				PriceSystem.PriceSystemListEntity selectedPriceSystem = null;
				if (defaultPriceSystemId != 0) {
					for (PriceSystem.PriceSystemListEntity item : PriceSystemGenerator.getInstance().PriceSystemList) {
						if (item.Id == defaultPriceSystemId) {
							selectedPriceSystem = item;
						}
					}
				} else {
					selectedPriceSystem = PriceSystemGenerator.getInstance().PriceSystemList.get(0);
				}
				ciPriceSystem.getEditText().setText(selectedPriceSystem.Name);
				goodsItem.PriceSystemId = selectedPriceSystem.Id;
				setGoodsItemPriceWithUnitAndPriceSystem(0);
			}
		}

		// On the add path with both properties only pictures are reloaded; the stock fields keep
		// their values until the warehouse changes.
		if (goodsItem != null && goodsItem.ProductId != 0) {
			if (goodsEntity != null && (goodsEntity == null || (goodsEntity.ProperyId1 != 0 && goodsEntity.ProperyId2 != 0))) {
				fetchProductPictureList(mainUrl, goodsItem.ProductId);
			} else {
				getRepositoryCondition(mainUrl, false);
			}
		}

		// The permission locks are applied again because the listeners above were just re-created.
		boolean modifySalesDiscountStatus = PreferencesUtil.getBoolean("modify_sales_discount_status");
		boolean modifySalesPriceStatus = PreferencesUtil.getBoolean("modify_sales_price_status");
		boolean modifySalesPriceSystemStatus = PreferencesUtil.getBoolean("modify_sales_price_system_status");

		if (!modifySalesDiscountStatus) {
			ciDiscount.setEditable(false);
		}

		if (!modifySalesPriceStatus) {
			ciBasicPrice.setEditable(false);
			ciPrice.setEditable(false);
		}

		if (!modifySalesPriceSystemStatus) {
			ciPriceSystem.setOnItemClickListener(null);
		}
	}
}
