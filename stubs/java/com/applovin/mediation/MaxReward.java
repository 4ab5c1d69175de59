// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// The app calls no member of it, and the stand-in never grants a reward.
package com.applovin.mediation;

public interface MaxReward {
}
