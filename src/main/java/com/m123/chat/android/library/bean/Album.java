/*
 * Holds one album's id, default flag, status, title, type and list of Content, and carries them
 * across a Parcel. writeToParcel and the private constructor use the same field order, with the
 * default flag written as 1 or 0 and the contents as a typed list rebuilt through Content.CREATOR.
 * addContent changes the current list in place, while removeContent swaps in a copy. A list
 * obtained from getContents before a removal therefore stops reflecting later changes.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An album of the user. Status 1 is private, 2 is public.
 */
public class Album implements Parcelable {
    /**
     * Android finds this public static field by the name CREATOR to rebuild albums and album
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
    private String id;
    private boolean defaultAlbum;
    private int status;
    private String title;
    private int type;
    /**
     * Starts as an empty list so addContent and readTypedList can append to a freshly built album.
     */
    private List<Content> contents = new ArrayList<>();

    public Album() {
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private Album(Parcel in) {
        this.id = in.readString();
        // Only the value 1 reads back as true, matching the 1 or 0 that writeToParcel writes.
        this.defaultAlbum = in.readInt() == 1;
        this.status = in.readInt();
        this.title = in.readString();
        this.type = in.readInt();
        // readTypedList fills the empty list created by the field initializer.
        in.readTypedList(this.contents, Content.CREATOR);
    }

    public void addContent(Content content) {
        this.contents.add(content);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Content> getContents() {
        return this.contents;
    }

    public int getStatus() {
        return this.status;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Callers remove while iterating over getContents(), so the list is replaced by a copy rather
     * than changed in place.
     */
    public void removeContent(Content content) {
        List<Content> newContents = new ArrayList<>(this.contents);
        newContents.remove(content);
        this.contents = newContents;
    }

    /**
     * The given list is stored by reference.
     */
    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    public void setDefault(boolean defaultAlbum) {
        this.defaultAlbum = defaultAlbum;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        // The flag is written as an int so the constructor's "== 1" check reads it back.
        out.writeInt(this.defaultAlbum ? 1 : 0);
        out.writeInt(this.status);
        out.writeString(this.title);
        out.writeInt(this.type);
        out.writeTypedList(this.contents);
    }
}
