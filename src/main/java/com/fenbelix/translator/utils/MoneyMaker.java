/*
 * Holds two static ad helpers: an inclusive random integer picker and a banner loader that chooses
 * its layout slot by owner.
 */
package com.fenbelix.translator.utils;

import android.app.Activity;
import android.util.Log;

import com.fenbelix.translator.R;
import com.fenbelix.translator.Tradutor;

import java.util.Random;

public class MoneyMaker {

    public static int randInt(int min, int max) {
        Random rand = new Random();

        // Both ends are included: randInt(2, 5) draws nextInt(4), giving 0..3, plus 2, giving
        // 2..5; max must not be below min.
        return rand.nextInt((max - min) + 1) + min;
    }

    public static void showBanner(Activity activity) {
        AdBanner banner = new AdBanner(activity);

        if (Tradutor.getOwner() == Tradutor.OWNER_GARRIDO) {
            Log.w("LOAD BANNER", "PARTNER_ONE");

            banner.show(R.id.adGarrido);
        } else {
            Log.w("LOAD BANNER", "PARTNER_TWO");

            banner.show(R.id.adLeandro);
        }
    }

}
