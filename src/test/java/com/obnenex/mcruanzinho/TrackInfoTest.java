/*
 * Exercises the background tasks that read stream listener statistics over HTTP and the tags of
 * bundled and remote audio, each reporting to a callback that appends to results. serve() starts a
 * local HTTP server that answers one page and returns a stream URL on its port. fetchStats() runs
 * StreamInfoTask and waits for its final ListenerStats, and details() waits for the first tag
 * result. Servers started in a test are stopped after it, and results is cleared before each task
 * run.
 */
package com.obnenex.mcruanzinho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    @After
    public void stopServers() {
        // Stops every server this test started, immediately, with no grace period.
        for (HttpServer server : servers)
            server.stop(0);
    }

    /** A server on 127.0.0.1 answering /7.html with this status, type and body; returns a stream URL on it. */
    private String serve(int status, String type, String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // The URL names a stream path, not /7.html; the stats test expects the task to fetch
        // /7.html from the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs a StreamInfoTask on the URL; results gets "failure url code" (if any), then the stats. */
    private void fetchStats(String url) {
        results.clear();
        new StreamInfoTask(new StreamInfoTask.Callback() {
            @Override
            public void onStats(ListenerStats stats) {
                results.add(stats);
            }

            @Override
            public void onFailure(String failedUrl, int code) {
                results.add("failure " + failedUrl + " " + code);
            }
        }).execute(url);
        // A failure is reported as a string followed by stats, and a success as stats alone, so
        // waiting for a trailing ListenerStats covers both cases.
        Host.runUntil(() -> results.size() > 0 && results.get(results.size() - 1) instanceof ListenerStats);
    }

    /**
     * Waits for the first tag result and casts it; a null result comes back as null.
     */
    private TrackDetails details() {
        Host.runUntil(() -> !results.isEmpty());
        return (TrackDetails) results.get(0);
    }

    @Test
    public void streamStatsReachTheCallback() throws Exception {
        // The seven comma-separated body fields are read by the assertions as current listeners,
        // status, peak, max, unique, bitrate and title.
        fetchStats(serve(200, "text/html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,45,100,10,128,Artist - Song</body></html>"));
        assertEquals(1, results.size());
        ListenerStats stats = (ListenerStats) results.get(0);
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.streamStatus);
        assertEquals(45, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(10, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Artist - Song", stats.getTitle());
    }

    @Test
    public void failuresGiveTheirCodeThenEmptyStats() throws Exception {
        String notStats = serve(200, "text/html", "<html><body>Welcome to my radio</body></html>");
        String missing = serve(404, "text/html", "not found");
        String audio = serve(200, "audio/mpeg", "1,1,1,1,1,1,x");
        int closedPort;
        // Binding and then closing a socket on port 0 leaves a local port with nothing listening,
        // for the refused-connection case.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String silent = "http://127.0.0.1:" + closedPort + "/stream";
        // Expected codes per case: a 200 page without stats gives -3, a 404 and an audio/mpeg
        // answer give -1, a refused connection gives -2, and a non-HTTP scheme gives -1.
        String[][] cases = {{notStats, "-3"}, {missing, "-1"}, {audio, "-1"}, {silent, "-2"}, {"rtsp://x/", "-1"}};
        for (String[] c : cases) {
            fetchStats(c[0]);
            assertEquals(c[0], "failure " + c[0] + " " + c[1], results.get(0));
            // After each failure the stats callback receives the one shared empty instance,
            // checked by identity.
            assertSame(ListenerStats.empty(), results.get(1));
        }
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFileReachTheCallback() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
        // Metadata is keyed on the exact descriptor, offset and length that the task is handed, so
        // the asset's tags match.
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "MC Ruanzinho");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ao Vivo");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        new AssetInfoTask(results::add).execute(file);
        TrackDetails details = details();
        assertEquals("MC Ruanzinho", details.artist);
        assertEquals("Ao Vivo", details.album);
        assertEquals("2019", details.year);

        // Remote files are keyed by their URL string; only the artist is set for this one, so its
        // year reads null.
        String url = "http://127.0.0.1:8/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        results.clear();
        new FileInfoTask(results::add).execute(url);
        assertEquals("Remote Artist", details().artist);
        assertNull(details().year);

        // a file that cannot be read gives null, and the dialog still opens
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"),
                new IllegalArgumentException("unreadable"));
        results.clear();
        new FileInfoTask(results::add).execute("/missing.mp3");
        Host.runUntil(() -> !results.isEmpty());
        assertNull(results.get(0));
    }

    @Test
    public void parserRules() {
        // Whitespace and newlines around the fields are dropped, commas after the sixth field stay
        // in the title, and trailing spaces are trimmed from it.
        ListenerStats stats = StreamInfoTask.parse("<body>\n0,0,3,50,2,64,Song, with, commas \n</body>");
        assertEquals(0, stats.streamStatus);
        assertEquals(64, stats.bitrate);
        assertEquals("Song, with, commas", stats.getTitle());
        assertEquals("", StreamInfoTask.parse("1,1,1,1,1,1,").getTitle());
        assertNull(StreamInfoTask.parse("<body>1,1,1,1,1,1</body>"));   // no title field
        // A non-numeric count makes the whole line unparsable, so parse returns null.
        assertNull(StreamInfoTask.parse("1,1,x,1,1,1,Song"));
    }
}
