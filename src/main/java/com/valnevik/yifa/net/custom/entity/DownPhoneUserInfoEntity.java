/*
 * Holds a result envelope whose Value payload, ValueEntity, carries connection and account
 * details: UId, MainUrl, Host, Port, AccsetId, UserCode, Version, ExtandValue and KeyCode. Only
 * ValueEntity is Parcelable, so it can go into a Bundle or Intent on its own; the envelope fields
 * around it are plain public fields with no parceling.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class DownPhoneUserInfoEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object PageInfo;
    public int AffectedRowCount;
    public Object Tag;
    public Object MValue;
    public ValueEntity Value;

    public static class ValueEntity implements Parcelable {

        public String UId;
        public String MainUrl;
        public String Host;
        public int Port;
        public int AccsetId;
        public String UserCode;
        public String Version;
        public String ExtandValue;
        public String KeyCode;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.UId);
            dest.writeString(this.MainUrl);
            dest.writeString(this.Host);
            dest.writeInt(this.Port);
            dest.writeInt(this.AccsetId);
            dest.writeString(this.UserCode);
            dest.writeString(this.Version);
            dest.writeString(this.ExtandValue);
            dest.writeString(this.KeyCode);
        }

        public ValueEntity() {
        }

        protected ValueEntity(Parcel in) {
            this.UId = in.readString();
            this.MainUrl = in.readString();
            this.Host = in.readString();
            this.Port = in.readInt();
            this.AccsetId = in.readInt();
            this.UserCode = in.readString();
            this.Version = in.readString();
            this.ExtandValue = in.readString();
            this.KeyCode = in.readString();
        }

        /**
         * Android looks up this factory by the exact name CREATOR when unparceling, so it must
         * stay public static final under that name.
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
