package com.calvilin.masterketawaayam;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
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
    private static final String URI = "com.calvilin.masterketawaayam.SetRingtoneService.URI";
    private static final String ERROR = "com.calvilin.masterketawaayam.SetRingtoneService.ERROR";
    private static final String ERROR_MESSAGE = "com.calvilin.masterketawaayam.SetRingtoneService.ERROR_MESSAGE";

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
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = directoryFor(type);

        if (item == null || item.uri == null || item.source == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        } else if (directory == null) {
            broadcastError("Invalid type: " + type);
        } else if (item.source.isLive()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, getString(soundTypeName(type))));
        } else {
            try {
                File file = copyTrack(item, folder, directory);
                Uri uri = addToMediaStore(file, item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

                Intent setIntent = new Intent(RINGTONE_SET);
                setIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setIntent.putExtra(RINGTONE_TYPE, type);
                setIntent.putExtra(URI, uri.toString());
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

    // The public folder of a sound type, null for an unknown type
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private static int soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    // Copies an asset (folder/uri) or a remote file into the public folder, under the uri's last segment
    private File copyTrack(AudioItem item, String folder, String directory) throws IOException {
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, name);

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    // The MediaStore uri of the copied file (a new row, or the one that already has its path);
    // its file uri when the MediaStore has no row for it
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        try {
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri != null) {
                return uri;
            }
        } catch (RuntimeException e) {
            // The MediaStore may refuse the row: it can already hold the file, or refuse a path (scoped storage)
            e.printStackTrace();
        }
        Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return Uri.fromFile(file);
    }

    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null ? mimeType : "audio/*";
    }
}
