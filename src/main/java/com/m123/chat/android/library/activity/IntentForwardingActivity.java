package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.AdsTrackingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;

/**
 * Launcher and deep-link trampoline. It asks for consent, which starts the ad SDK, whose callback
 * calls handleIntent (AppConsentUtils.initializeMobileAdsSdk). The intent is then forwarded to
 * MenuActivity when it is running, else to MainActivity, and this activity finishes.
 */
public class IntentForwardingActivity extends Activity {

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Routes the intent. Query parameters mark the opening as coming from a notification. The
     * screen ("sc") and target ("tg") of a link without a user guid are turned into the
     * GO_TO_SCREEN and tg extras MenuActivity.handle reads.
     */
    public void handleIntent(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        String goToScreen = null;
        String target = null;

        if (data != null && !data.getQueryParameterNames().isEmpty()) {
            ChatApplication.getInstance().setOpenOrigin(AdsTrackingUtils.AD_ORIGIN_NOTIF);
            String notifName = data.getQueryParameter(Constants.DL_PARAM_NOTIF_NAME);
            ChatApplication.getInstance().setOpenNotifName(TextUtils.isEmpty(notifName) ? "" : notifName);
            // A link naming its user (ug) goes on as data: MenuActivity.handle checks the guid first.
            if (TextUtils.isEmpty(data.getQueryParameter(Constants.DL_PARAM_USER_GUID))) {
                goToScreen = data.getQueryParameter(Constants.DL_PARAM_GO_TO_SCREEN);
                target = data.getQueryParameter(Constants.DL_PARAM_TARGET);
            }
        }

        Intent nextIntent;
        if (ChatApplication.isActivityRunning()) {
            // MenuActivity is singleTop: onNewIntent runs handle() on the existing instance.
            nextIntent = new Intent(ChatApplication.getContext(), MenuActivity.class);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            nextIntent = new Intent(ChatApplication.getContext(), MainActivity.class);
        }
        if (data != null) {
            nextIntent.setData(data);
        }
        if (!TextUtils.isEmpty(goToScreen)) {
            nextIntent.putExtra(Constants.BUNDLE_DATA_GO_TO_SCREEN, goToScreen);
        }
        if (!TextUtils.isEmpty(target)) {
            nextIntent.putExtra(Constants.DL_PARAM_TARGET, target);
        }

        startActivity(nextIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());

        // Leads to initializeMobileAdsSdk, whose callback calls handleIntent(getIntent()).
        ChatApplication.getInstance().getAppConsent().requestConsentInfoUpdate(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.trackScreenView(firebaseAnalytics, AnalyticsUtils.FIREBASE_SCREEN_NAME_INTENT_FORWARDING, getClass().getSimpleName());
    }
}
