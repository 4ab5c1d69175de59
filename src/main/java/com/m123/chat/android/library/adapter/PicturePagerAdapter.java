/*
 * Binds each string of urlPictures to one page's ImageView and picks one of three cases per
 * string. An empty or null string clears the image, a digits-only string is parsed as a drawable
 * resource id, and anything else is treated as a picture URL. For a URL, width and height
 * parameters are appended and the shared PictureLoader loads it. The view's tag holds the URL
 * being loaded and is reset to null in the other two cases.
 */
package com.m123.chat.android.library.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Pages of the other user's pictures in the chat header, one per page. An item is a picture URL,
 * or an avatar drawable id written as a decimal string.
 */
public class PicturePagerAdapter extends RecyclerView.Adapter<PicturePagerAdapter.ViewHolder> {

    /**
     * Read directly by getItemCount and onBindViewHolder; a null list gives zero pages.
     */
    private final ArrayList<String> urlPictures;
    private final LayoutInflater inflater;

    public PicturePagerAdapter(ArrayList<String> urlPictures, FragmentActivity activity) {
        this.urlPictures = urlPictures;
        this.inflater = LayoutInflater.from(activity);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imagePicture;

        private ViewHolder(View view) {
            super(view);
            imagePicture = view.findViewById(R.id.PP_image_picture);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_picture_pager, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String picture = urlPictures.get(position);
        ImageView imageView = holder.imagePicture;
        // Set on every bind, so each page crops to fill its square whatever the source.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (TextUtils.isEmpty(picture)) {
            // The tag and the drawable are both cleared so a recycled page neither shows nor
            // expects its previous picture.
            imageView.setTag(null);
            imageView.setImageDrawable(null);
        } else if (TextUtils.isDigitsOnly(picture)) {
            // Avatar drawable
            imageView.setTag(null);
            // The string has already been checked to be all digits before it is parsed.
            imageView.setImageResource(Integer.parseInt(picture));
        } else {
            // Same sized URL form as UserUtils.updateProfilePictureImageView
            int px = PixelUtils.dpToPx(200);
            String url = String.format(Locale.US, "%s&w=%d&h=%d", picture, px, px);
            // The tag records the URL this view now expects; the other two branches set it back to
            // null.
            imageView.setTag(url);
            PictureLoader.getInstance(ChatApplication.getContext()).displayImage(url, imageView, px, px, -1);
        }
    }

    @Override
    public int getItemCount() {
        return urlPictures != null ? urlPictures.size() : 0;
    }
}
