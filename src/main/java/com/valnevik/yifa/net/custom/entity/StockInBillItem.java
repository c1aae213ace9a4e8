/*
 * Holds one server response whose Value is a single stock-in bill line, together with the HasError
 * flag, the affected row count and untyped metadata slots. The line itself, ValueEntity, can be
 * shallow-copied with clone and flattened into an Android Parcel. It nests lists of unit entries
 * and of ProperyListEntity records, which are parceled the same way. Writing and reading the
 * parcel are two separate hand-written sequences, and they must list the fields in the same order
 * with the same types, because a parcel stores no field names.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class StockInBillItem extends EmptyEntity {

    /**
     * HasError : false
     * Value : {"Id":308,"BillId":23,"BillTypeId":1003,"LocationId":2,"ProductId":16,"BatchId":"300000008","UnitId":2,"BasicUnitPrice":2900,"Quantity":1,"TotalPrice":2900,"Remark":"","PaskString":"true","BasicUnitId":2,"BasicQuantity":1,"LocationName":"主仓库","CostCalcMethodId":0,"ProductName":"商品名15","ProductCode":"","Mnemonic":"SPM15","PackSpec":"","CategoryId":23,"CategoryName":"试验部门3-分类2","BrandId":0,"BrandName":"","DefaultImageDataId":0,"ProductProperyId1":0,"ProductProperyId2":0,"ProductUnitList":[{"Id":2,"ProductId":16,"UnitId":2,"UnitName":"个","Rate":1},{"Id":9878,"ProductId":16,"UnitId":3,"UnitName":"箱","Rate":500}],"ProperyId1":0,"ProperyList1":[],"ProperyId2":0,"ProperyList2":[]}
     * Information :
     * PageInfo :
     * Tag :
     * MValue :
     * AffectedRowCount : 0
     */

    public boolean HasError;
    /**
     * These slots are typed as Object, so whatever arrives in them is kept as a generic structure,
     * and a caller must cast or inspect it before use.
     */
    public Object Information;
    public Object PageInfo;
    public Object Tag;
    public Object MValue;
    public int AffectedRowCount;
    public ValueEntity Value;

    /**
     * A Parcelable bill line can travel inside an Intent or Bundle, and Cloneable lets a caller
     * change primitive and String fields on a copy while the original stays as it was.
     */
    public static class ValueEntity implements Cloneable, Parcelable {
        /**
         * Id : 308
         * BillId : 23
         * BillTypeId : 1003
         * LocationId : 2
         * ProductId : 16
         * BatchId : 300000008
         * UnitId : 2
         * BasicUnitPrice : 2900
         * Quantity : 1
         * TotalPrice : 2900
         * Remark :
         * PaskString : true
         * BasicUnitId : 2
         * BasicQuantity : 1
         * LocationName : 主仓库
         * CostCalcMethodId : 0
         * ProductName : 商品名15
         * ProductCode :
         * Mnemonic : SPM15
         * PackSpec :
         * CategoryId : 23
         * CategoryName : 试验部门3-分类2
         * BrandId : 0
         * BrandName :
         * DefaultImageDataId : 0
         * ProductProperyId1 : 0
         * ProductProperyId2 : 0
         * ProductUnitList : [{"Id":2,"ProductId":16,"UnitId":2,"UnitName":"个","Rate":1},{"Id":9878,"ProductId":16,"UnitId":3,"UnitName":"箱","Rate":500}]
         * ProperyId1 : 0
         * ProperyList1 : []
         * ProperyId2 : 0
         * ProperyList2 : []
         */

        public int Id;
        public int BillId;
        public int BillTypeId;
        public int LocationId;
        public int ProductId;
        public String BatchId;
        public int UnitId;
        public double BasicUnitPrice;
        public double Quantity;
        public double TotalPrice;
        public String Remark;
        public String PaskString;
        public int BasicUnitId;
        public double BasicQuantity;
        public String LocationName;
        public int CostCalcMethodId;
        public String ProductName;
        public String ProductCode;
        public String Mnemonic;
        public String PackSpec;
        public int ProperyId1;
        public int ProperyId2;
        public String CategoryName;
        /**
         * Any of the three lists may be null. writeTypedList records a null list as a marker, and
         * createTypedArrayList then returns null, so null survives a parcel round trip.
         */
        public List<ProductUnitEntity.ValueEntity> ProductUnitList;
        public List<ProperyListEntity> ProperyList1;
        public List<ProperyListEntity> ProperyList2;
        public String BrandName;


        /**
         * These two display names are left out of the parcel. After a round trip through CREATOR
         * they hold the initial empty string, because field initializers run before the Parcel
         * constructor body. The Expose flags take effect only when the serializer is set up to
         * honour Expose annotations.
         */
        @Expose(serialize = false, deserialize = false)
        public
        String ProductProperyId1Name = "";
        @Expose(serialize = false, deserialize = false)
        public String ProductProperyId2Name = "";
        public int ProductProperyId1;
        public int ProductProperyId2;


        /**
         * This is a shallow copy through Object.clone. ProductUnitList, ProperyList1 and
         * ProperyList2 are the same list objects in both copies, so adding or removing items in
         * one shows in the other. Since the class implements Cloneable, the catch branch and its
         * null return are reached only if that interface is removed.
         */
        @Override
        public ValueEntity clone() {
            ValueEntity stu = null;
            try {
                stu = (ValueEntity) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return stu;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields are written in a fixed order that ValueEntity(Parcel) reads back one for one. For
         * example, five ints (Id to ProductId) are followed by BatchId as a string. A new field
         * must go at the same position in both methods, or every later read gets the wrong bytes;
         * flags is not used.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.Id);
            dest.writeInt(this.BillId);
            dest.writeInt(this.BillTypeId);
            dest.writeInt(this.LocationId);
            dest.writeInt(this.ProductId);
            dest.writeString(this.BatchId);
            dest.writeInt(this.UnitId);
            dest.writeDouble(this.BasicUnitPrice);
            dest.writeDouble(this.Quantity);
            dest.writeDouble(this.TotalPrice);
            dest.writeString(this.Remark);
            dest.writeString(this.PaskString);
            dest.writeInt(this.BasicUnitId);
            dest.writeDouble(this.BasicQuantity);
            dest.writeString(this.LocationName);
            dest.writeInt(this.CostCalcMethodId);
            dest.writeString(this.ProductName);
            dest.writeString(this.ProductCode);
            dest.writeString(this.Mnemonic);
            dest.writeString(this.PackSpec);
            dest.writeString(this.CategoryName);
            dest.writeString(this.BrandName);
            dest.writeInt(this.ProperyId1);
            dest.writeInt(this.ProperyId2);
            dest.writeInt(this.ProductProperyId1);
            dest.writeInt(this.ProductProperyId2);
            // The three lists are written last, and each element writes itself. The constructor
            // below rebuilds them through the element types' CREATOR fields.
            dest.writeTypedList(this.ProductUnitList);
            dest.writeTypedList(this.ProperyList1);
            dest.writeTypedList(this.ProperyList2);
        }

        /**
         * Leaves every field at its Java default, except the two display names, which start as
         * empty strings.
         */
        public ValueEntity() {
        }

        /**
         * Rebuilds a line by reading exactly the sequence writeToParcel produced. The constructor
         * is protected, so code outside the package gets instances through CREATOR.
         */
        protected ValueEntity(Parcel in) {
            this.Id = in.readInt();
            this.BillId = in.readInt();
            this.BillTypeId = in.readInt();
            this.LocationId = in.readInt();
            this.ProductId = in.readInt();
            this.BatchId = in.readString();
            this.UnitId = in.readInt();
            this.BasicUnitPrice = in.readDouble();
            this.Quantity = in.readDouble();
            this.TotalPrice = in.readDouble();
            this.Remark = in.readString();
            this.PaskString = in.readString();
            this.BasicUnitId = in.readInt();
            this.BasicQuantity = in.readDouble();
            this.LocationName = in.readString();
            this.CostCalcMethodId = in.readInt();
            this.ProductName = in.readString();
            this.ProductCode = in.readString();
            this.Mnemonic = in.readString();
            this.PackSpec = in.readString();
            this.CategoryName = in.readString();
            this.BrandName = in.readString();
            this.ProperyId1 = in.readInt();
            this.ProperyId2 = in.readInt();
            this.ProductProperyId1 = in.readInt();
            this.ProductProperyId2 = in.readInt();
            this.ProductUnitList = in.createTypedArrayList(ProductUnitEntity.ValueEntity.CREATOR);
            this.ProperyList1 = in.createTypedArrayList(ProperyListEntity.CREATOR);
            this.ProperyList2 = in.createTypedArrayList(ProperyListEntity.CREATOR);
        }

        /**
         * Android looks up this public static CREATOR field by name when it unparcels ValueEntity
         * objects and arrays. newArray only allocates an array filled with nulls.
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
         * One entry of a property list, cloned and parceled like ValueEntity. Its fields are all
         * ints and immutable Strings, so clone yields a copy that is fully independent.
         */
        public static class ProperyListEntity implements Parcelable, Cloneable {
            /* "Id:" 28,
            "Level:" 1,
            "Name:" "test-Binded",
            "Ordinal:" 28,
            "ParentId:" 0,
            "Path:" "/28/",
            "ProductCount:" 0*/

            public int Id;
            public int Level;
            public String Name;
            public int Ordinal;
            public int ParentId;
            public String Path;
            public int ProductCount;

            @Override
            public ProperyListEntity clone() {
                ProperyListEntity Propery = null;
                try {
                    Propery = (ProperyListEntity) super.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return Propery;
            }

            public ProperyListEntity() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.Id);
                dest.writeInt(this.Level);
                dest.writeString(this.Name);
                dest.writeInt(this.Ordinal);
                dest.writeInt(this.ParentId);
                dest.writeString(this.Path);
                dest.writeInt(this.ProductCount);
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
             * ValueEntity's Parcel constructor uses this to rebuild ProperyList1 and ProperyList2.
             */
            public static final Parcelable.Creator<ProperyListEntity> CREATOR = new Parcelable.Creator<ProperyListEntity>() {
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
    }
}
