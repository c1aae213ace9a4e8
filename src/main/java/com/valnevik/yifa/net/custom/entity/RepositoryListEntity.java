/*
 * Holds a list result whose ValueEntity rows can be passed through an Android Parcel.
 * writeToParcel and the Parcel constructor use their own field order rather than the declaration
 * order, and the two must stay in step. CREATOR exposes the Parcel constructor to Android when a
 * row is unparcelled.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

/**
 * desc   : 仓库列表
 */
public class RepositoryListEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    public List<ValueEntity> Value;

    public static class ValueEntity implements Parcelable {

        public int Id;
        public String Code;
        public String Name;
        public String Sign;
        public int Status;
        public int TypeId;
        public String TypeName;
        public boolean LockStock;
        public int TraderId;
        public String TraderName;
        public String StatusName;


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order Id, Code, Sign, TypeName, TraderName, StatusName, TypeId, Status, Name,
         * TraderId, LockStock is the wire format. The constructor below reads the same sequence,
         * and any new field must be added to both at the same position.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.Id);
            dest.writeString(this.Code);
            dest.writeString(this.Sign);
            dest.writeString(this.TypeName);
            dest.writeString(this.TraderName);
            dest.writeString(this.StatusName);
            dest.writeInt(this.TypeId);
            dest.writeInt(this.Status);
            dest.writeString(this.Name);
            dest.writeInt(this.TraderId);
            // LockStock travels as a single byte, 1 for true and 0 for false; the reader treats
            // any nonzero byte as true.
            dest.writeByte(this.LockStock ? (byte) 1 : (byte) 0);
        }

        /**
         * Keeps every field at its default: 0, false or null.
         */
        public ValueEntity() {
        }

        protected ValueEntity(Parcel in) {
            this.Id = in.readInt();
            this.Code = in.readString();
            this.Sign = in.readString();
            this.TypeName = in.readString();
            this.TraderName = in.readString();
            this.StatusName = in.readString();
            this.TypeId = in.readInt();
            this.Status = in.readInt();
            this.Name = in.readString();
            this.TraderId = in.readInt();
            this.LockStock = in.readByte() != 0;
        }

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
