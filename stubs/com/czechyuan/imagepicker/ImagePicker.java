// Stand-in for ImagePicker (com.czechyuan.imagepicker), written for this project: only what the app calls.
package com.czechyuan.imagepicker;

import com.czechyuan.imagepicker.loader.ImageLoader;

/**
 * 选图设置（单例）：在启动 ImageGridActivity 前设置，选图界面按这些设置工作。
 * 选好后以 RESULT_CODE_ITEMS 返回，图片列表放在 EXTRA_RESULT_ITEMS 里。
 */
public class ImagePicker {

    public static final int RESULT_CODE_ITEMS = 1004;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";

    private static ImagePicker instance;

    private ImageLoader imageLoader;
    private int selectLimit = 9;
    private boolean multiMode = true;

    private ImagePicker() {
    }

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /** 本替身的选图界面只列出已有图片，不提供拍照，此设置不起作用。 */
    public void setShowCamera(boolean showCamera) {
    }

    /** 本替身不裁剪，此设置不起作用。 */
    public void setCrop(boolean crop) {
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    /** false 为单选。 */
    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public boolean isMultiMode() {
        return multiMode;
    }
}
