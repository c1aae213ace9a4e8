/*
 * Holds one customer's full record: a wrapper with status fields and a ValueEntity carrying codes,
 * credit terms, balances, defaults, and nested lists of delivery addresses, contacts and price
 * systems. Unlike CustomerListEntity it does not implement Parcelable, so it cannot be put into an
 * Intent or Bundle as a Parcelable. It is plain data with public fields and no methods.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class CustomerDetailEntity extends EmptyEntity {

    public boolean HasError;
    public int AffectedRowCount;
    public Object MValue;
    public Object PageInfo;
    /**
     * Typed as String here, while the sibling entities hold Information as Object.
     */
    public String Information;
    public Object Tag;
    public ValueEntity Value;

    public static class ValueEntity {

        public String Code;
        public String Name;
        public String FullName;
        public String Mnemonic;
        public int ParentId;
        public int Id;
        public boolean Credible;
        public boolean IsInternal;
        /**
         * An int here, while the matching field in CustomerListEntity.ValueEntity is a long, so
         * copying from that class into this one needs a cast.
         */
        public int CredibleDays;
        public double CredibleAmount;
        public String ZipCode;
        public String Address;
        public String Representative;
        public String Remark;
        public String BankAccount;
        public String UserName;
        public String Password;
        public int TraderClassId;
        public String TraderClassName;
        public int TraderLevelId;
        public String TraderLevelName;
        public int TraderTypeId;
        public String TraderTypeName;
        public int AreaId;
        public String AreaName;
        public double BalanceAmount;
        public double ReceivableAmount;
        public double PayableAmount;
        public int RebateBalance;
        public int DefaultSettleMethodId;
        public String DefaultSettleMethodName;
        public int DefaultPriceSystemId;
        public int DefaultInvoiceTypeId;
        public String DefaultInvoiceTypeName;
        public String BusinessScope;
        public String WebUrl;
        public int Flag;
        public int Status;
        public int DepartmentId;
        public String DepartmentName;
        public int EmployeeId;
        public String EmployeeName;
        public int ModifiedUserId;
        public long ModifiedTime;
        public String ModifiedDescription;
        public long CreatedTime;
        public String CreatedDevice;
        public String ModifiedDevice;
        public int CreatedUserId;
        /**
         * The list fields stay null when unset, so callers must check them before iterating.
         * DeletingContactList uses the same element type as TraderContactList.
         */
        public List<TradeDeliveryAddressEntity> TraderDeliveryAddressList;
        public List<TraderContactEntity> DeletingContactList;
        public List<PriceSystemListEntity> PriceSystemList;
        public List<String> ShipperAddressList;
        public List<TraderContactEntity> TraderContactList;
        public boolean IsNetworkUser;

        /**
         * A separate type from CustomerListEntity.ValueEntity.PriceSystemListEntity despite the
         * same name and fields. It is not Parcelable, so values must be copied field by field to
         * move between the two.
         */
        public static class PriceSystemListEntity {

            public String Name;
            public boolean Enable;
            public boolean IsOrderMeetingPrice;
            public int Ordinal;
            public int Id;
        }
    }
}
