/*
 * Reveals and fills a banner ad view that already sits in an activity's layout, using a default
 * AdMob request.
 */
package com.fenbelix.translator.utils;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdBanner {

    AdView view;
    Activity context;

    public AdBanner(Activity context) {
        this.context = context;
    }

    public void show(int id) {

        // An id not found in the current layout gives null, and the next line then throws.
        view = (AdView) context.findViewById(id);

        view.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder().build();

        view.loadAd(adRequest);
    }

}
