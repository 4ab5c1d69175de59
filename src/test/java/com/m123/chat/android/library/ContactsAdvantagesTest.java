/*
 * Robolectric tests that drive alice's menu screen against a local chat server. Each test starts
 * the server fresh in setUp and stops it in tearDown. The other members act through their own live
 * Manager sessions from MenuScreensTest.online. Every test checks what the screens draw and what
 * the server's state records, and waits with TestApp.waitUntil for each reply, because the app
 * answers asynchronously. The menu's controller is kept in a field so tearDown can end the
 * activity before the server goes.
 */
package com.m123.chat.android.library;

import static com.m123.chat.android.library.MenuScreensTest.content;
import static com.m123.chat.android.library.MenuScreensTest.drawer;
import static com.m123.chat.android.library.MenuScreensTest.layout;
import static com.m123.chat.android.library.MenuScreensTest.online;
import static com.m123.chat.android.library.MenuScreensTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import com.applovin.mediation.ads.MaxAdView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.AdvantagesFragment;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.fragment.ContactTabBarFragment;
import com.m123.chat.android.library.fragment.UsersFragment;
import com.m123.chat.android.library.fragment.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import org.json.JSONException;

import chatserver.ChatServer;

/** Contacts and followers, advantages and billing, the gift page. */
@RunWith(RobolectricTestRunner.class)
public class ContactsAdvantagesTest {

