// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// Only the members the app calls.
package com.applovin.mediation;

public interface MaxAd {

    String getAdUnitId();

    MaxAdFormat getFormat();

    String getDspName();

    String getNetworkName();

    String getPlacement();

    String getNetworkPlacement();

    double getRevenue();

    String getRevenuePrecision();
}
