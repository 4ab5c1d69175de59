package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A country known by its ISO 3166 alpha-3 code. Two countries are equal when their codes are.
 */
public class Country implements Parcelable {
    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
    private String isoApha3Code;
    private String label;

    public Country() {
    }

    public Country(String isoApha3Code, String label) {
        this.isoApha3Code = isoApha3Code;
        this.label = label;
    }

    private Country(Parcel in) {
        this.isoApha3Code = in.readString();
        this.label = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the code is compared, so a country rebuilt from the preferences equals the one loaded
     * from the server.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Country)) return false;
        return Objects.equals(this.isoApha3Code, ((Country) o).isoApha3Code);
    }

    public String getIsoApha3Code() {
        return this.isoApha3Code;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.isoApha3Code);
    }

    public void setIsoApha3Code(String isoApha3Code) {
        this.isoApha3Code = isoApha3Code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.isoApha3Code);
        out.writeString(this.label);
    }
}
