/*
 * A response envelope plus a Parcelable location type. The location writes and reads its four
 * fields in the same order, Id, Name, Remark, Ordinal, so it can cross screens inside an Intent or
 * a typed list.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

/**
 * 仓库货位：Delete ProductLocation 的应答（只读 HasError 和 Information）。ValueEntity 是仓库详情
 * ProductLocationList 的元素，也经 Intent 在仓库详情和货位编辑界面之间传递。
 */
public class ProductLocationEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public ValueEntity Value;

    /**
     * 一个货位。新建的货位 Id 为 0，由服务端在保存仓库时分配。
     */
    public static class ValueEntity implements Parcelable {

        public int Id;
        public String Name;
        public String Remark;
        /**
         * The location's position in the list, parcelled as the last field.
         */
        public int Ordinal;

        public ValueEntity() {
        }

        /**
         * Reads int, String, String, int, matching writeToParcel.
         */
        protected ValueEntity(Parcel in) {
            Id = in.readInt();
            Name = in.readString();
            Remark = in.readString();
            Ordinal = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(Id);
            dest.writeString(Name);
            dest.writeString(Remark);
            dest.writeInt(Ordinal);
        }

        /**
         * Lets an Intent extra or a typed list rebuild locations.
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
