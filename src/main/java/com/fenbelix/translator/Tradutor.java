/*
 * Sets up process-wide services when the app starts and exposes the running instance through a
 * static field. onCreate picks an owner at random and installs a shared CookieManager. It then
 * starts OneSignal, opens the default preferences and initialises Mobile Ads with the app-id
 * string chosen for that owner. The instance also stores the last-used input and output languages,
 * with defaults based on the device locale, and builds sound file names.
 */
package com.fenbelix.translator;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.fenbelix.translator.utils.MoneyMaker;
import com.onesignal.OneSignal;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.Normalizer;
import java.util.Locale;

public class Tradutor extends Application {

    public static final int OWNER_GARRIDO = 1;
    public static final int OWNER_ALLAN = 2;
    public static final int TAB_DEFAULT = 0;
    public static final int TAB_HISTORY = 1;
    public static final String BROADCAST_APP_ID = "com.fenbelix.translator.APP_ID";
    /**
     * This default is overwritten by setRandomOwner on every launch.
     */
    public static int OWNER = OWNER_ALLAN;
    public static Tradutor instance;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    private String cookies;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before the owner check below, which picks the ads app id.
        setRandomOwner();

        CookieManager cm = new CookieManager();

        // Installs one process-wide cookie store, so HttpURLConnection requests share cookies.
        CookieHandler.setDefault(cm);


        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(false)
                .init();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();

        if (getOwner() == OWNER_ALLAN) {
            Log.w("APP OWNER", "JORDAN");
            MobileAds.initialize(this, getString(R.string.app_allan));
        } else {
            Log.w("APP OWNER", "REYES");
            MobileAds.initialize(this, getString(R.string.app_garrido));
        }

        // Assigned last, so getInstance returns null until onCreate has finished.
        instance = this;
    }

    public static int getOwner() {
        return OWNER;
    }

    public static void setRandomOwner() {
        int rand = MoneyMaker.randInt(1, 2);

        // A result of 1 selects owner 1; any other result selects owner 2.
        if (rand == 1)
            OWNER = OWNER_GARRIDO;
        else
            OWNER = OWNER_ALLAN;
    }

    public static Tradutor getInstance() {
        return instance;
    }

    public String getLocalLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCurrentOutputLanguage() {
        // English devices default to Spanish output; every other locale defaults to English.
        return (getLocalLanguage().equals("en") ? "es" : "en");
    }

    public String getCurrentInputLanguage() {
        return getLocalLanguage();
    }

    public void setLastInputLanguage(String s) {
        editor.putString("last_input_language", s);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    public String getLastInputLanguage() {
        // Before any language has been saved, this falls back to the device language.
        return preferences.getString("last_input_language", getCurrentInputLanguage());
    }

    public void setLastOutputLanguage(String s) {
        editor.putString("last_output_language", s);
        editor.commit();
    }

    public String getLastOutputLanguage() {
        return preferences.getString("last_output_language", getCurrentOutputLanguage());
    }

    @SuppressLint("NewApi")
    public static String getFilename(String text, String lang) {

        try {
            // NFD decomposition splits accented letters into base letters and combining marks,
            // which the ASCII filter then drops. For example, "Olá mundo feliz" with "pt" becomes
            // "Ola mundo feliz", is cut to "Ola mundo ", and is then trimmed and joined to give
            // "PT_ola_mundo.wav".
            text = Normalizer.normalize(text, Normalizer.Form.NFD);
            text = text.replaceAll("[^\\p{ASCII}]", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The length is cut to 10 before trimming, so leading or trailing spaces count toward the
        // 10 characters.
        if (text.length() > 10) {
            text = text.substring(0, 10);
        }

        text = text.trim().toLowerCase().replace(" ", "_");
        text = lang.toUpperCase() + "_" + text.toLowerCase();

        return text + ".wav";
    }

    public String getCookies() {
        return cookies;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }
}
