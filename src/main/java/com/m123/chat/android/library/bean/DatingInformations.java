/*
 * Parcelable holder for two nullable Integers, sex and type. writeToParcel writes 0 for null and
 * the parcel constructor reads 0 back as null, so a stored value of 0 comes back as null after a
 * round trip. Cloneable gives a shallow copy.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DatingInformations implements Parcelable, Cloneable {
    public static final Parcelable.Creator<DatingInformations> CREATOR = new Parcelable.Creator<DatingInformations>() {
        public DatingInformations createFromParcel(Parcel in) {
                return new DatingInformations(in);
        }

        public DatingInformations[] newArray(int size) {
            return new  DatingInformations[size];
        }
    };
    private Integer sex = null;
    private Integer type = null;

    public DatingInformations() {
    }

    /**
     * Must read in the same order writeToParcel writes: sex, then type.
     */
    private DatingInformations(Parcel in) {
        this.sex = in.readInt();
        if (this.sex == 0) this.sex = null;
        this.type = in.readInt();
        if (this.type == 0) this.type = null;
    }

    /**
     * Object.clone copies the two Integer references, which is a full copy here because Integer is
     * immutable; the catch cannot run, since the class implements Cloneable.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(System.err);
            return null;
        }
    }

    public int describeContents() {
        return 0;
    }

    public Integer getSex() {
        return this.sex;
    }

    public Integer getType() {
        return this.type;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String toString() {
        return "DatingInformations[" + super.toString() + "sex =" + this.sex + ", type =" + this.type + "]";
    }

    /**
     * For example, sex null and type 2 write 0 then 2, and reading them back gives null and 2.
     */
    public void writeToParcel(Parcel out, int flags) {
        if (this.sex == null) out.writeInt(0);
        else out.writeInt(this.sex);
        if (this.type == null) out.writeInt(0);
        else out.writeInt(this.type);
    }
}
