// Stand-in for ImagePicker (com.czechyuan.imagepicker), written for this project: only what the app calls.
package com.czechyuan.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * 由使用方提供的图片加载方式（如 Glide），选图界面用它显示缩略图。
 */
public interface ImageLoader {

    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
