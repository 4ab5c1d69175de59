/*
 * Robolectric tests of chatting as alice on the app's menu screen. Bob, carol and alice's own
 * other sessions act through separate Manager sessions logged into the same local server. setUp
 * starts the server and creates and activates alice and bob; tests that need carol add her
 * themselves. Helpers log sessions in, open the menu by auto-login, send messages and wait until
 * the server counts them, and idle the main looper after each tap. Assertions compare the server's
 * State with the rows as the list adapters draw them. waitPoll covers changes that only arrive
 * with the app's periodic poll.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.slider.RangeSlider;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.AdvantagesFragment;
import com.m123.chat.android.library.fragment.AlbumFragment;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.fragment.DialogFragment;
import com.m123.chat.android.library.fragment.MessageFilteringFragment;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.fragment.dialog.AlbumDialogFragment;
import com.m123.chat.android.library.fragment.dialog.RecordMessageDialogFragment;
import com.m123.chat.android.library.handler.SendMessageHandler;
import com.m123.chat.android.library.utils.IceBreakerGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import chatserver.State;

/** Chat, pictures and voice in chat, new messages, conversations; the other users act through their own Manager. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    private ChatServer server;
    /**
     * Set by menu() so tearDown can end the main screen.
     */
    private ActivityController<MenuActivity> menuController;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        TestApp.member("alice");
        TestApp.member("bob");
        server.state().activate("alice");
        server.state().activate("bob");
    }

    @After
    public void tearDown() {
        // Robolectric leaves activities alive: the main screen is ended as the system would end it,
        // or the launcher of the next test would hand on to it.
        if (menuController != null) {
            // The activity is taken down in lifecycle order (pause, stop, destroy) before the
            // server stops.
            menuController.pause().stop().destroy();
        }
        server.stop();
    }

    /** Another session of the member against the same server, live, with its dialog with the given member open. */
    private Manager session(String pseudo, String with) {
        // Each step returns 0 on success and must succeed in this order: configuration, login,
        // live connection. Then the dialog with the other member is made current, so sendMessage
        // with no recipient goes to that member.
        Manager manager = new Manager("tchatche-123MM-android");
        assertEquals(0, manager.getConfigurationApplication());
        assertEquals(0, manager.login(pseudo, "secret12"));
        assertEquals(0, manager.connectToLive(null, null));
        User other = manager.getProfileInformations(server.state().user(with).profileId);
        manager.setCurrentDialog(manager.getDialog(other));
        return manager;
    }

    /** As TestApp.menu, keeping the main screen's controller so that the test can end it. */
    private MenuActivity menu(String pseudo) {
        // With the login, the password and auto-login saved, MainActivity logs in by itself after
        // the launcher hands on to it.
        AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
        preferences.setStringPrefs("PREFERENCES_LOGIN", pseudo);
        preferences.setStringPrefs("PREFERENCES_PASSWORD", "secret12");
        preferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
        MainActivity main = TestApp.next(TestApp.launch(), MainActivity.class);
        Intent[] started = new Intent[1];
        // A one-element array, so the lambda can keep the intent MainActivity starts once the
        // login succeeds.
        TestApp.waitUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // The menu is built from that very intent, and setup() takes it through create, start and
        // resume.
        menuController = Robolectric.buildActivity(MenuActivity.class, started[0]).setup();
        return menuController.get();
    }

    private void say(Manager manager, String text) {
        // The message count is taken before sending, so the wait ends only once the server has
        // stored this message. With no handler or content, plain text goes to the current dialog.
        int before = server.state().messages().size();
        manager.sendMessage(null, text, (Content) null);
        TestApp.waitUntil(() -> server.state().messages().size() > before);
    }

    private static Bitmap picture() {
        // A blank 60 by 80 bitmap, used wherever a picture upload is needed.
        return Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
    }

    private static void drawer(MenuActivity menu, int position) {
        tapRow(menu.findViewById(R.id.listViewLeftDrawer), position);
    }

    private static void tapRow(ListView list, int position) {
        // The row is drawn afresh and clicked with both its position and its id set to the
        // position. Idling the looper afterwards lets the resulting fragment transactions run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static Fragment shown(MenuActivity menu) {
        return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The texts of every row of a list, as its adapter draws them. */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yields an empty string. Each row's text is followed by "|", so
        // texts from different rows stay apart.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            text.append(TestApp.screenText(adapter.getView(i, null, list))).append("|");
        }
        return text.toString();
    }

    private static int count(ListView list) {
        // -1 for a list with no adapter yet, so a wait for 0 rows cannot pass before the list is
        // set up.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** The new messages are polled every few seconds: waits for up to three polls. */
    private static void waitPoll(BooleanSupplier condition) {
        // Each waitUntil that times out throws AssertionError, which is swallowed so the loop can
        // wait again. After three timeouts, the final assert fails with "timed out".
        for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
            try {
                TestApp.waitUntil(condition);
            } catch (AssertionError e) {
                // the next poll may bring it
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Alice opens her chat with the one who wrote to her, from the new messages list. */
    private ListView openChatFromNewMessages(MenuActivity menu) {
        // Drawer row 2 opens the new-messages list, which must hold exactly one conversation
        // before its row is tapped.
        drawer(menu, 2);
        ListView dialogs = menu.findViewById(R.id.listViewMessages);
        TestApp.waitUntil(() -> count(dialogs) == 1);
        tapRow(dialogs, 0);
        assertTrue(shown(menu) instanceof ChatPagerFrag);
        return menu.findViewById(R.id.Chat_list_chat);
    }

    private static void idle() {
        // Runs every task pending on the main looper, so posted UI work finishes before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        // Clicking only what is shown keeps the test from pressing a hidden control.
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    private static void write(MenuActivity menu, String text) {
        EditText edit = menu.findViewById(R.id.Chat_edit_message);
        edit.requestFocus();
        edit.setText(text);
        click(menu.findViewById(R.id.Chat_button_send));
    }

    private static String toasts() {
        StringBuilder text = new StringBuilder();
        for (Toast toast : shadowOf(ChatApplication.getInstance()).getShownToasts()) {
            text.append(TestApp.screenText(toast.getView()));
        }
        return text.toString();
    }

    /** The position of the first row of a list that shows the given child. */
    private static int rowShowing(ListView list, int childId) {
        for (int i = 0; i < count(list); i++) {
            // Each row is drawn afresh through the adapter. The first row whose child is VISIBLE
            // is returned; if none is, the assertion error carries every row's text.
            if (list.getAdapter().getView(i, null, list).findViewById(childId).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        throw new AssertionError(rows(list));
    }

    private static void tapInRow(ListView list, int position, int childId) {
        View child = list.getAdapter().getView(position, null, list).findViewById(childId);
        assertEquals(View.VISIBLE, child.getVisibility());
        child.performClick();
        idle();
    }

    /** Stands in for the microphone: Robolectric's MediaRecorder writes no file. */
    private static void speak(RecordMessageDialogFragment record) throws IOException, ReflectiveOperationException {
        // The dialog's private mediaRecorder is reached by reflection. "sound" is written to the
        // output path its shadow was given, so the upload has bytes to send, and the voice test
        // later finds them on the server.
        Field field = RecordMessageDialogFragment.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream(shadowOf((MediaRecorder) field.get(record)).getOutputPath())) {
            out.write("sound".getBytes());
        }
    }

    private State.Message last() {
        List<State.Message> messages = server.state().messages();
        // The newest message stored by the server. The list must not be empty.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void chatSendsAndReceivesMessages() {
        Manager bob = session("bob", "alice");
        say(bob, "Hello Alice");
        MenuActivity menu = menu("alice");
        TextView badge = menu.findViewById(R.id.buttonBadgeNewMessage);
        // Bob's unread message shows as a badge reading 1 on the menu.
        TestApp.waitUntil(() -> badge.isShown() && badge.getText().toString().equals("1"));

        ListView chat = openChatFromNewMessages(menu);
        TestApp.waitUntil(() -> rows(chat).contains("Hello Alice"));
        // Seen on screen, Bob's message is marked read on the server, and no longer counted.
        TestApp.waitUntil(() -> server.state().messages().get(0).read);
        TestApp.waitUntil(() -> !badge.isShown());

        write(menu, "Hi Bob");
        TestApp.waitUntil(() -> last().text.equals("Hi Bob"));
        // Alice's reply is addressed to bob's persistent id.
        assertEquals(server.state().user("bob").persistentId, last().to);
        TestApp.waitUntil(() -> rows(chat).contains("Hi Bob"));

        say(bob, "How are you?");
        // Bob's second message reaches an open chat only with a poll, so up to three polls are
        // awaited.
        waitPoll(() -> rows(chat).contains("How are you?"));
        // Bob answered after it: my message shows as read.
        String read = menu.getString(R.string.chatMessageRead);
        assertTrue(rows(chat), rows(chat).contains("Hi Bob\n" + read));
    }

    @Test
    public void pictureFromMyAlbumIsSentAndOpens() {
        Manager aliceElsewhere = session("alice", "bob");
        // Alice's other session puts one picture in her album; 0 means the upload succeeded.
        assertEquals(0, aliceElsewhere.uploadAlbumImage(picture(), 2, 0));
        Manager bob = session("bob", "alice");
        say(bob, "Show me");
        MenuActivity menu = menu("alice");
        ListView chat = openChatFromNewMessages(menu);
        TestApp.waitUntil(() -> rows(chat).contains("Show me"));

        // The album icon in the chat opens a picture selector, which must list the single uploaded
        // picture before it is tapped.
        click(menu.findViewById(R.id.Chat_image_album));
        Fragment select = menu.getSupportFragmentManager().findFragmentByTag("fragment_albumContentSelect");
        assertNotNull(select);
        GridView grid = select.getView().findViewById(R.id.albumContent_grid);
        TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        TestApp.waitUntil(() -> last().content != null);
        assertEquals(server.state().user("bob").persistentId, last().to);
        // The picture message carries content type 0 on the server, whereas the voice test expects
        // type 2.
        assertEquals(0, last().content.type);

        // My message shows the picture; a tap opens it in the album viewer.
        TestApp.waitUntil(() -> count(chat) >= 2);
        tapInRow(chat, rowShowing(chat, R.id.CM_image_content), R.id.CM_image_content);
        AlbumDialogFragment album = (AlbumDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("frag_tag_album_dialog");
        assertNotNull(album);
        // The album viewer is shown once one of its AlbumFragment children has drawn an image.
        TestApp.waitUntil(() -> album.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AlbumFragment
                && f.getView() != null && ((ImageView) f.getView().findViewById(R.id.FA_image_picture)).getDrawable() != null));
    }

    @Test
    public void voiceMessageIsRecordedUploadedAndSent() throws Exception {
        Manager bob = session("bob", "alice");
        say(bob, "Call me");
        MenuActivity menu = menu("alice");
        // A voice subscription, as a purchase would give.
        ChatApplication.getInstance().getManager().updateSubscribed(menu.getString(R.string.VOICE_SUBSCRIPTION_ID), true);
        // The recording permission is granted so the record button goes on to the recorder, not to
        // a permission request.
        shadowOf(ChatApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ListView chat = openChatFromNewMessages(menu);
        TestApp.waitUntil(() -> rows(chat).contains("Call me"));

        // With the subscription set, the record button opens the record dialog.
        // voiceMessageNeedsASubscription shows the case without it.
        click(menu.findViewById(R.id.Chat_button_record));
        RecordMessageDialogFragment record = (RecordMessageDialogFragment) menu.getSupportFragmentManager()
                .findFragmentByTag("frag_tag_record_message_dialog");
        assertNotNull(record);
        View root = record.getView();
        // Record, fake the microphone's output, then stop. Only after stopping must the send
        // button be visible.
        click(root.findViewById(R.id.R_image_record));
        speak(record);
        click(root.findViewById(R.id.R_image_stop));
        assertEquals(View.VISIBLE, root.findViewById(R.id.R_button_send).getVisibility());
        click(root.findViewById(R.id.R_button_send));

        TestApp.waitUntil(() -> last().content != null);
        State.Message sent = last();
        assertEquals(2, sent.content.type);
        // The uploaded bytes are exactly those written by speak.
        assertEquals("sound", new String(sent.content.bytes));
        assertTrue(sent.text, sent.text.startsWith(menu.getString(R.string.voiceMessage)));

        // The voice message plays from its row.
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from now on is collected, so the test can check the one the
        // voice row makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        TestApp.waitUntil(() -> rows(chat).contains(menu.getString(R.string.voiceMessage)));
        int row = rowShowing(chat, R.id.CM_image_voice);
        String url = ((Message) chat.getAdapter().getItem(row)).getContents().get(0).getExternalUrl();
        // The shadow player can prepare a source only if it is registered: here a 60000 ms sound
        // with no preparation delay, at the URL of the row's content.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        tapInRow(chat, row, R.id.CM_image_voice);
        // One tap makes exactly one player, and it is playing.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        // Leaving the chat stops the voice message and frees its player.
        drawer(menu, 3);
        TestApp.waitUntil(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void newMessagesAreListedByTheSavedFilters() {
        TestApp.member("carol");
        server.state().activate("carol");
        Manager carol = session("carol", "alice");
        // Only carol has a profile picture; bob has none, which is what the picture filter later
        // tells apart.
        assertEquals(0, carol.uploadProfilePicture(picture()));
        say(carol, "Carol here");
        say(session("bob", "alice"), "Bob here");
        MenuActivity menu = menu("alice");

        drawer(menu, 2);
        assertTrue(shown(menu) instanceof MessageFragment);
        ListView dialogs = menu.findViewById(R.id.listViewMessages);
        TestApp.waitUntil(() -> count(dialogs) == 2);
        assertTrue(rows(dialogs), rows(dialogs).contains("Bob") && rows(dialogs).contains("Carol"));
        // The search item, which opens the filters, is offered on the new-messages list.
        assertTrue(shadowOf(menu).getOptionsMenu().findItem(R.id.menu_search).isVisible());

        // Filters: only senders with a profile picture.
        shadowOf(menu).clickMenuItem(R.id.menu_search);
        idle();
        assertTrue(shown(menu) instanceof MessageFilteringFragment);
        View form = shown(menu).getView();
        // The validate button is waited for until enabled, as the form becomes usable only after
        // it has loaded.
        TestApp.waitUntil(() -> form.findViewById(R.id.FM_button_validate).isEnabled());
        click(form.findViewById(R.id.FM_button_with_media_picture));
        click(form.findViewById(R.id.FM_button_validate));

        assertTrue(shown(menu) instanceof MessageFragment);
        ListView filtered = menu.findViewById(R.id.listViewMessages);
        // Only carol's conversation remains after filtering.
        TestApp.waitUntil(() -> count(filtered) == 1);
        assertTrue(rows(filtered), rows(filtered).contains("Carol") && !rows(filtered).contains("Bob"));

        // Filters: ages 18 to 30 leave nobody.
        shadowOf(menu).clickMenuItem(R.id.menu_search);
        idle();
        View form2 = shown(menu).getView();
        TestApp.waitUntil(() -> form2.findViewById(R.id.FM_button_validate).isEnabled());
        ((RangeSlider) form2.findViewById(R.id.FM_rangeslider_age)).setValues(18f, 30f);
        click(form2.findViewById(R.id.FM_button_validate));
        ListView none = menu.findViewById(R.id.listViewMessages);
        // The 18 to 30 range leaves no row, and the empty-list text is shown instead.
        TestApp.waitUntil(() -> count(none) == 0);
        assertTrue(menu.findViewById(R.id.textViewNoMessage).isShown());
    }

    @Test
    public void conversationsAreListedOpenedAndDeleted() {
        say(session("bob", "alice"), "Hello Alice");
        Manager aliceElsewhere = session("alice", "bob");
        // Alice's other session reads bob's message, so the menu opens with nothing unread, and
        // her reply follows.
        aliceElsewhere.markMessageAsRead(last().id);
        TestApp.waitUntil(() -> last().read);
        say(aliceElsewhere, "Hi Bob");
        MenuActivity menu = menu("alice");

        // Nothing unread: the list comes with the poll it asks for.
        drawer(menu, 3);
        assertTrue(shown(menu) instanceof DialogFragment);
        ListView dialogs = menu.findViewById(R.id.listViewDialogs);
        TestApp.waitUntil(() -> count(dialogs) == 1);
        assertTrue(rows(dialogs), rows(dialogs).contains("Bob"));

        tapRow(dialogs, 0);
        assertTrue(shown(menu) instanceof ChatPagerFrag);
        ListView chat = menu.findViewById(R.id.Chat_list_chat);
        TestApp.waitUntil(() -> rows(chat).contains("Hello Alice") && rows(chat).contains("Hi Bob"));
        // Popping the back stack returns from the chat to the same conversations list.
        menu.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(shown(menu) instanceof DialogFragment);

        // The row's delete icon hides the conversation with bob.
        tapInRow(dialogs, 0, R.id.imageViewDelete);
        TestApp.waitUntil(() -> count(dialogs) == 0);
        assertTrue(menu.findViewById(R.id.textViewNoDialog).isShown());
        // The other screens are told which conversation went, inside the app only.
        Intent deleted = shadowOf(menu.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.m123.chat.android.library.DialogDeletedEvent".equals(i.getAction())).findFirst().get();
        assertEquals(menu.getPackageName(), deleted.getPackage());
        assertEquals("bob", deleted.<Dialog>getParcelableExtra("DIALOG").getOtherUser().getNickname());
        String bob = server.state().user("bob").persistentId;
        // The server records how far alice's dialog with bob is hidden, and the app's manager
        // drops bob's dialog.
        TestApp.waitUntil(() -> server.state().user("alice").dialogHiddenUpTo.containsKey(bob));
        assertFalse(ChatApplication.getInstance().getManager().getDialogs().containsKey(bob));
    }

    @Test
    public void iceBreakerArrivesAsAnAutomaticMessage() {
        Manager bob = session("bob", "alice");
        User me = bob.getUser();
        // The ice breaker is built from bob's own nickname, age, country and department.
        String text = IceBreakerGenerator.generateMessage(me.getNickname(), me.getAge(), me.getCountry(), me.getDepartment());
        // As the swipe screen sends it.
        bob.sendMessage(new SendMessageHandler(bob), text, bob.getCurrentDialog().getOtherUser());
        TestApp.waitUntil(() -> server.state().messages().size() == 1);
        // The server flags this message as automatic.
        assertTrue(last().auto);

        MenuActivity menu = menu("alice");
        ListView chat = openChatFromNewMessages(menu);
        TestApp.waitUntil(() -> rows(chat).contains(text));
        TextView message = chat.getAdapter().getView(0, null, chat).findViewById(R.id.CM_text_message);
        // The automatic message's text is drawn in italic; masking with ITALIC also accepts bold
        // italic.
        assertEquals(Typeface.ITALIC, message.getTypeface().getStyle() & Typeface.ITALIC);
    }

    @Test
    public void chatTellsWhenTheOtherUserCannotReceive() {
        // With offline delivery refused, a message to a member who has logged out cannot be
        // stored.
        server.state().allowOffline = false;
        Manager bob = session("bob", "alice");
        say(bob, "Hello Alice");
        MenuActivity menu = menu("alice");
        ListView chat = openChatFromNewMessages(menu);
        TestApp.waitUntil(() -> rows(chat).contains("Hello Alice"));

        // Bob has gone and offline messages are not allowed here.
        bob.logout();
        write(menu, "Still there?");
        TestApp.waitUntil(() -> toasts().contains("Bob has left the chat."));

        // Back, Bob blocks Alice: her message does not go through.
        Manager bobAgain = session("bob", "alice");
        // A new session for bob adds alice with list 1, which blocks her.
        bobAgain.addContact(1, bobAgain.getCurrentDialog().getOtherUser());
        int before = server.state().messages().size();
        write(menu, "Hello?");
        TestApp.waitUntil(() -> toasts().contains("Bob cannot receive your messages."));
        // The blocked message is neither stored on the server nor added to the chat rows.
        assertEquals(before, server.state().messages().size());
        assertFalse(rows(chat), rows(chat).contains("Hello?"));
    }

    @Test
    public void voiceMessageNeedsASubscription() {
        say(session("bob", "alice"), "Call me");
        MenuActivity menu = menu("alice");
        ListView chat = openChatFromNewMessages(menu);
        TestApp.waitUntil(() -> rows(chat).contains("Call me"));

        // Robolectric still hands a receiver the broadcasts posted before it was unregistered, so
        // the chat is paused at once, before a poll's reply can post one.
        assertTrue(menu.findViewById(R.id.Chat_button_record).performClick());
        menu.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertTrue(shown(menu) instanceof AdvantagesFragment);
        // No record dialog was opened.
        assertEquals(null, menu.getSupportFragmentManager().findFragmentByTag("frag_tag_record_message_dialog"));

        // Back on the chat, its view is made again and shows the messages
        menu.getOnBackPressedDispatcher().onBackPressed();
        TestApp.waitUntil(() -> shown(menu) instanceof ChatPagerFrag && menu.findViewById(R.id.Chat_list_chat) != null
                && rows(menu.findViewById(R.id.Chat_list_chat)).contains("Call me"));
    }

    @Test
    public void chatPagesShowEachUsersPictures() {
        TestApp.member("carol");
        server.state().activate("carol");
        Manager carol = session("carol", "alice");
        assertEquals(0, carol.uploadProfilePicture(picture()));
        // A 30 by 30 album picture, so carol has a profile picture and one album image.
        assertEquals(0, carol.uploadAlbumImage(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888), 2, 0));
        say(carol, "Carol here");
        say(session("bob", "alice"), "Bob here");
        MenuActivity menu = menu("alice");
        drawer(menu, 2);
        ListView dialogs = menu.findViewById(R.id.listViewMessages);
        TestApp.waitUntil(() -> count(dialogs) == 2);
        // The order of the two conversations is not fixed, so carol's row is found by its text.
        int carolRow = rows(dialogs).startsWith("Carol") ? 0 : 1;
        tapRow(dialogs, carolRow);

        // Carol's header: her profile picture, then her public album, with dots.
        ChatPagerFrag pager = (ChatPagerFrag) shown(menu);
        ViewPager chats = pager.getView().findViewById(R.id.CP_pager);
        ChatPagerFrag.DialogPagerAdapter pages = (ChatPagerFrag.DialogPagerAdapter) chats.getAdapter();
        // The chat pager's pages follow the rows of the list, so carol's page has the same index
        // as her row.
        View carolPage = pages.getFragment(carolRow).getView();
        ViewPager2 pictures = carolPage.findViewById(R.id.Chat_pager);
        // Carol's header pages through two pictures: her profile picture, then her album image.
        TestApp.waitUntil(() -> pictures.getAdapter() != null && pictures.getAdapter().getItemCount() == 2);
        // Seeing the profile shows the dots under the pictures.
        click(carolPage.findViewById(R.id.Chat_text_seeprofile));
        assertTrue(carolPage.findViewById(R.id.Chat_linear_dots).isShown());
        // The first page's image has loaded once it is a BitmapDrawable.
        TestApp.waitUntil(() -> ((ImageView) ((RecyclerView) pictures.getChildAt(0)).getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        // Swiped to Bob, still on the profile part: his header shows his avatar.
        chats.setCurrentItem(1 - carolRow, false);
        idle();
        // The title shows bob's nickname in upper case.
        assertEquals("BOB", menu.<TextView>findViewById(R.id.textViewTitle).getText().toString());
        View bobPage = pages.getFragment(1 - carolRow).getView();
        ViewPager2 bobPictures = bobPage.findViewById(R.id.Chat_pager);
        TestApp.waitUntil(() -> bobPictures.getAdapter() != null && bobPictures.getAdapter().getItemCount() == 1);
        assertTrue(bobPictures.isShown());
        ImageView avatar = (ImageView) ((RecyclerView) bobPictures.getChildAt(0)).getChildAt(0);
        // Bob has no picture, so his header has one page drawn from the avatar_w resource.
        assertEquals(R.drawable.avatar_w, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listsFollowTheMessagesThatArrive() {
        say(session("bob", "alice"), "Bob here");
        MenuActivity menu = menu("alice");
        drawer(menu, 2);
        ListView dialogs = menu.findViewById(R.id.listViewMessages);
        TestApp.waitUntil(() -> count(dialogs) == 1);

        // Carol writes while the list is on screen: the poll's NewMessageEvent brings her in.
        TestApp.member("carol");
        server.state().activate("carol");
        say(session("carol", "alice"), "Carol here");
        // Carol's message arrives while the list is open, so up to three polls are awaited for her
        // row.
        waitPoll(() -> count(dialogs) == 2);
        assertTrue(rows(dialogs), rows(dialogs).contains("Carol"));
    }

    @Test
    public void topMessagesStandOut() {
        Manager bob = session("bob", "alice");
        // Bob holds a top-message subscription, as a purchase would give.
        bob.updateSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID), true);
        say(bob, "Read me first");
        // With the subscription, bob's message is stored with priority 1.
        assertEquals(1, last().priority);
        TestApp.member("carol");
        server.state().activate("carol");
        say(session("carol", "alice"), "Carol here");
        MenuActivity menu = menu("alice");

        drawer(menu, 2);
        ListView dialogs = menu.findViewById(R.id.listViewMessages);
        TestApp.waitUntil(() -> count(dialogs) == 2);
        // Bob's top message puts his conversation first, even though carol wrote after him.
        assertTrue(rows(dialogs), rows(dialogs).startsWith("Bob"));
        ImageView type = dialogs.getAdapter().getView(0, null, dialogs).findViewById(R.id.imageViewMsgType);
        // His row shows the priority icon as its message type.
        assertEquals(R.drawable.ic_priority_msg, shadowOf(type.getDrawable()).getCreatedFromResId());

        tapRow(dialogs, 0);
        ListView chat = menu.findViewById(R.id.Chat_list_chat);
        TestApp.waitUntil(() -> rows(chat).contains("Read me first"));
        View bubble = chat.getAdapter().getView(0, null, chat).findViewById(R.id.CM_linear_bubble);
        // In the chat, the top message's bubble uses the background_top_message colour.
        assertEquals(menu.getColor(R.color.background_top_message), ((ColorDrawable) bubble.getBackground()).getColor());
    }
}
