/*
 * Supplies album contents to an adapter view, one image view per item. Row views are reused
 * through a tagged ViewHolder, and PictureUtils loads each Content into its image view with the
 * given PictureLoader.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.List;

public class AlbumContentAdapter extends BaseAdapter {

    private final List<Content> contentsAlbum;
    private final Activity activity;
    private final PictureLoader pictureLoader;
    /**
     * Set only when an activity is given; getView inflates every new row with it.
     */
    private LayoutInflater inflater;

    public AlbumContentAdapter(List<Content> contentsAlbum, Activity activity, PictureLoader pictureLoader) {
        if (activity != null) {
            this.inflater = LayoutInflater.from(activity);
        }
        this.contentsAlbum = contentsAlbum;
        this.activity = activity;
        this.pictureLoader = pictureLoader;
    }

    @Override
    public int getCount() {
        return contentsAlbum.size();
    }

    @Override
    public Object getItem(int i) {
        return contentsAlbum.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewgroup) {
        ViewHolder holder;
        // A fresh view stores its holder as the tag and a recycled view gets it back, so
        // findViewById runs once per view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_contentalbum, null);
            holder.imageViewContent = convertView.findViewById(R.id.imageViewContent);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Loading is skipped for an empty list or a negative position, and the view is then
        // returned without a new image.
        if (contentsAlbum != null && !contentsAlbum.isEmpty() && i >= 0) {
            PictureUtils.displayContent(pictureLoader, contentsAlbum.get(i), 200, 288, holder.imageViewContent);
        }
        return convertView;
    }

    public static class ViewHolder {
        ImageView imageViewContent;

        private ViewHolder() {}
    }
}
