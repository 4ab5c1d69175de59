// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// Only the members the app calls. The stand-in's loads and shows never fail, so it never
// hands out an error.
package com.applovin.mediation;

public interface MaxError {

    int getCode();

    String getMessage();

    int getMediatedNetworkErrorCode();

    String getMediatedNetworkErrorMessage();

    MaxAdWaterfallInfo getWaterfall();
}
