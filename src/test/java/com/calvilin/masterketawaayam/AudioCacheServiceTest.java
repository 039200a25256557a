/*
 * Robolectric tests that send intents to AudioCacheService and answer its downloads from a local
 * HttpServer with audio, an HTML page or a server error. Each test follows the same rhythm:
 * onStartCommand, then idling the main looper so the started service is recorded, then running
 * that IntentService's onHandleIntent directly, then idling again to deliver broadcasts.
 * Assertions read item state and files from the service and broadcasts from the shadow
 * application. setUp builds a fresh server and service for each test, and tearDown stops the
 * server.
 */
package com.calvilin.masterketawaayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.calvilin.masterketawaayam.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService through the intents the audio screens send, running the
 * services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the cache's action, broadcast and extra names; the tests append suffixes such
     * as "DOWNLOAD" or "TO_PATH".
     */
    private static final String ACTION = "com.calvilin.masterketawaayam.AudioCache.action.";
    private static final String BROADCAST = "com.calvilin.masterketawaayam.AudioCache.broadcast.";
    private static final String EXTRA = "com.calvilin.masterketawaayam.extra.";
    /**
     * These bytes must come back unchanged from the cache file for assertArrayEquals to pass.
     */
    private static final byte[] AUDIO = "ID3 pretend mp3 data".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String baseUrl;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into baseUrl below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Three fixed routes: a real audio answer, a 200 answer that is an HTML page, and a 500
        // error.
        server.createContext("/song.mp3", answer(200, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", answer(200, "text/html; charset=utf-8",
                "<html>Sign in first</html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/broken.mp3", answer(500, "text/plain",
                "oops".getBytes(StandardCharsets.UTF_8)));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate. Each test delivers its own start commands through
        // onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileAndReportsEachStep() throws IOException {
        String uri = baseUrl + "/song.mp3";

        // The item is QUEUED as soon as the command is handled, before any downloader has run.
        service.onStartCommand(download(uri), 0, 1);
        assertEquals(CacheState.QUEUED, service.getItemStatus(uri));
        runStartedService(FileDownloader.class);

        // STATUS_CHANGE broadcasts for this uri in the order they were sent.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
        String path = service.getItemPath(uri);
        assertTrue(path.startsWith(app.getCacheDir() + "/audio/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(uri).downloaded);
        Intent done = lastBroadcast(BROADCAST + "DOWNLOADED");
        assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
        // AUTOPLAY set on the DOWNLOAD intent is passed through to the DOWNLOADED broadcast.
        assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    }

    @Test
    public void secondDownloadAnswersAlreadyInCacheUnlessToldToOverwrite() throws IOException {
        String uri = baseUrl + "/song.mp3";
        service.onStartCommand(download(uri), 0, 1);
        runStartedService(FileDownloader.class);

        service.onStartCommand(download(uri), 0, 2);
        // Delivers whatever the second command posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // The first runStartedService took the earlier downloader start, so null here means the
        // repeat request started no service.
        assertNull(shadowOf(app).getNextStartedService());
        Intent answer = lastBroadcast(BROADCAST + "ALREADY_IN_CACHE");
        assertEquals(service.getItemPath(uri), answer.getStringExtra(EXTRA + "TO_PATH"));

        // Overwrite fetches the file again over the old copy
        File file = new File(service.getItemPath(uri));
        // Replacing the content lets the check below prove the file was fetched again rather than
        // left in place.
        Files.write(file.toPath(), "old copy".getBytes(StandardCharsets.UTF_8));
        service.onStartCommand(download(uri).putExtra(EXTRA + "OVERWRITE", true), 0, 3);
        runStartedService(FileDownloader.class);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void htmlAnswerEndsInError() {
        String uri = baseUrl + "/page.mp3";

        service.onStartCommand(download(uri), 0, 1);
        runStartedService(FileDownloader.class);

        assertEquals(CacheState.ERROR, service.getItemStatus(uri));
        assertFalse(service.isCached(uri));
        // No partial file may remain at the item's path.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertNotNull(lastBroadcast(BROADCAST + "ERROR"));
    }

    @Test
    public void serverErrorEndsInError() {
        String uri = baseUrl + "/broken.mp3";

        service.onStartCommand(download(uri), 0, 1);
        runStartedService(FileDownloader.class);

        assertEquals(CacheState.ERROR, service.getItemStatus(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertNotNull(lastBroadcast(BROADCAST + "ERROR"));
    }

    @Test
    public void cancelWhileDownloadingStopsItAndEndsCancelled() throws Exception {
        // The handler waits on this latch after the first chunk, so the download stays in
        // DOWNLOADING until the test releases it.
        final CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 makes the server send a chunked body of unknown length.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                body.write(AUDIO);
                // Flushing pushes the first chunk to the client so the downloader can start
                // reading before the wait.
                body.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body.write(AUDIO);
                exchange.close();
            }
        });
        final String uri = baseUrl + "/slow.mp3";
        service.onStartCommand(download(uri), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // runStartedService cannot be used here because onHandleIntent blocks on the slow answer.
        // It is run on a worker thread instead.
        final Intent intent = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(downloader, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            }
        });
        worker.start();
        // Polls for up to 10 s, idling the main looper each time so status updates posted from the
        // worker are applied.
        long deadline = System.currentTimeMillis() + 10000;
        while (service.getItemStatus(uri) != CacheState.DOWNLOADING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheState.DOWNLOADING, service.getItemStatus(uri));

        // The cancel reaches the running downloader as a second start command on the same
        // instance, taken from the service start that cancelDownload recorded.
        service.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the handler finish its body so the worker's read returns and the downloader can act
        // on the cancel.
        release.countDown();
        // Waits up to 10 s for onHandleIntent to return before checking the final state.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, service.getItemStatus(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = baseUrl + "/song.mp3";
        service.onStartCommand(download(uri), 0, 1);
        runStartedService(FileDownloader.class);
        String path = service.getItemPath(uri);
        // FileDeleteTask runs at once; its result arrives through the main looper
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });

        service.onStartCommand(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After a delete the item stays known to the service and goes back to READY.
        assertEquals(CacheState.READY, service.getItemStatus(uri));
        Intent deleted = lastBroadcast(BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveThenLoadKeepsTheItems() {
        String uri = baseUrl + "/song.mp3";
        service.onStartCommand(download(uri), 0, 1);
        runStartedService(FileDownloader.class);
        // A non-default progress makes the reloaded item prove the value was saved.
        service.setItemProgress(uri, 42);
        String path = service.getItemPath(uri);

        service.onStartCommand(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 2);
        runStartedService(AudioCacheSaver.class);
        assertEquals("test_cache.dat", lastBroadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Destroys the first service so the freshly built one starts without this item, as the
        // next assert checks.
        controller.destroy();

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.hasItem(uri));
        fresh.onStartCommand(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 1);
        // LOAD_CACHE reads from the app's files directory; damagedCacheFileEndsInError writes its
        // file there.
        runStartedService(AudioCacheLoader.class);

        assertNotNull(lastBroadcast(BROADCAST + "LOADED"));
        assertEquals(path, fresh.getItemPath(uri));
        assertEquals(CacheState.DOWNLOADED, fresh.getItemStatus(uri));
        assertEquals(42, fresh.getItem(uri).progress);
        assertTrue(fresh.getItem(uri).downloaded);
    }

    @Test
    public void damagedCacheFileEndsInError() throws IOException {
        OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "damaged.dat"));
        // A JSON object cut off in the middle, so loading it must fail.
        out.write("{\"items\": [{\"uri\": ".getBytes(StandardCharsets.UTF_8));
        out.close();

        service.onStartCommand(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "damaged.dat"), 0, 1);
        runStartedService(AudioCacheLoader.class);

        assertNotNull(lastBroadcast(BROADCAST + "ERROR"));
        // A failed load must not also report success.
        assertTrue(broadcasts(BROADCAST + "LOADED").isEmpty());
    }

    /**
     * Builds a handler that answers every request with the same code, content type and body.
     */
    private static HttpHandler answer(final int code, final String contentType, final byte[] body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // Passing body.length sends a Content-Length header, unlike the chunked slow
                // handler.
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        };
    }

    /**
     * The intent carries only an action; the service is called directly, so it needs no component.
     */
    private static Intent cacheIntent(String action) {
        return new Intent(ACTION + action);
    }

    /** The DOWNLOAD intent the screens send when a track is tapped with autoplay. */
    private static Intent download(String uri) {
        return cacheIntent("DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true);
    }

    /** Runs the IntentService the cache just started, then delivers its broadcasts. */
    private void runStartedService(Class<? extends IntentService> serviceClass) {
        // The first idle lets the cache's posted work record the service start. The class check
        // fails the test if the cache started a different service. onHandleIntent is protected, so
        // it is called by reflection on this thread, and the last idle delivers the broadcasts it
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        IntentService started = Robolectric.buildService(serviceClass, intent).create().get();
        ReflectionHelpers.callInstanceMethod(started, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns every recorded broadcast with this action, in the order it was sent.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Uses the latest match because a test may trigger the same broadcast more than once.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> found = broadcasts(action);
        assertFalse("no broadcast " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    private List<String> statusesOf(String uri) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : broadcasts(BROADCAST + "STATUS_CHANGE")) {
            // STATUS_CHANGE carries the uri in the FILE extra, so other items' changes are left
            // out.
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }
}
