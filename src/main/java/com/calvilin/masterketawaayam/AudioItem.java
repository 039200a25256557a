/*
 * Describes one playable track and where it comes from: a packaged asset, a downloadable remote
 * file or a live stream. The Source value answers the yes/no questions the player and screens ask,
 * and matches and sameTrack treat two items as one track when uri and source agree, whatever their
 * titles and tags. Items are passed between components as Parcelables, with the source written as
 * its enum name.
 */
package com.calvilin.masterketawaayam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, FILE, STREAM;

        /**
         * Only STREAM is live; a remote FILE has an end and can be downloaded.
         */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance is returned by every call to empty(); it is not a fresh item per call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    /**
     * artist, album and year start null and are filled in afterwards, as the Parcel creator does.
     */
    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True for remote items, whose URL can be shown to the user. */
    public boolean showUrl() {
        return source == Source.FILE || source == Source.STREAM;
    }

    public boolean canDownload() {
        return source == Source.FILE;
    }

    /** Same uri and source. */
    public boolean matches(AudioItem o) {
        // Titles and tags are ignored, and two null uris match, e.g. (null, ASSET) matches (null,
        // ASSET) but not (null, FILE).
        return o != null && source == o.source && (uri == null ? o.uri == null : uri.equals(o.uri));
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track through a == b; one null and one item never do.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The writes must stay in the same order as the reads in createFromParcel, because a
        // Parcel is read back by position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The source goes out as its enum name, or null, so a renamed constant no longer reads
        // back from an older parcel.
        out.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            String source = in.readString();
            // Source.valueOf throws IllegalArgumentException for a name no constant has; artist,
            // album and year are set after construction because the constructor does not take
            // them.
            AudioItem item = new AudioItem(uri, title, description, source == null ? null : Source.valueOf(source));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
