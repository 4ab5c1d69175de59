/*
 * Gathers ad consent through Google's User Messaging Platform, reads the IAB TCF consent strings
 * that end up in default shared preferences, and starts the AppLovin SDK once ads may be
 * requested. requestConsentInfoUpdate is the entry point: it clears the one-shot init flag,
 * refreshes consent, shows the form when required, and calls initializeMobileAdsSdk both right
 * away and from the form callback, with the AtomicBoolean letting only the first call through.
 * When initialization completes, the activity's intent is forwarded. needToDisplayAlert combines
 * the privacy-options status, the TCF check and the user's subscription to decide on the refusal
 * dialog, which showPrivacyOptionsForm shows after the form closes without error.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.IntentForwardingActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.view.alertDialog.CMPRefusedDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class AppConsentUtils {
    /**
     * Null until requestConsentInfoUpdate runs and replaced on every call, so
     * isPrivacyOptionsRequired reads whatever the latest request produced.
     */
    private ConsentInformation consentInformation;
    /**
     * One-shot guard for SDK initialization; requestConsentInfoUpdate resets it to false and
     * initializeMobileAdsSdk flips it to true.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Holds the dialog built by the most recent displayAlert call, null before the first one.
     */
    CMPRefusedDialog cmpRefusedDialog ;

    /**
     * True only when every listed purpose position holds '1' and the vendor flag is set. For
     * example, a purpose string of "11" fails at purpose 3 because it is shorter than 3, whatever
     * the vendor string says.
     */
    private boolean canShowPersonalizedAds() {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(ChatApplication.getContext());
        // Missing keys come back as "", and every position check on an empty string returns false,
        // so no stored consent means no personalized ads.
        String purposeConsent = preferenceManager.getString("IABTCF_PurposeConsents",""); // 1 means agree; 0 means decline
        String vendorConsent = preferenceManager.getString("IABTCF_VendorConsents",""); // 1 means agree; 0 means decline
        Timber.tag("AppConsentUtils").d("canShowPersonalizedAds: purposeConsent: %s", purposeConsent);
        Timber.tag("AppConsentUtils").d("canShowPersonalizedAds: vendorConsent: %s", vendorConsent);

        boolean hasGoogleVendorConsent = hasAttribute(vendorConsent, 755); // only google vendor
        Timber.tag("AppConsentUtils").d("canShowPersonalizedAds: hasGoogleVendorConsent: %s", hasGoogleVendorConsent);


        // purposes that must all be granted
        List<Integer> requiredPurposeConsents = new ArrayList<>();
        requiredPurposeConsents.add(1);
        requiredPurposeConsents.add(3);
        requiredPurposeConsents.add(4);
        requiredPurposeConsents.add(2);
        requiredPurposeConsents.add(7);
        requiredPurposeConsents.add(9);
        requiredPurposeConsents.add(10);

        return hasConsentFor(requiredPurposeConsents, purposeConsent, hasGoogleVendorConsent);
    }

    /**
     * Reads a 1-based position in a '0'/'1' string. For "101": index 1 gives '1' (true), index 2
     * gives '0' (false), index 4 exceeds the length 3 (false).
     */
    private boolean hasAttribute(String input, int index) {
        if (input == null) {
            return false;
        } else {
            return input.length() >= index && input.charAt(index-1) == '1';
        }
    }

    /**
     * Returns at the first purpose that is not granted, so the vendor flag is only returned once
     * all purposes pass.
     */
    private boolean hasConsentFor(List<Integer> indexes, String purposeConsent, boolean vendorConsent) {
        for (Integer i : indexes) {
            if (!hasAttribute(purposeConsent, i)) {
                Timber.tag("AppConsentUtils").d("hasConsentFor: denied for purpose: " + i);
                return false;
            }
        }
        Timber.tag("AppConsentUtils").d("hasConsentFor: " + vendorConsent);
        return vendorConsent;
    }

    private void initializeMobileAdsSdk(final Activity activity) {
        // getAndSet returns the previous value, so only the first call after a reset continues and
        // later calls return at once.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Mobile Ads SDK.
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration
                        .builder(AndroidUtils.getMetaDataValue(activity, "applovin.sdk.key"))
                        .setMediationProvider("max")
                .build();

        Context context = ChatApplication.getContext();
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled( true );
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(
                Uri.parse(ChatApplication.getInstance().getResources().getString(R.string.privacyStatement_link))
        );
        settings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri(
                Uri.parse(ChatApplication.getInstance().getResources().getString(R.string.cgu_link))
        );

        AdSettings.setDataProcessingOptions(new String[]{});


        // The listener runs once initialization completes, which may happen after this method has
        // returned.
        AppLovinSdk.getInstance( context ).initialize( initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                AppLovinSdk.getInstance( ChatApplication.getContext() ).getSettings().setMuted( true ); // silence videos

                // AppLovin SDK is initialized, forward the intent
                ((IntentForwardingActivity)activity).handleIntent(activity.getIntent());
            }
        } );
    }

    /**
     * Builds a new dialog on every call and replaces the stored one, so getCmpRefusedDialog
     * returns only the latest.
     */
    public void displayAlert(FragmentActivity activity) {
        cmpRefusedDialog = new CMPRefusedDialog(activity);
        cmpRefusedDialog.setTitle(ChatApplication.getInstance().getString(R.string.alertCMPRefusedTitle));
        cmpRefusedDialog.setText(ChatApplication.getInstance().getString(R.string.alertCMPRefusedText));
        cmpRefusedDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.alertCMPRefusedPositiveButton));
        cmpRefusedDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.alertCMPRefusedNegatvieButton));
        cmpRefusedDialog.display();
    }

    public CMPRefusedDialog getCmpRefusedDialog() {
        return cmpRefusedDialog;
    }

    /**
     * Returns false before requestConsentInfoUpdate has assigned consentInformation.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public boolean needToDisplayAlert() {
        Manager businessManager = ChatApplication.getInstance().getManager();
        // VIP users holding either subscription never get the alert.
        boolean isSub = businessManager.isVIPUser() &&
                (businessManager.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID))
                        || businessManager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)));
        // Only the consent checks are inside the try; failures there are logged and treated as no
        // alert needed.
        try {
            return isPrivacyOptionsRequired() && !canShowPersonalizedAds() && !isSub;
        } catch (Exception e) {
            Timber.tag("AppConsentUtils").e("needToDisplayAlert exception: %s", e.getMessage());
            return false;
        }
    }


    /**
     * Resetting the guard here lets initialization run again for the activity passed in this time.
     */
    public void requestConsentInfoUpdate(Activity activity) {
        // Set tag for under age of consent. false means users are not under age
        // of consent.
        isMobileAdsInitializeCalled.set(false);
        ConsentRequestParameters params = new ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(ChatApplication.getContext());
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    // Runs after the consent info refresh succeeds; a form error is only logged
                    // and still falls through to the canRequestAds check.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired( activity, formError -> {
                                if (formError != null) {
                                    Timber.tag("AppConsentUtils").e("loadAndShowConsentFormIfRequired() - Error : " +  formError.getErrorCode() + ","+ formError.getMessage());
                                }

                            if ( consentInformation.canRequestAds()) {
                                Timber.tag("AppConsentUtils").d(" requestConsentInfoUpdate Consent has been gathered => initAds and call handleIntent");
                                initializeMobileAdsSdk(activity);
                            }
                            else {
                                Timber.tag("AppConsentUtils").d(" requestConsentInfoUpdate Consent has NOT been gathered");

                            }

                    });
                },
                requestConsentError -> Timber.tag("AppConsentUtils").e("requestConsentInfoUpdate() - Error :" +requestConsentError.getErrorCode()+ ", "+requestConsentError.getMessage())
        );

        // Checks consent already stored from an earlier session, so ads can start without waiting
        // for the refresh; if the callback also succeeds, the guard stops a second initialization.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk(activity);
        }
    }



    /**
     * The activity must be a FragmentActivity, because the refusal alert is built from it after
     * the form closes.
     */
    public void showPrivacyOptionsForm(final Activity activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(
                activity,
                formError -> {
                    if (formError != null) {
                        Timber.tag("AppConsentUtils").e("showPrivacyOptionsForm() - Error : " + formError.getErrorCode()+", "+formError.getMessage());
                        return;
                    }

                    if (needToDisplayAlert()) {
                        displayAlert((FragmentActivity) activity);
                    }
                });
    }

}
