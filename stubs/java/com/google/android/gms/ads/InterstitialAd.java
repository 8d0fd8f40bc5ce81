package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK's interstitial: a load reports failure to the listener
 * (set before or after it), isLoaded() stays false and show() shows nothing.
 */
public class InterstitialAd {

    private AdListener adListener;
    private boolean failed;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
    }

    public void loadAd(AdRequest request) {
        failed = true;
        if (adListener != null)
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
        // Unlike the SDK, a listener set later still hears the failure.
        if (failed)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
