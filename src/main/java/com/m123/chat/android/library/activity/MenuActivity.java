/*
 * Hosts the signed-in chat screens: a left drawer whose positions selectItem maps to fragments
 * swapped into one content frame, plus an action bar badge for new messages. onCreate wires the
 * message view model, signs in again when no user is loaded, and runs initialize once through
 * InitializeLifecycleOwner; deep links and notification intents go through handle. Worker threads
 * and the single-thread executor make the network calls and hand results back through updateView
 * or runOnUiThread. Interstitial and rewarded ads share static loading, ready and visible flags
 * and one timer schedule, which ITOrRThread, incrCounterAction and the ad listeners advance
 * together.
 */
package com.m123.chat.android.library.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.adapter.DrawerAdapter;
import com.m123.chat.android.library.adapter.DrawerItem;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.billing.BillingManager;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.thread.ActivationAccountCheckThread;
import com.m123.chat.android.library.business.thread.ITOrRThread;
import com.m123.chat.android.library.fragment.AdvantagesFragment;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.fragment.ContactTabBarFragment;
import com.m123.chat.android.library.fragment.CustomMapFragment;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.fragment.SearchFragment;
import com.m123.chat.android.library.fragment.SettingsFragment;
import com.m123.chat.android.library.fragment.UsersFragment;
import com.m123.chat.android.library.fragment.WebViewFragment;
import com.m123.chat.android.library.fragment.dialog.ContentEditDialogFragment;
import com.m123.chat.android.library.fragment.dialog.myprofile.EditProfileBottomSheetDialogFragment;
import com.m123.chat.android.library.fragment.dialog.myprofile.OnboardingProfileBottomSheetDialogFragment;
import com.m123.chat.android.library.utils.AdsTrackingUtils;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.AndroidUtils;
import com.m123.chat.android.library.utils.ChatUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.NotificationUtils;
import com.m123.chat.android.library.utils.PermissionUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.promotionalAdvantages.DialogEvent;
import com.m123.chat.android.library.utils.promotionalAdvantages.PromotionalMessage;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.AdvantagePromotionDialog;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.alertDialog.Dialogs;
import com.m123.chat.android.library.view.alertDialog.ForbiddenAccessDialog;
import com.m123.chat.android.library.view.alertDialog.RatingDialog;
import com.m123.chat.android.library.view.alertDialog.RatingFeedbackDialog;
import com.m123.chat.android.library.viewmodel.MessageViewModel;
import com.m123.chat.android.library.widget.FloatingWidgetService;
import com.safedk.android.utils.Logger;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Main activity (Advantages / search / followers / map / new messages / dialogs / settings)
 */
public class MenuActivity extends SignInActivity implements LocationListener, RatingDialog.NegativeRatingListener {

    public static final String TAG = "MenuActivity";
    /**
     * Request code handed to GoogleApiAvailability.getErrorDialog when Play services reports an
     * error the user can resolve.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Delay before the DONE_LOCATION message queued by initLocationManager makes updateView remove
     * location updates, whether or not a fix has arrived: 1000 * 10 = 10,000 ms.
     */
    private static final long WAIT_TIME_BEFORE_STOP_LOCATION_UPDATE = 1000 * 10; // 10 sec
    /**
     * How long requestInterstitialAd waits before its timeout runnable drops an interstitial that
     * is still not ready; onAdLoaded and onAdLoadFailed remove that runnable first.
     */
    private static final long INTERSTITIAL_LOAD_TIMEOUT_MS = 10000L; // 10 seconds
    /**
     * Same 10,000 ms limit for a rewarded load; if it passes while isITOrRLoading is still set,
     * the loading flag and rewardedAd are cleared so a new request can start.
     */
    private static final long REWARDED_AD_TIMEOUT_MS = 10000L;

    /**
     * Created in onCreate before anything reads it; every sign-out path uses it to turn off
     * PREFERENCES_AUTO_LOGIN before disconnecting.
     */
    AppPreferences appPreferences;

    private static final String AD_FORMAT_IT = "IT";
    /**
     * The head of ITOrRFormat is compared ignoring case against this value only: a head of R
     * requests a rewarded ad, any other non-empty head, IT included, requests an interstitial, and
     * an empty or null list requests nothing.
     */
    private static final String AD_FORMAT_REWARDED = "R";

    // The LEFT drawer
    private User connectedUser;
    /**
     * Adapter over the entries built in initListDrawer; index 2 carries the new-messages badge and
     * index 3 the dialogs badge.
     */
    private DrawerAdapter drawerAdapter;
    private DrawerLayout drawerLayout;
    private LinearLayout linearLayoutLeftDrawer;
    private ListView listViewLeftDrawer;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Source of the new-message count; onCreate observes it, and newMessageLoaded compares each
     * new count with the stored value to decide whether to vibrate.
     */
    private MessageViewModel messageViewModel = null;
    /**
     * Badge in the custom action bar; displayNbNewMessages shows it with a value capped at 99 and
     * hides it at zero, and a tap opens drawer position 2.
     */
    private Button buttonBadgeNewMessage;

    // Tools
    private PictureLoader pictureLoader;

    // Action bar
    private TextView textviewTitle;
    /**
     * Created once by initializeUsingLifeCycle, so initialize runs at most once per activity
     * instance, whichever of onCreate or signInComplete gets there first.
     */
    private InitializeLifecycleOwner  initializeLifecycleOwner;

    // Billing
    private boolean isPurchaseFlow;
    /**
     * Created lazily in initialize or onResume and closed with endConnection in onDestroy.
     */
    private BillingManager billingManager;
    /**
     * Handler handed to the billing purchase flow; purchaseSubscriptionProduct keeps the previous
     * one when it is called with null.
     */
    private Handler handlerBillingPurchase;

    /**
     * Plain holder that other screens write and read through setSavedSex and getSavedSex; it stays
     * -1 until set.
     */
    private int savedSex = -1;

    /**
     * Returned by AdvertisingUtils.requestBannerAd in initialize; banner auto-refresh is switched
     * on and off through it, and onDestroy destroys it.
     */
    MaxAdView bannerAdView;
    private LocationManager locationManager;

    // Permission
    private static final int PERMISSION_REQUEST_LOCATION = 2;
    /**
     * Request codes for onRequestPermissionsResult: 2 for the map location request and 3 for audio
     * recording; code 1 is handled there as the search screen's location request.
     */
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 3;

    /**
     * Banner container, the two separator views around it and two image ads; the banner visibility
     * methods set these together.
     */
    private FrameLayout frameLayoutAd;
    private View viewBeforeBanner;
    private View viewAfterBanner;
    private ImageView imageViewAd_chat;
    private ImageView imageViewAd_profile;
    /**
     * Tip identifiers already shown; Dialogs.widgetNewMessagesAlert returns the updated list, and
     * showDialogWidgetPermission skips the alert once TIPS_WIDGET_NEWMESSAGES is in it.
     */
    private ArrayList<Integer> arrayListShowTips;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * One background thread, so configuration fetches, profile edits and disconnect run one after
     * another in submission order; onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Threads and Timers
    private ActivationAccountCheckThread activationAccountCheckThread;
    /**
     * Static, so the timer thread and its schedule outlive one activity instance; startThread
     * creates the thread only while it is null, and stopThread nulls it.
     */
    private static ITOrRThread ITAndRThread;
    /**
     * Per-step delay schedule taken from the configuration for VIP or guest users. Index 0 is the
     * current step, and startNextITOrRTimer drops the head after each ad but keeps the last entry.
     * Example: [60, 120] becomes [120] and then stays [120].
     */
    private static ArrayList<Integer> ITAndRTimerInSec;
    /**
     * Action threshold per step: incrCounterAction requests an ad once the action counter reaches
     * the head value, and a head of 0 or less turns action counting off.
     */
    private static ArrayList<Integer> ITAndRTimerInNbActions;

    // AppLovin MAX Interstitial Ad
    static MaxInterstitialAd interstitialAd;
    /**
     * Shared by both ad types and set from a request until onAdLoaded, a failure or the timeout;
     * requests are refused while it or isITOrRReadyToDisplay is set, so only one ad is in flight
     * at a time.
     */
    private static boolean isITOrRLoading;
    /**
     * Set by onAdLoaded and cleared when the ad is displayed or fails; while it is true no new ad
     * is requested.
     */
    private static boolean isITOrRReadyToDisplay;
    /**
     * True from onAdDisplayed until the ad is hidden, rewarded or fails; the timer restart and the
     * floating widget are skipped while an ad covers the screen.
     */
    private static boolean isITOrRVisible;
    /**
     * Milliseconds from lastITOrRDisplayingDate to the last pause, written by
     * setITOrRThreadOnPause and read by setITOrRThreadOnStart to shorten the restarted timer.
     */
    private static long durationWithoutITOrR;
    /**
     * Time of the last ad close or reward, or of the last start when no ad was visible; the base
     * from which durationWithoutITOrR is measured.
     */
    private static Date lastITOrRDisplayingDate;
    /**
     * Replaced on each interstitial request; the load callbacks remove it so it cannot fire after
     * the outcome is known.
     */
    private Runnable interstitialTimeoutRunnable;
    private Handler interstitialTimeoutHandler = new Handler(Looper.getMainLooper());

    // AppLovin MAX Rewarded Ad
    private static MaxRewardedAd rewardedAd;
    /**
     * Confirmation dialog shown before a rewarded ad; rewardedAdForbiddenAccessAlert keeps at most
     * one on screen, and the rewarded callbacks and onDestroy dismiss it.
     */
    static AlertDialog rewardedAlertDialog;
    private Runnable rewardedTimeoutRunnable;
    private Handler rewardedTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onCreateOptionsMenu; the menu helpers do nothing while it is null.
     */
    private Menu menuOption;
    // AppLovin MAX Banner and MREC Ads
    MaxAdView MRECAd;

    /**
     * One receiver for the DeleteProfileEvent and PictureProfileMenuUpdate actions, registered in
     * onResume and unregistered in onPause; the flags keep each receiver from being unregistered
     * twice.
     */
    private ReceiverMessage receiverMessage;
    private boolean isReceiverMessageRegistered = false;
    private boolean isReceiverFloatingWidgetRegistered = false;
    /**
     * GO_TO_SCREEN value kept for initialize's first selectItem call: a UsersFragment variant
     * (lrw, lrm, fol) or a screen handle already opened (nm, sta, std, stp, stal).
     */
    String goToScreenFromDl = null;
    /**
     * Ad format per schedule step, advanced in step with the two timer lists by
     * startNextITOrRTimer.
     */
    private static ArrayList<String> ITOrRFormat;

    /**
     * Set from the FloatingWidget broadcast; while it is true displayMessageWidget neither starts
     * nor stops the widget service.
     */
    private boolean floatingWidgetForceClose;
    private BroadcastReceiver floatingWidgetBroadcastReceiver;

    /**
     * Written by a worker thread in getProfileState and read on the UI thread by selectItem and
     * startThread; it stays 0 until that thread finishes.
     */
    public int profileState = 0;

    // Rating dialog
    Handler mRatingHandler;
    /**
     * Becomes true 90 s after onCreate; isRatingDialogReady shows the dialog once and clears it.
     */
    public boolean ratingDialogReady;

    /**
     * Runs initialize once the activity lifecycle has reached CREATED. If init is first called
     * earlier, nothing happens then, and the ON_CREATE event later calls init(null), so initialize
     * behaves as if there were no saved state and opens the default screen. Once started is true,
     * further calls from either path do nothing.
     */
    public class InitializeLifecycleOwner implements LifecycleObserver {

        private boolean started = false;

        public void init(final Bundle savedInstanceState) {
            if (!started && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                started = true;
                MenuActivity.this.initialize(savedInstanceState);
            }
        }

        /**
         * Adding this observer after the lifecycle has already reached CREATED still delivers
         * ON_CREATE to it; that call does nothing because started is already set.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            init(null);
        }
    }

    /**
     * Called from onCreate for VIP users only. The notification alert needs all three of:
     * notifications disabled for the app, the not-show preference unset, and no earlier display
     * recorded by ChatApplication. The onboarding sheet needs at least one empty tag category and
     * shouldShowOnboardingProfileBottomSheet returning true.
     */
    private void alertDialogs() {
        // Alert notification
        boolean notificationsEnabled =  NotificationManagerCompat.from(ChatApplication.getContext()).areNotificationsEnabled();
        boolean notShowAlertNotif = appPreferences.getBooleanPrefs("PREFS_NOTIFS_NOT_SHOW");
        boolean isDisplayedAlertNotification = ChatApplication.getInstance().isAlertNotificationAlreadyDisplayed();

        if(!notificationsEnabled && !notShowAlertNotif && !isDisplayedAlertNotification) {
            Dialogs.notificationActivationAlert(this, appPreferences);
        }

        // Alert Profile Onboarding BottomSheet
        if (SignInActivity.manager.isVIPUser() && SignInActivity.manager.getUser().isAtLeastOnCategoryTtypeTagsEmpty() && shouldShowOnboardingProfileBottomSheet()) {
            OnboardingProfileBottomSheetDialogFragment onboardingProfileBottomSheetDialogFragment = new OnboardingProfileBottomSheetDialogFragment();
            onboardingProfileBottomSheetDialogFragment.show(getSupportFragmentManager(), "ProfileOnboarding");
        }
    }

    /**
     * Reads the saved login and runs ChatUtils.checkChatAccessAuthorized on a new thread, off the
     * UI thread, then posts the returned Message with sendMessage. It is started from updateView
     * each time a profile state result arrives.
     */
    private void checkChatAccessAuthorized() {
        new Thread(new Runnable() {
            public void run() {
                String login = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
                Message message = ChatUtils.checkChatAccessAuthorized(MenuActivity.this, login);
                sendMessage(message);
            }
        }).start();
    }

