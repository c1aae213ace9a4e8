/*
 * One contact person of a trader, parceled by hand. The Parcel constructor and writeToParcel walk
 * the same sequence: two ints, six Strings, seven longs and a final int. The long fields hold time
 * values as plain numbers, and nothing in this class converts or validates them.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class TraderContactEntity implements Parcelable {

    /**
     * Id : 174
     * TraderId : 6
     * ContactName : 联系人
     * Phone :
     * Mobile :
     * Email :
     * Address :
     * Fax :
     * ModifiedTime : /Date(-62135596800000)/
     * CreatedTime : /Date(-62135596800000)/
     * modify_date : /Date(1436889600000)/
     * oper_date : /Date(-62135596800000)/
     * vip_start_date : /Date(-62135596800000)/
     * vip_end_date : /Date(2015286400000)/
     * birthday : /Date(-62135596800000)/
     * card_id : 0
     */

    public int Id;
    public int TraderId;
    public String ContactName;
    public String Phone;
    public String Mobile;
    public String Email;
    public String Address;
    public String Fax;
    public long ModifiedTime;
    public long CreatedTime;
    public long modify_date;
    public long oper_date;
    public long vip_start_date;
    public long vip_end_date;
    public long birthday;
    public int card_id;

    /**
     * CreatedTime is read after birthday, not in declaration order. This matches writeToParcel.
     * Moving it in only one of the two methods would swap it with the longs it passes and shift
     * everything between them.
     */
    protected TraderContactEntity(Parcel in) {
        Id = in.readInt();
        TraderId = in.readInt();
        ContactName = in.readString();
        Phone = in.readString();
        Mobile = in.readString();
        Email = in.readString();
        Address = in.readString();
        Fax = in.readString();
        ModifiedTime = in.readLong();
        modify_date = in.readLong();
        oper_date = in.readLong();
        vip_start_date = in.readLong();
        vip_end_date = in.readLong();
        birthday = in.readLong();
        CreatedTime = in.readLong();
        card_id = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeInt(TraderId);
        dest.writeString(ContactName);
        dest.writeString(Phone);
        dest.writeString(Mobile);
        dest.writeString(Email);
        dest.writeString(Address);
        dest.writeString(Fax);
        dest.writeLong(ModifiedTime);
        dest.writeLong(modify_date);
        dest.writeLong(oper_date);
        dest.writeLong(vip_start_date);
        dest.writeLong(vip_end_date);
        dest.writeLong(birthday);
        dest.writeLong(CreatedTime);
        dest.writeInt(card_id);
    }

    /**
     * This is the entry point Android uses to unparcel a contact. It forwards to the protected
     * constructor, so callers never read a Parcel themselves.
     */
    public static final Creator<TraderContactEntity> CREATOR = new Creator<TraderContactEntity>() {
        @Override
        public TraderContactEntity createFromParcel(Parcel in) {
            return new TraderContactEntity(in);
        }

        @Override
        public TraderContactEntity[] newArray(int size) {
            return new TraderContactEntity[size];
        }
    };

    /**
     * Leaves every field at its default, for building a contact directly in code.
     */
    public TraderContactEntity() {
    }
}
