/*
 * Drives MenuActivity's drawer, options menu and fragments against a local chat server that is
 * started before each test and stopped after it. Members are first registered through
 * TestApp.member. Other members can be signed in on their own Manager through online(), so that
 * the app sees them online, follow it or message it. Login preferences with auto-login make the
 * launched MainActivity sign in and start MenuActivity, which next() builds from that started
 * intent. Most results arrive asynchronously, so each step polls with TestApp.waitUntil. The
 * static helpers at the end are shared with other tests.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.m123.chat.android.library.activity.IntentForwardingActivity;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.PartnerUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.AdvantagesFragment;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.fragment.CustomMapFragment;
import com.m123.chat.android.library.fragment.SearchFragment;
import com.m123.chat.android.library.fragment.UsersFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import chatserver.ChatServer;
import chatserver.State;

/** The main screen's drawer, the users list, the search form, another user's profile, the map. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private ChatServer server;
    /**
     * Set only by tests that open the menu; JUnit makes a fresh instance for each test, so it
     * stays null otherwise, which end() accepts.
     */
    private ActivityController<MenuActivity> menuController;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        // The menu activity is ended before the server is stopped.
        end(menuController);
        server.stop();
    }

    @Test
    public void drawerBadgesTitlesBackAndDisconnect() {
        TestApp.member("alice");
        TestApp.member("carol");
        // carol adds alice as a contact and then sends her a message; these two actions give the
        // two drawer badges that are later expected to read 1.
        Manager carol = online("carol", null, null);
        User alice = carol.getProfileInformations(server.state().user("alice").profileId);
        carol.addContact(0, alice);
        carol.setCurrentDialog(carol.getDialog(alice));
        // The (Content) cast selects the overload that takes a Content when null is passed.
        carol.sendMessage(null, "Hello", (Content) null);
        server.state().allowBanner = true;
        MenuActivity menu = (menuController = menu("alice")).get();
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment);
        assertEquals(menu.getString(R.string.searchFragmentTitle).toUpperCase(), title(menu));
        assertTrue(((ViewGroup) menu.findViewById(R.id.frameLayoutAd)).getChildAt(0) instanceof MaxAdView);
        ListView drawer = menu.findViewById(R.id.listViewLeftDrawer);
        // The follower badge at row 5 is already present when the row is first drawn, but the row
        // 2 badge arrives later, so it is polled.
        assertEquals("seven items and the gift page", 8, drawer.getAdapter().getCount());
        assertEquals("the new follower", "1\n", TestApp.screenText(drawer.getAdapter().getView(5, null, drawer)));
        TestApp.waitUntil(() -> "1\n".equals(TestApp.screenText(drawer.getAdapter().getView(2, null, drawer))));

        drawer(menu, 1);
        TestApp.waitUntil(() -> content(menu) instanceof AdvantagesFragment);
        assertEquals(menu.getString(R.string.myAdvantagesMenu).toUpperCase(), title(menu));
        // Back from a drawer page returns to the users list and checks drawer row 0 again.
        menu.onBackPressed();
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment);
        assertEquals(0, drawer.getCheckedItemPosition());

        // A second back on the users list asks for confirmation, and confirming it finishes the
        // activity.
        menu.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(menu::isFinishing);
        // A non-zero result from a profiles request on the app's own Manager is taken as the sign
        // that the session was closed at the server.
        assertNotEquals("signed out at the server", 0, ChatApplication.getInstance().getManager().getProfiles(0, new CriteriaUser()));
    }

    @Test
    public void usersListShowsTheSavedSearchAndOpensAProfile() {
        TestApp.member("bob");
        TestApp.member("carol");
        TestApp.member("alice");
        // bob uploads a 200×288 picture; the later height check of 288 shows that alice's grid
        // loaded this picture.
        assertEquals(0, online("bob", null, null).uploadProfilePicture(Bitmap.createBitmap(200, 288, Bitmap.Config.ARGB_8888)));
        // As SearchFragment saves it: both sexes, online or not
        new AppPreferences(ChatApplication.getContext()).setStringPrefs("PREFERENCES_CRITERIA_SEX", "-1");
        MenuActivity menu = (menuController = menu("alice")).get();
        RecyclerView grid = grid(menu, 2);
        // alice does not list herself: only bob and carol appear, in that order.
        assertEquals("Bob\n36 years, France (Paris)\nCarol\n36 years, France (Paris)\n", TestApp.screenText(grid));
        ImageView picture = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.U_image_picture);
        // The picture loads asynchronously, and until it does the drawable is not a
        // BitmapDrawable.
        TestApp.waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(288, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
        // Position 1 is carol. The visible user is set only after the profile loads, so the wait
        // checks it as well as the fragment type.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestApp.waitUntil(() -> content(menu) instanceof ChatPagerFrag && ((ChatPagerFrag) content(menu)).getVisibleUser() != null);
        assertEquals("carol", ((ChatPagerFrag) content(menu)).getVisibleUser().getNickname());
    }

    @Test
    public void usersListPagesAndKeepsPartnerSlotsOutOfTheUserIndex() {
        TestApp.member("alice");
        // 45 members besides alice: the first page shows 40 of them and the next page the
        // remaining 5.
        for (int i = 0; i < 45; i++) {
            TestApp.member("member" + i);
        }
        new AppPreferences(ChatApplication.getContext()).setStringPrefs("PREFERENCES_CRITERIA_SEX", "-1");
        // The partner feed's host is out of reach here: the test puts in what it would give
        PartnerUser partner = new com.google.gson.Gson().fromJson("{\"login\":\"Partner\",\"age\":30}", PartnerUser.class);
        // Written by reflection into the Manager's private partnerUsers field before the menu
        // opens, so the first page already mixes the partner in.
        ReflectionHelpers.setField(ChatApplication.getInstance().getManager(), "partnerUsers", new ArrayList<>(List.of(partner)));
        MenuActivity menu = (menuController = menu("alice")).get();
        RecyclerView grid = grid(menu, 40);
        // One partner entry adds two partner slots to the 40 users, giving 42 items; one of those
        // slots sits at position 2.
        assertEquals("40 users and 2 partners", 42, grid.getAdapter().getItemCount());
        assertTrue(TestApp.screenText(grid.findViewHolderForAdapterPosition(2).itemView).startsWith("Partner"));
        // A partner without a picture still opens its link, here telling there is no browser
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        // trim() removes the newline that screenText puts after each text.
        assertEquals(menu.getString(R.string.noBrowserFound), TestApp.screenText(ShadowToast.getLatestToast().getView()).trim());

        // Scrolling to the last item (41) loads the next page. grid() then waits for 47 items: 40
        // + 5 users + 2 partner slots.
        grid.scrollToPosition(41);
        grid = grid(menu, 47);
        assertEquals("the next page, 5 users", 47, grid.getAdapter().getItemCount());

        // Position 3 is a user row placed after a partner slot; opening the matching nickname
        // shows that partner slots do not shift the user index.
        grid.scrollToPosition(3);
        // Laid out again so that the view holder for position 3 exists after the scroll.
        layout(grid);
        String third = ((TextView) grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.U_text_pseudo)).getText().toString();
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        TestApp.waitUntil(() -> content(menu) instanceof ChatPagerFrag && ((ChatPagerFrag) content(menu)).getVisibleUser() != null);
        // Rows show the pseudo capitalised while the nickname is lowercase, hence toLowerCase.
        assertEquals(third.toLowerCase(), ((ChatPagerFrag) content(menu)).getVisibleUser().getNickname());
    }

    @Test
    public void lastRegisteredMenAndNewFollowersFromDeepLinks() {
        TestApp.member("bob");
        TestApp.member("carol");
        TestApp.member("alice");
        // Only bob is set to sex 0; the list opened by the sc=lrm link is expected to show just
        // him.
        server.state().user("bob").sex = 0;
        AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
        // Auto-login credentials are stored before the link is opened, so MainActivity signs alice
        // in and moves on without input.
        preferences.setStringPrefs("PREFERENCES_LOGIN", "alice");
        preferences.setStringPrefs("PREFERENCES_PASSWORD", "secret12");
        preferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
        // The deep link enters through IntentForwardingActivity and leads to MainActivity.
        MainActivity main = TestApp.next(TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("chat://open?sc=lrm"))
                .setClassName("com.m123.chat.android.library", IntentForwardingActivity.class.getName())), MainActivity.class);
        MenuActivity menu = (menuController = next(main)).get();
        RecyclerView grid = grid(menu, 1);
        assertEquals("Bob\n36 years, France (Paris)\n", TestApp.screenText(grid));

        // The new followers, from a link opened while the main screen runs
        server.state().user("carol").sex = 1;
        Manager carol = online("carol", null, null);
        carol.addContact(0, carol.getProfileInformations(server.state().user("alice").profileId));
        IntentForwardingActivity link = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("chat://open?sc=fol"))
                .setClassName("com.m123.chat.android.library", IntentForwardingActivity.class.getName()));
        // With the menu already running, the forwarding activity sends the link straight to
        // MenuActivity. The test hands that intent to the live controller as a new intent.
        Intent forwarded = shadowOf(link).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), forwarded.getComponent().getClassName());
        menuController.newIntent(forwarded);
        TestApp.waitUntil(() -> TestApp.screenText(content(menu).getView()).startsWith("Carol"));
    }

    @Test
    public void aSearchThatFindsNobodyIsTold() {
        TestApp.member("bob");
        TestApp.member("alice");
        AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
        // The saved criteria name a nickname that no member has, so the first list is empty and
        // U_text_no_user is shown.
        preferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", "-1");
        preferences.setStringPrefs("PREFERENCES_CRITERIA_NICKNAME", "nobody");
        MenuActivity menu = (menuController = menu("alice")).get();
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment && content(menu).getView() != null
                && content(menu).getView().findViewById(R.id.U_text_no_user).isShown());
        assertEquals(menu.getString(R.string.browse_users_empty) + "\n", TestApp.screenText(content(menu).getView()));
    }

    @Test
    public void searchFormFeedsTheUsersList() {
        TestApp.member("bob");
        TestApp.member("carol");
        TestApp.member("alice");
        MenuActivity menu = (menuController = menu("alice")).get();
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment);
        // The search item is visible on the users list, and it is checked again after searching.
        assertTrue(shadowOf(menu).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        shadowOf(menu).clickMenuItem(R.id.menu_search);
        TestApp.waitUntil(() -> menu.getSupportFragmentManager().findFragmentByTag("frag_tag_search") instanceof SearchFragment);
        View search = menu.getSupportFragmentManager().findFragmentByTag("frag_tag_search").getView();
        assertEquals(menu.getString(R.string.searchLogin), ((EditText) search.findViewById(R.id.S_edit_pseudo)).getHint().toString());
        assertEquals(menu.getString(R.string.searchKeyWord), ((EditText) search.findViewById(R.id.S_edit_keyword)).getHint().toString());
        ((EditText) search.findViewById(R.id.S_edit_pseudo)).setText("car");
        search.findViewById(R.id.S_button_validate).performClick();
        RecyclerView grid = grid(menu, 1);
        assertEquals("Carol\n36 years, France (Paris)\n", TestApp.screenText(grid));
        assertTrue(shadowOf(menu).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        assertEquals("car", new AppPreferences(ChatApplication.getContext()).getStringPrefs("PREFERENCES_CRITERIA_NICKNAME"));
    }

    @Test
    public void searchByDistanceGetsTheLocationPermissionThroughTheMainScreen() {
        TestApp.member("alice");
        ChatApplication app = ChatApplication.getInstance();
        // The network provider is enabled but no permission is granted yet, so choosing by
        // distance first requests it with code 1 and keeps the distance layout hidden.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MenuActivity menu = (menuController = menu("alice")).get();
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment);
        shadowOf(menu).clickMenuItem(R.id.menu_search);
        TestApp.waitUntil(() -> menu.getSupportFragmentManager().findFragmentByTag("frag_tag_search") instanceof SearchFragment);
        View search = menu.getSupportFragmentManager().findFragmentByTag("frag_tag_search").getView();
        search.findViewById(R.id.S_radio_by_distance).performClick();
        assertEquals(1, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertFalse(search.findViewById(R.id.S_layout_localization_by_distance).isShown());

        // The result is delivered to MenuActivity, not to the fragment; the distance layout
        // showing afterwards proves that it reaches the search form.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        menu.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        assertTrue(search.findViewById(R.id.S_layout_localization_by_distance).isShown());
        search.findViewById(R.id.S_button_validate).performClick();
        // A count of 0 only waits for the users list to come back, whatever it holds.
        grid(menu, 0);
        assertTrue(new AppPreferences(ChatApplication.getContext()).getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE"));
    }

    @Test
    public void profileAddsABuddyReportsBlocksAndShowsTheMap() {
        TestApp.member("bob");
        TestApp.member("alice");
        // bob is online at a place, which gives his profile a map with one marker.
        online("bob", "48.85", "2.35");
        MenuActivity menu = (menuController = menu("alice")).get();
        grid(menu, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The profile is loaded (the chat's progress bar hidden again) before its menu acts
        TestApp.waitUntil(() -> content(menu) instanceof ChatPagerFrag && content(menu).getView() != null
                && content(menu).getView().findViewById(R.id.Chat_progressBar) != null
                && content(menu).getView().findViewById(R.id.Chat_progressBar).getVisibility() == View.INVISIBLE
                && TestApp.screenText(content(menu).getView()).contains("Bob, 36 years"));
        String bob = server.state().user("bob").persistentId;
        State.Member alice = server.state().user("alice");

        assertTrue(shadowOf(menu).getOptionsMenu().findItem(R.id.menu_profile_add).isVisible());
        // The added buddy is checked in the server's state, keyed by bob's persistent id.
        shadowOf(menu).clickMenuItem(R.id.action_addBuddy);
        TestApp.waitUntil(() -> alice.buddies.containsKey(bob));

        shadowOf(menu).clickMenuItem(R.id.action_report);
        TestApp.waitUntil(() -> menu.getSupportFragmentManager().findFragmentByTag("frag_reportabuse_reason") != null);
        View report = menu.getSupportFragmentManager().findFragmentByTag("frag_reportabuse_reason").getView();
        TestApp.waitUntil(() -> ((ListView) report.findViewById(R.id.RAR_list_reason)).getAdapter() != null);
        ListView reasons = report.findViewById(R.id.RAR_list_reason);
        assertEquals("Spam\nInsults\nOffensive content\nUnderage user\n", TestApp.screenText(reasons));
        // Picking row 1, the second reason, is expected to be stored on the server as reason 2.
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> !server.state().abuseReports().isEmpty());
        assertEquals(new State.AbuseReport(alice.persistentId, bob, 2), server.state().abuseReports().get(0));

        content(menu).getView().findViewById(R.id.profile_text_map).performClick();
        TestApp.waitUntil(() -> content(menu) instanceof CustomMapFragment);
        android.view.ViewGroup area = content(menu).getView().findViewById(R.id.Map_frame_area);
        // A single marker whose text is its user count, 1.
        TestApp.waitUntil(() -> "1\n".equals(TestApp.screenText(area)));
        assertEquals(menu.getString(R.string.mapFragmentTitle).toUpperCase(), title(menu));
        // From a profile the popup only shows the user
        area.getChildAt(0).performClick();
        ListView rows = (ListView) shadowOf(ChatApplication.getInstance()).getLatestPopupWindow().getContentView();
        View row = rows.getAdapter().getView(0, null, rows);
        // performClick returns false because the row has no click listener, and its message icon
        // is gone.
        assertFalse(row.performClick());
        assertEquals(View.GONE, row.findViewById(R.id.imageViewMessage).getVisibility());
        menu.onBackPressed();
        TestApp.waitUntil(() -> content(menu) instanceof ChatPagerFrag);

        // Blocking is confirmed in a dialog and then checked in alice's blacklist on the server.
        shadowOf(menu).clickMenuItem(R.id.action_block);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> alice.blacklist.contains(bob));
    }

    @Test
    public void mapFromTheDrawerListsTheUsersOfAPlaceAndOpensTheirProfile() {
        TestApp.member("bob");
        TestApp.member("carol");
        TestApp.member("dave");
        TestApp.member("alice");
        // bob and carol are 0.001° apart and dave is far away, so the map is expected to show two
        // markers, one of them with a count of 2.
        online("bob", "48.85", "2.35");
        online("carol", "48.851", "2.351");
        online("dave", "43.30", "5.37");
        ChatApplication app = ChatApplication.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MenuActivity menu = (menuController = menu("alice")).get();
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment);
        drawer(menu, 4);
        TestApp.waitUntil(() -> content(menu) instanceof CustomMapFragment);
        assertEquals("the map item", 4, ((ListView) menu.findViewById(R.id.listViewLeftDrawer)).getCheckedItemPosition());
        assertEquals(menu.getString(R.string.nearMeFragmentTitle).toUpperCase(), title(menu));
        android.view.ViewGroup area = content(menu).getView().findViewById(R.id.Map_frame_area);
        TestApp.waitUntil(() -> area.getChildCount() == 2);
        // The order of the markers is not fixed, so the marker showing 2 is picked by its text.
        View paris = "2".contentEquals(((TextView) area.getChildAt(0)).getText()) ? area.getChildAt(0) : area.getChildAt(1);
        assertEquals("2", ((TextView) paris).getText().toString());

        // The group marker opens a popup that lists its two users. Picking one must close the
        // popup and open that user's profile.
        paris.performClick();
        PopupWindow popup = shadowOf(ChatApplication.getInstance()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView rows = (ListView) popup.getContentView();
        assertEquals(2, rows.getAdapter().getCount());
        String second = TestApp.screenText(rows.getAdapter().getView(1, null, rows)).split("\n")[0];
        rows.getAdapter().getView(1, null, rows).performClick();
        TestApp.waitUntil(() -> content(menu) instanceof ChatPagerFrag && ((ChatPagerFrag) content(menu)).getVisibleUser() != null);
        assertFalse(popup.isShowing());
        assertEquals(second.toLowerCase(), ((ChatPagerFrag) content(menu)).getVisibleUser().getNickname());
    }

    // ------------------------------------------------------------------ helpers, shared with ContactsAdvantagesTest

    /** As TestApp.menu, keeping the main screen's controller so that the test can end it. */
    static ActivityController<MenuActivity> menu(String pseudo) {
        AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
        preferences.setStringPrefs("PREFERENCES_LOGIN", pseudo);
        preferences.setStringPrefs("PREFERENCES_PASSWORD", "secret12");
        preferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
        return next(TestApp.next(TestApp.launch(), MainActivity.class));
    }

    private static ActivityController<MenuActivity> next(MainActivity main) {
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] started = new Intent[1];
        TestApp.waitUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // setup() takes the new MenuActivity, built from MainActivity's started intent, through
        // create, start and resume.
        return Robolectric.buildActivity(MenuActivity.class, started[0]).setup();
    }

    /** Robolectric leaves activities alive: the main screen is ended, or the next launcher would hand on to it. */
    static void end(ActivityController<MenuActivity> controller) {
        // Null when the test never opened the menu; an activity that is already destroyed is not
        // driven through its lifecycle again.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Another member signed in on their own device, online at the given place. */
    static Manager online(String pseudo, String latitude, String longitude) {
        // Each call must return 0. Configuration comes before login and login before
        // connectToLive, whose location may be null for none.
        Manager manager = new Manager(State.CONFIGURATION_ID);
        assertEquals(0, manager.getConfigurationApplication());
        assertEquals(0, manager.login(pseudo, "secret12"));
        assertEquals(0, manager.connectToLive(latitude, longitude));
        return manager;
    }

    private static RecyclerView grid(MenuActivity menu, int count) {
        // Waits for the list fragment, its view, its adapter and at least count items. Because
        // count is a minimum, 0 only waits for the list.
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment && content(menu).getView() != null
                && ((RecyclerView) content(menu).getView().findViewById(R.id.U_recyclerView)).getAdapter() != null
                && ((RecyclerView) content(menu).getView().findViewById(R.id.U_recyclerView)).getAdapter().getItemCount() >= count);
        RecyclerView grid = content(menu).getView().findViewById(R.id.U_recyclerView);
        // Measured and laid out by hand so that view holders exist for the visible positions and
        // findViewHolderForAdapterPosition returns them.
        layout(grid);
        return grid;
    }

    static void layout(View view) {
        // An exact 1080×1920 pixel size in both directions.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    static Fragment content(MenuActivity menu) {
        return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String title(MenuActivity menu) {
        // The title is read from a TextView inside the action bar's custom view.
        return ((TextView) menu.getActionBar().getCustomView().findViewById(R.id.textViewTitle)).getText().toString();
    }

    static void drawer(MenuActivity menu, int position) {
        ListView drawer = menu.findViewById(R.id.listViewLeftDrawer);
        // The position is passed both as the position and as the id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // The condition holds at once, so this only gives TestApp.waitUntil a single pass after
        // the click.
        TestApp.waitUntil(() -> true);
    }
}
