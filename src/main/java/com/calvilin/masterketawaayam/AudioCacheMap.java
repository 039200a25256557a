/*
 * Tracks per-track cache state keyed by uri. The status, progress, path and download setters
 * update or create a CacheItem, and status changes are reported to a single listener. The map
 * converts to and from JSON text, which AudioCacheLoader and AudioCacheSaver read and write. It
 * also converts to and from a Parcel so it can travel in an Intent extra. Both forms keep items in
 * the order each uri was first seen. Cached files go in the audio folder under the app's cache
 * directory, named by createItemPath.
 */
package com.calvilin.masterketawaayam;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvilin.masterketawaayam.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map of track uri to {@link CacheItem}; files live in the app's cache folder.
 */
public class AudioCacheMap implements PlaylistSession, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * toJson and writeToParcel emit items in insertion order, so a round trip keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /** The item of this uri, created (state NONE) when absent. */
    private CacheItem obtainItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.source = uri;
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An absent uri gets CacheItem.empty() and is not added, so hasItem stays false. Every
        // setter, by contrast, adds the uri.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Needs the downloaded flag and a non-empty path. A state value alone does not count.
        return item != null && item.downloaded && item.path != null && item.path.length() > 0;
    }

    @Override
    public CacheState getItemStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemSource(String uri) {
        return getItem(uri).source;
    }

    @Override
    public String getCacheFolder() {
        // Relies on AndromoApplication.getInstance, which is set in that class's onCreate.
        return AndromoApplication.getInstance().getCacheDir() + "/audio";
    }

    /** The file name is the hex hash of the uri plus the uri's extension (".mp3"), if it has a plain one. */
    @Override
    public String createItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // Keeps a dot followed by 1 to 8 letters or digits. So "a/song.mp3" keeps ".mp3", while a
        // last segment with no dot, or one like "x.mp3-hq", gets no extension.
        if (!extension.matches("\\.[A-Za-z0-9]{1,8}")) {
            extension = "";
        }
        // The hash is printed as unsigned hex, so a hashCode of -1 gives "ffffffff" and 255 gives
        // "ff".
        return getCacheFolder() + "/" + Integer.toHexString(uri.hashCode()) + extension;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String uri, int completed) {
        obtainItem(uri).progress = completed;
    }

    @Override
    public void setItemStatusWithProgress(String uri, int completed, CacheState status) {
        // Progress is stored first, so the listener called from setItemStatus already sees the new
        // value.
        setItemProgress(uri, completed);
        setItemStatus(uri, status);
    }

    @Override
    public void setItemStatus(String uri, CacheState status) {
        CacheItem item = obtainItem(uri);
        // Setting the same status again is ignored and fires no callback.
        if (item.state != status) {
            item.state = status;
            if (this.listener != null) {
                this.listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setItemPath(String uri, String path) {
        obtainItem(uri).path = path;
    }

    @Override
    public void setItemDownloaded(String uri, boolean value) {
        obtainItem(uri).downloaded = value;
    }

    /** The map as JSON text, for {@link AudioCacheSaver}. */
    public String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            // A null path or source is dropped by put, and fromJson's optString then reads it back
            // as an empty string.
            json.put("path", item.path);
            json.put("source", item.source);
            json.put("state", item.state.name());
            json.put("progress", item.progress);
            json.put("downloaded", item.downloaded);
            array.put(json);
        }
        return new JSONObject().put("items", array).toString();
    }

    /** The map from {@link #toJson()} text, for {@link AudioCacheLoader}. */
    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Because of obtainItem, a uri repeated in the text overwrites the earlier entry's
            // fields instead of adding a second entry.
            CacheItem item = map.obtainItem(json.getString("uri"));
            item.path = json.optString("path");
            item.source = json.optString("source");
            try {
                item.state = CacheState.valueOf(json.getString("state"));
            } catch (IllegalArgumentException e) {
                // Reported as a JSONException so that callers such as AudioCacheLoader handle it
                // along with the other parse errors.
                throw new JSONException("Unknown cache state: " + json.getString("state"));
            }
            // getInt and getBoolean throw JSONException when the key is missing or its value
            // cannot be read as that type.
            item.progress = json.getInt("progress");
            item.downloaded = json.getBoolean("downloaded");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then six values per item, in exactly the order CREATOR reads them
        // back.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.source);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtainItem(in.readString());
                item.path = in.readString();
                item.source = in.readString();
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
