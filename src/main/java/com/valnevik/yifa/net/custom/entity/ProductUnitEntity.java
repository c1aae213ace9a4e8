/*
 * A response envelope whose Value is one unit, plus the unit type itself, which product lists,
 * product details and bill line items share. A unit carries two conversion rates and two flags. It
 * is Parcelable so any list holding units can be parcelled, with the flags written as single
 * bytes.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

/**
 * 货品单位：Create ProductUnit 的应答，Value 是一个单位模板。ValueEntity 也是各单据明细、货品列表和
 * 货品详情里 ProductUnitList 的元素类型。
 */
public class ProductUnitEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    /**
     * 一个单位。Factor 是对上一级单位的换算率，BasicFactor 是对基本单位的换算率（基本单位两者都是 1）。
     * 明细行经 Parcel 传递时用 writeTypedList/CREATOR 带上单位列表，所以字段的写读顺序必须一致。
     */
    public static class ValueEntity implements Parcelable {

        public int Id;
        public int ProductId;
        public String Name;
        public double Factor;
        /**
         * Example: take piece, box of 12 pieces and case of 6 boxes. The case has Factor 6 and
         * BasicFactor 72 (6 x 12), so 2 cases are 144 pieces.
         */
        public double BasicFactor;
        /**
         * IsBasic and IsDefault are independent flags. Nothing in this class requires exactly one
         * unit to have either.
         */
        public boolean IsBasic;
        public boolean IsDefault;
        public int Ordinal;

        public ValueEntity() {
        }

        /**
         * Reads in write order: int, int, String, double, double, byte, byte, int.
         */
        protected ValueEntity(Parcel in) {
            Id = in.readInt();
            ProductId = in.readInt();
            Name = in.readString();
            Factor = in.readDouble();
            BasicFactor = in.readDouble();
            // A nonzero byte reads as true, and writeToParcel writes only 1 or 0.
            IsBasic = in.readByte() != 0;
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
            dest.writeInt(ProductId);
            dest.writeString(Name);
            dest.writeDouble(Factor);
            dest.writeDouble(BasicFactor);
            dest.writeByte((byte) (IsBasic ? 1 : 0));
            dest.writeByte((byte) (IsDefault ? 1 : 0));
            dest.writeInt(Ordinal);
        }

        /**
         * Used by GoodsListEntity's Parcel constructor to rebuild ProductUnitList.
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
