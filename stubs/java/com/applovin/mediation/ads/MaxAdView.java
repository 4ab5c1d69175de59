// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// An empty view: nothing is ever drawn in it. The app sets no listener on it, so loadAd(),
// startAutoRefresh(), stopAutoRefresh() and destroy() only record their state.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;

public class MaxAdView extends FrameLayout {

    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private boolean loaded;
    private boolean autoRefreshing;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, null, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public void loadAd() {
        if (!destroyed) {
            loaded = true;
        }
    }

    public void startAutoRefresh() {
        autoRefreshing = true;
    }

    public void stopAutoRefresh() {
        autoRefreshing = false;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        autoRefreshing = false;
    }
}
