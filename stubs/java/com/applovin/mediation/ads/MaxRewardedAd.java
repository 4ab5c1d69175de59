// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// loadAd() reports onAdLoaded on the main thread and makes the ad ready; showAd() then
// reports onAdDisplayed and onAdHidden. No reward is ever granted (onUserRewarded is never
// called) and no revenue is paid. getInstance() gives a new ad each time.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;

public final class MaxRewardedAd {

    private final FullscreenAdState state;

    private MaxRewardedAd(String adUnitId) {
        this.state = new FullscreenAdState(adUnitId);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setExtraParameter(String key, String value) {
        state.setExtraParameter(key, value);
    }

    public void setListener(MaxRewardedAdListener listener) {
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
}
