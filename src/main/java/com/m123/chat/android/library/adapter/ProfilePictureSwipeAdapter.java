/*
 * Shows one card per User in a RecyclerView, with each card's picture, pseudo and age-location
 * text refreshed on every bind. Click listeners for the three buttons are attached once per holder
 * in onCreateViewHolder. They resolve the card's position only at click time through
 * getBindingAdapterPosition and pass it to the OnSwipeActionListener, which decides what happens.
 * The Manager is fetched from ChatApplication at construction and is used only to give the session
 * user to the age-and-location text.
 */
package com.m123.chat.android.library.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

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

/**
 * One full-screen card per user: the profile picture, the pseudo, age and location, and three
 * buttons (chat, ice-breaker, pass) reported to the listener with the card position.
 */
public class ProfilePictureSwipeAdapter extends RecyclerView.Adapter<ProfilePictureSwipeAdapter.SwipeViewHolder> {

    /**
     * Each callback receives the adapter position current at click time; the caller maps it back
     * to its own list of users.
     */
    public interface OnSwipeActionListener {
        void onChatClicked(int position);

        void onIceBreakerClicked(int position);

        void onPassClicked(int position);
    }

    /**
     * Kept as given and read directly; a null list yields zero cards.
     */
    private final ArrayList<User> users;
    private final FragmentActivity activity;
    private final PictureLoader pictureLoader;
    private final OnSwipeActionListener listener;
    private final Manager manager;

    public ProfilePictureSwipeAdapter(ArrayList<User> users, FragmentActivity activity, PictureLoader pictureLoader, OnSwipeActionListener listener) {
        this.users = users;
        this.activity = activity;
        this.pictureLoader = pictureLoader;
        this.listener = listener;
        // Fetched once here; onBindViewHolder allows it to be null and then passes a null session
        // user.
        this.manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public int getItemCount() {
        return (users != null) ? users.size() : 0;
    }

    @Override
    public SwipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_profile_picture_swipe, parent, false);
        // The holder is final so the three anonymous listeners below can read its position when
        // clicked.
        final SwipeViewHolder holder = new SwipeViewHolder(view);

        // Listeners are set once per holder rather than per bind, so rebinding never allocates new
        // ones.
        holder.buttonChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RecyclerView returns NO_POSITION for a holder whose item was removed or whose
                // data changed before the next layout; such clicks are dropped.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onChatClicked(position);
                }
            }
        });
        holder.buttonIceBreaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onIceBreakerClicked(position);
                }
            }
        });
        holder.buttonPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onPassClicked(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SwipeViewHolder holder, int position) {
        // The position given by RecyclerView lies in 0 to getItemCount() minus 1, so the get stays
        // within the list.
        User user = users.get(position);

        // Cleared first, so a recycled card never shows the previous user's picture
        holder.imagePicture.setImageDrawable(null);
        // The same picture-or-avatar choice as in the dialog rows, but at the swipe card sizes
        // from Constants.
        if (user.getContent() != null) {
            UserUtils.updateProfilePictureImageView(user, Constants.PP_SWIPE_PICTURE_XSIZEDP, Constants.PP_SWIPE_PICTURE_YSIZEDP, pictureLoader, holder.imagePicture);
        } else {
            UserUtils.updateProfileWithAvatarImageView(user, holder.imagePicture);
        }
        // Reset before updatePseudoTextView, which can hide the view, so a card recycled from a
        // hidden pseudo shows it again.
        holder.textPseudo.setVisibility(View.VISIBLE);
        UserUtils.updatePseudoTextView(user, holder.textPseudo);
        // The session user, or null when no Manager was found, is passed alongside the card's
        // user.
        UserUtils.updateAgeAndLocationTextView(user, manager != null ? manager.getUser() : null, holder.textAgeLocation);
    }

    /**
     * Fields are package-private so the adapter's create and bind methods can reach them without
     * getters.
     */
    public static class SwipeViewHolder extends RecyclerView.ViewHolder {
        ImageView imagePicture;
        TextView textPseudo;
        TextView textAgeLocation;
        Button buttonChat;
        Button buttonIceBreaker;
        Button buttonPass;

        public SwipeViewHolder(View itemView) {
            super(itemView);
            imagePicture = itemView.findViewById(R.id.PPS_image_picture);
            textPseudo = itemView.findViewById(R.id.PPS_text_pseudo);
            textAgeLocation = itemView.findViewById(R.id.PPS_text_age_location);
            buttonChat = itemView.findViewById(R.id.PPS_button_chat);
            buttonIceBreaker = itemView.findViewById(R.id.PPS_button_icebreaker);
            buttonPass = itemView.findViewById(R.id.PPS_button_pass);
            // The typeface is applied once per holder, to the three buttons as well as the two
            // text views.
            ViewUtils.updateTypeFace(Arrays.asList(textPseudo, textAgeLocation, buttonChat, buttonIceBreaker, buttonPass));
        }
    }
}
