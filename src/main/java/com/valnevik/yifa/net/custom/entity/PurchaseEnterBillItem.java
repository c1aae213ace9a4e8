/*
 * Models a single-record result whose Value is a bill line carrying product, unit, price,
 * quantity, batch and property data. ValueEntity can be copied with clone and moved through an
 * Android Parcel. writeToParcel flattens all its fields except the two local-only name strings in
 * one fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order. The unit list and the two property lists travel as typed lists, each rebuilt by its
 * element type's own CREATOR. ProperyListEntity follows the same clone and Parcel pattern for its
 * property entries.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

/**
 * 采购入库列表
 */
public class PurchaseEnterBillItem extends EmptyEntity {

    /**
     * The outer fields form the result envelope; Value holds one line object rather than a list.
     */
    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    public static class ValueEntity implements Cloneable ,Parcelable {

        public int Id;
        public int BillId;
        public int WarehouseId;
        public int LocationId;
        public int ProductId;
        public String BatchId;
        public int BasicUnitId;
        public int UnitId;
        public double BasicUnitPrice;
        public double BasicQuantity;
        public double Discount;
        /**
         * TaxRate is the only float field and is paired with writeFloat and readFloat. If either
         * side switched to double, that side would handle a different number of bytes, and every
         * field after it would be read from the wrong position.
         */
        public float TaxRate;
        public double ActualUnitPrice;
        public double Quantity;
        public double TotalPrice;
        public String PackString;
        public String PackSpec;
        public int ReferenceBillId;
        public int ReferenceBillItemId;
        public String Remark;
        public double ReferencedQuantity;
        public String Specification;
        public String Origine;
        public double UnitPrice;
        public double ActualPrice;
        public double BasicPrice;
        public String PrimaryBarcode;
        /**
         * This list is parcelled with writeTypedList and createTypedArrayList, so a null list
         * comes back as null and an empty list comes back empty. Each element is rebuilt through
         * ProductUnitEntity.ValueEntity.CREATOR.
         */
        public List<ProductUnitEntity.ValueEntity> ProductUnitList;
        public String ExPurchaseOrderCode;
        public String ExProductName;
        public String LocationName;
        public double ExOrderQuantity;
        public double ExAlreadyQuantity;
        public int TraderId;
        public String ProductMenmonic;
        public String ProductCode;
        public String BasicUnitName;
        public String CategoryName;
        public String BrandName;
        public double Price0;
        public int CostCalcMethodId;
        public String applyCode;
        public int ProperyId1;
        public int ProperyId2;
        public int ProductProperyId1;
        public int ProductProperyId2;
        /**
         * Both property lists hold ProperyListEntity items and are parcelled as typed lists in the
         * same way as ProductUnitList.
         */
        public List<ProperyListEntity> ProperyList1;
        public List<ProperyListEntity> ProperyList2;
        public int Flag;
        public double FlagQuanity;
        public int Status;
        public String SourceMessage;
        public double Freight;

        // 仅本地使用，不参与 JSON 序列化
        @Expose(serialize = false, deserialize = false)
        public String ProductProperyId1Name ="";
        /**
         * Neither name string is written by writeToParcel or read by the Parcel constructor. After
         * unparcelling, both are reset to their empty-string initializers whatever was set before.
         * clone, by contrast, copies them.
         */
        @Expose(serialize = false, deserialize = false)
        public String ProductProperyId2Name = "";

        /**
         * Makes a shallow copy through Object.clone: primitive fields are duplicated and strings
         * are shared, which is harmless because strings are immutable. ProductUnitList,
         * ProperyList1 and ProperyList2 point at the same list objects as the original, so editing
         * a list through the copy also changes the original. Because the class implements
         * Cloneable, super.clone does not throw here and the copy is returned.
         */
        @Override
        public ValueEntity clone()  {
            ValueEntity stu = null;
           try {
               stu = (ValueEntity)super.clone();
           }catch (CloneNotSupportedException e){
               e.printStackTrace();
           }
            return stu;
        }


        /**
         * Leaves numeric fields at 0 and strings and lists at null, except the two local name
         * strings, which start empty. Gson uses a no-arg constructor when one exists, so those
         * initializers also apply to objects it creates.
         */
        public ValueEntity() {
        }

        /**
         * Must read fields in exactly the order and with exactly the types that writeToParcel
         * writes them. Inserting, removing or reordering a field on only one side makes every
         * later read pick up the wrong bytes.
         */
        protected ValueEntity(Parcel in) {
            Id = in.readInt();
            BillId = in.readInt();
            WarehouseId = in.readInt();
            LocationId = in.readInt();
            ProductId = in.readInt();
            BatchId = in.readString();
            BasicUnitId = in.readInt();
            UnitId = in.readInt();
            BasicUnitPrice = in.readDouble();
            BasicQuantity = in.readDouble();
            Discount = in.readDouble();
            TaxRate = in.readFloat();
            ActualUnitPrice = in.readDouble();
            Quantity = in.readDouble();
            TotalPrice = in.readDouble();
            PackString = in.readString();
            PackSpec = in.readString();
            ReferenceBillId = in.readInt();
            ReferenceBillItemId = in.readInt();
            Remark = in.readString();
            ReferencedQuantity = in.readDouble();
            Specification = in.readString();
            Origine = in.readString();
            UnitPrice = in.readDouble();
            ActualPrice = in.readDouble();
            BasicPrice = in.readDouble();
            PrimaryBarcode = in.readString();
            ProductUnitList = in.createTypedArrayList(ProductUnitEntity.ValueEntity.CREATOR);
            ExPurchaseOrderCode = in.readString();
            ExProductName = in.readString();
            LocationName = in.readString();
            ExOrderQuantity = in.readDouble();
            ExAlreadyQuantity = in.readDouble();
            TraderId = in.readInt();
            ProductMenmonic = in.readString();
            ProductCode = in.readString();
            BasicUnitName = in.readString();
            CategoryName = in.readString();
            BrandName = in.readString();
            Price0 = in.readDouble();
            CostCalcMethodId = in.readInt();
            applyCode = in.readString();
            ProperyId1 = in.readInt();
            ProperyId2 = in.readInt();
            ProductProperyId1 = in.readInt();
            ProductProperyId2 = in.readInt();
            ProperyList1 = in.createTypedArrayList(ProperyListEntity.CREATOR);
            ProperyList2 = in.createTypedArrayList(ProperyListEntity.CREATOR);
            Flag = in.readInt();
            FlagQuanity = in.readDouble();
            Status = in.readInt();
            SourceMessage = in.readString();
            Freight = in.readDouble();
        }

        /**
         * Android looks up this field by the name CREATOR when unparcelling. createFromParcel
         * defers to the protected Parcel constructor, and newArray only allocates an array of the
         * requested size filled with nulls.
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



        /**
         * Returns 0 because none of the written values is a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * This sequence is the wire format for the Parcel constructor. String fields may be null,
         * since writeString accepts null and readString returns it.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.Id);
            dest.writeInt(this.BillId);
            dest.writeInt(this.WarehouseId);
            dest.writeInt(this.LocationId);
            dest.writeInt(this.ProductId);
            dest.writeString(this.BatchId);
            dest.writeInt(this.BasicUnitId);
            dest.writeInt(this.UnitId);
            dest.writeDouble(this.BasicUnitPrice);
            dest.writeDouble(this.BasicQuantity);
            dest.writeDouble(this.Discount);
            dest.writeFloat(this.TaxRate);
            dest.writeDouble(this.ActualUnitPrice);
            dest.writeDouble(this.Quantity);
            dest.writeDouble(this.TotalPrice);
            dest.writeString(this.PackString);
            dest.writeString(this.PackSpec);
            dest.writeInt(this.ReferenceBillId);
            dest.writeInt(this.ReferenceBillItemId);
            dest.writeString(this.Remark);
            dest.writeDouble(this.ReferencedQuantity);
            dest.writeString(this.Specification);
            dest.writeString(this.Origine);
            dest.writeDouble(this.UnitPrice);
            dest.writeDouble(this.ActualPrice);
            dest.writeDouble(this.BasicPrice);
            dest.writeString(this.PrimaryBarcode);
            // writeTypedList writes the element count and then each element through its own
            // writeToParcel, so the nested types' Parcel code must be symmetric as well.
            dest.writeTypedList(this.ProductUnitList);
            dest.writeString(this.ExPurchaseOrderCode);
            dest.writeString(this.ExProductName);
            dest.writeString(this.LocationName);
            dest.writeDouble(this.ExOrderQuantity);
            dest.writeDouble(this.ExAlreadyQuantity);
            dest.writeInt(this.TraderId);
            dest.writeString(this.ProductMenmonic);
            dest.writeString(this.ProductCode);
            dest.writeString(this.BasicUnitName);
            dest.writeString(this.CategoryName);
            dest.writeString(this.BrandName);
            dest.writeDouble(this.Price0);
            dest.writeInt(this.CostCalcMethodId);
            dest.writeString(this.applyCode);
            dest.writeInt(this.ProperyId1);
            dest.writeInt(this.ProperyId2);
            dest.writeInt(this.ProductProperyId1);
            dest.writeInt(this.ProductProperyId2);
            dest.writeTypedList(this.ProperyList1);
            dest.writeTypedList(this.ProperyList2);
            dest.writeInt(this.Flag);
            dest.writeDouble(this.FlagQuanity);
            dest.writeInt(this.Status);
            dest.writeString(this.SourceMessage);
            dest.writeDouble(this.Freight);
        }

        /**
         * Property entry. Its clone is also shallow, but every field is a primitive or a String,
         * so assigning fields on the copy never affects the original.
         */
        public static class ProperyListEntity implements Parcelable ,Cloneable{

            public int Id;
            public int Level;
            public String Name;
            public int Ordinal;
            public int ParentId;
            public String Path;
            public int ProductCount;

            @Override
            public ProperyListEntity clone(){
                ProperyListEntity Propery = null;
                try {
                    Propery = (ProperyListEntity) super.clone();
                }catch (CloneNotSupportedException e){
                    e.printStackTrace();
                }
                return Propery;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Writes seven values in the order Id, Level, Name, Ordinal, ParentId, Path,
             * ProductCount. The Parcel constructor below must read them in this order with the
             * same int and String types.
             */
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
             * createTypedArrayList in ValueEntity calls this CREATOR for each element of
             * ProperyList1 and ProperyList2.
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