    private ChatServer server;
    /**
     * Assigned inside each test as it opens the menu, so tearDown can end that same activity.
     */
    private ActivityController<MenuActivity> menuController;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        // The menu activity is ended first, while the server it talks to is still running.
        MenuScreensTest.end(menuController);
        server.stop();
    }

    @Test
    public void contactsShowFollowersThenBuddiesOpenAChatAndRemoveOne() {
        TestApp.member("bob");
        TestApp.member("carol");
        TestApp.member("alice");
        server.state().activate("alice");
        Manager alice = online("alice", null, null);
        // With list 0, bob becomes one of alice's buddies and later shows in the favoris tab.
        // ConversationsTest makes the same call with 1 for a member who blocks another.
        alice.addContact(0, alice.getProfileInformations(server.state().user("bob").profileId));
        Manager carol = online("carol", null, null);
        // Carol adding alice makes carol a new follower of alice, which is the row expected in the
        // followers tab.
        carol.addContact(0, carol.getProfileInformations(server.state().user("alice").profileId));
        MenuActivity menu = (menuController = MenuScreensTest.menu("alice")).get();
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment);
        // Drawer row 5 is the contacts entry.
        drawer(menu, 5);
        TestApp.waitUntil(() -> content(menu) instanceof ContactTabBarFragment);
        Fragment tabs = content(menu);
        assertEquals(menu.getString(R.string.contactFragementTitle), title(menu));
        // New followers open the followers tab, and their counter is then cleared
        TestApp.waitUntil(() -> TestApp.screenText(tabs.getView()).contains("Carol"));
        ListView drawerList = menu.findViewById(R.id.listViewLeftDrawer);
        // The contacts row of the drawer, drawn afresh, no longer shows a counter once the
        // followers tab has been seen.
        assertEquals("", TestApp.screenText(drawerList.getAdapter().getView(5, null, drawerList)));
        ListView newFollowers = tabs.getView().findViewById(R.id.listViewNewFollowers);
        // Tapping carol's follower row opens a chat with her.
        newFollowers.performItemClick(newFollowers.getAdapter().getView(0, null, newFollowers), 0, 0);
        TestApp.waitUntil(() -> content(menu) instanceof ChatPagerFrag && ((ChatPagerFrag) content(menu)).getVisibleUser() != null);
        assertEquals("carol", ((ChatPagerFrag) content(menu)).getVisibleUser().getNickname());
        menu.onBackPressed();
        // The check uses ==, so going back must return the same tab fragment instance, not a new
        // one.
        TestApp.waitUntil(() -> content(menu) == tabs);

        TabHost tabHost = tabs.getView().findViewById(android.R.id.tabhost);
        // What a tap on its indicator does (Robolectric's TabHost keeps the indicators out of the TabWidget)
        tabHost.setCurrentTabByTag("favoris");
        // The buddies fragment and its view exist only after the tab is chosen. The three
        // conditions are checked in this order so that no step reads a null, and the last one
        // waits for bob's single row.
        TestApp.waitUntil(() -> tabs.getChildFragmentManager().findFragmentByTag("favoris") != null
                && tabs.getChildFragmentManager().findFragmentByTag("favoris").getView() != null
                && ((ListView) tabs.getChildFragmentManager().findFragmentByTag("favoris").getView().findViewById(R.id.listViewContact)).getCount() == 1);
        View buddies = tabs.getChildFragmentManager().findFragmentByTag("favoris").getView();
        ListView contacts = buddies.findViewById(R.id.listViewContact);
        View bobRow = contacts.getAdapter().getView(0, null, contacts);
        assertTrue(TestApp.screenText(bobRow).startsWith("Bob"));
        contacts.performItemClick(bobRow, 0, 0);
        TestApp.waitUntil(() -> content(menu) instanceof ChatPagerFrag && ((ChatPagerFrag) content(menu)).getVisibleUser() != null);
        assertEquals("bob", ((ChatPagerFrag) content(menu)).getVisibleUser().getNickname());
        menu.onBackPressed();
        TestApp.waitUntil(() -> content(menu) == tabs);

        // The long press is delivered straight to the list's listener on bob's row. The delete
        // button clicked next then removes him.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, bobRow, 0, 0);
        buddies.findViewById(R.id.buttonDelete).performClick();
        String bob = server.state().user("bob").persistentId;
        // Both sides must agree: bob's persistent id is gone from alice's buddies on the server,
        // and the list on screen is empty.
        TestApp.waitUntil(() -> !server.state().user("alice").buddies.containsKey(bob) && contacts.getCount() == 0);
        // The buddies screen fills its ad frame with a MaxAdView as the first child.
        TestApp.waitUntil(() -> ((ViewGroup) buddies.findViewById(R.id.frameLayoutAd)).getChildAt(0) instanceof MaxAdView);
    }

    @Test
    public void advantagesListedAndAPurchaseAnsweredUnpaid() {
        TestApp.member("alice");
        MenuActivity menu = (menuController = MenuScreensTest.menu("alice")).get();
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment);
        drawer(menu, 1);
        TestApp.waitUntil(() -> content(menu) instanceof AdvantagesFragment);
        RecyclerView list = content(menu).getView().findViewById(R.id.recyclerViewAdv);
        layout(list);
        // The list holds four advantages, and the premium pass comes first at 9.99 a month.
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(TestApp.screenText(list).startsWith("Premium pass\nAll the advantages in one pass.\n9.99 / month\nTop message\n"));

        // Play's details of the premium pass, as its SKU query would give them where a store answers
        String premium = menu.getString(R.string.PP_SUBSCRIPTION_ID);
        // The stored SKU details for the pass get the JSON a store would return, so the purchase
        // flow started by the click has product details to work with.
        ChatApplication.getInstance().getManager().getBillingSkusDetails().get(premium).setOriginalJson(
                "{\"productId\":\"" + premium + "\",\"type\":\"subs\",\"price\":\"9.99\",\"title\":\"Premium pass\"}");
        // A one-element array, so the anonymous observer can set a flag that the wait lambda
        // reads.
        boolean[] refreshed = new boolean[1];
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        // Tapping the pass row starts the purchase. With no store answering, the adapter is
        // refreshed with the member still unpaid.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearLayoutAdv).performClick();
        TestApp.waitUntil(() -> refreshed[0]);
        assertFalse("billing answers unpaid", ChatApplication.getInstance().getManager().isSubscribed(premium));
        layout(list);
        assertEquals("9.99 / month", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.Adv_text_price)).getText().toString());

        // Ads show while no pass is held.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.frameLayoutAd).getVisibility());
        // Only a test sets a purchase: Play's answer to the purchase flow, a completed purchase of the pass
        Object billingManager = ReflectionHelpers.getField(menu, "billingManager");
        ((PurchasesUpdatedListener) billingManager).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(purchase(premium, "token-1")));
        // The purchase reaches the server, which records token-1 under the pass's SKU.
        TestApp.waitUntil(() -> "token-1".equals(server.state().user("alice").purchaseTokens.get(premium)));
        assertTrue(ChatApplication.getInstance().getManager().isSubscribed(premium));
        assertEquals("the pass takes the ads away", View.GONE, menu.findViewById(R.id.frameLayoutAd).getVisibility());
        layout(list);
        // After relayout, the pass's price cell shows the subscribed text instead of the price.
        assertEquals(menu.getString(R.string.adv_subscribed), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.Adv_text_price)).getText().toString());
    }

    private static Purchase purchase(String sku, String token) {
        // The Purchase is built from Play's JSON form with the given SKU and token. A
        // JSONException is turned into an AssertionError so the calling test fails.
        try {
            return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.m123.chat.android.library\",\"productId\":\"" + sku
                    + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "test");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void giftPageFromTheDrawer() {
        TestApp.member("alice");
        MenuActivity menu = (menuController = MenuScreensTest.menu("alice")).get();
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment);
        // Drawer row 7 opens the gift page in a WebViewFragment. The page must load gift_url and
        // the title must read the menu label in upper case.
        drawer(menu, 7);
        TestApp.waitUntil(() -> content(menu) instanceof WebViewFragment);
        WebView page = content(menu).getView().findViewById(R.id.webview);
        assertEquals(menu.getString(R.string.gift_url), shadowOf(page).getLastLoadedUrl());
        assertEquals(menu.getString(R.string.giftMenu).toUpperCase(), title(menu));
        menu.onBackPressed();
        // Back leaves the web page for the users list.
        TestApp.waitUntil(() -> content(menu) instanceof UsersFragment);
    }
}
