/*
 * Goods-management menu: four CustomItem rows share this activity as their click listener, and
 * onClick dispatches on the view id to a helper that starts the matching screen. The category and
 * brand rows both open GoodsCategoryListActivity and differ only in the "RequestGoodsCategory"
 * extra. The data and sample rows open CommodityManagementActivity and ProductDevelopmentActivity.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valnevik.yifa.R;
import com.valnevik.yifa.view.CustomItem;
import com.valnevik.yifa.view.TitleView;

/**
 * 商品管理
 */

public class GoodsManagementActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    CustomItem ciGoodsData;
    CustomItem ciGoodsCategory;
    CustomItem ciGoodsBrand;
    CustomItem ciSampleManagement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_management);

        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        ciGoodsData = (CustomItem) findViewById(R.id.ciGoodsData);
        ciGoodsCategory = (CustomItem) findViewById(R.id.ciGoodsCategory);
        ciGoodsBrand = (CustomItem) findViewById(R.id.ciGoodsBrand);
        ciSampleManagement = (CustomItem) findViewById(R.id.ciSampleManagement);

        // One listener serves all four rows, so every row id needs a case in onClick or its taps
        // do nothing.
        ciGoodsData.setOnClickListener(this);
        ciGoodsCategory.setOnClickListener(this);
        ciGoodsBrand.setOnClickListener(this);
        ciSampleManagement.setOnClickListener(this);

        titleView.setLeftIconClickListener(v -> finish());
    }

    private void onGoodsDataClick() {
        Intent intent = new Intent(this, CommodityManagementActivity.class);
        startActivity(intent);
    }

    private void onCategoryClick() {
        Intent intent = new Intent(this, GoodsCategoryListActivity.class);
        // The key must match the one GoodsCategoryListActivity reads. True selects the category
        // tree, which is also that screen's default.
        intent.putExtra("RequestGoodsCategory", true);
        startActivity(intent);
    }

    private void onBrandClick() {
        Intent intent = new Intent(this, GoodsCategoryListActivity.class);
        // False switches the shared list screen to brands: its title, its fetch and its popup
        // actions.
        intent.putExtra("RequestGoodsCategory", false);
        startActivity(intent);
    }

    private void onSampleManagementClick() {
        Intent intent = new Intent(this, ProductDevelopmentActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the four rows falls to default and is ignored.
        switch (v.getId()) {
            case R.id.ciGoodsData:
                onGoodsDataClick();
                break;
            case R.id.ciGoodsCategory:
                onCategoryClick();
                break;
            case R.id.ciGoodsBrand:
                onBrandClick();
                break;
            case R.id.ciSampleManagement:
                onSampleManagementClick();
                break;
            default:
                break;
        }
    }
}
