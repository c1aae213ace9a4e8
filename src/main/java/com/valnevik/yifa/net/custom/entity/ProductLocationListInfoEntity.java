/*
 * Holds a result envelope whose Value is one location record with id, warehouse id, name, remark,
 * ordinal and a list of child location records. Both the record and its child type implement
 * Parcelable so they can be passed through an Android Parcel. Each type writes its fields in a
 * fixed order in writeToParcel, and its Parcel constructor reads them back in that same order. The
 * CREATOR field on each lets the platform rebuild single instances and arrays. The child type
 * repeats the fields, but its own ProductLocationList is an untyped Object.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.ArrayList;
import java.util.List;

public class ProductLocationListInfoEntity extends EmptyEntity{

    public int AffectedRowCount;
    public boolean HasError;
    public String Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    public static class ValueEntity implements Parcelable {

        public int Id;
        public int WarehouseId;
        public String Name;
        public String Remark;
        public int Ordinal;
        public List<ProductLocationListEntity> ProductLocationList;

        public static class ProductLocationListEntity implements Parcelable {

            public int Id;
            public int WarehouseId;
            public String Name;
            public String Remark;
            public int Ordinal;
            /**
             * Untyped Object, so it is written through writeParcelable after a cast to Parcelable
             * and read back with readParcelable.
             */
            public Object ProductLocationList;


            /**
             * Returns 0 because no field holds a file descriptor.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Write order must match the Parcel constructor: Id, WarehouseId, Name, Remark,
                // Ordinal, then ProductLocationList; swapping two writes would put values into the
                // wrong fields on read.
                dest.writeInt(this.Id);
                dest.writeInt(this.WarehouseId);
                dest.writeString(this.Name);
                dest.writeString(this.Remark);
                dest.writeInt(this.Ordinal);
                dest.writeParcelable((Parcelable) this.ProductLocationList, flags);
            }

            /**
             * No-argument constructor for building instances directly instead of from a Parcel.
             */
            public ProductLocationListEntity() {
            }

            protected ProductLocationListEntity(Parcel in) {
                // Reads in exactly the order writeToParcel wrote, so both methods must change
                // together.
                this.Id = in.readInt();
                this.WarehouseId = in.readInt();
                this.Name = in.readString();
                this.Remark = in.readString();
                this.Ordinal = in.readInt();
                this.ProductLocationList = in.readParcelable(Object.class.getClassLoader());
            }

            /**
             * Lets the platform rebuild this type: createFromParcel delegates to the Parcel
             * constructor and newArray allocates a typed array of the requested size.
             */
            public static final Parcelable.Creator<ProductLocationListEntity> CREATOR = new Parcelable.Creator<ProductLocationListEntity>() {
                @Override
                public ProductLocationListEntity createFromParcel(Parcel source) {
                    return new ProductLocationListEntity(source);
                }

                @Override
                public ProductLocationListEntity[] newArray(int size) {
                    return new ProductLocationListEntity[size];
                }
            };
        }

        /**
         * Returns 0 because no field holds a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same order as the Parcel constructor reads: Id, WarehouseId, Name, Remark, Ordinal,
            // then the child list.
            dest.writeInt(this.Id);
            dest.writeInt(this.WarehouseId);
            dest.writeString(this.Name);
            dest.writeString(this.Remark);
            dest.writeInt(this.Ordinal);
            // writeList records the list size and then each element; each child is a Parcelable,
            // so it is written through its own writeToParcel.
            dest.writeList(this.ProductLocationList);
        }

        /**
         * No-argument constructor for building instances directly instead of from a Parcel.
         */
        public ValueEntity() {
        }

        protected ValueEntity(Parcel in) {
            // Reads in exactly the order writeToParcel wrote, so both methods must change
            // together.
            this.Id = in.readInt();
            this.WarehouseId = in.readInt();
            this.Name = in.readString();
            this.Remark = in.readString();
            this.Ordinal = in.readInt();
            // The list must exist before readList, which appends into the given list rather than
            // creating one; the child class loader lets it resolve ProductLocationListEntity.
            this.ProductLocationList = new ArrayList<ProductLocationListEntity>();
            in.readList(this.ProductLocationList, ProductLocationListEntity.class.getClassLoader());
        }

        /**
         * Lets the platform rebuild this type: createFromParcel delegates to the Parcel
         * constructor and newArray allocates a typed array of the requested size.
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
    }
}
