/*
 * Three independent picture helpers: one builds a product image address through AppInfoUtil, one
 * shows an image full screen in a dialog loaded by Glide, and one turns a local file into Base64
 * JPEG text for upload, sampling it down first.
 */
package com.valnevik.yifa.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.valnevik.yifa.R;

import java.io.ByteArrayOutputStream;

/**
 * 描述:货品图片：明细行的图片地址、点击查看大图、上传前把本地图片转成Base64文本
 */
public class ProductPictureUtil {

    /**
     * 上传图片的最长边（像素），更大的图片按2的幂缩小
     */
    private static final int MAX_UPLOAD_SIDE = 1280;

    /**
     * 单据明细行的货品主图地址：只有货品Id和编码时使用，
     * 即 AppInfoUtil.genPicUrl("<货品Id>_<编码>.jpg")，编码经URL编码。服务端按此路径给出该货品的第一张图片。
     */
    public static String getProductImageUrl(int productId, String productCode) {
        // A null code becomes empty, giving for example "12_.jpg"; encoding keeps spaces and
        // slashes from breaking the path, so id 12 with code "A B" gives "12_A%20B.jpg".
        return AppInfoUtil.genPicUrl(productId + "_" + Uri.encode(productCode == null ? "" : productCode) + ".jpg");
    }

    /**
     * 全屏黑底显示一张大图（网络地址或本地路径），点击关闭
     */
    public static void createLargeImageDialog(Context context, String url) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        // MATCH_PARENT on both sides makes the image fill the full-screen dialog.
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        // A tap anywhere on the image closes the dialog, which the listener captures as a final
        // reference.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Glide loads asynchronously, so the dialog shows at once with the placeholder until the
        // image arrives.
        Glide.with(context).load(url).placeholder(R.drawable.default_image).into(imageView);
        dialog.show();
    }

    /**
     * 读取本地图片，过大时缩小，压成JPEG后返回Base64（NO_WRAP）文本；读不出图片时抛出IllegalArgumentException
     */
    public static String bitmapToString(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass that reads width and height without allocating pixels; for a file that
        // cannot be decoded both stay -1, the loop below does not run, and the second decode
        // returns null.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: 4000x3000 gives 4000, then 2000, then 1000 at or under 1280, so sampleSize is 4
        // and the result is about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_UPLOAD_SIDE) {
            sampleSize *= 2;
        }
        // Fresh options so the real decode is not a bounds-only decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("cannot read picture: " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // Recycling right after compressing frees the pixel memory at once; the bitmap must not be
        // used afterwards.
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
