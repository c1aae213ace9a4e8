/*
 * A response envelope for one product's full details. The product type itself is not Parcelable,
 * so only its nested barcode type can travel in an Intent. That barcode type writes and reads its
 * four fields in one matching order.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;
import com.valnevik.yifa.net.custom.helper.UnitJson;

import java.util.List;

/**
 * 货品详情：Create / Fetch / SaveLoad / Delete Product 的应答（Save / Delete ProductUnit 也按它解析，
 * 只读 HasError 和 Information）。Information 在这里是 String。
 */
public class GoodsDetailEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    /**
     * Declared as String, so a JSON object or array under this key would fail the parse instead of
     * landing as an Object.
     */
    public String Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    /**
     * 一个货品的全部资料，保存时整体 JSON 化后作为 SaveLoad 的 Body。图片不随货品保存
     * （保存前 ProductPictureList 置 null），删除的单位记在 DeletingProductUnitList 里随保存提交。
     * Create 带条码参数时，找不到货品则 Name 为 null。
     */
    public static class ValueEntity {

        public int Id;
        public String Code;
        public String Name;
        public String Mnemonic;
        public String Specification;
        public int Status;                 //1 新建、2 启用、4 停用、8 淘汰
        public int TypeId;                 //见 vo.ProductType
        public int CategoryId;
        public String CategoryName;
        public int BrandId;
        public String BrandName;
        public int DefaultWarehouseId;
        public String DefaultWarehouseName;
        public int DefaultLocationId;
        public String DefaultLocationName;
        public int CostCalcMethodId;       //见 vo.CostCalcMethod
        public boolean CanAssembly;
        public boolean IsSimple;           //样品
        public int TraderId;               //默认供应商
        public String TraderName;
        /**
         * Price0 to Price10 are eleven separate fields rather than a list, one per response key.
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
        public String Remark;
        public long ModifiedTime;
        public List<ProductUnitEntity.ValueEntity> ProductUnitList;
        /**
         * Its element type is UnitJson, not the ProductUnitEntity.ValueEntity used by
         * ProductUnitList, so removed units are sent in a different shape.
         */
        public List<UnitJson> DeletingProductUnitList;
        public List<ProductBarcodeListEntity> ProductBarcodeList;
        /**
         * Uses the same ProductPicture type as the product list entity.
         */
        public List<ProductPicture> ProductPictureList;

        /**
         * 货品的一个条码。UnitId 为 0 表示不指定单位；Ordinal 是在条码列表里的序号。经 Intent 在货品
         * 详情和条码编辑界面之间传递。
         */
        public static class ProductBarcodeListEntity implements Parcelable {

            /**
             * Unlike the barcode type in GoodsListEntity, this one also carries ProductId and
             * Ordinal. The two are different classes and cannot read each other's parcels.
             */
            public int ProductId;
            public String Barcode;
            public int UnitId;
            public int Ordinal;

            public ProductBarcodeListEntity() {
            }

            /**
             * Reads int, String, int, int, the order writeToParcel uses.
             */
            protected ProductBarcodeListEntity(Parcel in) {
                ProductId = in.readInt();
                Barcode = in.readString();
                UnitId = in.readInt();
                Ordinal = in.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(ProductId);
                dest.writeString(Barcode);
                dest.writeInt(UnitId);
                dest.writeInt(Ordinal);
            }

            /**
             * Lets an Intent extra rebuild one barcode, and lets barcode lists pass through
             * writeTypedList and createTypedArrayList.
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
    }
}
