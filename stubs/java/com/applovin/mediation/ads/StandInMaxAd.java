// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// The ad the stand-in's interstitial and rewarded ads hand to their listeners. It knows only
// its ad unit id: no network, exchange or placement served it, and it earns nothing.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;

final class StandInMaxAd implements MaxAd {

    private final String adUnitId;

    StandInMaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    // The app names no full-screen format, and reads the format only when revenue is paid,
    // which never happens here.
    @Override
    public MaxAdFormat getFormat() {
        return null;
    }

    @Override
    public String getDspName() {
        return null;
    }

    @Override
    public String getNetworkName() {
        return null;
    }

    @Override
    public String getPlacement() {
        return null;
    }

    @Override
    public String getNetworkPlacement() {
        return null;
    }

    @Override
    public double getRevenue() {
        return 0;
    }

    @Override
    public String getRevenuePrecision() {
        return null;
    }
}
