/*
 * Stand-in for Google Mobile Ads' AdListener (not served). With no ad server, no ad loads, so
 * nothing calls these.
 */
package com.google.android.gms.ads;

/**
 * Has only two of the real listener's callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
