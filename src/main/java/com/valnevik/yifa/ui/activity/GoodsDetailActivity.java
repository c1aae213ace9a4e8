/*
 * Shows one product record for viewing, editing, creating or deleting, and keeps it in goodsInfo.
 * On start it fetches the record by Id, or asks the server for a blank one when the id extra is 0.
 * The response fills the form. Text watchers, wheel dialogs and child screens started for a result
 * then write each edit back into goodsInfo. Saving validates goodsInfo, may first check the typed
 * barcode for duplicates, and sends the whole record as gzipped JSON. For a new product the chosen
 * local pictures are uploaded after that save. Existing products upload or delete pictures at once
 * and reload the picture list from the server.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.czechyuan.imagepicker.ImagePicker;
import com.czechyuan.imagepicker.bean.ImageItem;
import com.czechyuan.imagepicker.loader.ImageLoader;
import com.czechyuan.imagepicker.ui.ImageGridActivity;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.PictureUploadEntity;
import com.valnevik.yifa.net.custom.entity.ProductBarcodeListEntity;
import com.valnevik.yifa.net.custom.entity.ProductBarcodeRuleEntity;
import com.valnevik.yifa.net.custom.entity.ProductLocationEntity;
import com.valnevik.yifa.net.custom.entity.ProductPicture;
import com.valnevik.yifa.net.custom.entity.ProductPictureListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryDetailEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.helper.UnitJson;
import com.valnevik.yifa.ui.adapter.BarcodeListAdapter;
import com.valnevik.yifa.ui.adapter.GoodsPictureAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.ProductPictureUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.MyGridView;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;
import com.valnevik.yifa.vo.CostCalcMethod;
import com.valnevik.yifa.vo.ProductType;
import com.valnevik.yifa.vo.StateList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so one onClick switch serves the scan-barcode row, the auto-generate
 * button, the add-barcode link and the delete item. Those registrations happen in initView and
 * init, and each one only for the cases chosen there.
 */
