/*
 * Stand-in for AdMob's com.google.android.gms.ads.AdListener, which can't be had here. The
 * InterstitialAd stand-in never has an ad, so none of these callbacks is ever made.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
