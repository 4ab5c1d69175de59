/*
 * Exercises notifications posted by the app's Firebase messaging service, deep links routed
 * through IntentForwardingActivity, the floating new-message bubble service, and the menu's
 * background work: message polling, activation reminders, location updates and ad timers. Every
 * menu a test signs into is added to a list that tearDown destroys, after which the RxJava
 * scheduler hooks are reset and the server is stopped. For polling, menuOnClock points RxJava's io
 * and computation schedulers at one TestScheduler before MenuActivity is created, and tick moves
 * that clock forward while running the main looper, so the timing is exact. Links are tried by
 * starting the forwarding activity and passing the intent it hands on to the running menu's
 * onNewIntent.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.m123.chat.android.library.activity.IntentForwardingActivity;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.notification.fcm.FirebaseMessagingService;
import com.m123.chat.android.library.widget.FloatingWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import chatserver.ChatServer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** Push notifications, deep links, the floating new-message widget and the background work of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAndLinksTest {

    /**
     * Query parameters in these tests: sc picks the screen (nm messages, pro a profile), tg the
     * profile id, nn the notification name that gets recorded, and ug a member's guid.
     */
    private static final String LINK = "https://chat.example.com/open";

    private ChatServer server;
    /**
     * Menus to destroy in tearDown, so that their background work ends with the test.
     */
    private final List<Activity> menus = new ArrayList<>();
    /** The clock of the new-message polling in the tests that sign in through {@link #menuOnClock}. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        // Each test is a new start of the app: no main screen is left from an earlier test.
        ChatApplication.activityDestroyed();
        // A new server per test, holding only the members each test adds.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity menu : menus) {
            // Skips menus the test already destroyed, since destroying one twice is not allowed.
            if (!menu.isDestroyed()) {
                instrumentation.callActivityOnDestroy(menu);
            }
        }
        // Undoes the scheduler handlers that menuOnClock installs, so the next test runs on
        // RxJava's real schedulers.
        RxJavaPlugins.reset();
        server.stop();
    }

    // ------------------------------------------------------------------ 24. push notification

    @Test
    public void pushNotificationTapOpensItsLinkedScreen() {
        MenuActivity menu = menu("anna");

        // Keys and values alternate, here Link, Title and Body; the title and body become the
        // notification's title and text.
        Notification notification = push("Link", LINK + "?sc=nm&nn=newmsg", "Title", "New message", "Body", "Bob wrote to you");
        assertEquals(FirebaseMessagingService.CHANNEL_ID_DEFAULT, notification.getChannelId());
        assertEquals("New message", shadowOf(notification).getContentTitle().toString());
        assertEquals("Bob wrote to you", shadowOf(notification).getContentText().toString());

        // The tap intent goes to IntentForwardingActivity, not to the menu directly.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntentForwardingActivity.class.getName(), tap.getComponent().getClassName());
        // forward() starts that activity and returns the intent it hands on, which targets the
        // menu.
        Intent toMenu = forward(tap);
        assertEquals(MenuActivity.class.getName(), toMenu.getComponent().getClassName());
        // Delivered as a new intent because the menu is already running.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(menu, toMenu);
        TestApp.waitUntil(() -> shown(menu) instanceof MessageFragment);
        // The opening is recorded as coming from a notification, under the link's nn name.
        assertEquals("notif", ChatApplication.getInstance().getOpenOrigin());
        assertEquals("newmsg", ChatApplication.getInstance().getOpenNotifName());
    }

    @Test
    public void pushWithoutLinkShowsNothingAndOneWithChannelAndImageUsesThem() throws Exception {
        // With no Link key, the service posts nothing at all.
        push("Title", "No link", "Body", "nothing to open");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // A real 8×8 PNG written to a temp file; its file URI is the Image value, so the service
        // can load it into a big-picture notification.
        File image = File.createTempFile("push", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        Notification notification = push("Link", LINK + "?sc=lrw", "Title", "Promo", "Channel", "Promotions",
                "Image", image.toURI().toString());
        // The Channel value names the channel, which the service creates if it is missing.
        assertEquals("Promotions", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("Promotions"));
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    // ------------------------------------------------------------------ 25. deep links

    @Test
    public void deepLinkOnColdStartOpensTheTargetProfile() {
        TestApp.member("bob");
        TestApp.member("carla");
        server.state().activate("bob");
        // The link's tg parameter takes the target's profile id.
        int carla = server.state().user("carla").profileId;
        AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
        preferences.setStringPrefs("PREFERENCES_LOGIN", "bob");
        preferences.setStringPrefs("PREFERENCES_PASSWORD", "secret12");
        preferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);

        // With no app running, the forwarded intent passes through MainActivity, which signs in
        // with the saved credentials before the menu opens the profile.
        Activity forwarding = TestApp.start(link("?sc=pro&tg=" + carla + "&nn=visit"));
        MenuActivity menu = TestApp.next(TestApp.next(forwarding, MainActivity.class), MenuActivity.class);
        menus.add(menu);
        TestApp.waitUntil(() -> shown(menu) instanceof ChatPagerFrag);
        assertEquals("carla", ((ChatPagerFrag) shown(menu)).getVisibleUser().getNickname());
        assertEquals("notif", ChatApplication.getInstance().getOpenOrigin());
        assertEquals("visit", ChatApplication.getInstance().getOpenNotifName());
    }

    @Test
    public void newMessagesLinkOnColdStartKeepsNewMessages() {
        TestApp.member("gil");
        server.state().activate("gil");
        AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
        preferences.setStringPrefs("PREFERENCES_LOGIN", "gil");
        preferences.setStringPrefs("PREFERENCES_PASSWORD", "secret12");
        preferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);

        Activity forwarding = TestApp.start(link("?sc=nm"));
        MenuActivity menu = TestApp.next(TestApp.next(forwarding, MainActivity.class), MenuActivity.class);
        menus.add(menu);
        // Waits for any fragment and then checks its type, so a wrong first screen fails on the
        // assertion rather than timing out.
        TestApp.waitUntil(() -> shown(menu) != null);
        assertTrue(shown(menu) instanceof MessageFragment);
    }

    @Test
    public void linkForAnotherUserSendsTheRunningAppBackToItsStart() {
        MenuActivity menu = menu("dan");
        TestApp.member("eve");

        // The link carries the guid of a member who is not the one signed in.
        String eveGuid = server.state().user("eve").guid;
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(menu, forward(link("?ug=" + eveGuid)));
        Intent[] next = new Intent[1];
        // The array slot lets the lambda keep the intent it found.
        TestApp.waitUntil(() -> (next[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The menu finishes itself as it sends the app back to MainActivity.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void linkForThisUserOpensItsScreenAfterTheGuidCheck() {
        MenuActivity menu = menu("hal");
        String halGuid = server.state().user("hal").guid;
        // The guid matches the signed-in member, so the check passes and sc=nm opens the messages.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(menu, forward(link("?ug=" + halGuid + "&sc=nm")));
        TestApp.waitUntil(() -> shown(menu) instanceof MessageFragment);
    }

    // ------------------------------------------------------------------ 26. floating widget

    @Test
    public void floatingWidgetCountsNewMessagesInTheBackgroundAndLeadsBack() {
        MenuActivity menu = menuOnClock("fay");
        TestApp.member("gus");
        // tick(0) runs the polling work that start-up queued at time zero.
        tick(0);

        // A profile asks for the overlay permission, which the user grants in the system screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(menu,
                forward(link("?sc=pro&tg=" + server.state().user("gus").profileId)));
        AlertDialog tips = (AlertDialog) dialogShowing(menu.getString(R.string.widgetNewMessagesPermissionText));
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work, which starts the system permission screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(menu).getNextStartedActivity().getAction());
        // Granting the overlay, as the system screen would when the user accepts.
        ShadowSettings.setCanDrawOverlays(true);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        // Pausing and stopping put the menu in the background, where a new message starts the
        // bubble instead of updating the menu.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(menu);
        server.state().message("gus", "fay", "are you there?");
        // Ten seconds of polling picks up the message, and the menu starts the widget service.
        tick(10);

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), start.getComponent().getClassName());
        // Builds the service from the same start intent and runs onCreate and onStartCommand.
        FloatingWidgetService widget = Robolectric.buildService(FloatingWidgetService.class, start).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windowManager = Shadow.extract(widget.getSystemService(Context.WINDOW_SERVICE));
        // The bubble is the view with this id among those added to the window manager.
        View bubble = windowManager.getViews().stream().filter(view -> view.getId() == R.id.relativeLayoutWidgetFloating).findFirst().get();
        assertEquals("1", ((TextView) bubble.findViewById(R.id.textViewViewWidgetBadge)).getText().toString());
        // The badge sits on the icon's corner, and the bubble keeps about the icon's size.
        View icon = bubble.findViewById(R.id.imageViewWidgetFloating);
        assertTrue(bubble.findViewById(R.id.textViewViewWidgetBadge).getLeft() < icon.getRight() && bubble.getWidth() < 2 * icon.getWidth());

        // A tap on the bubble (outside its close button) that does not drag it.
        float x = bubble.getWidth() / 2f, y = bubble.getHeight() / 2f;
        // Both events share the same down time, which ties the up to this gesture.
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 50 ms later after moving 2 px and 1 px, a movement small enough to
        // count as a tap rather than a drag.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + 2, y + 1, 0));
        assertEquals(MenuActivity.class.getName(), shadowOf(widget).getNextStartedActivity().getComponent().getClassName());
        // The service stops itself once it has led back to the menu.
        assertTrue(shadowOf(widget).isStoppedBySelf());
    }

    // ------------------------------------------------------------------ 27. background work

    @Test
    public void pollingWaitsLongerAfterAnErrorThanAfterASuccess() {
        MenuActivity menu = menuOnClock("jon");
        TestApp.member("kim");
        // The first poll runs at time zero and succeeds.
        tick(0);

        server.state().message("kim", "jon", "one");
        // Worked times: success at 0, next poll at 10, so at 5 the message is not yet seen and at
        // 10 it is.
        tick(5);
        assertEquals("a success waits 10 s", "0", badge(menu));
        tick(5);
        assertEquals("1", badge(menu));

        // Marking the member deleted makes the server answer the poll at 20 with an error, so the
        // next poll is not due until 35.
        server.state().user("jon").deleted = true;
        tick(10);
        server.state().user("jon").deleted = false;
        server.state().message("kim", "jon", "two");
        // At 30 no poll has run since the error, so the second message is still unseen; it appears
        // at 35.
        tick(10);
        assertEquals("an error waits 15 s", "1", badge(menu));
        tick(5);
        assertEquals("2", badge(menu));
    }

    @Test
    public void accountNotActivatedIsRemindedAfterTheConfiguredDelay() {
        // The configured delay is 1, so the activation reminder comes soon after the menu opens.
        server.state().connectionTimeOut = 1;
        TestApp.member("lea");
        MenuActivity menu = TestApp.menu("lea");
        menus.add(menu);
        // dialogShowing fails on timeout if the reminder dialog never appears.
        dialogShowing(menu.getString(R.string.activationAccountTitle));
    }

    @Test
    public void locationFixIsSentToTheServer() {
        // Permission is granted before the sign-in, so the menu can ask for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MenuActivity menu = menu("max");
        // No position has been sent before a fix arrives.
        assertNull(server.state().user("max").latitude);

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(45.76);
        location.setLongitude(4.83);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
        // A network fix handed to the app's listeners, whose coordinates the app then sends to the
        // server.
        shadowOf(locationManager).simulateLocation(location);
        TestApp.waitUntil(() -> server.state().user("max").latitude != null);
        assertEquals(45.76, server.state().user("max").latitude, 1e-9);
        assertEquals(4.83, server.state().user("max").longitude, 1e-9);
    }

    @Test
    public void adTimerLoadsAnInterstitialThatTheNextScreenShows() {
        server.state().allowIT = true;
        server.state().itOrRFormat = "IT";
        // The value holds two delays, the one before the first ad and then the next one.
        server.state().itAndRTimerInSec = "1 600";
        MenuActivity menu = menu("ned");
        // The count before the ad, so that exactly one more showing can be checked.
        int shown = ChatApplication.getInstance().getCounterIT();
        // The timer fires after 1 s and the ad SDK loads an interstitial; the next screen shows it.
        sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = menu.findViewById(R.id.listViewLeftDrawer);
        // Drawer row 6 opens another screen, and that change of screen shows the interstitial
        // loaded earlier.
        drawer.performItemClick(drawer.getChildAt(6), 6, drawer.getItemIdAtPosition(6));
        TestApp.waitUntil(() -> ChatApplication.getInstance().getCounterIT() == shown + 1);
        // The next timer waits its 600 s; the one that fired has ended.
        TestApp.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ITOrRThread")).allMatch(thread -> thread.getState() == Thread.State.TIMED_WAITING));
    }

    @Test
    public void adTimerInRewardedFormatAsksBeforeShowingTheVideo() {
        server.state().allowRewarded = true;
        server.state().itOrRFormat = "R";
        // A single value here, so there is only the first delay.
        server.state().itAndRTimerInSec = "1";
        MenuActivity menu = menu("ola");
        int shown = ChatApplication.getInstance().getCounterIT();
        sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = menu.findViewById(R.id.listViewLeftDrawer);
        drawer.performItemClick(drawer.getChildAt(6), 6, drawer.getItemIdAtPosition(6));
        // In this format a dialog asks first, and until it is accepted no ad counts as shown.
        Dialog ask = dialogShowing(menu.getString(R.string.rewardedAdAlertMessage));
        assertEquals(shown, ChatApplication.getInstance().getCounterIT());
        // Accepting through the dialog's button shows the video, which raises the counter and
        // closes the dialog.
        ask.findViewById(R.id.button).performClick();
        TestApp.waitUntil(() -> ChatApplication.getInstance().getCounterIT() == shown + 1 && !ask.isShowing());
    }

    // ------------------------------------------------------------------ helpers

    private MenuActivity menu(String pseudo) {
        TestApp.member(pseudo);
        // Activated on the server before TestApp.menu signs in.
        server.state().activate(pseudo);
        MenuActivity menu = TestApp.menu(pseudo);
        menus.add(menu);
        return menu;
    }

    /**
     * Signs in up to the main screen, whose new-message polling then runs on {@link #clock} and on the
     * main thread (see {@link #tick}).
     */
    private MenuActivity menuOnClock(String pseudo) {
        TestApp.member(pseudo);
        server.state().activate(pseudo);
        AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
        preferences.setStringPrefs("PREFERENCES_LOGIN", pseudo);
        preferences.setStringPrefs("PREFERENCES_PASSWORD", "secret12");
        preferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
        // Captures the intent for the menu without starting it, so the scheduler hooks below are
        // in place before MenuActivity subscribes its polling.
        Intent toMenu = nextIntent(TestApp.next(TestApp.launch(), MainActivity.class));
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        MenuActivity menu = TestApp.start(toMenu);
        menus.add(menu);
        return menu;
    }

    /** Lets the polling clock run for the given seconds, with the main-thread work that follows. */
    private void tick(long seconds) {
        // Runs clock actions due within the given seconds.
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // Work fired by the clock posts to the main thread, and that work can queue new clock
        // actions, so three rounds let such chains settle within this tick.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            clock.triggerActions();
        }
        // A last pass for main-thread work posted by the final round of clock actions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of cutting the wait short without notice.
            throw new AssertionError(e);
        }
    }

    /** Waits for a shown dialog with the text. */
    private static Dialog dialogShowing(String text) {
        Dialog[] found = new Dialog[1];
        // Searches every dialog shown so far, not only the latest, and takes the first one still
        // showing whose text contains the wanted words.
        TestApp.waitUntil(() -> (found[0] = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && TestApp.screenText(dialog.getWindow().getDecorView()).contains(text)).findFirst().orElse(null)) != null);
        return found[0];
    }

    private static String badge(MenuActivity menu) {
        TextView badge = menu.getWindow().getDecorView().findViewById(R.id.buttonBadgeNewMessage);
        // A hidden badge reads as "0", so tests compare every count as a string.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "0";
    }

    private static Fragment shown(MenuActivity menu) {
        // The fragment in the menu's content frame, or null before one is added.
        return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Intent link(String query) {
        // The explicit class sends the intent straight to the forwarding activity without going
        // through intent filters.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + query))
                .setClassName("com.m123.chat.android.library", IntentForwardingActivity.class.getName());
    }

    /** A data message as Firebase hands it to the app's messaging service; returns what it posted. */
    private static Notification push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Reads the arguments in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service instance on each call, with the message built from the data bundle alone.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Returns the notification posted under id 1, or null if the message posted none.
        return shadowOf(manager).getNotification(1);
    }

    /** Starts the forwarding activity as the system would and returns the intent it hands on. */
    private static Intent forward(Intent intent) {
        // Starts the forwarding activity and waits for the intent it hands on.
        return nextIntent(TestApp.start(intent));
    }

    private static Intent nextIntent(Activity from) {
        Intent[] next = new Intent[1];
        // The array slot lets the lambda keep the intent; this waits until the activity has
        // started one.
        TestApp.waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