public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult. Each
	 * must differ from the others, or two result branches would both run for one returned screen.
	 */
	private static final int REQUEST_BARCODE                    = 99;
	private static final int REQUEST_DEFAULT_TRADER             = 15;
	/**
	 * Used here only for the image grid picker launched from the picture grid. Its result is
	 * recognised together with result code 1004 in onActivityResult.
	 */
	public static final  int REQUEST_IMAGE_SELECTOR 			= 52;
	private static final int REQUEST_PRODUCT_BARCODE            = 11;
	private static final int REQUEST_PRODUCT_BRAND              = 13;
	private static final int REQUEST_PRODUCT_CATEGORY           = 12;
	private static final int REQUEST_PRODUCT_UNIT               = 10;

	/**
	 * The product being edited. It stays null until the Fetch or Create response arrives, which is
	 * why nearly every listener checks for null first. Watchers and pickers write straight into
	 * it, and saveRequest serializes it whole.
	 */
	private GoodsDetailEntity.ValueEntity goodsInfo;

	/**
	 * Product id from the intent extra, where 0 means a new product. It selects /Create over
	 * /Fetch, local picture paths over server paths, and the single barcode field over the barcode
	 * list.
	 */
	private       int                   id;
	/**
	 * Count of existing products using the barcode being saved. It is set by
	 * fetchProductBarCodeList's success callback and read in that request's onFinish to decide
	 * whether to warn.
	 */
	private       int                   size;
	/**
	 * Read from preferences in initPermission. Together with the account and administrator flags
	 * it decides whether ciPrice0 is hidden.
	 */
	private       boolean               viewpurchasepricePermission;
	/**
	 * Warehouse last fetched for the location picker. The picker's OK handler indexes its
	 * ProductLocationList with the chosen wheel position.
	 */
	private       RepositoryDetailEntity repositoryEntity;
	/**
	 * Server picture records for an existing product, in the same order as ProductPicturePathList
	 * without its trailing placeholder. A grid position therefore maps to a picture Id for
	 * deletion.
	 */
	private       List<ProductPictureListEntity.ValueEntity>   productPictures;
	/**
	 * Set true after a picture upload or deletion succeeds, and false after an upload fails. The
	 * back arrow returns RESULT_OK only while it is true.
	 */
	private       boolean               uploadFlag               = false;
	/**
	 * Starts true and is set false by any failed picture deletion. The grid's delete handler reads
	 * it to decide whether to drop the entry locally.
	 */
	private       boolean               deleteFlag               = true;
	/**
	 * From the newGoods extra. When it is false the auto-generate barcode button is hidden,
	 * whatever the id is.
	 */
	private       boolean               isNewGoods;
	/**
	 * Display names for the type and cost-method wheels, replaced in onCreate by the lists from
	 * ProductType and CostCalcMethod. A chosen name is mapped back to an id through those same
	 * classes.
	 */
	private       List<String>          productTypeList          = new ArrayList<>();
	private       List<String>          costCalcMethodList       = new ArrayList<>();
	private       BarcodeListAdapter    mBarcodeListAdapter;
	private       GoodsPictureAdapter   mGoodsPictureAdapter;
	/**
	 * Holds the most recent non-empty picker result.
	 */
	private       ArrayList<ImageItem>  mImageItems;
	/**
	 * Base service URL chosen once in onCreate. Every request here appends an action to it, such
	 * as /Fetch, /Create, /Save, /SaveLoad, /Delete or /FetchList.
	 */
	private       String                mainUrl;
	/**
	 * From the Is_Sample_Product extra. It changes the title and, for a new product, sets
	 * goodsInfo.IsSimple.
	 */
	private       boolean               isSampleProduct          = false;
	/**
	 * View references, all bound by findViewById at the start of initView before any listener or
	 * callback uses them.
	 */
	EditText             etBarcode;
	LinearLayout         llTitleBarcode;
	CustomEditItem       ciCanAssembly;
	TitleView            titleView;
	DeleteItem           deleteItem;
	CustomEditItem       ciName;
	CustomEditItem       ciCode;
	CustomEditItem       ciMnemonic;
	CustomEditItem       ciStatus;
	TextView             tvAdd;
	TextView             tvAddBarcode;
	LinearLayout         llUnitContainer;
	LinearLayout         editProduct;
	FrameLayout          flContentCover;
	RelativeLayout       newProduct;
	CustomEditItem       ciPrice0;
	CustomEditItem       ciPrice1;
	CustomEditItem       ciPrice2;
	CustomEditItem       ciPrice3;
	CustomEditItem       ciPrice4;
	CustomEditItem       ciPrice5;
	CustomEditItem       ciPrice6;
	CustomEditItem       ciPrice7;
	CustomEditItem       ciPrice8;
	CustomEditItem       ciPrice9;
	CustomEditItem       ciRemark;
	CustomEditItem       ciDefaultTrader;
	CustomEditItem       ciType;
	CustomEditItem       ciCategory;
	CustomEditItem       ciBrand;
	CustomEditItem       ciDefaultProductLocation;
	CustomEditItem       ciDefaultRepository;
	MyGridView           gvProductPicture;
	TextView             tvPictureDescription;
	Button       		 btnAutomaticAcquisition;
	RecyclerView         recyclerBarcode;
	CustomEditItem       ciSpecification;
	CustomEditItem       ciCostCalcMethod;
	/**
	 * Paths shown in the picture grid. After each rebuild the list ends with the fixed drawable
	 * placeholder string, which the grid treats as the add-picture slot. It holds local file paths
	 * for a new product and server paths for an existing one. It stays null until the first
	 * getData response creates it.
	 */
	private       List<String>        ProductPicturePathList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_detail);
		// The current-account flag picks one of two base URLs. initView reads the same flag again
		// when deciding price visibility.
		if (DataSaver.getCurrentAccount()) {
			mainUrl = Constants.CUrl.EXPERIENCE_URL;
		} else {
			mainUrl = Constants.CUrl.BASE_URL;
		}
		// The sample flag must be read before initView, which uses it for the title. The name
		// lists are read by the wheels only when they are clicked.
		isSampleProduct = getIntent().getBooleanExtra("Is_Sample_Product", false);
		productTypeList = ProductType.getNameList();
		costCalcMethodList = CostCalcMethod.getNameList();
		initView();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		// Every view is bound first because the listeners registered below and the getData
		// callbacks use these fields.
		etBarcode = (EditText) findViewById(R.id.etBarcode);
		llTitleBarcode = (LinearLayout) findViewById(R.id.llTitleBarcode);
		ciCanAssembly = (CustomEditItem) findViewById(R.id.ciCanAssembly);
		titleView = (TitleView) findViewById(R.id.titleView);
		deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
		ciName = (CustomEditItem) findViewById(R.id.ciName);
		ciCode = (CustomEditItem) findViewById(R.id.ciCode);
		ciMnemonic = (CustomEditItem) findViewById(R.id.ciMnemonic);
		ciStatus = (CustomEditItem) findViewById(R.id.ciStatus);
		tvAdd = (TextView) findViewById(R.id.tvAdd);
		tvAddBarcode = (TextView) findViewById(R.id.tvAddBarcode);
		llUnitContainer = (LinearLayout) findViewById(R.id.llUnitContainer);
		editProduct = (LinearLayout) findViewById(R.id.editProduct);
		flContentCover = (FrameLayout) findViewById(R.id.flContentCover);
		newProduct = (RelativeLayout) findViewById(R.id.newProduct);
		ciPrice0 = (CustomEditItem) findViewById(R.id.ciPrice0);
		ciPrice1 = (CustomEditItem) findViewById(R.id.ciPrice1);
		ciPrice2 = (CustomEditItem) findViewById(R.id.ciPrice2);
		ciPrice3 = (CustomEditItem) findViewById(R.id.ciPrice3);
		ciPrice4 = (CustomEditItem) findViewById(R.id.ciPrice4);
		ciPrice5 = (CustomEditItem) findViewById(R.id.ciPrice5);
		ciPrice6 = (CustomEditItem) findViewById(R.id.ciPrice6);
		ciPrice7 = (CustomEditItem) findViewById(R.id.ciPrice7);
		ciPrice8 = (CustomEditItem) findViewById(R.id.ciPrice8);
		ciPrice9 = (CustomEditItem) findViewById(R.id.ciPrice9);
		ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
		ciDefaultTrader = (CustomEditItem) findViewById(R.id.ciDefaultTrader);
		ciType = (CustomEditItem) findViewById(R.id.ciType);
		ciCategory = (CustomEditItem) findViewById(R.id.ciCategory);
		ciBrand = (CustomEditItem) findViewById(R.id.ciBrand);
		ciDefaultProductLocation = (CustomEditItem) findViewById(R.id.ciDefaultProductLocation);
		ciDefaultRepository = (CustomEditItem) findViewById(R.id.ciDefaultRepository);
		gvProductPicture = (MyGridView) findViewById(R.id.gvProductPicture);
		tvPictureDescription = (TextView) findViewById(R.id.tvPictureDescription);
		btnAutomaticAcquisition = (Button) findViewById(R.id.btnAutomaticAcquisition);
		recyclerBarcode = (RecyclerView) findViewById(R.id.recyclerBarcode);
		ciSpecification = (CustomEditItem) findViewById(R.id.ciSpecification);
		ciCostCalcMethod = (CustomEditItem) findViewById(R.id.ciCostCalcMethod);

		// id and newGoods are separate extras. id decides create versus fetch and which sections
		// are visible, while newGoods only controls the auto-generate button.
		id = getIntent().getIntExtra("id", 0);
		isNewGoods = getIntent().getBooleanExtra("newGoods", false);
		if (!isNewGoods) {
			btnAutomaticAcquisition.setVisibility(View.GONE);
		}

		// Back arrow reports RESULT_OK only when a picture upload or deletion succeeded during
		// this visit. Edits to fields that were never saved leave the result unset.
		titleView.setLeftIconClickListener(v -> {
			if (uploadFlag) {
				setResult(RESULT_OK);
			}
			finish();
		});
		// Save runs the same validation path as releasing the Enter key in dispatchKeyEvent.
		titleView.setRightTextClickListener(v -> doSave(mainUrl));

		// New product: hide delete and the existing-product section, show the new-product section,
		// and wire the auto-generate button. Existing product: hide the new-product section
		// instead.
		if (id == 0) {
			if (isSampleProduct) {
				titleView.setTitle(getString(R.string.new_sample_product));
			} else {
				titleView.setTitle(getString(R.string.new_product));
			}
			deleteItem.setVisibility(View.GONE);
			editProduct.setVisibility(View.GONE);
			// The auto-generate button gets its click listener only in the new-product branch.
			btnAutomaticAcquisition.setOnClickListener(this);
		} else {
			if (isSampleProduct) {
				titleView.setTitle(getString(R.string.sample_product_info));
			}
			newProduct.setVisibility(View.GONE);
		}
		deleteItem.setOnClickListener(this);
		llTitleBarcode.setOnClickListener(this);
		// init must run before getData so the watchers are attached before the response fills the
		// fields. Because goodsInfo is assigned before the fields are filled, the watchers copy
		// the same values back into it.
		try {
			init();
			getData(mainUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The last grid cell is the placeholder add slot. Example: with two pictures the list
		// holds three entries, so position 2 opens the picker with a limit of 6 - 3 = 3. Any other
		// position shows that picture enlarged.
		gvProductPicture.setOnItemClickListener((parent, view, position, id1) -> {
			if (position == ProductPicturePathList.size() - 1) {
				// The size counts the placeholder, so the picker only opens while fewer than six
				// entries exist, that is at most five real pictures.
				if (ProductPicturePathList.size() < 6) {
					ImagePicker imagePicker = ImagePicker.getInstance();
					imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
					imagePicker.setShowCamera(true);                      //显示拍照按钮
					imagePicker.setCrop(false);                           //不裁剪
					imagePicker.setSelectLimit(6 - ProductPicturePathList.size());    //选中数量限制
					Intent intent = new Intent(this, ImageGridActivity.class);
					startActivityForResult(intent, REQUEST_IMAGE_SELECTOR);
				} else {
					ToastUtil.showToastShort(getString(R.string.product_picture_five));
				}
			} else {
				// 查看大图
				showLargeImage(position);
			}
		});
		// Permission must be read before this check. ciPrice0 is hidden only when the account flag
		// is false, the user is not an administrator and the preference is not set.
		initPermission();
		if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator() && !viewpurchasepricePermission) {
			// 如果不是超级账户管理员并且单据价格权限没有勾选,则不显示价格
			ciPrice0.setVisibility(View.GONE);
		}
	}

	private void showLargeImage(int position) {
		// New products hold local file paths, which are shown as they are. Existing products hold
		// server paths, which go through AppInfoUtil.genPicUrl first.
		ProductPictureUtil.createLargeImageDialog(this,
				id == 0 ? ProductPicturePathList.get(position) : AppInfoUtil.genPicUrl(ProductPicturePathList.get(position)));
	}

	/**
	 * Fills every field from goodsInfo after a barcode lookup. Name is null when the barcode matched
	 * no product.
	 */
	private void setView() {
		ciName.getEditText().setText(goodsInfo.Name);
		ciName.getEditText().setSelection(ciName.getEditText().length());
		ciCode.getEditText().setText(goodsInfo.Code);
		ciRemark.getEditText().setText(goodsInfo.Remark);
		ciDefaultTrader.getEditText().setText(goodsInfo.TraderName);
		// Only the first barcode goes into the single barcode field. This matches saveRequest,
		// which writes that field back into element 0 for new products.
		if (goodsInfo.ProductBarcodeList != null && goodsInfo.ProductBarcodeList.size() > 0) {
			etBarcode.setText(goodsInfo.ProductBarcodeList.get(0).Barcode);
		}
		ciMnemonic.getEditText().setText(goodsInfo.Mnemonic);
		// The status text is found by matching the numeric status against state list 1. If nothing
		// matches, the field keeps its previous text.
		for (StateList.State item : DataSaver.getStateList(1).datas) {
			if (item.status == goodsInfo.Status)
				ciStatus.getEditText().setText(item.statusStr);
		}
		ciDefaultRepository.getEditText().setText(goodsInfo.DefaultWarehouseName);
		ciDefaultProductLocation.getEditText().setText(goodsInfo.DefaultLocationName);
		ciPrice0.getEditText().setText(String.valueOf(goodsInfo.Price0));
		ciPrice1.getEditText().setText(String.valueOf(goodsInfo.Price1));
		ciPrice2.getEditText().setText(String.valueOf(goodsInfo.Price2));
		ciPrice3.getEditText().setText(String.valueOf(goodsInfo.Price3));
		ciPrice4.getEditText().setText(String.valueOf(goodsInfo.Price4));
		ciPrice5.getEditText().setText(String.valueOf(goodsInfo.Price5));
		ciPrice6.getEditText().setText(String.valueOf(goodsInfo.Price6));
		ciPrice7.getEditText().setText(String.valueOf(goodsInfo.Price7));
		ciPrice8.getEditText().setText(String.valueOf(goodsInfo.Price8));
		ciPrice9.getEditText().setText(String.valueOf(goodsInfo.Price9));
		ciSpecification.getEditText().setText(goodsInfo.Specification);
		ciCanAssembly.getEditText().setText(goodsInfo.CanAssembly ? getString(R.string.select_true) : getString(R.string.select_false));
		// Rebuilds the unit rows from the newly adopted ProductUnitList.
		addUnitView();
	}

	private void initPermission() {
		//单据价格
		viewpurchasepricePermission = PreferencesUtil.getBoolean("viewpurchaseprice_permission");
	}

	private void init() {
		// Adding barcodes through the list editor is offered only for existing products. New
		// products use the single barcode field instead.
		if (id != 0) {
			tvAddBarcode.setOnClickListener(this); // 新增条码的入口
		}
		// Prepares a new unit for EditUnitActivity from the current unit list. It takes the
		// highest Id and Ordinal, notes whether a basic unit exists, and multiplies all factors.
		// Example: units with Factor 1 and 12 give transFactor 1 × 12 = 12, and transStr is each
		// formatted factor followed by '*'. Nothing happens while goodsInfo is still null.
		tvAdd.setOnClickListener(v -> {
			if (goodsInfo != null) {
				Intent intent = new Intent(mContext, EditUnitActivity.class);
				intent.putExtra("productId", goodsInfo.Id);
				int unitId = 0;
				int ordinal = 0;
				boolean hasBasic = false;
				String basicTransStr = "";
				double transFactor = 1;
				if (goodsInfo.ProductUnitList != null && goodsInfo.ProductUnitList.size() > 0) {
					for (ProductUnitEntity.ValueEntity item : goodsInfo.ProductUnitList) {
						if (item.Id > unitId) unitId = item.Id;
						if (item.IsBasic) hasBasic = true;
						if (item.Ordinal > ordinal) ordinal = item.Ordinal;
						basicTransStr += NumberUtil.formatDouble2String(item.Factor) + "*";
						transFactor *= item.Factor;
					}
				}
				// If no unit is marked basic yet, the new one is flagged as the basic unit, and
				// itemEditable is passed as the opposite of basicUnit.
				intent.putExtra("itemEditable", hasBasic);
				intent.putExtra("basicUnit", !hasBasic);
				intent.putExtra("transStr", basicTransStr);
				intent.putExtra("transFactor", transFactor);
				// Pre-increment, so the new Id and Ordinal are one above the current maximum. With
				// an empty list both become 1.
				intent.putExtra("unitId", ++unitId);
				intent.putExtra("ordinal", ++ordinal);
				startActivityForResult(intent, REQUEST_PRODUCT_UNIT);
			}
		});

		// The Name and Mnemonic watchers copy every change into goodsInfo, so doSave checks the
		// live text without reading the views.
		ciName.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (goodsInfo != null) {
					goodsInfo.Name = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		ciMnemonic.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (goodsInfo != null) {
					goodsInfo.Mnemonic = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The text is disabled so it can't be typed, and the row click opens a wheel instead. The
		// other picker fields below use the same pattern.
		ciStatus.getEditText().setEnabled(false);
		ciStatus.setOnItemClickListener(new View.OnClickListener() {
			// Last position reported by the wheel's selection listener. It starts at 0 and is kept
			// between openings of this dialog, and the OK handler commits whatever it holds.
			private int mPosition;

			@Override
			public void onClick(View v) {
				WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
				dialog.setWheelData(DataSaver.getStateList(1).statusStrs);
				dialog.setOnWheelItemSelectedListener((position, o) -> {
					mPosition = position;
				});
				dialog.setOkBtnClickListener(v1 -> {
					// The label and the status value are both taken from the same index of state
					// list 1, which relies on statusStrs and datas being in the same order.
					ciStatus.getEditText().setText(DataSaver.getStateList(1).statusStrs.get(mPosition));
					if (goodsInfo != null) {
						goodsInfo.Status = DataSaver.getStateList(1).datas.get(mPosition).status;
					}
				});
				dialog.setTitle(getString(R.string.wheel_dialog_select_product_status));
				dialog.show();
			}
		});

		ciCanAssembly.getEditText().setEnabled(false);
		ciCanAssembly.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (goodsInfo != null) {
					WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
					List<String> wheelData = new ArrayList<>();
					wheelData.add(getString(R.string.select_true));
					wheelData.add(getString(R.string.select_false));
					// Index 0 is the true label and index 1 the false label, and the wheel starts
					// on the current value.
					dialog.setIndex(goodsInfo.CanAssembly ? 0 : 1);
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
							ciCanAssembly.getEditText().setText(wheelData.get(mPosition));
							if (goodsInfo != null) {
								// The flag is derived by comparing the chosen label with the true
								// label.
								goodsInfo.CanAssembly = wheelData.get(mPosition).equals(getString(R.string.select_true));
							}
						}
					});
					dialog.setTitle(getString(R.string.can_assembly));
					dialog.show();
				}
			}
		});

		ciDefaultRepository.getEditText().setEnabled(false);
		ciDefaultRepository.setOnItemClickListener(new View.OnClickListener() {
			private int                mPosition;
			private RepositoryListEntity repositoryList;

			@Override
			public void onClick(View v) {
				// The repository list is read from DataSaver on every click. With no entries, no
				// dialog opens.
				repositoryList = DataSaver.getRepositoryList();
				if (repositoryList != null && repositoryList.Value != null && repositoryList.Value.size() > 0) {
					WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
					List<String> wheelData = new ArrayList<>();
					for (RepositoryListEntity.ValueEntity item : repositoryList.Value) {
						wheelData.add(item.Name);
						// The wheel starts on the warehouse whose Id equals the current default
						// warehouse.
						if (goodsInfo != null && item.Id == goodsInfo.DefaultWarehouseId) {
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
							// mPosition indexes repositoryList.Value, which has the same order as
							// wheelData.
							RepositoryListEntity.ValueEntity repository = repositoryList.Value.get(mPosition);
							ciDefaultRepository.getEditText().setText(repository.Name);
							if (goodsInfo != null) {
								goodsInfo.DefaultWarehouseId = repository.Id;
								goodsInfo.DefaultWarehouseName = repository.Name;
							}
						}
					});
					dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
					dialog.show();
				}
			}
		});

		ciType.getEditText().setEnabled(false);
		ciType.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (productTypeList != null && productTypeList.size() > 0) {
					WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
					if (goodsInfo != null) {
						// ProductType maps between type id and display name. The index of the
						// current type's name picks the starting row.
						dialog.setIndex(productTypeList.indexOf(ProductType.getTypeName(goodsInfo.TypeId)));
					}
					dialog.setWheelData(productTypeList);
					dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
						@Override
						public void onItemSelected(int position, Object o) {
							mPosition = position;
						}
					});
					dialog.setOkBtnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ciType.getEditText().setText(productTypeList.get(mPosition));
							if (goodsInfo != null) {
								goodsInfo.TypeId = ProductType.getTypeId(productTypeList.get(mPosition));
							}
						}
					});
					dialog.setTitle(getString(R.string.wheel_dialog_product_type));
					dialog.show();
				}
			}
		});


		ciCostCalcMethod.getEditText().setEnabled(false);
		ciCostCalcMethod.setOnItemClickListener(new View.OnClickListener() {
			private int mPosition;

			@Override
			public void onClick(View v) {
				if (costCalcMethodList != null && costCalcMethodList.size() > 0) {
					WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
					if (goodsInfo != null) {
						// Same mapping as the type wheel, through CostCalcMethod's id-to-name
						// lookup.
						dialog.setIndex(costCalcMethodList.indexOf(CostCalcMethod.getName(goodsInfo.CostCalcMethodId)));
					}
					dialog.setWheelData(costCalcMethodList);
					dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
						@Override
						public void onItemSelected(int position, Object o) {
							mPosition = position;
						}
					});
					dialog.setOkBtnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ciCostCalcMethod.getEditText().setText(costCalcMethodList.get(mPosition));
							if (goodsInfo != null) {
								goodsInfo.CostCalcMethodId = CostCalcMethod.getId(costCalcMethodList.get(mPosition));
							}
						}
					});
					dialog.setTitle(getString(R.string.wheel_dialog_costCalcMethod));
					dialog.show();
				}
			}
		});

