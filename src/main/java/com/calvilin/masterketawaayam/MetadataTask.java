package com.calvilin.masterketawaayam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the info of a track in the background. P is what the task is
 * executed with, R what it hands to its listener on the main thread.
 * A cancelled task calls no listener.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onMetadataReady(String title, String album, String artist, String year);
    }

    // Title, album, artist and year of the retriever's data source
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The array order is title, album, artist, year, the same as the Listener's arguments. An
        // entry is null when its tag is absent.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Release errors are only logged.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
