/*
 * PartnerUser holds a partner listing's user, with country, gender label and small thumbnail kept
 * in nested beans, and turns them into display output. getLink fills the login and thumbnail into
 * a link template. The update methods write the age and country, a capitalized login, and the
 * thumbnail picture into the views they are given, and do nothing when the view or the needed
 * value is missing.
 */
package com.m123.chat.android.library.bean;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.view.PictureLoader;

public class PartnerUser
{
    private            Location               location;
    private            Gender                 gender;
    private            String                 login;
    private            int                    age;
    private            Thumb                  thumb;
    /**
     * The {thumb.small} and {login} placeholders are replaced by getLink.
     */
    private static final String  PARTNER_USER_LINK = "https://partner.example/?userPicture={thumb.small}&source=Android&s1=UserList&s2={login}";

    public static class Location
    {
        private String         country;

        public Location()
        {
        }

        public String getCountry()
        {
            return country;
        }

        public void setCountry(final String country)
        {
            this.country = country;
        }
    }

    public static class Gender
    {
        private String label;

        public Gender()
        {
        }

        public String getLabel()
        {
            return label;
        }

        public void setLabel(final String label)
        {
            this.label = label;
        }
    }

    public static class Thumb
    {
        private String small;

        public Thumb()
        {
        }

        public String getSmall()
        {
            return small;
        }
    }

    public int getAge()
    {
        return age;
    }

    public Gender getGender()
    {
        return gender;
    }

    public String getLink()
    {
        final String small = (thumb != null) ? thumb.getSmall() : null;
        // Each value is encoded with Uri.encode, and a missing one leaves its placeholder empty;
        // e.g. login "jo doe" goes in as "jo%20doe".
        return PARTNER_USER_LINK.replace("{thumb.small}", (small != null) ? Uri.encode(small) : "").replace("{login}", (login != null) ? Uri.encode(login) : "");
    }

    public Location getLocation()
    {
        return location;
    }

    public String getLogin()
    {
        return login;
    }



    public void setAge(final int age)
    {
        this.age = age;
    }

    public void setGender(final Gender gender)
    {
        this.gender = gender;
    }

    public void setLocation(final Location location)
    {
        this.location = location;
    }

    public void setLogin(final String login)
    {
        this.login = login;
    }

    public void updateLocationAndAgeTextView(final TextView locationAndAgeTextView)
    {
        if(locationAndAgeTextView != null)
        {
            final String country = (location != null) ? location.getCountry() : null;
            // The R.string.year resource is formatted with the age as its argument.
            String        text   = ChatApplication.getInstance().getString(R.string.year, age);
            // The country is appended after a comma only when it is non-empty; e.g. age 30 with
            // country "France" gives the year text followed by ", France".
            text = !TextUtils.isEmpty(country) ? (text + ", " + country) : text;
            locationAndAgeTextView.setText(text);
        }
    }

    public void updateLoginTextView(final TextView loginTextView)
    {
        // A null or empty login leaves the view unchanged.
        if((loginTextView != null) && !TextUtils.isEmpty(login))
        {
            final String title = login.substring(0, 1).toUpperCase() + login.substring(1).toLowerCase();    // jack => Jack jaCk => Jack

            // HtmlCompat.fromHtml with flag 0 turns the b tags into bold styling, so the view
            // shows the capitalized login in bold.
            loginTextView.setText(HtmlCompat.fromHtml("<b>" + title + "</b>", 0));
        }
    }

    public void updatePictureImageView(final int width, final int height, final PictureLoader pictureLoader, final ImageView profilePictureImageView)
    {
        if((profilePictureImageView != null) && (thumb != null) && !TextUtils.isEmpty(thumb.getSmall()))
        {
            // width and height arrive in dp and are converted to pixels before loading.
            final int widthInPixels  = PixelUtils.dpToPx(width);
            final int heightInPixels = PixelUtils.dpToPx(height);

            // The view's tag is set to the thumbnail string it is being asked to show.
            profilePictureImageView.setTag(thumb.getSmall());
            profilePictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	// pictureLoader is called without a null check, so callers must pass one.
        	pictureLoader.displayImage(thumb.getSmall(), profilePictureImageView, widthInPixels, heightInPixels, -1);
        }
    }
}
