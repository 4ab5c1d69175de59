// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// Only the members the app calls.
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {

    String getName();

    String getTestName();

    long getLatencyMillis();

    List<MaxNetworkResponseInfo> getNetworkResponses();
}
