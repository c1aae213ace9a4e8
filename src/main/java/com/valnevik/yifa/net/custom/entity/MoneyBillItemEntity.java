/*
 * Holds a result whose Value is one line of a money bill, linking the bill through BillId to a
 * referenced bill with that bill's code, type name and amounts. ValueEntity is Parcelable, so
 * lists of these lines can be moved with the typed-list Parcel calls. writeToParcel and the Parcel
 * constructor share one field order.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class MoneyBillItemEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public ValueEntity Value;

    public static class ValueEntity implements Parcelable {

        public int Id;
        public int BillId;
        public int ReferenceBillId;
        public int ReferenceBillTypeId;
        public double Amount;
        public String Remark;
        public String ReferenceBillCode;
        public String ReferenceBillTypeName;
        public double ReferenceBillAmount;
        public double ReferenceBillFinishedAmount;
        public double ReferenceBillUnfinishedAmount;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.Id);
            dest.writeInt(this.BillId);
            dest.writeInt(this.ReferenceBillId);
            dest.writeInt(this.ReferenceBillTypeId);
            dest.writeDouble(this.Amount);
            dest.writeString(this.Remark);
            dest.writeString(this.ReferenceBillCode);
            dest.writeString(this.ReferenceBillTypeName);
            dest.writeDouble(this.ReferenceBillAmount);
            dest.writeDouble(this.ReferenceBillFinishedAmount);
            dest.writeDouble(this.ReferenceBillUnfinishedAmount);
        }

        public ValueEntity() {
        }

        protected ValueEntity(Parcel in) {
            this.Id = in.readInt();
            this.BillId = in.readInt();
            this.ReferenceBillId = in.readInt();
            this.ReferenceBillTypeId = in.readInt();
            this.Amount = in.readDouble();
            this.Remark = in.readString();
            this.ReferenceBillCode = in.readString();
            this.ReferenceBillTypeName = in.readString();
            this.ReferenceBillAmount = in.readDouble();
            this.ReferenceBillFinishedAmount = in.readDouble();
            this.ReferenceBillUnfinishedAmount = in.readDouble();
        }

        /**
         * Creator resolves to Parcelable.Creator because ValueEntity implements Parcelable, which
         * makes the nested interface visible without qualification. Android finds this factory by
         * the exact name CREATOR, so it must stay public static final.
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
