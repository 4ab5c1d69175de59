// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// Only the members the app calls; the app only writes them into log lines.
package com.applovin.mediation;

import android.os.Bundle;

public interface MaxNetworkResponseInfo {

    String getMediatedNetwork();

    Bundle getCredentials();

    long getLatencyMillis();

    MaxError getError();
}
