/*
 * Models a response that carries one sale line item: envelope fields sit beside a single nested
 * ValueEntity. ValueEntity holds the line's ids, quantities, prices, flags and display strings as
 * public fields. It implements Parcelable, so a line can be written to and rebuilt from an Android
 * Parcel. writeToParcel emits every field in a fixed sequence, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same sequence. Its unit and property lists are parceled
 * through the element types' own CREATORs, and ProperyListEntity follows the same pattern on a
 * smaller scale; both nested classes offer shallow copies through clone.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class SaleGoodsItem extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    /**
     * Information, MValue, PageInfo and Tag are typed as Object, so Gson fills them with whatever
     * JSON shape arrives (a map, list, number or string) rather than a fixed class.
     */
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    /**
     * The single line item of this response; it stays null when nothing sets it.
     */
    public ValueEntity Value;

    /**
     * Implements Cloneable so clone can rely on Object.clone, and Parcelable so a line can travel
     * inside a Parcel, for example between Android components.
     */
    public static class ValueEntity implements Cloneable, Parcelable {

        @Expose(serialize = false, deserialize = false)
        public int priceFactor = 1;

        //自定义
        @Expose(serialize = false, deserialize = false)
        public String ProductProperyId1Name = "";

        @Expose(serialize = false, deserialize = false)
        public String ProductProperyId2Name = "";

        @Expose(serialize = false, deserialize = false)
        public String BillCode = "";

        public int Id;
        public int BillId;
        public int SalesType;
        public int WarehouseId;
        public int LocationId;
        public int ProductId;
        public String BatchId;
        public double Quantity;
        public double BasicQuantity;
        /**
         * The "" defaults last only while nothing else is stored: Gson writes an explicit JSON
         * null over them, and a null written to a Parcel comes back as null.
         */
        public String PackString = "";
        public int UnitId;
        public int BasicUnitId;
        public int PriceSystemId;
        public double BasicUnitPrice;
        public double ActualUnitPrice;
        public double UnitPrice;
        public double ActualPrice;
        public double Discount;
        /**
         * A float, unlike the double amounts around it, and parceled with writeFloat and
         * readFloat, so both ends keep float precision.
         */
        public float TaxRate;
        public String Remark = "";
        public double TotalPrice;
        public int ReferenceBillId;
        public int ReferenceBillTypeId;
        public String PrimaryBarcode = ""; //商品条码
        public int ReferenceBillItemId;
        public double ReferencedQuantity;
        public String WarehouseRemark = "";
        public double OweQuantity;
        public double OweReferencedQuantity;
        public int OweStatus;
        public String OweRemark = "";

        /************************** 铝合金配件行业商品属性 *****************/
        public String AluminumColor = "";
        public String GlassColor = "";
        public String Pedestal = "";
        public String Direction = "";
        public String Lengthc = "";
        public String width = "";
        public String high = "";
        /*******************************************************************/
        public String CAddressAndPhone = "";
        public String Specification = "";

        public double RebateAmount;
        public double VipPoint; //浮动VIP积分

        public boolean IsActivity;     //是否为活动商品
        public boolean IsVip;     //是否VIP商品
        public long BeginTime;     //对应活动起始时间
        public long EndTime;     //对应活动结束时间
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

        public double MinSalesQuantity;
        public double MaxSalesQuantity;
        public double MinSalesPrice;
        public double MaxPurchasePrice;
        public double MemoryPrice;

        public String ProductMenmonic = "";
        public String ProductName = "";
        public String ProductCode = "";
        public String BasicUnitName = "";
        public String WarehouseName = "";
        public String DefaultLocationName = "";
        public String CategoryName = "";
        public String BrandName = "";
        public String OrderCode = "";
        public String PackSpec;
        public int ProperyId1;
        public int ProperyId2;
        public int ProductProperyId1;
        public int ProductProperyId2;
        /**
         * Elements are parceled through ProductUnitEntity.ValueEntity.CREATOR, so that type must
         * stay Parcelable; a null list is written as a null marker and comes back null, not empty.
         */
        public List<ProductUnitEntity.ValueEntity> ProductUnitList;
        /**
         * Both property lists are parceled with ProperyListEntity.CREATOR, declared further down.
         */
        public List<ProperyListEntity> ProperyList1;
        public List<ProperyListEntity> ProperyList2;

        public String SalesStockProductInfo;

        public String ProductUnitName = "";

        public double MemberPrice;
        public double BaseMemberPrice;
        //符号 和数值
        public String DiscountValue = "";

        /**
         * Returns a shallow copy from Object.clone. Primitives and string references are copied,
         * but the clone shares ProductUnitList, ProperyList1 and ProperyList2 with the original,
         * so changing a list's contents through one shows in the other. Because the class
         * implements Cloneable, the catch branch is not reached; if it were, the method would
         * print the trace and return null.
         */
        @Override
        public ValueEntity clone() {
            ValueEntity obj = null;
            try {
                obj = (ValueEntity) super.clone();
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return obj;
        }


        /**
         * Explicit no-arg constructor; Gson builds instances through it when one exists, so field
         * initializers such as priceFactor = 1 and the "" strings take effect before JSON values
         * are applied.
         */
        public ValueEntity() {
        }

        /**
         * Rebuilds a line by reading fields in exactly the order and types writeToParcel wrote
         * them. Parcel data carries no field names, so adding, removing or moving a field on one
         * side only shifts every later read. For example, if Quantity were written before BatchId
         * but still read after it, BatchId would be read from the bytes of a double.
         */
        protected ValueEntity(Parcel in) {
            priceFactor = in.readInt();
            ProductProperyId1Name = in.readString();
            ProductProperyId2Name = in.readString();

            Id = in.readInt();
            BillId = in.readInt();
            SalesType = in.readInt();
            WarehouseId = in.readInt();
            LocationId = in.readInt();
            ProductId = in.readInt();
            BatchId = in.readString();
            Quantity = in.readDouble();
            BasicQuantity = in.readDouble();
            PackString = in.readString();
            UnitId = in.readInt();
            BasicUnitId = in.readInt();
            PriceSystemId = in.readInt();
            BasicUnitPrice = in.readDouble();
            ActualUnitPrice = in.readDouble();
            UnitPrice = in.readDouble();
            ActualPrice = in.readDouble();
            Discount = in.readDouble();
            TaxRate = in.readFloat();
            Remark = in.readString();
            TotalPrice = in.readDouble();
            ReferenceBillId = in.readInt();
            ReferenceBillTypeId = in.readInt();
            PrimaryBarcode = in.readString();
            ReferenceBillItemId = in.readInt();
            ReferencedQuantity = in.readDouble();
            WarehouseRemark = in.readString();
            OweQuantity = in.readDouble();
            OweReferencedQuantity = in.readDouble();
            OweStatus = in.readInt();
            OweRemark = in.readString();
            AluminumColor = in.readString();
            GlassColor = in.readString();
            Pedestal = in.readString();
            Direction = in.readString();
            Lengthc = in.readString();
            width = in.readString();
            high = in.readString();
            CAddressAndPhone = in.readString();
            Specification = in.readString();
            RebateAmount = in.readDouble();
            VipPoint = in.readDouble();
            // Booleans travel as one byte each, and any nonzero byte reads back as true:
            // IsActivity true is written as 1, and 1 != 0 gives true again.
            IsActivity = in.readByte() != 0;
            IsVip = in.readByte() != 0;
            BeginTime = in.readLong();
            EndTime = in.readLong();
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
            MinSalesQuantity = in.readDouble();
            MaxSalesQuantity = in.readDouble();
            MinSalesPrice = in.readDouble();
            MaxPurchasePrice = in.readDouble();
            MemoryPrice = in.readDouble();
            ProductMenmonic = in.readString();
            ProductName = in.readString();
            ProductCode = in.readString();
            BasicUnitName = in.readString();
            WarehouseName = in.readString();
            DefaultLocationName = in.readString();
            CategoryName = in.readString();
            BrandName = in.readString();
            OrderCode = in.readString();
            PackSpec = in.readString();
            ProperyId1 = in.readInt();
            ProperyId2 = in.readInt();
            ProductProperyId1 = in.readInt();
            ProductProperyId2 = in.readInt();
            // createTypedArrayList returns null where the writer stored a null list, so these
            // three fields can be null after unparceling.
            ProductUnitList = in.createTypedArrayList(ProductUnitEntity.ValueEntity.CREATOR);
            ProperyList1 = in.createTypedArrayList(ProperyListEntity.CREATOR);
            ProperyList2 = in.createTypedArrayList(ProperyListEntity.CREATOR);
            SalesStockProductInfo = in.readString();
            ProductUnitName = in.readString();
            MemberPrice = in.readDouble();
            BaseMemberPrice = in.readDouble();
            DiscountValue = in.readString();
            // Read last because writeToParcel writes it last, after DiscountValue, although it is
            // declared near the top.
            BillCode = in.readString();
        }

        /**
         * 0 flags no special contents, such as file descriptors, in the parceled data.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes every field in the fixed sequence the Parcel constructor reads, and flags is not
         * consulted; a new field must go at the same position in both methods.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(priceFactor);
            dest.writeString(ProductProperyId1Name);
            dest.writeString(ProductProperyId2Name);
            dest.writeInt(Id);
            dest.writeInt(BillId);
            dest.writeInt(SalesType);
            dest.writeInt(WarehouseId);
            dest.writeInt(LocationId);
            dest.writeInt(ProductId);
            dest.writeString(BatchId);
            dest.writeDouble(Quantity);
            dest.writeDouble(BasicQuantity);
            dest.writeString(PackString);
            dest.writeInt(UnitId);
            dest.writeInt(BasicUnitId);
            dest.writeInt(PriceSystemId);
            dest.writeDouble(BasicUnitPrice);
            dest.writeDouble(ActualUnitPrice);
            dest.writeDouble(UnitPrice);
            dest.writeDouble(ActualPrice);
            dest.writeDouble(Discount);
            dest.writeFloat(TaxRate);
            dest.writeString(Remark);
            dest.writeDouble(TotalPrice);
            dest.writeInt(ReferenceBillId);
            dest.writeInt(ReferenceBillTypeId);
            dest.writeString(PrimaryBarcode);
            dest.writeInt(ReferenceBillItemId);
            dest.writeDouble(ReferencedQuantity);
            dest.writeString(WarehouseRemark);
            dest.writeDouble(OweQuantity);
            dest.writeDouble(OweReferencedQuantity);
            dest.writeInt(OweStatus);
            dest.writeString(OweRemark);
            dest.writeString(AluminumColor);
            dest.writeString(GlassColor);
            dest.writeString(Pedestal);
            dest.writeString(Direction);
            dest.writeString(Lengthc);
            dest.writeString(width);
            dest.writeString(high);
            dest.writeString(CAddressAndPhone);
            dest.writeString(Specification);
            dest.writeDouble(RebateAmount);
            dest.writeDouble(VipPoint);
            dest.writeByte((byte) (IsActivity ? 1 : 0));
            dest.writeByte((byte) (IsVip ? 1 : 0));
            dest.writeLong(BeginTime);
            dest.writeLong(EndTime);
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
            dest.writeDouble(MinSalesQuantity);
            dest.writeDouble(MaxSalesQuantity);
            dest.writeDouble(MinSalesPrice);
            dest.writeDouble(MaxPurchasePrice);
            dest.writeDouble(MemoryPrice);
            dest.writeString(ProductMenmonic);
            dest.writeString(ProductName);
            dest.writeString(ProductCode);
            dest.writeString(BasicUnitName);
            dest.writeString(WarehouseName);
            dest.writeString(DefaultLocationName);
            dest.writeString(CategoryName);
            dest.writeString(BrandName);
            dest.writeString(OrderCode);
            dest.writeString(PackSpec);
            dest.writeInt(ProperyId1);
            dest.writeInt(ProperyId2);
            dest.writeInt(ProductProperyId1);
            dest.writeInt(ProductProperyId2);
            // writeTypedList writes each element through its own writeToParcel, or a null marker
            // for a null list; the constructor reads them back at the matching spot with the
            // element CREATORs.
            dest.writeTypedList(ProductUnitList);
            dest.writeTypedList(ProperyList1);
            dest.writeTypedList(ProperyList2);
            dest.writeString(SalesStockProductInfo);
            dest.writeString(ProductUnitName);
            dest.writeDouble(MemberPrice);
            dest.writeDouble(BaseMemberPrice);
            dest.writeString(DiscountValue);
            dest.writeString(BillCode);
        }

        /**
         * Android uses this to rebuild instances. createFromParcel delegates to the Parcel
         * constructor, and newArray returns a typed array of the requested size with every slot
         * null.
         */
        public static final Creator<ValueEntity> CREATOR = new Creator<ValueEntity>() {
            @Override
            public ValueEntity createFromParcel(Parcel in) {
                return new ValueEntity(in);
            }

            @Override
            public ValueEntity[] newArray(int size) {
                return new ValueEntity[size];
            }
        };

        /**
         * Element type of ProperyList1 and ProperyList2. It is parceled under the same fixed-order
         * rule as ValueEntity, in the order Id, Level, Name, Ordinal, ParentId, Path,
         * ProductCount.
         */
        public static class ProperyListEntity implements Parcelable, Cloneable{

            public int Id;
            public int Level;
            public String Name;
            public int Ordinal;
            public int ParentId;
            public String Path;
            public int ProductCount;

            /**
             * Shallow copy as in ValueEntity.clone; all fields are primitives or strings, so the
             * copy shares no mutable state with the original.
             */
            @Override
            public ProperyListEntity clone() {
                ProperyListEntity obj = null;
                try {
                    obj = (ProperyListEntity) super.clone();
                }
                catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return obj;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * The order here must match the Parcel constructor below; Name and Path have no
             * initializer, so null values are possible and are written as null strings.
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

            /**
             * No-arg constructor that leaves the int fields at 0 and Name and Path null.
             */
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
             * Used by ValueEntity's Parcel constructor to rebuild the entries of ProperyList1 and
             * ProperyList2.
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
