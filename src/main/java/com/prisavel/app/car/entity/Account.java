/*
 * Holds a user account's profile fields and a map from each Device to the Role the account has on
 * it. Equality and hashing depend only on accountNum, so two accounts with the same number are
 * equal whatever their other fields hold. Parceling carries only realName, niceName, gender and
 * accountNum, in that order, and createFromParcel reads them back in the same order; portrait,
 * ucUserId and roles are not written. The role queries scan the roles map one entry at a time and
 * treat a null or empty map as having no match.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class Account implements Parcelable, Serializable{

    private static final long serialVersionUID = -5744219941317031835L;
    private String realName;
    private String niceName;
    private String accountNum;
    private String portrait;
    private Gender gender;
    private String ucUserId;

    /**
     * The constructor starts this as an empty HashMap, but setRoles can replace it with any map,
     * including null, which is why every query method checks for null first.
     */
    private Map<Device, Role> roles;

    public Account()
    {
        roles = new HashMap<Device, Account.Role>();
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String username) {
        this.realName = username;
    }

    public void setNiceName(String niceName) {
        this.niceName = niceName;
    }

    public String getNiceName() {
        return niceName;
    }

    public String getAccountNum() {
        return accountNum;
    }

    public void setAccountNum(String accountNum) {
        this.accountNum = accountNum;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getUcUserId() {
        return ucUserId;
    }

    public void setUcUserId(String ucUserId) {
        this.ucUserId = ucUserId;
    }
@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realName);
        dest.writeString(niceName);
        // A null gender is written as an empty string, which the reader turns back into null;
        // otherwise the constant's name is written so that Gender.valueOf can parse it.
        dest.writeString(gender == null ? "" : gender.toString());
        dest.writeString(accountNum);
	}

	public static final Parcelable.Creator<Account> CREATOR
    = new Parcelable.Creator<Account>() {
		public Account createFromParcel(Parcel in) {
			Account account = new Account();
			account.setRealName(in.readString());
			account.setNiceName(in.readString());
			String gender = in.readString();
            // Gender.valueOf throws IllegalArgumentException for a name that is not a constant, so
            // the writer and reader must use the same enum.
            account.setGender(gender == null || gender.length() == 0 ? null : Gender.valueOf(gender));
			account.setAccountNum(in.readString());
			return account;
		}

		public Account[] newArray(int size) {
			// A negative size returns null instead of throwing.
			return size >= 0 ? new Account[size] : null;
		}
    };

    public static enum DevType
    {
       G6("G6"),A3("A3"),Q1("Q1"),Q2("Q2");

        private String type;

        private DevType(String type)
        {
            this.type = type;
        }

        /**
         * Matches on the constant name rather than the type field. Any name that valueOf rejects,
         * including null, is caught and falls back to Q1; for example, "G6" gives G6, and "X9"
         * gives Q1 after printing a stack trace.
         */
        public static DevType getType(String type)
        {
        	DevType t;
        	try
        	{
        		t = DevType.valueOf(type);
        	}catch(Exception e)
        	{
        		t = DevType.Q1;
        		e.printStackTrace();
        	}
            return t;
        }
    }

    public static enum Role {
        Owner(1),
        Driver(2),
        Admin(3),
        Etc(9);

        private int value;

        private Role(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Scans the constants for a matching numeric value; any other code falls back to Etc, so 5
         * gives Etc, just as 9 does.
         */
        public static Role fromValue(int v) {
            for (Role t : Role.values()) {
                if (t.value == v) {
                    return t;
                }
            }
            return Etc;
        }

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only accountNum feeds the hash, which keeps hashCode consistent with equals; a null
        // number hashes to 31.
        result = prime * result + ((accountNum == null) ? 0 : accountNum.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        }
        else if (obj == null) {
            result = false;
        }
        else if (getClass() != obj.getClass()) {
            result = false;
        }
        else {
            Account other = (Account) obj;
            if (accountNum == null) {
                if (other.accountNum != null) {
                    result = false;
                }
            }
            else if (!accountNum.equals(other.accountNum)) {
                result = false;
            }
        }
        return result;
    }


    public void setRoles(Map<Device, Role> dRole) {
        this.roles = dRole;
    }

    public Map<Device, Role> getRoles() {
        return this.roles;
    }

    /**
     * Returns true as soon as any device in the map has exactly the given role.
     */
    public boolean hasRole(Role var) {
        if (roles == null || roles.isEmpty())
        {
        	return false;
        }else
        {
        	for(Entry<Device, Role> entity : roles.entrySet())
        	{
        		if(entity.getValue() == var)
        		{
        			return true;
        		}
        	}
        }	
        return false;
    }
    /**
     * Uses the first entry whose device id equals deviceId and returns whether that entry's role
     * is Owner; an Admin role returns false, and an id that matches no device also returns false.
     */
    public boolean isAdminOf(String deviceId) {
        if (roles == null || roles.size() == 0) {
            return false;
        }
        boolean result = false;
        Iterator<Entry<Device, Role>> iter = roles.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Device, Role> entry = iter.next();

            if (entry.getKey().getDeviceId().equals(deviceId)) {
                result = entry.getValue() == Role.Owner;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the device type of the first device whose id matches, or null when the map is null,
     * empty or has no such device.
     */
    public String getDevType(String deviceId)
    {
        if (roles == null || roles.size() == 0)
        {
            return null;
        }

        Iterator<Entry<Device, Role>> iter = roles.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Device, Role> entry = iter.next();

            if (entry.getKey().getDeviceId().equals(deviceId)) {

                return entry.getKey().getDeviceType();
            }
        }

        return null;
    }
    
    

}
