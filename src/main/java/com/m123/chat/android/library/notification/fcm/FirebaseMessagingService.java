package com.m123.chat.android.library.notification.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.IntentForwardingActivity;
import com.m123.chat.android.library.application.ChatApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import timber.log.Timber;

/**
 * This is where the wake up signal from the push notification will be received.
 * This is also where the push notification need to be created and attached to the right channels.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    public static final String CHANNEL_ID_DEFAULT = "Info";

    /**
     * Create the common channel for Android O
     * @param notificationManager
     * @param channelId
     */
    private void createChannel(NotificationManager notificationManager, String channelId)
    {
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The right way to create the push notification following the right channel.
     * @param title : Title of the notification
     * @param body : Subtitle of the notification
     * @param image : URL of the image shown in the expanded notification
     * @param pendingIntent : Intent for the click is set as intent for the click action
     * @param channelId : Channel the notification belongs to
     */
    private NotificationCompat.Builder getNotification(String title, String body, String image, PendingIntent pendingIntent, String channelId)
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        // An empty or null title leaves the field unset rather than setting empty text; the body
        // below is handled the same way.
        if(! TextUtils.isEmpty(title)) {
            notificationBuilder.setContentTitle(title);
        }

        if(! TextUtils.isEmpty(body)) {
            notificationBuilder.setContentText(body);
        }

        // load the image to be shown when the notification is open
        Bitmap imageBitmap = null;
        if(! TextUtils.isEmpty(image)) {
            try (InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(image))) {
                // The image is downloaded on the calling thread. A malformed URL is an IOException
                // too, so it is only logged. If the bytes cannot be decoded, the result is null
                // and the notification goes out without a picture.
                imageBitmap = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                Timber.e(e);
            }
            if(imageBitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(imageBitmap);
                notificationBuilder.setStyle(bigPictureStyle);
            }
        }

        return notificationBuilder;
    }

    /**
     * Check if the notification for this channel is enabled
     * @param notificationManager
     * @param channelId
     */
    private boolean isNotificationEnabled(NotificationManager notificationManager, String channelId)
    {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ChatApplication.getContext());
        boolean enabled = notificationManagerCompat.areNotificationsEnabled();

        if(enabled) {
            // On Android 13, the notification might be active but blocked
            if (Build.VERSION.SDK_INT >= 33) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

                if(notificationChannel == null || notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    enabled = false;
                }
            }
        }

        return enabled;
    }

    /**
     * Create the notification and use the correct channel to send it
     * @param messageData
     */
    private void sendNotification(Map<String, String > messageData)
    {
        /* extract info */
        String title = messageData.get("Title");

        String body = messageData.get("Body");

        String deepLinkWithArgs = messageData.get("Link");

        String image = messageData.get("Image");

        // An absent or empty "Channel" falls back to "Info", so the builder always gets a
        // non-empty channel id.
        String channelId = CHANNEL_ID_DEFAULT;
        if(! TextUtils.isEmpty(messageData.get("Channel"))) {
            channelId = messageData.get("Channel");
        }

        // A message without a "Link" shows nothing, because the deep link is the only tap target.
        if(! TextUtils.isEmpty(deepLinkWithArgs)) {

            /* Generate notification */
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created before the enabled check so that the channel lookup on API 33
            // and above finds it. Creating an existing id again keeps the importance it was first
            // given.
            createChannel(notificationManager, channelId);
            if(isNotificationEnabled(notificationManager, channelId)) {
                Intent intent = new Intent(getApplicationContext(), IntentForwardingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.parse(deepLinkWithArgs));
                // Setting the package keeps the intent inside this app.
                intent.setPackage(getPackageName());

                // Call the notification builder
                NotificationCompat.Builder notificationBuilder = getNotification(title, body, image, PendingIntent.getActivity(getApplicationContext(),
                        0, intent, PendingIntent.FLAG_IMMUTABLE),
                        channelId);
                // The fixed id 1 means each new notification replaces the one still shown, so only
                // the latest message stays visible.
                notificationManager.notify(1, notificationBuilder.build());
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        // Only the data map drives the notification; a message with an empty data map is ignored
        // here.
        if (! remoteMessage.getData().isEmpty()) {
            sendNotification(remoteMessage.getData());
            Timber.d("onMessageReceived data payload %s", remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // The token is sent on a new thread, and only while notifications are enabled at this
        // moment. A token that arrives while they are off is not sent by this method.
        new Thread(() -> {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ChatApplication.getContext());
            if (notificationManagerCompat.areNotificationsEnabled()) {
                ChatApplication.getInstance().getManager().sendFCMRegistrationTokenToServer(token);
            }
        }).start();
    }
}
