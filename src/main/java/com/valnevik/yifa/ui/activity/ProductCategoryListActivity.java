/*
 * Lets the user pick one product category or one product brand from a tree and returns the choice
 * to the calling activity. The boolean extra "RequestCategory" (default true) selects the mode,
 * which sets the title, the column heading and the list fetched. The list is posted to
 * "<url>/FetchList", where the URL is the experience or base address depending on
 * DataSaver.getCurrentAccount. Each flat server entry is copied into a Convert object with string
 * ids, TreeUtil nests these into parent/child lists, and the result fills the TreeRecyclerView.
 * The title's right text sends back the id and name of the first selected item with RESULT_OK and
 * closes the screen.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class ProductCategoryListActivity extends BaseActivity {

    TreeRecyclerView treeView;
    TitleView titleView;
    TextView tvTitleName;

    // 系统网络接口请求地址
    private String mainUrl;

    /**
     * Raw category entries from the last successful response; only read while building
     * mConvertProductCategoryList.
     */
    private List<ProductCategoryListEntity.ValueEntity> mProductCategoryList;

    /**
     * Replaced by treeView.getSelectedItems() each time the confirm text is tapped; the initial
     * empty list is never read.
     */
    private List<ProductCategoryConvert> selectedCategory = new ArrayList<>(); // 选中的所有的节点
    private List<ProductCategoryConvert> mTreeProductCategoryList; // 有父子关系的树型结构列表
    /**
     * Flat converted entries fed to TreeUtil. A successful response appends to it and nothing
     * clears it, so it holds one response's worth per onCreate.
     */
    private List<ProductCategoryConvert> mConvertProductCategoryList = new ArrayList<>();

    private List<ProductBrandListEntity.ValueEntity> mProductBrandList;

    private List<ProductBrandConvert> selectedBrand = new ArrayList<>(); // 选中的所有的节点
    private List<ProductBrandConvert> mTreeProductBrandList; // 有父子关系的树型结构列表
    /**
     * Brand counterpart of mConvertProductCategoryList, filled the same way by
     * getProductBrandList.
     */
    private List<ProductBrandConvert> mConvertProductBrandList = new ArrayList<>();

    // 是否请求货品类别的标识
    private boolean isRequestCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_category_list);
        // A true result selects Constants.CUrl.EXPERIENCE_URL, otherwise BASE_URL is used for
        // every request from this screen.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        // With no extra supplied the default true makes the screen show categories.
        isRequestCategory = getIntent().getBooleanExtra("RequestCategory", true);

        // initView must run before this branch, because the branch writes to titleView and
        // tvTitleName, which are null until bound.
        initView();
        if (isRequestCategory) {
            titleView.setTitle(getString(R.string.list_of_product_categories));
            getProductCategoryList(mainUrl);
            tvTitleName.setText(R.string.category_name);
        } else {
            getProductBrandList(mainUrl);
            titleView.setTitle(getString(R.string.product_brand_list));
            tvTitleName.setText(R.string.brand_name);
        }
    }

    private void initView() {
        treeView = findViewById(R.id.treeView);
        titleView = findViewById(R.id.titleView);
        tvTitleName = findViewById(R.id.tvTitleName);

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first selected item is returned, even if the tree reports several.
                if (isRequestCategory) {
                    selectedCategory = treeView.getSelectedItems();
                    if (selectedCategory != null && selectedCategory.size() > 0) {
                        // The conversion stored Id as a string, so it is parsed back to an int
                        // here; a non-numeric Id would throw NumberFormatException and the result
                        // would not be set.
                        final int id = Integer.parseInt(selectedCategory.get(0).Id);

                        // 通过 Intent 传递参数
                        Intent intent = new Intent();
                        intent.putExtra("CategoryId", id);
                        intent.putExtra("CategoryName", selectedCategory.get(0).Name);
                        setResult(RESULT_OK, intent);
                        // finish() does not end this method, so the log line below still runs
                        // after the result is set.
                        finish();

                        LogUtil.e("选中的类别", selectedCategory.get(0).Name);

                    } else {
                        ToastUtil.showToastShort(getString(R.string.remind_product_category));
                    }
                } else {
                    selectedBrand = treeView.getSelectedItems();
                    if (selectedBrand != null && selectedBrand.size() > 0) {
                        // Same string-to-int round trip as the category branch, returned under
                        // "BrandId".
                        final int id = Integer.parseInt(selectedBrand.get(0).Id);
                        // 通过 Intent 传递参数
                        Intent intent = new Intent();
                        intent.putExtra("BrandId", id);
                        intent.putExtra("BrandName", selectedBrand.get(0).Name);
                        setResult(RESULT_OK, intent);
                        finish();

                        LogUtil.e("选中的品牌", selectedBrand.get(0).Name);
                        LogUtil.e("选中的品牌 ID", id+"");
                    } else {
                        ToastUtil.showToastShort(getString(R.string.remind_product_category));
                    }
                }
            }
        });
    }

    /**
     * 获取货品类别列表
     */
    private void getProductCategoryList(String url) {
        // Only DataTypeName differs between the category and brand requests; Body, PageInfo and
        // Param are sent empty and the Token comes from AppInfoUtil.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductCategoryList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url+"/FetchList", params, ProductCategoryListEntity.class, new RequestListener<ProductCategoryListEntity>() {
            @Override
            public void onSuccess(ProductCategoryListEntity entity) {
                super.onSuccess(entity);
                // The list is built only when HasError is false and Value is non-null; otherwise
                // the server's Information text is appended to the failure toast.
                if (!entity.HasError && entity.Value != null) {
                    LogUtil.e("获取货品类别列表", "Success");
                    mProductCategoryList = entity.Value;

                    // Copies each entry into a ProductCategoryConvert, turning Id and ParentId
                    // into strings (for example Id 12 with ParentId 3 becomes "12" and "3"), so
                    // TreeUtil can link children to parents by these values.
                    for (ProductCategoryListEntity.ValueEntity category : mProductCategoryList) {
                        ProductCategoryConvert convert = new ProductCategoryConvert();
                        convert.Id = String.valueOf(category.Id);
                        convert.ParentId = String.valueOf(category.ParentId);
                        convert.Name = category.Name;
                        convert.Abbreviate = category.Abbreviate;
                        convert.GQIntermediaryRate = category.GQIntermediaryRate;
                        convert.Level = category.Level;
                        convert.Ordinal = category.Ordinal;
                        convert.Path = category.Path;
                        convert.ProductCount = category.ProductCount;
                        mConvertProductCategoryList.add(convert);
                    }

                    // A null tree leaves the view empty with no message to the user.
                    mTreeProductCategoryList = TreeUtil.getTreeProductCategoryList(mConvertProductCategoryList);
                    if (mTreeProductCategoryList != null) {
                        treeView.setData(mTreeProductCategoryList, 1);
                    }
                } else {
                    ToastUtil.showToastShort(getString(R.string.get_product_category_list_failed) + entity.Information);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("获取货品类别列表", "Failure");
                ToastUtil.showToastShort(getString(R.string.get_product_category_list_failed_network));
            }
        });
    }

    /**
     * 获取货品品牌列表
     */
    private void getProductBrandList(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductBrandList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url+"/FetchList", params, ProductBrandListEntity.class, new RequestListener<ProductBrandListEntity>() {
            @Override
            public void onSuccess(ProductBrandListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    LogUtil.e("获取货品品牌列表", "Success");
                    mProductBrandList = entity.Value;

                    // Brand entries copy the same fields as categories except Abbreviate and
                    // GQIntermediaryRate.
                    for (ProductBrandListEntity.ValueEntity brand : mProductBrandList) {
                        ProductBrandConvert convert = new ProductBrandConvert();
                        convert.Id = String.valueOf(brand.Id);
                        convert.ParentId = String.valueOf(brand.ParentId);
                        convert.Name = brand.Name;
                        convert.Level = brand.Level;
                        convert.Ordinal = brand.Ordinal;
                        convert.Path = brand.Path;
                        convert.ProductCount = brand.ProductCount;
                        mConvertProductBrandList.add(convert);
                    }

                    // Tree building and display follow the category path, using
                    // TreeUtil.getTreeProductBrandList instead.
                    mTreeProductBrandList = TreeUtil.getTreeProductBrandList(mConvertProductBrandList);
                    if (mTreeProductBrandList != null) {
                        treeView.setData(mTreeProductBrandList, 1);
                    }
                } else {
                    ToastUtil.showToastShort(getString(R.string.get_product_brand_list_failed) + entity.Information);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("获取货品品牌列表", "Failure");
                ToastUtil.showToastShort(getString(R.string.get_product_brand_list_failed_network));
            }
        });
    }
}
