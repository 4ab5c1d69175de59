/*
 * Application object shared by the whole process. onCreate stores the instance in a static field,
 * builds the CountryManager, and installs a global RxJava error handler and a Timber debug tree.
 * After that, the static accessors let any code reach the context and shared objects without
 * passing them around. Activities report their lifecycle through the static
 * activityCreated/Destroyed/Paused/Resumed calls, which keep the running and visible flags and log
 * foreground changes to Firebase Analytics. Manager, the OkHttp client, the consent helper and the
 * font are built on first request and then reused, while the counters and alert flags live only in
 * memory.
 */
package com.m123.chat.android.library.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.business.CountryManager;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.AppConsentUtils;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class ChatApplication extends Application {

    /**
     * Set true by activityCreated and false by activityDestroyed; static, so it can be read before
     * any code holds the instance.
     */
    private static boolean activityRunning;
    private static boolean activityVisible;

    private static CountryManager countryManager;
    private static ChatApplication instance;
    private AppConsentUtils appConsent;
    private Typeface fontCenturyGothic;
    private int counterAction;
    private int counterIT;
    private int counterMsgSent;
    private Manager manager;
    private boolean alertNotificationAlreadyDisplayed;
    private boolean alertNewsDisplayed;
    /**
     * Static even though the setters are instance methods, so every caller sees one value;
     * activityDestroyed puts it back to "" and openOrigin back to "open".
     */
    private static String openNotifName = "";
    private static String openOrigin = "open";


    /**
     * Built on the first call to getOkHttpClientInstance and reused after that.
     */
    OkHttpClient okHttpClientInstance;


    /**
     * Sets the same values Java would give these fields by default; the counters start at 0 for
     * each new process.
     */
    public ChatApplication() {
        this.counterAction = 0;
        this.counterIT = 0;
        this.counterMsgSent = 0;
        this.alertNotificationAlreadyDisplayed = false;
        this.alertNewsDisplayed = false;
    }

    public static void activityCreated() {
        activityRunning = true;
    }

    public static void activityDestroyed() {
        activityRunning = false;
        // Resets the launch origin, so a later launch that sets nothing reads "open" with an empty
        // notification name.
        openOrigin = "open";
        openNotifName = "";
    }

    /**
     * Goes through getContext, so it throws if called before onCreate has set the instance.
     */
    public static void activityPaused() {
        ChatApplication.activityVisible = false;
        AnalyticsUtils.trackLifecycleEvent(FirebaseAnalytics.getInstance(ChatApplication.getContext()), false);
    }

    public static void activityResumed() {
        ChatApplication.activityVisible = true;
        AnalyticsUtils.trackLifecycleEvent(FirebaseAnalytics.getInstance(ChatApplication.getContext()), true);
    }

    /**
     * Dereferences the static instance, so it throws NullPointerException until onCreate has run.
     */
    public static Context getContext() {
        return ChatApplication.getInstance().getApplicationContext();
    }

    public static CountryManager getCountryManager() {
        return countryManager;
    }

    public static ChatApplication getInstance() {
        return instance;
    }

    public static boolean isActivityRunning() {
        return activityRunning;
    }

    public static boolean isActivityVisible() {
        return ChatApplication.activityVisible;
    }

    public AppConsentUtils getAppConsent() {
        // Created on the first call and the same object returned after that.
        if (appConsent == null) appConsent = new AppConsentUtils();
        return appConsent;
    }

    public int getCounterAction() {
        return this.counterAction;
    }

    public int getCounterIT() {
        return this.counterIT;
    }

    public int getCounterMsgSent() {
        return this.counterMsgSent;
    }

    public Manager getManager() {
        // Built on the first call from the same configuration-id string resource that onCreate
        // passes to CountryManager.init.
        if (this.manager == null) {
            this.manager = new Manager(getInstance().getString(R.string.HTTP_CONFIGURATION_ID));
        }
        return this.manager;
    }

    public OkHttpClient getOkHttpClientInstance() {

        // 30 second connect and read timeouts
        if (okHttpClientInstance == null)
            okHttpClientInstance = new OkHttpClient.Builder()
                    .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                    .readTimeout(30000L, TimeUnit.MILLISECONDS)
                    .build();


        // Every caller gets the same client, so all requests share its connection pool and
        // timeouts.
        return okHttpClientInstance;
    }

    public String getOpenNotifName() {
        return openNotifName;
    }

    public String getOpenOrigin() {
        return openOrigin;
    }

    /**
     * Synchronized so that concurrent first calls load the asset font only once.
     */
    public synchronized Typeface getTypefaceCenturyGothic() {
        if (this.fontCenturyGothic == null)
            this.fontCenturyGothic = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
        return this.fontCenturyGothic;
    }

    public void incrCounterAction() {
        this.counterAction = this.counterAction + 1;
    }

    public void incrCounterIT() {
        this.counterIT = this.counterIT + 1;
    }

    public void incrCounterMsgSent() {
        this.counterMsgSent = this.counterMsgSent + 1;
    }

    public boolean isAlertNewsDisplayed() {
        return this.alertNewsDisplayed;
    }

    public boolean isAlertNotificationAlreadyDisplayed() {
        return this.alertNotificationAlreadyDisplayed;
    }

    public void setAlertNewsDisplayed(boolean displayed) {
        this.alertNewsDisplayed = displayed;
    }

    public void setAlertNotificationAlreadyDisplayed(boolean displayed) {
        this.alertNotificationAlreadyDisplayed = displayed;
    }

    public void setCounterAction(int counterAction) {
        this.counterAction = counterAction;
    }

    public void setCounterIT(int counterIT) {
        this.counterIT = counterIT;
    }

    public void setCounterMsgSent(int counterMsgSent) {
        this.counterMsgSent = counterMsgSent;
    }

    public void setOpenNotifName(String notifName) {
        openNotifName = notifName;
    }

    public void setOpenOrigin(String origin) {
        openOrigin = origin;
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/m123/chat/android/library/application/ChatApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();

        // Set before anything else here, so code that runs later in onCreate can already use
        // getInstance and getContext.
        ChatApplication.instance = this;
        ChatApplication.countryManager = new CountryManager();
        ChatApplication.countryManager.init(this.getString(R.string.HTTP_CONFIGURATION_ID));

        // Replaces RxJava's default for errors that cannot be delivered, which would otherwise go
        // to the thread's uncaught-exception handler; they are logged instead.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Timber.e("Error swallowed: " + throwable);
            }
        });

        // Until a tree is planted, Timber calls log nothing, so the error handler's messages only
        // appear once this line has run.
        Timber.plant(new Timber.DebugTree());
    }

}
