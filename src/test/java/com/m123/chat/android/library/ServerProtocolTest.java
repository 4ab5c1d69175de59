/*
 * Checks a hotline mail sent through Manager with no session. Each test starts a ChatServer on
 * port 8089 with an empty State and stops it afterwards, so one test's recorded mails never reach
 * the next.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.m123.chat.android.library.business.Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chatserver.ChatServer;
import chatserver.State;

/** The app's requests that no screen test makes, through Manager as the app makes them, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {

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
    public void hotlineMailWithoutSessionGoesAnonymously() {
        new Manager(State.CONFIGURATION_ID).sendMailHotline("guest@example.com", "hotline@example.com", "Question",
                "From a guest", "Chat", "1.0", "device", "1080x1920", "420", "35", "robolectric", "wifi");
        // The request runs off the main thread, so this polls the server's recorded mails up to
        // 1200 times, 25 ms apart.
        TestApp.waitUntil(() -> server.state().hotlineMails().size() == 1);
        State.HotlineMail guest = server.state().hotlineMails().get(0);
        assertEquals("hotline/sendanonymous", guest.path());
        assertEquals("From a guest", guest.fields().get("message"));
        // The server keeps every argument except sessionIdentifier, so a missing key means the
        // client never sent one.
        assertFalse(guest.fields().containsKey("persistendIdentification"));
    }
}
