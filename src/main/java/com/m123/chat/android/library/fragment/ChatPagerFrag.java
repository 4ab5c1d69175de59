/*
 * Shows a swipeable pager of chat or profile pages, one per dialog in the list passed through the
 * arguments, and keeps the visible dialog, the activity title and the profile menu items in step
 * with the page on screen. Blocking a user runs on a background thread and reports back through a
 * main-looper handler that holds this fragment weakly; captcha results for abuse reports arrive
 * through the same handler. A broadcast receiver, active between onResume and onPause, updates the
 * visible page on disconnect, dialog-update and report-abuse events. The adapter, receiver,
 * handler and menu code all read the shared dialogs list and visiblePositionInDialogs to find the
 * visible page.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.ReportAbuseReasonDialFrag;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.CaptchaUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.animation.ZoomOutPageTransformer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatPagerFrag extends Fragment {

    /**
     * Handler codes for the block result; as case labels in the same switch as
     * Constants.NOTIFICATION_DIALOG_DELETED, they must stay distinct from it.
     */
    private static final int HANDLER_MSG_CHANGE_BLOCKED_STATE = 1;
    private static final int HANDLER_MSG_BLOCK_FAILED = 2;
    /**
     * Application-wide business object taken from ChatApplication in onCreate; every block, buddy
     * and current-dialog call goes through it.
     */
    private Manager manager;

    private ReceiverMessage receiverMessage;
    /**
     * Guards registerReceiver and unregisterReceiver, so one receiver is registered at most once
     * per resume and is only unregistered while registered.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Its album cache is cleared when the back key is pressed.
     */
    private PictureLoader pictureLoader;

    /**
     * Private copy of the argument list; page positions index into it, and it is cleared and
     * dropped in onDestroy.
     */
    private ArrayList<Dialog> dialogs;
    /**
     * Page chosen by the caller, read from the arguments and used only for the first page shown.
     */
    private int selectedPositionInDialogs;
    /**
     * Index of the page on screen, set only by setVisibleVars; the receiver, handler, menu and
     * block code use it to find the visible dialog and its fragment.
     */
    private int visiblePositionInDialogs;

    /**
     * Other user of the visible dialog; it stays null until setVisibleVars runs for a valid
     * position.
     */
    private User visibleUser;
    private DialogPagerAdapter pagerAdapter;

    /**
     * Spinner shown while a block request is pending; it is nulled in onDestroyView.
     */
    private ProgressBar CP_progressBar;
    /**
     * True from the start of blockUser until its result message is handled; while true, the back
     * key is consumed.
     */
    private boolean buddyBlockedActionInProgress;

    // modes d'affichage
    private int displayProfileMode = 0;
    /**
     * Requested mode, where "CHAT" selects chat pages; getDisplayMode turns it into the mode each
     * page actually uses.
     */
    private String displayMode;

    /**
     * Created in onCreateView; until then, sendMessage drops messages.
     */
    private SafeHandler handler;

    /**
     * Number of page selections since the view was built, reported to analytics in onDestroyView.
     */
    private int swipeCount = 0;

    /**
     * Handler to update Ui
     */
    public static final class SafeHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a destroyed fragment alive.
         */
        private final WeakReference<ChatPagerFrag> weakRef;

        private SafeHandler(ChatPagerFrag chatFrag) {
            // Bound to the main looper, so handleMessage runs on the UI thread even when
            // blockUser's worker thread posts to it.
            super(Looper.getMainLooper());
            this.weakRef = new WeakReference<>(chatFrag);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                ChatPagerFrag chatFrag = this.weakRef.get();
                // Messages are dropped once the fragment is detached or being removed, because the
                // UI work needs its activity.
                if (chatFrag != null && chatFrag.isAdded() && !chatFrag.isRemoving()) {
                    chatFrag.handleMessageOnUi(msg);
                }
            }
        }
    }

    /*
    	Actions
		- 1
		  change etat blocage d'un guest (message echange avec l'autre user)
		  sur un buddy, on le supprime de la liste
	*/
    public void handleMessageOnUi(Message msg) {
        // The switch handles the code in what; the captcha check below reads arg1 on its own, so
        // one message can go through both.
        if (msg != null) {
            switch (msg.what) {
                case HANDLER_MSG_CHANGE_BLOCKED_STATE:
                    // Clears the spinner and flag first; the menu refresh then hides the add and
                    // remove items, since the user now counts as blocked.
                    ViewUtils.activeProgressBar(CP_progressBar, false);
                    buddyBlockedActionInProgress = false;
                    reloadMenuOptions();
                    int resStringId = R.string.blockActionMan;
                    // A success message must carry the blocked User in obj, as blockUser sets it.
                    User blockedUser = (User) msg.obj;
                    if (blockedUser.getSex() == Constants.USER_SEX_WOMAN) {
                        resStringId = R.string.blockActionWoman;
                    }
                    String msgBlock = ChatApplication.getInstance().getString(resStringId);
                    ViewUtils.showPositiveToast(getActivity(), msgBlock);

                    // Tells buddy lists to drop the user; setPackage keeps the broadcast inside
                    // this app.
                    Intent intent = new Intent("com.m123.chat.android.library.UpdateBuddyEvent");
                    intent.putExtra("BUDDY_ACTION", Constants.BUDDY_ACTION_REMOVE);
                    intent.putExtra("USER_PERSISTENT_ID", blockedUser.getPersistentId());
                    if (getActivity() != null) {
                        intent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(intent);
                    }
                    break;
                case HANDLER_MSG_BLOCK_FAILED:
                    ViewUtils.activeProgressBar(CP_progressBar, false);
                    ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.httpFailure));
                    buddyBlockedActionInProgress = false;
                    reloadMenuOptions();
                    break;
                case Constants.NOTIFICATION_DIALOG_DELETED:
                    // Broadcasts the visible dialog, so listeners can drop it after it was
                    // deleted.
                    if (dialogs.get(visiblePositionInDialogs) != null) {
                        Intent deletedIntent = new Intent("com.m123.chat.android.library.DialogDeletedEvent");
                        deletedIntent.putExtra("DIALOG", dialogs.get(visiblePositionInDialogs));
                        if (getActivity() != null) {
                            deletedIntent.setPackage(getActivity().getPackageName());
                            getActivity().sendBroadcast(deletedIntent);
                        }
                    }
                    break;
                default:
                    break;
            }

            // The code passed to CaptchaUtils.resolveCaptcha in onOptionsItemSelected comes back
            // in arg1 with a Boolean in obj; only a true result opens the abuse-reason dialog for
            // the visible user.
            if (msg.arg1 == Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_RA && (boolean) msg.obj) {
                if (getActivity() != null) {
                    try {
                        ReportAbuseReasonDialFrag reportAbuseReasonDialFrag = ReportAbuseReasonDialFrag.newInstance(visibleUser);
                        reportAbuseReasonDialFrag.show(getActivity().getSupportFragmentManager(), "frag_reportabuse_reason");
                    } catch (Exception e) {
                        // life cycle issue
                    }
                }
            }
        }
    }

    private void registerReceiver() {
        // One receiver instance serves all four actions, and the flag stops a second registration
        // on repeated calls.
        if (getActivity() != null && !isReceiverRegistered) {
            receiverMessage = new ReceiverMessage();

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, matching the
            // setPackage calls on the sending side.
            int receiver_flags = ContextCompat.RECEIVER_NOT_EXPORTED;
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ReportAbuseEvent"), receiver_flags);
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.BuddyBlockedEvent"), receiver_flags);
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.RecipientDisconnectedEvent"), receiver_flags);
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateCurrentDialogEvent"), receiver_flags);
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // A single unregister removes all four filters, because they share one receiver; the flag
        // is reset only when the call succeeds, and an IllegalArgumentException is logged.
        if (isReceiverRegistered && receiverMessage != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(receiverMessage);
                isReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Actions
     * 		- 3
     * 			changer le menu
     * 				- quand on change de fiche
     * 				- au chargement de la ligne
     */
    private void setVisibleVars(int position) {
        // The position must be a valid index into dialogs; each caller checks it against the size
        // first.
        visiblePositionInDialogs = position;
        // Marks this dialog as current in the manager; onPause clears it and onResume sets it
        // again.
        manager.setCurrentDialog(dialogs.get(position));
        visibleUser = dialogs.get(position).getOtherUser();
        if (getActivity() != null) {
            if (visibleUser != null) {
                // The nickname is upper-cased and escaped before it is wrapped in bold tags, so
                // characters such as < in a name show as text instead of markup.
                getActivity().setTitle(HtmlCompat.fromHtml("<b>" + ViewUtils.escapeHtml(visibleUser.getNickname().toUpperCase()) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
            // The menu items depend on the visible user, so they are recomputed on every page
            // change.
            reloadMenuOptions();
            ((MenuActivity) getActivity()).isRatingDialogReady();
        }
    }

    private void initViewPager(View rootView) {
        CP_progressBar = (ProgressBar) rootView.findViewById(R.id.CP_progressBar);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.CP_pager);
        // The child fragment manager makes the pages owned by this fragment rather than by the
        // activity.
        pagerAdapter = new DialogPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The listener is added only after this call, so the first page does not fire
        // onPageSelected; that is why setVisibleVars is called directly below.
        viewPager.setCurrentItem(selectedPositionInDialogs);

        if (dialogs != null && selectedPositionInDialogs < dialogs.size()) {
            setVisibleVars(selectedPositionInDialogs);
        }

        // The count restarts for each new view, so each onDestroyView reports only its own swipes.
        swipeCount = 0;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                if (dialogs != null && position < dialogs.size()) {
                    setVisibleVars(position);
                }

                // Pages that are not instantiated are absent from the adapter map, and then the
                // page update is skipped.
                ChatFrag chatFrag = (ChatFrag) pagerAdapter.getFragment(position);
                if (chatFrag != null) {
                    // Passes visiblePositionInDialogs, which equals position only when the size
                    // check above let setVisibleVars run.
                    chatFrag.refreshUserAndMessage(visiblePositionInDialogs);

                    // The mode is recomputed for each page, because it depends on the newly
                    // visible user.
                    String pageDisplayMode = getDisplayMode();
                    if (getActivity() != null) {
                        AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                                pageDisplayMode.equalsIgnoreCase("CHAT") ? "Chat" : "Profile", "ChatPagerFragment");
                    }

                    chatFrag.displayMode(pageDisplayMode);
                    chatFrag.displayProfileDescriptionMode(displayProfileMode);
                }
                swipeCount++;
                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).incrCounterAction();
                }
            }
        });
    }

    // <editor-fold desc="Context Life">

    public static ChatPagerFrag newInstance(ArrayList<Dialog> dialogs, int position, String mode) {
        // The arguments bundle survives fragment recreation; onCreate reads the same three keys.
        ChatPagerFrag chatFrag = new ChatPagerFrag();
        Bundle args = new Bundle();
        args.putParcelableArrayList("DIALOGS", dialogs);
        args.putInt("POSITION", position);
        args.putString("MODE_DISPLAY", mode);
        chatFrag.setArguments(args);
        return chatFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());

        if (getArguments() != null) {
            ArrayList<Dialog> argDialogs = getArguments().getParcelableArrayList("DIALOGS");
            // Copying means the clear in onDestroy empties only this fragment's list and never the
            // bundle's.
            dialogs = argDialogs != null ? new ArrayList<>(argDialogs) : null;
            selectedPositionInDialogs = getArguments().getInt("POSITION");
            displayMode = getArguments().getString("MODE_DISPLAY");
            // MODE_DISPLAY is required here, since equalsIgnoreCase is called on it directly; CHAT
            // sets profile mode 1, and any other mode keeps 0.
            if (displayMode.equalsIgnoreCase("CHAT")) {
                setDisplayProfileMode(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_pager, container, false);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).showDialogWidgetPermission();
        }
        initViewPager(rootView);
        // The handler is created after the pager is set up, and sendMessage ignores messages sent
        // before this point.
        handler = new SafeHandler(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Drops pending block results, so they cannot reach the spinner and adapter fields
            // nulled below.
            handler.removeCallbacksAndMessages(null);
        }
        if (getActivity() != null) {
            // Reports how many pages were swiped through during this view's life.
            AnalyticsUtils.trackChatProfileEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), swipeCount);
        }
        CP_progressBar = null;
        pagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters again in case onPause did not; the flag makes a second call a no-op.
        unregisterReceiver();
        if (dialogs != null) {
            dialogs.clear();
            dialogs = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // No dialog counts as current while paused; onResume restores it through setVisibleVars.
        manager.setCurrentDialog(null);
        // The receiver listens only while resumed, and the matching registerReceiver call is at
        // the end of onResume.
        unregisterReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    displayMode.equalsIgnoreCase("CHAT") ? "Chat" : "Profile", getClass().getSimpleName());
            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName());
        }

        // Restores the current dialog, the title and the menu lost in onPause.
        if (dialogs != null && visiblePositionInDialogs < dialogs.size()) {
            setVisibleVars(visiblePositionInDialogs);
        }
        if (getView() != null) {
            // The root view must be focusable and focused to receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // si bouton back systeme alors
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Returning true consumes the back key, so the user cannot leave while a
                        // block is pending; otherwise the default back handling proceeds.
                        pictureLoader.clearAlbumCache();
                        return buddyBlockedActionInProgress;
                    }
                    return false;
                }
            });
        }
        registerReceiver();
    }
    // </editor-fold>

    // <editor-fold desc="Business Logic">

    public void setBuddyBlockedActionInProgress(boolean buddyBlockedActionInProgress) {
        // Lets other code set or clear the pending-block flag that the back key checks.
        this.buddyBlockedActionInProgress = buddyBlockedActionInProgress;
    }


    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public void setDisplayProfileMode(int displayProfileMode) {
        this.displayProfileMode = displayProfileMode;
    }

    private String getDisplayMode() {
        // A null or empty mode counts as CHAT, and any other non-empty mode is returned unchanged.
        String mode = !TextUtils.isEmpty(displayMode) ? displayMode : "CHAT";
        if (mode.equalsIgnoreCase("CHAT")) {
            // A missing configuration is treated as offline chat not being allowed.
            boolean offlineAllowed = manager.getConfiguration() != null ? manager.getConfiguration().isOfflineAllowed() : false;
            User sender = manager.getUser();
            if (sender != null && visibleUser != null) {
                // compareTo returning 0 means the visible user is the signed-in user.
                boolean isChatWithSameUser = (sender.compareTo(visibleUser) == 0);
                // For example, with offline chat not allowed and a visible user whose connected
                // flag is false, the CHAT request becomes PROFILE.
                boolean isDeconnectedUser = (!offlineAllowed && visibleUser.getConnected().equals(false));
                if (isChatWithSameUser || isDeconnectedUser) {
                    FragmentActivity ac = getActivity();
                    if (ac instanceof MenuActivity) {
                        ((MenuActivity) ac).isGPSActivated();
                    }
                    // Chatting with yourself or with an offline user falls back to the profile
                    // view.
                    mode = "PROFILE";
                }
            }
        }
        return mode;
    }
    // </editor-fold>

    // <editor-fold desc="Menu">

    /*
     * options du profil seulement si ce n'est pas soi-meme,
     * ni un utilisateur bloque, ni un utilisateur surveille
     */
    private void initMenuOption() {
        // Profile actions are offered only when the visible user is not yourself, not blocked and
        // not surveilled; visibleUser must be non-null here.
        boolean isMenuEnabled = !visibleUser.equals(manager.getUser())
                && !manager.isBlocked(visibleUser.getPersistentId())
                && !manager.isSurvUser(visibleUser);

        if (getActivity() != null) {

            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
            ((MenuActivity) getActivity()).showHideButtonMessage(true);

            ((MenuActivity) getActivity()).setDrawerState(true);

            if (isMenuEnabled) {
                // A non-VIP user gets only add-guest; a VIP user gets exactly one of add or
                // remove, chosen by buddy status, so a VIP buddy shows remove only.
                if (!manager.isVIPUser(visibleUser)) {
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, true);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);
                } else {
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, !manager.isBuddy(visibleUser));
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, manager.isBuddy(visibleUser));
                }
            } else {
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);
            }
        }
    }

    /*
     * apres changement du type d'utilisateur
     * apres blocage
     */
    public void reloadMenuOptions() {
        // Applies the same item rules as initMenuOption without touching the overflow, message
        // button or drawer; it is called after page changes, block results and abuse reports.
        if (getActivity() != null) {
            if (getActivity() != null) {
                /* evaluer si on n'affiche pas le menu d'un guest */
                boolean isMenuEnabled = !visibleUser.equals(manager.getUser())
                        && !manager.isBlocked(visibleUser.getPersistentId())
                        && !manager.isSurvUser(visibleUser);
                if (isMenuEnabled) {
                    if (!manager.isVIPUser(visibleUser)) {
                        ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, true);
                        ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
                        ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);
                    } else {
                        ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
                        ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, !manager.isBuddy(visibleUser));
                        ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, manager.isBuddy(visibleUser));
                    }
                } else {
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);
                }
            }
        }
    }

    /*
     * Actions
     * - 4
     * 	Menu On Click.
     * 		Impacte le user visible. On pourrait s'interesser au user du point de vue de la ligne.
     *		Quand c'est important de recuperer le user visible.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every menu click counts as an action, even when no item matches below.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).incrCounterAction();
        }

        // All actions apply to the visible user, so nothing happens before one is set.
        if (visibleUser != null) {
            /* report - block - buddys add/remove */
            if (id == R.id.action_report) {
                // The captcha result comes back to the handler with this code in arg1, where it
                // opens the abuse-reason dialog.
                CaptchaUtils.resolveCaptcha(getActivity(), handler, Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_RA);
            } else if (id == R.id.action_block) {
                // Confirmation dialog, where the positive button runs blockUser and the negative
                // one cancels it.
                DefaultDialog dialog = new DefaultDialog(getActivity(), true) {

                    @Override
                    public void display() {
                        super.build();
                    }

                    @Override
                    public void onPositiveButtonListener() {
                        blockUser();
                    }

                    @Override
                    public void onNegativeButtonListener() {
                        forceCancel();
                    }
                };

                dialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.blockActionAlertTitle));
                int resStringId = R.string.blockActionAlertText;
                // The VIP wording is used only when both the signed-in user and the visible user
                // are VIP.
                if (manager.isVIPUser() && manager.isVIPUser(visibleUser)) {
                    resStringId = R.string.blockActionAlertText_vip;
                }
                String msg = ChatApplication.getInstance().getString(resStringId);
                // The {pseudo} placeholder is replaced with the quoted display nickname.
                msg = msg.replace("{pseudo}", "\"" + UserUtils.getPseudoToDisplay(visibleUser.getNickname()) + "\"");
                dialog.setText(msg);
                dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
                dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));

                dialog.display();
            } else if (id == R.id.action_addBuddy || id == R.id.action_removeBuddy) {
                // Adding or removing a buddy is handed to the visible page's fragment, and is
                // skipped when that page is not attached.
                ChatFrag chatFrag = (ChatFrag) pagerAdapter.getFragment(visiblePositionInDialogs);
                if (chatFrag != null && chatFrag.isAdded()) {
                    chatFrag.addOrRemoveBuddy();
                }
            }
        }
        // Returning false leaves the item available to further menu processing.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Recomputed before each display, so the items match the current visible user.
        initMenuOption();
        super.onPrepareOptionsMenu(menu);
    }
    // </editor-fold>

    // <editor-fold desc="Handler Management">
    public void sendMessage(Message msg) {
        // Called from blockUser's worker thread as well; Handler.sendMessage may be called from
        // any thread, and the main-looper handler runs the work on the UI thread.
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
    // </editor-fold>

    // <editor-fold desc="Data Loader">
    public User getVisibleUser() {
        // Null until a valid page has been made visible.
        return visibleUser;
    }
    // </editor-fold>

    private void blockUser() {
        // The spinner and the back-key flag are set on the UI thread. They are cleared when the
        // success or failure message arrives.
        ViewUtils.activeProgressBar(CP_progressBar, true);

        // The visible page switches to its blocked layout at once, before the server answers.
        ChatFrag chatFrag = (ChatFrag) pagerAdapter.getFragment(visiblePositionInDialogs);
        if (chatFrag != null && chatFrag.isAdded()) {
            chatFrag.changeViewsAfterBlocking();
        }

        buddyBlockedActionInProgress = true;
        // Captured at click time, so the result names the user who was blocked even if the page
        // changes meanwhile.
        final User blockedUser = visibleUser;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Runs off the main thread. If it throws or the server refuses, a failure
                    // message clears the spinner and flag.
                    manager.addContact(Constants.TYPE_CONTACT_BLOCKED, blockedUser);
                    Message msg = new Message();
                    // Success is judged by checking the blocked state again after addContact, not
                    // by the call's return.
                    msg.what = manager.isBlocked(blockedUser.getPersistentId()) ? HANDLER_MSG_CHANGE_BLOCKED_STATE : HANDLER_MSG_BLOCK_FAILED;
                    msg.obj = blockedUser;
                    sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message failMsg = new Message();
                    failMsg.what = HANDLER_MSG_BLOCK_FAILED;
                    // The failure message carries no user, and the failure case does not read obj.
                    sendMessage(failMsg);
                }
            }
        });
        t.start();
    }

    /*
     * Adapter des dialogues, garde une reference vers chaque fragment cree par position
     */
    public class DialogPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps position to page fragment; entries are added in instantiateItem and removed in
         * destroyItem, so only live pages can be found.
         */
        private final HashMap<Integer, Fragment> pageReferenceMap = new HashMap<Integer, Fragment>();

        public DialogPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // The mode is computed for the currently visible user, not the user of the page being
            // built.
            String pageDisplayMode = getDisplayMode();
            ChatFrag chatFrag = ChatFrag.newInstance(dialogs.get(position), position, visiblePositionInDialogs, pageDisplayMode, displayProfileMode);
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).displayITorRewardedAd();
            }
            return chatFrag;
        }

        @Override
        public int getCount() {
            // The dialogs list must be non-null while the adapter is attached to the pager.
            return dialogs.size();
        }

        public Fragment getFragment(int key) {
            return pageReferenceMap.get(Integer.valueOf(key));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Records each page the pager creates or restores, so getFragment can return it by
            // position.
            pageReferenceMap.put(position, (Fragment) item);
            return item;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
            // reusing them.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry is removed once the pager drops a page, so getFragment then returns null
            // for it.
            pageReferenceMap.remove(Integer.valueOf(position));
        }
    }

    public class ReceiverMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {

                // recuperation du chat fragment visible
                ChatFrag chatFrag = (ChatFrag) pagerAdapter.getFragment(visiblePositionInDialogs);

                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "com.m123.chat.android.library.RecipientDisconnectedEvent":
                            // Acts only when the page is visible and the user is still marked
                            // connected; it marks the local dialog's user offline and then
                            // refreshes the page.
                            if (chatFrag != null && chatFrag.isVisible() && dialogs.get(visiblePositionInDialogs).getOtherUser().getConnected()) {
                                dialogs.get(visiblePositionInDialogs).getOtherUser().setConnected(false);
                                chatFrag.updateDisconnectedStatus();
                            }
                            break;
                        case "com.m123.chat.android.library.UpdateCurrentDialogEvent":
                            if (chatFrag != null && chatFrag.isAdded()) {
                                // Reloads the messages of the visible page only.
                                chatFrag.reloadMessage();
                            }
                            break;
                        case "com.m123.chat.android.library.ReportAbuseEvent":
                            // After an abuse report, the user is removed from buddy lists, the
                            // page switches to its blocked layout, the menu is refreshed and a
                            // confirmation is shown.
                            Intent intentReportAbuse = new Intent("com.m123.chat.android.library.UpdateBuddyEvent");
                            intentReportAbuse.putExtra("BUDDY_ACTION", Constants.BUDDY_ACTION_REMOVE);
                            intentReportAbuse.putExtra("USER_PERSISTENT_ID", dialogs.get(visiblePositionInDialogs).getOtherUser().getPersistentId());
                            if (getActivity() != null) {
                                intentReportAbuse.setPackage(getActivity().getPackageName());
                                getActivity().sendBroadcast(intentReportAbuse);
                            }
                            if (chatFrag != null && chatFrag.isAdded()) {
                                chatFrag.changeViewsAfterBlocking();
                            }
                            reloadMenuOptions();
                            ViewUtils.showPositiveToast(getActivity(), ChatApplication.getInstance().getString(R.string.RAAction));
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }
}
