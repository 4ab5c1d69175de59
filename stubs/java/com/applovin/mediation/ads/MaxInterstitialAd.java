// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// loadAd() reports onAdLoaded on the main thread and makes the ad ready; showAd() then
// reports onAdDisplayed and onAdHidden. Nothing is shown and no revenue is paid.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public final class MaxInterstitialAd {

    private final FullscreenAdState state;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.state = new FullscreenAdState(adUnitId);
    }

    public void setExtraParameter(String key, String value) {
        state.setExtraParameter(key, value);
    }

    public void setListener(MaxAdListener listener) {
        state.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        state.setRevenueListener(listener);
    }

    public void loadAd() {
        state.loadAd();
    }

    public boolean isReady() {
        return state.isReady();
    }

    public void showAd(Activity activity) {
        state.showAd();
    }

    public void destroy() {
        state.destroy();
    }
}
