/*
 * An entry screen for product development with two items. Sample goods data opens
 * CommodityManagementActivity with "Is_Sample_Product" set to true. Edit image configures the
 * shared ImagePicker for single selection with no camera and no cropping, installs a Glide-based
 * loader, then opens ImageGridActivity with "IS_EDIT_IMAGE_ALONE" set to true. The picker must be
 * configured before startActivity so the grid finds these settings when it starts.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.czechyuan.imagepicker.ImagePicker;
import com.czechyuan.imagepicker.loader.ImageLoader;
import com.czechyuan.imagepicker.ui.ImageGridActivity;
import com.valnevik.yifa.R;
import com.valnevik.yifa.view.CustomItem;
import com.valnevik.yifa.view.TitleView;

import java.io.File;

public class ProductDevelopmentActivity extends BaseActivity implements View.OnClickListener {

    TitleView titleView;
    CustomItem ciSampleGoodsData, ciEditImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_development);
        initView();
    }

    private void initView() {
        titleView = (TitleView)findViewById(R.id.titleView);
        ciSampleGoodsData = (CustomItem)findViewById(R.id.ciSampleGoodsData);
        ciEditImage = (CustomItem)findViewById(R.id.ciEditImage);

        ciSampleGoodsData.setOnClickListener(this);
        ciEditImage.setOnClickListener(this);

        titleView.setLeftIconClickListener(view -> finish());
    }

    /**
     * 点击样品货品资料入口
     */
    private void onSampleGoodsDataClick() {
        Intent intent = new Intent(this, CommodityManagementActivity.class);
        intent.putExtra("Is_Sample_Product", true); // 让界面显示样品货品，不是普通货品
        startActivity(intent);
    }

    /**
     * 点击编辑图片
     */
    private void onEditImageClick() {

        // The picker below is configured after this intent is built but before it is started,
        // which is the point that matters.
        Intent intent = new Intent(this, ImageGridActivity.class);
        intent.putExtra("IS_EDIT_IMAGE_ALONE", true);

        // getInstance returns a shared picker, so these settings stay in place for later users of
        // ImagePicker until something changes them.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setShowCamera(false);
        //设置是单选还是多选
        imagePicker.setMultiMode(false);
        //设置是否裁剪
        imagePicker.setCrop(false);
        // A new loader is installed on every click, replacing whatever loader the shared picker
        // held before.
        imagePicker.setImageLoader(new GlideImageLoader());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ciEditImage:
                onEditImageClick();
                break;
            case R.id.ciSampleGoodsData:
                onSampleGoodsDataClick();
                break;
        }
    }

    /**
     * Shows a local image file in the picker grid, center-cropped and resized to the requested
     * width and height. It falls back to default_image on error and bypasses both Glide's memory
     * cache and its disk cache, so each display reads the file again.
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
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imageView);
        }

        @Override
        public void clearMemoryCache() {

        }
    }
}
