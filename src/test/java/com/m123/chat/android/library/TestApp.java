package com.m123.chat.android.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.m123.chat.android.library.activity.IntentForwardingActivity;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/** Drives the app as a user would: from its launcher, activity after activity, against the chat server stand-in. */
public final class TestApp {

    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    private TestApp() {
    }

    /** Ends the activities started here, as the system does when the app is closed, so their threads stop. */
    public static void finishAll() {
        for (ActivityController<?> controller : STARTED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        STARTED.clear();
    }

    /** Starts the server; what an earlier test left in the app's statics (a running menu, its activities) is forgotten. */
    public static ChatServer startServer() {
        ChatApplication.activityDestroyed();
        STARTED.clear();
        return ChatServer.start(8089);
    }

    /** Creates a member account (a couple born 1990, in Paris) through the app's own request. */
    public static void member(String pseudo) {
        int code = ChatApplication.getInstance().getManager().createProfile(pseudo, "secret12", pseudo + "@example.com", 2,
                new GregorianCalendar(1990, 4, 12).getTime(), "FRA", "75", false, 3, 1, 3, false).getErrorCode();
        assertTrue("create " + pseudo + ": " + code, code == 0);
    }

    /** Saves the member's credentials as a past login did, and starts the app up to its main screen. */
    public static MenuActivity menu(String pseudo) {
        AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
        preferences.setStringPrefs("PREFERENCES_LOGIN", pseudo);
        preferences.setStringPrefs("PREFERENCES_PASSWORD", "secret12");
        preferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
        return next(next(launch(), MainActivity.class), MenuActivity.class);
    }

    /** Runs main-thread work until the condition holds, while background requests go on. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static Activity launch() {
        return start(new Intent(Intent.ACTION_MAIN).setClassName("com.m123.chat.android.library",
                IntentForwardingActivity.class.getName()));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            STARTED.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start another one, then starts that one. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(expected.getName()));
        return start(started[0]);
    }

    /** The texts of the shown text views, in layout order. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
