/*
 * Loads a full-screen interstitial whose unit id depends on the owner Tradutor reports, and shows
 * it either as soon as loading ends, when the onLoad flag is set, or on a later show() call.
 * request() must run before show(), because show() reads the ad object request() creates.
 */
package com.fenbelix.translator.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenbelix.translator.R;
import com.fenbelix.translator.Tradutor;

public class AdInterstitial {

    /**
     * When true, the ad is shown the moment loading finishes instead of waiting for show().
     */
    private boolean onLoad;

    InterstitialAd interstitial;

    Activity context;

    public AdInterstitial(Activity context) {
        this.context = context;
        onLoad = false;
    }

    public void request() {
        interstitial = new InterstitialAd(context);

        if (Tradutor.getOwner() == Tradutor.OWNER_GARRIDO) {
            Log.w("LOAD INTER", "PARTNER_ONE");
            interstitial.setAdUnitId(context.getString(R.string.inter_garrido));
        } else {
            Log.w("LOAD INTER", "PARTNER_TWO");
            interstitial.setAdUnitId(context.getString(R.string.inter_allan));
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        interstitial.loadAd(adRequest);

        // onAdLoaded reads the flag only when loading ends, so setOnLoad can still be changed
        // after request().
        interstitial.setAdListener(new AdListener(){
            public void onAdLoaded() {
                if (isOnLoad()) {
                    interstitial.show();
                }
            }

            public void onAdFailedToLoad(int errorCode) {
            }
        });

    }

    public void show() {
        // Does nothing while the ad is still loading or after it failed to load.
        if (interstitial.isLoaded()) {
            Log.d("APP", "SHOW2");
            interstitial.show();
        }
    }

    public boolean isOnLoad() {
        return onLoad;
    }

    public void setOnLoad(boolean onLoad) {
        this.onLoad = onLoad;
    }
}