//分类
		ciCategory.getEditText().setEnabled(false);
		// Category and brand both open ProductCategoryListActivity. The RequestCategory extra
		// chooses which list is shown, and the request code tells the two results apart.
		ciCategory.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodsDetailActivity.this, ProductCategoryListActivity.class);
				intent.putExtra("RequestCategory", true);
				startActivityForResult(intent, REQUEST_PRODUCT_CATEGORY);
			}
		});
//品牌
		ciBrand.getEditText().setEnabled(false);
		ciBrand.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodsDetailActivity.this, ProductCategoryListActivity.class);
				intent.putExtra("RequestCategory", false);
				startActivityForResult(intent, REQUEST_PRODUCT_BRAND);
			}
		});
//货架位置
		ciDefaultProductLocation.getEditText().setEnabled(false);
		// Locations belong to a warehouse, so the list is fetched for the current
		// DefaultWarehouseId on each click.
		ciDefaultProductLocation.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (goodsInfo != null) {
					getProductLocationListData(mainUrl, goodsInfo.DefaultWarehouseId);
				}
			}
		});

		// All ten price fields accept decimal digits only. saveRequest still parses them and stops
		// the save on empty text.
		ciPrice0.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ciPrice1.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ciPrice2.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ciPrice3.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ciPrice4.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ciPrice5.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ciPrice6.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ciPrice7.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ciPrice8.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		ciPrice9.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// Remark, Specification and Code use the shorter SimpleTextWatcher but copy changes into
		// goodsInfo in the same way.
		ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (goodsInfo != null) {
					goodsInfo.Remark = s.toString();
				}
			}
		});

		ciSpecification.getEditText().addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (goodsInfo != null) {
					goodsInfo.Specification = s.toString();
				}
			}
		});

		ciCode.getEditText().addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (goodsInfo != null) {
					goodsInfo.Code = s.toString();
				}
			}
		});

		ciDefaultTrader.getEditText().setEnabled(false);
		// Opens the customer chooser with type 6. The chosen TraderId and TraderName come back
		// under REQUEST_DEFAULT_TRADER.
		ciDefaultTrader.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodsDetailActivity.this, ChooseCustomerActivity.class);
				intent.putExtra("type", 6);
				startActivityForResult(intent, REQUEST_DEFAULT_TRADER);
			}
		});
	}

	private void getData(String url) {
		// Fetches an existing product by Id through /Fetch, or asks /Create for a blank record
		// when id is 0. The response becomes goodsInfo and drives the whole form.
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "Product");
		if (id != 0) {
			params.put("Body", "Id=" + id);
		} else {
			params.put("Body", "");
		}

		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(id == 0 ? url + "/Create" : url + "/Fetch", params,
				GoodsDetailEntity.class, new RequestListener<GoodsDetailEntity>() {
					@Override
					public void onSuccess(GoodsDetailEntity entity) {
						super.onSuccess(entity);
						if (!entity.HasError) {
							goodsInfo = entity.Value;
							// Existing product: every field is filled from the record and the
							// barcode list is built.
							if (id != 0) {
								ciDefaultRepository.getEditText().setText(goodsInfo.DefaultWarehouseName);
								ciDefaultProductLocation.getEditText().setText(goodsInfo.DefaultLocationName);
								ciName.getEditText().setText(goodsInfo.Name);
								ciName.getEditText().setSelection(goodsInfo.Name.length());
								ciCode.getEditText().setText(goodsInfo.Code);
								ciBrand.getEditText().setText(goodsInfo.BrandName);
								ciCategory.getEditText().setText(goodsInfo.CategoryName);
								ciType.getEditText().setText(ProductType.getTypeName(goodsInfo.TypeId));
								ciCostCalcMethod.getEditText().setText(CostCalcMethod.getName(goodsInfo.CostCalcMethodId));


								// The barcode list is shown only when both the barcode and unit
								// lists are present. Otherwise the adapter is created later in
								// onActivityResult.
								if (id != 0 && goodsInfo.ProductBarcodeList != null && goodsInfo.ProductUnitList != null) {
									recyclerBarcode.setLayoutManager(new LinearLayoutManager(GoodsDetailActivity.this));
									LogUtil.e("条码个数", String.valueOf(goodsInfo.ProductBarcodeList.size()));
									mBarcodeListAdapter = new BarcodeListAdapter(GoodsDetailActivity.this, goodsInfo.ProductBarcodeList,
											goodsInfo.ProductUnitList);
									recyclerBarcode.addItemDecoration(
											new CustomDecoration(GoodsDetailActivity.this,
												1,
												R.drawable.divider_love, 0));
									recyclerBarcode.setAdapter(mBarcodeListAdapter);
									//条码列表，点击查看或修改条码属性
									mBarcodeListAdapter.setOnItemClickListener(new BarcodeListAdapter.OnItemClickListener() {
										@Override
										public void OnItemClick(View view, int position) {
											// The editor gets the barcode, its position and both
											// lists. Its result comes back under
											// REQUEST_PRODUCT_BARCODE with the same position.
											Intent intent = new Intent(mContext, EditBarcodeActivity.class);
											intent.putExtra("productId", goodsInfo.Id);
											intent.putExtra("position", position);
											intent.putExtra("productBarcode", goodsInfo.ProductBarcodeList.get(position));
											intent.putParcelableArrayListExtra("productUnitList", (ArrayList<? extends Parcelable>) goodsInfo.ProductUnitList);
											intent.putParcelableArrayListExtra("productBarcodeList", (ArrayList<? extends Parcelable>) goodsInfo.ProductBarcodeList);
											startActivityForResult(intent, REQUEST_PRODUCT_BARCODE);
										}
									});
								}

								ciMnemonic.getEditText().setText(goodsInfo.Mnemonic);
								// entity.Value is the same object as goodsInfo here, so this
								// matches status the same way setView does.
								for (StateList.State item : DataSaver.getStateList(1).datas) {
									if (item.status == entity.Value.Status)
										ciStatus.getEditText().setText(item.statusStr);
								}
								ciPrice0.getEditText().setText(String.valueOf(goodsInfo.Price0));
								ciPrice1.getEditText().setText(String.valueOf(goodsInfo.Price1));
								ciPrice2.getEditText().setText(String.valueOf(goodsInfo.Price2));
								ciPrice3.getEditText().setText(String.valueOf(goodsInfo.Price3));
								ciPrice4.getEditText().setText(String.valueOf(goodsInfo.Price4));
								ciPrice5.getEditText().setText(String.valueOf(goodsInfo.Price5));
								ciPrice6.getEditText().setText(String.valueOf(goodsInfo.Price6));
								ciPrice7.getEditText().setText(String.valueOf(goodsInfo.Price7));
								ciPrice8.getEditText().setText(String.valueOf(goodsInfo.Price8));
								ciPrice9.getEditText().setText(String.valueOf(goodsInfo.Price9));
								ciRemark.getEditText().setText(goodsInfo.Remark);
								ciDefaultTrader.getEditText().setText(goodsInfo.TraderName);
								ciSpecification.getEditText().setText(goodsInfo.Specification);
								ciCanAssembly.getEditText().setText(goodsInfo.CanAssembly ? getString(R.string.select_true) : getString(R.string.select_false));
								addUnitView();
							} else {
								// New-product defaults: type id 1 and cost method id 4, with their
								// labels set below as literal strings rather than looked up. The
								// status is taken from the second entry of state list 1, so that
								// list needs at least two entries, and every price shows 0.
								goodsInfo.TypeId = 1;
								goodsInfo.CostCalcMethodId = 4;
								StateList.State repositoryState = DataSaver.getStateList(1).datas.get(1);
								ciStatus.getEditText().setText(repositoryState.statusStr);
								goodsInfo.Status = repositoryState.status;
								ciCode.getEditText().setText(goodsInfo.Code);
								ciPrice0.getEditText().setText("0");
								ciPrice1.getEditText().setText("0");
								ciPrice2.getEditText().setText("0");
								ciPrice3.getEditText().setText("0");
								ciPrice4.getEditText().setText("0");
								ciPrice5.getEditText().setText("0");
								ciPrice6.getEditText().setText("0");
								ciPrice7.getEditText().setText("0");
								ciPrice8.getEditText().setText("0");
								ciPrice9.getEditText().setText("0");
								ciCanAssembly.getEditText().setText(goodsInfo.CanAssembly ? getString(R.string.select_true) : getString(R.string.select_false));
								ciType.getEditText().setText("成品");
								ciCostCalcMethod.getEditText().setText("采购价");
								// IsSimple follows the sample flag passed in the intent.
								if (isSampleProduct) {
									goodsInfo.IsSimple = true;
								} else {
									goodsInfo.IsSimple = false;
								}
							}
						}
						// The picture list is created on the first response, even when HasError is
						// true.
						if (ProductPicturePathList == null) {
							ProductPicturePathList = new ArrayList<>();
						}
						// Existing product: pictures come from the server, and
						// fetchProductPictureList builds the adapter. New product: the list starts
						// with only the placeholder, and deleting a cell just removes that local
						// path.
						if (id != 0) {
							if (goodsInfo != null)
								fetchProductPictureList(url, goodsInfo.Id, true);
						} else {
							ProductPicturePathList.add("drawable://2131165400");
							mGoodsPictureAdapter = new GoodsPictureAdapter(mContext, ProductPicturePathList, true, true);
							gvProductPicture.setAdapter(mGoodsPictureAdapter);
							if (mGoodsPictureAdapter != null)
								mGoodsPictureAdapter.setOnItemGoodsDeleteClickListener((view, position) -> {
									ProductPicturePathList.remove(position);
									mGoodsPictureAdapter.notifyDataSetChanged();
								});
						}
					}

				});
	}

	private void addUnitView() {
		// Old rows are removed first, so repeated calls after each unit edit don't stack
		// duplicates.
		llUnitContainer.removeAllViews();
		if (goodsInfo.ProductUnitList != null && goodsInfo.ProductUnitList.size() > 0) {
			for (final ProductUnitEntity.ValueEntity item : goodsInfo.ProductUnitList) {
				CustomEditItem ci = new CustomEditItem(mContext);
				ci.setItemName(item.Name);
				// The basic unit always shows 1. The others show their BasicFactor, their size
				// counted in basic units.
				if (item.IsBasic) {
					ci.getEditText().setText("1");
				} else {
					ci.getEditText().setText(NumberUtil.formatDouble2String(item.BasicFactor));
				}
				// Tapping a row edits that unit. transFactor is the product of Factor over every
				// unit whose BasicFactor is smaller. Example: BasicFactor 1, 12 and 144 with
				// Factor 1, 12 and 12; tapping the 144 unit multiplies 1 × 12 = 12.
				ci.setOnItemClickListener(v -> {
					Intent intent = new Intent(mContext, EditUnitActivity.class);
					intent.putExtra("unitId", item.Id);
					intent.putExtra("productId", item.ProductId);
					intent.putExtra("productUnit", item);
					intent.putExtra("basicUnit", item.IsBasic);
					boolean maxUnit = true;
					String basicTransStr = "";
					double transFactor = 1;
					for (ProductUnitEntity.ValueEntity item2 : goodsInfo.ProductUnitList) {
						if (item2.BasicFactor < item.BasicFactor) {
							basicTransStr += NumberUtil.formatDouble2String(item2.Factor) + "*";
							transFactor *= item2.Factor;
						}
					}
					if (maxUnit) {
						intent.putExtra("transStr", basicTransStr);
						intent.putExtra("transFactor", transFactor);
					}
					startActivityForResult(intent, REQUEST_PRODUCT_UNIT);
				});
				llUnitContainer.addView(ci);
			}
		}
	}

	/**
	 * 检查所有数据
	 *
	 * @param url 获取数据所需要的url
	 */
	private void doSave(String url) {
		if (goodsInfo != null) {
			// Checks run in order and stop at the first failure: name, then code, then at least
			// one unit. A new product with text in the barcode field is checked for duplicate
			// barcodes first, and everything else saves directly.
			if (StringUtil.isEmpty(goodsInfo.Name)) {
				ToastUtil.showToastShort(getString(R.string.edit_contact_activity_save_name_toast));
			} else if (StringUtil.isEmpty(goodsInfo.Code)) {
				ToastUtil.showToastShort(getString(R.string.save_no_create));
			} else if (goodsInfo.ProductUnitList == null || goodsInfo.ProductUnitList.size() == 0) {
				ToastUtil.showToastShort(getString(R.string.need_at_least_one_unit));
			} else if (id == 0 && !StringUtil.isEmpty(etBarcode.getText().toString().trim())) {
				// fetchProductBarCodeList calls saveRequest itself once its check is done.
				fetchProductBarCodeList(url, etBarcode.getText().toString().trim());
			} else {
				saveRequest(url);
			}
		} else {
			// A null goodsInfo means the initial fetch has not succeeded, so there is nothing to
			// save.
			ToastUtil.showToastLong(getString(R.string.goods_detail_activity_toast));
		}
	}

	/**
	 * 保存货品信息
	 */
	private void saveRequest(String url) {
		//新建商品的时候并且新建条码的集合为空，则将单独输入框的内容保存
		if (id == 0) {
			// New product: with no barcode list yet, a one-element list is built from the field,
			// with Ordinal 0 and the Id from the Create response. Otherwise the field's trimmed
			// text overwrites the first barcode.
			if ((goodsInfo.ProductBarcodeList == null || goodsInfo.ProductBarcodeList.size() == 0) && !StringUtil.isEmpty(etBarcode.getText().toString())) {
				goodsInfo.ProductBarcodeList = new ArrayList<>();
				GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity barcode = new GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity();
				barcode.Barcode = etBarcode.getText().toString();
				barcode.Ordinal = 0;
				barcode.ProductId = goodsInfo.Id;
				goodsInfo.ProductBarcodeList.add(barcode);
			} else {
				//新增商品的情况下，不管有几个条码，只会有第一个条码录入页面
				if (goodsInfo.ProductBarcodeList != null && goodsInfo.ProductBarcodeList.size() > 0) {
					goodsInfo.ProductBarcodeList.get(0).Barcode = etBarcode.getText().toString().trim();
				}
			}
		}
		// Pictures are never sent with the product record. New-product pictures go through
		// pictureUpload after the save succeeds.
		goodsInfo.ProductPictureList = null;
		// The ten prices are parsed in order, and the first NumberFormatException stops the rest.
		// If Price3's field is empty, Price0 to Price2 take the new text while Price3 to Price9
		// keep their earlier values. The save is then stopped and the user is told it failed.
		try {
			goodsInfo.Price0 = Double.parseDouble(ciPrice0.getEditText().getText().toString().trim());
			goodsInfo.Price1 = Double.parseDouble(ciPrice1.getEditText().getText().toString().trim());
			goodsInfo.Price2 = Double.parseDouble(ciPrice2.getEditText().getText().toString().trim());
			goodsInfo.Price3 = Double.parseDouble(ciPrice3.getEditText().getText().toString().trim());
			goodsInfo.Price4 = Double.parseDouble(ciPrice4.getEditText().getText().toString().trim());
			goodsInfo.Price5 = Double.parseDouble(ciPrice5.getEditText().getText().toString().trim());
			goodsInfo.Price6 = Double.parseDouble(ciPrice6.getEditText().getText().toString().trim());
			goodsInfo.Price7 = Double.parseDouble(ciPrice7.getEditText().getText().toString().trim());
			goodsInfo.Price8 = Double.parseDouble(ciPrice8.getEditText().getText().toString().trim());
			goodsInfo.Price9 = Double.parseDouble(ciPrice9.getEditText().getText().toString().trim());
		} catch (NumberFormatException e) {
			LogUtil.e("GoodsDetailActivity doSave()", e.getMessage());
			ToastUtil.showToastShort(getString(R.string.save_failure));
			return;
		}
		LogUtils.e(JSON.toJSONString(goodsInfo));
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "Product");
		// The whole record is sent as gzipped JSON in Body.
		params.put("Body", ZipUtil.gzip(JSON.toJSONString(goodsInfo)));
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(url + "/SaveLoad", params, GoodsDetailEntity.class,
				new RequestListener<GoodsDetailEntity>() {

					@Override
					public void onSuccess(GoodsDetailEntity entity) {
						super.onSuccess(entity);
						if (!entity.HasError) {
							ToastUtil.showToastLong(getString(R.string.save_success));
							// After a new product is saved with at least one real picture (size
							// above 1 because of the placeholder), the placeholder is dropped and
							// each local file is uploaded. The activity finishes once the last
							// upload reports back. Otherwise it finishes at once.
							if (id == 0 && ProductPicturePathList.size() > 1) {
								// One ProductPicture object is used for every upload.
								// pictureUpload serializes it as soon as it is called, before the
								// next pass changes its fields.
								ProductPicture productPicture = new ProductPicture();
								ProductPicturePathList.remove(ProductPicturePathList.size() - 1);
								productPicture.ProductId = goodsInfo.Id;
								for (int i = 0; i < ProductPicturePathList.size(); i++) {
									productPicture.Id = 0;
									String tempName = new File(ProductPicturePathList.get(i)).getName();
									if (tempName == null) {
										productPicture.Name = goodsInfo.Name + "（" + i + "）";
									} else {
										productPicture.Name = tempName;
									}
									productPicture.Path = "";
									productPicture.Description = getString(R.string.upload_product_picture_description);
									// Ordinal is the list size plus the index. With three pictures
									// they get 3, 4 and 5.
									productPicture.Ordinal = (ProductPicturePathList.size() + i);
									try {
										// If encoding the file throws, the upload still goes out
										// with a null ProductPictureFile after a toast.
										productPicture.ProductPictureFile = ProductPictureUtil.bitmapToString(ProductPicturePathList.get(i));
									} catch (Exception e) {
										productPicture.ProductPictureFile = null;
										ToastUtil.showToastShort(getString(R.string.upload_product_picture_path_none));
									}
									// needRefresh false, so the last upload (current == size)
									// finishes the activity whatever its outcome.
									pictureUpload(mainUrl, GoodsDetailActivity.this, productPicture, ProductPicturePathList.size(),
											i + 1, false);
								}
							} else {
								setResult(RESULT_OK);
								finish();
							}
						} else {
							ToastUtil.showToastLong(getString(R.string.save_failure));
						}

					}

					@Override
					public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
						// Transport failures only show a toast. goodsInfo keeps the parsed prices
						// and the screen stays open for another try.
						super.onFailure(errorCode, errorMsg, throwable);
						LogUtil.e("saveRequest ", "onFailure");
						ToastUtil.showToastShort(getString(R.string.server_exption));
					}

				});
	}

	/**
	 * 删除货品数据
	 *
	 * @param url 获取数据所需要的url
	 */
	private void doDelete(String url) {
		// Asks for confirmation first. The dialog's text input is hidden because only OK or cancel
		// is needed.
		EditAlertDialog dialog = new EditAlertDialog(this);
		dialog.setTitle(this.getString(R.string.delete_dialog_title));
		dialog.setOkText(this.getString(R.string.ok));
		dialog.setContent(getString(R.string.delete_dialog_content));
		dialog.getEditText().setVisibility(View.GONE);
		dialog.setOkBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (goodsInfo != null) {
					RequestParams params = new RequestParams();
					params.put("DataTypeName", "Product");
					params.put("Body", "");
					// Param carries the Id and ModifiedTime as a bracketed list. Nothing is sent
					// if goodsInfo is still null.
					params.put("Param",
							"[" + goodsInfo.Id + ", " + goodsInfo.ModifiedTime + "]");
					params.put("Token", AppInfoUtil.getToken());
					Requester.post(url + "/Delete", params,
							GoodsDetailEntity.class, new RequestListener<GoodsDetailEntity>() {

								@Override
								public void onSuccess(GoodsDetailEntity entity) {
									super.onSuccess(entity);
									if (!entity.HasError) {
										ToastUtil.showToastLong(getString(R.string.delete_success));
										setResult(RESULT_OK);
									} else {
										ToastUtil.showToastLong(getString(R.string.delete_failure) + entity.Information);
									}
									// The activity finishes after any server reply, but returns
									// RESULT_OK only when the delete succeeded.
									finish();
								}
							});
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A scanner result fills the barcode field. For a new product it also looks the barcode up
		// to prefill the form.
		if (requestCode == REQUEST_BARCODE && resultCode == RESULT_OK) {
			if (data != null) {
				String barcode = data.getStringExtra("barcode");
				if (!StringUtil.isEmpty(barcode)) {
					etBarcode.setText(barcode);
					if (id == 0) {
						getProductInformation(mainUrl, barcode);
					}
				}
			} else {
				ToastUtil.showToastShort(getString(R.string.scan_barcode_no_result));
			}
		}
		// Every remaining branch needs data, so a screen that returns no Intent is ignored here.
		if (data != null) {
			if (requestCode == REQUEST_PRODUCT_UNIT && resultCode == RESULT_OK) {
				// An existing unit with the same Id is updated or removed, and an unknown Id is
				// added at the end. The loop also remembers the current default unit, unless it is
				// the edited one.
				ProductUnitEntity.ValueEntity modifiedUnit = data.getParcelableExtra("productUnit");
				boolean removeUnit = data.getBooleanExtra("removeUnit", false);
				if (goodsInfo != null) {
					if (goodsInfo.ProductUnitList == null) {
						goodsInfo.ProductUnitList = new ArrayList<>();
					}
					ProductUnitEntity.ValueEntity oldItem = null;
					ProductUnitEntity.ValueEntity defaultUnit = null;
					for (ProductUnitEntity.ValueEntity item : goodsInfo.ProductUnitList) {
						if (item.Id == modifiedUnit.Id) {
							oldItem = item;
						} else if (item.IsDefault) {
							defaultUnit = item;
						}
					}
					if (oldItem != null) {
						if (removeUnit) {
							if (goodsInfo.DeletingProductUnitList == null) {
								goodsInfo.DeletingProductUnitList = new ArrayList<>();
							}
							// When a unit that is not last is removed from a list of two or more,
							// the unit after it is adjusted. A removed basic unit makes element 1
							// the basic unit with factors 1 and Ordinal 1. Otherwise the next
							// unit's BasicFactor becomes its own Factor. Example: removing index 1
							// of three units sets index 2's BasicFactor to its Factor.
							if (goodsInfo.ProductUnitList.size() > 1 && goodsInfo.ProductUnitList.size() != goodsInfo.ProductUnitList.indexOf(oldItem) + 1) {
								if (oldItem.IsBasic) {
									ProductUnitEntity.ValueEntity tempUnit = goodsInfo.ProductUnitList.get(1);
									tempUnit.IsBasic = true;
									tempUnit.BasicFactor = 1f;
									tempUnit.Factor = 1f;
									tempUnit.Ordinal = 1;
								} else {
									ProductUnitEntity.ValueEntity tempUnit = goodsInfo.ProductUnitList.get(goodsInfo.ProductUnitList.indexOf(oldItem) + 1);
									tempUnit.BasicFactor = tempUnit.Factor;
								}
							}
							// The removed unit is recorded by Id and Name in
							// DeletingProductUnitList, which is sent with the record on the next
							// save.
							UnitJson mUnitJson = new UnitJson();
							mUnitJson.Id = oldItem.Id;
							mUnitJson.Name = oldItem.Name;
							goodsInfo.ProductUnitList.remove(oldItem);
							goodsInfo.DeletingProductUnitList.add(mUnitJson);
						} else {
							oldItem.BasicFactor = modifiedUnit.BasicFactor;
							oldItem.Factor = modifiedUnit.Factor;
							oldItem.Name = modifiedUnit.Name;
							oldItem.IsDefault = modifiedUnit.IsDefault;
						}
					} else {
						goodsInfo.ProductUnitList.add(modifiedUnit);
					}
					// Only one unit stays default. If the edited unit is now default, the previous
					// default is cleared.
					if (defaultUnit != null && modifiedUnit.IsDefault) {
						defaultUnit.IsDefault = false;
					}
					addUnitView();
				}
			}

			//货品条码的修改
			if (requestCode == REQUEST_PRODUCT_BARCODE && resultCode == RESULT_OK) {
				GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity modifiedBarCode = data.getParcelableExtra("productBarcode");
				boolean removeBarcode = data.getBooleanExtra("removeBarcode", false);
				boolean newBarcode = data.getBooleanExtra("newProduct", false);
				int position = data.getIntExtra("position", 0);
				if (goodsInfo != null) {
					if (goodsInfo.ProductBarcodeList == null) {
						goodsInfo.ProductBarcodeList = new ArrayList<>();
					}
					// new: append. remove: delete at position, then renumber Ordinal from 0 so the
					// barcodes stay consecutive. Otherwise: update Barcode and UnitId of the entry
					// at position.
					if (newBarcode) {
						goodsInfo.ProductBarcodeList.add(modifiedBarCode);
					} else if (removeBarcode) {
						goodsInfo.ProductBarcodeList.remove(position);
						if (goodsInfo.ProductBarcodeList != null && goodsInfo.ProductBarcodeList.size() > 0) {
							for (int i = 0; i < goodsInfo.ProductBarcodeList.size(); i++) {
								goodsInfo.ProductBarcodeList.get(i).Ordinal = i;
							}
						}
					} else {
						GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity oldItem = goodsInfo.ProductBarcodeList.get(position);
						oldItem.Barcode = modifiedBarCode.Barcode;//更换条码
						oldItem.UnitId = modifiedBarCode.UnitId;//货品条码类型改变
					}
					//判断条码适配器是否为空，如果为空的话，就新建
					if (mBarcodeListAdapter != null) {
						mBarcodeListAdapter.notifyDataSetChanged();
					} else {
						recyclerBarcode.setLayoutManager(new LinearLayoutManager(GoodsDetailActivity.this));
						LogUtil.e("条码个数", String.valueOf(goodsInfo.ProductBarcodeList.size()));
						mBarcodeListAdapter = new BarcodeListAdapter(GoodsDetailActivity.this, goodsInfo.ProductBarcodeList,
								goodsInfo.ProductUnitList);
						recyclerBarcode.addItemDecoration(new CustomDecoration(GoodsDetailActivity.this,
								1,
								R.drawable.divider_love, 0));
						recyclerBarcode.setAdapter(mBarcodeListAdapter);
						//条码列表，点击查看或修改条码属性
						mBarcodeListAdapter.setOnItemClickListener(new BarcodeListAdapter.OnItemClickListener() {
							@Override
							public void OnItemClick(View view, int position) {
								Intent intent = new Intent(mContext, EditBarcodeActivity.class);
								intent.putExtra("productId", goodsInfo.Id);
								intent.putExtra("position", position);
								intent.putExtra("productBarcode", goodsInfo.ProductBarcodeList.get(position));
								intent.putParcelableArrayListExtra("productUnitList", (ArrayList<? extends Parcelable>) goodsInfo.ProductUnitList);
								intent.putParcelableArrayListExtra("productBarcodeList", (ArrayList<? extends Parcelable>) goodsInfo.ProductBarcodeList);
								startActivityForResult(intent, REQUEST_PRODUCT_BARCODE);
							}
						});
					}
				}
			}
			// Picker results are recognised by result code 1004. Any other request returning 1004
			// only shows the nothing-selected toast.
			if (resultCode == 1004) {
				if (requestCode == REQUEST_IMAGE_SELECTOR) {
					ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
					if (images != null && images.size() > 0) {
						mImageItems = images;
						// Existing product: each picked image is uploaded at once with needRefresh
						// true, so each success reloads the list from the server. New product: the
						// paths stay local until save, with the placeholder moved back to the end.
						if (id != 0) {
							ProductPicture productPicture = new ProductPicture();
							// The placeholder is removed first so that list size + i counts only
							// real pictures. Example: two server pictures and three new images get
							// Ordinals 2, 3 and 4.
							ProductPicturePathList.remove(ProductPicturePathList.size() - 1);
							productPicture.ProductId = goodsInfo.Id;
							for (int i = 0; i < images.size(); i++) {
								productPicture.Id = 0;
								String tempName = images.get(i).name;
								if (tempName == null) {
									productPicture.Name = goodsInfo.Name + "（" + i + "）";
								} else {
									productPicture.Name = tempName;
								}
								productPicture.Path = "";
								productPicture.Description = getString(R.string.upload_product_picture_description);
								productPicture.Ordinal = (ProductPicturePathList.size() + i);
								try {
									productPicture.ProductPictureFile = ProductPictureUtil.bitmapToString(images.get(i).path);
								} catch (Exception e) {
									ToastUtil.showToastShort(getString(R.string.upload_product_picture_path_none));
								}
								pictureUpload(mainUrl, GoodsDetailActivity.this, productPicture, images.size(), i + 1, true);
							}
						} else {
							// Images without a path are skipped. The placeholder is appended again
							// so the add slot stays last.
							ProductPicturePathList.remove(ProductPicturePathList.size() - 1);
							for (ImageItem imageItem : images) {
								if (imageItem.path != null)
									ProductPicturePathList.add(imageItem.path);
							}
							ProductPicturePathList.add("drawable://2131165400");
							if (mGoodsPictureAdapter != null && ProductPicturePathList.size() >= 1) {
								mGoodsPictureAdapter.notifyDataSetChanged();
							}
						}
					} else {
						Toast.makeText(GoodsDetailActivity.this, R.string.select_nothing, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(GoodsDetailActivity.this, R.string.select_nothing, Toast.LENGTH_SHORT).show();
				}
			}

			// Category and brand results are applied only with a non-zero id and a non-empty name.
			// Otherwise the current values stay.
			if (requestCode == REQUEST_PRODUCT_CATEGORY && resultCode == RESULT_OK) {
				int categoryId = data.getIntExtra("CategoryId", 0);
				String categoryName = data.getStringExtra("CategoryName");
				if (goodsInfo != null && categoryId != 0 && !StringUtil.isEmpty(categoryName)) {
					goodsInfo.CategoryId = categoryId;
					goodsInfo.CategoryName = categoryName;
					ciCategory.getEditText().setText(categoryName);
				}
			}

			if (requestCode == REQUEST_PRODUCT_BRAND && resultCode == RESULT_OK) {
				int brandId = data.getIntExtra("BrandId", 0);
				String brandName = data.getStringExtra("BrandName");
				LogUtil.e("返回得到品牌 brandName", brandName);
				if (goodsInfo != null && brandId != 0 && !StringUtil.isEmpty(brandName)) {
					goodsInfo.BrandId = brandId;
					goodsInfo.BrandName = brandName;
					ciBrand.getEditText().setText(brandName);
				}
			}

			// A trader result without both a non-zero id and a name shows a failure toast and
			// changes nothing.
			if (requestCode == REQUEST_DEFAULT_TRADER && resultCode == RESULT_OK) {
				int traderId = data.getIntExtra("TraderId", 0);
				String traderName = data.getStringExtra("TraderName");
				if (traderId != 0 && !StringUtil.isEmpty(traderName)) {
					if (goodsInfo != null) {
						goodsInfo.TraderId = traderId;
						goodsInfo.TraderName = traderName;
						ciDefaultTrader.getEditText().setText(traderName);
					}
				} else {
					ToastUtil.showToastShort(getString(R.string.get_sup_failed));
				}
			}
		}

	}


	private void automaticGenerateBarcode(String url) {
		// Asks the ProductBarcodeRule service for a new barcode. The value comes back in Tag and
		// is placed in the barcode field with the cursor at the end.
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "ProductBarcodeRule");
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(url + "/Create", params, ProductBarcodeRuleEntity.class, new

				RequestListener<ProductBarcodeRuleEntity>() {
					@Override
					public void onSuccess(ProductBarcodeRuleEntity entity) {
						super.onSuccess(entity);
						if (!entity.HasError && entity.Tag != null) {
							etBarcode.setText(entity.Tag);
							etBarcode.setSelection(entity.Tag.length());
						} else {
							// Information may be null, in which case only the failure text is
							// shown.
							ToastUtil.showToastShort(getString(R.string.generation_failure) + (entity.Information == null ? "" : entity.Information.toString()));
						}
					}

					@Override
					public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
						super.onFailure(errorCode, errorMsg, throwable);
						ToastUtil.showToastShort(getString(R.string.generation_failure));
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						super.onError(errorCode, errorMsg);
						ToastUtil.showToastShort(getString(R.string.generation_failure_network));
					}

				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.llTitleBarcode: //扫码条码录入
				Intent intent = new Intent(mActivity, ScanQrcodeActivity.class);
				startActivityForResult(intent, REQUEST_BARCODE);
				// The scanner slides in from below. Its result arrives under REQUEST_BARCODE.
				overridePendingTransition(R.anim.slide_in_up, R.anim.fake_fade_out);
				break;
			case R.id.btnAutomaticAcquisition:
				automaticGenerateBarcode(mainUrl);
				break;
			case R.id.tvAddBarcode:
				Intent intent1 = new Intent(mContext, EditBarcodeActivity.class);
				// ordinal starts at -1 and is pre-incremented, so the new barcode gets the current
				// list size: 0 for an empty list, 3 after three barcodes.
				int ordinal = -1;
				if (goodsInfo.ProductBarcodeList != null && goodsInfo.ProductBarcodeList.size() > 0) {
					ordinal = goodsInfo.ProductBarcodeList.size() - 1;
				}
				intent1.putExtra("productId", goodsInfo.Id);
				intent1.putParcelableArrayListExtra("productUnitList", (ArrayList<? extends Parcelable>) goodsInfo.ProductUnitList);
				intent1.putParcelableArrayListExtra("productBarcodeList", (ArrayList<? extends Parcelable>) goodsInfo.ProductBarcodeList);
				intent1.putExtra("ordinal", ++ordinal);
				startActivityForResult(intent1, REQUEST_PRODUCT_BARCODE);
				break;
			case R.id.deleteItem:
				doDelete(mainUrl);
				break;
			default:
				break;
		}
	}

	/**
	 * 根据条码获取货品信息
	 *
	 * @param url  url
	 * @param code code
	 */
	private void getProductInformation(String url, String code) {
		// Calls /Create with the barcode as a one-element bracketed list in Param. A returned
		// record with a Name replaces goodsInfo and fills the form.
		RequestParams params = new RequestParams();
		params.put("Token", AppInfoUtil.getToken());
		params.put("DataTypeName", "Product");
		params.put("Param", "['" + code + "']");
		Requester.post(url + "/Create", params, GoodsDetailEntity.class, new RequestListener<GoodsDetailEntity>() {
			@Override
			public void onSuccess(GoodsDetailEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError && entity.Value != null) {
					// A record without Name means no product matched. Confirming the dialog still
					// adopts that record and fills the form, and cancelling keeps the current one.
					if (entity.Value.Name != null) {
						LogUtil.e("扫条码获取货品信息", "获取成功");
						LogUtil.e("扫条码获取货品信息", JSON.toJSONString(entity.Value));
						goodsInfo = entity.Value;
						setView(); // 设置信息
					} else {
						LogUtil.e("扫条码获取货品信息", "未获取到匹配数据");
						new AlertDialog.Builder(mActivity)
								.setTitle(getString(R.string.receive_dialog_title))
								.setMessage(R.string.automatic_acquisition_dialog_content)
								.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
									dialog.dismiss();
									goodsInfo = entity.Value;
									setView();
								}).setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
								.show()
								.setCancelable(false);
					}
				} else {
					ToastUtil.showToastShort(R.string.network_exception);
				}
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				super.onError(errorCode, errorMsg);
				ToastUtil.showToastLong(getString(R.string.network_request_failure));
			}

			@Override
			public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
				super.onFailure(errorCode, errorMsg, throwable);
				ToastUtil.showToastLong(getString(R.string.network_request_failure));
			}
		});
	}

	/**
	 * 上传货品图片
	 *
	 * @param url            url
	 * @param mActivity      mActivity
	 * @param productPicture productPicture
	 * @param size           size
	 * @param current        当前是第几张
	 */
	private void pictureUpload(String url, Activity mActivity, ProductPicture productPicture, int size, int current, boolean needRefresh) {
		// Posts one picture as gzipped JSON to /Save, showing a progress dialog from onStart until
		// onFinish. needRefresh true reloads the picture list after success. With false, the
		// callback for the last picture (current == size) finishes the activity with RESULT_OK,
		// whether it succeeded or not.
		LogUtil.e("上传货品图片 总数", size + "");
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "ProductImage");
		params.put("Body", ZipUtil.gzip(JSON.toJSONString(productPicture)));
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(url + "/Save", params, PictureUploadEntity.class, new RequestListener<PictureUploadEntity>() {
			private LoadingDialog d;

			@Override
			public void onStart() {
				super.onStart();
				// The dialog text puts size before current, for example 3/1 for the first of three
				// pictures.
				d = new LoadingDialog(mActivity, getString(R.string.upload_picture_num) + size + "/" + current + getString(R.string.right_parenthesis));
				d.show();
			}

			@Override
			public void onSuccess(PictureUploadEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					ToastUtil.showToastShort(getString(R.string.upload_picture_success));
					if (needRefresh) {
						fetchProductPictureList(mainUrl, goodsInfo.Id, false);
					} else {
						if (current == size) {
							setResult(RESULT_OK);
							finish();
						}
					}
					// Recorded so the back arrow reports a change to the caller.
					uploadFlag = true;
				} else {
					if (!needRefresh && current == size) {
						setResult(RESULT_OK);
						finish();
					}
					uploadFlag = false;
					ToastUtil.showToastShort(entity.Information == null ? getString(R.string.upload_picture_failure)
							: entity.Information.toString());
					LogUtil.e("pictureUpload()", String.valueOf(entity.Information));
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
				super.onFailure(errorCode, errorMsg, throwable);
				ToastUtil.showToastLong(getString(R.string.network_request_failure));
				if (!needRefresh && current == size) {
					setResult(RESULT_OK);
					finish();
				}
				uploadFlag = false;
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				super.onError(errorCode, errorMsg);
				ToastUtil.showToastLong(getString(R.string.network_available));
				uploadFlag = false;
				if (!needRefresh && current == size) {
					setResult(RESULT_OK);
					finish();
				}
			}

			@Override
			public void onFinish(boolean success) {
				super.onFinish(success);
				// The dialog is dismissed whatever the outcome, and any error while dismissing is
				// only printed.
				try {
					d.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 删除货品图片
	 *
	 * @param url       url
	 * @param mActivity mActivity
	 * @param productId productId
	 * @param id        图片 id
	 */
	private void pictureDelete(String url, Activity mActivity, int productId, int id) {
		// Deletes one picture by ProductId and Id. On success the list is reloaded from the server
		// and uploadFlag is set. Any failure clears deleteFlag.
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "ProductPicture");
		params.put("Body", "ProductId =" + productId + " and  Id = " + id);
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(url + "/Delete", params, PictureUploadEntity.class, new RequestListener<PictureUploadEntity>() {
			private LoadingDialog d;

			@Override
			public void onStart() {
				super.onStart();
				d = new LoadingDialog(mActivity, getString(R.string.delete_picture_now));
				d.show();
			}

			@Override
			public void onSuccess(PictureUploadEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					fetchProductPictureList(mainUrl, goodsInfo.Id, false);
					ToastUtil.showToastShort(getString(R.string.delete_picture_success));
					uploadFlag = true;
				} else {
					ToastUtil.showToastShort(entity.Information == null ? getString(R.string.delete_picture_failure)
							: (getString(R.string.delete_picture_failure) + ":" + entity.Information.toString()));
					deleteFlag = false;
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
				super.onFailure(errorCode, errorMsg, throwable);
				ToastUtil.showToastLong(getString(R.string.network_request_failure));
				deleteFlag = false;
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				super.onError(errorCode, errorMsg);
				ToastUtil.showToastLong(getString(R.string.network_request_failure));
				deleteFlag = false;

			}

			@Override
			public void onFinish(boolean success) {
				super.onFinish(success);
				try {
					d.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取货品图片列表
	 * @param url
	 * @param productId
	 */
	private void fetchProductPictureList(String url, int productId,boolean setAdapter) {
		// Reloads the server picture records into productPictures and rebuilds
		// ProductPicturePathList from their Path values plus the placeholder. setAdapter true
		// creates a new adapter on first load, and false just refreshes the existing one.
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "ProductImageList");
		params.put("Body", "");
		params.put("Param", "[" + productId + "]");
		params.put("PageInfo", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(url + "/FetchList", params, ProductPictureListEntity.class, new RequestListener<ProductPictureListEntity>() {

			@Override
			public void onSuccess(ProductPictureListEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					// The list is cleared in place, not replaced, because the adapter holds this
					// same list object.
					if (ProductPicturePathList.size() > 0) {
						ProductPicturePathList.clear();
					}
					productPictures = entity.Value;
					LogUtil.e("查询货品图片列表 个数", (productPictures == null ? 0 : productPictures.size()) + "");
					// A null Value leaves the list empty, without even the placeholder.
					if (productPictures != null) {
						for (ProductPictureListEntity.ValueEntity productPictureList : productPictures) {
							ProductPicturePathList.add(productPictureList.Path);
						}
						ProductPicturePathList.add("drawable://2131165400");
						if (mGoodsPictureAdapter != null && ProductPicturePathList.size() >= 1) {
							mGoodsPictureAdapter.notifyDataSetChanged();
						}
					}
					if (setAdapter) {
						mGoodsPictureAdapter = new GoodsPictureAdapter(mContext, ProductPicturePathList, true, false);
						gvProductPicture.setAdapter(mGoodsPictureAdapter);
						if (mGoodsPictureAdapter != null)
							mGoodsPictureAdapter.setOnItemGoodsDeleteClickListener((view, position) -> {
								pictureDelete(mainUrl, GoodsDetailActivity.this, goodsInfo.Id, productPictures.get(position).Id);
								if (deleteFlag) {
									ProductPicturePathList.remove(position);
									productPictures.remove(position);
									mGoodsPictureAdapter.notifyDataSetChanged();
								}
							});
					}
				} else {
					ToastUtil.showToastShort(entity.Information == null ? getString(R.string.get_product_picture_list_failure)
							: entity.Information.toString());
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
				super.onFailure(errorCode, errorMsg, throwable);
				ToastUtil.showToastLong(getString(R.string.network_request_failure));
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				super.onError(errorCode, errorMsg);
				ToastUtil.showToastLong(getString(R.string.network_request_failure));
			}
		});
	}
	private void fetchProductBarCodeList(String url, final String barcode) {
		// Counts products that already use the barcode, then saves. With any match a dialog lets
		// the user save anyway or cancel, and with none it saves directly.
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "ProductBarcodeList");
		params.put("PageInfo", "");
		// 单引号转义，防止条件被篡改
		params.put("Body", "Barcode ='" + (barcode == null ? null : barcode.replace("'", "''")) + "'");
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(url + "/FetchList", params, ProductBarcodeListEntity.class, new RequestListener<ProductBarcodeListEntity>() {
			@Override
			public void onSuccess(ProductBarcodeListEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError) {
					size = entity.Value.size();
					LogUtil.e("fetchProductBarCodeList", size + "");
				}
			}

			@Override
			public void onFinish(boolean success) {
				// The decision runs in onFinish, after success or failure alike. A failed request
				// leaves size at its earlier value.
				super.onFinish(success);
				if (size > 0) {
					new AlertDialog.Builder(mActivity)
							.setTitle(getString(R.string.receive_dialog_title))
							.setMessage(getString(R.string.barcode) + barcode + getString(R.string.barcode_repeat))
							.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
								dialog.dismiss();
								saveRequest(url);
							}).setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
							.show()
							.setCancelable(false);
				} else {
					saveRequest(url);
				}

			}
		});
	}
	/**
	 * 获取仓库货架列表
	 *
	 * @param url         url
	 * @param warehouseId 仓库id
	 */
	private void getProductLocationListData(String url, int warehouseId) {
		// Posts the warehouse Id as Body to /Fetch for that warehouse's record.
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "Warehouse");
		params.put("Body", "Id=" + warehouseId);
		params.put("Param", "");
		params.put("Token", AppInfoUtil.getToken());

		// Fetches the warehouse record and offers its ProductLocationList in a wheel, starting on
		// the current DefaultLocationId. OK writes the chosen location's Id and Name into
		// goodsInfo. An empty list or error shows a toast instead.
		Requester.post(url + "/Fetch", params, RepositoryDetailEntity.class, new RequestListener<RepositoryDetailEntity>() {

			LoadingDialog d;

			@Override
			public void onStart() {
				super.onStart();
				d = new LoadingDialog(mActivity, getString(R.string.loading_dialog_title_product_location));
				d.show();
			}

			@Override
			public void onSuccess(RepositoryDetailEntity entity) {
				super.onSuccess(entity);
				if (!entity.HasError && entity.Value != null) {
					repositoryEntity = entity;
					if (entity.Value.ProductLocationList != null && entity.Value.ProductLocationList.size() > 0) {
						WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
						List<String> wheelData = new ArrayList<>();
						for (ProductLocationEntity.ValueEntity item : entity.Value.ProductLocationList) {
							wheelData.add(item.Name);
							if (item.Id == goodsInfo.DefaultLocationId) {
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
								ciDefaultProductLocation.getEditText().setText(productLocation.Name);
								if (goodsInfo != null) {
									goodsInfo.DefaultLocationId = productLocation.Id;
									goodsInfo.DefaultLocationName = productLocation.Name;
								}
							}
						});
						dialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
						dialog.show();
					} else {
						ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
					}
				} else {
					ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
				}
			}


			@Override
			public void onFinish(boolean success) {
				super.onFinish(success);
				d.dismiss();
			}

			// Shared by the wheel's selection listener and the OK handler created in onSuccess. It
			// starts at 0.
			private int mPosition;

			@Override
			public void onError(int errorCode, String errorMsg) {
				super.onError(errorCode, errorMsg);
				d.dismiss();
				ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
			}

			@Override
			public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
				super.onFailure(errorCode, errorMsg, throwable);
				d.dismiss();
				ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean z;
		// Releasing Enter (action 1, ACTION_UP) runs doSave and consumes the event. Every other
		// key event, including the Enter press, is dispatched normally.
		if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER || 1 != event.getAction()) {
			z = super.dispatchKeyEvent(event);
		} else {
			doSave(mainUrl);
			z = true;
		}
		return z;
	}

	/**
	 * Loader the ImagePicker uses for thumbnails. Each path is loaded as a local file,
	 * center-cropped to the requested size, with Glide's memory and disk caches both bypassed.
	 * clearMemoryCache is empty because nothing is cached.
	 */
	private class GlideImageLoader implements ImageLoader {

		@Override
		public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
			Glide.with(activity)
					.load(new File(path))
					.centerCrop()
					.crossFade()
					.error(R.mipmap.default_image)
					.override(width, height)
					.skipMemoryCache(true) //禁用掉Glide的内存缓存功能
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(imageView);
		}

		@Override
		public void clearMemoryCache() {

		}
	}
}
