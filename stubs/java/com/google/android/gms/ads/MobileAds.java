package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK (not served by a registry): nothing to initialize, no ad
 * is ever served.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
