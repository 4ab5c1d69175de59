/*
 * Backs a list of user contacts with rows inflated from item_contact. Each row shows a User's
 * picture, status, pseudo, age and location, last connection and dating gender, filled in through
 * UserUtils helpers. getView reuses a recycled row's ViewHolder, kept in the view tag, only when
 * both the view and the user at that position exist; otherwise it inflates a new row and builds a
 * holder. Either way updateView fills the holder from listContact. A user flagged as selected for
 * deletion by long click is drawn with a delete picture and a different background instead of its
 * photo.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<User> {

    /**
     * Read directly by getCount, getItem and updateView; getCount reports zero rows when it is
     * null.
     */
    private final List<User> listContact;
    /**
     * Passed to UserUtils only for users that have content, to load their picture at the Constants
     * X and Y sizes.
     */
    private final PictureLoader pictureProfileLoader;
    private final Manager manager;
    private final LayoutInflater inflater;

    /**
     * The activity supplies both the ArrayAdapter context and the inflater; resource id 0 is
     * passed because getView inflates item_contact itself.
     */
    public ContactAdapter(List<User> listContact, Activity activity, Manager manager, PictureLoader pictureProfileLoader) {
        super(activity, 0, listContact);
        this.inflater = LayoutInflater.from(activity);
        this.listContact = listContact;
        this.pictureProfileLoader=pictureProfileLoader;
        this.manager= manager;

    }

    /**
     * Caches a row's child views so a recycled row is rebound without calling findViewById again;
     * it is stored as the row view's tag.
     */
    public static class ViewHolder {
        private ImageView imageViewPhoto;
        private ImageView imageViewStatus;
        private TextView textViewLogin;
        private TextView textViewAgeCountry;
        private ImageView imageViewSearch;
        private LinearLayout linearLayoutItem;
        private TextView textViewLastCnxDate;

        private ViewHolder() {}
    }

    /**
     * Looks up the child views once per inflated row and applies the ViewUtils typeface to the
     * three text views. item_contact is expected to contain all seven ids, since updateView uses
     * the views without null checks.
     */
    private ViewHolder createViewHolder(View view) {
        ViewHolder vh = new ViewHolder();
        vh.imageViewPhoto =  view.findViewById(R.id.imageViewPhoto);
        vh.imageViewStatus =  view.findViewById(R.id.imageViewStatus);
        vh.textViewLogin =  view.findViewById(R.id.textViewLogin);
        vh.textViewAgeCountry =  view.findViewById(R.id.textViewAgeCountry);
        vh.imageViewSearch =  view.findViewById(R.id.imageViewSearch);
        vh.linearLayoutItem =  view.findViewById(R.id.linearLayoutItem);
        vh.textViewLastCnxDate =  view.findViewById(R.id.textViewLastCnxDate);

        List <TextView> listTextView = Arrays.asList(vh.textViewLogin, vh.textViewAgeCountry,vh.textViewLastCnxDate);
        ViewUtils.updateTypeFace(new ArrayList<TextView>(listTextView));

        return vh;
    }

    /**
     * Does nothing when the list is empty or the entry at position is null, so such a row keeps
     * whatever its views held after inflation.
     */
    private void updateView(ViewHolder vh, int position){

        if(listContact != null && !listContact.isEmpty()) {
            User profile = listContact.get(position);
            if (profile != null) {
                // Update ImageView Photo
                if(profile.isSelectedForDeletionByLongClick() == false) {
                    if(profile.getContent() != null) {
                        UserUtils.updateProfilePictureImageView(profile, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureProfileLoader, vh.imageViewPhoto);
                    } else {
                        UserUtils.updateProfileWithAvatarImageView(profile, vh.imageViewPhoto);
                    }

                    vh.linearLayoutItem.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.chip_background));
                    // The cast requires linearLayoutItem's parent in item_contact to be a
                    // RelativeLayout; any other parent throws a ClassCastException.
                    ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) vh.linearLayoutItem.getLayoutParams() ;
                    lp.setMargins(0,0,0,0);
                    vh.linearLayoutItem.setLayoutParams(lp);


                } else {
                    // Deletion-selected row: the photo becomes the delete drawable, cropped to the
                    // view, and only the background colour changes while the margins are not
                    // touched here.
                    vh.imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    vh.imageViewPhoto.setImageResource(R.drawable.delete_profil_selected);
                    vh.linearLayoutItem.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.color_hint_title));
                }

                // Update status ImageView
                UserUtils.updateStatusImageView(profile, vh.imageViewStatus);

                // Update Pseudo TextView
                // updatePseudoTextView only hides the view, so a recycled row is shown again first.
                vh.textViewLogin.setVisibility(View.VISIBLE);
                UserUtils.updatePseudoTextView(profile, vh.textViewLogin);
                UserUtils.updateLocationAndAgeTextView(manager,profile, vh.textViewAgeCountry);

                // Update Last connection TextView
                UserUtils.updateLastConnectionTextView(profile, vh.textViewLastCnxDate);

                // Update Dating gender ImageView
                if(manager.isAppOnlyForMan() == false) {
                    UserUtils.updateDatingGenderImageView(profile, vh.imageViewSearch);
                }
            }
        }


    }

    @Override
    public int getCount() {
        return listContact != null ? listContact.size() : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parentView) {

        ViewHolder mViewHolder ;
        User c=null;
        if(listContact != null && !listContact.isEmpty()) {
            c= listContact.get(position);
        }
        // A null user always gets a newly inflated row rather than a recycled one, and updateView
        // then leaves that row unfilled.
        if ( view == null || c == null) {

            view = inflater.inflate(R.layout.item_contact, parentView, false);
            mViewHolder = createViewHolder(view);
            updateView(mViewHolder, position);
            view.setTag(mViewHolder);

        } else {
            // A recycled row is refreshed for every user that exists; a null entry gets a fresh row above.
            mViewHolder  = (ViewHolder)view.getTag();
            updateView(mViewHolder,position);
        }
        return view;
    }

    @Override
    public User getItem(int position) {
        return listContact.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the row's place in the list rather than
        // the user.
        return position;
    }

}
