// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// The setters only store their values.
package com.applovin.sdk;

public final class AppLovinSdkSettings {

    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings =
            new AppLovinTermsAndPrivacyPolicyFlowSettings();
    private boolean muted;

    AppLovinSdkSettings() {
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
