/*
 * Handles one request at a time. It takes the file name and an AudioCacheMap from the intent
 * extras and writes the map's JSON into that file in the app's files folder. It then broadcasts a
 * SAVED or ERROR action carrying the file name.
 */
package com.calvilin.masterketawaayam;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes an {@link AudioCacheMap} to a file in the app's files.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.calvilin.masterketawaayam.extra.AUDIO_CACHE");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.calvilin.masterketawaayam.extra.FILENAME", fileName);
        try {
            if (fileName == null || fileName.length() == 0 || cache == null) {
                // A missing name or map becomes an IOException, so it shares the ERROR reply with
                // write and JSON failures.
                throw new IOException("No file name or no cache to save");
            }
            writeFile(new File(getFilesDir(), fileName), cache.toJson());
            reply.setAction("com.calvilin.masterketawaayam.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            reply.setAction("com.calvilin.masterketawaayam.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }

    private static void writeFile(File file, String text) throws IOException {
        // A plain FileOutputStream replaces any existing content rather than appending to it.
        FileOutputStream out = new FileOutputStream(file);
        try {
            // UTF-8 matches the encoding AudioCacheLoader decodes with.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally releases the file even when the write fails.
            out.close();
        }
    }
}
