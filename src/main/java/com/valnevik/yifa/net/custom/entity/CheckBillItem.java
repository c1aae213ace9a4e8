/*
 * Holds a reply for a single item row. Its ValueEntity can be copied with clone and sent through a
 * Parcel, and it carries two lists of ProperyListEntity options that support the same two
 * operations. Both clones rely on Object.clone, which is shallow, so a copy shares
 * ProductUnitList, ProperyList1 and ProperyList2 with the original. writeToParcel and the Parcel
 * constructor must list all 30 fields in the same order. The three lists go out through
 * writeTypedList and come back through createTypedArrayList with the matching CREATOR.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class CheckBillItem extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object Tag;
    public Object PageInfo;
    public Object MValue;
    public int AffectedRowCount;
    public ValueEntity Value;

    /**
     * Implements Cloneable, so super.clone in clone succeeds instead of throwing.
     */
    public static class ValueEntity implements Cloneable, Parcelable {

        public int Id;
        public int BillId;
        public int LocationId;
        public int ProductId;
        public String BatchId;
        public int UnitId;
        public double Quantity;
        public String Remark;
        public double BasicUnitPrice;
        public double BasicQuatity;
        public double TotalPrice;
        public String PackString;
        public int BasicUnitId;
        public String LocationName;
        public int WarehouseId;
        public String ProductName;
        public String ProductCode;
        public String Mnemonic;
        public String PackSpec;
        public String CategoryName;
        public String BrandName;
        /**
         * Sent through the Parcel with ProductUnitEntity.ValueEntity.CREATOR, which requires that
         * nested type to be Parcelable.
         */
        public List<ProductUnitEntity.ValueEntity> ProductUnitList;

        public double OldEndQuantity;//盘点表体系统数量，账面数量
        public double StockQuantity;//盘点单表体库存数量，可用数量

        /**
         * Two separate option lists, each paired with its own ProperyId and ProductProperyId int
         * fields below.
         */
        public List<ProperyListEntity> ProperyList1;
        public List<ProperyListEntity> ProperyList2;
        public int ProperyId1;
        public int ProperyId2;
        public int ProductProperyId1;
        public int ProductProperyId2;

        /**
         * Cloneable and Parcelable, so ValueEntity can write and read these lists as typed lists.
         */
        public static class ProperyListEntity implements Parcelable, Cloneable {

            public int Id;
            public int Level;
            public String Name;
            public int Ordinal;
            public int ParentId;
            public String Path;
            public int ProductCount;

            @Override
            public ProperyListEntity clone() {
                // Because this class implements Cloneable, Object.clone does not throw here and
                // the null result is not reached. The copy is shallow, but every field is a
                // primitive or a String, so nothing mutable is shared.
                ProperyListEntity Propery = null;
                try {
                    Propery = (ProperyListEntity) super.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return Propery;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The seven fields are written in a fixed order, which the Parcel constructor
                // below must read back unchanged.
                dest.writeInt(this.Id);
                dest.writeInt(this.Level);
                dest.writeString(this.Name);
                dest.writeInt(this.Ordinal);
                dest.writeInt(this.ParentId);
                dest.writeString(this.Path);
                dest.writeInt(this.ProductCount);
            }

            public ProperyListEntity() {
            }

            protected ProperyListEntity(Parcel in) {
                this.Id = in.readInt();
                this.Level = in.readInt();
                this.Name = in.readString();
                this.Ordinal = in.readInt();
                this.ParentId = in.readInt();
                this.Path = in.readString();
                this.ProductCount = in.readInt();
            }

            /**
             * Used by the enclosing ValueEntity's Parcel constructor to rebuild ProperyList1 and
             * ProperyList2.
             */
            public static final Creator<ProperyListEntity> CREATOR = new Creator<ProperyListEntity>() {
                @Override
                public ProperyListEntity createFromParcel(Parcel source) {
                    return new ProperyListEntity(source);
                }

                @Override
                public ProperyListEntity[] newArray(int size) {
                    return new ProperyListEntity[size];
                }
            };
        }

        @Override
        public ValueEntity clone() {
            // Object.clone copies each field value, so the copy and the original point to the same
            // three list objects. Adding to or removing from ProperyList1 on one shows up on the
            // other; replacing a list reference on the copy does not.
            ValueEntity stu = null;
            try {
                stu = (ValueEntity) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return stu;
        }

        /**
         * The public no-argument constructor builds an empty row whose numbers start at 0 and
         * whose lists start as null.
         */
        public ValueEntity() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.Id);
            dest.writeInt(this.BillId);
            dest.writeInt(this.LocationId);
            dest.writeInt(this.ProductId);
            dest.writeString(this.BatchId);
            dest.writeInt(this.UnitId);
            dest.writeDouble(this.Quantity);
            dest.writeString(this.Remark);
            dest.writeDouble(this.BasicUnitPrice);
            dest.writeDouble(this.BasicQuatity);
            dest.writeDouble(this.TotalPrice);
            dest.writeString(this.PackString);
            dest.writeInt(this.BasicUnitId);
            dest.writeString(this.LocationName);
            dest.writeInt(this.WarehouseId);
            dest.writeString(this.ProductName);
            dest.writeString(this.ProductCode);
            dest.writeString(this.Mnemonic);
            dest.writeString(this.PackSpec);
            dest.writeString(this.CategoryName);
            dest.writeString(this.BrandName);
            // With writeTypedList, a null list is written as a marker and comes back null from
            // createTypedArrayList, so an absent list stays absent after the round trip.
            dest.writeTypedList(this.ProductUnitList);
            dest.writeDouble(this.OldEndQuantity);
            dest.writeDouble(this.StockQuantity);
            // ProperyList1 and ProperyList2 are written back to back, so their order must match
            // the two createTypedArrayList reads.
            dest.writeTypedList(this.ProperyList1);
            dest.writeTypedList(this.ProperyList2);
            dest.writeInt(this.ProperyId1);
            dest.writeInt(this.ProperyId2);
            dest.writeInt(this.ProductProperyId1);
            dest.writeInt(this.ProductProperyId2);
        }

        /**
         * Protected so callers go through CREATOR. Each read mirrors the write at the same
         * position, including the doubles, which must stay paired with readDouble, and the three
         * typed lists.
         */
        protected ValueEntity(Parcel in) {
            this.Id = in.readInt();
            this.BillId = in.readInt();
            this.LocationId = in.readInt();
            this.ProductId = in.readInt();
            this.BatchId = in.readString();
            this.UnitId = in.readInt();
            this.Quantity = in.readDouble();
            this.Remark = in.readString();
            this.BasicUnitPrice = in.readDouble();
            this.BasicQuatity = in.readDouble();
            this.TotalPrice = in.readDouble();
            this.PackString = in.readString();
            this.BasicUnitId = in.readInt();
            this.LocationName = in.readString();
            this.WarehouseId = in.readInt();
            this.ProductName = in.readString();
            this.ProductCode = in.readString();
            this.Mnemonic = in.readString();
            this.PackSpec = in.readString();
            this.CategoryName = in.readString();
            this.BrandName = in.readString();
            // The CREATOR passed here must be the one for the element type that writeTypedList
            // wrote.
            this.ProductUnitList = in.createTypedArrayList(ProductUnitEntity.ValueEntity.CREATOR);
            this.OldEndQuantity = in.readDouble();
            this.StockQuantity = in.readDouble();
            this.ProperyList1 = in.createTypedArrayList(ProperyListEntity.CREATOR);
            this.ProperyList2 = in.createTypedArrayList(ProperyListEntity.CREATOR);
            this.ProperyId1 = in.readInt();
            this.ProperyId2 = in.readInt();
            this.ProductProperyId1 = in.readInt();
            this.ProductProperyId2 = in.readInt();
        }

        /**
         * Android finds this static field to rebuild single rows and arrays of rows, including the
         * rows inside a typed list.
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
