// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// Shared state of the stand-in's interstitial and rewarded ads. loadAd() reports onAdLoaded
// on the main thread and the ad is then ready; showAd() of a ready ad reports onAdDisplayed
// then onAdHidden on the main thread. Nothing fails, nothing is clicked, no reward is granted
// and no revenue is paid. After destroy() nothing more is reported.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.HashMap;
import java.util.Map;

final class FullscreenAdState {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MaxAd ad;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;
    private boolean destroyed;

    FullscreenAdState(String adUnitId) {
        this.ad = new StandInMaxAd(adUnitId);
    }

    void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    void loadAd() {
        if (destroyed) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                ready = true;
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }

    boolean isReady() {
        return ready && !destroyed;
    }

    void showAd() {
        if (!isReady()) {
            return;
        }
        ready = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                listener.onAdDisplayed(ad);
                listener.onAdHidden(ad);
            }
        });
    }

    void destroy() {
        destroyed = true;
        ready = false;
    }
}
