/*
 * Holds a list reply whose Value items can travel through an Android Parcel. ValueEntity's
 * writeToParcel and its Parcel constructor go through the same 13 fields in the same order,
 * because a Parcel stores values by position and not by name. A field added to only one side, or
 * moved, shifts every later read.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class AccSubjectListEntity extends EmptyEntity {

    public boolean HasError;
    public Object Information;
    public Object Tag;
    public Object PageInfo;
    public Object MValue;
    public int AffectedRowCount;
    public List<ValueEntity> Value;

    public static class ValueEntity implements Parcelable {

        public int Id;
        public String Code;
        public String Name;
        public int ParentId;
        public String Mnemonic;
        public int ClassId;
        public boolean IsDebit;
        public boolean IsInternal;
        public int Level;
        public String Path;
        public int DepartmentId;
        public String ExDepartmentIdPath;
        public int VipSubject;

        @Override
        public int describeContents() {
            // No file descriptors are written, so the flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.Id);
            dest.writeString(this.Code);
            dest.writeString(this.Name);
            dest.writeInt(this.ParentId);
            dest.writeString(this.Mnemonic);
            dest.writeInt(this.ClassId);
            // Each boolean is one byte, 1 for true and 0 for false; the reading side treats any
            // nonzero byte as true.
            dest.writeByte(this.IsDebit ? (byte) 1 : (byte) 0);
            dest.writeByte(this.IsInternal ? (byte) 1 : (byte) 0);
            dest.writeInt(this.Level);
            dest.writeString(this.Path);
            dest.writeInt(this.DepartmentId);
            dest.writeString(this.ExDepartmentIdPath);
            dest.writeInt(this.VipSubject);
        }

        public ValueEntity() {
        }

        /**
         * Protected, so other code rebuilds items through CREATOR; the reads must mirror
         * writeToParcel exactly.
         */
        protected ValueEntity(Parcel in) {
            this.Id = in.readInt();
            this.Code = in.readString();
            this.Name = in.readString();
            this.ParentId = in.readInt();
            this.Mnemonic = in.readString();
            this.ClassId = in.readInt();
            this.IsDebit = in.readByte() != 0;
            this.IsInternal = in.readByte() != 0;
            this.Level = in.readInt();
            this.Path = in.readString();
            this.DepartmentId = in.readInt();
            this.ExDepartmentIdPath = in.readString();
            this.VipSubject = in.readInt();
        }

        /**
         * Android looks up this static CREATOR field to rebuild single items and arrays of items
         * from a Parcel.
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
