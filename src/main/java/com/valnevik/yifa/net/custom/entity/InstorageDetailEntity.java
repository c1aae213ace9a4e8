/*
 * Holds a result envelope whose Value is one bill record, ValueEntity: header ids, amounts, audit
 * and accounting stamps, freight fields, and a nested list of PurchaseEnterBillItem.ValueEntity
 * lines. ValueEntity is Parcelable, so a bill and its item lines can travel in an Intent or
 * Bundle. writeToParcel and the Parcel constructor walk the same field order, and CREATOR ties the
 * two together. The envelope itself is not parceled.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class InstorageDetailEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public ValueEntity Value;

    public static class ValueEntity implements Parcelable {

        public int Id;
        public String Code;
        public int BillTypeId;
        public int Status;
        public long BillDate;
        public int AccMonthId;
        public int TraderId;
        public int DepartmentId;
        public int EmployeeId;
        public int WarehouseId;
        public double Amount;
        public String InvoiceType;
        public String InvoiceNo;
        public String PayMethod;
        public double FinishedAmount;
        public int CreatedUserId;
        public long CreatedTime;
        public String CreatedDevice;
        public int ModifiedUserId;
        public long ModifiedTime;
        public String ModifiedDevice;
        public String ModifiedDescription;
        public int AuditedUserId;
        public long AuditedTime;
        public int AccountedUserId;
        public long AccountedTime;
        public long FinishedTime;
        public int PrintedCount;
        public String Remark;
        public int Qty;
        public int DriverID;
        public String Driver;
        public String DepartmentName;
        public String ExTraderName;
        public String EmployeeName;
        public String ExWarehouseName;
        /**
         * The element type must implement Parcelable, because writeTypedList and
         * createTypedArrayList below move this list through PurchaseEnterBillItem.ValueEntity's
         * own writeToParcel and CREATOR.
         */
        public List<PurchaseEnterBillItem.ValueEntity> PurchaseEnterBillItemList;
        public double Freight;
        public int FreightTraderId;
        public double FreightFinishedAmount;


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.Id);
            dest.writeString(this.Code);
            dest.writeInt(this.BillTypeId);
            dest.writeInt(this.Status);
            dest.writeLong(this.BillDate);
            dest.writeInt(this.AccMonthId);
            dest.writeInt(this.TraderId);
            dest.writeInt(this.DepartmentId);
            dest.writeInt(this.EmployeeId);
            dest.writeInt(this.WarehouseId);
            dest.writeDouble(this.Amount);
            dest.writeString(this.InvoiceType);
            dest.writeString(this.InvoiceNo);
            dest.writeString(this.PayMethod);
            dest.writeDouble(this.FinishedAmount);
            dest.writeInt(this.CreatedUserId);
            dest.writeLong(this.CreatedTime);
            dest.writeString(this.CreatedDevice);
            dest.writeInt(this.ModifiedUserId);
            dest.writeLong(this.ModifiedTime);
            dest.writeString(this.ModifiedDevice);
            dest.writeString(this.ModifiedDescription);
            dest.writeInt(this.AuditedUserId);
            dest.writeLong(this.AuditedTime);
            dest.writeInt(this.AccountedUserId);
            dest.writeLong(this.AccountedTime);
            dest.writeLong(this.FinishedTime);
            dest.writeInt(this.PrintedCount);
            dest.writeString(this.Remark);
            dest.writeInt(this.Qty);
            dest.writeInt(this.DriverID);
            dest.writeString(this.Driver);
            dest.writeString(this.DepartmentName);
            dest.writeString(this.ExTraderName);
            dest.writeString(this.EmployeeName);
            dest.writeString(this.ExWarehouseName);
            // A null list is written as a -1 length marker, and createTypedArrayList turns that
            // marker back into null. A bill with no list therefore comes back with a null list
            // rather than an empty one, while an empty list comes back empty.
            dest.writeTypedList(this.PurchaseEnterBillItemList);
            dest.writeDouble(this.Freight);
            dest.writeInt(this.FreightTraderId);
            dest.writeDouble(this.FreightFinishedAmount);
        }

        /**
         * Leaves every field at its Java default of 0, 0.0 or null. Because a Parcel constructor
         * is declared, Java generates no default constructor, so this one is required to build
         * instances without a Parcel.
         */
        public ValueEntity() {
        }

        /**
         * Reads in exactly the order writeToParcel wrote, with matching types. Parcel stores no
         * field names or tags, so a mismatch cannot be detected or recovered from.
         */
        protected ValueEntity(Parcel in) {
            this.Id = in.readInt();
            this.Code = in.readString();
            this.BillTypeId = in.readInt();
            this.Status = in.readInt();
            this.BillDate = in.readLong();
            this.AccMonthId = in.readInt();
            this.TraderId = in.readInt();
            this.DepartmentId = in.readInt();
            this.EmployeeId = in.readInt();
            this.WarehouseId = in.readInt();
            this.Amount = in.readDouble();
            this.InvoiceType = in.readString();
            this.InvoiceNo = in.readString();
            this.PayMethod = in.readString();
            this.FinishedAmount = in.readDouble();
            this.CreatedUserId = in.readInt();
            this.CreatedTime = in.readLong();
            this.CreatedDevice = in.readString();
            this.ModifiedUserId = in.readInt();
            this.ModifiedTime = in.readLong();
            this.ModifiedDevice = in.readString();
            this.ModifiedDescription = in.readString();
            this.AuditedUserId = in.readInt();
            this.AuditedTime = in.readLong();
            this.AccountedUserId = in.readInt();
            this.AccountedTime = in.readLong();
            this.FinishedTime = in.readLong();
            this.PrintedCount = in.readInt();
            this.Remark = in.readString();
            this.Qty = in.readInt();
            this.DriverID = in.readInt();
            this.Driver = in.readString();
            this.DepartmentName = in.readString();
            this.ExTraderName = in.readString();
            this.EmployeeName = in.readString();
            this.ExWarehouseName = in.readString();
            // Rebuilds the item list through the element class's CREATOR and yields an ArrayList,
            // or null when the list was written as null.
            this.PurchaseEnterBillItemList = in.createTypedArrayList(PurchaseEnterBillItem.ValueEntity.CREATOR);
            this.Freight = in.readDouble();
            this.FreightTraderId = in.readInt();
            this.FreightFinishedAmount = in.readDouble();
        }

        /**
         * Android finds this factory by the exact name CREATOR through reflection when unparceling
         * ValueEntity, so it must stay public static final.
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
