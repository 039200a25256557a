/*
 * Reads four tags of a remote media URL with MediaMetadataRetriever in the background and hands
 * them to the listener in onPostExecute. A RuntimeException while opening or reading gives four
 * nulls instead. The retriever is released in the finally block on both paths.
 */
package com.calvilin.masterketawaayam;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URL. Unreadable tags are reported as nulls.
 */
public class StreamMetadataTask extends MetadataTask<String, String[]> {

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Opens the URL with an empty request-header map.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A fresh String[4] holds four nulls. onPostExecute can still read indexes 0 to 3, and
            // the listener receives nulls.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Relies on the array having at least four entries, which the error path guarantees.
        this.listener.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
