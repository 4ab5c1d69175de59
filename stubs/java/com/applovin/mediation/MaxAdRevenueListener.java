// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// Ads never pay here, so onAdRevenuePaid is never called.
package com.applovin.mediation;

public interface MaxAdRevenueListener {

    void onAdRevenuePaid(MaxAd ad);
}
