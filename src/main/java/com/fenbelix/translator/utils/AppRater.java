/*
 * Keeps its state in the private apprater preferences under launch_count, date_firstlaunch and
 * dontshowagain. Each call to app_launched counts one launch, stamps the first-launch time once
 * and commits, and only then tests both thresholds, so a launch is recorded whether or not the
 * dialog appears. showRateDialog writes through the editor that app_launched created, so its
 * buttons update the same file.
 */
package com.fenbelix.translator.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fenbelix.translator.R;

/**
 * Counts launches and asks once to rate the app when enough launches and days have passed.
 * "Rate" and "No, thanks" stop it for good; "Remind me later" asks again on a later launch.
 */
public class AppRater {

    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * True when the prompt was shown on this launch.
     */
    public static boolean app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // Once this flag is set, launches stop being counted and the prompt never returns.
        if (prefs.getBoolean("dontshowagain", false))
            return false;

        SharedPreferences.Editor editor = prefs.edit();

        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero marks a first launch that has not yet been stamped.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", dateFirstLaunch);
        }
        editor.commit();

        // Both thresholds must hold. With DAYS_UNTIL_PROMPT at 3, the wait is 3 * 24L * 60 * 60 *
        // 1000 = 259,200,000 ms, and the 24L keeps the product in long arithmetic. A seventh
        // launch two days after the first returns false; a ninth launch four days after it returns
        // true.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(mContext, editor);
            return true;
        }
        return false;
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        String appName = mContext.getString(R.string.app_name);

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.rate_title, appName))
                .setMessage(mContext.getString(R.string.rate_message, appName))
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + mContext.getPackageName())));
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
