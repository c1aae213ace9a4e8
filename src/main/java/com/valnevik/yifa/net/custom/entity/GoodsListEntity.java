/*
 * A response envelope for one page of products. Each element carries what a line-item screen
 * needs, including nested pictures, units, barcodes and price systems. Every element type is
 * Parcelable, so a whole product, nested lists included, fits in one parcel. ValueEntity writes
 * its scalar fields first, then the four lists through writeTypedList, and each nested type's
 * CREATOR rebuilds its elements on the way back. Booleans travel as one byte each, 1 for true and
 * 0 for false. The nested barcode type here holds only Barcode and UnitId and is a different class
 * from the one in GoodsDetailEntity.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

/**
 * 货品列表：FetchList ProductList 的应答（Requester 和 Retrofit GoodsListService 都用）。Value 是
 * 一页货品，分页到空列表为止。
 */
public class GoodsListEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    /**
     * 列表里的一个货品。选中后经 Intent（"goodsEntity"）交给开单、入库、调拨的明细界面，所以是
     * Parcelable：writeToParcel 和 Parcel 构造方法的字段顺序必须一致。
     * Status：1 新建、2 启用、4 停用、8 淘汰。
     */
    public static class ValueEntity implements Parcelable {

        public int Id;
        public String Code;
        public String Name;
        public String Mnemonic;
        public String PackSpec;
        public String Specification;
        public String CategoryName;
        public String BrandName;
        public int Status;
        public boolean IsSimple;   //样品
        public String Remark;
        /**
         * Price0 to Price10 are written and read as eleven consecutive doubles. Adding a price
         * level means editing both parcel methods at the same position.
         */
        public double Price0;
        public double Price1;
        public double Price2;
        public double Price3;
        public double Price4;
        public double Price5;
        public double Price6;
        public double Price7;
        public double Price8;
        public double Price9;
        public double Price10;
        /**
         * These limits are carried as-is from the response. Nothing in this class enforces them or
         * checks them against each other.
         */
        public double MinSalesPrice;
        public double MaxPurchasePrice;
        public double MinSalesQuantity;
        public double MaxSalesQuantity;
        public int DefaultWarehouseId;
        public int DefaultLocationId;
        public String DefaultLocationName;
        public int ProperyId1;         //属性一，0 表示没有
        public int ProperyId2;         //属性二，0 表示没有
        public String ProperyId1Name;
        public String ProperyId2Name;
        /**
         * The four lists are written after all scalars, in this declaration order. Any of them may
         * be null and reads back as null.
         */
        public List<ProductPicture> ProductPictureList;
        public List<ProductUnitEntity.ValueEntity> ProductUnitList;
        public List<ProductBarcodeListEntity> ProductBarcodeList;
        public List<PriceSystemListEntity> PriceSystemList;

        /**
         * Kept alongside the Parcel constructor so instances can be built without a Parcel.
         */
        public ValueEntity() {
        }

        /**
         * Mirrors writeToParcel field by field. Parcel stores values without names, so reading one
         * type where another was written misaligns every field after it.
         */
        protected ValueEntity(Parcel in) {
            Id = in.readInt();
            Code = in.readString();
            Name = in.readString();
            Mnemonic = in.readString();
            PackSpec = in.readString();
            Specification = in.readString();
            CategoryName = in.readString();
            BrandName = in.readString();
            Status = in.readInt();
            // Any nonzero byte reads as true, and writeToParcel only ever writes 1 or 0.
            IsSimple = in.readByte() != 0;
            Remark = in.readString();
            Price0 = in.readDouble();
            Price1 = in.readDouble();
            Price2 = in.readDouble();
            Price3 = in.readDouble();
            Price4 = in.readDouble();
            Price5 = in.readDouble();
            Price6 = in.readDouble();
            Price7 = in.readDouble();
            Price8 = in.readDouble();
            Price9 = in.readDouble();
            Price10 = in.readDouble();
            MinSalesPrice = in.readDouble();
            MaxPurchasePrice = in.readDouble();
            MinSalesQuantity = in.readDouble();
            MaxSalesQuantity = in.readDouble();
            DefaultWarehouseId = in.readInt();
            DefaultLocationId = in.readInt();
            DefaultLocationName = in.readString();
            ProperyId1 = in.readInt();
            ProperyId2 = in.readInt();
            ProperyId1Name = in.readString();
            ProperyId2Name = in.readString();
            // Each list is rebuilt by its element type's CREATOR. The order must match the four
            // writeTypedList calls.
            ProductPictureList = in.createTypedArrayList(ProductPicture.CREATOR);
            ProductUnitList = in.createTypedArrayList(ProductUnitEntity.ValueEntity.CREATOR);
            ProductBarcodeList = in.createTypedArrayList(ProductBarcodeListEntity.CREATOR);
            PriceSystemList = in.createTypedArrayList(PriceSystemListEntity.CREATOR);
        }

        @Override
        public int describeContents() {
            // The parcel holds no file descriptors.
            return 0;
        }

        /**
         * This order is the parcel layout: scalars from Id to ProperyId2Name, then the four typed
         * lists. Change it only together with the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(Id);
            dest.writeString(Code);
            dest.writeString(Name);
            dest.writeString(Mnemonic);
            dest.writeString(PackSpec);
            dest.writeString(Specification);
            dest.writeString(CategoryName);
            dest.writeString(BrandName);
            dest.writeInt(Status);
            // true is written as 1, false as 0.
            dest.writeByte((byte) (IsSimple ? 1 : 0));
            dest.writeString(Remark);
            dest.writeDouble(Price0);
            dest.writeDouble(Price1);
            dest.writeDouble(Price2);
            dest.writeDouble(Price3);
            dest.writeDouble(Price4);
            dest.writeDouble(Price5);
            dest.writeDouble(Price6);
            dest.writeDouble(Price7);
            dest.writeDouble(Price8);
            dest.writeDouble(Price9);
            dest.writeDouble(Price10);
            dest.writeDouble(MinSalesPrice);
            dest.writeDouble(MaxPurchasePrice);
            dest.writeDouble(MinSalesQuantity);
            dest.writeDouble(MaxSalesQuantity);
            dest.writeInt(DefaultWarehouseId);
            dest.writeInt(DefaultLocationId);
            dest.writeString(DefaultLocationName);
            dest.writeInt(ProperyId1);
            dest.writeInt(ProperyId2);
            dest.writeString(ProperyId1Name);
            dest.writeString(ProperyId2Name);
            // null 列表读回来仍是 null
            dest.writeTypedList(ProductPictureList);
            dest.writeTypedList(ProductUnitList);
            dest.writeTypedList(ProductBarcodeList);
            dest.writeTypedList(PriceSystemList);
        }

        /**
         * Looked up by name when a product is read from an Intent extra.
         */
        public static final Parcelable.Creator<ValueEntity> CREATOR = new Parcelable.Creator<ValueEntity>() {
            @Override
            public ValueEntity createFromParcel(Parcel source) {
                return new ValueEntity(source);
            }

            @Override
            public ValueEntity[] newArray(int size) {
                return new ValueEntity[size];
            }
        };

        /**
         * 货品的一个条码。UnitId 为 0 表示条码不指定单位（用默认单位）。
         */
        public static class ProductBarcodeListEntity implements Parcelable {

            /**
             * Only these two fields are parcelled, so this barcode cannot stand in for
             * GoodsDetailEntity's four-field barcode.
             */
            public String Barcode;
            public int UnitId;

            public ProductBarcodeListEntity() {
            }

            /**
             * Reads String then int, the order writeToParcel uses.
             */
            protected ProductBarcodeListEntity(Parcel in) {
                Barcode = in.readString();
                UnitId = in.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(Barcode);
                dest.writeInt(UnitId);
            }

            /**
             * Used by createTypedArrayList in the outer Parcel constructor to rebuild
             * ProductBarcodeList.
             */
            public static final Parcelable.Creator<ProductBarcodeListEntity> CREATOR = new Parcelable.Creator<ProductBarcodeListEntity>() {
                @Override
                public ProductBarcodeListEntity createFromParcel(Parcel source) {
                    return new ProductBarcodeListEntity(source);
                }

                @Override
                public ProductBarcodeListEntity[] newArray(int size) {
                    return new ProductBarcodeListEntity[size];
                }
            };
        }

        /**
         * 货品的一个价格体系。IsProtectivePrice 为 true 的那个是保护价，列表界面记下它的 Id
         * （notify_protective_price_id）供开单时校验。
         */
        public static class PriceSystemListEntity implements Parcelable {

            public int Id;
            public boolean IsProtectivePrice;

            public PriceSystemListEntity() {
            }

            protected PriceSystemListEntity(Parcel in) {
                Id = in.readInt();
                // Nonzero byte reads as true.
                IsProtectivePrice = in.readByte() != 0;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(Id);
                // Written as 1 or 0 so it reads back through the != 0 test.
                dest.writeByte((byte) (IsProtectivePrice ? 1 : 0));
            }

            /**
             * Used by createTypedArrayList to rebuild PriceSystemList.
             */
            public static final Parcelable.Creator<PriceSystemListEntity> CREATOR = new Parcelable.Creator<PriceSystemListEntity>() {
                @Override
                public PriceSystemListEntity createFromParcel(Parcel source) {
                    return new PriceSystemListEntity(source);
                }

                @Override
                public PriceSystemListEntity[] newArray(int size) {
                    return new PriceSystemListEntity[size];
                }
            };
        }
    }
}
