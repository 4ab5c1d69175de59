/*
 * Parcelable group of plain Tag objects with an id and a label. writeToParcel writes id, label and
 * the tag list, and the private constructor, reached through CREATOR, reads them back in that
 * order. The label has a setter and is parcelled, but this class offers no getter for it.
 */
package com.m123.chat.android.library.bean.tag;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A group of the user's tags: 1 physical, 2 lifestyle, 3 personality.
 */
public class CategoryTypeTag implements Parcelable {
    public static final Parcelable.Creator<CategoryTypeTag> CREATOR = new Parcelable.Creator<CategoryTypeTag>() {
        public CategoryTypeTag createFromParcel(Parcel in) {
            return new CategoryTypeTag(in);
        }

        public CategoryTypeTag[] newArray(int size) {
            return new CategoryTypeTag[size];
        }
    };
    private int id;
    private String label;
    private ArrayList<Tag> tags = new ArrayList<>();

    public CategoryTypeTag() {
    }

    /**
     * The tags are read back as plain Tag objects.
     */
    private CategoryTypeTag(Parcel in) {
        this.id = in.readInt();
        this.label = in.readString();
        // Tag.CREATOR reads only an id and a label for each element, which is what
        // Tag.writeToParcel writes.
        this.tags = in.createTypedArrayList(Tag.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public int getId() {
        return this.id;
    }

    public ArrayList<Tag> getTags() {
        return this.tags;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.label);
        out.writeTypedList(this.tags);
    }
}
