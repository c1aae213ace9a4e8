/*
 * Holds a list reply whose Value items each carry 27 public fields and can travel through an
 * Android Parcel. writeToParcel and the Parcel constructor walk those fields in the same order,
 * because a Parcel keeps values by position and not by name. Any field added to one side must go
 * in at the same place on the other, or every later read picks up the wrong value. CREATOR ties
 * the two sides together for Android.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class AgentListEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object Tag;
    public Object PageInfo;
    public Object MValue;
    public int AffectedRowCount;
    public List<ValueEntity> Value;

    /**
     * Only the items implement Parcelable, so a whole reply is passed along as its Value list.
     */
    public static class ValueEntity implements Parcelable {

        public int Id;
        public String Code;
        public String Name;
        public String StatusName;
        public String Sex;
        public long BirthDate;
        public String IdCardNo;
        public String Phone;
        public String HomePhone;
        public String Email;
        public String Address;
        public String NativePlace;
        public long AppointmentTime;
        public String WageAccount;
        public long DimissionTime;
        public String ClassName;
        public String EducationName;
        public String PositionName;
        public String DepartmentName;
        public String DepartmentNamePath;
        public String DepartmentIdPath;
        public int DepartmentId;
        public int Status;
        public int ClassId;
        public int PositionId;
        public int EducationId;
        public boolean IsSystemUser;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // String fields may be null, since writeString and readString carry null through. The
            // int, long and boolean fields are primitives that start at 0 or false in a new
            // instance.
            dest.writeInt(this.Id);
            dest.writeString(this.Code);
            dest.writeString(this.Name);
            dest.writeString(this.StatusName);
            dest.writeString(this.Sex);
            // BirthDate, AppointmentTime and DimissionTime are the only long fields, so each must
            // stay paired with readLong on the reading side.
            dest.writeLong(this.BirthDate);
            dest.writeString(this.IdCardNo);
            dest.writeString(this.Phone);
            dest.writeString(this.HomePhone);
            dest.writeString(this.Email);
            dest.writeString(this.Address);
            dest.writeString(this.NativePlace);
            dest.writeLong(this.AppointmentTime);
            dest.writeString(this.WageAccount);
            dest.writeLong(this.DimissionTime);
            dest.writeString(this.ClassName);
            dest.writeString(this.EducationName);
            dest.writeString(this.PositionName);
            dest.writeString(this.DepartmentName);
            dest.writeString(this.DepartmentNamePath);
            dest.writeString(this.DepartmentIdPath);
            dest.writeInt(this.DepartmentId);
            dest.writeInt(this.Status);
            dest.writeInt(this.ClassId);
            dest.writeInt(this.PositionId);
            dest.writeInt(this.EducationId);
            // The boolean goes last as a single byte, 1 or 0, and the reader treats any nonzero
            // byte as true.
            dest.writeByte(this.IsSystemUser ? (byte) 1 : (byte) 0);
        }

        /**
         * The public no-argument constructor builds an empty item; the protected Parcel
         * constructor is reached only through CREATOR.
         */
        public ValueEntity() {
        }

        /**
         * Reads in exactly the order writeToParcel writes; swapping two String reads would
         * silently exchange their values.
         */
        protected ValueEntity(Parcel in) {
            this.Id = in.readInt();
            this.Code = in.readString();
            this.Name = in.readString();
            this.StatusName = in.readString();
            this.Sex = in.readString();
            this.BirthDate = in.readLong();
            this.IdCardNo = in.readString();
            this.Phone = in.readString();
            this.HomePhone = in.readString();
            this.Email = in.readString();
            this.Address = in.readString();
            this.NativePlace = in.readString();
            this.AppointmentTime = in.readLong();
            this.WageAccount = in.readString();
            this.DimissionTime = in.readLong();
            this.ClassName = in.readString();
            this.EducationName = in.readString();
            this.PositionName = in.readString();
            this.DepartmentName = in.readString();
            this.DepartmentNamePath = in.readString();
            this.DepartmentIdPath = in.readString();
            this.DepartmentId = in.readInt();
            this.Status = in.readInt();
            this.ClassId = in.readInt();
            this.PositionId = in.readInt();
            this.EducationId = in.readInt();
            this.IsSystemUser = in.readByte() != 0;
        }

        /**
         * Android finds this static field to rebuild items and arrays from a Parcel.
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
