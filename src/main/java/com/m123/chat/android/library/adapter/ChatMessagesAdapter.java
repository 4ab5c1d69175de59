/*
 * Builds the list rows of one chat dialog. getView inflates a row or reuses a recycled one, then
 * updateView binds one Message to the cached views. updateView sets the bubble side, colour, text,
 * promotional image, first picture thumbnail, voice button, time and read mark. Every visibility
 * and listener is set again on each bind, because rows are reused for other messages. Voice
 * playback is shared across all rows: playVoice keeps at most one MediaPlayer, and the public
 * releaseMediaPlayer stops it, so the holder of the adapter can end playback.
 */
package com.m123.chat.android.library.adapter;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.AlbumDialogFragment;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Chat bubbles of one dialog. The messages are read from the held Dialog on every call, so
 * messages added to it later show after the next notify.
 */
public class ChatMessagesAdapter extends BaseAdapter {

    /**
     * Tag under which the picture viewer dialog is shown through the activity's fragment manager.
     */
    private static final String ALBUM_DIALOG_TAG = "frag_tag_album_dialog";

    private final FragmentActivity activity;
    /**
     * Kept by reference. getMessages reads its list on each call instead of keeping a copy.
     */
    private final Dialog dialog;
    private final Manager manager;
    private final PictureLoader pictureLoader;
    private final LayoutInflater inflater;

    /**
     * At most one player exists at a time. playingUrl is the URL it was started for, and it is
     * null when nothing plays.
     */
    private MediaPlayer mediaPlayer;
    private String playingUrl;

    public ChatMessagesAdapter(FragmentActivity activity, Dialog dialog, Manager manager, PictureLoader pictureLoader) {
        this.activity = activity;
        this.dialog = dialog;
        this.manager = manager;
        this.pictureLoader = pictureLoader;
        // Created once from the activity and reused for every row.
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Caches a row's child views in the row tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        private LinearLayout linearRoot;
        private LinearLayout linearBubble;
        private ImageView imagePromo;
        private TextView textMessage;
        private ImageView imageContent;
        private ImageView imageVoice;
        private TextView textTime;
        private TextView textRead;

        /**
         * Private, so only createViewHolder builds holders.
         */
        private ViewHolder() {}
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder vh = new ViewHolder();
        // The root of item_chat_message must be a LinearLayout, or this cast fails.
        vh.linearRoot = (LinearLayout) view;
        vh.linearBubble = view.findViewById(R.id.CM_linear_bubble);
        vh.imagePromo = view.findViewById(R.id.CM_image_promo);
        vh.textMessage = view.findViewById(R.id.CM_text_message);
        vh.imageContent = view.findViewById(R.id.CM_image_content);
        vh.imageVoice = view.findViewById(R.id.CM_image_voice);
        vh.textTime = view.findViewById(R.id.CM_text_time);
        vh.textRead = view.findViewById(R.id.CM_text_read);

        // Runs once per inflated row. updateView still sets the message typeface again on each
        // bind.
        ViewUtils.updateTypeFace(new ArrayList<TextView>(Arrays.asList(vh.textMessage, vh.textTime, vh.textRead)));
        return vh;
    }

    private List<Message> getMessages() {
        // With a null dialog, getCount returns 0.
        return dialog != null ? dialog.getMessages() : null;
    }

    /**
     * The local promotional message built by SendMessageHandler carries one content without a
     * type, whose id is a drawable id written as a decimal string.
     */
    private static boolean isPromotional(Content content) {
        // For example, a content with a null type and id "12345" is promotional, while a typed
        // content or the id "a1" is not.
        return content != null && content.getType() == null
                && !TextUtils.isEmpty(content.getId()) && TextUtils.isDigitsOnly(content.getId());
    }

