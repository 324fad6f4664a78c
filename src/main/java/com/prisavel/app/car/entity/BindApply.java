/*
 * Holds a bind apply that is both kept in a local table, through DBEntity's dbId, and passed
 * between Android components as a Parcelable. The C- and N-prefixed fields describe the apply
 * itself. state is the local ApplyState. writeToParcel and CREATOR must handle the same fields in
 * the same order, or every later value is read into the wrong field.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request by another user (CUserId) to bind the owner's device (CDevCde). Equality and hash
 * code use only CUserId and CDevCde, so a fresh server copy matches the cached row. The parcel
 * carries every field, dbId included.
 */
public class BindApply extends DBEntity implements Parcelable {

    private String CUserId;
    private String CDevCde;
    private String CLcnNo;
    private String CCnm;
    private String CNickName;
    private int NBindCount;
    private String owner;
    private ApplyState state;

    public BindApply() {
    }

    public String getCUserId() {
        return CUserId;
    }

    public void setCUserId(String cUserId) {
        CUserId = cUserId;
    }

    public String getCDevCde() {
        return CDevCde;
    }

    public void setCDevCde(String cDevCde) {
        CDevCde = cDevCde;
    }

    public String getCLcnNo() {
        return CLcnNo;
    }

    public void setCLcnNo(String cLcnNo) {
        CLcnNo = cLcnNo;
    }

    public String getCCnm() {
        return CCnm;
    }

    public void setCCnm(String cCnm) {
        CCnm = cCnm;
    }

    public String getCNickName() {
        return CNickName;
    }

    public void setCNickName(String cNickName) {
        CNickName = cNickName;
    }

    public int getNBindCount() {
        return NBindCount;
    }

    public void setNBindCount(int nBindCount) {
        NBindCount = nBindCount;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public ApplyState getState() {
        return state;
    }

    public void setState(ApplyState state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object o) {
        // Only the two key fields are compared, through same(). Two applies that differ in
        // nickname, count, state or dbId still count as equal. hashCode uses the same two fields
        // so that both methods agree.
        if (this == o) {
            return true;
        }
        if (!(o instanceof BindApply)) {
            return false;
        }
        BindApply other = (BindApply) o;
        return same(CUserId, other.CUserId) && same(CDevCde, other.CDevCde);
    }

    /**
     * Null-tolerant string comparison: two nulls are equal, a null and a non-null are not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Computes 31*h(CUserId)+h(CDevCde), with a null field counted as 0. For example, both
        // null gives 0, and swapping the two strings usually changes the result.
        return 31 * (CUserId == null ? 0 : CUserId.hashCode()) + (CDevCde == null ? 0 : CDevCde.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // dbId goes first so createFromParcel can restore it before the other fields. The write
        // order here must match the read order in CREATOR exactly.
        dest.writeLong(getDbId());
        dest.writeString(CUserId);
        dest.writeString(CDevCde);
        dest.writeString(CLcnNo);
        dest.writeString(CCnm);
        dest.writeString(CNickName);
        dest.writeInt(NBindCount);
        dest.writeString(owner);
        // state travels as its enum name, or as null when unset, and is turned back with
        // ApplyState.valueOf.
        dest.writeString(state == null ? null : state.name());
    }

    public static final Parcelable.Creator<BindApply> CREATOR = new Parcelable.Creator<BindApply>() {
        @Override
        public BindApply createFromParcel(Parcel source) {
            BindApply ba = new BindApply();
            ba.setDbId(source.readLong());
            ba.CUserId = source.readString();
            ba.CDevCde = source.readString();
            ba.CLcnNo = source.readString();
            ba.CCnm = source.readString();
            ba.CNickName = source.readString();
            ba.NBindCount = source.readInt();
            ba.owner = source.readString();
            String st = source.readString();
            // valueOf throws IllegalArgumentException for a name no longer in ApplyState; a null
            // name restores a null state.
            ba.state = st == null ? null : ApplyState.valueOf(st);
            return ba;
        }

        @Override
        public BindApply[] newArray(int size) {
            return new BindApply[size];
        }
    };
}
