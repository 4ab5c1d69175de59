/*
 * MyProfileEditPage carries one CategoryTag and lets Android parcel it, writing and reading it as
 * a nested Parcelable.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.m123.chat.android.library.bean.tag.CategoryTag;

/**
 * This Bean represents the data required to load to Activity/Fragment to edit a profile from scratch
 */
public class MyProfileEditPage implements Parcelable
{
    private CategoryTag ctag;

    public MyProfileEditPage(final CategoryTag inCtag)
    {
        ctag = inCtag;
    }

    public CategoryTag getCtag()
    {
        return ctag;
    }

    public static final Creator< MyProfileEditPage > CREATOR = new Creator<MyProfileEditPage>()
    {
        public MyProfileEditPage createFromParcel(final Parcel parcel)
        {
            return new MyProfileEditPage(parcel);
        }

        public MyProfileEditPage[] newArray(final int size)
        {
            return new MyProfileEditPage[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags)
    {
        // writeParcelable also accepts a null ctag, which readParcelable turns back into null.
        parcel.writeParcelable(ctag, flags);
    }

    public MyProfileEditPage(final Parcel parcel)
    {
        // The CategoryTag class loader lets the parcel find the nested tag's class when it is
        // rebuilt.
        ctag = parcel.readParcelable(CategoryTag.class.getClassLoader());
    }
}