    /**
     * Check that Google Play services is available
     */
    private void checkGooglePlayServicesAvailable() {
        // Any result other than SUCCESS is handled: a resolvable error shows the Play services
        // dialog, whose cancellation shows the forbidden-access alert; an unresolvable one
        // disconnects at once and shows that alert. Called from onCreate and every onResume.
        GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();
        int result = playServices.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (playServices.isUserResolvableError(result)) {
                Dialog dialog = playServices.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        Dialogs.GooglePlayServicesForbiddenAccessAlert(MenuActivity.this);
                    }
                });
                // getErrorDialog can return null, in which case nothing is shown.
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                disconnect();
                Dialogs.GooglePlayServicesForbiddenAccessAlert(MenuActivity.this);
            }
        }
    }

    /**
     * Reached from drawer position 4 for VIP users. With coarse location granted, the map opens
     * only when a GPS or network provider is on, otherwise a dialog asks to enable one; without
     * the permission it requests it with code 2, and onRequestPermissionsResult continues with the
     * same checks.
     */
    private void checkLocationPermission() {

        // Coarse Location
        if (PermissionUtils.isSelfPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (isGPSActivated()) {
                gotoMapAfterCheckingPermission();
            } else {
                Dialogs.gpsActivationDialog(this, ChatApplication.getInstance().getString(R.string.gpsActivationRequiredTitle),
                        ChatApplication.getInstance().getString(R.string.gpsActivationRequiredText));
            }
        } else {
            PermissionUtils.requestCoarseLocationPermission(this, PERMISSION_REQUEST_LOCATION, false, false, true);
        }
    }

    /**
     * Auto-login is turned off before disconnecting so the next launch does not sign straight back
     * in.
     */
    private void closeAlertActivationAccount() {
        // Disconnection
        appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", false);
        disconnect();
    }

    /**
     * Builds the activation reminder that updateView shows on
     * NOTIFICATION_ACTIVATION_ALERT_DIALOG.
     */
    private void displayAlertActivationAccount() {

        String freeAccessAllowed;
        boolean isFreeAccess;
        String title;
        String message;

        title = ChatApplication.getInstance().getString(R.string.activationAccountTitle);
        freeAccessAllowed = ChatApplication.getInstance().getString(R.string.freeAccessAllowed);
        // Free access counts as allowed only when the freeAccessAllowed string equals true
        // ignoring case; any other value, or an empty string, selects the texts without free
        // access.
        isFreeAccess = !TextUtils.isEmpty(freeAccessAllowed) && freeAccessAllowed.equalsIgnoreCase("true");

        // Get email
        if ((SignInActivity.manager.getUser() != null) && (!TextUtils.isEmpty(SignInActivity.manager
                .getUser().getMail()))) {
            // The chosen format string receives the primary color as an int and then the user's
            // mail; without a mail the plain variants are used unformatted.
            message = String.format(ChatApplication.getInstance().getString(isFreeAccess ? R.string.activationAccountMessageAndFreeAccess : R.string.activationAccountMessage),getResources().getColor(R.color.primary_color, getTheme()),
                    SignInActivity.manager.getUser().getMail());
        } else {
            message = ChatApplication.getInstance().getString(isFreeAccess ? R.string.activationAccountMessageWithoutMailAndFreeAccess : R.string.activationAccountMessageWithoutMail);
        }

        LayoutInflater inflater = getLayoutInflater();
        View alertCustomdialog = inflater.inflate(R.layout.alert_activation_account, (ViewGroup) findViewById(R.id.alertdialog_layout_root));

        TextView tvTitle = alertCustomdialog.findViewById(R.id.textViewTitle);
        tvTitle.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // body
        TextView tvMessage = alertCustomdialog.findViewById(R.id.textViewMessage);
        tvMessage.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Tapping the message acts only when free access is allowed: auto-login is turned off, the
        // session disconnected and FreeAccessActivity opened.
        tvMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isFreeAccess) {
                    closeAlertActivationAccount();
                    ViewUtils.goToActivity(MenuActivity.this, FreeAccessActivity.class);
                }
            }
        });

        // Button
        ArrayList<TextView> arrayListTextView = new ArrayList<>(Arrays.asList(tvTitle, tvMessage));
        // OK button
        Button buttonDisconnect = alertCustomdialog.findViewById(R.id.buttonDisconnect);
        arrayListTextView.add(buttonDisconnect);

        // Update TextView typeface
        ViewUtils.updateTypeFace(arrayListTextView);

        // Handle positive button click
        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeAlertActivationAccount();
            }
        });
        // createCustomViewAlertDialog may return null, in which case no dialog appears.
        Dialog alertDialog = DialogUtils.createCustomViewAlertDialog(this, alertCustomdialog, true, R.style.whiteFullScreenAlertDialog);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Display the interstitial ad if it is ready.
     */
    private void displayInterstitial() {

        // Only a ready ad is shown; otherwise the call does nothing. The reference is cleared in
        // finally unless a replacement load has started, so each loaded interstitial is shown at
        // most once.
        Log.d(TAG, " displayInterstitial()");
        // Reached from displayITorRewardedAd when no rewarded ad is ready. A failure inside showAd
        // resets all three flags and requests a fresh interstitial straight away.
        if (interstitialAd != null && interstitialAd.isReady()) {
            try {
                interstitialAd.showAd(MenuActivity.this);
                // The count kept by incrCounterIT is what onAdHidden passes to
                // DialogEvent.getPromotionalMessage to pick the promotion shown after an ad.
                ChatApplication.getInstance().incrCounterIT();

            } catch (Exception e) {
                isITOrRLoading = false;
                isITOrRVisible = false;
                isITOrRReadyToDisplay = false;
                requestInterstitialAd();
                Log.e(TAG, "Error displaying interstitial", e);
            } finally {
                if (!isITOrRLoading) {
                    interstitialAd = null;
                }
            }
        }
    }

    /**
     * Display the floating message widget if app is in background and message counter > 0.
     *
     * @param messageCount Message count
     */
    private void displayMessageWidget(int messageCount) {
        // Runs for each count pushed through the message-count subject, and acts only while no
        // activity is visible and no ad is on screen. Example: a count of 3 starts
        // FloatingWidgetService with the extra "3" if overlay drawing is allowed; a later count of
        // 0 stops the service if it is running.
        if(!ChatApplication.isActivityVisible() && !isITOrRVisible) {
            if(!floatingWidgetForceClose) {
                Intent widgetIntent = new Intent(ChatApplication.getContext(), FloatingWidgetService.class);
                widgetIntent.putExtra("FLOATING_SERVICE_MSG_COUNTER", Integer.toString(messageCount));
                if(messageCount == 0) {
                    if (isFloatingServiceRunning()) {
                        stopService(widgetIntent);
                    }
                } else {
                    if(Settings.canDrawOverlays(MenuActivity.this))
                        startService(widgetIntent);
                }
            }
        }
    }

    /**
     * Example: 150 new messages put 99 on drawer item 2 and on the action bar badge; 0 sets the
     * drawer badge to 0 and hides the action bar badge.
     */
    private void displayNbNewMessages(int nbNewMessage) {
        ((DrawerItem) (drawerAdapter.getItem(2))).setCountBadge(Math.min(nbNewMessage, 99));
        drawerAdapter.notifyDataSetChanged();
        buttonBadgeNewMessage.setText(nbNewMessage > 0 ? Integer.toString(Math.min(nbNewMessage, 99)) : "0");
        buttonBadgeNewMessage.setVisibility(nbNewMessage > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The progress bar goes on before the fetch is queued and off after it ends, even when
     * getConfigurationApplication throws, because that exception is caught and only logged.
     */
    private void getConfiguration() {

        runOnUiThread(() -> ViewUtils.activeProgressBar(progressBar, true));

        executor.execute(() -> {

            try {
                // Get configuration application
                SignInActivity.manager.getConfigurationApplication();
            } catch (Exception e) {
                Log.w("manager.getConfigurationApplication", "Error", e);
            }

            runOnUiThread(() -> ViewUtils.activeProgressBar(progressBar, false));
        });
    }

    /**
     * updateDialogs is called only for a non-empty list, and its result is capped at 99; null or
     * empty returns 0 without touching the manager.
     */
    private int getNewMessagesCounter(List<com.m123.chat.android.library.bean.Dialog> dialogs) {

        if(dialogs != null && !dialogs.isEmpty()) { // If we have dialogs, update counter
            return Math.min(SignInActivity.manager.updateDialogs(dialogs), 99);
        }

        return 0;
    }

    /**
     * Loads the profile off the UI thread. A null result sends nothing, so an unknown id leaves
     * the current screen in place; a found user goes to updateView, which opens ChatPagerFrag on
     * the PROFILE page.
     */
    private void getProfileData(final int profileId) {
        new Thread(new Runnable() {
            public void run() {
                User userProfile = SignInActivity.manager.getProfileInformations(profileId);
                Message message = new Message();
                if (userProfile != null) {
                    message.what = Constants.HANDLER_MSG_TYPE_GO_TO_PROFILE_SCREEN;
                    message.obj = userProfile;
                    sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * First link of a chain: the DONE_PROFILE_STATE message makes updateView call
     * checkChatAccessAuthorized. Called from onCreate and every onResume.
     */
    private void getProfileState() {
        new Thread(new Runnable() {
            public void run() {
                profileState = SignInActivity.manager.getMyProfileState();
                Message message = new Message();
                message.what = Constants.HANDLER_MSG_TYPE_DONE_PROFILE_STATE;
                message.obj = profileState;
                sendMessage(message);
            }
        }).start();
    }

    /**
     * Starts MainActivity through the start helper that drops null intents, then finishes this
     * activity so Back does not return here.
     */
    private void goToMainActivity() {
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(MenuActivity.this, new Intent(ChatApplication.getContext(), MainActivity.class));
        finish();
        // Animation
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Checks drawer item 4 and closes the drawer, then empties the back stack and replaces the
     * content with a map built from an empty user list. Both fragment steps swallow exceptions,
     * and commitAllowingStateLoss lets the swap happen even after state has been saved.
     */
    private void gotoMapAfterCheckingPermission() {
        listViewLeftDrawer.setItemChecked(4, true);
        drawerLayout.closeDrawer(linearLayoutLeftDrawer);
        CustomMapFragment frag = CustomMapFragment.newInstance(new ArrayList<User>(), true, true);
        FragmentManager fragManager = getSupportFragmentManager();

        // pop all fragments
        try {
            while (fragManager.getBackStackEntryCount() > 0) {
                fragManager.popBackStackImmediate();
            }
        } catch (Exception e) {
        }

        try {
            fragManager.beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                    .replace(R.id.content_frame, frag).commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * Two inputs are handled. A GO_TO_SCREEN extra opens a screen directly: pro with a positive tg
     * loads that profile, and the list and settings names go through selectItem. Otherwise the
     * intent URI is read: with a ug parameter a worker thread checks it with guidMatchPseudo
     * before routing by sc, and without ug the app returns to MainActivity. An intent with neither
     * does nothing.
     */
    private void handle(Intent intent) {

        if (intent != null) {

            String goToScreen = intent.getStringExtra("GO_TO_SCREEN");
            Log.d(TAG, "handle goToScreen %s " + goToScreen);

            if (!TextUtils.isEmpty(goToScreen)) {

                switch (goToScreen) {
                    case "pro": {
                        String target = intent.getStringExtra("tg");
                        int targetId = 0;

                        // A null or empty tg leaves targetId at 0, and only ids above 0 trigger a
                        // profile load.
                        if (!TextUtils.isEmpty(target)) {
                            targetId = Integer.parseInt(target);
                        }

                        if (targetId > 0 ) {
                            getProfileData(targetId);
                        }

                    }
                    break;

                    case "lrw":
                    case "lrm":
                    case "fol":
                        // Stored so that initialize, if it runs after this, opens the same
                        // UsersFragment variant instead of the default list; for nm and the
                        // settings names it leaves the screen opened here in place.
                        goToScreenFromDl = goToScreen;
                        selectItem(0, false, goToScreen);
                        break;

                    // Opens drawer position 2; for a non-activated profile selectItem shows the
                    // non-activated alert instead of the new-messages screen.
                    case "nm":
                        goToScreenFromDl = goToScreen;
                        selectItem(2, false, goToScreen);
                        break;

                    // The four settings names reach SettingsFragment.newInstance(screenName)
                    // through drawer position 6.
                    case "sta":
                    case "std":
                    case "stp":
                    case "stal":
                        goToScreenFromDl = goToScreen;
                        selectItem(6, false, goToScreen);
                        break;
                }

            } else {
                // Query parameters are only logged here; the routing below reads ug, sc and nn.
                Uri urlscheme = intent.getData();

                if (urlscheme != null) {
                    for (String paramName : urlscheme.getQueryParameterNames()) {
                        Log.d(TAG, "handle Notification paramName " + paramName + " - value: " + urlscheme.getQueryParameter(paramName));
                    }
                }

                if (urlscheme != null) {
                    final String userGuid = urlscheme.getQueryParameter("ug");
                    final
                    String screenName = urlscheme.getQueryParameter("sc");
                    Log.d(TAG, "MenuActivity handle: screenName " + screenName + ", target " + urlscheme.getQueryParameter("tg"));

                    // guidMatchPseudo runs on a new thread, and its result comes back as a Message
                    // so the fragment transaction happens in updateView.
                    if (!TextUtils.isEmpty(userGuid)) {
                        new Thread(new Runnable() {
                            public void run() {
                                boolean validGuid = SignInActivity.manager.guidMatchPseudo(userGuid);
                                Message message = new Message();

                                // With a matching guid the nn parameter becomes the
                                // open-notification name, or an empty string when absent. A screen
                                // name other than nm or the settings names leaves message.what at
                                // its default of 0.
                                if (validGuid) {
                                    String notifName = urlscheme.getQueryParameter("nn");
                                    ChatApplication.getInstance().setOpenNotifName(TextUtils.isEmpty(notifName) ? "" : notifName);

                                    if (!TextUtils.isEmpty(screenName)) {
                                        switch (screenName) {
                                        case "nm":
                                            message.what = Constants.HANDLER_MSG_TYPE_GO_TO_NEW_MESSAGES_SCREEN;
                                            message.obj = screenName;
                                            break;
                                        case "sta":
                                        case "std":
                                        case "stp":
                                        case "stal":
                                            message.what = Constants.HANDLER_MSG_TYPE_GO_TO_SETTINGS_SCREEN;
                                            message.obj = screenName;
                                            break;
                                        }
                                    }
                                } else {
                                    // A guid that does not match sends the user back to
                                    // MainActivity.
                                    message.what = Constants.HANDLER_MSG_TYPE_GO_TO_MAIN_ACTIVITY;
                                }

                                sendMessage(message);
                            }
                        }).start();

                    } else {
                        goToMainActivity();
                    }
                }
            }
        }
    }

    /**
     * Inflates the custom action bar view holding the title and the new-message badge; setTitle
     * writes into textviewTitle, so this must run before any setTitle call.
     */
    private void initActionBar() {
        // Initialize custom view
        int layout = R.layout.custom_actionbar;
        View customView = getLayoutInflater().inflate(layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // Title
        textviewTitle = customView.findViewById(R.id.textViewTitle);
        // getActionBar can return null, and then only the title and badge references are kept.
        if (getActionBar() != null) {
            getActionBar().setCustomView(customView, params);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayUseLogoEnabled(false);
            getActionBar().setDisplayShowCustomEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setIcon(new ColorDrawable(ChatApplication.getInstance().getResources().getColor(android.R.color.transparent, getTheme())));
            getActionBar().setBackgroundDrawable(new ColorDrawable(ChatApplication.getInstance().getResources().getColor(R.color.background_title, getTheme())));
        }

        // Update Fonts
        ArrayList<TextView> arrayListTextView = new ArrayList<>();
        arrayListTextView.add(textviewTitle);
        ViewUtils.updateTypeFace(arrayListTextView);

        // The badge opens new messages with addToBack true, so the tap counts toward the ad action
        // counter.
        buttonBadgeNewMessage = customView.findViewById(R.id.buttonBadgeNewMessage);
        buttonBadgeNewMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectItem(2, true);
            }
        });
    }

    /**
     * Looks up the shared views and builds the drawer toggle; it must run after setContentView, as
     * onCreate orders it.
     */
    private void initComponents() {
        linearLayoutLeftDrawer = findViewById(R.id.linearLayoutLeftDrawer);
        viewBeforeBanner = findViewById(R.id.viewBeforeBanner);
        viewAfterBanner = findViewById(R.id.viewAfterBanner);
        frameLayoutAd = findViewById(R.id.frameLayoutAd);
        imageViewAd_chat = findViewById(R.id.imageViewAd_chat);
        imageViewAd_profile = findViewById(R.id.imageViewAd_profile);

        listViewLeftDrawer = findViewById(R.id.listViewLeftDrawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(ChatApplication.getInstance().getResources().getColor(R.color.half_transparent, getTheme()));
        progressBar = findViewById(R.id.progressBarDisconnect);

        if (AdvertisingUtils.isAdViewVisible()) {

            frameLayoutAd.setVisibility(View.GONE);
        } else {
            frameLayoutAd.setVisibility(View.VISIBLE);
        }

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.btn_menu, R.string.drawerOpen, R.string.drawerClose) {

            // When the drawer starts moving from the closed state, the map popup is hidden and the
            // soft keyboard dismissed so neither sits over the drawer.
            @Override
            public void onDrawerStateChanged(int newState) {
                if ((newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING)
                        && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    // Get fragment
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (fragment instanceof CustomMapFragment) {
                        if (fragment.isAdded()) {
                            ((CustomMapFragment) fragment).hidePopupWindow();
                        }
                    }

                    // Ensure the IME dialog is not displayed
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(linearLayoutLeftDrawer.getWindowToken(), 0);
                    }

                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                ((DrawerItem) (drawerAdapter.getItem(3)))
                        .setCountBadge(Math.min(SignInActivity.manager.getDialogsCounter(), 99));
                // Each time the drawer opens, item 3 (dialogs) gets the manager's dialogs counter
                // capped at 99 before the list is redrawn.
                drawerAdapter.notifyDataSetChanged();
            }
        };

        // setDrawerListener replaces any earlier listener, so the toggle alone receives drawer
        // events.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        // onCreate may already have created the list on the sign-in path; an existing list is
        // kept.
        if (arrayListShowTips == null) {
            arrayListShowTips = new ArrayList<>();
        }
    }

    /**
     * Entry order fixes the positions selectItem switches on: 0 users, 1 advantages, 2 new
     * messages, 3 dialogs, 4 map, 5 buddies, 6 settings, and 7 gift, present only when the
     * gift_url string is non-empty.
     */
    private void initListDrawer() {
        // Create module ListView
        ArrayList<DrawerItem> modules = new ArrayList<>();
        // Create Item
        modules.add(new DrawerItem(getResources().getString(R.string.usersMenu), R.drawable.ic_users));
        modules.add(new DrawerItem(getResources().getString(R.string.myAdvantagesMenu), R.drawable.ic_advantages));
        modules.add(new DrawerItem(getResources().getString(R.string.newMsgsMenu), R.drawable.ic_new_msgs));
        modules.add(new DrawerItem(getResources().getString(R.string.dialogsMenu), R.drawable.ic_dialogs));
        modules.add(new DrawerItem(getResources().getString(R.string.mapsMenu), R.drawable.ic_maps));
        modules.add(new DrawerItem(getResources().getString(R.string.buddiesMenu), R.drawable.ic_buddies));
        modules.add(new DrawerItem(getResources().getString(R.string.parametersMenu), R.drawable.ic_parameters));

        if (!TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.gift_url))) {
            modules.add(new DrawerItem(getResources().getString(R.string.giftMenu), R.drawable.ic_gift));
        }

        // Create Adapter
        drawerAdapter = new DrawerAdapter(modules, this, SignInActivity.manager);
        // Add adapter to Left ListView
        listViewLeftDrawer.setAdapter(drawerAdapter);

        // Create List click
        listViewLeftDrawer.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Runs once per activity through InitializeLifecycleOwner, from onCreate for a loaded user or
     * from signInComplete. The default screen and the threads start only without saved state;
     * after a recreation the restored fragments stay and onResume starts the threads. Analytics
     * properties, ads and billing SKU details are refreshed on every run.
     */
    private void initialize(Bundle savedInstanceState) {

        if (billingManager == null) {
            billingManager = new BillingManager(this);
        }

        // Falls back to the application's manager if the static reference is null.
        if (SignInActivity.manager == null) {
            SignInActivity.manager = ChatApplication.getInstance().getManager();
        }

        // A null configuration is fetched on the executor, so startThread below sees null and
        // skips the ad timer; the next onResume's startThread creates it once the configuration
        // has arrived.
        if (SignInActivity.manager.getConfiguration() == null) {
            getConfiguration();
        }

        if (AdvertisingUtils.isAdViewVisible()) {

            frameLayoutAd.setVisibility(View.GONE);
        } else {
            frameLayoutAd.setVisibility(View.VISIBLE);
        }

        // Location Manager
        initLocationManager();

        // Register broadcast receiver
        registerBroadCastReceiver();

        // Ensure that we have default fragment displayed
        if (savedInstanceState == null) {
            // addToBack is true, so opening the first screen counts as a user action for the ad
            // trigger. A GO_TO_SCREEN value stored by handle picks the UsersFragment variant, or
            // for nm and the settings names keeps the screen that handle opened.
            selectItem(0, true, goToScreenFromDl);
            startThread();
        }

        AnalyticsUtils.updateUserAccountProperties(firebaseAnalytics, SignInActivity.manager);
        AnalyticsUtils.updateUserSubscriptionsProperties(firebaseAnalytics, SignInActivity.manager);
        // The banner is requested after the frame visibility is set; the returned view is what the
        // auto-refresh toggles act on.
        bannerAdView = AdvertisingUtils.requestBannerAd(this, SignInActivity.manager, frameLayoutAd, imageViewAd_chat, imageViewAd_profile);
        MRECAd = AdvertisingUtils.requestMRECAd(this);
        SignInActivity.manager.setBillingSkusDetails(BillingUtils.updateBillingSkusDetails(this, SignInActivity.manager));
    }

    /**
     * Whichever caller runs first creates the owner; later calls, including signInComplete after a
     * connected onCreate, do nothing.
     */
    private void initializeUsingLifeCycle(Bundle savedInstanceState) {
        if (initializeLifecycleOwner == null) {
            initializeLifecycleOwner = new InitializeLifecycleOwner();
            initializeLifecycleOwner.init(savedInstanceState);
            getLifecycle().addObserver(initializeLifecycleOwner);
        }
    }

    /**
     * Scans the running service list for FloatingWidgetService by class name; any exception during
     * the lookup counts as not running.
     */
    private boolean isFloatingServiceRunning() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (activityManager != null
                    && activityManager.getRunningServices(Integer.MAX_VALUE) != null
                    && !activityManager.getRunningServices(Integer.MAX_VALUE).isEmpty()) {
                for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    if (FloatingWidgetService.class.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Handles each dialogs list from the view model. A null or empty list resets the count to 0.
     * Otherwise updateDialogs returns the new-message count, and if it grew the device vibrates
     * for 500 ms when the vibration preference is on and the ringer is not silent. Example: stored
     * 3 and new 5 vibrates and shows 5; stored 5 and new 5 does not vibrate. NewMessageEvent is
     * broadcast on every call.
     */
    private void newMessageLoaded(List<com.m123.chat.android.library.bean.Dialog> dialogs) {

        if(dialogs == null || dialogs.isEmpty()) { // If we have no dialog, set counter = 0
            messageViewModel.setMessageCountValue(0);
            displayNbNewMessages(0);
        } else { // If we have dialogs, update counter
            try {
                int msgCount = SignInActivity.manager.updateDialogs(dialogs);
                if(msgCount > messageViewModel.getMessageCountValue()) {
                    // Vibration 500ms
                    if (appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR")
                            && !MobileUtils.isRingerModeSilent()) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        VibrationEffect vibrationEffect1;
                        final long vibrationInMilliSecond = 500;
                        vibrationEffect1 = VibrationEffect.createOneShot(vibrationInMilliSecond, VibrationEffect.DEFAULT_AMPLITUDE);
                        // Cancelling first stops a vibration still running from an earlier message
                        // so the two do not overlap.
                        vibrator.cancel();
                        vibrator.vibrate(vibrationEffect1);
                    }
                }
                messageViewModel.setMessageCountValue(msgCount);

                displayNbNewMessages(messageViewModel.getMessageCountValue());

                // When the open dialog received a message, NewMessageEvent and
                // UpdateCurrentDialogEvent go out here, so listeners get NewMessageEvent twice in
                // that case.
                if (SignInActivity.manager.isNewMsgInCurrentDialog()) {
                    sendBroadcast(new Intent("com.m123.chat.android.library.NewMessageEvent"));
                    sendBroadcast(new Intent("com.m123.chat.android.library.UpdateCurrentDialogEvent"));
                }
            } catch (NetworkOnMainThreadException ex) {
            }
        }

        sendBroadcast(new Intent("com.m123.chat.android.library.NewMessageEvent"));
    }

    /**
     * Lets the floating widget report that the user closed it; RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out. Registered once from initialize and unregistered in
     * onDestroy.
     */
    private void registerBroadCastReceiver() {
        IntentFilter floatingWidgetIntentFilter = new IntentFilter("android.intent.action.FloatingWidget");
        floatingWidgetBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                floatingWidgetForceClose = intent.getBooleanExtra("floatingWidgetForceClose", false);
            }
        };
        registerReceiver(floatingWidgetBroadcastReceiver, floatingWidgetIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        isReceiverFloatingWidgetRegistered = true;
    }

    /**
     * Does nothing while an ad is loading or ready. A load also needs a non-empty ad unit id in
     * the manifest metadata, a configuration that is null or allows rewarded ads, and
     * isAdViewVisible returning true.
     */
    private void requestRewardedAd() {
        Log.d(TAG, "requestRewardedAd");

        // Load a rewarded ad in this activity.
        if(!isITOrRLoading && !isITOrRReadyToDisplay) {
            boolean isAdRewardedAllowed = (SignInActivity.manager.getConfiguration() == null
                    || SignInActivity.manager.getConfiguration().isAdRewardedAllowed())
                    && AdvertisingUtils.isAdViewVisible();

            String adUnitId = AndroidUtils.getMetaDataValue(this, "alm_reward_adUnitId");
            if (!TextUtils.isEmpty(adUnitId) && isAdRewardedAllowed) {
                isITOrRLoading = true;
                // The loading flag is set before loadAd so a second trigger arriving meanwhile is
                // refused.
                rewardedAd = MaxRewardedAd.getInstance(AndroidUtils.getMetaDataValue(this, "alm_reward_adUnitId"), this);

                // Optional: Add additional parameters to the ad request
                rewardedAd.setExtraParameter("content_url", "https://play.google.com/store/apps/details?id=" + this.getPackageName());

                rewardedAd.setListener(rewardedAdListener);
                rewardedAd.setRevenueListener(rewardedAdRevenueListener);
                Log.d(TAG, "MenuActivity - requestRewarded loadAd");
                rewardedAd.loadAd();

                // Timeout fallback
                rewardedTimeoutRunnable = () -> {
                    Log.w(TAG, "RewardedAd load timeout reached");
                    if (isITOrRLoading) {
                        isITOrRLoading = false;
                        rewardedAd = null;
                    }

                };
                // If onAdLoaded or onAdLoadFailed comes first it removes this runnable; otherwise
                // after 10 s the loading flag and the reference are cleared so the next trigger
                // can request again.
                rewardedTimeoutHandler.postDelayed(rewardedTimeoutRunnable, REWARDED_AD_TIMEOUT_MS);
            }
        }
    }

    /**
     * Asks before a rewarded ad. The timer thread is paused first, even when a prompt is already
     * showing, in which case no second one opens. The button dismisses the prompt and calls
     * showRewardedAd; the dialog reference is kept so the rewarded callbacks and onDestroy can
     * dismiss it.
     */
    private void rewardedAdForbiddenAccessAlert() {

        // Pause ad timer
        setITOrRThreadOnPause();
        if (rewardedAlertDialog != null && rewardedAlertDialog.isShowing()) {
            return;
        }

        View.OnClickListener btnPositive = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelAlertDialog(rewardedAlertDialog);
                showRewardedAd();
            }
        };
        ForbiddenAccessDialog dialog = new ForbiddenAccessDialog(this, ChatApplication.getInstance().getDrawable(R.mipmap.ic_launcher), ChatApplication.getInstance().getString(R.string.understand), btnPositive);
        dialog.setThemeId(R.style.whiteFullScreenAlertDialog);
        dialog.setTitle(ChatApplication.getInstance().getString(R.string.rewardedAdAlertTitle));
        dialog.setText(ChatApplication.getInstance().getString(R.string.rewardedAdAlertMessage));
        dialog.display();
        rewardedAlertDialog = dialog.getAlertDialog();
    }

    /**
     * Called from onPause, onStop and the rewarded prompt. When no ad is visible it records the
     * time since lastITOrRDisplayingDate. Example: a last display 45 s before the pause gives
     * durationWithoutITOrR = 45,000.
     */
    private void setITOrRThreadOnPause()
    {
        if(ITAndRThread != null && !ITAndRThread.isPause()) {
            ITAndRThread.setPause(true);
        }
        if(!isITOrRVisible && lastITOrRDisplayingDate != null) {
            durationWithoutITOrR = (Calendar.getInstance().getTime().getTime() - lastITOrRDisplayingDate.getTime());
        }
    }

    /**
     * Resumes the ad timer after a pause. With a recorded absence, any loaded ad references are
     * dropped and the thread is replaced, with getTimer() minus the elapsed seconds or with 20 s.
     * Example: 45,000 ms and getTimer() 120 give 45 + 15 < 120, so a 75 s thread; with getTimer()
     * 50 the thread gets 20 s. Without a recorded absence the thread is only unpaused.
     */
    private static void setITOrRThreadOnStart()
    {
        if(!isITOrRVisible) {
            if (ITAndRThread != null && ITAndRThread.isPause()) {
                if (durationWithoutITOrR > 0) {
                    // Loaded but unshown ads are dropped on return, leaving no ad reference to
                    // show.
                    interstitialAd = null;
                    rewardedAd = null;
                    int decrementSeconds = (int) (durationWithoutITOrR / 1000L);

                    // Remainders that are not more than 15 s above the elapsed time are not used;
                    // the thread restarts with a flat 20 s instead.
                    if((decrementSeconds+15) < ITAndRThread.getTimer()) {
                        if(ITAndRThread != null) {
                            int timeInSecs = ITAndRThread.getTimer() - decrementSeconds;
                            ITAndRThread.shutdown();
                            ITAndRThread = new ITOrRThread(SignInActivity.handler, timeInSecs );
                            ITAndRThread.start();
                        }
                    }
                    else
                    {
                        if(ITAndRThread != null) {
                            ITAndRThread.shutdown();
                            ITAndRThread = new ITOrRThread(SignInActivity.handler, 20 );
                            ITAndRThread.start();
                        }
                    }
                } else {
                    ITAndRThread.setPause(false);
                }
            }

            // The reference time restarts here, so the next pause measures from this start.
            lastITOrRDisplayingDate = Calendar.getInstance().getTime();
        }
    }

    private void showRewardedAd() {
        // Reached from the confirmation dialog's button. displayITorRewardedAd opens that dialog
        // only for a ready ad. The reference is cleared in finally unless a replacement load has
        // started, so the ad is shown at most once.
        if (rewardedAd != null) {
            Log.d(TAG, " showRewardedAd()");
            try {
                rewardedAd.showAd(MenuActivity.this); // This will trigger rewardedAdListener.onUserRewarded() if user watches fully
                ChatApplication.getInstance().incrCounterIT();

            } catch (Exception e) {
                Log.e(TAG, "Exception while showing rewarded ad", e);
                // A failure also dismisses the confirmation prompt, which would otherwise stay
                // open with no ad behind it.
                isITOrRLoading = false;
                isITOrRVisible = false;
                isITOrRReadyToDisplay = false;
                cancelAlertDialog(rewardedAlertDialog);
                requestRewardedAd();
            } finally {
                if (!isITOrRLoading) {
                    rewardedAd = null;
                }
            }
        }
    }

    /**
     * Set nb actions to 0 and start next ITOrR thread
     */
    private static void startNextITOrRTimer() {
        // Called after an interstitial closes or a rewarded ad pays out. Each list moves to its
        // next step but keeps its last one, the action counter returns to 0, and a fresh thread
        // starts with the new head of the seconds list. Example: seconds [30, 90, 300] and formats
        // [IT, R, IT] become [90, 300] and [R, IT], so the next ad, after 90 s, is rewarded.
        // Nothing happens without a timer thread.
        if(ITAndRThread != null) {
            ITAndRThread.shutdown();
            if(ITAndRTimerInSec != null && !ITAndRTimerInSec.isEmpty()) {
                if (ITAndRTimerInSec.size() > 1) {
                    ITAndRTimerInSec.remove(0);
                }
            }
            if(ITOrRFormat != null && !ITOrRFormat.isEmpty()) {
                for(String format : ITOrRFormat) {
                    Log.d(TAG, "startNextITOrRTimer before remove - ITOrRFormat " + format);
                }
                if (ITOrRFormat.size() > 1) {
                    ITOrRFormat.remove(0);
                }
                for(String format : ITOrRFormat) {
                    Log.d(TAG, "startNextITOrRTimer after remove - ITOrRFormat " + format);
                }
            }
            if(ITAndRTimerInNbActions != null && !ITAndRTimerInNbActions.isEmpty()) {
                if (ITAndRTimerInNbActions.size() > 1) {
                    ITAndRTimerInNbActions.remove(0);
                }
            }
            ChatApplication.getInstance().setCounterAction(0);
            ITAndRThread = new ITOrRThread(SignInActivity.handler, ITAndRTimerInSec.get(0) );
            ITAndRThread.start();
        }
    }

    /**
     * Starts the two background threads when absent; both post to SignInActivity.handler. The
     * activation check runs only while the current profileState is not an activated state, and the
     * ad timer needs a configuration and a non-empty seconds list. Called from initialize and
     * every onResume, so existing threads are reused.
     */
    private void startThread() {
        // ActivationAccount management
        if(activationAccountCheckThread == null && !UserUtils.isActivated(profileState)) {
            activationAccountCheckThread = new ActivationAccountCheckThread(SignInActivity.handler);
            activationAccountCheckThread.start();
        }

        // ITOrRThread init
        if(ITAndRThread == null && SignInActivity.manager.getConfiguration() != null) {

            boolean isVIPUser = SignInActivity.manager.isVIPUser();
            // The VIP flag selects which schedule the configuration returns; the three lists are
            // read together so their heads describe the same step.
            ITOrRFormat = SignInActivity.manager.getConfiguration().getITOrRFormat(isVIPUser);
            ITAndRTimerInSec = SignInActivity.manager.getConfiguration().getITAndRTimerInSec(isVIPUser);
            ITAndRTimerInNbActions = SignInActivity.manager.getConfiguration().getITAndRTimerInNbActions(isVIPUser);
            if(ITAndRTimerInSec != null && !ITAndRTimerInSec.isEmpty()) {

                ITAndRThread = new ITOrRThread(SignInActivity.handler, ITAndRTimerInSec.get(0));
                ITAndRThread.start();

            }
        }
    }

    /**
     * Shuts down both threads and nulls them so the next startThread builds new ones; the schedule
     * lists are kept.
     */
    private void stopThread() {
        // Stop activation account thread
        if(activationAccountCheckThread != null) {
            activationAccountCheckThread.shutdown();
            activationAccountCheckThread = null;
        }

        // Stop IT and R threads
        if(ITAndRThread != null) {
            ITAndRThread.shutdown();
            ITAndRThread = null;
        }
    }

    /**
     * Display the GOPS dialog and disconnect the user on confirmation
     */
    public void GOPSDialog() {

        // Threads stop before the dialog appears so no timer or activation messages arrive while
        // it is up; its only action turns off auto-login and disconnects.
        stopThread();

        class CustomDialog extends DefaultDialog {

            public CustomDialog(Context context) {
                super(context);
            }

            @Override
            public void display() {
                super.build(false);
            }

            @Override
            public void onPositiveButtonListener() {
                appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", false);
                disconnect();
            }
        }

        // Dialog
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.GOPSTitle));
        customDialog.setText(ChatApplication.getInstance().getString(R.string.GOPS));
        // OK button
        customDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        // Display dialog
        customDialog.display();
    }

    /**
     * Accepts the possibly null rewardedAlertDialog; null and hidden dialogs are skipped.
     */
    public void cancelAlertDialog(AlertDialog alertDialog) {
        if (alertDialog != null && alertDialog.isShowing()) {
            // forcing dismiss
            alertDialog.dismiss();
            alertDialog.cancel();
        }
    }

    /**
     * Delete profile comment and update view
     * 
     * @param editProfileCommentButton Edit profile comment button
     * @param progressBarEditProfileComment ProgressBar
     */
    public void deleteProfileComment(Button editProfileCommentButton, ProgressBar progressBarEditProfileComment,
            EditProfileBottomSheetDialogFragment profileEditBottomSheetDialogFragment) {

        // The button is disabled while the request runs and re-enabled afterwards whatever the
        // outcome, which keeps a second tap from queueing another delete on the executor.
        runOnUiThread(() -> {
            ViewUtils.activeProgressBar(progressBarEditProfileComment, true);
            editProfileCommentButton.setEnabled(false);
        });

        executor.execute(() -> {

            boolean isSuccess = false;
            String message;

            try {
                // Status 0 is success; an invalid session or a not-connected user triggers
                // reconnectUser and still reports the HTTP failure text; every other code, and any
                // exception, gives that same failure text.
                int statusCode = SignInActivity.manager.deleteProfileComment();

                switch (statusCode) {
                // No error
                case 0:
                    message = getString(R.string.settings_profile_comment_removed);
                    isSuccess = true;
                    break;

                // Guest user or account not found: app must be reconnected
                case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                    // Reconnect
                    SignInActivity.manager.reconnectUser(this, pictureLoader);
                    // Display error
                    message = getString(R.string.httpFailure);
                    break;

                // Failed to update profile account
                default:
                    message = getString(R.string.httpFailure);
                    break;
                }
            } catch (Exception e) {
                Log.w("deleteComment", "Failed to delete comment", e);
                message = getString(R.string.httpFailure);
            }

            // Display dialog
            String finalMessage = message;
            boolean finalIsSuccess = isSuccess;
            runOnUiThread(() -> {
                // Hide progress bar
                ViewUtils.activeProgressBar(progressBarEditProfileComment, false);
                editProfileCommentButton.setEnabled(true);

                // On success other screens receive ACTION_COMMENT_DELETED, the edit counts as a
                // user action toward the ad trigger and the edit sheet closes; on failure only a
                // negative toast appears and the sheet stays open.
                if (!TextUtils.isEmpty(finalMessage)) {
                    if (finalIsSuccess) {
                        ViewUtils.showPositiveToast(MenuActivity.this, finalMessage);
                        sendBroadcast(new Intent("com.m123.chat.ACTION_COMMENT_DELETED"));
                        incrCounterAction();

                        if(profileEditBottomSheetDialogFragment != null) {
                            profileEditBottomSheetDialogFragment.dismiss();
                        }
                    } else {
                        ViewUtils.showNegativeToast(MenuActivity.this, finalMessage);
                    }
                }
            });
        });
    }

    /**
     * Disconnect user and close application
     */
    public void disconnect() {

        // Session teardown runs on the executor: the tracking file is pushed, the manager
        // destroyed and both picture caches cleared, with any error only logged so the UI part
        // still runs. Back on the UI thread the back stack is emptied, the threads stopped and the
        // activity finished. Auto-login is left to the callers.
        runOnUiThread(() -> ViewUtils.activeProgressBar(progressBar, true));

        executor.execute(() -> {

            try {
                // Push file
                AdsTrackingUtils.pushFile();
                // Delete manager components
                SignInActivity.manager.destroy();
                pictureLoader.clearAlbumCache();
                pictureLoader.clearPictureCache();
            } catch (Exception e) {
                Log.w("manager.destroy", "Error", e);
            }

            runOnUiThread(() -> {
                // pop all fragments
                try {
                    FragmentManager fragManager = getSupportFragmentManager();
                    while (fragManager.getBackStackEntryCount() > 0) {
                        fragManager.popBackStackImmediate();
                    }
                } catch (Exception ignored) {
                }

                stopThread();

                finish();
                // Animation
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

            });
        });
    }

    /**
     * Disconnect user and go to first activity
     */
    public void disconnectDialog() {

        // Cancel closes only the dialog; OK closes the drawer, turns off auto-login and
        // disconnects. Shown from onBackPressed on the users screen.
        class CustomDialog extends DefaultDialog {

            public CustomDialog(Context context) {
                super(context);
            }

            @Override
            public void display() {
                super.build();
            }

            @Override
            public void onNegativeButtonListener() {
                forceCancel();
            }

            @Override
            public void onPositiveButtonListener() {
                // Close navigation drawer
                drawerLayout.closeDrawer(linearLayoutLeftDrawer);
                // Disconnection
                appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", false);
                disconnect();
            }
        }

        // Dialog
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.disconnectUserTitle));
        customDialog.setText(ChatApplication.getInstance().getString(R.string.disconnectUser));
        customDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        customDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        // Display dialog
        customDialog.display();

    }

    /**
     * Called on each fragment resume. A ready rewarded ad wins over a ready interstitial and goes
     * through the confirmation prompt first; nothing is shown while an ad is already visible or
     * while isAdViewVisible is false.
     */
    public void displayITorRewardedAd() {
        if(AdvertisingUtils.isAdViewVisible() && !isITOrRVisible ) {

            if (rewardedAd != null && rewardedAd.isReady()) {
                rewardedAdForbiddenAccessAlert();
            } else if (interstitialAd != null && interstitialAd.isReady()) {
                displayInterstitial();
            }
        }
    }

    /**
     * Respectively set visibility to GONE banner and web ads and stop banner ad
     * refresh
     */
    public void forceBannerAdInvisible() {
        // Used by onResumeFragment for screens that ask for no banner; auto-refresh stops along
        // with the views.
        forceBannerAdVisibility(View.GONE);
        forceWebAdVisibility(View.GONE);
    }

    /**
     * Set visibility to parameter banner ad and stop/start banner ad refresh
     *
     * @param visibility visibility
     */
    public void forceBannerAdVisibility(int visibility) {
        // The separators follow the banner frame, and auto-refresh runs only when the frame is
        // made VISIBLE; INVISIBLE and GONE both stop it.
        frameLayoutAd.setVisibility(visibility);
        viewBeforeBanner.setVisibility(visibility);
        viewAfterBanner.setVisibility(visibility);
        AdvertisingUtils.enableBannerAutoRefresh(bannerAdView, (visibility == View.VISIBLE));
    }

    /**
     * Force update message thread
     */
    public void forceUpdateNewMsgThread() {
        // The result of the new load comes back through the observers set in onCreate.
        messageViewModel.refreshNewMessages();
    }

    /**
     * Set visibility to parameter web ads
     *
     * @param visibility visibility
     */
    public void forceWebAdVisibility(int visibility) {
        // The separators are set here too, so calling this after forceBannerAdVisibility overrides
        // the visibility that method gave them.
        imageViewAd_chat.setVisibility(visibility);
        imageViewAd_profile.setVisibility(visibility);
        viewBeforeBanner.setVisibility(visibility);
        viewAfterBanner.setVisibility(visibility);
    }

    public AppPreferences getAppPreferences() {
        return appPreferences;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public MaxAdView getMRECAd() {
        return MRECAd;
    }

    public int getSavedSex() {
        return savedSex;
    }

    /**
     * Manage profile picture edit
     */
    public void goToContentEditDialogFragment(int type) {

        // Type 1 opens the private picture editor and 2 the public one, each under its own tag;
        // any other value opens the general profile picture editor.
        String tag;
        DialogFragment fragment;

        switch(type) {
            case 1 : // profile private picture
                tag = "fragment_private_picture";
                fragment  = ContentEditDialogFragment.newInstance(1);
                break;
            case 2 : // profile public picture
                tag = "fragment_public_picture";
                fragment  = ContentEditDialogFragment.newInstance(2);
                break;
            default:
                tag = "fragment_picture_profile";
                fragment  = ContentEditDialogFragment.newInstance();
                break;
        }

        // The censored-picture notice preference is reset before each open so the notice can
        // appear again.
        appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // show can throw once state has been saved; the exception is swallowed and no editor
        // appears.
        try {
            fragment.show(fragmentManager, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Increase counter
     */
    public void incrCounterAction() {

        // Check if action number condition is set (====> IT or R mode is enable)
        if (ITAndRTimerInNbActions != null && !ITAndRTimerInNbActions.isEmpty() && ITAndRTimerInNbActions.get(0) > 0
                && (!isITOrRLoading || (interstitialAd == null && rewardedAd == null))) {

            // Counts only when action triggering is on (a positive head in ITAndRTimerInNbActions)
            // and no ad is loading with a reference held. Example: with a head of 5 and the
            // counter at 4, this call makes it 5, pauses the timer thread and requests the format
            // named by the head of ITOrRFormat. Only startNextITOrRTimer resets the counter, so
            // later actions keep triggering requests, which are refused while an ad is loading or
            // ready.
            ChatApplication.getInstance().incrCounterAction();

            // Show ITOrR if counter > ITOrRTimerInNbActions
            if (ChatApplication.getInstance().getCounterAction() >= ITAndRTimerInNbActions.get(0)) {

                // Pause thread
                if(ITAndRThread != null) {
                    ITAndRThread.setPause(true);
                }

                String format = (ITOrRFormat != null && !ITOrRFormat.isEmpty()) ? ITOrRFormat.get(0) : null;
                if (!TextUtils.isEmpty(format)) {
                    if (format.equalsIgnoreCase(AD_FORMAT_REWARDED)) {
                        requestRewardedAd();
                    } else {
                        requestInterstitialAd();
                    }
                }
            }
        }
    }

    /**
     * Initialize the Location Manager.
     */
    public void initLocationManager() {
        // When either provider is enabled, registers this activity for network and GPS updates
        // every 2000 ms or 2000 m, then queues DONE_LOCATION 10 s later so updates stop even
        // without a fix. Nothing is registered when both providers are off.
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                // check if GPS or Network providers are available
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // Register the listener with the Location Manager to receive location updates
                    try {
                        // Network is registered first; if that call throws, the GPS registration
                        // is skipped by the shared catch.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 2000, this);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 2000, this);
                    } catch (Exception e) {
                    }

                    // To remove location update if GPS doesn't update
                    try {
                        // Send message to stop update location
                        Message message = new Message();
                        message.what = Constants.HANDLER_MSG_TYPE_DONE_LOCATION;
                        sendMessageDelayed(message, WAIT_TIME_BEFORE_STOP_LOCATION_UPDATE);

                    } catch (Exception e) {
                        Log.e(TAG, "Error on initLocationManager " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error on initLocationManager " + e.getMessage());
        }
    }

    /**
     * To indicate if GPS is activated.
     * 
     * @return true if the GPS or network location provider is enabled
     */
    public boolean isGPSActivated() {
        // True when either the GPS or the network provider is enabled. When neither is and the
        // user currently has coordinates, a worker thread sends 0, 0 to the server and clears the
        // local latitude and longitude, so a call made only to check also triggers that update.
        boolean gpsActivated = false;
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                gpsActivated = true;
            }
        } catch (Exception e) {
        }

        // Update user gps coordinate and user object
        if (!gpsActivated) {
            User user = SignInActivity.manager.getUser();
            if (user != null && user.isGpsCoordinate()) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            SignInActivity.manager.updateUserGPSCoordinate(0d, 0d);
                            // Update user object
                            SignInActivity.manager.getUser().setLatitude(null);
                            SignInActivity.manager.getUser().setLongitude(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        return gpsActivated;
    }

    /**
     * Display the rating dialog if it is ready
    */
    public void isRatingDialogReady() {
        // Called on every fragment resume, but shows the dialog only once per ready flag: the flag
        // is cleared after display, and only onCreate sets it again. Low ratings come back through
        // onNegativeReview because this activity is the negative rating listener.
        if (ratingDialogReady) {
            RatingDialog ratingDialog = new RatingDialog(this, firebaseAnalytics);
            ratingDialog.setTitle(String.format(getResources().getString(R.string.rating_title), getResources().getString(R.string.app_name)));
            ratingDialog.setText(getResources().getString(R.string.rating_text));
            ratingDialog.setPositiveButtonText(getResources().getString(R.string.ok));
            ratingDialog.setNegativeButtonText(getResources().getString(R.string.rating_negativeButton_text));
            ratingDialog.setUpperBound(4);
            ratingDialog.setNegativeRatingListener(this);
            // Force show rating
            ratingDialog.setFrequency(4);
            ratingDialog.display();
            ratingDialogReady = false;
        }
    }

    /**
     * Same as passing no tag, which manageBannerAdVisibility treats as the profile screen.
     */
    public void manageBannerAdVisibility() {
        manageBannerAdVisibility(null);
    }

    /**
     * Manage app menu visibility
     *
     * @param menuResourceId Menu resource ID
     * @param aBoolean Boolean
     */
    public void manageMenu(final int menuResourceId, final boolean aBoolean) {
        // Shows at most one of the seven items. Example: menu_search with true shows search and
        // hides the other six; any id with false hides all seven.
        showHideMenu(R.id.menu_overflow, (R.id.menu_overflow == menuResourceId && aBoolean));
        showHideMenu(R.id.menu_search, (R.id.menu_search == menuResourceId && aBoolean));
        showHideMenu(R.id.menu_reset_form, (R.id.menu_reset_form == menuResourceId && aBoolean));
        showHideMenu(R.id.menu_profile_add_guest,
                (R.id.menu_profile_add_guest == menuResourceId && aBoolean));
        showHideMenu(R.id.menu_profile_add, (R.id.menu_profile_add == menuResourceId && aBoolean));
        showHideMenu(R.id.menu_profile_remove,
                (R.id.menu_profile_remove == menuResourceId && aBoolean));
        showHideMenu(R.id.menu_account_delete,
                (R.id.menu_account_delete == menuResourceId && aBoolean));
    }

    /**
     * The only button dismisses this dialog; selectItem shows it in place of screens that need an
     * activated account.
     */
    public void nonActivatedAccountAlert() {

        ForbiddenAccessDialog customDialog = new ForbiddenAccessDialog(MenuActivity.this,
                ChatApplication.getInstance().getDrawable(R.drawable.hand_stop), ChatApplication.getInstance().getString(R.string.understand));

        customDialog.setOnClickListenerButton(new View.OnClickListener() {
            public void onClick(View v) {
                cancelAlertDialog(customDialog.getAlertDialog());
            }
        });

        customDialog.setThemeId(R.style.whiteFullScreenAlertDialog);
        customDialog.setTitle(ChatApplication.getInstance().getString(R.string.nonActivatedAccountTitle));
        customDialog.setText(ChatApplication.getInstance().getString(R.string.nonActivatedAccountMessage));
        customDialog.display();
    }

    /**
     * Goes to previous fragment on pressing Back button
     */
    @Override
    public void onBackPressed() {

        // Back from the users list asks to disconnect, and from advantages it returns to the users
        // list. Otherwise one back-stack entry is popped and the title recomputed; with an empty
        // back stack the users list is shown.
        FragmentManager fragMgr = getSupportFragmentManager();
        Fragment fragment = fragMgr.findFragmentById(R.id.content_frame);

        /* Go out/Disconnection/Exit */
        if (fragment instanceof UsersFragment) {
            disconnectDialog();
        } else if (fragment instanceof AdvantagesFragment) {
            selectItem(0, false);

        } else if (fragMgr.getBackStackEntryCount() > 0) {

            try {
                fragMgr.popBackStackImmediate();
            } catch (IllegalStateException e) {
            }
            // Update container title
            Fragment currentFragment = fragMgr.findFragmentById(R.id.content_frame);
            // ViewUtils.getTitle receives the fragment that was showing before the pop and the one
            // showing now.
            setTitle(ViewUtils.getTitle(fragment, currentFragment));
            // resume fragment
            if (currentFragment != null && currentFragment.isAdded()) {
                // onResume is called directly on the fragment uncovered by the pop.
                currentFragment.onResume();
            }

        } else {
            selectItem(0, false);
        }
    }

    /*
     * Handle changes of screen layout in terms of orientation, because by
     * putting fragment inside an activity we got to handle those changes
     * Otherwise upon turning of orientation the screen will reset to default
     * layout
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Config change listener for navigation drawer
        actionBarDrawerToggle.onConfigurationChanged(newConfig);

    }

    /**
     * Order matters: the manager, preferences, picture loader and analytics are set before any
     * check uses them, the message observers before the views, and setContentView before
     * initComponents, initListDrawer and initActionBar look up views. A loaded user initializes at
     * once; otherwise signInUser runs and signInComplete initializes later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SignInActivity.manager = ChatApplication.getInstance().getManager();
        this.appPreferences = new AppPreferences(ChatApplication.getContext());
        this.pictureLoader = PictureLoader.getInstance(getApplicationContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        ChatApplication.activityCreated();

        // Check that Google Play services is available
        checkGooglePlayServicesAvailable();
        // Clear album picture album and profile
        pictureLoader.clearAlbumCache();
        pictureLoader.clearPictureCache();

        // Get user profile
        connectedUser = SignInActivity.manager.getUser();

        // Observe new messages
        messageViewModel = ViewModelProviders.of(this).get(MessageViewModel.class);
        // LiveData count updates refresh the badges, the Rx subject drives the floating widget and
        // is disposed on ON_DESTROY, and the dialogs LiveData goes through newMessageLoaded.
        messageViewModel.getMessageCountLiveData().observe(this, new Observer<Integer>() {
            @Override public void onChanged(@Nullable final Integer integer) {
                displayNbNewMessages(integer);
            }
        });
        messageViewModel.getMessageCountSubject().as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe(new Consumer<List<com.m123.chat.android.library.bean.Dialog>>() {
            @Override public void accept(List<com.m123.chat.android.library.bean.Dialog> dialogs) throws Exception {
                displayMessageWidget(getNewMessagesCounter(dialogs));
            }
        });

        messageViewModel.getMessageLiveData().observe(this, new Observer<List<com.m123.chat.android.library.bean.Dialog>>() {
            @Override public void onChanged(@Nullable final List<com.m123.chat.android.library.bean.Dialog> dialogs) {
                newMessageLoaded(dialogs);
            }
        });

        // A null user means the session must be rebuilt before the screens are initialized.
        boolean notConnected = (connectedUser == null);

        // If user not connected, sign in again
        if (notConnected) {
            // The stored session id is handed to the manager before signInUser runs.
            SignInActivity.manager.setSessionIdentifier(appPreferences.getStringPrefs("PREFERENCES_SESSION_ID"));

            if (arrayListShowTips == null) {
                arrayListShowTips = new ArrayList<>();
            }
            signInUser(false);
        }

        setTheme(R.style.ThemeNavigation);
        setContentView(R.layout.activity_menu);

        // Manage view
        initComponents();

        // Initialize list drawer
        initListDrawer();

        // Init action bar
        initActionBar();

        // Initialize using Lifecycle
        if (!notConnected) {
            initializeUsingLifeCycle(savedInstanceState);
        }

        // Starts the profile state and chat access chain for this launch.
        getProfileState();

        // rating dialog
        ratingDialogReady = false;

        // rating dialog
        mRatingHandler = new Handler(Looper.getMainLooper());
        // Posted on the main looper, so the flag changes on the UI thread; the dialog appears at
        // the first fragment resume after that.
        mRatingHandler.postDelayed(new Runnable() {
            public void run() {
                ratingDialogReady = true;
            }
        }, 90000);    // 90000 : 1,5 min = 90 s = 90 000 ms

        // Handle notification or deep link intent
        handle(getIntent());

        // RGPD
        ChatApplication.getInstance().getAppConsent().needToDisplayAlert();

        // Alert notifications, profile onboarding...
        if(SignInActivity.manager.isVIPUser()){
            alertDialogs();
        }
    }

    /**
     * Keeps the menu in menuOption for the show and hide helpers and starts with every item except
     * the overflow hidden.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menuOption = menu;

        getMenuInflater().inflate(R.menu.menu, menuOption);

        menuOption.findItem(R.id.menu_overflow).setIcon(R.drawable.three_dot);
        menuOption.findItem(R.id.menu_search).setIcon(R.drawable.search);
        menuOption.findItem(R.id.menu_search).setVisible(false);
        menuOption.findItem(R.id.menu_reset_form).setIcon(R.drawable.reset_form);
        menuOption.findItem(R.id.menu_reset_form).setVisible(false);
        menuOption.findItem(R.id.menu_account_delete).setIcon(R.drawable.ic_trash);
        menuOption.findItem(R.id.menu_account_delete).setVisible(false);
        menuOption.findItem(R.id.menu_profile_add_guest).setIcon(R.drawable.three_dot);
        menuOption.findItem(R.id.menu_profile_add_guest).setVisible(false);
        menuOption.findItem(R.id.menu_profile_add).setIcon(R.drawable.three_dot);
        menuOption.findItem(R.id.menu_profile_add).setVisible(false);
        menuOption.findItem(R.id.menu_profile_remove).setIcon(R.drawable.three_dot);
        menuOption.findItem(R.id.menu_profile_remove).setVisible(false);

        // Disable long click on the overflow menu
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the menu views exist; if findViewById still returns null
                // for the overflow item, nothing is set.
                View openOverflow = findViewById(R.id.menu_overflow);
                if (openOverflow != null) {
                    openOverflow.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return false;
                        }
                    });
                }
            }
        });

        return super.onCreateOptionsMenu(menuOption);
    }

    /**
     * Releases what the activity set up: the rewarded prompt, billing connection, banner and
     * interstitial, the widget receiver and service, both threads and the session, then the
     * message receiver. Views are nulled, the executor shut down, pending handler messages removed
     * and location updates stopped before super.onDestroy.
     */
    @Override
    public void onDestroy() {

        cancelAlertDialog(rewardedAlertDialog);

        if (billingManager != null) {
            billingManager.endConnection();
        }

        AdvertisingUtils.destroyAds(bannerAdView, interstitialAd);

        // unregister broadcast receiver
        if (isReceiverFloatingWidgetRegistered && floatingWidgetBroadcastReceiver != null) {
            unregisterReceiver(floatingWidgetBroadcastReceiver);
            isReceiverFloatingWidgetRegistered = false;
        }
        if (isFloatingServiceRunning()) {
            stopService(new Intent(ChatApplication.getContext(), FloatingWidgetService.class));
        }

        // Stop threads
        stopThread();

        disconnect();

        ChatApplication.activityDestroyed();

        if (buttonBadgeNewMessage != null) {
            buttonBadgeNewMessage.setOnClickListener(null);
        }

        if (receiverMessage != null && isReceiverMessageRegistered) {
            try {
                unregisterReceiver(receiverMessage);
            } catch (IllegalArgumentException e) {
                //catch "Receiver not registered"
            }
            receiverMessage = null;
            isReceiverMessageRegistered = false;
        }

        // Clean
        buttonBadgeNewMessage = null;
        drawerAdapter = null;
        messageViewModel = null;
        firebaseAnalytics = null;
        initializeLifecycleOwner = null;
        arrayListShowTips = null;
        drawerLayout = null;
        linearLayoutLeftDrawer = null;
        frameLayoutAd = null;
        viewBeforeBanner = null;
        viewAfterBanner = null;
        listViewLeftDrawer = null;
        actionBarDrawerToggle = null;
        textviewTitle = null;
        menuOption = null;


        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }

        // Stop a message delayed (stop updating location through GPS)
        if (ownHandler != null) {
            // This removes the pending 204 stop message and every other message queued for this
            // activity.
            ownHandler.removeCallbacksAndMessages(null);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * To indicate that the location has changed.
     * 
     * @param location New Location
     */
    @Override
    public void onLocationChanged(Location location) {
        // Stop location update.
        locationManager.removeUpdates(this);
        // Update user gps coordinate
        new Thread(new Runnable() {
            // The first fix ends updates from both providers; only that location is sent to the
            // server on a worker thread, and failures are only printed.
            public void run() {
                try {
                    SignInActivity.manager.updateUserGPSCoordinate(location.getLatitude(), location.getLongitude());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Clear picture caches when the system is under memory pressure
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clear album picture album and profile
        pictureLoader.clearAlbumCache();
        pictureLoader.clearPictureCache();
    }

    /**
     * Called by RatingDialog for a negative rating; the feedback dialog starts with the chosen
     * stars and is skipped while the activity is finishing.
     */
    @Override
    public void onNegativeReview(int rating) {
        if (!isFinishing()) {
            RatingFeedbackDialog ratingFeedbackDialog = new RatingFeedbackDialog(this, SignInActivity.manager, progressBar);
            ratingFeedbackDialog.setTitle(getString(R.string.ratingFeedback_title));
            ratingFeedbackDialog.setText(getString(R.string.ratingFeedback_text));
            ratingFeedbackDialog.setPositiveButtonText(getString(R.string.send));
            ratingFeedbackDialog.setStars(rating);
            ratingFeedbackDialog.display();
        }
    }

    /**
     * Handles intents delivered to the running activity. setIntent is not called, so getIntent
     * still returns the launching intent, which is why both are logged; only the new one is routed
     * through handle.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getData() != null) {
            for (String paramName : intent.getData().getQueryParameterNames()) {
                Log.d(TAG, "onNewIntent intent  (MenuActivity) paramName " + paramName + " - value: " + intent.getData().getQueryParameter(paramName));
            }
        }

        if (getIntent() != null && getIntent().getData() != null) {
            for (String paramName : getIntent().getData().getQueryParameterNames()) {
                Log.d(TAG, "onNewIntent getIntent()  (MenuActivity) paramName " + paramName + " - value: " + getIntent().getData().getQueryParameter(paramName));
            }
        }

        handle(intent);
    }

    /**
     * Only the drawer toggle handles items here; for the rest it returns false, which lets the
     * platform offer them to the fragments.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return actionBarDrawerToggle.onOptionsItemSelected(item);
    }

    /**
     * Pauses the ad timer, records the elapsed time and unregisters the message receiver; one
     * unregisterReceiver call removes both filters registered in onResume.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        ChatApplication.activityPaused();
        setITOrRThreadOnPause();

        if (isReceiverMessageRegistered && receiverMessage != null) {
            unregisterReceiver(receiverMessage);
            isReceiverMessageRegistered = false;
        }

        // A consent refusal dialog left open is cancelled so it does not outlive the pause.
        if( ChatApplication.getInstance().getAppConsent().getCmpRefusedDialog()!= null)
            ChatApplication.getInstance().getAppConsent().getCmpRefusedDialog().forceCancel();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.syncState();
        }
    }

    /**
     * Required by LocationListener; provider changes are not acted on.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Code 1 forwards the location result to the search fragment when it is present. Code 2
     * continues the map flow, and a refusal asks again with the rationale forced. Code 3 hides and
     * destroys the recording dialog when audio is refused, then asks again with the rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Will be true if the permission was granted.
        boolean permission;

        switch (requestCode) {

            // Search location permission
            case 1:
                permission = PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_COARSE_LOCATION);
                Log.d(TAG, "onRequestPermissionsResult PERMISSION_REQUEST_LOCATION Granted: " + permission);
                Fragment frag_search = getSupportFragmentManager().findFragmentByTag("frag_tag_search");
                if (frag_search != null) {
                    Log.d(TAG, "onRequestPermissionsResult PERMISSION_REQUEST_LOCATION Granted: " + permission + " frag frag_tag_search");
                    ((SearchFragment) frag_search).updateViewAfterPermissionRequest(permission);
                }
                break;

            // Map location permission
            case PERMISSION_REQUEST_LOCATION:
                permission = PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_COARSE_LOCATION);
                Log.d(TAG, "onRequestPermissionsResult PERMISSION_REQUEST_LOCATION Granted: " + permission);
                if (permission) {
                    if (isGPSActivated()) {
                        Log.d(TAG, "checkPermission GSPActivated activated => GO TO MAP");
                        gotoMapAfterCheckingPermission();
                    } else {
                        Log.d(TAG, "checkPermission gpsActivated not activated => Display Alert Dialog ");
                        Dialogs.gpsActivationDialog(this, ChatApplication.getInstance().getString(R.string.gpsActivationRequiredTitle),
                                ChatApplication.getInstance().getString(R.string.gpsActivationRequiredText));
                    }
                } else {
                    Log.d(TAG, "checkPermission permission.ACCESS_COARSE_LOCATION NOT Granted => Call PermissionUtils.requestCoarseLocationPermission with rationale dialog forced");
                    PermissionUtils.requestCoarseLocationPermission(this, PERMISSION_REQUEST_LOCATION, true, true, true);
                }
                break;

            // Record message permission
            case PERMISSION_REQUEST_RECORD_AUDIO:
                permission = PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.RECORD_AUDIO);
                if(!permission) {

                    Log.d(TAG, "onRequestPermissionsResult RECORD_AUDIO NOT Granted => Destroy Record fragment");
                    Fragment frag = getSupportFragmentManager().findFragmentByTag("frag_tag_record_message_dialog");
                    if (frag != null && frag.getView() != null) {
                        frag.getView().setVisibility(View.GONE);
                        frag.onDestroy();
                    }

                    Log.d(TAG, "RECORD_AUDIO NOT Granted => Call PermissionUtils.requestRecordAudioPermission with rationale dialog forced");
                    PermissionUtils.requestRecordAudioPermission(this, PERMISSION_REQUEST_RECORD_AUDIO, true, true);
                }
                else
                {
                    Log.d(TAG, "onRequestPermissionsResult RECORD_AUDIO Granted => Continue");
                }
                break;
            default:

                Log.d(TAG, "onRequestPermissionsResult requestCode: " + requestCode + "not treated");
        }

    }

    /**
     * Checks Play services again, recreates billing or fetches configuration if needed, and
     * refreshes subscription purchases unless returning from a purchase. It then reruns the
     * consent check, the profile state chain and startThread, unpauses the ad timer, registers the
     * message receiver, stops the floating widget and marks the activity resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkGooglePlayServicesAvailable();

        if (billingManager == null) {
            billingManager = new BillingManager(this);
        }

        if (SignInActivity.manager.getConfiguration() == null) {
            getConfiguration();
        }

        // A return from purchaseSubscriptionProduct skips this one query and clears the flag, so
        // the next resume queries again.
        if (isPurchaseFlow) {
            isPurchaseFlow = false;
        } else {
            billingManager.querySubscriptionPurchasesAsync();

        }

        // Ensure RGPD popup is displayed
        boolean needToDisplayAlert = ChatApplication.getInstance().getAppConsent().needToDisplayAlert();
        if (needToDisplayAlert) {

            // Clean dialog when pressing home button and coming back
            Fragment frag = getSupportFragmentManager().findFragmentByTag("advantages_dialog_from_CMP");
            // A consent dialog fragment left from an earlier display is hidden and destroyed
            // before the alert is shown again.
            if (frag != null && frag.getView() != null) {
                frag.getView().setVisibility(View.GONE);
                frag.onDestroy();
            }

            ChatApplication.getInstance().getAppConsent().displayAlert(this);
        }

        getProfileState();

        startThread();

        // Timer management
        if (ITAndRThread != null && ITAndRThread.isPause()) {
            // Unpausing here means setITOrRThreadOnStart below skips its restart branch and only
            // resets lastITOrRDisplayingDate; the shortened restart happens in onStart, which runs
            // first.
            ITAndRThread.setPause(false);
        }
        setITOrRThreadOnStart();

        IntentFilter intentFilterDeleteMessage = new IntentFilter("com.m123.chat.android.library.DeleteProfileEvent");
        receiverMessage = new ReceiverMessage();
        // The same receiver instance is registered under two filters, so it receives both actions.
        registerReceiver(receiverMessage, intentFilterDeleteMessage, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilterPictureProfile = new IntentFilter("com.m123.chat.android.library.PictureProfileMenuUpdate");
        registerReceiver(receiverMessage, intentFilterPictureProfile, ContextCompat.RECEIVER_NOT_EXPORTED);

        isReceiverMessageRegistered = true;

        // The floating widget serves only while the app is in the background, so it is stopped
        // whenever this screen resumes.
        if (isFloatingServiceRunning()) {
            stopService(new Intent(ChatApplication.getContext(), FloatingWidgetService.class));
        }

        ChatApplication.activityResumed();
        AdsTrackingUtils.pushFile();

        // Manage notifications
        NotificationUtils.manageNotifications();
    }

    /**
     * Maps a fragment's simple class name to an analytics screen name and, for some screens, a
     * title resource. Example: DialogFragment gives Conversations with dialogsFragmentTitle;
     * MyProfileFragment gives Profile Settings with no title change; an unknown name gives null,
     * so nothing is tracked and the title stays.
     */
    public void onResumeFragment(String className, boolean bDisplayBannerAd) {
        int titleRes = 0;

        switch (className) {
            case "MyProfileFragment":
                className = "Profile Settings";
                break;
            case "DialogFragment":
                // Title
                titleRes = R.string.dialogsFragmentTitle;
                // Track with Analytics
                className = "Conversations";
                break;
            case "ContactFragment":
            case "FollowersFragment":
                // Track with Analytics
                className = "Contacts";
                break;
            case "MessageFragment":
                // Title
                titleRes = R.string.newMessagesFragmentTitle;
                // Track with Analytics
                className = "New Messages";
                break;
            case "SearchFragment":
                // Title
                titleRes = R.string.searchFragmentTitle;
                // Track with Analytics
                className = "Search";
                break;
            case "UsersFragment":
                titleRes = R.string.searchFragmentTitle;
                className = "SearchedUsers";
                break;
            case "CustomMapFragment":
                // No title
                // Track with Analytics
                className = "Map";
                break;
            case "AdvantagesFragment":
                // Title
                titleRes = R.string.myAdvantagesMenu;
                // Track with Analytics
                className = "Advantages";
               break;
            case "MessageFilteringFragment":
                // Title
                titleRes = R.string.filtersMessageTitle;
                // Track with Analytics
                className = "Messages filtering";
                break;
            case "SettingsFragment":
                // Title
                titleRes = R.string.parametersMenu;
                // Track with Analytics
                className = "Settings";
                break;
            case "AboutFrag":
                // Title
                titleRes = R.string.settingsAbout;
                // Track with Analytics
                className = "About";
                break;
            // WebViewFragment reports the same title and screen name as SettingsFragment.
            case "WebViewFragment":
                // Title
                titleRes = R.string.parametersMenu;
                // Track with Analytics
                className = "Settings";
                break;
                case "ProfilePictureSwipeFragment":
                    // No Title
                    // Track with Analytics
                    className = "ProfilePictureSwipe";
                    break;
            default:
                className = null;
                break;
        }

        // Update activity title

        onResumeFragment(className, titleRes > 0 ? ChatApplication.getInstance().getString(titleRes) : null, bDisplayBannerAd);
    }

    /**
     * Default for fragments that show the banner.
     */
    public void onResumeFragment(String className) {
        onResumeFragment(className, true);
    }

    /**
     * Runs before onResume, while the pause from onPause and onStop is still set, so this is where
     * the time away shortens the timer.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();

        setITOrRThreadOnStart();
    }

    /**
     * Repeats the pause from onPause; with the same lastITOrRDisplayingDate the recorded duration
     * grows to the stop time.
     */
    @Override
    public void onStop() {
        setITOrRThreadOnPause();

        super.onStop();
    }

    /**
     * Selection without a screen name.
     */
    public void selectItem(int position, boolean addToBack) {
        selectItem(position, addToBack, null);
    }

    /** Swaps fragments in the main content view */
    public void selectItem(int position, boolean addToBack, String screenName) {

        // Create a new fragment based on position
        Fragment fragment = null;
        // Highlight the drawer item and close the drawer once the fragment is displayed
        boolean closeDrawer = false;
        // addToBack does not touch the back stack; it only decides whether the switch counts as a
        // user action for the ad trigger. When a fragment is produced the back stack is emptied
        // before it replaces the content.
        switch (position) {
            // Users fragment
            case 0:
                // With a screen name, only lrw, lrm and fol select list variants 1, 2 and 3,
                // without highlighting the drawer; any other name leaves fragment null and the
                // current screen in place.
                if (!TextUtils.isEmpty(screenName)) {
                    switch (screenName) {
                        case "lrw":
                            fragment = UsersFragment.newInstance(1);
                            break;
                        case "lrm":
                            fragment = UsersFragment.newInstance(2);
                            break;
                        case "fol":
                            fragment = UsersFragment.newInstance(3);
                            break;
                        default:
                            break;
                    }
                } else {
                    fragment = UsersFragment.newInstance();
                    closeDrawer = true;
                }
                break;

            // My advantages fragment
            case 1:
                closeDrawer = true;
                fragment = AdvantagesFragment.newInstance();
                break;

            // New messages fragment
            case 2:
                // A non-activated profile gets the alert and no screen change.
                if (UserUtils.isNonActivated(profileState)) {
                    nonActivatedAccountAlert();
                } else {
                    closeDrawer = true;
                    fragment = MessageFragment.newInstance();
                }
                break;

            // Dialogs fragment
            case 3:
                closeDrawer = true;
                fragment = com.m123.chat.android.library.fragment.DialogFragment.newInstance();
                break;

            // Map fragment
            case 4:
                // Guests get the account creation prompt and the item is unchecked. For VIP users
                // the map opens through the permission checks, which highlight item 4 themselves,
                // so fragment stays null here.
                if (!SignInActivity.manager.isVIPUser()) {
                    listViewLeftDrawer.setItemChecked(position, false);
                    Dialogs.guestFeatureInformationDialog(this, CreateAccountActivity.class);
                    return;
                } else {
                    listViewLeftDrawer.setItemChecked(4, false);
                    checkLocationPermission();
                }
                break;

            // Buddies fragment
            case 5:
                if (!SignInActivity.manager.isVIPUser()) {
                    listViewLeftDrawer.setItemChecked(position, false);
                    Dialogs.guestFeatureInformationDialog(this, CreateAccountActivity.class);
                    return;
                } else {
                    if (UserUtils.isNonActivated(profileState)) {
                        nonActivatedAccountAlert();
                    } else {
                        closeDrawer = true;
                        fragment = ContactTabBarFragment.newInstance();

                    }
                }
                break;

            // Settings fragment
            case 6:
                if (UserUtils.isNonActivated(profileState)) {
                    nonActivatedAccountAlert();
                } else {
                    closeDrawer = true;
                    if (!TextUtils.isEmpty(screenName)) {
                        fragment = SettingsFragment.newInstance(screenName);
                    } else {
                        fragment = SettingsFragment.newInstance();
                    }
                }
                break;
            // GIFT
            case 7:
                // Position 7 opens only with a non-empty gift_url; without it nothing changes.
                if (!TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.gift_url))) {
                    closeDrawer = true;
                    fragment = WebViewFragment.newInstance(ChatApplication.getInstance().getString(R.string.gift_url),
                            ChatApplication.getInstance().getString(R.string.giftMenu), "Gift");
                }
                break;
            // Search fragment
            default:
                // Any other position, such as an index past the drawer entries, opens the search
                // form.
                closeDrawer = true;
                fragment = new SearchFragment();
                break;
        }

        if (fragment != null) {
            String tag = null;

            FragmentManager FM = getSupportFragmentManager();
            try {
                // Exceptions from popping during a state change are swallowed and the replace is
                // still attempted.
                while (FM.getBackStackEntryCount() > 0) {
                    FM.popBackStackImmediate();
                }
            } catch (Exception e) {
            }
            try {
                if (TextUtils.isEmpty(tag)) {
                    // commitAllowingStateLoss lets the switch happen even after
                    // onSaveInstanceState, though the change is then not part of the saved state.
                    FM.beginTransaction()
                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .replace(R.id.content_frame, fragment)
                            .commitAllowingStateLoss();
                } else {
                    FM.beginTransaction()
                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .replace(R.id.content_frame, fragment, tag)
                            .commitAllowingStateLoss();
                }
            } catch (Exception e) {
            }

            // Highlight the selected item and close the drawer
            if (closeDrawer) {
                listViewLeftDrawer.setItemChecked(position, true);
                drawerLayout.closeDrawer(linearLayoutLeftDrawer);
            }
            // Only selections made with addToBack true count toward the action counter, and only
            // when a fragment was produced.
            if (addToBack) {
                incrCounterAction();
            }
        }
    }

    /**
     * Sets isPurchaseFlow so the onResume after the billing screen skips its subscription query.
     * If the SkuDetails cannot be rebuilt from its JSON, the error is logged and no flow starts,
     * while the flag stays set until the next resume.
     */
    public void purchaseSubscriptionProduct(BillingSkuDetails billingSkuDetails, Handler chatHandler) {

        if (chatHandler != null) {
            this.handlerBillingPurchase = chatHandler;
        }

        try {

            isPurchaseFlow = true;
            billingManager.purchaseFlow(new SkuDetails(billingSkuDetails.getOriginalJson()), handlerBillingPurchase);

        } catch (Exception e) {
            Log.e(TAG, "purchaseSubscriptionProduct error on getting sku Json");
            e.printStackTrace();
        }

    }

    /**
     * Common end of every fragment resume: tracks the screen when named, sets the title when
     * given, may show the rating dialog, sets banner visibility, then tries to show a ready ad.
     * Example: false hides all banner views; true lets manageBannerAdVisibility decide with no
     * tag, that is, as the profile screen.
     */
    public void onResumeFragment(String className, String title, boolean bDisplayBannerAd) {
        if (!TextUtils.isEmpty(className)) {

            // Track with Analytics
            AnalyticsUtils.trackScreenView(getFirebaseAnalytics(), className, this.getClass().getSimpleName());
        }

        if (!TextUtils.isEmpty(title)) {

            setTitle(ViewUtils.getBoldAndUpperCaseScreenTitle(title));
        }

        // Rating manager
        isRatingDialogReady();

        // IT, Rewarded, Banner Ads
        if(!bDisplayBannerAd) {
            forceBannerAdInvisible();
        } else {
            manageBannerAdVisibility();
        }

        displayITorRewardedAd();
    }

    /**
     * Request an interstitial ad if allowed by the configuration and if ads are visible
     */
    public void requestInterstitialAd() {

        // Load an interstitial in this activity.
        if(!isITOrRLoading && !isITOrRReadyToDisplay) {

            // Same guards as the rewarded request: nothing while an ad is loading or ready, a
            // configuration that is null or allows interstitials, isAdViewVisible true, and an ad
            // unit id in the manifest metadata.
            boolean isAdAllowed = (SignInActivity.manager.getConfiguration() == null || SignInActivity.manager.getConfiguration().isAdITAllowed())
                    && AdvertisingUtils.isAdViewVisible();

            String adUnitId = AndroidUtils.getMetaDataValue(this, "alm_inter_adUnitId");
            if (!TextUtils.isEmpty(adUnitId) && isAdAllowed) {
                // Set before loadAd so overlapping triggers, such as the timer message and the
                // action counter, start only one load.
                isITOrRLoading = true;
                interstitialAd = new MaxInterstitialAd(adUnitId, this);

                // Optional: Add additional parameters to the ad request
                interstitialAd.setExtraParameter("content_url", "https://play.google.com/store/apps/details?id=" + this.getPackageName());

                interstitialAd.setListener(interstitialAdListener);
                interstitialAd.setRevenueListener(interstitialAdRevenueListener);
                interstitialAd.loadAd();

                // Timeout fallback
                interstitialTimeoutRunnable = () -> {
                    Log.w(TAG, "Interstitial load timed out");
                    if (interstitialAd != null && !interstitialAd.isReady()) {
                        interstitialAd.destroy();
                        interstitialAd = null;
                        isITOrRLoading = false;
                        isITOrRReadyToDisplay = false;
                    }
                };
                // After 10 s an ad that is still not ready is destroyed and both flags cleared; an
                // ad that became ready in time is left alone.
                interstitialTimeoutHandler.postDelayed(interstitialTimeoutRunnable, INTERSTITIAL_LOAD_TIMEOUT_MS);
            }
        }
    }

    /**
     * Locks the drawer closed for screens that hide it; unlocking also redraws the badges from the
     * stored count.
     */
    public void setDrawerState(boolean isDrawerEnabled) {
        if (isDrawerEnabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
            actionBarDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNDEFINED);
            actionBarDrawerToggle.syncState();
            displayNbNewMessages(messageViewModel.getMessageCountValue());
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBarDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBarDrawerToggle.syncState();
        }
    }

    /**
     * Disabled items also lose their icon, replaced by a transparent color.
     */
    public  void setEnabledMenu( int menu_id, Boolean b) {
        if( menuOption != null && menuOption.findItem(menu_id) != null) {
            menuOption.findItem(menu_id).setEnabled(b);
            menuOption.findItem(menu_id).setIcon(b ? R.drawable.three_dot : android.R.color.transparent);
        }
    }

    public void setSavedSex(int savedSex) {
        this.savedSex = savedSex;
    }

    /**
     * Writes into the custom action bar title, since initActionBar turns the built-in title off.
     */
    @Override
    public void setTitle(CharSequence title) {
        textviewTitle.setText(title);
    }

    /**
     * Returns false only when the not-show preference is set, and true otherwise.
     */
    public boolean shouldShowOnboardingProfileBottomSheet() {

        boolean hasSavedAnswers = appPreferences.getBooleanPrefs("PREFS_PROFILE_ONBOARDING_NOT_SHOW");
        long lastTimeAlertDisplayed = appPreferences.getLongPrefs("KEY_PREFS_PROFILE_ONBOARDING_LAST_SHOW");

        // Don't show bottomSheet if user asked not to show it again
        if (hasSavedAnswers) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        long timeDifference = currentTime - lastTimeAlertDisplayed;
        long hoursElapsed = TimeUnit.MILLISECONDS.toHours(timeDifference);

        return true;
    }

    /**
     * Shows the overlay permission tip when drawing over other apps is not allowed, the user has
     * not opted out, and this tip is not among those already shown.
     */
    public void showDialogWidgetPermission() {
        if(!Settings.canDrawOverlays(MenuActivity.this)) {
            boolean notShowAlert = appPreferences.getBooleanPrefs("PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW");
            if(!notShowAlert) {
                if (arrayListShowTips == null || arrayListShowTips.isEmpty() || !arrayListShowTips.contains(Constants.TIPS_WIDGET_NEWMESSAGES)) {
                    arrayListShowTips = Dialogs.widgetNewMessagesAlert(this, appPreferences, arrayListShowTips);
                }
            }
        }
    }

    /**
     * Show or hide new message badge button
     * 
     * @param bVisible Visibility
     */
    public void showHideButtonMessage(Boolean bVisible) {
        // INVISIBLE keeps the badge's space in the action bar, unlike the GONE used by
        // displayNbNewMessages.
        buttonBadgeNewMessage.setVisibility((bVisible ? View.VISIBLE : View.INVISIBLE));
    }

    /**
     * Show or hide menu
     * 
     * @param menuItemId Menu item ID
     * @param bVisible Boolean
     */
    public void showHideMenu(int menuItemId, Boolean bVisible) {

        // Visibility and enabled state move together; the overflow-style items also switch to a
        // transparent icon when hidden, and the others get their fixed icon back.
        if ((menuOption != null) && (menuOption.findItem(menuItemId) != null)) {
            menuOption.findItem(menuItemId).setVisible(bVisible);
            menuOption.findItem(menuItemId).setEnabled(bVisible);

            if (menuItemId == R.id.menu_overflow
                    || menuItemId == R.id.menu_profile_add_guest
                    || menuItemId == R.id.menu_profile_add
                    || menuItemId == R.id.menu_profile_remove) {
                menuOption.findItem(menuItemId).setIcon(bVisible ? R.drawable.three_dot : android.R.color.transparent);
            } else if (menuItemId == R.id.menu_search) {
            	menuOption.findItem(menuItemId).setIcon(R.drawable.search);
            } else if (menuItemId == R.id.menu_reset_form) {
                menuOption.findItem(menuItemId).setIcon(R.drawable.reset_form);
            } else if (menuItemId == R.id.menu_account_delete) {
                menuOption.findItem(menuItemId).setIcon(R.drawable.btn_delete_confirm_item);
            }
        }
    }

    /**
     * Show or hide menu item
     *
     * @param menuItemIds Menu item ID list
     * @param bVisible Boolean
     */
    public void showHideSubMenu(List<Integer> menuItemIds, Boolean bVisible) {

        // Only visibility changes; ids not in the menu are skipped.
        if ((menuOption != null) && (menuItemIds != null && !menuItemIds.isEmpty())) {
            for (int menuItemId : menuItemIds) {
                if (menuOption.findItem(menuItemId) != null) {
                    menuOption.findItem(menuItemId).setVisible(bVisible);
                }
            }
        }
    }

    // Implementation of receiving message from other activities / fragments
    public class ReceiverMessage extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored. A picture update refreshes the cached
            // user; a deleted profile clears the stored login, password and auto-login before
            // disconnecting, so the next launch cannot sign back in.
            if (!TextUtils.isEmpty(intent.getAction())) {
                String action = intent.getAction();
                switch (action) {
                    case "com.m123.chat.android.library.PictureProfileMenuUpdate":
                        // Get user profile
                        connectedUser = SignInActivity.manager.getUser();
                        break;
                    case "com.m123.chat.android.library.DeleteProfileEvent":
                        // Force disconnection when profile is deleted
                        // Empty login/password and auto login
                        appPreferences.clearPrefs("PREFERENCES_LOGIN");
                        appPreferences.clearPrefs("PREFERENCES_PASSWORD");
                        appPreferences.clearPrefs("PREFERENCES_AUTO_LOGIN");
                        disconnect();
                        break;
                }
            }
        }
    }

    /**
     * Called when the sign-in started in onCreate finishes: runs initialize if it has not yet run,
     * refreshes the user, and copies the four stored subscriber flags into the manager under their
     * subscription ids.
     */
    @Override
    public void signInComplete() {
        initializeUsingLifeCycle(null);

        // Update connected user
        connectedUser = SignInActivity.manager.getUser();
        // Subscription status
        SignInActivity.manager.updateSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID),
                appPreferences.getBooleanPrefs("PREFERENCES_PP_SUBSCRIBER"));
        // Subscription status
        SignInActivity.manager.updateSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID),
                appPreferences.getBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER"));
        // Subscription status
        SignInActivity.manager.updateSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID),
                appPreferences.getBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER"));
        // Subscription status
        SignInActivity.manager.updateSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID),
                appPreferences.getBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER"));
    }

    /**
     * Update advantage according to purchases
     *
     * @param purchase Purchase
     */
    public void updateAdvantagePurchased(Purchase purchase) {

        updateAdvantagePurchased(purchase, false);
    }

    /**
     * Update advantage according to purchases
     *
     * @param purchase Purchase
     * @param bForceEvent Boolean
     */
    public void updateAdvantagePurchased(Purchase purchase, boolean bForceEvent) {

        // Get purchases
        if (purchase != null) {
            // Each SKU in the purchase gets its own thread that registers the purchase token. A
            // null purchase skips this and the analytics update but still adjusts the banner.
            for (String sku : purchase.getSkus()) {
                new Thread(new Runnable() {
                    public void run() {
                        // Update RTDN token
                        SignInActivity.manager.setRTDNPurchaseToken(purchase.getPurchaseToken(), sku);
                    }
                }).start();
            }

            // Update user analytics subscriptions
            AnalyticsUtils.updateUserSubscriptionsProperties(firebaseAnalytics,
                    SignInActivity.manager, bForceEvent);
        }

        // Manage ad banner visibility
        if (!AdvertisingUtils.isAdViewVisible()) {
            // Hide ad views
            frameLayoutAd.setVisibility(View.GONE);
            AdvertisingUtils.enableBannerAutoRefresh(bannerAdView, false);
            imageViewAd_chat.setVisibility(View.GONE);
            imageViewAd_profile.setVisibility(View.GONE);
        }
        else {

            AdvertisingUtils.enableBannerAutoRefresh(bannerAdView, true);
        }
    }

    /**
     * Update profile birthdate and update view
     * 
     * @param progressBarEditProfileBirthdate ProgressBar
     * @param editProfileBirthdateDate New birthdate
     * @param profileEditBottomSheetDialogFragment EditProfileBottomSheetDialogFragment
     */
    public void updateProfileBirthdate(ProgressBar progressBarEditProfileBirthdate,
            Calendar editProfileBirthdateDate, EditProfileBottomSheetDialogFragment profileEditBottomSheetDialogFragment) {

        // Only the progress bar is toggled here; there is no button to disable.
        runOnUiThread(() -> ViewUtils.activeProgressBar(progressBarEditProfileBirthdate, true));

        executor.execute(() -> {

            String message;
            boolean isSuccess = false;

            try {
                // Only the birthdate argument carries a value; the other fields are passed as -1
                // or null.
                int statusCode = SignInActivity.manager.updateProfileInformations(-1,
                        editProfileBirthdateDate.getTime(), null, null, null, null, null, null);

                // Either age code shows minorsNotAllowed, the invalid birthdate code shows
                // birthdateInvalid, 0 reports success, and any other code or an exception shows
                // httpFailure.
                switch (statusCode) {

                // Minor not allowed to have access to VIP account
                case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
                case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2:
                    message = getString(R.string.minorsNotAllowed);
                    break;

                // Birthdate invalid format
                case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2:
                    message = getString(R.string.birthdateInvalid);
                    break;

                // No error
                case 0:
                    isSuccess = true;
                    message = getString(R.string.settings_profile_updated);
                    break;

                // Failed to update profile account
                default:
                    message = getString(R.string.httpFailure);
                    break;
                }
            } catch (Exception e) {
                Log.w("updateSettingsAccount", "Failed to update birthdate", e);
                message = getString(R.string.httpFailure);
            }

            // Display dialog
            String finalMessage = message;
            boolean finalIsSuccess = isSuccess;

            runOnUiThread(() -> {
                // Hide progress bar
                ViewUtils.activeProgressBar(progressBarEditProfileBirthdate, false);
                if (!TextUtils.isEmpty(finalMessage)) {
                    if (finalIsSuccess) {
                        ViewUtils.showPositiveToast(MenuActivity.this, finalMessage);
                        // Listeners refresh from ACTION_BIRTHDATE_UPDATED; the edit sheet closes
                        // only on success.
                        sendBroadcast(new Intent("com.m123.chat.ACTION_BIRTHDATE_UPDATED"));
                        incrCounterAction();

                        getFirebaseAnalytics().logEvent("settings_birthdate_change", null);

                        if(profileEditBottomSheetDialogFragment != null) {
                            profileEditBottomSheetDialogFragment.dismiss();
                        }
                    } else {
                        ViewUtils.showNegativeToast(MenuActivity.this, finalMessage);
                    }
                }
            });
        });
    }

    /**
     * Update profile comment and update view
     * 
     * @param editProfileCommentButton Edit profile comment button
     * @param progressBarEditProfileComment ProgressBar
     * @param newComment New comment
     */
    public void updateProfileComment(Button editProfileCommentButton, ProgressBar progressBarEditProfileComment,
            final String newComment, EditProfileBottomSheetDialogFragment profileEditBottomSheetDialogFragment) {

        // Same flow as deleteProfileComment, with one extra outcome: the invalid comment code
        // shows its own message.
        runOnUiThread(() -> {
            ViewUtils.activeProgressBar(progressBarEditProfileComment, true);
            editProfileCommentButton.setEnabled(false);
        });

        executor.execute(() -> {
            boolean isSuccess = false;
            String message;

            try {
                int statusCode = SignInActivity.manager.updateProfileComment(newComment);

                switch (statusCode) {
                // No error
                case 0:
                    message = getString(R.string.settings_profile_comment_updated);
                    isSuccess = true;
                    break;

                // Invalid comment profile
                case Constants.HTTP_RESPONSE_CODE_ERROR_COMMENT_INVALID:
                    message = getString(R.string.settings_profile_comment_invalid);
                    break;

                // Guest user or account not found: app must be reconnected
                case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                    // Reconnect
                    SignInActivity.manager.reconnectUser(this, pictureLoader);
                    // Display error
                    message = getString(R.string.httpFailure);
                    break;

                // Failed to update profile account
                default:
                    message = getString(R.string.httpFailure);
                    break;
                }
            } catch (Exception e) {
                Log.w("updateComment", "Failed to update comment", e);
                message = getString(R.string.httpFailure);
            }

            // Display dialog
            String finalMessage = message;
            boolean finalIsSuccess = isSuccess;
            runOnUiThread(() -> {
                // Hide progress bar
                ViewUtils.activeProgressBar(progressBarEditProfileComment, false);
                editProfileCommentButton.setEnabled(true);

                if (!TextUtils.isEmpty(finalMessage)) {
                    if (finalIsSuccess) {
                        ViewUtils.showPositiveToast(MenuActivity.this, finalMessage);
                        // The new text travels as extra_comment_new so receivers of
                        // ACTION_COMMENT_UPDATED have the value.
                        Intent intent = new Intent("com.m123.chat.ACTION_COMMENT_UPDATED");
                        intent.putExtra("extra_comment_new", newComment);
                        sendBroadcast(intent);
                        incrCounterAction();

                        if(profileEditBottomSheetDialogFragment != null) {
                            profileEditBottomSheetDialogFragment.dismiss();
                        }
                    } else {
                        ViewUtils.showNegativeToast(MenuActivity.this, finalMessage);
                    }
                }
            });
        });


    }

    /**
     * Update profile department and update view
     * 
     * @param progressBarEditProfileDepartment ProgressBar
     * @param newDepartment New department
     * @param profileEditBottomSheetDialogFragment EditProfileBottomSheetDialogFragment
     */
    public void updateProfileDepartment(ProgressBar progressBarEditProfileDepartment, final Department newDepartment,
            EditProfileBottomSheetDialogFragment profileEditBottomSheetDialogFragment) {

        runOnUiThread(() -> ViewUtils.activeProgressBar(progressBarEditProfileDepartment, true));

        executor.execute(() -> {

            String message;
            boolean isSuccess = false;

            try {
                // Get department id
                String departmentId = !TextUtils.isEmpty(newDepartment.getIdentifier()) ? newDepartment.getIdentifier() : null;
                String departmentLabel = !TextUtils.isEmpty(newDepartment.getLabel()) ? newDepartment.getLabel() : null;

                // Get user's current country
                String country = SignInActivity.manager.getUser().getCountry();
                // Update profile department
                int statusCode = SignInActivity.manager.updateProfileInformations(-1,
                        null, country, departmentId, null, null, departmentLabel, null);

                switch (statusCode) {
                // No error
                case 0:
                    message = getString(R.string.settings_profile_updated);
                    isSuccess = true;
                    break;

                // Failed to update profile account
                default:
                    message = getString(R.string.httpFailure);
                    break;
                }
            } catch (Exception e) {
                Log.w("updateSettingsAccount", "Failed to update department", e);
                message = getString(R.string.httpFailure);
            }

            // Display dialog
            String finalMessage = message;
            boolean finalIsSuccess = isSuccess;

            runOnUiThread(() -> {
                // Hide progress bar
                ViewUtils.activeProgressBar(progressBarEditProfileDepartment, false);

                if (!TextUtils.isEmpty(finalMessage)) {
                    if (finalIsSuccess) {

                        ViewUtils.showPositiveToast(MenuActivity.this, finalMessage);
                        sendBroadcast(new Intent("com.m123.chat.ACTION_DEPARTMENT_UPDATED"));
                        incrCounterAction();
                        getFirebaseAnalytics().logEvent("settings_department_change", null);

                        if(profileEditBottomSheetDialogFragment != null) {
                            profileEditBottomSheetDialogFragment.dismiss();
                        }
                    } else {
                        ViewUtils.showNegativeToast(MenuActivity.this, finalMessage);
                    }
                }
            });
        });
    }

    /**
     * Handles the Messages posted by this activity's worker threads, the timer and activation
     * threads and the session code. msg.what picks a navigation, session or ad action, and
     * msg.arg1 is checked separately for access errors, so one message can trigger one of each.
     */
    @Override
    public void updateView(Message msg) {
        switch (msg.what) {
        case Constants.HANDLER_MSG_TYPE_GO_TO_MAIN_ACTIVITY:
            goToMainActivity();
            break;
        case Constants.HANDLER_MSG_TYPE_GO_TO_NEW_MESSAGES_SCREEN: {
            // Unlike selectItem, these screens are added on top of the current fragment and put on
            // the back stack, so Back returns to it.
            MessageFragment frag = MessageFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                    .add(R.id.content_frame, frag)
                    .addToBackStack(null)
                    .commit();
        }
        break;
        case Constants.HANDLER_MSG_TYPE_GO_TO_SETTINGS_SCREEN: {
            SettingsFragment frag = SettingsFragment.newInstance((String)msg.obj);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                    .add(R.id.content_frame, frag)
                    .addToBackStack(null)
                    .commit();
        }
        break;
        case Constants.HANDLER_MSG_TYPE_DONE_PROFILE_STATE:
            checkChatAccessAuthorized();
            break;
        case Constants.HANDLER_MSG_TYPE_GO_TO_PROFILE_SCREEN: {
            ArrayList<com.m123.chat.android.library.bean.Dialog> dialogs = new ArrayList<>();
            // The profile opens inside a one-item pager built from the manager's dialog for that
            // user.
            dialogs.add(SignInActivity.manager.getDialog((User)msg.obj));
            ChatPagerFrag frag = ChatPagerFrag.newInstance(dialogs, 0, "PROFILE");
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                    .add(R.id.content_frame, frag)
                    .addToBackStack(null)
                    .commit();
            break;
        }

        // Sent 10 s after initLocationManager registered, to end updates when no fix has arrived.
        case Constants.HANDLER_MSG_TYPE_DONE_LOCATION: {
            // Stop location update
            locationManager.removeUpdates(MenuActivity.this);
        }
        break;

        // Same as the UI part of disconnect, without the session cleanup.
        case Constants.HANDLER_MSG_TYPE_DONE_DISCONNECT:
            // pop all fragments
            try {
                FragmentManager fragManager = getSupportFragmentManager();
                while (fragManager.getBackStackEntryCount() > 0) {
                    fragManager.popBackStackImmediate();
                }
            } catch (Exception e) {
            }
            stopThread();
            finish();
            // Animation
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            break;

        case Constants.NOTIFICATION_DIALOGS_UPDATED:
            sendBroadcast(new Intent("com.m123.chat.android.library.NewMessageEvent"));
            break;
        case Constants.HTTP_RESPONSE_CODE_ERROR_USER_GOPS:
            GOPSDialog();
            break;
        // Session errors reconnect on a new thread, with no picture loader passed.
        case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
        case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
            // Reconnect user
            new Thread(new Runnable() {
                public void run() {
                    try {
                        SignInActivity.manager.reconnectUser(MenuActivity.this, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            break;
        case Constants.NOTIFICATION_ACTIVATION_ALERT_DIALOG:
            displayAlertActivationAccount();
            break;
        // Timer-driven ad request, under the same condition as incrCounterAction; the head of
        // ITOrRFormat chooses the ad type.
        case Constants.NOTIFICATION_REFRESH_INTERSTITIEL:
            if(!isITOrRLoading || (interstitialAd == null && rewardedAd == null)) {
                String format = (ITOrRFormat != null && !ITOrRFormat.isEmpty()) ? ITOrRFormat.get(0) : null;
                if (!TextUtils.isEmpty(format)) {
                    if (format.equalsIgnoreCase(AD_FORMAT_REWARDED)) {
                        requestRewardedAd();
                    } else {
                        requestInterstitialAd();
                    }
                }
            }
            break;
        }

        // Each error case stops the progress bar and opens its access alert.
        switch (msg.arg1) {
            case Constants.HANDLER_MSG_TYPE_ERR_MOBILE_ID_BLOCKED:
                ViewUtils.activeProgressBar(progressBar, false);
                Dialogs.mobileIdForbiddenAccessAlert(MenuActivity.this, firebaseAnalytics, false, false, false);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_VPN_CONNECTION_ACTIVATED:
            case Constants.HANDLER_MSG_TYPE_ERR_ADDRESS_IP_BLOCKED:
                ViewUtils.activeProgressBar(progressBar, false);
                Dialogs.ipAddressForbiddenAccessAlert(MenuActivity.this, firebaseAnalytics, true, false, false);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_DNS_FORBIDDEN:
                ViewUtils.activeProgressBar(progressBar, false);
                Dialogs.adBlockerForbiddenAccessAlert(MenuActivity.this, firebaseAnalytics, false, true, false);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_REDIRECT_GOOGLE_PLAY:
                // Stop the progress bar
                ViewUtils.activeProgressBar(progressBar, false);
                // Expects two comma-separated values, passed in order to redirectAppDialog.
                // Example: "a,b" gives a and b; a string with one token throws on the second
                // nextToken and no dialog appears.
                String redirectionResult = (String) msg.obj;
                if (!TextUtils.isEmpty(redirectionResult)) {
                    try {
                        StringTokenizer tokenizer = new StringTokenizer(redirectionResult.toString(), ",");
                        Dialogs.redirectAppDialog(this, tokenizer.nextToken(), tokenizer.nextToken());
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
                break;
        }
    }

    /**
     * Drawer taps select by list position with addToBack true, so each tap that opens a screen
     * counts as an action.
     */
    public class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        private DrawerItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position, true);
        }
    }

    /**
     * With ads off, every ad view and both separators are hidden and auto-refresh stops. With ads
     * on, no tag or PROFILE shows the refreshing banner; CHAT shows the chat image ad when
     * WEB_AD_BANNER_CHAT_IMG_1 is non-empty, otherwise the banner frame without auto-refresh; any
     * other tag hides both. Example: CHAT with an empty image string gives a banner that does not
     * refresh.
     */
    public void manageBannerAdVisibility(String tag) {

        boolean isAdViewVisible = AdvertisingUtils.isAdViewVisible() ;

        // Manage ad banner visibility if required
        if (!isAdViewVisible) {
            // Hide ad views
            frameLayoutAd.setVisibility(View.GONE);
            AdvertisingUtils.enableBannerAutoRefresh(bannerAdView, false);
            imageViewAd_chat.setVisibility(View.GONE);
            imageViewAd_profile.setVisibility(View.GONE);
            viewBeforeBanner.setVisibility(View.GONE);
            viewAfterBanner.setVisibility(View.GONE);
        } else {

            boolean isProfileScreen = (TextUtils.isEmpty(tag)) ? true : tag.equalsIgnoreCase("PROFILE");
            boolean isChatScreen = !TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("CHAT");

            frameLayoutAd.setVisibility(isProfileScreen ? View.VISIBLE : View.GONE);
            AdvertisingUtils.enableBannerAutoRefresh(bannerAdView, isProfileScreen);
            imageViewAd_chat.setVisibility(isChatScreen ? View.VISIBLE : View.GONE);
            imageViewAd_profile.setVisibility(View.GONE);

            if (isChatScreen) {
                boolean linkIsEmpty = TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.WEB_AD_BANNER_CHAT_IMG_1));
                imageViewAd_chat.setVisibility(linkIsEmpty ? View.GONE : View.VISIBLE);
                frameLayoutAd.setVisibility(linkIsEmpty ? View.VISIBLE : View.GONE);
            }

            boolean hideViews = (isProfileScreen && imageViewAd_chat.getVisibility() != View.GONE && imageViewAd_profile.getVisibility() != View.GONE);
            viewBeforeBanner.setVisibility(hideViews ? View.GONE : View.VISIBLE);
            viewAfterBanner.setVisibility(hideViews ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Logs the call and starts the activity; a null intent is dropped without starting anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }

    /**
     * Drives the shared flags for interstitials: loaded sets ready, displayed sets visible, hidden
     * advances the schedule, and both failure paths reset everything and request a new
     * interstitial at once.
     */
    private final MaxAdListener interstitialAdListener = new MaxAdListener()
    {
        @Override
        public void onAdLoaded(final MaxAd ad)
        {
            Log.d( TAG, "interstitialAdListener onAdLoaded - AppLovin Exchange DSP name: " + ad.getDspName() );
            // Removing the timeout first keeps it from destroying this now-ready ad.
            interstitialTimeoutHandler.removeCallbacks(interstitialTimeoutRunnable);
            // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
            isITOrRLoading = false;
            isITOrRVisible = false;
            isITOrRReadyToDisplay = true;
        }

        @Override
        public void onAdDisplayed(final MaxAd ad)
        {
            Log.d( TAG, "interstitialAdListener onAdDisplayed" );
            isITOrRVisible = true;
            isITOrRReadyToDisplay = false;
        }

        @Override
        public void onAdHidden(final MaxAd ad)
        {
            Log.d( TAG, "interstitialAdListener onAdHidden" );
            interstitialAd = null;
            isITOrRVisible = false;
            lastITOrRDisplayingDate = Calendar.getInstance().getTime();
            // A closed interstitial advances the schedule and restarts the timer with the action
            // counter reset.
            startNextITOrRTimer();

            // NA and Donation
            if(SignInActivity.manager.isAdvantageAvailableOnApp()) {
                // The promotion depends on how many ads have been shown, as counted by
                // incrCounterIT, and is offered only when advantages are available in the app.
                PromotionalMessage promotionalMessage = DialogEvent.getPromotionalMessage(ChatApplication.getInstance().getCounterIT(), SignInActivity.manager);
                if (promotionalMessage != null) {
                    AdvantagePromotionDialog dialog = new AdvantagePromotionDialog(ChatApplication.getContext());
                    dialog.setTitle(ChatApplication.getInstance().getString(R.string.advantage));
                    dialog.setText(promotionalMessage.getText());
                    dialog.setDrawableId(promotionalMessage.getDrawableId());
                    dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
                    dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.noThanks));
                    dialog.setNeutralButtonText(ChatApplication.getInstance().getString(R.string.noDisplay));
                    dialog.setSkuProduct(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
                    dialog.display();
                }
            }
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
        {
            interstitialAd = null;
            isITOrRLoading = false;
            isITOrRVisible = false;
            isITOrRReadyToDisplay = false;
            // Requesting again at once works because the flags were just cleared.
            requestInterstitialAd();
            Log.e(TAG, "interstitialAdListener onAdDisplayFailed: " + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());
        }

        @Override
        public void onAdClicked(final MaxAd ad)
        {
            Log.d( TAG, "interstitialAdListener onAdClicked" );
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error)
        {
            interstitialTimeoutHandler.removeCallbacks(interstitialTimeoutRunnable);
            interstitialAd = null;
            isITOrRLoading = false;
            isITOrRVisible = false;
            isITOrRReadyToDisplay = false;
            // Each failure starts a new request straight away, so repeated failures keep retrying
            // without delay.
            requestInterstitialAd();
            Log.e(TAG, "interstitialAdListener onAdLoadFailed: " + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());

            // The waterfall details are only logged.
            MaxAdWaterfallInfo waterfall = error.getWaterfall();
            if (waterfall != null) {
                Log.d(TAG, "interstitialAdListener onAdLoadFailed - Waterfall Name and Test Name " + waterfall.getName() + ", " + waterfall.getTestName());
                Log.d(TAG, "interstitialAdListener onAdLoadFailed - Waterfall latency (ms) was: " + waterfall.getLatencyMillis());

                List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();
                for (MaxNetworkResponseInfo info : networkResponses) {
                    String networkResponse = "Network -> " + info.getMediatedNetwork() + "..."
                        + "latency: " + info.getLatencyMillis() + "..."
                        + "credentials: " + info.getCredentials() + " milliseconds..."
                        + "error: " + info.getError();
                    Log.d(TAG, "interstitialAdListener onAdLoadFailed - " + networkResponse);
                }
            }
        }
    };

    /**
     * Same flag handling as the interstitial, plus dismissal of the confirmation prompt when the
     * ad shows or fails; here the schedule advances in onUserRewarded, not in onAdHidden.
     */
    private final MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener()
    {
        @Override
        public void onAdLoaded(final MaxAd ad)
        {
            Log.d( TAG, "rewardedAdListener onAdLoaded - AppLovin Exchange DSP name:  " + ad.getDspName());
            rewardedTimeoutHandler.removeCallbacks(rewardedTimeoutRunnable);
            // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'
            isITOrRLoading = false;
            isITOrRVisible = false;
            isITOrRReadyToDisplay = true;
        }

        @Override
        public void onAdDisplayed(final MaxAd ad)
        {
            Log.d( TAG, "rewardedAdListener onAdDisplayed" );
            isITOrRVisible = true;
            isITOrRReadyToDisplay = false;
            // The prompt closes once the ad covers the screen.
            cancelAlertDialog(rewardedAlertDialog);
        }

        @Override
        public void onAdHidden(final MaxAd ad)
        {
            Log.d( TAG, "rewardedAdListener onAdHidden" );
            // Closing clears only the reference and the visible flag; the schedule and counters
            // change only when the reward callback runs.
            rewardedAd = null;
            isITOrRVisible = false;


        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
        {
            rewardedAd = null;
            isITOrRLoading = false;
            isITOrRVisible = false;
            isITOrRReadyToDisplay = false;
            requestRewardedAd();
            cancelAlertDialog(rewardedAlertDialog);
            Log.e(TAG, "rewardedAdListener onAdDisplayFailed: " + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());
        }

        @Override
        public void onAdClicked(final MaxAd ad)
        {
            Log.d( TAG, "rewardedAdListener onAdClicked");
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error)
        {
            rewardedTimeoutHandler.removeCallbacks(rewardedTimeoutRunnable);
            rewardedAd = null;
            isITOrRLoading = false;
            isITOrRVisible = false;
            isITOrRReadyToDisplay = false;
            // A failed load requests again immediately, like the interstitial path.
            requestRewardedAd();
            Log.e(TAG, "rewardedAdListener onAdLoadFailed: " + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());

            MaxAdWaterfallInfo waterfall = error.getWaterfall();
            if (waterfall != null) {
                Log.d(TAG, "rewardedAdListener onAdLoadFailed - Waterfall Name and Test Name " + waterfall.getName() + ", " + waterfall.getTestName());
                Log.d(TAG, "rewardedAdListener onAdLoadFailed - Waterfall latency (ms) was: " + waterfall.getLatencyMillis());

                List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();
                for (MaxNetworkResponseInfo info : networkResponses) {
                    String networkResponse = "Network -> " + info.getMediatedNetwork() + "..."
                            + "latency: " + info.getLatencyMillis() + "..."
                            + "credentials: " + info.getCredentials() + " milliseconds..."
                            + "error: " + info.getError();
                    Log.d(TAG, "rewardedAdListener onAdLoadFailed - " + networkResponse);
                }
            }
        }

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward maxReward)
        {
            Log.d( TAG, "rewardedAdListener onUserRewarded");
            rewardedAd = null;
            isITOrRVisible = false;
            // The reward restarts the schedule from now and dismisses any prompt still open.
            lastITOrRDisplayingDate = Calendar.getInstance().getTime();
            startNextITOrRTimer();
            cancelAlertDialog(rewardedAlertDialog);

        }
    };
    /**
     * Revenue callbacks only log the ad's details; as static anonymous classes they hold no
     * reference to the activity.
     */
    private static final MaxAdRevenueListener interstitialAdRevenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(final MaxAd ad) {
            double revenue = ad.getRevenue();
            String countryCode = AppLovinSdk.getInstance(ChatApplication.getContext()).getConfiguration().getCountryCode();
            String networkName = ad.getNetworkName();
            String adUnitId = ad.getAdUnitId();
            MaxAdFormat format = ad.getFormat();
            String placement = ad.getPlacement();

            String networkPlacement = ad.getNetworkPlacement();
            String revenuePrecison = ad.getRevenuePrecision();
            Log.d(TAG, "interstitialAdRevenueListener onAdRevenuePaid : " + revenue + "," + countryCode + "," + networkName + "," + adUnitId + "," + format.getLabel() + "," +placement+
                    "," + networkPlacement + "," + revenuePrecison);
        }
    };

    /**
     * Same logging for rewarded ads.
     */
    private static final MaxAdRevenueListener rewardedAdRevenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(final MaxAd ad) {
            double revenue = ad.getRevenue();
            String countryCode = AppLovinSdk.getInstance(ChatApplication.getContext()).getConfiguration().getCountryCode();
            String networkName = ad.getNetworkName();
            String adUnitId = ad.getAdUnitId();
            MaxAdFormat format = ad.getFormat();
            String placement = ad.getPlacement();

            String networkPlacement = ad.getNetworkPlacement();
            String revenuePrecison = ad.getRevenuePrecision();
            Log.d(TAG, "rewardedAdRevenueListener onAdRevenuePaid :" + revenue + ", " + countryCode + ", " + networkName + ", " + adUnitId + ", " + format.getLabel() + ", " + placement
            + ", " + networkPlacement + ", " + revenuePrecison);
        }
    };


}
