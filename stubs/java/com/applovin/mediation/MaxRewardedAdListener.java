// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// The stand-in never grants a reward, so onUserRewarded is never called.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
