/*
 * Translates one text between two language codes on a background thread and reports the outcome to
 * an OnTranslationListener on the main thread. doInBackground obtains a bearer token by POST, then
 * sends a GET with text, from and to as query parameters and cuts the translated text out of the
 * XML reply. onPostExecute turns a null or blank result into onFail. The text, both languages and
 * the callback must be set before execute; the static helpers fetch and cache cookies and encode
 * multi-line text.
 */
package com.fenbelix.translator.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenbelix.translator.R;
import com.fenbelix.translator.Tradutor;
import com.fenbelix.translator.utils.WebRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class TranslateBingAPI extends AsyncTask<String, Void, String> {

    private String text;
    private String languageInput;
    private String languageOutput;
    private OnTranslationListener callback;
    private Context context;

    static final String API_URL = "http://api.microsofttranslator.com/V2/Http.svc/TranslateArray";

    /** The token, Translate and cookie page addresses; the start and the tests point them elsewhere. */
    public static String TOKEN_URL = "https://api.cognitive.microsoft.com/sts/v1.0/issueToken";
    public static String TRANSLATE_URL = "https://api.microsofttranslator.com/v2/Http.svc/Translate";
    public static String COOKIE_URL = "http://cn.bing.com/translator/?cc=";

    public TranslateBingAPI(Context c) {
        setContext(c);
    }

    /**
     * Returns the cookies cached in the Tradutor singleton, fetching and caching them when the
     * cached value is null or blank; a failed fetch caches null, so the next call tries again.
     */
    public static String getCookies() {
        String cookies = Tradutor.getInstance().getCookies();
        if (cookies == null || cookies.trim().equalsIgnoreCase("")) {
            cookies = getNativeCookies();
            Tradutor.getInstance().setCookies(cookies);
        }
        return cookies;
    }

    public static String getNativeCookies() {
        URL url = null;
        URLConnection connection = null;
        try {
            // The device's country code, lower-cased, is appended to the cookie page address, so
            // country "BR" adds "br".
            String region = Locale.getDefault().getCountry().toLowerCase();
            url = new URL(COOKIE_URL+region);
            connection = url.openConnection();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return null;
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }
        // getHeaderFields opens the connection itself, so the request is made here.
        Map<String, List<String>> header = connection.getHeaderFields();
        String s = null;
        if (header != null) {
            List<String> cookies = header.get("Set-Cookie");
            if (cookies == null) {
                return null;
            }

            // Each pattern runs over the list's toString, so all Set-Cookie headers are searched
            // as one string. The whole match is kept, name and trailing semicolon included, and a
            // missing cookie returns null.
            Pattern patternMTSTKN = Pattern.compile("mtstkn=(.*?);");
            Matcher matcherMTSTKN = patternMTSTKN.matcher(cookies.toString());
            String mtstkn;
            String muid;
            String muidb;
            if (matcherMTSTKN.find()) {
                mtstkn = matcherMTSTKN.group();
            } else {
                return null;
            }

            Pattern patternMUID = Pattern.compile("MUID=(.*?);");
            Matcher matcherMUID = patternMUID.matcher(cookies.toString());
            if(matcherMUID.find()) {
                muid =  matcherMUID.group();
            } else {
                return null;
            }

            Pattern patternMUIDB = Pattern.compile("MUIDB=(.*?);");
            Matcher matcherMUIDB = patternMUIDB.matcher(cookies.toString());
            if(matcherMUIDB.find()) {
                muidb =  matcherMUIDB.group();
            } else {
                return null;
            }
            // Joins the three as "mtstkn=…; MUID=…; MUIDB=…;".
            s = mtstkn + " " + muid + " " + muidb;
        }
        return s;
    }

    /**
     * Splits on newlines, URL-encodes each line with the platform default charset and wraps them
     * as a bracketed list joined by encoded commas; "a b\nc" gives ["a+b"%2C"c"].
     */
    public static String parseTextJSON(String text) {
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = URLEncoder.encode(lines[i]);
        }
        return  "[\""+TextUtils.join("\"%2C\"", lines)+"\"]";
    }



    public String getToken() {
        // Sends the string resource ad_mob_analytics_key in the Ocp-Apim-Subscription-Key header;
        // the body executeSync returns is used as the token as it stands.
        WebRequest w = new WebRequest().post().to(TOKEN_URL);
        w.setHeader("Ocp-Apim-Subscription-Key", getContext().getString(R.string.ad_mob_analytics_key));
        return w.executeSync();
    }

    public String translateOnRestAPI() {
        // appendQueryParameter encodes each value, so the text needs no escaping here.
        Uri builtUri = Uri.parse(TRANSLATE_URL).buildUpon()
                .appendQueryParameter("text", getText())
                .appendQueryParameter("from", getLanguageInput())
                .appendQueryParameter("to", getLanguageOutput())
                .build();
        String url = builtUri.toString();

        WebRequest w = new WebRequest().get().to(url);
        // A new token is fetched for every translation, so each call makes two requests.
        w.setHeader("Authorization", "Bearer "+getToken());
        return w.executeSync();
    }

    @Override
    protected String doInBackground(String... params) {

        String translatedString = null;

        // Runs off the main thread; the execute arguments are ignored, and the values come from
        // the fields set before execute.
        String jsonResponse = translateOnRestAPI();

        if (jsonResponse != null) {

            try {
                // Takes the text between the first "\">" and the following "</string>", with its
                // XML entities unescaped. For example, <string xmlns="…">Olá &amp; adeus</string>
                // yields Olá & adeus. Any parse error gives null.
                String start = "\">";
                String end = "</string>";
                int first = jsonResponse.indexOf(start);
                // The end tag is searched from the start marker's position, so an earlier
                // "</string>" cannot cut the text short.
                int last = jsonResponse.indexOf(end, first);
                translatedString = StringEscapeUtils.unescapeXml(jsonResponse.substring(first + start.length(), last));
            } catch (Exception ex) {
                translatedString = null;
            }
        }
        return translatedString;
    }

    @Override
    protected void onPostExecute(String translation) {
        // Runs on the main thread; whitespace-only text counts as a failure.
        if (translation == null || translation.trim().equals("")) {
            getCallback().onFail();
        } else {
            getCallback().onResult(translation);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLanguageInput() {
        return languageInput;
    }

    public void setLanguageInput(String languageInput) {
        this.languageInput = languageInput;
    }

    public String getLanguageOutput() {
        return languageOutput;
    }

    public void setLanguageOutput(String languageOutput) {
        this.languageOutput = languageOutput;
    }

    public OnTranslationListener getCallback() {
        return callback;
    }

    /**
     * Must be set before execute, since onPostExecute calls it without a null check.
     */
    public void setCallback(OnTranslationListener callback) {
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Used only to read the key string resource for the token request.
     */
    public void setContext(Context context) {
        this.context = context;
    }

}
