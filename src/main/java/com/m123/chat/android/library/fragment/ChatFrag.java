/*
 * Shows one conversation with another user and switches between a chat view (message list, text
 * input, record and album buttons) and a profile view (a picture pager with dot indicators plus a
 * child ProfileFragment in detail_frame). onCreate reads the dialog, pager positions and modes
 * from the arguments. onViewCreated fills the short profile header first, then getSelectedUserData
 * loads profile data, album URLs and a copy of the messages on a single background executor and
 * posts the results to the UI thread. While the fragment is resumed, a receiver turns upload
 * broadcasts into sends and refresh broadcasts into list updates. Modes picked by the user are
 * pushed to a parent ChatPagerFrag so sibling pages can reuse them.
 */
package com.m123.chat.android.library.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ChatMessagesAdapter;
import com.m123.chat.android.library.adapter.PicturePagerAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.AlbumContentSelectDialogFragment;
import com.m123.chat.android.library.fragment.dialog.RecordMessageDialogFragment;
import com.m123.chat.android.library.handler.SendMessageHandler;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatFrag extends Fragment {

    private static final String ADVANTAGES_FRAGMENT_TAG = "frag_tag_advantages";
    /**
     * Used both as the tag when the record dialog is added and as the lookup key that stops a
     * second one from being stacked on top.
     */
    private static final String RECORD_MESSAGE_DIALOG_TAG = "frag_tag_record_message_dialog";
    /**
     * Delivers messages on the main looper and holds the fragment only through a weak reference,
     * so a queued message does not keep a destroyed fragment reachable.
     */
    public static final class SafeHandler extends Handler {

        private WeakReference<ChatFrag> weakRef;


        private SafeHandler(ChatFrag frag) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // A null message is ignored. A message that arrives after the fragment was detached,
            // or while it is being removed, is dropped instead of touching views.
            if (msg != null) {
                ChatFrag chatFrag = weakRef.get();
                if (chatFrag != null && chatFrag.isAdded() && !chatFrag.isRemoving()) {
                    chatFrag.handleMessageOnUi(msg);
                }
            }
        }
    }
    /**
     * One worker thread runs both the profile load and the buddy toggle, so these background jobs
     * run one after another in the order they were submitted. onDestroy shuts it down, and after
     * that execute rejects new work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * onCreate overwrites this default with the parcelled dialog, or with null when there are no
     * arguments. reloadMessage and updateDisconnectedStatus replace it with
     * manager.getCurrentDialog(), so readers check it for null.
     */
    private Dialog selectedDialog = new Dialog();
    private Manager manager;
    /**
     * Compared case-insensitively against "CHAT" and "PROFILE". onCreate overwrites it from the
     * arguments, and displayMode(String) updates it each time a mode is applied.
     */
    private String displayMode = "CHAT";
    /**
     * A value of 0 shows the profile views and any other value shows the chat views; see
     * displayProfileDescriptionMode.
     */
    private int displayProfileMode = 0;
    /**
     * Position of this page in the parent pager. The scroll listener marks messages as read only
     * while it equals visibleDialogPosition, meaning this page is the one on screen.
     */
    private int currentDialogPosition;
    private int visibleDialogPosition;

    /**
     * Set by handleContentUploaded and taken and cleared by the next sendMessage, so a piece of
     * content is handed to the manager at most once.
     */
    private Content contentToSend;
    private PictureLoader pictureLoader;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * A new handler is created for each view in onCreateView, and onDestroyView drops its pending
     * messages. sendMessage does nothing while this is null.
     */
    private SafeHandler handler;
    private ChatMessagesAdapter chatMessagesAdapter;
    /**
     * Stops onResume from registering the receiver twice, and lets onPause and onDestroy
     * unregister only a receiver that was actually registered.
     */
    private boolean isReceiverRegistered = false;
    private ReceiverMessage receiverMessage;

    private ImageButton imageButtonChat;
    private ImageView imageAlbum;
    private LinearLayout linearShortProfile, linearDots, linearSend;
    private ListView listChat;
    private RelativeLayout relativeMessage;

    private ScrollView scrollChat;
    private ScrollView scrollProfile;
    private TextView textSeeprofile;
    private Button buttonSend;
    private ViewPager2 pager;
    private Button buttonRecord;
    /**
     * One indicator view per pager picture, with list index equal to pager position, so
     * onPageSelected can highlight the dot at the selected position.
     */
    private ArrayList<View> dotsView;
    private EditText editMessage;
    /**
     * The other user of the dialog. getSelectedUserData replaces it with the loaded profile, or
     * marks it offline when loading fails.
     */
    private User selectedUser;

    /**
     * Holds the pictures for the pager. The profile picture is inserted at index 0 and the public
     * album URLs are appended after it, and the list is only cleared when the view is recreated.
     */
    private final ArrayList<String> externalUrlPictures = new ArrayList<>();
    private ImageView imageShortProfileBg;


    private ImageView imageViewBuddy;
    private ImageView imageViewSearch;
    private ImageView imageViewStatus;
    private TextView textLogin;
    private TextView textAgeCountry;
    private ProgressBar progressBar;

    /**
     * add or remove one buddy
     */
    public void addOrRemoveBuddy() {
        // The method needs a live activity, because both the dialogs and the runOnUiThread calls
        // below go through it.
        Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        if(!manager.isVIPUser()) {
            // not a VIP User
            Dialogs.guestFeatureInformationDialog(activity, CreateAccountActivity.class);
            return;
        }

        // The progress bar doubles as a lock. While a toggle is running the bar is shown, so a
        // second tap fails this check. Nothing is started when the device is offline.
        if (progressBar.getVisibility() == View.INVISIBLE && ConnectivityUtils.isConnectedAndAvailable(activity)) {
            // The user is captured here so the background job works on the user shown at tap time,
            // even if getSelectedUserData or updateDisconnectedStatus replaces the field while the
            // job runs.
            final User targetUser = selectedUser;
            if (targetUser != null && manager.isVIPUser(targetUser)) {

                // The bar is shown before the job is queued, which makes the check above reject
                // further taps until the final UI block hides it again.
                activity.runOnUiThread(() -> {
                    ViewUtils.activeProgressBar(progressBar, true);
                });

                // The manager calls and the broadcast run on the worker thread. Views are touched
                // only from blocks posted with runOnUiThread.
                executor.execute(() -> {
                    int action = -1;
                    try {
                        // Retrieve the identifier of the profile to update
                        String userId = targetUser.getPersistentId();
                        // The parent is told a toggle is in progress. The matching reset to false
                        // happens in the final UI block, but only if this fragment still has its
                        // view at that point.
                        Fragment parentFrag = getParentFragment();
                        if (parentFrag instanceof ChatPagerFrag) {
                            activity.runOnUiThread(() ->
                                    ((ChatPagerFrag) parentFrag).setBuddyBlockedActionInProgress(true)
                            );
                        }
                        // The current buddy state decides the direction. A buddy is removed and
                        // gives BUDDY_ACTION_REMOVE. Anyone else is added, and the state is then
                        // checked again.
                        if (manager.isBuddy(userId)) {
                            // remove from buddies
                            manager.removeContact(Constants.TYPE_CONTACT_BUDDY, targetUser);
                            action = Constants.BUDDY_ACTION_REMOVE;
                        } else {
                            // add to buddies; -1 when the server did not take it
                            manager.addContact(Constants.TYPE_CONTACT_BUDDY, targetUser);
                            // Example: isBuddy is false, addContact runs, and isBuddy is still
                            // false afterwards; action becomes -1, the broadcast still goes out
                            // carrying -1, and no toast is shown.
                            action = manager.isBuddy(userId) ? Constants.BUDDY_ACTION_ADD : -1;
                        }
                        // Listeners receive the action and the persistent id. If an exception is
                        // thrown after action was assigned, the assigned value is kept, so the
                        // toast below still appears.
                        Intent intent = new Intent("com.m123.chat.android.library.UpdateBuddyEvent");
                        intent.putExtra("BUDDY_ACTION", action);
                        intent.putExtra("USER_PERSISTENT_ID", userId);
                        activity.getApplicationContext().sendBroadcast(intent);
                    } catch (Exception e) {
                        Log.w("addOrRemoveBuddy", "Error adding/removing buddy", e);
                    }
                    // An effectively final copy is needed because action is reassigned above and
                    // the lambda must capture a value.
                    int finalAction = action;
                    activity.runOnUiThread(() -> {
                        // If the view was destroyed while the job ran, only the progress bar is
                        // reset; the toast, the parent menu and the child fragment are left
                        // untouched.
                        if (isAdded() && getView() != null) {
                            Fragment parentFrag = getParentFragment();
                            if (parentFrag instanceof ChatPagerFrag) {
                                ((ChatPagerFrag) parentFrag).setBuddyBlockedActionInProgress(false);
                                ((ChatPagerFrag) parentFrag).reloadMenuOptions();
                            }
                            ViewUtils.activeProgressBar(progressBar, false);
                            // Any value other than 1 shows the removal text. -1 means nothing changed.
                            if (finalAction != -1) {
                                String message = getString(finalAction == Constants.BUDDY_ACTION_ADD ? R.string.profileBuddyAdd : R.string.profileBuddyRemove);
                                ViewUtils.showPositiveToast(activity, message);
                            }

                            // Refreshes the buddy icon in the child profile, if one is currently
                            // in detail_frame.
                            Fragment innerFragment = getChildFragmentManager().findFragmentById(R.id.detail_frame);
                            if (innerFragment instanceof ProfileFragment) {
                                ((ProfileFragment) innerFragment).forceUpdateImageBuddy();
                            }
                        } else {
                            ViewUtils.activeProgressBar(progressBar, false);
                        }
                    });
                });
            }
        }
    }

    /**
     * Each call puts a new ProfileFragment for the given user into detail_frame. displayMode calls
     * this on every mode change, so the detail always follows selectedUser.
     */
    private void addFragmentProfile(User user) {

        ProfileFragment pf = ProfileFragment.newInstance(user);
        if (isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction().replace(R.id.detail_frame, pf);

            try {
                // A synchronous commit lets loadUserDataDetail find the new fragment right after
                // this call. commitNow throws IllegalStateException once the state has been saved,
                // and that case falls back to allowing state loss.
                transaction.commitNow();
            } catch (IllegalStateException ex) {
                transaction.commitNowAllowingStateLoss();
            }

        }
    }

    public void changeViewsAfterBlocking() {

        // The profile mode is forced even while the progress bar is visible. Hiding the chat
        // button removes the way back to chat, and the parent then rebuilds its menu.
        updateDisplayMode("PROFILE", true);
        imageButtonChat.setVisibility(View.GONE);

        Fragment parent = getParentFragment();
        if (parent instanceof ChatPagerFrag) {
            ((ChatPagerFrag) parent).reloadMenuOptions();
        }
    }

    private void changeView(String extraMode) {
        updateDisplayMode(extraMode, false);
        // If { Conversation | Profile } changes by the user's choice, mode is stored. A mode that
        // is forced for one user is not, so the other pages keep theirs.
        Fragment parent = getParentFragment();
        // Example: current mode CHAT, request PROFILE while the progress bar is visible.
        // updateDisplayMode skips the switch, displayMode stays CHAT, and the parent is not
        // updated. When the mode was already PROFILE, the parent is updated anyway.
        if (parent instanceof ChatPagerFrag && displayMode.equalsIgnoreCase(extraMode)) {
            ((ChatPagerFrag) parent).setDisplayMode(extraMode);
        }

        FragmentActivity activity = getActivity();

        // Google Analytics
        if (activity instanceof MenuActivity) {
            final MenuActivity menuActivity = (MenuActivity) activity;

            // Any mode other than CHAT is tracked as the "Profile" screen.
            String currentToSelectedText = extraMode.equalsIgnoreCase("CHAT") ? "Chat" : "Profile";
            FirebaseAnalytics firebaseAnalytics = menuActivity.getFirebaseAnalytics();
            if (firebaseAnalytics != null) {
                AnalyticsUtils.trackScreenView(firebaseAnalytics, currentToSelectedText, "ChatPagerFragment");
            }
        }
    }

    private void clearMessageFocus() {
        if (editMessage != null) {
            editMessage.clearFocus();
        }
    }

    /**
     * The adapter reads selectedDialog itself. The list passed in is only used to decide whether
     * to scroll and how far.
     */
    private void displayMessages(List<Message> listMessages) {

        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded() || getView() == null || listChat == null) {
            return;
        }
        // The adapter is created once per view and reads selectedDialog. Later calls only refresh it.
        if (chatMessagesAdapter == null) {
            chatMessagesAdapter = new ChatMessagesAdapter(activity, selectedDialog, manager, pictureLoader);
            listChat.setAdapter(chatMessagesAdapter);
        } else {
            safeNotifyDataSetChanged();
        }
        // An empty list causes no scroll. Example: 12 messages scroll to position 11. The post
        // lets the scroll run after the list has laid out the refreshed data.
        if (!listMessages.isEmpty()) {
            // Scrolls to the last reload message
            listChat.post(new Runnable() {
                @Override
                public void run() {
                    if (listChat != null && listMessages != null && !listMessages.isEmpty()) {
                        listChat.smoothScrollToPosition(listMessages.size() - 1);
                    }
                }
            });
        }
    }

    /**
     * Adds the album URLs after the profile picture that displayShortOrLongDescription already put
     * at index 0. Dot indicators are built only when there is more than one picture.
     */
    private void displayPublicContents(List<String> publicContents) {
        if (!isAdded()) {
            return;
        }
        if (publicContents != null) {
            externalUrlPictures.addAll(publicContents);
        }

        // Établissement du slide show sur les contenus
        if (externalUrlPictures.size() > 1 && linearDots != null) {
            // Active indicators
            linearDots.removeAllViews();
            linearDots.setVisibility(View.VISIBLE);
            dotsView = new ArrayList<>();
            // Example: the profile picture plus 2 album URLs give 3 dots of 15 by 15 pixels. The
            // first dot is selected, and the other two get a left margin of 5 times the screen
            // density.
            for (int i = 0; i < externalUrlPictures.size(); i++) {
                View v = new View(requireContext());
                int leftMargin = (int) (5 * MobileUtils.getScreenDensity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
                if (i > 0) {
                    params.setMargins(leftMargin, 0, 0, 0);
                }
                v.setLayoutParams(params);
                v.setBackgroundResource(i == 0 ? R.drawable.pageindicator_picture_selected : R.drawable.pageindicator_picture_normal);
                linearDots.addView(v);
                dotsView.add(v);
            }
        } else if (linearDots != null) {
            // No image - remove indicators
            linearDots.setVisibility(View.GONE);
            if (dotsView != null) {
                dotsView.clear();
            }
        }
        // Set the pictures pager and keep the indicators in sync with the selected page
        FragmentActivity activity = getActivity();
        if (activity != null && pager != null) {
            // A new adapter over the same list replaces the one set by
            // displayShortOrLongDescription, so the pager now also shows the album pictures.
            PicturePagerAdapter adapter = new PicturePagerAdapter(externalUrlPictures, activity);
            pager.setAdapter(adapter);
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // A position beyond the dot count, such as with a single picture and no dots,
                    // leaves the indicators unchanged.
                    if (dotsView != null && !dotsView.isEmpty() && position < dotsView.size()) {
                        for (int i = 0; i < dotsView.size(); i++) {
                            View view = dotsView.get(i);
                            if (view != null) {
                                view.setBackgroundResource(i == position ? R.drawable.pageindicator_picture_selected : R.drawable.pageindicator_picture_normal);
                            }
                        }
                    }
                }
            });
            // Jumping back to the first page without animation keeps the pager in line with the
            // first dot, which was built as selected.
            pager.setCurrentItem(0, false);
        }
    }


    public void displayProfileDescriptionMode(int mode) {
        // This overload always pushes a changed mode to the parent pager.
        displayProfileDescriptionMode(mode, true);
    }


    /**
     * Fills the short profile header (picture, status, pseudo, age and location)
     * and switches to the { Profile } mode when chatting with this user isn't possible
     */
    private void displayShortOrLongDescription() {

        // Runs from onViewCreated before any profile data is loaded, so it works on the user that
        // came with the dialog.
        if (selectedUser == null || getActivity() == null) {
            return;
        }

        // Inject in pager2
        ArrayList<String> urlPictures = externalUrlPictures;
        // The first pager entry is the content's external URL, or, when the user has no content,
        // an avatar resource id converted to a string by UserUtils.
        String pictureUrl = selectedUser.getContent() != null ? selectedUser.getContent().getExternalUrl() : UserUtils.getAvatarDrawableResIdToString(selectedUser);
        // Inserted at index 0 so the album URLs appended later by displayPublicContents come after
        // it. onViewCreated clears the list first when the view is recreated.
        urlPictures.add(0, pictureUrl);
        if (pager != null) {
            PicturePagerAdapter adapter = new PicturePagerAdapter(urlPictures, getActivity());
            pager.setAdapter(adapter);
            pager.setCurrentItem(0);
        }

        // Show/hide some elements
        boolean offlineAllowed = manager.getConfiguration() != null && manager.getConfiguration().isOfflineAllowed();
        // A null connected flag counts as not connected.
        boolean isConnected = Boolean.TRUE.equals(selectedUser.getConnected());
        // A compareTo result of 0 means the selected user is the logged-in user.
        boolean isCurrentUser = manager.getUser() != null && manager.getUser().compareTo(selectedUser) == 0;
        boolean isBlocked = manager.isBlocked(selectedUser.getPersistentId());

        if (!offlineAllowed && !isConnected) {
            // receive msg from offline user (not active)
            updateDisplayMode("PROFILE", false);
        }

        // Self or blocked leads to the forced profile view with the chat button hidden. Otherwise
        // chat stays possible only when a configuration exists and either offline chat is allowed
        // or the user is connected. Example: no configuration and a connected user gives a forced
        // profile view.
        if (!isCurrentUser && !isBlocked) {
            if (manager.getConfiguration() != null && (offlineAllowed || isConnected)) {
                // receive msg from disconnected user
            } else {
                // receive msg from offline user (not active)
                updateDisplayMode("PROFILE", true);
                if (imageButtonChat != null) {
                    imageButtonChat.setVisibility(View.GONE);
                }
            }
        } else {
            // changeViewsAfterBlocking() always sets the display mode to PROFILE
            changeViewsAfterBlocking();
        }

        // Update view contents and background
        if (isAdded() && linearShortProfile != null) {
            if (selectedUser.getContent() != null) {
                UserUtils.updateProfilePictureImageView(selectedUser, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, imageShortProfileBg);
            } else {
                UserUtils.updateProfileWithAvatarImageView(selectedUser, imageShortProfileBg);
            }

            // Remove the background from ChatFrag.
            // In particular we don't want to have space between the textboxes and the picture
            linearShortProfile.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.background));
            // The margins are cleared on the existing layout params and then set back, so the
            // header sits flush against the picture.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearShortProfile.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            linearShortProfile.setLayoutParams(params);

        }

        // Fill other fields

        UserUtils.updateStatusImageView(selectedUser, imageViewStatus);
        UserUtils.updatePseudoTextView(selectedUser, textLogin);
        UserUtils.updateLocationAndAgeTextView(manager, selectedUser, textAgeCountry);
        // The buddy icon is shown only when the user is in the buddy list. The gender icon below
        // is updated only when the app is not limited to men.
        imageViewBuddy.setVisibility(manager.isBuddy(selectedUser.getPersistentId()) ? View.VISIBLE : View.GONE);
        if (!manager.isAppOnlyForMan()) {
            UserUtils.updateDatingGenderImageView(selectedUser, imageViewSearch);
        }
    }

    @Nullable
    private MenuActivity getMenuActivitySafe() {
        // Returns null when the fragment is detached or hosted by a different activity, and
        // callers treat null as "skip the action".
        FragmentActivity activity = getActivity();
        if (activity instanceof MenuActivity) {
            return (MenuActivity) activity;
        }
        return null;
    }


    /**
     * get user's profile information data
     */
    private void getSelectedUserData() {

        Activity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }
        // A load started for an earlier view leaves the recreated one to its own load.
        final View loadView = getView();
        activity.runOnUiThread(() -> {
            ViewUtils.activeProgressBar(progressBar, true);
        });
        executor.execute(() -> {
            // Get other profile informations
            User userBackground = null;
            try {
                // A failure is logged and handled like a missing result: the user is then marked
                // offline on the UI thread.
                userBackground = manager.getProfileInformationsWithDistance(selectedUser);
            } catch (Exception e) {
                Log.e("manager.getProfileInformationsWithDistance", "Error on call getUserData()", e);
            }
            final User userLoaded = userBackground;
            boolean isUserDataRetrieved = userBackground != null;
            // Retrieve public contents
            List<String> publicContents = preparePublicContents(selectedUser);
            // Prepares the messages to be displayed
            List<Message> listMessages = prepareMessages(selectedDialog);
            Activity currentActivity = getActivity();
            // The check runs on the worker thread. The UI block checks again, because the fragment
            // can change state in between.
            if (currentActivity != null && isAdded()) {
                currentActivity.runOnUiThread(() -> {
                    // selectedUser is updated before the view check, so the field stays current
                    // even when the view that started this load is gone.
                    if (!isUserDataRetrieved) {
                        // force status offline
                        // mainly when this method doesn't throw error, but this user is not connected
                        selectedUser.setConnected(false);
                    } else {
                        selectedUser = userLoaded;
                    }
                    // A recreated view has its own load running, so results meant for an older
                    // view are not applied to it.
                    if (!isAdded() || getView() == null || getView() != loadView) {
                        return;
                    }
                    // Display public contents
                    displayPublicContents(publicContents);
                    // display prepared messages
                    displayMessages(listMessages);
                    // Display correct mode at running time
                    displayMode(displayMode);
                    ViewUtils.activeProgressBar(progressBar, false);
                });
            }
        });
    }


    /**
     * Without either subscription, the advantages screen is shown instead of the recorder, with
     * the voice subscription id preselected.
     */
    private void goToRecordMessage() {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;

        // The keyboard is closed only when the input is attached to a window.
        if (editMessage != null && editMessage.getWindowToken() != null) {
            KeyboardUtils.close(editMessage);
        }

        boolean isPaidSubscribed = manager.isSubscribed(getString(R.string.PP_SUBSCRIPTION_ID));
        boolean isBasicSubscribed = manager.isSubscribed(getString(R.string.VOICE_SUBSCRIPTION_ID));

        FragmentManager fm = activity.getSupportFragmentManager();

        if (!isPaidSubscribed && !isBasicSubscribed) {

            Fragment existing = fm.findFragmentByTag(ADVANTAGES_FRAGMENT_TAG);
            // An advantages screen that is already visible is not replaced by another one. Either
            // way the method stops here without recording.
            boolean alreadyShown = existing != null && existing.isVisible();

            if (!alreadyShown) {
                String defaultSubId = getString(R.string.VOICE_SUBSCRIPTION_ID);
                AdvantagesFragment dialog = AdvantagesFragment.newInstance(defaultSubId);

                FragmentTransaction ft =
                        fm.beginTransaction()
                                .setCustomAnimations(
                                        R.anim.pull_in_right, R.anim.push_out_left,
                                        R.anim.pull_in_left, R.anim.push_out_right)
                                .replace(R.id.content_frame, dialog)
                                .addToBackStack(null);

                // commit throws IllegalStateException after the activity state has been saved, and
                // that case falls back to allowing state loss.
                try {
                    ft.commit();
                } catch (IllegalStateException e) {
                    ft.commitAllowingStateLoss();
                }
            }
            return;
        }

        // The tag lookup stops repeated taps from stacking a second record dialog, and nothing
        // opens when there is no selected user.
        if (fm.findFragmentByTag(RECORD_MESSAGE_DIALOG_TAG) == null && selectedUser != null) {

            RecordMessageDialogFragment dialog =
                    RecordMessageDialogFragment.newInstance(selectedUser);

            FragmentTransaction ft =
                    fm.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.pull_in_right, R.anim.push_out_left,
                                    R.anim.pull_in_left, R.anim.push_out_right)
                            .add(R.id.content_frame, dialog, RECORD_MESSAGE_DIALOG_TAG)
                            .addToBackStack(null);

            try {
                ft.commit();
                // The action counter is incremented only when the normal commit succeeds.
                if (activity instanceof MenuActivity) {
                    ((MenuActivity) activity).incrCounterAction();
                }
            } catch (IllegalStateException e) {
                ft.commitAllowingStateLoss();
            }
        }
    }

    private void handleContentUploaded(Context context, boolean isSoundUploaded) {
        if (!isAdded() || getView() == null) {
            return;
        }
        // Only the first uploaded content is used. Clearing the manager's list stops a later
        // broadcast from sending the same upload again.
        List<Content> contentsUploaded = manager.getContentsUploaded();
        if (contentsUploaded == null || contentsUploaded.isEmpty()) {
            return;
        }
        Content content = contentsUploaded.get(0);
        manager.setContentsUploaded(null);
        contentToSend = content;
        if (isSoundUploaded) {
            // Date/Heure
            SimpleDateFormat simpleDateFomat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String time = simpleDateFomat.format(Calendar.getInstance().getTime());
            String voiceMessage;
            try {
                // Get the prefix text
                String prefix = context.getString(R.string.voiceMessage);
                // Concatenates the time
                voiceMessage = prefix + " " + time;
            } catch (Resources.NotFoundException ex) {
                // Fallback when the string resource can't be found
                voiceMessage = "Voice Message " + time;
            }
            // For album content the input is left as it is, so any text already typed is sent
            // together with the picture.
            if (editMessage != null) {
                editMessage.setText(voiceMessage);
            }

            // Google Analytics Track Voice Message Sent Event
            try {
                AnalyticsUtils.trackVoiceMessageSentEvent(firebaseAnalytics);
            } catch (Exception ex) {
            }
        }

        // A null view means the keyboard is not hidden; sendMessage picks up contentToSend and the
        // current input text.
        sendMessage(null);
    }
    public void handleMessageOnUi(android.os.Message msg) {
        // Only the censored-profile error code triggers a reaction, and it is ignored once the
        // view is gone.
        if (msg == null || msg.what != Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED) {
            return;
        }
        if (isAdded() && getView() != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MenuActivity) {
                ((MenuActivity) activity).GOPSDialog();
            }
        }
    }


    private void initComponents(ViewGroup rootView) {

        linearDots = rootView.findViewById(R.id.Chat_linear_dots);
        pager = rootView.findViewById(R.id.Chat_pager);

        buttonSend = rootView.findViewById(R.id.Chat_button_send);
        imageButtonChat = rootView.findViewById(R.id.Chat_imagebutton_chat);
        linearShortProfile = rootView.findViewById(R.id.Chat_linear_short_profile);
        textSeeprofile = rootView.findViewById(R.id.Chat_text_seeprofile);
        editMessage = rootView.findViewById(R.id.Chat_edit_message);
        imageAlbum = rootView.findViewById(R.id.Chat_image_album);
        buttonRecord = rootView.findViewById(R.id.Chat_button_record);
        relativeMessage = rootView.findViewById(R.id.Chat_relative_message);
        linearSend = rootView.findViewById(R.id.Chat_linear_send);
        scrollChat = rootView.findViewById(R.id.Chat_scroll_chat);
        scrollProfile = rootView.findViewById(R.id.Chat_scroll_profile);

        progressBar = rootView.findViewById(R.id.Chat_progressBar);
        listChat = rootView.findViewById(R.id.Chat_list_chat);

        imageShortProfileBg = rootView.findViewById(R.id.Chat_image_short_profile_bg);
        imageViewBuddy = rootView.findViewById(R.id.imageViewBuddy);
        imageViewSearch = rootView.findViewById(R.id.imageViewSearch);
        imageViewStatus = rootView.findViewById(R.id.imageViewStatus);
        textLogin = rootView.findViewById(R.id.textViewLogin);
        textAgeCountry = rootView.findViewById(R.id.textViewAgeCountry);

        // no dividing lines
        if (listChat != null) {
            listChat.setDividerHeight(0);
            listChat.setDivider(null);
            // Always-scroll transcript mode keeps the list pinned to the newest item when items
            // are added.
            listChat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            listChat.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fields are read into locals once per callback, so a reload that replaces
                    // them does not change them in the middle of the loop.
                    Dialog d = selectedDialog;
                    ChatMessagesAdapter adapter = chatMessagesAdapter;

                    if (d == null || d.getMessages() == null || adapter == null) {
                        return;
                    }

                    for (int i = 0; i < visibleItemCount; i++) {
                        int position = firstVisibleItem + i;
                        // Positions outside the adapter range are skipped, as are messages without
                        // an id or already marked read.
                        if (position < 0 || position >= adapter.getCount()) {
                            continue;
                        }
                        Message m = (Message) adapter.getItem(position);
                        if (m == null || m.getId() == null || m.getIsRead()) {
                            continue;
                        }

                        final String otherUserId = d.getOtherUser() != null ? d.getOtherUser().getPersistentId() : null;
                        // Only messages sent by the other user are marked read, and only when this
                        // page is the visible one. Example: currentDialogPosition 2 and
                        // visibleDialogPosition 3 mark nothing.
                        if (otherUserId != null && otherUserId.equals(m.getSenderPersistentIdentification()) && currentDialogPosition == visibleDialogPosition) {
                            markMessageAsReadAndUpdateUI(m.getId());
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });
        }
        // Initial state: record button shown and send button hidden. The focus listener below
        // swaps them.
        ViewUtils.activeProgressBar(progressBar, false);
        buttonRecord.setVisibility(View.VISIBLE);
        buttonSend.setVisibility(View.GONE);
        ViewUtils.updateTypeFace(Arrays.asList(editMessage, textSeeprofile));
        /* disabling the copy/paste */
        editMessage.setTextIsSelectable(false);
        editMessage.setLongClickable(false);
        if (editMessage != null) {
            editMessage.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });

            editMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus shows send and hides record, and losing focus reverses it.
                    // Focus also switches to the chat views (mode 1) without storing the mode in
                    // the parent.
                    buttonRecord.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                    buttonSend.setVisibility(hasFocus ? View.VISIBLE : View.GONE);

                    if (hasFocus) {
                        displayProfileDescriptionMode(1, false);
                    }
                }
            });
        }
    }

    private void loadUserDataDetail(User user) {
        if (!isAdded() || user == null) {
            return;
        }
        // Passes the user to the child ProfileFragment, if there is one. displayMode calls
        // addFragmentProfile first, so one is normally present.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.detail_frame);
        if (fragment instanceof ProfileFragment) {
            ((ProfileFragment) fragment).loadUserData(user);
        }
    }

    private void markMessageAsReadAndUpdateUI(Long id) {
        if (id == null) {
            return;
        }
        Dialog d = selectedDialog;
        if (d == null || d.getMessages() == null || getActivity() == null || !isAdded()) {
            return;
        }

        // The manager is told first. The local flag and the adapter refresh then follow on the UI
        // thread.
        manager.markMessageAsRead(id);
        getActivity().runOnUiThread(() -> {
            for (Message m : selectedDialog.getMessages()) {
                // Only the first unread message with this id is flipped, and the loop stops there.
                // The activity's new-message state is refreshed even when nothing was flipped.
                if (!id.equals(m.getId()) || m.getIsRead()) {
                    continue;
                }
                m.setIsRead(true);
                if (chatMessagesAdapter != null) {
                    safeNotifyDataSetChanged();
                }
                break;
            }

            if (getActivity() instanceof MenuActivity) {
                ((MenuActivity) getActivity()).forceUpdateNewMsgThread();
            }
        });
    }

    /**
     * The arguments are stored in the bundle under the keys that onCreate reads back.
     */
    public static ChatFrag newInstance(Dialog dialog, int currentDialogPosition, int visibleDialogPosition, String displayMode, int displayProfileDescriptionMode) {
        ChatFrag fragment = new ChatFrag();
        Bundle args = new Bundle();
        args.putParcelable("DIALOG", dialog);
        args.putInt("DIALOG_POSITION", currentDialogPosition);
        args.putInt("DIALOG_POSITION_VISIBLE", visibleDialogPosition);
        args.putString("MODE_DISPLAY", displayMode);
        args.putInt("MODE_PROFILE_DESCRIPTION_DISPLAY", displayProfileDescriptionMode);
        fragment.setArguments(args);
        return fragment;
    }

    private void onClickListener() {

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Captured once when the listeners are set. When the host is not a MenuActivity, the send
        // and record buttons do nothing.
        final MenuActivity menuActivity = getMenuActivitySafe();

        buttonSend.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuActivity == null) return;

                // Non-activated accounts get an alert instead of sending.
                if (UserUtils.isNonActivated(menuActivity.profileState)) {
                    menuActivity.nonActivatedAccountAlert();
                    return;
                }
                // When offline, nothing is sent and the counter is not incremented, but focus is
                // still cleared.
                if (ConnectivityUtils.isConnectedAndAvailable(getActivity())) {
                    sendMessage(v);
                    menuActivity.incrCounterAction();
                }
                clearMessageFocus();
            }
        }
        );

        imageAlbum.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The guest check comes before the activation check. An exception from showing the
                // album picker is ignored, and focus is still cleared.
                if (!manager.isVIPUser()) {
                    Dialogs.guestFeatureInformationDialog(activity, CreateAccountActivity.class);
                    return;
                }

                MenuActivity menuActivity = getMenuActivitySafe();
                if (menuActivity != null && UserUtils.isNonActivated(menuActivity.profileState)) {
                    menuActivity.nonActivatedAccountAlert();
                    return;
                }

                try {
                    AlbumContentSelectDialogFragment.newInstance()
                            .show(activity.getSupportFragmentManager(), "fragment_albumContentSelect");
                } catch (Exception ex) {
                }
                clearMessageFocus();
            }
        }
        );

        imageButtonChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat button selects mode 1 and CHAT, and both are stored in the parent
                // pager.
                displayProfileDescriptionMode(1);
                changeView("CHAT");
                editMessage.clearFocus();
            }
        });

        textSeeprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile link selects mode 0 and PROFILE, and the keyboard is closed.
                displayProfileDescriptionMode(0);
                changeView("PROFILE");
                clearMessageFocus();
                KeyboardUtils.close(editMessage);
            }
        });

        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuActivity == null) return;

                if (UserUtils.isNonActivated(menuActivity.profileState)) {
                    menuActivity.nonActivatedAccountAlert();
                    return;
                }
                goToRecordMessage();

                clearMessageFocus();
            }
        });
    }

    /**
     * If there is a { Dialog } of message to display, we prepare data
     *
     * @param dialog
     * @return The list of messages to be displayed
     */
    private List<Message> prepareMessages(Dialog dialog) {
        if (dialog != null && dialog.getMessages() != null) {
            // A copy, so later changes to the dialog's list do not alter the snapshot. A missing
            // dialog or message list gives an empty list.
            return new ArrayList<>(dialog.getMessages());
        }
        return new ArrayList<>();
    }

    /**
     * Retrieve the public contents
     * @param user vo of the profile
     * @return The list of the public content of the user
     */
    private List<String> preparePublicContents(User user) {
        ArrayList<String> publicContentsUrl = new ArrayList<>();
        // A null user, null entries and entries without an external URL add nothing, so the result
        // may be empty but is never null.
        if (user != null) {
            ArrayList<Content> contentsAlbum = user.getContentsAlbums(2, 0);
            if (contentsAlbum != null && !contentsAlbum.isEmpty()) {
                for (Content content : contentsAlbum) {
                    if (content != null && content.getExternalUrl() != null) {
                        publicContentsUrl.add(content.getExternalUrl());
                    }
                }
            }
        }
        return publicContentsUrl;
    }

    private void registerReceiver() {
        if (isReceiverRegistered || (!isAdded() && getActivity() == null)) {
            return;
        }

        // The receiver object is reused. unregisterReceiver sets it to null, so the next
        // registration creates a fresh one.
        if (receiverMessage == null) {
            receiverMessage = new ReceiverMessage();
        }

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.m123.chat.android.library.UpdateChatMessageAdapterEvent");
        intentFilter.addAction("com.m123.chat.android.library.AlbumContentSelectedEvent");
        intentFilter.addAction("com.m123.chat.android.library.SoundUploadedEvent");
        try {
            // The receiver is registered on the application context with RECEIVER_NOT_EXPORTED, so
            // other apps cannot deliver to it. A failure leaves the flag false, and the next
            // onResume tries again.
            getActivity().getApplicationContext().registerReceiver(receiverMessage, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            isReceiverRegistered = true;
        } catch (Exception e) {
            isReceiverRegistered = false;
        }

    }

    private void safeNotifyDataSetChanged() {
        // The list and adapter are captured at call time and the refresh is posted to the list's
        // queue. It is skipped if the fragment has lost its view by the time it runs.
        final View listView = this.listChat;
        final ChatMessagesAdapter localAdapter = this.chatMessagesAdapter;

        if (listView == null || localAdapter == null) {
            return;
        }

        listView.post(() -> {
            if (isAdded() && getView() != null) {
                localAdapter.notifyDataSetChanged();
            }
        });
    }

    private void safeNotifyDataSetChangedAndScrollToBottom() {
        final ListView listView = this.listChat;
        final ChatMessagesAdapter localAdapter = this.chatMessagesAdapter;
        final Dialog localDialog = this.selectedDialog;

        if (listView == null || localAdapter == null || localDialog == null) {
            return;
        }

        // Before refreshing, the messages are sorted by date. Example: 5 messages scroll to
        // position 4. The captured dialog is the one that was current when this was called.
        listView.post(() -> {
            if (isAdded() && getView() != null) {
                localDialog.orderbyMessageDate();
                localAdapter.notifyDataSetChanged();
                List<Message> messages = localDialog.getMessages();
                if (messages != null && !messages.isEmpty()) {
                    listView.smoothScrollToPosition(messages.size() - 1);
                }
            }
        });
    }



    /**
     * Send the typed text and/or the pending uploaded content
     *
     * @param view - view used to hide the soft keyboard, may be null
     */

    private void sendMessage(View view) {

        if (editMessage == null || handler == null) {
            return;
        }
        // The pending content is taken and cleared before the emptiness check, so it cannot be
        // sent twice. Example: input "  hi " is sent as "hi".
        Content content = contentToSend;
        contentToSend = null;
        String textMessage = editMessage.getText().toString().trim();
        // Input of only spaces with no content sends nothing and leaves the buttons as they are.
        if (!TextUtils.isEmpty(textMessage) || content != null) {
            // The send outcome is handled by SendMessageHandler, which receives the manager, this
            // fragment, the adapter and the SafeHandler.
            SendMessageHandler sendMessageHandler = new SendMessageHandler(manager, this, chatMessagesAdapter, handler);
            manager.sendMessage(sendMessageHandler, textMessage, content);
            editMessage.setText("");

            Context activity = getActivity();
            if (activity != null && view != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }
            }
            // After a send the record button comes back, because the input has just been emptied.
            buttonRecord.setVisibility(View.VISIBLE);
            buttonSend.setVisibility(View.GONE);
        }
    }

    private void unregisterReceiver() {
        if (!isReceiverRegistered || receiverMessage == null) {
            return;
        }
        Context context = null;
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }
        // Without an activity nothing is reset, so the receiver still counts as registered.
        // IllegalArgumentException from unregistering is only printed, and the finally block then
        // resets the state.
        if (context != null) {
            try {
                context.unregisterReceiver(receiverMessage);
            } catch (
                    IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                receiverMessage = null;
                isReceiverRegistered = false;
            }
        }
    }

    /**
     * Update the { Conversation/Profile } mode and store it in the parent pager
     *
     * @param extraMode new mode
     */
    private void updateDisplayMode(String extraMode, boolean force) {

        // A switch needs a different mode, and either force or a progress bar that exists and is
        // not visible. Example: current CHAT, PROFILE requested without force while loading: no
        // change.
        if (!displayMode.equalsIgnoreCase(extraMode) && (force || (progressBar != null && progressBar.getVisibility() != View.VISIBLE))) {
            displayMode(extraMode);
        }
    }

    public void displayMode(String displayMode) {
        if (!isAdded()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        User currentUser = selectedUser;
        // A new ProfileFragment is created on every call, before the stored mode changes.
        addFragmentProfile(currentUser);
        this.displayMode = displayMode;

        // Display banner ad according to the mode of display
        if (activity instanceof MenuActivity) {
            MenuActivity menuActivity = (MenuActivity) activity;
            menuActivity.manageBannerAdVisibility(displayMode);
        }

        // PROFILE loads the user into the child fragment. CHAT shows the record button for a VIP
        // user; otherwise the button is made INVISIBLE, which keeps its layout space.
        if (displayMode.equalsIgnoreCase("PROFILE")) {
            loadUserDataDetail(currentUser);
        }

        if (displayMode.equalsIgnoreCase("CHAT") && currentUser != null) {

            boolean isVip = currentUser.isVip();

            if (isVip) {
                buttonRecord.setVisibility(View.VISIBLE);
            } else {
                buttonRecord.setVisibility(View.INVISIBLE);
            }
        }

        boolean isProfile = displayMode.equalsIgnoreCase("PROFILE");

        // The profile scroll view and the chat views are always toggled in opposite directions.
        // displayProfileDescriptionMode toggles the same views, so whichever of the two runs last
        // decides what is shown.
        List<View> profileViews = Collections.singletonList(scrollProfile);

        List<View> gone = Arrays.asList(linearShortProfile, listChat, relativeMessage, linearSend, scrollChat);

        for (View v : profileViews) {
            if (v != null) {
                v.setVisibility(isProfile ? View.VISIBLE : View.GONE);
            }
        }

        for (View v : gone) {
            if (v != null) {
                v.setVisibility(isProfile ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void displayProfileDescriptionMode(int displayProfileMode, boolean updateParent) {

        // The mode is pushed to the parent only when it changed and updateParent is set. The views
        // are toggled on every call.
        if (this.displayProfileMode != displayProfileMode) {
            this.displayProfileMode = displayProfileMode;

            if (updateParent) {
                Fragment parent = getParentFragment();
                if (parent instanceof ChatPagerFrag) {
                    ((ChatPagerFrag) parent).setDisplayProfileMode(this.displayProfileMode);
                }
            }
        }

        // Mode 0 shows the profile, any other mode shows the chat
        boolean isProfileDisplayed = (this.displayProfileMode == 0);

        List<View> profileViews = Collections.singletonList(scrollProfile);

        List<View> gone = Arrays.asList(linearShortProfile, listChat, relativeMessage, linearSend, scrollChat);

        for (View v : profileViews) {
            if (v != null) {
                v.setVisibility(isProfileDisplayed ? View.VISIBLE : View.GONE);
            }
        }

        for (View v : gone) {
            if (v != null) {
                v.setVisibility(isProfileDisplayed ? View.GONE : View.VISIBLE);
            }
        }
    }

    public SafeHandler getHandler() {
        return handler;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app-wide manager, picture loader and analytics instances are obtained once per
        // fragment instance.
        manager = ChatApplication.getInstance().getManager();
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        // Put in the Bundle the selected dialog
        Bundle args = getArguments();
        if (args != null) {
            selectedDialog = args.getParcelable("DIALOG");
            currentDialogPosition = args.getInt("DIALOG_POSITION");
            visibleDialogPosition = args.getInt("DIALOG_POSITION_VISIBLE");
            if (selectedDialog != null) {
                // selectedUser starts as the dialog's other user. Without arguments the dialog is
                // null and the defaults are kept.
                selectedUser = selectedDialog.getOtherUser();
            }
            displayMode = args.getString("MODE_DISPLAY");
            displayProfileMode = args.getInt("MODE_PROFILE_DESCRIPTION_DISPLAY");
        } else {
            selectedDialog = null;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_chat, container, false);
        initComponents(rootView);
        // The handler is created after the views are bound and before the click listeners, giving
        // each new view its own handler.
        handler = new SafeHandler(this);
        onClickListener();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running job. UI blocks that job posts afterwards are guarded by
        // isAdded and view checks.
        unregisterReceiver();

        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override

    public void onDestroyView() {
        // Pending handler messages are removed and the listeners detached, and every view field is
        // set to null, so no views are held between onDestroyView and a new onCreateView.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (buttonSend != null) {
            buttonSend.setOnClickListener(null);
        }
        if (imageAlbum != null) {
            imageAlbum.setOnClickListener(null);
        }
        if (imageButtonChat != null) {
            imageButtonChat.setOnClickListener(null);
        }
        if (textSeeprofile != null) {
            textSeeprofile.setOnClickListener(null);
        }
        if (buttonRecord != null) {
            buttonRecord.setOnClickListener(null);
        }
        // The adapter's media player is released. The adapter is set to null so that
        // displayMessages builds a new one for the next view.
        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.releaseMediaPlayer();
            chatMessagesAdapter = null;
        }
        if (editMessage != null) {
            editMessage.clearFocus();
            editMessage.setOnClickListener(null);
            editMessage.setOnFocusChangeListener(null);
            editMessage.setCustomSelectionActionModeCallback(null);
        }

        buttonSend = null;
        imageAlbum = null;
        imageButtonChat = null;
        textSeeprofile = null;
        buttonRecord = null;
        editMessage = null;
        pager = null;
        relativeMessage = null;
        linearSend = null;
        linearDots = null;
        linearShortProfile = null;
        imageShortProfileBg = null;
        imageViewBuddy = null;
        imageViewSearch = null;
        imageViewStatus = null;
        textLogin = null;
        textAgeCountry = null;
        scrollChat = null;
        scrollProfile = null;
        progressBar = null;
        listChat = null;
        dotsView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The receiver is active only between onResume and onPause.
        unregisterReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    public void onStop() {
        // The user's profile picture and album contents are passed to PictureUtils.removeContents
        // with a 200 dp square size converted to pixels. An empty album is skipped.
        if (selectedUser != null) {
            int px = PixelUtils.dpToPx(200);
            Content content = selectedUser.getContent();
            if (content != null) {
                PictureUtils.removeContents(pictureLoader, Collections.singletonList(content), px, px);
            }
            List<Content> albumContents = selectedUser.getContentsAlbums();
            if (albumContents != null) {
                if (!albumContents.isEmpty()) {
                    PictureUtils.removeContents(pictureLoader, albumContents, px, px);
                }
            }
        }
        super.onStop();
    }

    /**
     * Survives view recreation, so a recreated view starts from a cleared picture list.
     */
    private boolean hasLoadedInitialData = false;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (hasLoadedInitialData) {
            externalUrlPictures.clear();
        }
        // The header runs before the load. It inserts the profile picture at index 0, and the load
        // later appends the album URLs after it.
        displayShortOrLongDescription();
        getSelectedUserData();
        // Applies the stored profile mode after the header has possibly forced a display mode.
        displayProfileDescriptionMode(displayProfileMode);
        hasLoadedInitialData = true;
    }

    public void refreshUserAndMessage(int visibleDialogPosition) {
        // Updating the visible position turns read-marking on the scroll listener on or off for
        // this page.
        this.visibleDialogPosition = visibleDialogPosition;
        reloadMessage();
    }

    public void reloadMessage() {
        // The field is replaced before the refresh, so the posted refresh captures and sorts the
        // new dialog.
        selectedDialog = manager.getCurrentDialog();
        safeNotifyDataSetChangedAndScrollToBottom();
    }

    /**
     * Force change menu profile if the other user is disconnected
     */
    public void updateDisconnectedStatus() {
        // update selectedDialog
        selectedDialog = manager.getCurrentDialog();
        safeNotifyDataSetChanged();
        // When there is no current dialog the user becomes null and no toast is shown. Otherwise
        // "{pseudo}" in the text is replaced by the displayed nickname.
        selectedUser = selectedDialog != null ? selectedDialog.getOtherUser() : null;

        // Control if user is connected
        Activity activity = getActivity();
        if (selectedUser != null && activity != null && isAdded()) {
            String userPseudo = UserUtils.getPseudoToDisplay(selectedUser.getNickname()).toString();
            String disconnectedTxt = getString(R.string.userDisconnected).replace("{pseudo}", userPseudo);
            ViewUtils.showNegativeToast(getActivity(), disconnectedTxt);
        }
    }

    public class ReceiverMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are ignored while the fragment has no view.
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && isAdded() && getView() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.m123.chat.android.library.SoundUploadedEvent":
                    case "com.m123.chat.android.library.AlbumContentSelectedEvent":
                        // Both content events go through handleContentUploaded, and only the sound
                        // event adds the voice message text.
                        boolean isSoundUploaded = "com.m123.chat.android.library.SoundUploadedEvent".equals(action);
                        handleContentUploaded(context, isSoundUploaded);
                        break;
                    case "com.m123.chat.android.library.UpdateChatMessageAdapterEvent":
                        // reload messages if needed
                        safeNotifyDataSetChangedAndScrollToBottom();
                        break;
                }
            }
        }
    }
}
