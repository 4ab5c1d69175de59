/*
 * Displays a list of Dialog rows, one per entry in listDialog. getView inflates item_dialog only
 * when no recycled row is given and stores a ViewHolder of its children as the row tag. updateView
 * then fills that holder from the dialog at the position: picture or avatar, status, pseudo,
 * unread badge, last-message icon and age, and delete button. The Manager supplies the session
 * user against whom unread messages are counted. A delete click is handed to deleteCallback
 * together with the row position captured at bind time.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.listener.CustomItemClickListenerWithPosition;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog rows of the new messages and conversations lists. It keeps the caller's list by
 * reference. The delete button shows only when a delete callback is given.
 */
public class DialogAdapter extends ArrayAdapter<Dialog> {

    /**
     * The same list handed to ArrayAdapter; getCount, getItem and updateView read this field
     * directly rather than through ArrayAdapter's own accessors.
     */
    private final List<Dialog> listDialog;
    private final PictureLoader pictureLoader;
    private final Manager manager;
    private final LayoutInflater inflater;
    /**
     * When set, every bind installs a fresh position-carrying listener on the row's delete view.
     */
    private final CustomItemClickListener deleteCallback;

    public DialogAdapter(List<Dialog> listDialog, Activity activity, Manager manager, PictureLoader pictureLoader, CustomItemClickListener deleteCallback) {
        // Resource id 0 is passed because getView always inflates item_dialog itself and never
        // falls back to ArrayAdapter's own row creation.
        super(activity, 0, listDialog);
        this.inflater = LayoutInflater.from(activity);
        this.listDialog = listDialog;
        this.pictureLoader = pictureLoader;
        this.manager = manager;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Caches a row's child views in the row tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        private ImageView imageViewPhoto;
        private ImageView imageViewStatus;
        private TextView textViewLogin;
        private ImageView imageViewMsgType;
        private TextView textViewLastMsgDate;
        private TextView textViewUnread;
        private ImageView imageViewDelete;

        private ViewHolder() {}
    }

    /**
     * Runs only for newly inflated rows, so each lookup and the typeface change happen once per
     * row view and carry over when the row is recycled.
     */
    private ViewHolder createViewHolder(View view) {
        ViewHolder vh = new ViewHolder();
        vh.imageViewPhoto = view.findViewById(R.id.imageViewPhoto);
        vh.imageViewStatus = view.findViewById(R.id.imageViewStatus);
        vh.textViewLogin = view.findViewById(R.id.textViewLogin);
        vh.imageViewMsgType = view.findViewById(R.id.imageViewMsgType);
        vh.textViewLastMsgDate = view.findViewById(R.id.textViewLastMsgDate);
        vh.textViewUnread = view.findViewById(R.id.textViewUnread);
        vh.imageViewDelete = view.findViewById(R.id.imageViewDelete);

        // The typeface is set here rather than in updateView, since it never depends on the dialog
        // shown.
        ViewUtils.updateTypeFace(new ArrayList<TextView>(Arrays.asList(vh.textViewLogin, vh.textViewLastMsgDate, vh.textViewUnread)));
        return vh;
    }

    /**
     * Each view whose visibility can change is set explicitly on both branches, because the holder
     * may come from a recycled row that showed another dialog.
     */
    private void updateView(ViewHolder vh, int position) {
        Dialog dialog = listDialog.get(position);
        if (dialog == null) {
            return;
        }
        User user = dialog.getOtherUser();

        // Picture or avatar, status and pseudo
        if (user != null && user.getContent() != null) {
            // A user with content gets the sized profile picture; otherwise, including a null
            // user, the avatar helper is used.
            UserUtils.updateProfilePictureImageView(user, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, vh.imageViewPhoto);
        } else {
            UserUtils.updateProfileWithAvatarImageView(user, vh.imageViewPhoto);
        }
        UserUtils.updateStatusImageView(user, vh.imageViewStatus);
        // updatePseudoTextView only hides the view, so a recycled row is shown again first.
        vh.textViewLogin.setVisibility(View.VISIBLE);
        UserUtils.updatePseudoTextView(user, vh.textViewLogin);

        // Unread messages count
        int nbUnread = dialog.getNumberOfUnreadMessage(manager.getUser());
        // The count is set as text even when it is zero, then hidden; e.g. 3 shows "3", while 0
        // leaves the badge GONE.
        vh.textViewUnread.setText(String.valueOf(nbUnread));
        vh.textViewUnread.setVisibility(nbUnread > 0 ? View.VISIBLE : View.GONE);

        // Last message type (voice, priority, new) and its age
        vh.imageViewMsgType.setImageResource(dialog.getDrawableIdLastMsgType());
        // A string resource id for the last message's age; any value of 0 or below means no label,
        // so the date view is hidden.
        int dateResId = dialog.getDateResIdOfLastMessageReceived();
        if (dateResId > 0) {
            vh.textViewLastMsgDate.setText(dateResId);
            vh.textViewLastMsgDate.setVisibility(View.VISIBLE);
        } else {
            vh.textViewLastMsgDate.setVisibility(View.GONE);
        }

        // Delete button
        if (deleteCallback != null) {
            vh.imageViewDelete.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind, so a recycled row reports its current
            // position rather than the one it was first bound to.
            vh.imageViewDelete.setOnClickListener(new CustomItemClickListenerWithPosition(deleteCallback, position));
        } else {
            vh.imageViewDelete.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return listDialog != null ? listDialog.size() : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parentView) {
        ViewHolder mViewHolder;
        // A null view means nothing to recycle; otherwise the tag set at creation holds the
        // holder.
        if (view == null) {
            // attachToRoot is false: the parent supplies layout params but the list adds the row
            // itself.
            view = inflater.inflate(R.layout.item_dialog, parentView, false);
            mViewHolder = createViewHolder(view);
            view.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }
        updateView(mViewHolder, position);
        return view;
    }

    @Override
    public Dialog getItem(int position) {
        return listDialog.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when entries are inserted or removed.
        return position;
    }
}
