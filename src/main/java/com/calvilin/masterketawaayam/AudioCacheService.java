/*
 * Runs an Android service that holds the audio cache map and serves the PlaylistSession methods,
 * most of which forward to that map and fall back to empty defaults once it is gone. Start intents
 * carry commands, and the work goes out as intents to AudioCacheSaver, AudioCacheLoader and
 * FileDownloader. Their replies come back as broadcasts to three receivers registered in onCreate,
 * which update the map and announce the results again under AudioCache.broadcast actions. Saves
 * and loads are tracked by file name, and queueCacheFile saves the current file before it loads a
 * new one through pendingFileName. onDestroy unregisters the receivers, starts a final save of the
 * loaded file and drops the map.
 */
package com.calvilin.masterketawaayam;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.calvilin.masterketawaayam.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
    implements PlaylistSession {
    private final Handler handler = new Handler();

    /**
     * Name of the file whose contents the map now holds; it stays empty until a LOADED reply
     * arrives, and queueCacheFile and onDestroy use it to decide what to save.
     */
    private String loadedFileName = "";
    /**
     * File waiting to be loaded once the save in flight finishes; the saver receiver consumes it,
     * and loadCache or a LOADED reply for the same name clears it.
     */
    private String pendingFileName = "";
    // The cache map
    private PlaylistSession cache = new AudioCacheMap();
    /**
     * The three receiver fields start null; onCreate fills them and onDestroy clears them, so each
     * is registered at most once per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each flag and name pair marks the one save or load in flight; savingFileName and
     * loadingFileName are what incoming replies are matched against.
     */
    private boolean saving;
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    private String loadingFileName;

    /**
     * Handles replies from AudioCacheSaver. Every outcome (saved, cancelled or failed) ends the
     * save the same way and then starts any pending load, so a failed save never blocks a switch
     * to another file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvilin.masterketawaayam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // cache saved
                String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");

                // Replies whose FILENAME differs from the save in flight are dropped, for example
                // a late reply for a save that a newer saveCache call replaced.
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCacheSaved(fileName);

                    saving = false;
                    savingFileName = "";

                    // Runs only after savingFileName is reset, so a queued switch such as loaded
                    // "a.dat" to pending "b.dat" continues here with loadCache("b.dat").
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.calvilin.masterketawaayam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cache save cancelled
                String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.calvilin.masterketawaayam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // cache save failed
                String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // The no-argument overload sends an ERROR broadcast whose FILE extra is empty,
                    // so listeners cannot tell which file failed to save.
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. Only LOADED changes loadedFileName or the map;
     * cancelled and failed loads just end the load in flight and leave the current map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvilin.masterketawaayam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // cache loaded
                String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");

                // Matching on loadingFileName drops replies for loads that were replaced by a
                // later request for another name.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    loadedFileName = fileName;
                    // The whole map is swapped for the one the loader sent as a parcelable extra,
                    // so any state held only in the previous map is gone from here on.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.calvilin.masterketawaayam.extra.AUDIO_CACHE");

                    // Clears a pending request that this load has already met.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The new map gets the same listener that onCreate installs, so its status
                    // changes are still sent as STATUS_CHANGE broadcasts and passed on to the
                    // outside listener.
                    cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String uri, CacheState newStatus) {
                            broadcastStatusChange(uri, newStatus);
                            // Dispatch to any other listener
                            if (listener != null) {
                                listener.onStatusChanged(uri, newStatus);
                            }
                        }
                    });

                    broadcastCacheLoaded(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.calvilin.masterketawaayam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // cache load cancelled
                String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");

                // A cancelled load only sends a CANCELLED broadcast and resets the load state;
                // pendingFileName is left as it is.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.calvilin.masterketawaayam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // cache load failed
                String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver with the current map and the target name, then records that name so
     * the reply can be matched.
     */
    private void saveCache (String fileName) {
        // Does nothing for an empty name, for a null map, or when the same name is already being
        // saved. Saving under a different name replaces savingFileName, so replies for the earlier
        // save are then ignored.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds only while the map is an AudioCacheMap, which is what onCreate and
            // the loader receiver store.
            intent.putExtra("com.calvilin.masterketawaayam.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.calvilin.masterketawaayam.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Tells clients that the named file was saved; its FILENAME is the one the saver reported.
     */
    void broadcastCacheSaved(String fileName) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        // A null map or AudioCacheMap.EMPTY_CACHE is replaced with a new AudioCacheMap before the
        // listener is attached, so status writes from this service go to a map of its own.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every status change is broadcast first and then handed to any listener given through
        // setListener.
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String uri, CacheState newStatus) {
                broadcastStatusChange(uri, newStatus);
                // Dispatch to any other listener
                if (listener != null) {
                    listener.onStatusChanged(uri, newStatus);
                }
            }
        });

        // The downloader's four actions are filtered here, so DOWNLOADING, DOWNLOADED, CANCELLED
        // and ERROR all reach FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvilin.masterketawaayam.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calvilin.masterketawaayam.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calvilin.masterketawaayam.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvilin.masterketawaayam.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Registering the saver receiver also resets the save state, so no stale name from an
        // earlier instance can match a reply.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvilin.masterketawaayam.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.calvilin.masterketawaayam.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.calvilin.masterketawaayam.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvilin.masterketawaayam.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.calvilin.masterketawaayam.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvilin.masterketawaayam.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts inside the app. The three-argument form needs API 33
     * (TIRAMISU); there RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Called by the system each time the service is started.  Do not call this method directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // Each action is matched with equals on a non-null action, so a start intent without an
        // action throws here. START and SET_ITEM do nothing beyond returning.
        if (action.equals("com.calvilin.masterketawaayam.AudioCache.action.START")) {
        } else if (action.equals("com.calvilin.masterketawaayam.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");

            // A missing or empty FILENAME falls back to the default cache file name, and
            // LOAD_CACHE does the same just below.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.calvilin.masterketawaayam_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.calvilin.masterketawaayam.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                fileName = "com.calvilin.masterketawaayam_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.calvilin.masterketawaayam.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.calvilin.masterketawaayam.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calvilin.masterketawaayam.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.calvilin.masterketawaayam.extra.AUTOPLAY", false);

            // A missing FROM_URI reaches download as null, which returns false without doing
            // anything.
            download(uri, overwrite, autoPlay);
        } else if (action.equals("com.calvilin.masterketawaayam.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FROM_URI");

            deleteCachedFile(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // continue these commands.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the entry is handled or handed off, and false when caching is off or the
     * URI is not cached. When a file exists, the real outcome comes later through the delete
     * callback as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        // Ignore request
        if (cache == null || uri == null || uri.length() <= 0
                || !CacheSettings.isEnabled()) {
            return false;
        }
        if (!cache.isCached(uri)) {
            return false;
        }
        // An entry with no stored path counts as handled, and its status and downloaded flag are
        // not touched.
        final String path = cache.getItemPath(uri);

        if (path == null  || path.length() <= 0) {
            return true;
        }
        // A file that exists on disk is deleted by FileDeleteTask; a missing file is simply marked
        // as not downloaded and READY, and no DELETED broadcast is sent.
        if (new File(path).exists()) {
            // On success the entry goes back to READY with downloaded cleared, which matches the
            // state an entry has before any download.
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        cache.setItemDownloaded(uri, false);
                        cache.setItemStatus(uri, CacheState.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        } else {
            cache.setItemDownloaded(uri, false);
            cache.setItemStatus(uri, CacheState.READY);
        }
        return true;
    }

    /**
     * Returns true when the file is already present or a download was started, and false for a
     * null map, an empty URI or when caching is turned off.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Without overwrite, a cached entry whose file still exists is only set to READY and
        // announced as ALREADY_IN_CACHE, carrying the autoPlay flag. If the file has gone missing,
        // it falls through to a new download.
        if (!overwrite && cache.isCached(uri)) {
            String path = cache.getItemPath(uri);
            if (new File(path).exists()) {
                cache.setItemStatus(uri, CacheState.READY);
                broadcastAlreadyInCache(uri, path, autoPlay);
                return true;
            }
        }
        // When caching is off, no download starts even for a file that is missing or must be
        // overwritten.
        if (CacheSettings.isEnabled()) {
            cache.setItemStatus(uri, CacheState.QUEUED);
            // The cache folder is created first so the downloader has a place to write the new
            // item path that the map makes and then stores for this URI.
            new File(cache.getCacheFolder()).mkdirs();
            String path = cache.createItemPath(uri);
            cache.setItemPath(uri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", uri);
            intent.putExtra("com.calvilin.masterketawaayam.extra.TO_PATH", cache.getItemPath(uri));
            intent.putExtra("com.calvilin.masterketawaayam.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.calvilin.masterketawaayam.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.calvilin.masterketawaayam.extra.OVERWRITE", overwrite);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.calvilin.masterketawaayam.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            return true;
        }
        // Only reached when caching is off.
        return false;
    }


    /**
     * Called when all clients have unbound with unbindService()
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Each receiver is unregistered and its field cleared, so a second onDestroy call would
        // not unregister twice.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Comes after the save state is reset, so the guard in saveCache cannot block this last
        // save, and before the map is nulled, which saveCache needs. The saver receiver is already
        // gone, so no SAVED reply is handled, and an empty loadedFileName means nothing is saved.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on the PlaylistSession methods return their empty defaults and the setters do
        // nothing.
        cache = null;
    }

    /**
     * Three overloads share the ERROR action: this one sends an empty FILE, the next sends a URI
     * and a message, and the last sends only a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Used for delete failures; FILE holds the URI and ERROR_MESSAGE holds a readable text naming
     * the path.
     */
    final void broadcastError(String uri, String message) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calvilin.masterketawaayam.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvilin.masterketawaayam.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum constant name, so receivers must turn it back with
     * CacheState.valueOf or compare names.
     */
    final void broadcastStatusChange(String uri, CacheState status) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.STATUS", status.name());
        intent.putExtra("com.calvilin.masterketawaayam.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastCacheLoaded (String fileName) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Switches the service to another cache file. With nothing loaded, it loads at once. With
     * another file loaded, it saves that one first and the saver receiver loads fileName
     * afterwards, for example loaded "a.dat" and queued "b.dat". Queuing the file that is already
     * loaded cancels any pending switch. A null fileName throws on the length call.
     */
    public final void queueCacheFile (final String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                // save the current cache first; the pending file is loaded once saving ends
                pendingFileName = fileName;
                // If this same file is already being saved, saveCache does nothing, but the reply
                // from that save still picks up pendingFileName.
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file and records the name so the LOADED, CANCELLED or ERROR
     * reply can be matched. Asking again for a file whose load is already in flight does nothing.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calvilin.masterketawaayam.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);

            // A load that starts for the pending file fulfils that request, so the saver receiver
            // will not start it a second time.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. Each branch acts
     * only on a non-empty URI that the map already has an entry for, which download sets up
     * through setItemStatus and setItemPath before it starts the downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String uri;

            if ("com.calvilin.masterketawaayam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String filePath = intent.getStringExtra("com.calvilin.masterketawaayam.extra.TO_PATH");

                    cache.setItemStatus(uri, CacheState.DOWNLOADING);
                    broadcastDownloading(uri, filePath);
                }
            } if ("com.calvilin.masterketawaayam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String filePath = intent.getStringExtra("com.calvilin.masterketawaayam.extra.TO_PATH");

                    cache.setItemDownloaded(uri, true);
                    cache.setItemStatus(uri, CacheState.DOWNLOADED);

                    // The autoPlay flag comes back from the downloader as download sent it, so the
                    // DOWNLOADED broadcast can tell clients whether to start playing.
                    boolean autoPlay = intent.getBooleanExtra("com.calvilin.masterketawaayam.extra.AUTOPLAY", false);

                    broadcastDownloaded(uri, filePath, autoPlay);
                }
            } else if ("com.calvilin.masterketawaayam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FROM_URI");

                // A cancelled download only updates the entry's status; no AudioCache broadcast is
                // sent from this branch.
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // Broadcasted from service
                    cache.setItemStatus(uri, CacheState.CANCELLED);
                }
            } else if ("com.calvilin.masterketawaayam.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FROM_URI");

                // On failure, the status is set to ERROR and an ERROR broadcast follows, with the
                // downloader's message when it sent a non-empty one.
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // Broadcasted from service
                    cache.setItemStatus(uri, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.calvilin.masterketawaayam.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Carries the same FROM_URI, TO_PATH and AUTOPLAY extras as the DOWNLOADED broadcast, so
     * clients can treat a cache hit like a finished download.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvilin.masterketawaayam.extra.TO_PATH", toPath);
        intent.putExtra("com.calvilin.masterketawaayam.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvilin.masterketawaayam.extra.TO_PATH", toPath);
        intent.putExtra("com.calvilin.masterketawaayam.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String filePath) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", uri);
        intent.putExtra("com.calvilin.masterketawaayam.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    /**
     * This overload leaves out FILE, so receivers reading that extra get null rather than an empty
     * string.
     */
    final void broadcastError(String message) {
        Intent intent = new Intent();
        // de facto broadcast
        intent.setAction("com.calvilin.masterketawaayam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvilin.masterketawaayam.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Sends a CANCEL request to FileDownloader only for an entry whose status is DOWNLOADING.
     * Entries in any other status, QUEUED included, are left alone, and the outcome comes back as
     * a CANCELLED broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload (final String uri) {
        // Ignore request
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheState status = cache.getItemStatus(uri);

        if (status == CacheState.QUEUED) {
            // queued downloads are left alone
        } else if (status == CacheState.DOWNLOADING) {
            // The action, no data URI, and the explicit component class together build an explicit
            // intent to the downloader service.
            Intent intent = new Intent("com.calvilin.masterketawaayam.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * The PlaylistSession reads and writes below forward to the current map. After onDestroy they
     * return defaults instead: CacheItem.empty(), false, CacheState.NONE or an empty string, and
     * the setters do nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached (String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheState getItemStatus(String uri) {
        return cache != null ? cache.getItemStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getItemPath(String uri) {
        return cache != null ? cache.getItemPath(uri) : "";
    }

    @Override
    public final String getItemSource(String uri) {
        return cache != null ? cache.getItemSource(uri) : "";
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final String createItemPath(String uri) {
        return cache != null ? cache.createItemPath(uri) : "";
    }

    /**
     * Return the communication channel to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        // Return a new holder instance
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Outside listener that receives each status change after it has been broadcast; null means no
     * one is notified beyond the broadcast.
     */
    private Listener listener;

    @Override
    public final void setListener (Listener listener) {
        this.listener = listener;
    }

    /**
     * Writes made through these setters go to the current map, so a later LOADED reply that swaps
     * the map discards them unless they were saved first.
     */
    @Override
    public final void setItemProgress(String uri, int completed) {
        if (cache != null) cache.setItemProgress(uri, completed);
    }

    @Override
    public final void setItemStatusWithProgress(String uri, int completed, CacheState status) {
        if (cache != null) cache.setItemStatusWithProgress(uri, completed, status);
    }

    @Override
    public final void setItemStatus(String uri, CacheState status) {
        if (cache != null) cache.setItemStatus(uri, status);
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) cache.setItemPath(uri, path);
    }

    @Override
    public final void setItemDownloaded(String uri, boolean value) {
        if (cache != null) cache.setItemDownloaded(uri, value);
    }
}
