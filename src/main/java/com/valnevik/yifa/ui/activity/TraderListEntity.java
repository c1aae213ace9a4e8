/*
 * Data holder for a list response whose Value is a list of trader records, with public fields
 * filled from a reply's keys by name and no methods of its own. The envelope has the same
 * HasError, Information and Value fields that the stock list screen checks on its own response
 * type before using Value.
 */
package com.valnevik.yifa.ui.activity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.List;

public class TraderListEntity extends EmptyEntity {

    public String Information;
    public String Tag;
    /**
     * Nested paging block with the same PageIndex, SortedColumn and SortOrder fields sent in list
     * requests, plus PageLength and TotalCount.
     */
    public PageInfoEntity PageInfo;
    public int AffectedRowCount;
    public String MValue;
    public boolean HasError;
    /**
     * Null or empty when the reply carries no trader records; check HasError before reading it.
     */
    public List<ValueEntity> Value;

    public static class PageInfoEntity {

        public int PageIndex;
        public int PageLength;
        public String SortedColumn;
        public int TotalCount;
        public int SortOrder;
    }

    /**
     * One trader record. The field names, including Propery1 to Propery26 and ModeifiedUserName,
     * must stay spelled as they are, because renaming one changes which reply key fills it.
     */
    public static class ValueEntity {

        public int DepartmentId;
        public String DepartmentName;
        public String Representative;
        public int SaleTypeId;
        public String SaleTypeName;
        public int ModifiedUserId;
        /**
         * ModifiedTime and CreatedTime are int, while AuditedTime below is long, so only
         * AuditedTime can hold a value beyond int range.
         */
        public int ModifiedTime;
        public int Status;
        public String StatusName;
        public String ModeifiedUserName;
        public String ExDepartmentIdPath;
        public String UserName;
        public boolean IsNetworkUser;
        public String Remark;
        /**
         * Money values in this record, such as balances, credit, payable and receivable amounts,
         * are doubles.
         */
        public double BalanceAmount;
        public double RebateBalance;
        public int Flag;
        public String Mobile;
        public String Phone;
        public String Address;
        public String ContactName;
        public String Name;
        public String FullName;
        public String Mnemonic;
        public String Code;
        public String CreatedDevice;
        public String CreatedUserName;
        public int CreatedUserId;
        public int CreatedTime;
        public String ModifiedDevice;
        public String AuditedUserName;
        public int AuditedUserId;
        public long AuditedTime;
        public int AuditedStatus;
        public String AuditedStatusName;
        public String ModifiedDescription;
        public boolean IsInternal;
        public String Propery1;
        public String Propery2;
        public String Propery3;
        public String Propery4;
        public String Propery5;
        public String Propery6;
        public String Propery7;
        public String Propery8;
        public String Propery9;
        public String Propery10;
        public String Propery11;
        public String Propery12;
        public String Propery13;
        public String Propery14;
        public String Propery15;
        public String Propery16;
        public String Propery17;
        public String Propery18;
        public String Propery19;
        public String Propery20;
        public String Propery21;
        public String Propery22;
        public String Propery23;
        public String Propery24;
        public String Propery25;
        public String Propery26;
        public int Id;
        public String Result;
        public String TraderTypeName;
        public int TraderTypeId;
        public String TraderLevelName;
        public String TraderClassName;
        public String DefaultInvoiceTypeName;
        public String DefaultSettleMethodName;
        public String DefaultPriceSystemName;
        public int EmployeeId;
        public String EmployeeName;
        public int AreaId;
        public String AreaName;
        public String AreaPath;
        public String ZipCode;
        /**
         * Credible is paired with CredibleDays and CredibleAmount below.
         */
        public boolean Credible;
        public int CredibleDays;
        public double CredibleAmount;
        public String BankAccount;
        public String BusinessScope;
        public double PayableAmount;
        public double ReceivableAmount;
        public String WebUrl;
        public String TraderPhoneString;
        public String TraderMobileString;
        public int DefaultInvoiceTypeId;
        public int DefaultSettleMethodId;
        public int DefaultPriceSystemId;
        public int TraderLevelId;
        public int TraderClassId;

    }
}
