/*
 * Holds a paged customer list and lets it travel between Android components as a Parcelable. Three
 * levels implement Parcelable. The wrapper writes HasError, AffectedRowCount, the nested
 * PageInfoEntity and the typed list of ValueEntity rows, and each ValueEntity in turn writes its
 * scalars and its own nested lists. A Parcel is read by position with no field names, so each
 * level's Parcel constructor must read fields in exactly the order writeToParcel wrote them.
 * Information, MValue and Tag are not written, so they come back null after a round trip.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class CustomerListEntity extends EmptyEntity implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild an instance. The field must be public, static and
     * named CREATOR for the framework to find it.
     */
    public static final Creator<CustomerListEntity> CREATOR = new Creator<CustomerListEntity>() {
        @Override
        public CustomerListEntity createFromParcel(Parcel source) {
            return new CustomerListEntity(source);
        }

        @Override
        public CustomerListEntity[] newArray(int size) {
            return new CustomerListEntity[size];
        }
    };

    public boolean HasError;
    public int AffectedRowCount;
    /**
     * Typed as PageInfoEntity here, not Object as in the other wrappers, so it can be parceled.
     */
    public PageInfoEntity PageInfo;
    public Object Information;
    public Object MValue;
    public Object Tag;
    public List<ValueEntity> Value;

    /**
     * Empty constructor, needed because declaring the protected Parcel constructor removes the
     * implicit default one.
     */
    public CustomerListEntity() {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A boolean is written as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte(this.HasError ? (byte) 1 : (byte) 0);
        dest.writeInt(this.AffectedRowCount);
        // writeParcelable records the class name before the content. A null PageInfo is written as
        // null and read back as null.
        dest.writeParcelable(this.PageInfo, flags);
        // writeTypedList writes the size and then each ValueEntity. A null list is written as -1
        // and read back as null, and an empty list comes back empty.
        dest.writeTypedList(this.Value);
    }

    /**
     * Reads in the same order as writeToParcel: byte, int, parcelable, list. A new field must be
     * added at the same position in both methods, or every later read shifts.
     */
    protected CustomerListEntity(Parcel in) {
        this.HasError = in.readByte() != 0;
        this.AffectedRowCount = in.readInt();
        // The class loader lets the recorded class name be resolved back to PageInfoEntity.
        this.PageInfo = in.readParcelable(PageInfoEntity.class.getClassLoader());
        // Builds each element with ValueEntity.CREATOR and returns an ArrayList.
        this.Value = in.createTypedArrayList(ValueEntity.CREATOR);
    }

    /**
     * Paging state of the list. All five fields are parceled, in declaration order.
     */
    public static class PageInfoEntity implements Parcelable {
        public static final Creator<PageInfoEntity> CREATOR = new Creator<PageInfoEntity>() {
            @Override
            public PageInfoEntity createFromParcel(Parcel source) {
                return new PageInfoEntity(source);
            }

            @Override
            public PageInfoEntity[] newArray(int size) {
                return new PageInfoEntity[size];
            }
        };

        /**
         * Nothing here relates PageIndex, PageLength and TotalCount. A page count, such as 3 pages
         * for TotalCount 45 with PageLength 20, must be computed by the caller.
         */
        public int PageIndex;
        public int TotalCount;
        public int PageLength;
        public String SortedColumn;
        public int SortOrder;

        public PageInfoEntity() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.PageIndex);
            dest.writeInt(this.TotalCount);
            dest.writeInt(this.PageLength);
            // writeString accepts null, so a null SortedColumn reads back as null.
            dest.writeString(this.SortedColumn);
            dest.writeInt(this.SortOrder);
        }

        protected PageInfoEntity(Parcel in) {
            this.PageIndex = in.readInt();
            this.TotalCount = in.readInt();
            this.PageLength = in.readInt();
            this.SortedColumn = in.readString();
            this.SortOrder = in.readInt();
        }
    }

    /**
     * One customer row. writeToParcel writes every scalar field and then the four lists, and the
     * Parcel constructor must read them in the identical sequence.
     */
    public static class ValueEntity implements Parcelable {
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

        public String Code;
        public String Name;
        public boolean IsInternal;
        public double CredibleAmount;
        /**
         * A long, so it is written with writeLong and read with readLong. Writing it as an int
         * would shift every field after it.
         */
        public long CredibleDays;
        public String ZipCode;
        public int ParentId;
        public int Id;
        public String FullName;
        public String Mnemonic;
        public boolean Credible;
        public double BalanceAmount;
        public String Address;
        public int Status;
        public int TraderTypeId;
        public String Representative;
        public String Remark;
        public int DefaultPriceSystemId;
        public int AreaId;
        public int DefaultSettleMethodId;
        public int RebateBalance;
        public String BankAccount;
        public int DefaultInvoiceTypeId;
        public long ModifiedTime;
        public int ModifiedUserId;
        public long CreatedTime;
        public int CreatedUserId;
        public String ModifiedDescription;
        public String CreatedDevice;
        public String BusinessScope;
        public String ModifiedDevice;
        public String WebUrl;
        public double ReceivableAmount;
        public double PayableAmount;
        public int Flag;
        public int EmployeeId;
        public int TraderClassId;
        public int TraderLevelId;
        public boolean IsNetworkUser;

        /**
         * The element types TradeDeliveryAddressEntity and TraderContactEntity must expose a
         * CREATOR, because the Parcel constructor reads them with it.
         */
        public List<TradeDeliveryAddressEntity> TraderDeliveryAddressList;
        public List<String> ShipperAddressList;
        public List<PriceSystemListEntity> PriceSystemList;
        public List<TraderContactEntity> TraderContactList;

        /**
         * Empty constructor for building rows in code; the protected one is only for Parcel reads.
         */
        public ValueEntity() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order differs from the declaration order. Only the match with the Parcel
            // constructor below matters.
            dest.writeInt(this.ModifiedUserId);
            dest.writeInt(this.DefaultPriceSystemId);
            dest.writeString(this.ModifiedDevice);
            dest.writeString(this.Name);
            dest.writeString(this.Code);
            dest.writeInt(this.EmployeeId);
            dest.writeInt(this.ParentId);
            dest.writeInt(this.TraderLevelId);
            dest.writeDouble(this.PayableAmount);
            dest.writeString(this.Address);
            dest.writeLong(this.ModifiedTime);
            dest.writeString(this.ModifiedDescription);
            // Booleans go out as one byte; IsNetworkUser and Credible below follow the same rule.
            dest.writeByte(this.IsInternal ? (byte) 1 : (byte) 0);
            dest.writeString(this.ZipCode);
            dest.writeLong(this.CredibleDays);
            dest.writeInt(this.DefaultSettleMethodId);
            dest.writeDouble(this.CredibleAmount);
            dest.writeInt(this.TraderClassId);
            dest.writeLong(this.CreatedTime);
            dest.writeString(this.CreatedDevice);
            dest.writeInt(this.TraderTypeId);
            dest.writeInt(this.Status);
            dest.writeInt(this.RebateBalance);
            dest.writeString(this.BankAccount);
            dest.writeInt(this.DefaultInvoiceTypeId);
            dest.writeString(this.Mnemonic);
            dest.writeString(this.BusinessScope);
            dest.writeByte(this.IsNetworkUser ? (byte) 1 : (byte) 0);
            dest.writeString(this.Representative);
            dest.writeString(this.WebUrl);
            dest.writeDouble(this.BalanceAmount);
            dest.writeString(this.FullName);
            dest.writeByte(this.Credible ? (byte) 1 : (byte) 0);
            dest.writeInt(this.Flag);
            dest.writeInt(this.CreatedUserId);
            dest.writeInt(this.AreaId);
            dest.writeInt(this.Id);
            dest.writeDouble(this.ReceivableAmount);
            dest.writeString(this.Remark);
            // The lists come last, after all scalars. Each null list is written as -1 and read
            // back as null.
            dest.writeTypedList(this.TraderDeliveryAddressList);
            // Strings use writeStringList rather than writeTypedList and are read back with
            // createStringArrayList.
            dest.writeStringList(this.ShipperAddressList);
            dest.writeTypedList(this.PriceSystemList);
            dest.writeTypedList(this.TraderContactList);
        }

        /**
         * Mirrors writeToParcel line for line. If the first two reads were swapped, for example,
         * ModifiedUserId would receive the DefaultPriceSystemId value.
         */
        protected ValueEntity(Parcel in) {
            this.ModifiedUserId = in.readInt();
            this.DefaultPriceSystemId = in.readInt();
            this.ModifiedDevice = in.readString();
            this.Name = in.readString();
            this.Code = in.readString();
            this.EmployeeId = in.readInt();
            this.ParentId = in.readInt();
            this.TraderLevelId = in.readInt();
            this.PayableAmount = in.readDouble();
            this.Address = in.readString();
            this.ModifiedTime = in.readLong();
            this.ModifiedDescription = in.readString();
            // Any nonzero byte reads as true, matching the 1 or 0 written.
            this.IsInternal = in.readByte() != 0;
            this.ZipCode = in.readString();
            this.CredibleDays = in.readLong();
            this.DefaultSettleMethodId = in.readInt();
            this.CredibleAmount = in.readDouble();
            this.TraderClassId = in.readInt();
            this.CreatedTime = in.readLong();
            this.CreatedDevice = in.readString();
            this.TraderTypeId = in.readInt();
            this.Status = in.readInt();
            this.RebateBalance = in.readInt();
            this.BankAccount = in.readString();
            this.DefaultInvoiceTypeId = in.readInt();
            this.Mnemonic = in.readString();
            this.BusinessScope = in.readString();
            this.IsNetworkUser = in.readByte() != 0;
            this.Representative = in.readString();
            this.WebUrl = in.readString();
            this.BalanceAmount = in.readDouble();
            this.FullName = in.readString();
            this.Credible = in.readByte() != 0;
            this.Flag = in.readInt();
            this.CreatedUserId = in.readInt();
            this.AreaId = in.readInt();
            this.Id = in.readInt();
            this.ReceivableAmount = in.readDouble();
            this.Remark = in.readString();
            // Each list is rebuilt with its element type's CREATOR, in the order the lists were
            // written.
            this.TraderDeliveryAddressList = in.createTypedArrayList(TradeDeliveryAddressEntity.CREATOR);
            this.ShipperAddressList = in.createStringArrayList();
            this.PriceSystemList = in.createTypedArrayList(PriceSystemListEntity.CREATOR);
            this.TraderContactList = in.createTypedArrayList(TraderContactEntity.CREATOR);
        }

        /**
         * Price-system entry inside a parceled customer row, parceled field by field like the
         * types that contain it.
         */
        public static class PriceSystemListEntity implements Parcelable {
            public static final Creator<PriceSystemListEntity> CREATOR = new Creator<PriceSystemListEntity>() {
                @Override
                public PriceSystemListEntity createFromParcel(Parcel source) {
                    return new PriceSystemListEntity(source);
                }

                @Override
                public PriceSystemListEntity[] newArray(int size) {
                    return new PriceSystemListEntity[size];
                }
            };

            public int Id;
            public boolean IsOrderMeetingPrice;
            public String Name;
            public boolean Enable;
            public int Ordinal;

            public PriceSystemListEntity() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.Id);
                // The two booleans are interleaved with an int and a string, and each goes out as
                // one byte.
                dest.writeByte(this.IsOrderMeetingPrice ? (byte) 1 : (byte) 0);
                dest.writeString(this.Name);
                dest.writeByte(this.Enable ? (byte) 1 : (byte) 0);
                dest.writeInt(this.Ordinal);
            }

            /**
             * Reads Id, IsOrderMeetingPrice, Name, Enable and Ordinal in write order.
             */
            protected PriceSystemListEntity(Parcel in) {
                this.Id = in.readInt();
                this.IsOrderMeetingPrice = in.readByte() != 0;
                this.Name = in.readString();
                this.Enable = in.readByte() != 0;
                this.Ordinal = in.readInt();
            }
        }
    }

}
