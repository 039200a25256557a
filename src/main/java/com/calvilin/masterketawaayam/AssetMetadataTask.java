/*
 * Reads the tags of the first asset descriptor passed in and hands four tag values to the listener
 * in onPostExecute.
 */
package com.calvilin.masterketawaayam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; closes the asset's descriptor when done.
 * Unreadable tags are reported as nulls.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Four nulls keep onPostExecute's fixed indexes 0 to 3 valid when reading fails.
            return new String[4];
        } finally {
            // This runs on success and failure alike, so the retriever is released and the
            // descriptor closed either way. A failed close is only logged.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        this.listener.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
