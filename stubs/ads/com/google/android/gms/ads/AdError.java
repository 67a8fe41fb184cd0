/*
 * Stand-in for the Google Mobile Ads SDK, which no package registry serves: only the members the
 * app calls. Loads always succeed and call back on the main thread; nothing is fetched or shown.
 */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
