/*
 * A standalone Parcelable picture record with seven fields and no response envelope. It is the
 * element type of the picture lists in both the product list and the product detail responses.
 * writeToParcel and the Parcel constructor handle the fields in declaration order.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一张货品图片。上传时（Save ProductImage）填 ProductPictureFile（Base64 图片）、Path 为空，服务端
 * 保存文件后给出 Path；列表里的图片只用 Path（见 AppInfoUtil.genPicUrl）。Parcelable 是因为它在
 * GoodsListEntity.ValueEntity 的 ProductPictureList 里随货品经 Intent 传递。
 */
public class ProductPicture implements Parcelable {

    public int Id;
    public int ProductId;
    public String Name;
    public String Description;
    public int Ordinal;
    public String Path;
    /**
     * When filled, the whole Base64 string goes into the parcel, so a 300 KB image adds about 400
     * KB of text to an Intent.
     */
    public String ProductPictureFile;

    public ProductPicture() {
    }

    /**
     * Reads the fields in declaration order, the same order writeToParcel writes them.
     */
    protected ProductPicture(Parcel in) {
        Id = in.readInt();
        ProductId = in.readInt();
        Name = in.readString();
        Description = in.readString();
        Ordinal = in.readInt();
        Path = in.readString();
        ProductPictureFile = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeInt(ProductId);
        dest.writeString(Name);
        dest.writeString(Description);
        dest.writeInt(Ordinal);
        dest.writeString(Path);
        dest.writeString(ProductPictureFile);
    }

    /**
     * Lets createTypedArrayList in GoodsListEntity rebuild ProductPictureList.
     */
    public static final Parcelable.Creator<ProductPicture> CREATOR = new Parcelable.Creator<ProductPicture>() {
        @Override
        public ProductPicture createFromParcel(Parcel source) {
            return new ProductPicture(source);
        }

        @Override
        public ProductPicture[] newArray(int size) {
            return new ProductPicture[size];
        }
    };
}
