/*
 * Built by chaining get or post and to, plus any setHeader calls. executeSync then opens an
 * HttpURLConnection, sends the headers and reads the whole body into memory. It blocks until the
 * response is read, so on Android it must be called off the main thread.
 */
package com.fenbelix.translator.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain HTTP request run on the calling thread. executeSync gives the response body, or null
 * when the request fails or is not answered with 200.
 */
public class WebRequest {

    private String method = "GET";
    private String url;
    /**
     * Insertion-ordered, so headers go out in the order they were first set; setting the same name
     * twice keeps only the last value.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();

    public WebRequest get() {
        method = "GET";
        return this;
    }

    public WebRequest post() {
        method = "POST";
        return this;
    }

    public WebRequest to(String url) {
        this.url = url;
        return this;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public String executeSync() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A POST sends an empty body: output is enabled and the stream is closed without
            // writing anything.
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            // Any other status, including 201 or 204, yields null, and its body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = input.read(buffer)) > 0) {
                body.write(buffer, 0, length);
            }
            input.close();
            // Decoded as UTF-8, whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
