/*
 * Holds a list of goods stock rows, one ValueEntity per product in a warehouse and location,
 * inside the usual status fields. Each row carries product identity, stock quantities, the eleven
 * price slots Price0 to Price10, property ids and names, three flags, and the product's unit list.
 * ValueEntity is Parcelable: writeToParcel flattens every field in a fixed order, and CREATOR
 * rebuilds rows through the Parcel constructor, which reads that same order back.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class StockGoodsListEntity extends EmptyEntity {

    /**
     * AffectedRowCount : 1
     * HasError : false
     * MValue : null
     * Value : [{"DefaultWarehouseId":80,"DefaultLocationId":0,"ProductId":880,"ProductName":"黑色鼠标","Mnemonic":null,"PackSpec":"","Code":"5050","CostCalcMethodId":42000001,"TypeId":41000001,"WarehouseId":80,"WarehouseName":"煎饼","LocationId":0,"LocationName":"","Quantity":1000,"KKQuantity":0,"MinSalesPrice":0,"MaxPurchasePrice":0,"BatchId":null,"BasicUnitId":51000000,"BasicUnitName":"tongh","Price0":30,"Price1":0,"Price2":0,"Price3":0,"Price4":0,"Price5":0,"Price6":0,"Price7":0,"Price8":0,"Price9":0,"Price10":0,"ProductProperyId1":0,"ProductProperyId2":17,"ProperyId1":0,"ProperyId2":1,"ProperyName1":"","ProperyName2":"黑色","PackString":null,"ProductCategoryName":null,"ProductBrandName":null}]
     * Tag : null
     * PageInfo : null
     * Information : null
     */

    public int AffectedRowCount;
    public Object MValue;
    public Object Tag;
    public Object PageInfo;
    public Object Information;
    public List<ValueEntity> Value;

    public boolean HasError;


    /**
     * One stock row, Parcelable so it can travel in Intents or Bundles; DefaultLocationName,
     * Limited, CanAssembly, LockStock, Remark and ProductUnitList have no key in the sample
     * payload.
     */
    public static class ValueEntity implements Parcelable {
        /**
         * DefaultWarehouseId : 80
         * DefaultLocationId : 0
         * ProductId : 880
         * ProductName : 黑色鼠标
         * Mnemonic : null
         * PackSpec :
         * Code : 5050
         * CostCalcMethodId : 42000001
         * TypeId : 41000001
         * WarehouseId : 80
         * WarehouseName : 煎饼
         * LocationId : 0
         * LocationName :
         * Quantity : 1000.0
         * KKQuantity : 0.0
         * MinSalesPrice : 0.0
         * MaxPurchasePrice : 0.0
         * BatchId : null
         * BasicUnitId : 51000000
         * BasicUnitName : tongh
         * Price0 : 30.0
         * Price1 : 0.0
         * Price2 : 0.0
         * Price3 : 0.0
         * Price4 : 0.0
         * Price5 : 0.0
         * Price6 : 0.0
         * Price7 : 0.0
         * Price8 : 0.0
         * Price9 : 0.0
         * Price10 : 0.0
         * ProductProperyId1 : 0
         * ProductProperyId2 : 17
         * ProperyId1 : 0
         * ProperyId2 : 1
         * ProperyName1 :
         * ProperyName2 : 黑色
         * PackString : null
         * ProductCategoryName : null
         * ProductBrandName : null
         */

        public int DefaultWarehouseId;
        public int DefaultLocationId;
        public int ProductId;
        public String ProductName;
        public String Mnemonic;
        public String PackSpec;
        public String Code;
        public int CostCalcMethodId;
        public int TypeId;
        public int WarehouseId;
        public String WarehouseName;
        public String DefaultLocationName;
        public int LocationId;
        public String LocationName;
        /**
         * Quantity is 1000 in the sample and KKQuantity is 0.
         */
        public double Quantity;
        public double KKQuantity;
        public double MinSalesPrice;
        public double MaxPurchasePrice;
        /**
         * BatchId and Mnemonic are null in the sample; writeString and readString carry null
         * through a Parcel unchanged.
         */
        public String BatchId;
        public int BasicUnitId;
        public String BasicUnitName;
        /**
         * Eleven price slots, Price0 through Price10; only Price0 is non-zero in the sample, at
         * 30.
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
        public int ProductProperyId1;
        public int ProductProperyId2;
        public int ProperyId1;
        public int ProperyId2;
        public String ProperyName1;
        public String ProperyName2;
        public String PackString;
        public String ProductCategoryName;
        public String ProductBrandName;
        public boolean Limited;//	限量限购
        public boolean CanAssembly;//	是否组装
        public boolean LockStock;//	是否锁定库存
        public String Remark;
        /**
         * Reused from ProductUnitEntity, and it must be Parcelable for the writeTypedList call
         * below.
         */
        public List<ProductUnitEntity.ValueEntity> ProductUnitList;

        /**
         * Returns 0 because no field holds a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes every field by position in an order that differs from the declarations, starting
         * with WarehouseId and ending with ProductUnitList; the Parcel constructor mirrors it
         * value by value. If a write is added, dropped or moved without the same change to the
         * reads, every later value is misread; for example, without writeInt(WarehouseId) the
         * reader would take the WarehouseName string's bytes as that int.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.WarehouseId);
            dest.writeString(this.WarehouseName);
            dest.writeString(this.DefaultLocationName);
            dest.writeInt(this.LocationId);
            dest.writeString(this.LocationName);
            dest.writeInt(this.ProductId);
            dest.writeString(this.ProductName);
            dest.writeString(this.Mnemonic);
            dest.writeString(this.PackSpec);
            dest.writeString(this.Code);
            dest.writeInt(this.CostCalcMethodId);
            dest.writeInt(this.TypeId);
            dest.writeInt(this.DefaultWarehouseId);
            dest.writeInt(this.DefaultLocationId);
            // Booleans are written as one byte each, 1 for true and 0 for false; the constructor
            // turns any non-zero byte back into true.
            dest.writeByte(this.Limited ? (byte) 1 : (byte) 0);
            dest.writeByte(this.CanAssembly ? (byte) 1 : (byte) 0);
            dest.writeByte(this.LockStock ? (byte) 1 : (byte) 0);
            dest.writeString(this.Remark);
            dest.writeDouble(this.MinSalesPrice);
            dest.writeDouble(this.MaxPurchasePrice);
            dest.writeString(this.BatchId);
            dest.writeInt(this.BasicUnitId);
            dest.writeString(this.BasicUnitName);
            dest.writeDouble(this.Price0);
            dest.writeDouble(this.Price1);
            dest.writeDouble(this.Price2);
            dest.writeDouble(this.Price3);
            dest.writeDouble(this.Price4);
            dest.writeDouble(this.Price5);
            dest.writeDouble(this.Price6);
            dest.writeDouble(this.Price7);
            dest.writeDouble(this.Price8);
            dest.writeDouble(this.Price9);
            dest.writeDouble(this.Price10);
            dest.writeString(this.ProductCategoryName);
            dest.writeString(this.ProductBrandName);
            dest.writeDouble(this.Quantity);
            dest.writeString(this.PackString);
            dest.writeDouble(this.KKQuantity);
            dest.writeInt(this.ProductProperyId1);
            dest.writeInt(this.ProductProperyId2);
            dest.writeInt(this.ProperyId1);
            dest.writeInt(this.ProperyId2);
            dest.writeString(this.ProperyName1);
            dest.writeString(this.ProperyName2);
            // A null list is written as size -1 and read back as null; otherwise each unit goes
            // through its own writeToParcel.
            dest.writeTypedList(this.ProductUnitList);
        }

        /**
         * Needed because declaring the Parcel constructor removes Java's implicit no-arg
         * constructor.
         */
        public ValueEntity() {
        }

        /**
         * Restores a row written by writeToParcel and is reached from CREATOR.createFromParcel;
         * the Parcel has no field keys, so the reads must stay in write order.
         */
        protected ValueEntity(Parcel in) {
            this.WarehouseId = in.readInt();
            this.WarehouseName = in.readString();
            this.DefaultLocationName = in.readString();
            this.LocationId = in.readInt();
            this.LocationName = in.readString();
            this.ProductId = in.readInt();
            this.ProductName = in.readString();
            this.Mnemonic = in.readString();
            this.PackSpec = in.readString();
            this.Code = in.readString();
            this.CostCalcMethodId = in.readInt();
            this.TypeId = in.readInt();
            this.DefaultWarehouseId = in.readInt();
            this.DefaultLocationId = in.readInt();
            this.Limited = in.readByte() != 0;
            this.CanAssembly = in.readByte() != 0;
            this.LockStock = in.readByte() != 0;
            this.Remark = in.readString();
            this.MinSalesPrice = in.readDouble();
            this.MaxPurchasePrice = in.readDouble();
            this.BatchId = in.readString();
            this.BasicUnitId = in.readInt();
            this.BasicUnitName = in.readString();
            this.Price0 = in.readDouble();
            this.Price1 = in.readDouble();
            this.Price2 = in.readDouble();
            this.Price3 = in.readDouble();
            this.Price4 = in.readDouble();
            this.Price5 = in.readDouble();
            this.Price6 = in.readDouble();
            this.Price7 = in.readDouble();
            this.Price8 = in.readDouble();
            this.Price9 = in.readDouble();
            this.Price10 = in.readDouble();
            this.ProductCategoryName = in.readString();
            this.ProductBrandName = in.readString();
            this.Quantity = in.readDouble();
            this.PackString = in.readString();
            this.KKQuantity = in.readDouble();
            this.ProductProperyId1 = in.readInt();
            this.ProductProperyId2 = in.readInt();
            this.ProperyId1 = in.readInt();
            this.ProperyId2 = in.readInt();
            this.ProperyName1 = in.readString();
            this.ProperyName2 = in.readString();
            // This is the last read, matching the last write; each unit is rebuilt by
            // ProductUnitEntity.ValueEntity.CREATOR.
            this.ProductUnitList = in.createTypedArrayList(ProductUnitEntity.ValueEntity.CREATOR);
        }

        /**
         * Android finds this public static final field by the name CREATOR when unparcelling a
         * ValueEntity; createFromParcel delegates to the Parcel constructor, and newArray
         * allocates typed arrays.
         */
        public static final Creator<ValueEntity> CREATOR = new Creator<ValueEntity>() {
            @Override
            public ValueEntity createFromParcel(Parcel source) {
                return new ValueEntity(source);
            }

            @Override
            public ValueEntity[] newArray(int size) {
                return new ValueEntity[size];
            }
        };
    }
}
