/*
 * Describes the server's reply to saving or deleting a settlement method, together with the single
 * record it carries. The record can be written to and rebuilt from a Parcel, so it can travel
 * inside an Intent.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

/**
 * 结算方式：Save / Delete SettleMethod 的应答（读 HasError 和 Information）。ValueEntity 也是
 * SettleMethodListEntity 的行，并经 Intent 传给编辑界面。
 */
public class SettleMethodEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    /**
     * 一个结算方式。Type 1 为收款方式，2 为付款方式。
     */
    public static class ValueEntity implements Parcelable {

        public int Id;
        public int Type;
        public String Name;
        public boolean IsDefault;
        public int Ordinal;

        public ValueEntity() {
        }

        /**
         * Reads the fields back in exactly the order writeToParcel writes them. Changing one order
         * without the other mixes up the values.
         */
        protected ValueEntity(Parcel in) {
            Id = in.readInt();
            Type = in.readInt();
            Name = in.readString();
            IsDefault = in.readByte() != 0;
            Ordinal = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(Id);
            dest.writeInt(Type);
            dest.writeString(Name);
            // The boolean is stored as one byte, 1 for true and 0 for false, which the constructor
            // turns back with != 0.
            dest.writeByte((byte) (IsDefault ? 1 : 0));
            dest.writeInt(Ordinal);
        }

        /**
         * Android uses this creator to rebuild instances, and arrays of them, when an Intent extra
         * is read back.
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
