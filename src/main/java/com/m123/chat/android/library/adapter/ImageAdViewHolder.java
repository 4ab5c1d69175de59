/*
 * Shows an ad supplied as a ready-made ImageView inside a FrameLayout. bindAd hides the frame when
 * given null, and otherwise moves the image view into it.
 */
package com.m123.chat.android.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.R;

public class ImageAdViewHolder extends RecyclerView.ViewHolder {

    FrameLayout frameLayout;

    public ImageAdViewHolder(View itemView){
        super(itemView);
        frameLayout = itemView.findViewById(R.id.Image_frame_ad);
    }

    public void bindAd(ImageView imageView) {
        if (imageView == null) {
            frameLayout.setVisibility(View.GONE);
        } else {
            frameLayout.setVisibility(View.VISIBLE);

            // Detach the view if it is already the child of another layout.
            if (imageView.getParent() != null) {
                ((ViewGroup) imageView.getParent()).removeView(imageView);
            }

            // Clearing the frame first keeps only one ad image when the holder is reused for
            // another ad.
            frameLayout.removeAllViews();
            frameLayout.addView(imageView);
        }
    }
}
