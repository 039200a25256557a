/*
 * Downloads one remote file per queued intent on the IntentService worker thread, writing to
 * TO_PATH plus .part and renaming to TO_PATH only when the copy completes. A download broadcasts
 * DOWNLOADING, then one of DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI. A CANCEL intent
 * is caught in onStartCommand on the main thread and kept in cancelledUri, which the copy loop
 * checks between reads, because in the queue it would wait until the running download had
 * finished.
 */
package com.calvilin.masterketawaayam;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and broadcasts how it went.
 * The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.calvilin.masterketawaayam.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.calvilin.masterketawaayam.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.calvilin.masterketawaayam.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.calvilin.masterketawaayam.extra.AUTOPLAY";
    /**
     * Used for both connecting and each read, so a server that stalls for 15 seconds ends the
     * download with an IOException and an ERROR broadcast.
     */
    private static final int TIMEOUT_MS = 15000;

    // Set on the main thread by CANCEL, read by the copy loop on the worker thread
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The worker thread handles one intent at a time, so CANCEL must be seen here,
     * while the download it stops is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded before the intent is queued; a CANCEL for a uri that is not downloading is
            // cleared when the next download starts.
            this.cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued CANCEL has already done its work in onStartCommand, so it is dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // A request missing either extra is dropped with no broadcast at all.
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            return;
        }
        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        // OVERWRITE forces a fresh download even when TO_PATH already exists.
        boolean overwrite = intent.getBooleanExtra("com.calvilin.masterketawaayam.extra.OVERWRITE", false);
        File file = new File(path);

        if (!overwrite && file.exists()) {
            // An earlier download finished this file (partial files never keep the final name)
            broadcastDownloaded(uri, path, autoPlay);
            return;
        }
        // A CANCEL stops only a download that is already running
        this.cancelledUri = null;
        broadcastDownloading(uri, path);

        // Data goes to a sibling file, e.g. song.mp3.part, so the final name only ever holds a
        // complete download.
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(uri).openConnection();
            // HTTP and HTTPS connections pass this check; other schemes become an ERROR broadcast
            // through the IOException handler.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not a web address: " + uri);
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra("com.calvilin.masterketawaayam.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Error statuses end the request before any file is written; the finally block still
            // disconnects.
            if (code >= 400) {
                broadcastError(uri, "The server answered " + code + " for " + uri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.calvilin.masterketawaayam.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(uri, "Not an audio file (" + contentType + "): " + uri);
                return;
            }

            // A cancelled copy removes the partial file and reports CANCELLED rather than an
            // error.
            if (!copy(connection.getInputStream(), partFile, uri)) {
                partFile.delete();
                broadcastCancelled(uri);
                return;
            }
            // A false from renameTo becomes an IOException, so the partial file is deleted and
            // ERROR is sent.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + path);
            }
            broadcastDownloaded(uri, path, autoPlay);
        } catch (IOException e) {
            // Any I/O failure, timeouts included, removes the partial file so the next attempt
            // starts from nothing.
            partFile.delete();
            broadcastError(uri, "Unable to download " + uri + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies the stream to the file; false when the download was cancelled. */
    private boolean copy(InputStream in, File file, String uri) throws IOException {
        // Creates missing parent folders; if that fails, FileOutputStream throws and the download
        // ends as an error.
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before writing, so a cancel stops within one
                // 8192-byte buffer; the mark is cleared so it cannot also stop a later download of
                // the same uri.
                if (uri.equals(this.cancelledUri)) {
                    this.cancelledUri = null;
                    return false;
                }
                out.write(buffer, 0, count);
            }
            return true;
        } finally {
            // Both streams are closed on every exit, a cancel or a failed write included.
            out.close();
            in.close();
        }
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent("com.calvilin.masterketawaayam.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        Intent intent = new Intent("com.calvilin.masterketawaayam.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        // AUTOPLAY is passed back unchanged from the request that asked for the file.
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri) {
        Intent intent = new Intent("com.calvilin.masterketawaayam.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        sendBroadcast(intent);
    }

    private void broadcastError(String uri, String message) {
        Intent intent = new Intent("com.calvilin.masterketawaayam.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra("com.calvilin.masterketawaayam.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
