/*
 * Models one stock-allot bill with its item lines and lets those lines be moved between Android
 * components. Value is a single ValueEntity, not a list: the bill header with warehouse, location,
 * department, employee and audit fields, plus StockAllotBillItemList. Each
 * StockAllotBillItemListEntity is flattened by writeToParcel and rebuilt by CREATOR through the
 * Parcel constructor, and the two must handle the fields in the same order. Items can also be
 * copied with clone, which gives a shallow copy.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class StockAllotBillEntity extends EmptyEntity {


    /**
     * AffectedRowCount : 1
     * HasError : false
     * MValue : null
     * Value : {"Id":69,"AccMonthId":0,"CreatedUserId":10000,"BillTypeId":34000000,"CreatedTime":1512017217000,"ModifiedTime":0,"ModifiedUserId":0,"ModifiedDevice":"","Code":"DA0000069一","BillDate":1512028800000,"DepartmentId":10000102,"EmployeeId":25,"OutWarehouseId":79,"OutLocationId":0,"InWarehouseId":0,"InLocationId":0,"Remark":"","PrintedCount":0,"CreatedDevice":"","DepartmentName":"dd2","AuditedTime":1512017319000,"Status":1,"EmployeeName":"测试用户2","OutWarehouseName":"1222","OutLocationName":"","InWarehouseName":"","InLocationName":"","AuditedUserId":10000,"Driver":null,"DriverID":0,"ModifiedDescription":"","AllotBillPrice":"","StockAllotBillItemList":[{"Id":106,"BillId":69,"ProductId":878,"BatchId":null,"UnitId":51000000,"BasicUnitId":51000000,"BasicQuantity":2,"Remark":"11","Quantity":2,"TotalPrice":100,"BasicUnitPrice":50,"ProperyId1":0,"ProperyId2":0,"PackString":"1GSP","OutLocationId":0,"ProductName":"漆产(蓝)","ProductCode":"003013","Mnemonic":"001","PackSpec":"","CategoryName":"全部分类","BrandName":"全部品牌","ProductProperyId1":0,"ProductProperyId2":17,"OutLocationName":"","ProductUnitList":[{"Mnemonic":"GSPX","Code":"","Remark":"","Name":"GSPX","Scale":0,"ProductUnitId":51000001,"ProductId":0,"BasicProductUnitId":51000000}]}],"ProductLocationInfoList":[1111],"TotalPrice":100}
     * Tag : null
     * PageInfo : null
     * Information : null
     */

    public int AffectedRowCount;
    public Object MValue;
    public Object Tag;
    public Object PageInfo;
    public Object Information;
    /**
     * A single bill object, not the List the list entities use; the sample shows Id 69 with one
     * item line.
     */
    public ValueEntity Value;
    public boolean HasError;

    public static class ValueEntity {
        /**
         *
         * Id : 69
         * AccMonthId : 0
         * CreatedUserId : 10000
         * BillTypeId : 34000000
         * CreatedTime : 1512017217000
         * ModifiedTime : 0
         * ModifiedUserId : 0
         * ModifiedDevice :
         * Code : DA0000069一
         * BillDate : 1512028800000
         * DepartmentId : 10000102
         * EmployeeId : 25
         * OutWarehouseId : 79
         * OutLocationId : 0
         * InWarehouseId : 0
         * InLocationId : 0
         * Remark :
         * PrintedCount : 0
         * CreatedDevice :
         * DepartmentName : dd2
         * AuditedTime : 1512017319000
         * Status : 1
         * EmployeeName : 测试用户2
         * OutWarehouseName : 1222
         * OutLocationName :
         * InWarehouseName :
         * InLocationName :
         * AuditedUserId : 10000
         * Driver : null
         * DriverID : 0
         * ModifiedDescription :
         * AllotBillPrice :
         * StockAllotBillItemList : [{"Id":106,"BillId":69,"ProductId":878,"BatchId":null,"UnitId":51000000,"BasicUnitId":51000000,"BasicQuantity":2,"Remark":"11","Quantity":2,"TotalPrice":100,"BasicUnitPrice":50,"ProperyId1":0,"ProperyId2":0,"PackString":"1GSP","OutLocationId":0,"ProductName":"漆产(蓝)","ProductCode":"003013","Mnemonic":"001","PackSpec":"","CategoryName":"全部分类","BrandName":"全部品牌","ProductProperyId1":0,"ProductProperyId2":17,"OutLocationName":"","ProductUnitList":[{"Mnemonic":"GSPX","Code":"","Remark":"","Name":"GSPX","Scale":0,"ProductUnitId":51000001,"ProductId":0,"BasicProductUnitId":51000000}]}]
         * ProductLocationInfoList : [1111]
         * TotalPrice : 100.0
         */

        public int Id;
        public int AccMonthId;
        public int CreatedUserId;
        public int BillTypeId;
        public long CreatedTime;
        public long ModifiedTime;
        public int ModifiedUserId;
        public String ModifiedDevice;
        public String Code;
        public long BillDate;
        public int DepartmentId;
        public int EmployeeId;
        public int OutWarehouseId;
        public int OutLocationId;
        public int InWarehouseId;
        public int InLocationId;
        public String Remark;
        public int PrintedCount;
        public String CreatedDevice;
        public String DepartmentName;
        public long AuditedTime;
        public int Status;
        public String EmployeeName;
        public String OutWarehouseName;
        public String OutLocationName;
        public String InWarehouseName;
        public String InLocationName;
        public int AuditedUserId;
        /**
         * Untyped Object because the sample shows null; StockAllotBillInfoListEntity keeps Driver
         * as a String.
         */
        public Object Driver;
        public int DriverID;
        public String ModifiedDescription;
        public String AllotBillPrice;
        /**
         * Typed as Object even though the sample sends a JSON array, [1111], so readers must check
         * the runtime type before use.
         */
        public Object ProductLocationInfoList;
        /**
         * Bill total as sent; in the sample it equals the only line's TotalPrice of 100 (Quantity
         * 2 at BasicUnitPrice 50), but nothing here sums the lines.
         */
        public double TotalPrice;
        public List<StockAllotBillItemListEntity> StockAllotBillItemList;
        /**
         * One line of the allot bill; it is Parcelable so it can be written into a Parcel, and
         * Cloneable so clone can call Object.clone without throwing.
         */
        public static class StockAllotBillItemListEntity implements Parcelable ,Cloneable{
            /**
             * Id : 106
             * BillId : 69
             * ProductId : 878
             * BatchId : null
             * UnitId : 51000000
             * BasicUnitId : 51000000
             * BasicQuantity : 2.0
             * Remark : 11
             * Quantity : 2.0
             * TotalPrice : 100.0
             * BasicUnitPrice : 50.0
             * ProperyId1 : 0
             * ProperyId2 : 0
             * PackString : 1GSP
             * OutLocationId : 0
             * ProductName : 漆产(蓝)
             * ProductCode : 003013
             * Mnemonic : 001
             * PackSpec :
             * CategoryName : 全部分类
             * BrandName : 全部品牌
             * ProductProperyId1 : 0
             * ProductProperyId2 : 17
             * OutLocationName :
             * ProductUnitList : [{"Mnemonic":"GSPX","Code":"","Remark":"","Name":"GSPX","Scale":0,"ProductUnitId":51000001,"ProductId":0,"BasicProductUnitId":51000000}]
             */

            public int Id;
            public int BillId;
            public int ProductId;
            public String BatchId;
            public int UnitId;
            public int BasicUnitId;
            public double BasicQuantity;
            public String Remark;
            public double Quantity;
            public double TotalPrice;
            public double BasicUnitPrice;
            public int ProperyId1;
            public int ProperyId2;
            public String PackString;
            public int OutLocationId;
            public String ProductName;
            public String ProductCode;
            public String Mnemonic;
            public String PackSpec;
            public String CategoryName;
            public String BrandName;
            public int ProductProperyId1;
            public int ProductProperyId2;
            public String OutLocationName;
            /**
             * The element type must be Parcelable for the writeTypedList and createTypedArrayList
             * calls below, which use ProductUnitEntity.ValueEntity.CREATOR.
             */
            public List<ProductUnitEntity.ValueEntity> ProductUnitList;

            /**
             * Returns a shallow copy from Object.clone: primitives and String references are
             * copied, but ProductUnitList is the same list object in both, so adding or removing
             * units on the copy changes the original. Because this class implements Cloneable, the
             * CloneNotSupportedException branch is not reached, and the method returns the copy
             * rather than null.
             */
            @Override
            public StockAllotBillItemListEntity clone() {
                StockAllotBillItemListEntity stockAllotBillItem = null;
                try {
                    stockAllotBillItem = (StockAllotBillItemListEntity) super.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return stockAllotBillItem;
            }

            /**
             * Returns 0 because no field holds a file descriptor.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Writes every field by position, with no keys. The Parcel constructor must read the
             * same types in the same order, and that order is not the declaration order:
             * ProperyId1 and ProperyId2 come after OutLocationName. Dropping or moving one write
             * without the matching read shifts every later value; for example, a missing
             * writeInt(Id) would load BillId's value into Id. Null strings survive through
             * writeString and readString.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.Id);
                dest.writeInt(this.BillId);
                dest.writeInt(this.ProductId);
                dest.writeString(this.BatchId);
                dest.writeInt(this.UnitId);
                dest.writeInt(this.BasicUnitId);
                dest.writeDouble(this.BasicQuantity);
                dest.writeString(this.Remark);
                dest.writeDouble(this.Quantity);
                dest.writeDouble(this.TotalPrice);
                dest.writeDouble(this.BasicUnitPrice);
                dest.writeString(this.PackString);
                dest.writeInt(this.OutLocationId);
                dest.writeString(this.ProductName);
                dest.writeString(this.ProductCode);
                dest.writeString(this.Mnemonic);
                dest.writeString(this.PackSpec);
                dest.writeString(this.CategoryName);
                dest.writeString(this.BrandName);
                dest.writeString(this.OutLocationName);
                dest.writeInt(this.ProperyId1);
                dest.writeInt(this.ProperyId2);
                dest.writeInt(this.ProductProperyId1);
                dest.writeInt(this.ProductProperyId2);
                // Writes the list size and then each unit through its own writeToParcel, or -1 for
                // a null list, so ProductUnitEntity.ValueEntity must read back exactly what it
                // writes.
                dest.writeTypedList(this.ProductUnitList);
            }

            /**
             * Needed because declaring the Parcel constructor removes Java's implicit no-arg
             * constructor.
             */
            public StockAllotBillItemListEntity() {
            }

            /**
             * Rebuilds an item from a Parcel produced by writeToParcel, reading each value in the
             * order it was written; it is protected and reached through CREATOR.createFromParcel.
             */
            protected StockAllotBillItemListEntity(Parcel in) {
                this.Id = in.readInt();
                this.BillId = in.readInt();
                this.ProductId = in.readInt();
                this.BatchId = in.readString();
                this.UnitId = in.readInt();
                this.BasicUnitId = in.readInt();
                this.BasicQuantity = in.readDouble();
                this.Remark = in.readString();
                this.Quantity = in.readDouble();
                this.TotalPrice = in.readDouble();
                this.BasicUnitPrice = in.readDouble();
                this.PackString = in.readString();
                this.OutLocationId = in.readInt();
                this.ProductName = in.readString();
                this.ProductCode = in.readString();
                this.Mnemonic = in.readString();
                this.PackSpec = in.readString();
                this.CategoryName = in.readString();
                this.BrandName = in.readString();
                this.OutLocationName = in.readString();
                this.ProperyId1 = in.readInt();
                this.ProperyId2 = in.readInt();
                this.ProductProperyId1 = in.readInt();
                this.ProductProperyId2 = in.readInt();
                // Each unit is rebuilt with the unit type's CREATOR; a -1 size written for a null
                // list yields null here, not an empty list.
                this.ProductUnitList = in.createTypedArrayList(ProductUnitEntity.ValueEntity.CREATOR);
            }

            /**
             * Android looks up this public static final field by the name CREATOR when
             * unparcelling the type, so the name must not change.
             */
            public static final Parcelable.Creator<StockAllotBillItemListEntity> CREATOR = new Parcelable.Creator<StockAllotBillItemListEntity>() {
                @Override
                public StockAllotBillItemListEntity createFromParcel(Parcel source) {
                    return new StockAllotBillItemListEntity(source);
                }

                @Override
                public StockAllotBillItemListEntity[] newArray(int size) {
                    return new StockAllotBillItemListEntity[size];
                }
            };
        }
    }
}
