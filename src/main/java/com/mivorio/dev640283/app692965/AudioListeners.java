package com.mivorio.dev640283.app692965;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's listener figures on its Shoutcast server (the page /7.html of the
 * stream's host). The listener hears on the main thread: onResult with the figures, or onError
 * with the stream's URL and a code (-1 a reply in another format, -2 an I/O error, -3 an HTTP
 * error status) followed by onResult(LookupResult.empty()).
 */
final class AudioListeners extends AsyncTask<String, Void, LookupResult> implements Cancellable {

    interface Listener {
        void onResult(LookupResult result);

        default void onError(String url, int code) {
        }
    }

    /** Shoutcast servers answer /7.html only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final Listener listener;
    private String url;
    private int errorCode;

    AudioListeners(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                LookupResult result = LookupResult.parse(body.toString("UTF-8").replaceAll("<[^>]*>", ""));
                if (result == null) {
                    errorCode = -1;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(url, errorCode);
            listener.onResult(LookupResult.empty());
        }
    }
}
