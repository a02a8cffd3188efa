/*
 * Stand-in for AdMob's com.google.android.gms.ads.InterstitialAd, which can't be had here. A plain
 * stand-in: it never has an ad, so isLoaded() stays false, loadAd() loads nothing and the
 * listener is never told an ad has loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    /** There is no ad service here: nothing is loaded. */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {
    }
}
