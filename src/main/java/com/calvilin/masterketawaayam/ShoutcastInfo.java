/*
 * Holds the counters and song title read from one comma-separated Shoutcast status line. parse
 * turns the line into an instance, and any line it cannot read gives the single shared all-zero
 * instance with an empty title.
 */
package com.calvilin.masterketawaayam;

/**
 * The status line of a Shoutcast server (its /7.html page).
 */
public class ShoutcastInfo {

    /**
     * parse and empty() both return this one object on failure, so an unreadable line and an
     * explicit empty() compare equal by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameters follow the field order of the status line, not the order the fields are
     * declared in; parse passes fields[0] to fields[5] in exactly this order.
     */
    private ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return this.songTitle;
    }

    /** The one info of a stream whose status is unknown. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    // "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle";
    // the song title may hold commas. empty() when the line is short or malformed.
    static ShoutcastInfo parse(String line) {
        if (line == null) {
            return EMPTY;
        }
        // The limit of 7 caps the split at seven parts, so the last part keeps every remaining
        // comma. For example, "3,1,10,50,8,128,Artist, Song" gives fields[6] = "Artist, Song".
        String[] fields = line.trim().split(",", 7);
        // A line such as "3,1,10" splits into three parts and yields EMPTY.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
