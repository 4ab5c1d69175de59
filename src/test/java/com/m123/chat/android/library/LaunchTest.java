/*
 * Runs the app under Robolectric against a local chat server that is started before each test and
 * stopped after it. The test follows the launcher to MainActivity, prints the window's text and
 * checks that it holds the connect button's label.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.m123.chat.android.library.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chatserver.ChatServer;

/** Starts the chat server stand-in and the app from its launcher, and prints the first screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private ChatServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherLeadsToTheWelcomeScreen() {
        MainActivity main = TestApp.next(TestApp.launch(), MainActivity.class);
        // The button row appears only after start-up work finishes, so the screen text is read
        // once that row is visible.
        TestApp.waitUntil(() -> main.findViewById(R.id.MA_linear_buttons).isShown());
        String screen = TestApp.screenText(main.getWindow().getDecorView());
        System.out.println("First screen:\n" + screen);
        assertTrue(screen, screen.contains(main.getString(R.string.vipEntranceConnectButton)));
    }
}
