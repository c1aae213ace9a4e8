/*
 * One delivery address tied to a trader, stored as an Android Parcelable. writeToParcel emits
 * Address, Id and TraderId in that order, and the Parcel constructor reads them back in the same
 * order. CREATOR is the entry point Android uses to rebuild an instance.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

/*"Address":  "厦门",
            "Id":  3,
            "TraderId":  1002*/

public class TradeDeliveryAddressEntity implements Parcelable {
    //交货地址
    public String Address;
    public int Id;
    public int TraderId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Address);
        dest.writeInt(this.Id);
        dest.writeInt(this.TraderId);
    }

    public TradeDeliveryAddressEntity() {
    }

    protected TradeDeliveryAddressEntity(Parcel in) {
        this.Address = in.readString();
        this.Id = in.readInt();
        this.TraderId = in.readInt();
    }

    /**
     * newArray only allocates an array of nulls; createFromParcel is what fills instances.
     */
    public static final Parcelable.Creator<TradeDeliveryAddressEntity> CREATOR = new Parcelable.Creator<TradeDeliveryAddressEntity>() {
        @Override
        public TradeDeliveryAddressEntity createFromParcel(Parcel source) {
            return new TradeDeliveryAddressEntity(source);
        }

        @Override
        public TradeDeliveryAddressEntity[] newArray(int size) {
            return new TradeDeliveryAddressEntity[size];
        }
    };
}
