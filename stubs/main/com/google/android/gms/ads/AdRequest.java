/*
 * Stand-in for AdMob's com.google.android.gms.ads.AdRequest, which can't be had here: an empty
 * request, built as MainActivity builds it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
