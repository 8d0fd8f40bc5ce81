package com.fenbelix.translator.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON object with a GET request. Null when the request fails or the body is not a
 * JSON object.
 */
public class JSONParser {

    public JSONObject getJSONFromUrl(String url) {
        // Blocking: the request runs on the calling thread.
        String body = new WebRequest().get().to(url).executeSync();
        if (body == null)
            return null;

        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
