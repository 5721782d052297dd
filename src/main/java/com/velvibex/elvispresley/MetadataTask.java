/*
 * Fetches the /7.html page from the stream's own host in the background, strips its tags and
 * splits the text into a LookupResult. Failures are recorded in errorCode. onPostExecute then
 * calls onResult or onError on the main thread, depending on whether a result came back.
 */
package com.velvibex.elvispresley;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's /7.html page: current listeners, status,
 * peak, max, unique listeners, bitrate and the song title, which may hold commas.
 */
public class MetadataTask extends TrackInfoTask<String, LookupResult> {
    /** The page is not a status line. */
    static final int NOT_A_STATUS_LINE = -1;
    /** No connection or a broken answer. */
    static final int CONNECTION_FAILED = -2;
    /** The server has no status page: it is not such a server. */
    static final int NOT_A_STATUS_SERVER = -3;

    public interface LookupListener {
        void onResult(LookupResult result);

        void onError(String uri, int code);
    }

    private final LookupListener listener;
    private String uri;
    private int errorCode;

    public MetadataTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(String... uris) {
        // Kept in a field so onPostExecute can hand it to onError.
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            // Such servers answer the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200, such as 404, means the host has no such page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = NOT_A_STATUS_SERVER;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // Tags are removed, then the text is split into at most seven parts so commas in
                // the title stay in the last one: 12,1,40,100,9,128,A, B gives the title "A, B".
                String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                return new LookupResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = NOT_A_STATUS_LINE;
        } catch (IOException e) {
            errorCode = CONNECTION_FAILED;
        }
        return null;
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        // A null result always comes with errorCode set, either by the status check or by one of
        // the catch blocks.
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(uri, errorCode);
        }
    }
}
