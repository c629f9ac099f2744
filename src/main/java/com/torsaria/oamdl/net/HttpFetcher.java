/*
 * Fetches a URL over HTTP and returns the response body decoded as UTF-8 text, or null when the
 * status is not 200 or any exception occurs. downloadText opens the connection, sends a User-Agent
 * built from device build fields, reads the body byte by byte, and disconnects in finally once a
 * connection exists.
 */
package com.torsaria.oamdl.net;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads text from a URL.
 */
public final class HttpFetcher {

    public static String downloadText(String url) {
        String result = null;
        HttpURLConnection connection = null;
        try {
            URL address = new URL(url);
            connection =
                    (HttpURLConnection) address.openConnection();
            // Bounds only the connect phase to 10 seconds; reads keep the connection's default
            // timeout.
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            // Labels model, product, brand, device and release, joining them with "--" and ending
            // with ";".
            connection.setRequestProperty(
                    "User-Agent",
                    new StringBuffer()
                            .append("Model: " + Build.MODEL + "--")
                            .append("Product: " + Build.PRODUCT + "--")
                            .append("Brand: " + Build.BRAND + "--")
                            .append("Device: " + Build.DEVICE + "--")
                            .append("Version-Release: " + Build.VERSION.RELEASE + ";")
                            .toString());

            // Other 2xx codes also leave result null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream is = connection.getInputStream();
                int b = 0;
                for (;;) {
                    b = is.read();
                    if (b == -1) {
                        break;
                    }
                    body.write(b);
                }
                // Decodes only after all bytes are buffered, so multi-byte characters are never
                // split.
                result = body.toString("UTF-8");
                is.close();
            }
        } catch (Exception ex) {
            Log.e("WS", "xx_network error" + ex.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }
}
