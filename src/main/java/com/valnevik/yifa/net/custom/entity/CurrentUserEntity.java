/*
 * Holds the current-user response: status fields in the wrapper and one ValueEntity with that
 * user's profile. It has no logic; the fields are public and are set and read directly.
 */
package com.valnevik.yifa.net.custom.entity;

import com.valnevik.yifa.net.core.entity.EmptyEntity;

public class CurrentUserEntity extends EmptyEntity {

    public boolean HasError;
    public int AffectedRowCount;
    public Object MValue;
    public Object PageInfo;
    public Object Information;
    public Object Tag;
    /**
     * A single object rather than a list, and it stays null if never set.
     */
    public ValueEntity Value;

    public static class ValueEntity {

        public int Status;
        public String Code;
        public String Name;
        public String Phone;
        public String Address;
        public String HomePhone;
        public String Email;
        public int Sex;
        /**
         * Dates are long values whose unit this class does not define.
         */
        public long BirthDate;
        public String NativePlace;
        public String IdCardNo;
        public long AppointmentTime;
        public long DimissionTime;
        public String EducationName;
        public int PositionId;
        public String PositionName;
        public int ClassId;
        public String ClassName;
        public int EducationId;
        public String WageAccount;
        public boolean IsSystemUser;
        public int Id;
        public int DepartmentId;
        public String DepartmentName;
    }
}
