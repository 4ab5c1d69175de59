package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture or sound sent by the server: in an album, as a profile picture or in a message. Type 2
 * is a sound (volatile) content.
 */
public class Content implements Parcelable {
    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
    private String id;
    private String base;
    private Integer type;
    private String externalUrl;
    private int databaseId;

    public Content() {
    }

    /**
     * Reads in the same order writeToParcel writes. The type keeps a null value.
     */
    private Content(Parcel in) {
        this.id = in.readString();
        this.base = in.readString();
        this.type = (Integer) in.readValue(Integer.class.getClassLoader());
        this.externalUrl = in.readString();
        this.databaseId = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public String getBase() {
        return this.base;
    }

    public int getDatabaseId() {
        return this.databaseId;
    }

    public String getExternalUrl() {
        return this.externalUrl;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Null until a type has been set, e.g. for the promotional contents built locally.
     */
    public Integer getType() {
        return this.type;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String toString() {
        return "Content[id =" + this.id + ", base =" + this.base + ", type =" + this.type
                + ", externalUrl =" + this.externalUrl + ", databaseId =" + this.databaseId + "]";
    }

    /**
     * The order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.base);
        out.writeValue(this.type);
        out.writeString(this.externalUrl);
        out.writeInt(this.databaseId);
    }
}
