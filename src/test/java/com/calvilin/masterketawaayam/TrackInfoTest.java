/*
 * Tests, under Robolectric, the parsing of Shoutcast status lines, the background tasks that fetch
 * Shoutcast info and audio tags, and the service that downloads a remote file and sets it as a
 * ringtone. Each task test starts an AsyncTask, blocks until its background work ends, then idles
 * the main looper so the result reaches the listener on the main thread. Listeners write into
 * one-element arrays that the test reads back. A local HttpServer serves a fixed response on a
 * port the system picks. The server field holds one server at a time, and stopServer shuts it
 * after each test.
 */
package com.calvilin.masterketawaayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Asset folder that the metadata test opens a WAV from; the ringtone test passes it as the
     * AUDIO_FOLDER extra.
     */
    private static final String FOLDER = "Audio194153/playlist_667503_633959_194153";
    /**
     * The tests expect the service's extra names and its RINGTONE_SET broadcast action to carry
     * this prefix.
     */
    private static final String PREFIX = "com.calvilin.masterketawaayam.SetRingtoneService.";

    private HttpServer server;

    @After
    public void stopServer() {
        // Null when the test never started a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void parsesShoutcastStatusLines() {
        // The first six comma-separated fields become the ints in order (12, 1, 40, 500, 9, 128),
        // and the title keeps its own commas, since it is everything after the sixth comma.
        ShoutcastInfo info = ShoutcastInfo.parse("12,1,40,500,9,128,Ayam - Ketawa, live, from Sidrap");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Ayam - Ketawa, live, from Sidrap", info.getSongTitle());

        // An empty seventh field still parses, giving an empty title rather than the empty()
        // instance.
        ShoutcastInfo noTitle = ShoutcastInfo.parse("0,0,0,32,0,64,");
        assertEquals(0, noTitle.streamStatus);
        assertEquals(64, noTitle.bitrate);
        assertEquals("", noTitle.getSongTitle());

        // Too few fields, a non-numeric field, an empty string and null all give the shared
        // empty() instance, which assertSame checks by identity.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("12,1,40,500"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("twelve,1,40,500,9,128,Song"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(""));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(null));
        assertEquals("", ShoutcastInfo.empty().getSongTitle());
    }

    @Test
    public void shoutcastInfoTaskGivesEmptyInfoWhenThePageIsMissingOrMalformed() throws Exception {
        startServer(404, "<html><body>Not found</body></html>");
        assertSame(ShoutcastInfo.empty(), fetchShoutcastInfo("http://127.0.0.1:" + port() + "/"));
        // The first server is stopped here because startServer overwrites the field, and @After
        // only stops the last one.
        server.stop(0);

        startServer(200, "<html><body>Not a status line</body></html>");
        assertSame(ShoutcastInfo.empty(), fetchShoutcastInfo("http://127.0.0.1:" + port() + "/"));

        // A string that is not a URL also gives empty(), with no request made.
        assertSame(ShoutcastInfo.empty(), fetchShoutcastInfo("not a url"));
    }

    @Test
    public void metadataTasksReportNullsWhenTheRetrieverFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/ketawa_2.wav");
        // The shadow matches this exact descriptor, offset and length, so the retriever throws for
        // this asset.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new IllegalArgumentException("not audio"));
        // The listener is still called when the retriever fails, with all four tags null.
        assertArrayEquals(new String[4], runMetadataTask(fd));

        // Port 1 is never contacted, because the shadow answers by the URL string.
        String url = "http://127.0.0.1:1/ketawa.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ayam Ketawa");
        // Tags arrive in the order title, album, artist, year.
        assertArrayEquals(new String[]{null, null, "Ayam Ketawa", null}, runMetadataTask(url));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        // Once an exception is registered for the same URL, the task reports all nulls, even
        // though the artist was added above.
        assertArrayEquals(new String[4], runMetadataTask(url));
    }

    @Test
    public void aCancelledTaskCallsNoListener() throws Exception {
        final boolean[] called = new boolean[1];
        StreamMetadataTask task = new StreamMetadataTask(new MetadataTask.Listener() {
            @Override
            public void onMetadataReady(String title, String album, String artist, String year) {
                called[0] = true;
            }
        });
        task.execute("http://127.0.0.1:1/ketawa.mp3");
        task.get(15, TimeUnit.SECONDS);
        // cancelled after the background work, before the main thread got its result
        task.cancel(true);
        // Idling runs the queued delivery, which must skip the listener because the task is now
        // cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertFalse(called[0]);
    }

    @Test
    public void setRingtoneServiceDownloadsARemoteFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every path gets this body, so the item's /sounds/kokok.wav URL downloads these bytes.
        startServer(200, "RIFF-kokok");
        AudioItem item = new AudioItem("http://127.0.0.1:" + port() + "/sounds/kokok.wav", "Kokok", "",
                AudioItem.Source.FILE);

        // Runs the service's intent handling synchronously on the test thread.
        handleIntent(item, FOLDER, RingtoneManager.TYPE_NOTIFICATION);

        Intent broadcast = lastBroadcast(app);
        assertEquals(PREFIX + "RINGTONE_SET", broadcast.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(uri);
        // For TYPE_NOTIFICATION the saved file is expected in the public Notifications folder.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, mediaColumn(uri, MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME));
        assertEquals("RIFF-kokok", new String(readAll(app.getContentResolver().openInputStream(uri)), "UTF-8"));
    }

    // Runs an AssetMetadataTask (AssetFileDescriptor) or StreamMetadataTask (String) and returns its tags
    private static String[] runMetadataTask(Object source) throws Exception {
        // A one-element array lets the anonymous listener hand its tags back; the entry stays null
        // if the listener is never called.
        final String[][] result = new String[1][];
        MetadataTask.Listener listener = new MetadataTask.Listener() {
            @Override
            public void onMetadataReady(String title, String album, String artist, String year) {
                result[0] = new String[]{title, album, artist, year};
            }
        };
        if (source instanceof AssetFileDescriptor) {
            AssetMetadataTask task = new AssetMetadataTask(listener);
            task.execute((AssetFileDescriptor) source);
            waitFor(task);
        } else {
            StreamMetadataTask task = new StreamMetadataTask(listener);
            task.execute((String) source);
            waitFor(task);
        }
        // Null when the listener was not called.
        return result[0];
    }

    private static ShoutcastInfo fetchShoutcastInfo(String url) throws Exception {
        final ShoutcastInfo[] result = new ShoutcastInfo[1];
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                result[0] = info;
            }
        });
        task.execute(url);
        waitFor(task);
        // Null when the listener was not called.
        return result[0];
    }

    // Waits for the background work, then lets the main looper deliver the result
    private static void waitFor(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws TimeoutException if the background work takes longer than 15 seconds.
        task.get(15, TimeUnit.SECONDS);
        // get only waits for the background work; the listener runs when the paused main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void handleIntent(AudioItem item, String folder, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() followed by handleIntent() passes the intent straight to the service, with no
        // worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    private static Intent lastBroadcast(Application app) {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Fails the test when nothing was broadcast.
        assertFalse(broadcasts.isEmpty());
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void startServer(final int status, final String body) throws IOException {
        // Port 0 lets the system choose a free port, which port() reads back; backlog 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The content length is the UTF-8 byte count, so non-ASCII bodies are measured
                // correctly.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    private int port() {
        return server.getAddress().getPort();
    }

    /** A column of the media store's entry, such as its public folder (BUCKET_DISPLAY_NAME). */
    static String mediaColumn(Uri uri, String column) {
        // The projection holds only the requested column, so getString(0) reads it.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{column}, null, null, null);
        try {
            // Null when the URI matches no row.
            return row.moveToFirst() ? row.getString(0) : null;
        } finally {
            // The cursor is closed even if reading it throws.
            row.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The loop reads until read returns -1 at end of stream and writes only the count
            // bytes filled on each pass.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even on failure, so callers must not reuse it.
            in.close();
        }
    }
}
