/*
 * Holds one tag category and its tag list, and travels between Android components as a Parcelable.
 * writeToParcel writes id, label, prompt, maxSelectableTags and the tags in that order, and the
 * private Parcel constructor, reached through CREATOR, reads them back in the same order, so the
 * two must change together. The tags are rebuilt as TagWithSelectedValue objects.
 */
package com.m123.chat.android.library.bean.tag;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A category of tags the user picks from, with at most maxSelectableTags selected.
 */
public class CategoryTag implements Parcelable {
    /**
     * Used by Parcel to rebuild instances; newArray only allocates an empty array of the given
     * size.
     */
    public static final Parcelable.Creator<CategoryTag> CREATOR = new Parcelable.Creator<CategoryTag>() {
        public CategoryTag createFromParcel(Parcel in) {
            return new CategoryTag(in);
        }

        public CategoryTag[] newArray(int size) {
            return new CategoryTag[size];
        }
    };
    private int id;
    private String label;
    private String prompt;
    private int maxSelectableTags;
    /**
     * Starts empty, but setTags and the Parcel constructor replace it, and setTags stores the
     * caller's list itself.
     */
    private ArrayList<TagWithSelectedValue> tags = new ArrayList<>();

    public CategoryTag() {
    }

    private CategoryTag(Parcel in) {
        this.id = in.readInt();
        this.label = in.readString();
        this.prompt = in.readString();
        this.maxSelectableTags = in.readInt();
        // Each element is rebuilt by TagWithSelectedValue.CREATOR, which reads the id, the label
        // and the selected flag. If a null list was written, createTypedArrayList returns null, so
        // getTags can then return null.
        this.tags = in.createTypedArrayList(TagWithSelectedValue.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Returned as stored; nothing in this class checks the selected tags against this limit.
     */
    public int getMaxSelectableTags() {
        return this.maxSelectableTags;
    }

    /**
     * May be null.
     */
    public String getPrompt() {
        return this.prompt;
    }

    public ArrayList<TagWithSelectedValue> getTags() {
        return this.tags;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMaxSelectableTags(int maxSelectableTags) {
        this.maxSelectableTags = maxSelectableTags;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * Takes the list itself, not a copy. Callers pass either an ArrayList&lt;Tag&gt; or an
     * ArrayList&lt;TagWithSelectedValue&gt;, but its elements must all be TagWithSelectedValue.
     */
    @SuppressWarnings("unchecked")
    public void setTags(ArrayList<? extends Tag> tags) {
        this.tags = (ArrayList<TagWithSelectedValue>) tags;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.label);
        out.writeString(this.prompt);
        out.writeInt(this.maxSelectableTags);
        // Each element writes its own fields; a TagWithSelectedValue adds its selected flag after
        // the id and label.
        out.writeTypedList(this.tags);
    }
}
