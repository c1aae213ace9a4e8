/*
 * Shows either the goods-category tree or the goods-brand tree, and lets the user edit an entry or
 * add one under the first selected node. The boolean extra "RequestGoodsCategory" picks the mode
 * and defaults to true. onCreate picks the server base URL, and the matching fetch method posts a
 * FetchList request. Each returned item becomes a convert object with string Id and ParentId,
 * TreeUtil builds a tree from them, and the tree goes to the TreeRecyclerView. The title's right
 * icon opens a drop-down popup that starts EditCategoryActivity or AddCategoryActivity for a
 * result. A RESULT_OK from either clears the accumulated list and the tree, then fetches again.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chen.treeview.TreeRecyclerView;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.ProductBrandConvert;
import com.valnevik.yifa.net.custom.entity.ProductBrandListEntity;
import com.valnevik.yifa.net.custom.entity.ProductCategoryConvert;
import com.valnevik.yifa.net.custom.entity.ProductCategoryListEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.TreeUtil;
import com.valnevik.yifa.view.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品类别
 */

public class GoodsCategoryListActivity extends BaseActivity {
    TreeRecyclerView treeView;
    TitleView titleView;
    TextView tvTitleName;

    private String mainUrl;
    /**
     * Set only in onCreate from the launching intent: true means categories, false means brands.
     * The title texts, the right-icon handler, the popup contents and the refresh in
     * onActivityResult all branch on it.
     */
    private boolean isRequestGoodsCategory;//是否请求商品类别

    private List<ProductBrandListEntity.ValueEntity> mProductBrandList;
    private List<ProductCategoryListEntity.ValueEntity> mProductCategoryList;
    /**
     * Tree built by TreeUtil from mConvertProductCategoryList; it is shown only when TreeUtil
     * returns non-null.
     */
    private List<ProductCategoryConvert> mTreeProductCategoryList;
    private List<ProductBrandConvert> mTreeProductBrandList;
    /**
     * Replaced by the tree's selection on every right-icon tap; the initial empty list is never
     * read before that.
     */
    private List<ProductCategoryConvert> selectedCategory = new ArrayList<>();//选中的类别
    /**
     * Grows by one entry per server item on each successful fetch and is emptied only in
     * onActivityResult. Without that clear, a refetch would hand TreeUtil every item twice.
     */
    private List<ProductCategoryConvert> mConvertProductCategoryList = new ArrayList<>();
    private List<ProductBrandConvert> selectedBrand = new ArrayList<>();//选中的品牌
    /**
     * Brand counterpart of mConvertProductCategoryList; it follows the same append-then-clear
     * rule.
     */
    private List<ProductBrandConvert> mConvertProductBrandList = new ArrayList<>();

