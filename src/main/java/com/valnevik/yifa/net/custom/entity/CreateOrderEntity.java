/*
 * A response envelope whose public fields mirror the server's keys, with Value holding one bill
 * and its line items. The bill is Parcelable so a screen can keep it, and Cloneable so it can be
 * deep-copied. writeToParcel and the Parcel constructor must stay in lockstep. clone copies the
 * item list element by element, which relies on SaleGoodsItem.ValueEntity providing clone and a
 * CREATOR.
 */
package com.valnevik.yifa.net.custom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售出库单（SalesOutBill，单据类型 202）：Create / Fetch / Save / Execute / Delete 的应答，Value 是
 * 整张单据。Retrofit 自动保存（SaveSaleOutBillService）和收款单删除也按它解析。
 */
public class CreateOrderEntity extends EmptyEntity {

    public int AffectedRowCount;
    public boolean HasError;
    /**
     * Typed Object so that any JSON shape here parses without failing. Callers must check its
     * runtime type before using it.
     */
    public Object Information;
    public Object MValue;
    public Object PageInfo;
    public Object Tag;
    /**
     * Stays null when the response has no Value key.
     */
    public ValueEntity Value;

    /**
     * 单据表头和明细。日期都是 Unix 秒。Status 低 3 位：1 草稿、2 已审核、4 已记账，4-6 位
     * 记出库（发货）状态。界面重建时经 Parcel 保存，所以 writeToParcel 和 Parcel 构造方法的字段
     * 顺序必须一致。
     */
    public static class ValueEntity implements Parcelable, Cloneable {

        public int Id;
        public String Code;
        public long BillDate;
        public int BillTypeId;
        /**
         * Example: 10 is 1010 in binary. 10 & 7 gives 2, so the bill is audited, and (10 >> 3) & 7
         * gives 1 for the delivery bits.
         */
        public int Status;
        public String BatchId;
        public int TraderId;
        public String TraderName;
        public int ContactId;
        public String TraderContactName;
        public String TraderPhone;
        public String DeliveryAddress;
        public long DeliveryDate;
        public int DepartmentId;
        public String DepartmentName;
        public int EmployeeId;
        public String EmployeeName;
        public int WarehouseId;
        public String WarehouseName;
        public double TotalAmount;       //明细合计
        public double Discount;          //整单折扣，0 表示不打折
        public double DiscountAmount;    //抹零金额
        public double Amount;            //TotalAmount - DiscountAmount
        public double FinishedAmount;    //已收款
        public double UnFinishedAmount;  //未收款
        public String ReceiveMethod;     //收款方式名称
        public long ReceiveTime;
        public String InvoiceType;
        public String Remark;
        public int PrintedCount;
        public long CreatedTime;
        public long ModifiedTime;
        /**
         * Deep-copied by clone and written last in the parcel. A null list stays null through
         * both.
         */
        public List<SaleGoodsItem.ValueEntity> SalesOutBillItemList;

        public ValueEntity() {
        }

        /**
         * 复制一份单据，明细列表和每条明细也复制，改副本的明细不影响原单（自动保存时用副本
         * 清掉明细 Id 再提交）。
         */
        @Override
        public ValueEntity clone() {
            try {
                // super.clone copies every field shallowly. Primitives and immutable Strings need
                // no further copying, so only the list needs its own copy.
                ValueEntity copy = (ValueEntity) super.clone();
                // With a null list, the copy keeps the null it got from super.clone.
                if (SalesOutBillItemList != null) {
                    copy.SalesOutBillItemList = new ArrayList<>();
                    for (SaleGoodsItem.ValueEntity item : SalesOutBillItemList) {
                        // Null entries stay null at the same position, so the copy keeps size and
                        // order: [a, null, b] becomes [a', null, b'].
                        copy.SalesOutBillItemList.add(item == null ? null : item.clone());
                    }
                }
                return copy;
            } catch (CloneNotSupportedException e) {
                // Cannot happen because the class implements Cloneable. The AssertionError keeps
                // clone free of a checked exception.
                throw new AssertionError(e);
            }
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Parcel stores no field
         * names, so any mismatch shifts every later value into the wrong field.
         */
        protected ValueEntity(Parcel in) {
            Id = in.readInt();
            Code = in.readString();
            BillDate = in.readLong();
            BillTypeId = in.readInt();
            Status = in.readInt();
            BatchId = in.readString();
            TraderId = in.readInt();
            TraderName = in.readString();
            ContactId = in.readInt();
            TraderContactName = in.readString();
            TraderPhone = in.readString();
            DeliveryAddress = in.readString();
            DeliveryDate = in.readLong();
            DepartmentId = in.readInt();
            DepartmentName = in.readString();
            EmployeeId = in.readInt();
            EmployeeName = in.readString();
            WarehouseId = in.readInt();
            WarehouseName = in.readString();
            TotalAmount = in.readDouble();
            Discount = in.readDouble();
            DiscountAmount = in.readDouble();
            Amount = in.readDouble();
            FinishedAmount = in.readDouble();
            UnFinishedAmount = in.readDouble();
            ReceiveMethod = in.readString();
            ReceiveTime = in.readLong();
            InvoiceType = in.readString();
            Remark = in.readString();
            PrintedCount = in.readInt();
            CreatedTime = in.readLong();
            ModifiedTime = in.readLong();
            // Rebuilds each element with the item type's CREATOR from what writeTypedList wrote.
            SalesOutBillItemList = in.createTypedArrayList(SaleGoodsItem.ValueEntity.CREATOR);
        }

        @Override
        public int describeContents() {
            // The parcel holds no file descriptors.
            return 0;
        }

        /**
         * A new field must be added here and in the Parcel constructor at the same position.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(Id);
            dest.writeString(Code);
            dest.writeLong(BillDate);
            dest.writeInt(BillTypeId);
            dest.writeInt(Status);
            dest.writeString(BatchId);
            dest.writeInt(TraderId);
            dest.writeString(TraderName);
            dest.writeInt(ContactId);
            dest.writeString(TraderContactName);
            dest.writeString(TraderPhone);
            dest.writeString(DeliveryAddress);
            dest.writeLong(DeliveryDate);
            dest.writeInt(DepartmentId);
            dest.writeString(DepartmentName);
            dest.writeInt(EmployeeId);
            dest.writeString(EmployeeName);
            dest.writeInt(WarehouseId);
            dest.writeString(WarehouseName);
            dest.writeDouble(TotalAmount);
            dest.writeDouble(Discount);
            dest.writeDouble(DiscountAmount);
            dest.writeDouble(Amount);
            dest.writeDouble(FinishedAmount);
            dest.writeDouble(UnFinishedAmount);
            dest.writeString(ReceiveMethod);
            dest.writeLong(ReceiveTime);
            dest.writeString(InvoiceType);
            dest.writeString(Remark);
            dest.writeInt(PrintedCount);
            dest.writeLong(CreatedTime);
            dest.writeLong(ModifiedTime);
            // null 列表读回来仍是 null
            dest.writeTypedList(SalesOutBillItemList);
        }

        /**
         * Android looks up this exact name to rebuild bills from a parcel or an Intent extra.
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
