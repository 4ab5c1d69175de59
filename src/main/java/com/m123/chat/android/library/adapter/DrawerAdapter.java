/*
 * Feeds a navigation drawer list in which each row shows a DrawerItem's icon, tinted with
 * nav_color_tint on a transparent background, plus an optional count badge. getView inflates
 * drawer_item_list once per row and keeps the child views in a ViewHolder tag for reuse. On every
 * bind the badge is hidden first and shown again only for the positions the switch handles. At
 * positions 2 and 3 the count comes from the item itself, and at position 5 it comes from
 * Manager's count of new followers.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.List;
import java.util.Locale;

public class DrawerAdapter extends BaseAdapter  {

    private final LayoutInflater inflater;
    private final List<DrawerItem> listDrawerItem;
    private final Manager manager;
    /**
     * Used as the Context for resolving the tint colour state list.
     */
    Activity activity;

    public DrawerAdapter(List<DrawerItem> listDrawerItem, Activity activity, Manager manager) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.listDrawerItem = listDrawerItem;
        this.manager = manager;
    }

    /**
     * Holds a row's views, looked up once at inflation and reused whenever the row is recycled.
     */
    public static class ViewHolder {
        private RelativeLayout linearlayout_drawer_item;
        private RelativeLayout layoutViewBadge;
        private TextView textViewBadge;
        private ImageView imageViewIcon;

        private ViewHolder() {}
    }

    @Override
    public int getCount() {
        return listDrawerItem.size();
    }

    @Override
    public Object getItem(int position) {
        return listDrawerItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parentView) {

        ViewHolder mViewHolder ;
        View vi=view;
        if ( vi == null) {

            mViewHolder = new ViewHolder();
            vi = inflater.inflate(R.layout.drawer_item_list, parentView, false);
            mViewHolder.linearlayout_drawer_item= (RelativeLayout) vi.findViewById(R.id.linearlayout_drawer_item);
            mViewHolder.layoutViewBadge=(RelativeLayout) vi.findViewById(R.id.layoutViewBadge);
            mViewHolder.textViewBadge=(TextView) vi.findViewById(R.id.textViewBadge);
            mViewHolder.imageViewIcon=(ImageView) vi.findViewById(R.id.imageViewIcon);
            vi.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) vi.getTag();
        }
        DrawerItem c = listDrawerItem.get(position);
        mViewHolder.imageViewIcon.setImageResource(c.getIconResID());
        mViewHolder.imageViewIcon.setImageTintList(ContextCompat.getColorStateList(activity, R.color.nav_color_tint));

        // Drawer overlay
        mViewHolder.linearlayout_drawer_item.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.transparent));

        // Drawer badge
        mViewHolder.layoutViewBadge.setVisibility(View.INVISIBLE);
        mViewHolder.textViewBadge.setVisibility(View.INVISIBLE);

        switch (position) {
            case 2 :
            case 3 :
            {
                // update the item's own count on badge
                if (c.getCountBadge() > 0) {
                    mViewHolder.textViewBadge.setText(String.format(Locale.getDefault(), "%d",c.getCountBadge()));
                    mViewHolder.layoutViewBadge.setVisibility(View.VISIBLE);
                    mViewHolder.textViewBadge.setVisibility(View.VISIBLE);
                }
                break;
            }

            case 5 : {

                // update the number of new followers on badge
                if (manager.getNbNewFollowers() > 0) {
                    mViewHolder.textViewBadge.setText(String.format(Locale.getDefault(), "%d", manager.getNbNewFollowers()));
                    mViewHolder.layoutViewBadge.setVisibility(View.VISIBLE);
                    mViewHolder.textViewBadge.setVisibility(View.VISIBLE);
                }

                break;

            }

        }

        return vi;
    }

}
