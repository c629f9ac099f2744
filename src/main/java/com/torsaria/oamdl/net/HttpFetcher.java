package com.torsaria.oamdl.net;

import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads text from a URL.
 */
public final class HttpFetcher {

    /**
     * Returns the whole body of a 200 response, or null for any other status or on any exception,
     * which is only logged.
     */
    public static String downloadText(String url) {
        String result = null;
        try {
            URL update = new URL(url);
            HttpURLConnection connection =
                    (HttpURLConnection) update.openConnection();
            // Gives up connecting after 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            connection.setRequestProperty(
                    "User-Agent",
                    new StringBuffer()
                            .append("Model: " + Build.MODEL + "--")
                            .append("Product: " + Build.PRODUCT + "--")
                            .append("Brand: " + Build.BRAND + "--")
                            .append("Device: " + Build.DEVICE + "--")
                            .append("Version-Release: " + Build.VERSION.RELEASE + ";")
                            .toString());

            if (connection.getResponseCode() == 200) {
                StringBuffer sb = new StringBuffer();
                InputStream is = connection.getInputStream();
                int b = 0;
                for (;;) {
                    b = is.read();
                    if (b == -1) {
                        break;
                    }
                    // Each byte becomes one char from 0 to 255, so the body is not decoded from
                    // any charset.
                    sb.append((char) b);
                }
                result = sb.toString();
                is.close();
            }
            connection.disconnect();
        } catch (Exception ex) {
            Log.e("WS", "xx_network error" + ex.toString());
        }
        return result;
    }
}
