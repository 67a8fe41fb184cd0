/*
 * Stand-in for the Google Mobile Ads SDK, which no package registry serves: only the members the
 * app calls. Loads always succeed and call back on the main thread; nothing is fetched or shown.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
