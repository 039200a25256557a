/*
 * Handles each request on the IntentService worker thread. It reads the track, the asset folder
 * and the sound type from the intent extras, copies the track into a new MediaStore audio entry,
 * and makes that entry the default sound for the type. copyTrack inserts the MediaStore row first:
 * on Android Q and later it uses a relative path, and before Q it uses a file path it creates
 * itself. It then streams the source, either a packaged asset or an HTTP download, into that
 * destination. If the copy fails, the row and file are removed. Results reach callers only as
 * broadcasts.
 */
package com.calvilin.masterketawaayam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of its type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String AUDIO_ITEM = "com.calvilin.masterketawaayam.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.calvilin.masterketawaayam.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.calvilin.masterketawaayam.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.calvilin.masterketawaayam.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.calvilin.masterketawaayam.SetRingtoneService.ERROR";
    private static final String ERROR_MESSAGE = "com.calvilin.masterketawaayam.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Applies separately to connecting and to each read, 10 seconds each.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = directoryFor(type);

        if (item == null || item.uri == null || item.source == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        } else {
            try {
                Uri uri = copyTrack(item, folder, directory, type);
                // Writing system settings can throw SecurityException when the app may not modify
                // them; it is caught below and its text is broadcast.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

                Intent setIntent = new Intent(RINGTONE_SET);
                setIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(setIntent);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(getString(R.string.unable_to_open_file, item.uri));
            } catch (SecurityException e) {
                e.printStackTrace();
                broadcastError(e.toString());
            }
        }
    }

    private void broadcastError(String message) {
        Intent errorIntent = new Intent(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(ERROR_MESSAGE, message);
        sendBroadcast(errorIntent);
    }

    // The public folder of a sound type
    private static String directoryFor(int type) {
        // Every value other than notification or alarm, including unknown ones, maps to the
        // Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    // Copies an asset (folder/uri) or a remote file into the public folder, under the uri's last segment,
    // as a new MediaStore entry marked with its sound type; returns the entry's uri
    private Uri copyTrack(AudioItem item, String folder, String directory, int type) throws IOException {
        // Asset uris are relative paths, so the last path component is taken; a remote uri ending
        // in /clips/laugh.mp3 gives laugh.mp3.
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        // For a type outside the three known ones, all three flags stay false even though the file
        // goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the MediaStore makes the file in the public folder
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs returns false when the folder already exists, so the isDirectory check
            // separates that case from a real failure.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("Cannot create " + dir);
            }
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // The row is inserted before copying because on Q and later the content uri is the only
        // place to write the bytes.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The MediaStore refused " + name);
        }

        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            // Assets are opened under the folder extra joined with a slash when it is non-empty,
            // otherwise at the uri itself.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Only a 200 response is accepted; every other status code aborts the copy.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            // Before Q the bytes go straight to the file named in DATA; from Q they go through the
            // resolver to the new entry.
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed here even when a read fails, before the outer catch deletes the entry and
                // the file.
                out.close();
            }
        } catch (IOException e) {
            // Cleans up the half-written entry and file, then rethrows so that onHandleIntent
            // broadcasts the error.
            getContentResolver().delete(uri, null, null);
            if (file != null) {
                file.delete();
            }
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return uri;
    }

    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null ? mimeType : "audio/*";
    }
}
