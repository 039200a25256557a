/*
 * Handles one request at a time. It reads the named file from the app's files folder, parses it
 * with AudioCacheMap.fromJson and broadcasts the map under a LOADED action, or broadcasts an ERROR
 * action instead. Both replies carry the requested file name.
 */
package com.calvilin.masterketawaayam;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads an {@link AudioCacheMap} from a file in the app's files and broadcasts it.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.calvilin.masterketawaayam.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.calvilin.masterketawaayam.extra.FILENAME", fileName);
        try {
            if (fileName == null || fileName.length() == 0) {
                // Turning a missing or empty name into an IOException sends it down the same ERROR
                // path as read and parse failures.
                throw new IOException("No file name");
            }
            AudioCacheMap cache = AudioCacheMap.fromJson(readFile(new File(getFilesDir(), fileName)));
            reply.setAction("com.calvilin.masterketawaayam.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.calvilin.masterketawaayam.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException e) {
            reply.setAction("com.calvilin.masterketawaayam.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }

    private static String readFile(File file) throws IOException {
        // The buffer is sized from the file's length up front. readFully throws an EOFException,
        // which is an IOException, if fewer bytes arrive.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // UTF-8 matches the encoding AudioCacheSaver writes with.
        return new String(data, StandardCharsets.UTF_8);
    }
}
