/*
 * Robolectric tests for the app's background tasks, each driven by run, which executes the task
 * and pumps the main looper until it finishes. Every listener appends what it receives to the
 * shared results list, which the tests then inspect. Inputs come from a loopback HTTP server or
 * from tags registered with the shadow metadata retriever.
 */
package com.mivorio.dev137436.app223365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * A fresh list per test, since JUnit builds a new instance for every test method; both
     * listeners write into it.
     */
    private final List<Object> results = new ArrayList<>();
    private final TrackInfoListener trackListener = info -> results.add(info);
    private final StreamMetadataListener streamListener = metadata -> results.add(metadata);

    /** Runs the task as a screen does and waits until it has finished on the UI thread. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, boolean cancel, P... params) throws Exception {
        task.execute(params);
        if (cancel) {
            // Cancelling straight after execute lets the cancel test check that no result reaches
            // a listener.
            task.cancel(true);
        }
        // The 20-second limit makes a task that never finishes fail the assertion below instead of
        // hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            // A task's status becomes FINISHED only once its completion step has run on the main
            // thread, so the looper must be idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void expandTaskReadsTheSevenFieldsOfTheServersStatusPage() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> agents = new ArrayList<>();
        server.createContext("/7.html", exchange -> {
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            // The song title holds a comma itself, so the expected "Band - Song, Part 2" shows the
            // title is everything after the sixth comma.
            byte[] body = "<html><body>2,1,5,32,4,128,Band - Song, Part 2</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            // Only /7.html is served, so the filled-in metadata shows the task derives the status
            // page from the /live stream URL.
            run(new ExpandTask(streamListener), false, "http://127.0.0.1:" + port + "/live");
        } finally {
            server.stop(0);
        }
        StreamMetadata m = (StreamMetadata) results.get(0);
        assertEquals("2 1 5 32 4 128 Band - Song, Part 2",
                m.getCurrentListeners() + " " + m.getStatus() + " " + m.getPeakListeners() + " "
                        + m.getMaxListeners() + " " + m.getUniqueListeners() + " " + m.getBitrate()
                        + " " + m.getSongTitle());
        assertEquals(true, agents.get(0).startsWith("Mozilla/"));
    }

    @Test
    public void expandTaskGivesEmptyMetadataWhenTheServerCantBeReached() throws Exception {
        int port;
        // Binding and then closing the socket yields a port with nothing listening, so the task's
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        run(new ExpandTask(streamListener), false, "http://127.0.0.1:" + port + "/live");
        // assertSame checks for the single shared empty instance, not merely an equal one.
        assertSame(StreamMetadata.empty(), results.get(0));
    }

    @Test
    public void metadataTaskReadsTheAssetsTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The shadow finds tags only for a source built from the same descriptor, offset 0 and
        // length 10 the task will use; the empty temp file itself is never read for tags.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new MetadataTask(trackListener), false, afd);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist/Album/1999", info.getArtist() + "/" + info.getAlbum() + "/" + info.getYear());
    }

    @Test
    public void fileInfoLoaderReadsAUrlsTagsAndGivesNullForMissingOnes() throws Exception {
        String url = "http://localhost:8765/audio/track1.mp3";
        // Only the artist is registered for this URL with no headers, so album and year come back
        // null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        run(new FileInfoLoader(trackListener), false, url);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist", info.getArtist());
        assertNull(info.getAlbum());
        assertNull(info.getYear());
    }

    @Test
    public void aCancelledTaskCallsNoListener() throws Exception {
        // No tags are registered for this path, and the task is cancelled, so the results list
        // stays empty.
        run(new FileInfoLoader(trackListener), true, "/sdcard/track.mp3");
        assertEquals(0, results.size());
    }
}
