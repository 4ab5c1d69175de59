package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.ReasonReportAbuse;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import chatserver.ChatServer;
import chatserver.State;

/** The app's requests, made through Manager as the app makes them, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {

    private ChatServer server;
    private Manager manager;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        manager = ChatApplication.getInstance().getManager();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void createdAccountLogsInAndGoesLive() {
        assertEquals(0, manager.createProfile("alice", "Secret12", "alice@example.com", 2,
                new GregorianCalendar(1990, 4, 12).getTime(), "FRA", "75", false, 3, 1, 3, false).getErrorCode());

        assertEquals(0, manager.login("alice", "Secret12"));
        assertEquals(0, manager.connectToLive(null, null));

        User me = manager.getUser();
        State.Member member = server.state().user("alice");
        assertEquals("alice", me.getNickname());
        assertEquals("alice@example.com", me.getMail());
        assertEquals(member.persistentId, me.getPersistentId());
        assertEquals(Long.valueOf(member.volatileId), me.getVolatileId());
        assertTrue(manager.isVIPUser());
        String session = new AppPreferences(ChatApplication.getContext()).getStringPrefs("PREFERENCES_SESSION_ID");
        assertTrue(server.state().session(session).live);
    }

    @Test
    public void loginCodesTellWrongPasswordAndUnknownAccount() {
        TestApp.member("bob");
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2, manager.login("bob", "wrong12"));
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN, manager.login("nobody", "secret12"));
    }

    @Test
    public void createCodesTellTakenPseudoAndEmailAndUnderAge() {
        TestApp.member("bob");
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST, create("Bob", "other@example.com", 1990));
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST, create("bobby", "bob@example.com", 1990));
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID, create("bobby", "bob.example.com", 1990));
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED, create("bobby", "bobby@example.com", 2015));
    }

    @Test
    public void unknownSessionAnswers1001AndSessionNotLive3001() {
        TestApp.member("bob");
        assertEquals(0, manager.login("bob", "secret12"));
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED, errorOf(manager.getNewMessagesCounter()));

        manager.setSessionIdentifier("no-such-session");
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID, errorOf(manager.getNewMessagesCounter()));
    }

    @Test
    public void searchPagesThroughConnectedMembers() {
        for (String pseudo : new String[]{"alice", "bob", "carol"}) {
            TestApp.member(pseudo);
        }
        signIn(new Manager(State.CONFIGURATION_ID), "bob");
        signIn(new Manager(State.CONFIGURATION_ID), "carol");
        signIn(manager, "alice");
        CriteriaUser criteria = new CriteriaUser();
        criteria.setMax(1);

        assertEquals(0, manager.getProfiles(0, criteria));
        String first = manager.getProfilesByCriteria().get(0).getNickname();
        assertEquals(0, manager.getProfiles(1, criteria));
        String second = manager.getProfilesByCriteria().get(0).getNickname();

        assertEquals("carol", first);
        assertEquals("bob", second);
        assertEquals(2, manager.getProfilesCount(criteria));
    }

    @Test
    public void messageSentByOneMemberIsReadByTheOther() {
        TestApp.member("alice");
        TestApp.member("bob");
        Manager bob = signIn(new Manager(State.CONFIGURATION_ID), "bob");
        assertEquals(0, bob.getConfigurationApplication());
        signIn(manager, "alice");
        List<android.os.Message> sent = new ArrayList<>();

        manager.setCurrentDialog(manager.getDialog(find(manager, "bob")));
        manager.sendMessage(recorder(sent), "Salut Bob & à+ <3", (Content) null);
        TestApp.waitUntil(() -> !sent.isEmpty());
        assertEquals(999008, sent.get(0).what);
        assertEquals(server.state().messages().get(0).id, sent.get(0).getData().getLong("messageId"));

        assertEquals(Integer.valueOf(1), dataOf(bob.getNewMessagesCounter()));
        Dialog dialog = dataOf(bob.getNewMessages()).get(0);
        Message message = dialog.getMessages().get(0);
        assertEquals("alice", dialog.getOtherUser().getNickname());
        assertEquals("Salut Bob & à+ <3", message.getText());
        assertEquals(manager.getUser().getPersistentId(), message.getSenderPersistentIdentification());

        bob.markMessageAsRead(message.getId());
        TestApp.waitUntil(() -> server.state().messages().get(0).read);
        assertEquals(Integer.valueOf(0), dataOf(bob.getNewMessagesCounter()));
    }

    @Test
    public void followedThenBlockedMemberMovesBetweenContacts() {
        TestApp.member("alice");
        TestApp.member("bob");
        Manager bob = signIn(new Manager(State.CONFIGURATION_ID), "bob");
        signIn(manager, "alice");
        User other = find(manager, "bob"), me = find(bob, "alice");

        manager.addContact(0, other);
        assertEquals("bob", manager.getContacts(0).get(0).getNickname());
        assertEquals("alice", bob.getContacts(2).get(0).getNickname());
        assertEquals(1, signIn(bob, "bob").getNbNewFollowers());
        assertEquals("alice", signIn(manager, "alice").getUser().getNickname());
        assertTrue(manager.isBuddy(other));

        manager.addContact(1, other);
        assertNull(manager.getContacts(0));
        assertEquals("bob", manager.getContacts(1).get(0).getNickname());
        List<android.os.Message> sent = new ArrayList<>();
        bob.sendMessage(recorder(sent), "hello", me);
        TestApp.waitUntil(() -> !sent.isEmpty());
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_SENDER_INHIBED, sent.get(0).what);

        manager.removeContact(1, manager.getContacts(1).get(0));
        TestApp.waitUntil(() -> server.state().user("alice").blacklist.isEmpty());
        assertNull(manager.getContacts(1));
    }

    @Test
    public void albumPictureIsUploadedMovedAndDeleted() {
        TestApp.member("alice");
        signIn(manager, "alice");
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);

        assertEquals(0, manager.uploadAlbumImage(picture, 2, 0));
        Content uploaded = manager.getContentsUploaded().get(0);
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_EXIST, manager.uploadAlbumImage(picture, 1, 0));
        manager.getProfileInformations(manager.getUser());
        assertEquals(uploaded.getDatabaseId(), contentsOf(manager.getUser(), 2).get(0).getDatabaseId());

        manager.moveContentAlbum(uploaded, 1);
        manager.getProfileInformations(manager.getUser());
        assertTrue(contentsOf(manager.getUser(), 2).isEmpty());
        assertEquals(uploaded.getDatabaseId(), contentsOf(manager.getUser(), 1).get(0).getDatabaseId());

        manager.removeContentAlbum(uploaded);
        TestApp.waitUntil(() -> {
            manager.getProfileInformations(manager.getUser());
            return contentsOf(manager.getUser(), 1).isEmpty();
        });
    }

    @Test
    public void abuseReportAndHotlineMailReachTheServer() {
        TestApp.member("alice");
        TestApp.member("bob");
        signIn(new Manager(State.CONFIGURATION_ID), "bob");
        signIn(manager, "alice");
        List<ReasonReportAbuse> reasons = manager.getReasonsRA();

        manager.sendReportAbuse(find(manager, "bob"), reasons.get(1));
        TestApp.waitUntil(() -> !server.state().abuseReports().isEmpty());
        State.AbuseReport report = server.state().abuseReports().get(0);
        assertEquals(manager.getUser().getPersistentId(), report.reporter());
        assertEquals(server.state().user("bob").persistentId, report.reported());
        assertEquals(reasons.get(1).getId(), report.reasonId());

        manager.sendMailHotline("alice@example.com", "hotline@example.com", "Question", "Hello support", "Chat", "1.0",
                "device", "1080x1920", "420", "35", "robolectric", "wifi");
        new Manager(State.CONFIGURATION_ID).sendMailHotline("guest@example.com", "hotline@example.com", "Question",
                "From a guest", "Chat", "1.0", "device", "1080x1920", "420", "35", "robolectric", "wifi");
        TestApp.waitUntil(() -> server.state().hotlineMails().size() == 2);
        State.HotlineMail member = mail("Hello support"), guest = mail("From a guest");
        assertEquals("hotline/send", member.path());
        assertEquals(manager.getUser().getPersistentId(), member.senderPersistentId());
        assertEquals("alice@example.com", member.fields().get("senderAddressMail"));
        assertEquals("hotline/sendanonymous", guest.path());
        assertFalse(guest.fields().containsKey("persistendIdentification"));
    }

    // ------------------------------------------------------------------ helpers

    private static Manager signIn(Manager m, String pseudo) {
        assertEquals(0, m.login(pseudo, "secret12"));
        assertEquals(0, m.connectToLive(null, null));
        return m;
    }

    /** Another member as the app finds them: in the search results. */
    private static User find(Manager m, String pseudo) {
        CriteriaUser criteria = new CriteriaUser();
        criteria.setNickname(pseudo);
        assertEquals(0, m.getProfiles(0, criteria));
        User user = m.getProfilesByCriteria().get(0);
        assertEquals(pseudo, user.getNickname());
        return user;
    }

    /** Keeps the messages a request posts to its main-thread handler. */
    private static Handler recorder(List<android.os.Message> into) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                into.add(android.os.Message.obtain(msg));
            }
        };
    }

    private static int create(String pseudo, String email, int year) {
        return ChatApplication.getInstance().getManager().createProfile(pseudo, "secret12", email, 1,
                new GregorianCalendar(year, 0, 1).getTime(), "FRA", "75", false, 3, 2, 3, false).getErrorCode();
    }

    private static <T> T dataOf(ChatResult<T> result) {
        assertTrue(String.valueOf(result), result instanceof Success);
        return ((Success<T>) result).getData();
    }

    private static int errorOf(ChatResult<?> result) {
        assertTrue(String.valueOf(result), result instanceof com.m123.chat.android.library.utils.result.Error);
        return ((com.m123.chat.android.library.utils.result.Error<?>) result).getErrorCode();
    }

    private static List<Content> contentsOf(User user, int status) {
        for (Album album : user.getAlbums()) {
            if (album.getStatus() == status) {
                return album.getContents();
            }
        }
        return new ArrayList<>();
    }

    private State.HotlineMail mail(String message) {
        for (State.HotlineMail mail : server.state().hotlineMails()) {
            if (message.equals(mail.fields().get("message"))) {
                return mail;
            }
        }
        throw new AssertionError("no hotline mail " + message);
    }
}
