/*
 * Extends Tag with a selected flag and parcels that flag after Tag's id and label. writeToParcel
 * calls super first and the Parcel constructor calls super(in) first, so the write and read orders
 * match.
 */
package com.m123.chat.android.library.bean.tag;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag with whether the user selected it. The selection is not part of equality.
 */
public class TagWithSelectedValue extends Tag {
    public static final Parcelable.Creator<TagWithSelectedValue> CREATOR = new Parcelable.Creator<TagWithSelectedValue>() {
        public TagWithSelectedValue createFromParcel(Parcel in) {
            return new TagWithSelectedValue(in);
        }

        public TagWithSelectedValue[] newArray(int size) {
            return new TagWithSelectedValue[size];
        }
    };
    private boolean activated;

    public TagWithSelectedValue() {
    }

    private TagWithSelectedValue(Parcel in) {
        super(in);
        // Any value other than 1 reads as not selected.
        this.activated = in.readInt() == 1;
    }

    public boolean isActivated() {
        return this.activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written as 1 or 0, because the flag is stored in the parcel as an int.
        out.writeInt(this.activated ? 1 : 0);
    }
}
