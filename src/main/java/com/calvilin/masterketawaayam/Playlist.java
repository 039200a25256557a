/*
 * Holds the tracks of an audio screen, which one is current, and the shuffle and repeat settings
 * that decide what comes next. advance and previous share step: the current track is mapped to its
 * position in the play order, moved by one, wrapped under ALL_TRACKS and mapped back.
 * PlaylistBuilder fills a playlist from parallel string arrays, downloading and expanding remote
 * M3U or PLS lists as it goes, and PlaylistStorage writes and reads one as a JSON file in the
 * app's files folder. The track list never changes once built; only the current index, the order
 * and the settings do.
 */
package com.calvilin.masterketawaayam;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of an audio screen, the current track and the play order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    /** The asset folder of the tracks (the builder's key). */
    public String folder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AdvanceMode advanceMode;
    public String ownerClass;
    /**
     * Written by AudioService.setState and setPlaylist; Stopped until a service attaches.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; its indexes are the track numbers used by current, order and every
     * lookup.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: a permutation of the track indexes. */
    private final int[] order;
    /**
     * -1 until a track is chosen; setCurrentIndex ignores invalid values, so it cannot return to
     * -1.
     */
    private int current = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Out-of-range indexes, -1 included, give null instead of throwing.
     */
    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String uriAt(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public int currentIndex() {
        return current;
    }

    public AudioItem currentItem() {
        return itemAt(current);
    }

    /**
     * An invalid index is ignored and the current track stays as it was.
     */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            current = i;
        }
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches, so the first track with the same uri and source wins and
            // titles play no part.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Unlike indexOf(AudioItem) this ignores the source, and a track with a null uri never
            // matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isActive(int i) {
        return i == current;
    }

    /** Same playlist (same id), whatever its tracks or order. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without ids count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** Same shuffle order as the other playlist. */
    public boolean matches(Playlist other) {
        // Compares the order arrays only, not the tracks: two never-shuffled playlists of equal
        // size match whatever they hold.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Same entries in the same order. */
    public boolean contentEquals(Object o) {
        // Items are compared pairwise by uri and source; null, a non-Playlist or a different size
        // gives false.
        if (!(o instanceof Playlist) || ((Playlist) o).size() != size()) {
            return false;
        }
        Playlist other = (Playlist) o;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Hook called before a sync. Playlists keep no shared state, so there is nothing to reset. */
    public static void reset() {
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        // The current track is moved to the front, e.g. current 2 with shuffled [1, 2, 0] gives
        // [2, 1, 0]; remove(Integer.valueOf(...)) removes that value, not the element at that
        // position.
        if (current != -1) {
            indexes.remove(Integer.valueOf(current));
            indexes.add(0, current);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track by the shuffle and repeat modes.
     * Under ONE_TRACK only a track that ended (TRACK_ENDED) stays current, to play again.
     * @return true if the current index is now a track to play.
     */
    public boolean advance(AdvanceReason reason) {
        return step(1, reason);
    }

    /** Moves to the previous track: the mirror of {@link #advance}. */
    public boolean previous() {
        return step(-1, AdvanceReason.MANUAL);
    }

    /**
     * Works on positions in the play order. With 3 sequential tracks and current 2, advance gives
     * position 3, which under ALL_TRACKS wraps to (3 + 3) % 3 = 0 and otherwise returns false with
     * current unchanged; previous from track 0 gives -1, which wraps to (-1 + 3) % 3 = 2.
     */
    private boolean step(int delta, AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, both directions land on the first track of the play order.
        if (current == -1) {
            current = trackAt(0);
            return true;
        }
        // Under ONE_TRACK a manual next or previous still moves; only a finished track repeats,
        // with current left as it is.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return true;
        }
        int position = positionOf(current) + delta;
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding the size first keeps -1 from staying negative, since Java's % keeps the sign
            // of the dividend.
            position = (position + items.size()) % items.size();
        }
        current = trackAt(position);
        return true;
    }

    /** The track index at this position of the play order. */
    private int trackAt(int position) {
        // Without shuffle the position is itself the track index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int track) {
        // Under shuffle the order is a permutation of every index, so each valid track is found.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return track;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == track) {
                return i;
            }
        }
        return -1;
    }

    /** True if a track of the resource arrays is a remote playlist, to be downloaded and expanded. */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // entry() copes with a types array shorter than files by treating a missing type as
            // empty.
            if (isPlaylistEntry(entry(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistEntry(String type, String file) {
        // Case-insensitive: a type of playlist, or an http or https address ending in .m3u or .pls
        // (LIST.PLS included), marks the entry for expansion.
        String url = file.toLowerCase(Locale.US);
        boolean remote = url.startsWith("http://") || url.startsWith("https://");
        return "playlist".equals(type) || (remote && (url.endsWith(".m3u") || url.endsWith(".pls")));
    }

    /** The i-th entry of an array that may be shorter than the files, "" when missing. */
    private static String entry(String[] array, int i) {
        return array != null && i < array.length && array[i] != null ? array[i] : "";
    }

    /**
     * Builds a playlist from the parallel track arrays (files, titles, descriptions, types).
     * A remote playlist entry (M3U or PLS) is downloaded and its entries take its place.
     */
    public static class PlaylistBuilder {

        /**
         * Connect and read timeout for fetching a remote list, 10 seconds each.
         */
        private static final int TIMEOUT_MILLISECS = 10000;
        /**
         * A remote entry ending in one of these becomes a FILE; anything else is treated as a live
         * STREAM.
         */
        private static final String[] AUDIO_FILE_EXTENSIONS = {".mp3", ".ogg", ".wav", ".m4a", ".aac", ".flac"};
        /**
         * Matches lines such as File2=... or title2=..., in any case; group 1 is the kind, group 2
         * the number and group 3 the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        /**
         * Asset folder of the tracks; build() also uses it as the id when the builder was given
         * none.
         */
        public String key;
        public AdvanceMode advanceMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClass;

        private final Context context;
        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so a cancel() from another thread is seen by the addTracks
         * loop, and its progress by the thread that asked.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistBuilder(Context ctx) {
            this.context = ctx;
        }

        /**
         * Without a context, fromResources needs a non-null ctx.
         */
        public PlaylistBuilder(String id, String title) {
            this.context = null;
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of four string-array resources (the builder's context when ctx is null). */
        public PlaylistBuilder fromResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = (ctx != null ? ctx : context).getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds the tracks of the parallel arrays. A remote playlist entry is downloaded and expanded;
         * a failed download makes {@link #build()} return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Stops before the next entry after cancel() or a failed download; tracks already
                // added stay in the list, but build() then returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String file = files[i];
                    String type = entry(types, i);
                    // A remote list is replaced by its own entries, each taking the list's title
                    // and description unless the list names it.
                    if (isPlaylistEntry(type, file)) {
                        try {
                            expand(file, entry(titles, i), entry(descriptions, i));
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        // A type of stream or file picks that source; any other type, an empty one
                        // included, means a packaged ASSET.
                        AudioItem.Source source = "stream".equals(type) ? AudioItem.Source.STREAM
                                : "file".equals(type) ? AudioItem.Source.FILE : AudioItem.Source.ASSET;
                        items.add(new AudioItem(file, entry(titles, i), entry(descriptions, i), source));
                    }
                }
            } finally {
                // running is cleared even if the loop throws.
                running = false;
            }
            return this;
        }

        /** The playlist, or null when a download failed or the builder was cancelled. */
        public Playlist build() {
            // Marks the builder as no longer in use, even when it returns null.
            started = false;
            if (cancelled || failed) {
                return null;
            }
            // The copy keeps the playlist unchanged if more tracks are added to the builder later.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // The id falls back to the key; the folder always comes from the key.
            playlist.id = id != null ? id : key;
            playlist.title = title;
            playlist.folder = key;
            playlist.advanceMode = advanceMode != null ? advanceMode : AdvanceMode.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.ownerClass = ownerClass;
            // Shuffled while current is still -1, so no track is pinned to the front and the first
            // track is random.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (playlist.size() > 0) {
                // The first track in play order becomes current; an empty playlist keeps -1.
                playlist.current = playlist.trackAt(0);
            }
            return playlist;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops adding tracks after the current entry; build() then returns null. */
        public void cancel() {
            // Takes effect between entries; a list download already under way runs to its end.
            cancelled = true;
        }

        /** Downloads a remote M3U or PLS list and adds its entries. */
        private void expand(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try {
                int code = connection.getResponseCode();
                // An error status becomes an IOException, which addTracks turns into a failed
                // build.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                List<String> lines = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // Lines are trimmed and blank ones dropped, so both parsers see only
                        // content lines.
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }
                // A PLS list is recognised by its extension or by a first line of [playlist] in
                // any case; all others are parsed as M3U.
                boolean pls = url.toLowerCase(Locale.US).endsWith(".pls")
                        || (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"));
                if (pls) {
                    addPls(lines, title, description);
                } else {
                    addM3u(lines, title, description);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Entries are the lines that are not comments; an "#EXTINF:duration,Title" line names the next one. */
        private void addM3u(List<String> lines, String title, String description) {
            String entryTitle = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // #EXTINF:215,Intro gives the title Intro; an EXTINF line without a comma
                    // clears any pending title.
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    boolean named = entryTitle != null && entryTitle.length() > 0;
                    items.add(remoteItem(line, named ? entryTitle : title, description));
                    // A title names only the one entry that follows it.
                    entryTitle = null;
                }
            }
        }

        /** Entries are the "FileN=" lines, named by the "TitleN=" lines. */
        private void addPls(List<String> lines, String title, String description) {
            // TreeMaps order the entries by number, so File10 comes after File2; a repeated number
            // keeps its last value.
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new TreeMap<Integer, String>();
            for (String line : lines) {
                Matcher matcher = PLS_LINE.matcher(line);
                if (matcher.matches()) {
                    Map<Integer, String> map = matcher.group(1).equalsIgnoreCase("file") ? files : titles;
                    map.put(Integer.valueOf(matcher.group(2)), matcher.group(3).trim());
                }
            }
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                // A file with no matching TitleN line, or an empty one, takes the list's own
                // title.
                String entryTitle = titles.get(file.getKey());
                boolean named = entryTitle != null && entryTitle.length() > 0;
                items.add(remoteItem(file.getValue(), named ? entryTitle : title, description));
            }
        }

        /** A remote file when the URL names an audio file, else a live stream. */
        private static AudioItem remoteItem(String url, String title, String description) {
            String lower = url.toLowerCase(Locale.US);
            AudioItem.Source source = AudioItem.Source.STREAM;
            for (String extension : AUDIO_FILE_EXTENSIONS) {
                // An address ending .MP3 is a FILE, but one with anything after the extension,
                // such as a query string, stays a STREAM.
                if (lower.endsWith(extension)) {
                    source = AudioItem.Source.FILE;
                }
            }
            return new AudioItem(url, title, description, source);
        }
    }

    /**
     * Loads and saves a playlist as a JSON file in the app's files.
     */
    public static class PlaylistStorage {

        public enum StorageState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written from another thread is seen by a running load or save,
         * which checks it just before parsing or writing.
         */
        public volatile StorageState state = StorageState.IDLE;
        /** When the playlist was saved (milliseconds since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist p) {
            this.playlist = p;
        }

        /** Reads the playlist; throws FileNotFoundException when there is no such file. */
        public void load(Context ctx, String fileName) throws IOException {
            // Setting LOADING replaces an earlier CANCELLED, so only a cancel made while the file
            // is being read takes effect.
            state = StorageState.LOADING;
            try {
                String text = read(new File(ctx.getFilesDir(), fileName));
                if (state == StorageState.CANCELLED) {
                    // A cancelled load keeps the previous playlist and timestamp and leaves the
                    // state CANCELLED.
                    return;
                }
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                state = StorageState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
        }

        public void save(Context ctx, String fileName) throws IOException {
            state = StorageState.SAVING;
            try {
                // Taken before serialising so the written JSON carries it.
                timestamp = System.currentTimeMillis();
                String text = toJson(playlist).toString();
                if (state == StorageState.CANCELLED) {
                    return;
                }
                // Writes straight over any earlier file of that name.
                Writer writer = new OutputStreamWriter(
                        new FileOutputStream(new File(ctx.getFilesDir(), fileName)), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                state = StorageState.SAVED;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        /** The loaded playlist (or the one given to save). */
        public Playlist getPlaylist(Context ctx) {
            return playlist;
        }

        private static String read(File file) throws IOException {
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                char[] buffer = new char[4096];
                for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            return text.toString();
        }

        private JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // A null field such as a missing artist is left out, because put removes the key
                // when given null.
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("description", item.description)
                        .put("source", nameOf(item.source)));
            }
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("folder", p.folder)
                    .put("shuffleMode", nameOf(p.shuffleMode))
                    .put("repeatMode", nameOf(p.repeatMode))
                    .put("advanceMode", nameOf(p.advanceMode))
                    .put("ownerClass", p.ownerClass)
                    .put("current", p.current)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String source = string(o, "source");
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        source == null ? null : AudioItem.Source.valueOf(source));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.folder = string(json, "folder");
            // Missing modes fall back to the builder's defaults, so a file saved without a shuffle
            // mode loads as SEQUENTIAL.
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", AdvanceMode.AUTOMATIC.name()));
            p.ownerClass = string(json, "ownerClass");
            // An absent or out-of-range current leaves -1, because setCurrentIndex ignores it.
            p.setCurrentIndex(json.optInt("current", -1));
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled after current is restored, so the new random order starts with the
                // saved track; the saved order itself is not stored.
                p.shuffle();
            }
            return p;
        }

        private static String nameOf(Enum<?> e) {
            return e == null ? null : e.name();
        }

        /** The string value, null when missing (JSONObject drops null values). */
        private static String string(JSONObject o, String name) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return o.isNull(name) ? null : o.getString(name);
        }
    }
}
