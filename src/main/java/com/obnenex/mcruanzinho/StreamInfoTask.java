package com.obnenex.mcruanzinho;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream's host and port and reads its listener statistics.
 * A failure is reported with the stream's URL and a code: -1 no stats page and -3 an unreadable one (both
 * permanent), -2 a network error; then empty statistics follow, so that the waiting dialog closes.
 */
public final class StreamInfoTask extends InfoLoadTask<String, ListenerStats> {
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    private static final int TIMEOUT = 10000;
    private static final int MAX_PAGE = 4096;

    public interface Callback {
        void onStats(ListenerStats stats);

        default void onFailure(String url, int code) {
        }
    }

    private final Callback callback;
    private String url;
    private int failure;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... streamUrls) {
        url = streamUrls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || !String.valueOf(connection.getContentType()).startsWith("text/")) {
                failure = -1;
                return null;
            }
            InputStream in = connection.getInputStream();
            byte[] page = new byte[MAX_PAGE];
            int length = 0;
            int count;
            while (length < page.length && (count = in.read(page, length, page.length - length)) > 0)
                length += count;
            ListenerStats stats = parse(new String(page, 0, length, StandardCharsets.UTF_8));
            if (stats == null)
                failure = -3;
            return stats;
        } catch (MalformedURLException | ClassCastException e) {
            failure = -1;   // not an http(s) URL
        } catch (IOException e) {
            failure = -2;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            callback.onFailure(url, failure);
            stats = ListenerStats.empty();
        }
        callback.onStats(stats);
    }

    /** The statistics in the page's text "current,status,peak,max,unique,bitrate,title"; null when it is not that. */
    static ListenerStats parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return fields.length == 7 ? new ListenerStats(fields) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
