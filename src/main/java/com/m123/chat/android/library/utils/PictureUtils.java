package com.m123.chat.android.library.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.List;

/**
 * Content pictures through the PictureLoader. Sizes are given in dp. The URL asked for is the
 * content's external URL with the size in pixels appended, exactly as
 * UserUtils.updateProfilePictureImageView builds it, so the same picture gets the same cache key.
 */
public class PictureUtils {

    /**
     * A null content, or one without an external URL, loads nothing.
     */
    public static void displayContent(PictureLoader pictureLoader, Content content, int widthInDP, int heightInDP, ImageView imageView) {
        String url = getSizedUrl(content, widthInDP, heightInDP);
        if (url != null && imageView != null) {
            imageView.setTag(url);
            pictureLoader.displayAlbumContent(url, imageView, PixelUtils.dpToPx(widthInDP), PixelUtils.dpToPx(heightInDP));
        }
    }

    public static void preLoadProfilePicture(PictureLoader pictureLoader, List<User> users, int widthInDP, int heightInDP) {
        preLoadProfilePicture(pictureLoader, users, widthInDP, heightInDP, 0);
    }

    /**
     * Downloads the profile pictures of the users from startIndex to the end of the list.
     */
    public static void preLoadProfilePicture(PictureLoader pictureLoader, List<User> users, int widthInDP, int heightInDP, int startIndex) {
        if (pictureLoader == null || users == null) {
            return;
        }
        for (int i = Math.max(startIndex, 0); i < users.size(); i++) {
            User user = users.get(i);
            if (user != null) {
                String url = getSizedUrl(user.getContent(), widthInDP, heightInDP);
                if (url != null) {
                    pictureLoader.preLoad(url, PixelUtils.dpToPx(widthInDP), PixelUtils.dpToPx(heightInDP));
                }
            }
        }
    }

    /**
     * Removes the pictures of these contents from the caches, at every size they were loaded.
     * The size is therefore not used to build the key: callers give it in different units
     * (ChatFrag in pixels, the album dialogs in dp) and their display sizes differ from it.
     */
    public static void removeContents(PictureLoader pictureLoader, List<Content> contents, int width, int height) {
        if (pictureLoader == null || contents == null) {
            return;
        }
        for (Content content : contents) {
            if (content != null && !TextUtils.isEmpty(content.getExternalUrl())) {
                pictureLoader.removeFromCache(content.getExternalUrl());
            }
        }
    }

    private static String getSizedUrl(Content content, int widthInDP, int heightInDP) {
        if (content != null && !TextUtils.isEmpty(content.getExternalUrl())) {
            return String.format("%s&w=%d&h=%d", content.getExternalUrl(), PixelUtils.dpToPx(widthInDP), PixelUtils.dpToPx(heightInDP));
        }
        return null;
    }

}