    /**
     * Both request codes go to startActivityForResult from the popup, and onActivityResult handles
     * them the same way.
     */
    private static final int REQUEST_EDIT_CATEGORY = 12;
    private static final int REQUEST_ADD_CATEGORY = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goods_category_list);
        // The account flag chooses the experience URL over the base URL. mainUrl keeps the choice
        // so later refreshes hit the same server.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        // A missing extra gives true, so the screen opens in category mode unless the caller
        // passes false.
        isRequestGoodsCategory = getIntent().getBooleanExtra("RequestGoodsCategory", true);
        // Runs before the fetch and title setup below because both use treeView, titleView and
        // tvTitleName.
        initView();

        if (isRequestGoodsCategory) {
            getProductCategoryList(mainUrl);
            titleView.setTitle(R.string.goods_category);
            tvTitleName.setText(R.string.category_name);
        } else {
            getProductBrandList(mainUrl);
            titleView.setTitle(R.string.goods_brand);
            tvTitleName.setText(R.string.brand_name);
        }
    }

    private void initView() {
        treeView = (TreeRecyclerView) findViewById(R.id.treeView);
        titleView = (TitleView) findViewById(R.id.titleView);
        tvTitleName = (TextView) findViewById(R.id.tvTitleName);

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the first selected item is used when several are selected. A null or empty
        // selection shows a toast instead of the popup.
        titleView.setRightIconClickListener(view -> {
            //类别
            if (isRequestGoodsCategory) {
                //获取选中列表
                selectedCategory = treeView.getSelectedItems();
                if (selectedCategory != null && selectedCategory.size() > 0) {
                    // Id was stored as String.valueOf of the server's int id, so parsing restores
                    // it, for example "27" becomes 27.
                    int categoryId = Integer.parseInt(selectedCategory.get(0).Id);
                    String categoryName = selectedCategory.get(0).Name;
                    int categoryLevel = selectedCategory.get(0).Level;

                    // Inside the lambda, this still refers to the activity, so the popup's
                    // startActivityForResult calls report back to this activity's
                    // onActivityResult.
                    showPopupWindow(this, true, categoryId, categoryName, categoryLevel);
                    LogUtil.e("选中的类别", selectedCategory.get(0).Name);

                } else {
                    ToastUtil.showToastShort(R.string.remind_product_category);
                }
                //品牌
            } else {
                selectedBrand = treeView.getSelectedItems();
                if (selectedBrand != null && selectedBrand.size() > 0) {
                    int brandId = Integer.parseInt(selectedBrand.get(0).Id);
                    String brandName = selectedBrand.get(0).Name;
                    int brandLevel = selectedBrand.get(0).Level;

                    showPopupWindow(this, false, brandId, brandName, brandLevel);
                    LogUtil.e("选中的品牌", selectedBrand.get(0).Name);
                } else {
                    ToastUtil.showToastShort(R.string.remind_product_category);
                }
            }
        });
    }

    /**
     * 弹出窗口
     */
    public void showPopupWindow(Activity activity, final Boolean infoType, final int id,
                                final String name, final int level) {
        // The popup wraps its content and inflates a two-entry layout. With infoType true it
        // offers category actions; with false it relabels both entries and sends brand keys. Every
        // click starts the target activity for a result and then dismisses the popup.
        final PopupWindow popupWindow = new PopupWindow();
        //设置弹窗的宽高
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //获取弹出的布局
        View view = LayoutInflater.from(activity).inflate(R.layout.popupwindow_edit_category, null);
        TextView tvEditCategory = (TextView) view.findViewById(R.id.tvEditCategory);
        TextView tvAddCategory = (TextView) view.findViewById(R.id.tvAddCategory);

        popupWindow.setContentView(view);
        // Focusable plus outside-touchable with a background drawable lets a tap outside the popup
        // close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.color.content_bg));
        // Anchored below the title bar's content image view, which is the right icon the user just
        // tapped.
        popupWindow.showAsDropDown(titleView.getImageViewContent());

        if (infoType) {
            //编辑商品类别
            tvEditCategory.setOnClickListener(v -> {
                Intent intent = new Intent(activity, EditCategoryActivity.class);
                // Both branches use the same mode key "editGoodsCategory", but the id and name
                // keys differ: categoryId/categoryName here, brandId/brandName below.
                intent.putExtra("editGoodsCategory", true);
                intent.putExtra("categoryId", id);
                intent.putExtra("categoryName", name);
                activity.startActivityForResult(intent, REQUEST_EDIT_CATEGORY);
                popupWindow.dismiss();
            });
            //新建商品类别
            tvAddCategory.setOnClickListener(v -> {
                Intent intent = new Intent(activity, AddCategoryActivity.class);
                intent.putExtra("addGoodsCategory", true);
                intent.putExtra("categoryId", id);
                // The selected node's Level travels with its id, under categoryLevel here and
                // brandLevel in the brand branch.
                intent.putExtra("categoryLevel", level);
                activity.startActivityForResult(intent, REQUEST_ADD_CATEGORY);
                popupWindow.dismiss();
            });
        } else {

            tvEditCategory.setText(R.string.edit_brand);
            tvAddCategory.setText(R.string.new_brand);

            //编辑商品品牌
            tvEditCategory.setOnClickListener(v -> {
                Intent intent = new Intent(activity, EditCategoryActivity.class);
                intent.putExtra("editGoodsCategory", false);
                intent.putExtra("brandId", id);
                intent.putExtra("brandName", name);
                activity.startActivityForResult(intent, REQUEST_EDIT_CATEGORY);
                popupWindow.dismiss();
            });
            //新建商品品牌
            tvAddCategory.setOnClickListener(v -> {
                Intent intent = new Intent(activity, AddCategoryActivity.class);
                intent.putExtra("addGoodsCategory", false);
                intent.putExtra("brandId", id);
                intent.putExtra("brandLevel", level);
                activity.startActivityForResult(intent, REQUEST_ADD_CATEGORY);
                popupWindow.dismiss();
            });
        }

    }

    //获取商品类别列表
    private void getProductCategoryList(String url) {
        // The server picks the list by DataTypeName; Body, PageInfo and Param go empty, so the
        // request sends no page or filter, and the Token comes from AppInfoUtil.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductCategoryList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, ProductCategoryListEntity.class,
                new RequestListener<ProductCategoryListEntity>() {
                    @Override
                    public void onSuccess(ProductCategoryListEntity entity) {
                        super.onSuccess(entity);
                        // Data is used only when HasError is false and Value is non-null.
                        // Otherwise the toast appends the server's Information text to the failure
                        // message.
                        if (!entity.HasError && entity.Value != null) {
                            LogUtil.e("获取货品类别列表", "Success");
                            mProductCategoryList = entity.Value;
                            // Copies each item into a convert object, turning int ids into
                            // strings, for example Id 5 and ParentId 0 become "5" and "0". Results
                            // are appended to mConvertProductCategoryList, which this method does
                            // not clear.
                            for (ProductCategoryListEntity.ValueEntity item : mProductCategoryList) {
                                ProductCategoryConvert categoryConvert = new ProductCategoryConvert();
                                categoryConvert.Id = String.valueOf(item.Id);
                                categoryConvert.ParentId = String.valueOf(item.ParentId);
                                categoryConvert.Name = item.Name;
                                categoryConvert.Abbreviate = item.Abbreviate;
                                categoryConvert.GQIntermediaryRate = item.GQIntermediaryRate;
                                categoryConvert.Level = item.Level;
                                categoryConvert.Ordinal = item.Ordinal;
                                categoryConvert.Path = item.Path;
                                categoryConvert.ProductCount = item.ProductCount;
                                mConvertProductCategoryList.add(categoryConvert);
                            }

                            mTreeProductCategoryList = TreeUtil.getTreeProductCategoryList(mConvertProductCategoryList);
                            if (mTreeProductCategoryList != null) {
                                // The tree is replaced only when TreeUtil returns non-null; a null
                                // result leaves whatever the view already shows.
                                treeView.setData(mTreeProductCategoryList, 1);
                            }
                        } else {
                            ToastUtil.showToastShort(getString(R.string.get_product_category_list_failed)
                                    + entity.Information);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        // On a network-level failure the method only logs and toasts; the tree and
                        // the lists keep their previous contents.
                        LogUtil.e("获取货品类别列表", "Failure");
                        ToastUtil.showToastShort(R.string.get_product_category_list_failed_network);
                    }
                });
    }

    //获取商品品牌列表
    private void getProductBrandList(String url) {
        // Same request shape as the category fetch, with only the DataTypeName changed to the
        // brand list.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductBrandList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, ProductBrandListEntity.class,
                new RequestListener<ProductBrandListEntity>() {
                    @Override
                    public void onSuccess(ProductBrandListEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError && entity.Value != null) {
                            LogUtil.e("获取货品品牌列表", "Success");
                            mProductBrandList = entity.Value;
                            // Brand items carry no Abbreviate or GQIntermediaryRate, so only id,
                            // parent, name, level, ordinal, path and product count are copied.
                            for (ProductBrandListEntity.ValueEntity item : mProductBrandList) {
                                ProductBrandConvert brandConvert = new ProductBrandConvert();
                                brandConvert.Id = String.valueOf(item.Id);
                                brandConvert.ParentId = String.valueOf(item.ParentId);
                                brandConvert.Name = item.Name;
                                brandConvert.Level = item.Level;
                                brandConvert.Ordinal = item.Ordinal;
                                brandConvert.Path = item.Path;
                                brandConvert.ProductCount = item.ProductCount;
                                mConvertProductBrandList.add(brandConvert);
                            }

                            mTreeProductBrandList = TreeUtil.getTreeProductBrandList(mConvertProductBrandList);
                            if (mTreeProductBrandList != null) {
                                treeView.setData(mTreeProductBrandList, 1);
                            }
                        } else {
                            ToastUtil.showToastShort(getString(R.string.get_product_brand_list_failed)
                                    + entity.Information);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        LogUtil.e("获取货品品牌列表", "Failure");
                        ToastUtil.showToastShort(R.string.get_product_brand_list_failed_network);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the edit or add screen triggers a reload; a cancel or any other
        // request code leaves the tree unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_EDIT_CATEGORY || requestCode == REQUEST_ADD_CATEGORY) {
                if (isRequestGoodsCategory) {
                    // The convert list is cleared before refetching so the fetch loop starts from
                    // an empty list. setData(null, 1) blanks the tree while the new request is in
                    // flight.
                    mConvertProductCategoryList.clear();
                    treeView.setData(null, 1);
                    getProductCategoryList(mainUrl);
                } else {
                    mConvertProductBrandList.clear();
                    treeView.setData(null, 1);
                    getProductBrandList(mainUrl);
                }
            }
        }
    }
}
