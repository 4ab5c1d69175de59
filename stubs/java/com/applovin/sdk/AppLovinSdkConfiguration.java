// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// Only the member the app calls.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {

    String getCountryCode();
}
