// Stand-in for ImagePicker (com.czechyuan.imagepicker), written for this project: only what the app calls.
package com.czechyuan.imagepicker.bean;

import java.io.Serializable;

/**
 * 选中的一张图片：文件名和本地路径。
 */
public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    public String path;
}
