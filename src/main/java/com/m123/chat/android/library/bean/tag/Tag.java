package com.m123.chat.android.library.bean.tag;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A profile tag. Two tags are equal when their ids are, whatever their label and whatever
 * subclass they are, so a Tag and a TagWithSelectedValue with the same id match in a set.
 */
public class Tag implements Parcelable {
    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
    private int id;
    private String label;

    public Tag() {
    }

    protected Tag(Parcel in) {
        this.id = in.readInt();
        this.label = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tag)) return false;
        return this.id == ((Tag) o).id;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Subclasses write their own fields after these.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.label);
    }
}
