/*
 * Hands the "language" string extra of each received broadcast to
 * MainActivity.setAutoDetectedLanguage, which gets null when the broadcast carries no such extra.
 */
package com.fenbelix.translator.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenbelix.translator.MainActivity;

public class AutoDetectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String language = intent.getStringExtra("language");
        MainActivity.setAutoDetectedLanguage(language);

    }
}
