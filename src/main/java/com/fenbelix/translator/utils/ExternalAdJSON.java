/*
 * Fetches one promotional message from a remote JSON endpoint on a background task that the
 * constructor starts, then shows it as an alert dialog on the UI thread. The request carries the
 * app's package name, device language and version code, and the reply is mapped into an AdJSON
 * whose icon is downloaded separately. Answering the dialog stores a per-ad flag in the "ad_json"
 * preferences, so that id is skipped later unless the ad is marked force.
 */
package com.fenbelix.translator.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ExternalAdJSON {

    /**
     * Base endpoint; doInBackground appends the query string to it.
     */
    public static String URL =  "http://ads.example/appad.php";

    Context mContext;

    /**
     * JSON keys read from the reply; all of them except version_code are required.
     */
    public static String TAG_ID = "id";
    public static String TAG_FORCE = "force";
    public static String TAG_BLOCK = "block";
    public static String TAG_PACKAGE = "package";
    public static String TAG_URL = "url";
    public static String TAG_ICON = "icon";
    public static String TAG_TITLE = "title";
    public static String TAG_MESSAGE = "message";
    public static String TAG_LANGUAGE = "language";
    public static String TAG_STR_YES = "str_yes";
    public static String TAG_STR_NO = "str_no";
    public static String TAG_VERSION = "version_code";

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public ExternalAdJSON(Context context) {
        this.mContext = context;

        // Mode 0 is a private preferences file; the editor is kept for the dialog's click
        // handlers.
        prefs = mContext.getSharedPreferences("ad_json", 0);
        editor = prefs.edit();

        // Construction alone starts the fetch; the dialog appears later, when the task completes.
        new AdParse().execute();
    }

    public String getApplicationPackage() {
        return mContext.getPackageName();
    }

    public void showAd(final AdJSON ad) {
        // One key per ad id, e.g. id "7" gives "dontshowagain_7".
        final String code = "dontshowagain_"+ad.getId();

        Log.d("CODE", code);

        // Skips the dialog only when this id was already answered and the ad is not forced; a
        // forced ad is shown every time.
        if (prefs.getBoolean(code, false) && !ad.isForce()) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        String message = ad.getMessage();
        alertDialog.setMessage(message).setTitle(ad.getTitle())
                .setPositiveButton(ad.getLabelYes(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Accepting also marks the ad as seen before its url is opened in a viewer
                        // activity.
                        editor.putBoolean(code, true);
                        editor.commit();

                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse(ad.getUrl())));
                        dialog.dismiss();
                    }
                });

        // A blocking ad gets no negative button and ignores the back key, so the positive button
        // is the only way out.
        if (ad.isBlock())
            alertDialog.setCancelable(false);
        else
            alertDialog.setNegativeButton(ad.getLabelNo(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    if (editor != null) {
                        editor.putBoolean(code, true);
                        editor.commit();
                    }

                    dialog.dismiss();
                }
            });

        if (ad.getIcon() != null) {
            // Present only when the icon download returned a decodable image with status 200.
            BitmapDrawable bmp = new BitmapDrawable(ad.getIcon());

            alertDialog.setIcon(bmp);
        }

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Blocking GET, so it must run off the main thread; returns null for any status other than
     * 200, and also when the bytes do not decode as an image.
     */
    private Bitmap downloadBitmap(String url) throws IOException {
        HttpUriRequest request = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(request);

        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();

        if (statusCode == 200) {
            HttpEntity entity = response.getEntity();
            byte[] bytes = EntityUtils.toByteArray(entity);

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return bitmap;
        }

        return null;
    }

    private class AdParse extends AsyncTask<String, String, AdJSON> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected AdJSON doInBackground(String... args) {
            // Stays 0 when the package lookup fails, and that 0 is still sent.
            int vCode = 0;

            try {
                vCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            JSONParser jParser = new JSONParser();

            // Example: package com.fenbelix.translator, English locale and version 5 append
            // ?package=com.fenbelix.translator&language=en&version=5 to URL.
            String url = URL +"?package="+ getApplicationPackage();
            url +="&language="+ Locale.getDefault().getLanguage();
            url +="&version="+ vCode;

            Log.d("URL", url);

            // Getting JSON from URL
            JSONObject json = jParser.getJSONFromUrl(url);

            AdJSON ad = null;

            // No dialog follows when the parser gives back no object.
            if (json == null) {
                Log.i("APP", "JSON NULL");
                return null;
            }

            try {
                // Any missing required key or wrong type throws and drops the whole ad; only
                // version_code falls back, to 1.
                String id = json.getString(TAG_ID);
                String packageName = json.getString(TAG_PACKAGE);
                boolean force = json.getBoolean(TAG_FORCE);
                boolean block = json.getBoolean(TAG_BLOCK);
                String title = json.getString(TAG_TITLE);
                String message = json.getString(TAG_MESSAGE);
                String adUrl = json.getString(TAG_URL);
                String icon = json.getString(TAG_ICON);
                String language = json.getString(TAG_LANGUAGE);
                String labelYes = json.getString(TAG_STR_YES);
                String labelNo = json.getString(TAG_STR_NO);

                ad = new AdJSON();
                ad.setId(id);
                ad.setPackage(packageName);
                ad.setForce(force);
                ad.setBlock(block);
                ad.setTitle(title);
                ad.setMessage(message);
                ad.setUrl(adUrl);
                ad.setLanguage(language);
                ad.setLabelNo(labelNo);
                ad.setLabelYes(labelYes);
                ad.setIconUrl(icon);
                ad.setVersionCode(json.optInt(TAG_VERSION, 1));
            } catch (Exception e) {
                return null;
            }

            // A failed icon leaves the ad without one.
            try {
                ad.setIcon(downloadBitmap(ad.getIconUrl()));
            } catch (Exception e) {
                Log.i("APP", "ICON FAILED");
            }

            return ad;
        }

        @Override
        protected void onPostExecute(AdJSON ad) {
            // Runs on the UI thread, where the dialog may be shown; a null ad ends the flow
            // without any message.
            if (ad != null) {
                Log.i("EXIBIR", "AD");
                showAd(ad);
            }
        }
    }
}