    private void updateView(ViewHolder vh, Message message) {
        if (message == null) {
            return;
        }
        // Only the first content decides whether the row is promotional.
        Content content = (message.getContents() != null && !message.getContents().isEmpty()) ? message.getContents().get(0) : null;
        boolean promotional = isPromotional(content);

        // The other user's messages go left, mine right, and promotional ones in the middle.
        User otherUser = dialog.getOtherUser();
        // Matching is done on the persistent id. When the dialog has no other user, every message
        // counts as mine and goes right.
        boolean mine = otherUser == null || !TextUtils.equals(otherUser.getPersistentId(), message.getSenderPersistentIdentification());
        vh.linearRoot.setGravity(promotional ? Gravity.CENTER_HORIZONTAL : (mine ? Gravity.END : Gravity.START));

        // Priority messages get the top message colour
        vh.linearBubble.setBackgroundColor(ContextCompat.getColor(activity,
                !promotional && message.getPriority() > 0 ? R.color.background_top_message : R.color.chip_background));

        // Text, in italics for messages sent automatically (ice-breakers)
        vh.textMessage.setText(message.getText());
        vh.textMessage.setVisibility(TextUtils.isEmpty(message.getText()) ? View.GONE : View.VISIBLE);
        // Set on every bind, because a recycled row would otherwise keep the italic style of a
        // previous message.
        vh.textMessage.setTypeface(ChatApplication.getInstance().getTypefaceCenturyGothic(),
                Boolean.TRUE.equals(message.getPropertyMessageSendAuto()) ? Typeface.ITALIC : Typeface.NORMAL);

        // Promotional image
        if (promotional) {
            // Safe to parse here because isPromotional has already checked that the id holds
            // digits only.
            vh.imagePromo.setImageResource(Integer.parseInt(content.getId()));
            vh.imagePromo.setVisibility(View.VISIBLE);
        } else {
            vh.imagePromo.setVisibility(View.GONE);
        }

        // Picture (type 0): a thumbnail opening the picture viewer
        final ArrayList<Content> pictures = new ArrayList<>();
        Content voice = null;
        // Every type-0 content is collected, but only the first type-2 content is kept. Contents
        // of any other type are ignored. Promotional rows skip the loop.
        if (!promotional && message.getContents() != null) {
            for (Content c : message.getContents()) {
                if (c != null && c.getType() != null && c.getType() == 0) {
                    pictures.add(c);
                } else if (c != null && c.getType() != null && c.getType() == 2 && voice == null) {
                    voice = c;
                }
            }
        }
        if (!pictures.isEmpty()) {
            vh.imageContent.setVisibility(View.VISIBLE);
            // Only the first picture gets a thumbnail. A tap opens the viewer on the whole list at
            // index 0.
            PictureUtils.displayContent(pictureLoader, pictures.get(0), 200, 288, vh.imageContent);
            // Replaced on each bind, so a recycled row never opens the pictures of the message it
            // showed before.
            vh.imageContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlbumDialogFragment.newInstance(pictures, 0).show(activity.getSupportFragmentManager(), ALBUM_DIALOG_TAG);
                }
            });
        } else {
            vh.imageContent.setVisibility(View.GONE);
        }

        // Voice (type 2): played from its URL
        if (voice != null) {
            // Captured when the row is bound, so the tap plays this message's voice.
            final String url = voice.getExternalUrl();
            vh.imageVoice.setVisibility(View.VISIBLE);
            vh.imageVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVoice(url);
                }
            });
        } else {
            vh.imageVoice.setVisibility(View.GONE);
        }

        // Time: hours only for today's messages
        if (message.getDate() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(message.getDate());
            // A message from today shows only hours and minutes, for example "14:05". An older one
            // also shows day and month first.
            String pattern = DateUtils.isToday(calendar) ? "HH:mm" : "dd/MM HH:mm";
            vh.textTime.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(message.getDate()));
            vh.textTime.setVisibility(View.VISIBLE);
        } else {
            vh.textTime.setVisibility(View.GONE);
        }

        // Read mark on my messages
        vh.textRead.setVisibility(mine && !promotional && Boolean.TRUE.equals(message.getPropertyMessageStateRead()) ? View.VISIBLE : View.GONE);
    }

    /**
     * A tap on the voice message being played stops it; any other tap plays the tapped one.
     */
    private void playVoice(String url) {
        // Trace: while A plays, tapping A gives sameUrl true, so the player is released and
        // nothing restarts. Tapping B releases A and starts B. Once A has finished, mediaPlayer is
        // null, so tapping A plays it again.
        boolean sameUrl = mediaPlayer != null && TextUtils.equals(url, playingUrl);
        releaseMediaPlayer();
        // An empty URL only stops whatever was playing.
        if (sameUrl || TextUtils.isEmpty(url)) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        // Set before preparing, so a second tap during preparation counts as the same URL and
        // stops playback.
        playingUrl = url;
        try {
            mediaPlayer.setDataSource(url);
            // prepareAsync returns before the audio is ready, so playback starts in this callback.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clears both the player and playingUrl, so the next tap on the same message
                    // plays it from the start.
                    releaseMediaPlayer();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            // On a setup failure, the player and URL are reset, so the next tap starts cleanly.
            releaseMediaPlayer();
        }
    }

    /**
     * Stops the voice message being played, if any, and frees its player.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                // stop can throw IllegalStateException in some player states. The exception is
                // ignored so release still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared even when there was no player, keeping playingUrl null whenever mediaPlayer is
        // null.
        playingUrl = null;
    }

    @Override
    public int getCount() {
        List<Message> messages = getMessages();
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getMessages().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable when messages are inserted.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parentView) {
        ViewHolder mViewHolder;
        if (view == null) {
            // false leaves the row unattached. The list view attaches it and still applies the
            // parent's layout params.
            view = inflater.inflate(R.layout.item_chat_message, parentView, false);
            mViewHolder = createViewHolder(view);
            view.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }
        // Binds on every call, fresh rows and recycled rows alike.
        updateView(mViewHolder, (Message) getItem(position));
        return view;
    }
}
