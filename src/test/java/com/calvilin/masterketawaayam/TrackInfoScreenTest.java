/*
 * Robolectric tests of the row context menu on each audio screen: track info dialogs, and setting
 * a track as ringtone, notification or alarm sound. The parameterised runner repeats every test
 * for both screen classes; the asset folder and resource names are derived from the class name. A
 * loopback HttpServer plays the stream server. Its handler thread shares the atomic counters, the
 * latch and the volatile slow flag with the test thread, so tests can wait for a request and hold
 * its answer. loadPlaylist swaps the screen's list by saving a playlist file and sending a LOAD
 * intent to the screen's playlist manager.
 */
package com.calvilin.masterketawaayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info and "set as" sounds, picked from a row's context menu on both audio screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest {

    /**
     * Prefix of the service's broadcast actions, completed as RINGTONE + "RINGTONE_SET".
     */
    private static final String RINGTONE = "com.calvilin.masterketawaayam.SetRingtoneService.";
    /**
     * Prefix of the playlist manager's intent extras, completed with "FILENAME" and
     * "MAX_AGE_MILLISECS".
     */
    private static final String MANAGER = "com.calvilin.masterketawaayam.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each test runs once per screen class; the name pattern {0} shows which class a run used.
        return Arrays.asList(new Object[][]{{Audio194153.class}, {Audio194169.class}});
    }

    private final Class<? extends Activity> screen;
    private final String folder;
    private Device device;
    private Activity activity;
    private HttpServer server;
    /**
     * Atomic because the server's handler thread increments it while the test thread polls it.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private final AtomicInteger answered = new AtomicInteger();
    /**
     * A single count is enough: it is opened once, either by the cancel test or by the After
     * method, and it then frees every handler waiting in slow mode.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** The stream server holds its answers until release. */
    private volatile boolean slow;

    public TrackInfoScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
        // For Audio194153 this gives "Audio194153/playlist_667503_633959_194153"; tag and the
        // ringtone byte comparison open the screen's assets under it.
        this.folder = screen.getSimpleName() + "/playlist_667503_633959_"
                + screen.getSimpleName().substring("Audio".length());
    }

    @Before
    public void openScreen() throws IOException {
        // Storage is marked mounted before each screen opens, because the set-as items show a
        // toast instead when it is unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = new Device();
        activity = Robolectric.buildActivity(screen).setup().get();
        device.run();
    }

    @After
    public void stopServer() {
        // The latch is opened first, so a handler still held in slow mode can finish before its
        // server is stopped.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws IOException {
        String[] files = activity.getResources().getStringArray(array("track_files"));
        String[] descriptions = activity.getResources().getStringArray(array("track_descriptions"));
        // Only the first track gets all four tags; the second has just an artist, so the second
        // half can check the fallbacks.
        tag(files[0], MediaMetadataRetriever.METADATA_KEY_TITLE, "Kokok Juara");
        tag(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ayam Ketawa");
        tag(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sidrap");
        tag(files[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        tag(files[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ayam Ketawa");

        // pick does not run the looper, so the latest dialog is still the progress dialog the
        // screen opened before loading the tags.
        pick(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        Dialog info = awaitInfoDialog();
        // the progress dialog came first and the screen removed it
        assertEquals(Arrays.asList(progress, info), ShadowDialog.getShownDialogs());
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Kokok Juara", text(info, R.id.title_text));
        assertEquals("Ayam Ketawa", text(info, R.id.artist_text));
        assertEquals("Sidrap", text(info, R.id.album_text));
        assertEquals("2017", text(info, R.id.year_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(descriptions[0], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // close also drops the managed info dialog, so the next pick prepares it again with the
        // second track's data.
        close(info);

        // Second track: no title, album or year tag; the row's title shows and the empty rows are hidden
        pick(1, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog();
        // With no title tag, the dialog shows the row's title instead.
        assertEquals(rowTitle(1), text(info, R.id.title_text));
        assertEquals("Ayam Ketawa", text(info, R.id.artist_text));
        for (int id : new int[]{R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.album_heading, R.id.album_line, R.id.album_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        assertEquals(descriptions[1], text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusLineAndOfARemoteFileItsTags() throws Exception {
        // The assertions below map this status body: 12 current listeners, 30 peak, 100 maximum, 9
        // unique, 128 kbps bitrate, and "Song Title" as the current song.
        serve(200, "<html><body>12,1,30,100,9,128,Song Title</body></html>");
        String file = "http://127.0.0.1:" + port() + "/kokok.mp3";
        // Metadata is keyed by the URL string for the remote file; assets are keyed by their file
        // descriptor instead.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio Ayam");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        loadPlaylist(new String[]{"http://127.0.0.1:" + port() + "/stream", file},
                new String[]{"Radio Kokok", "Kokok File"}, new String[]{"Live from Sidrap", "A remote file"},
                new String[]{"stream", "file"});
        assertEquals("Radio Kokok", rowTitle(0));

        pick(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = awaitInfoDialog();
        // The expected text joins lines with the platform line separator, because the screen
        // builds it that way.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio Kokok" + nl + nl + "Song Title", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Current listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Live from Sidrap", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // Only one request reaches the status page, for the stream row.
        assertEquals(1, statusRequests.get());
        close(info);

        pick(1, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog();
        assertEquals("Kokok File", text(info, R.id.title_text));
        assertEquals("Radio Ayam", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        // The remote file has no album tag, so the album row is hidden; the status line appears
        // for streams only.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsThePlainTitleAndIsNotAskedAgain() throws Exception {
        // The status page answers 404.
        serve(404, "<html><body>Not found</body></html>");
        loadPlaylist(new String[]{"http://127.0.0.1:" + port() + "/stream"}, new String[]{"Radio Kokok"},
                new String[]{"Live"}, new String[]{"stream"});

        // Both rounds show the plain title, and the counter stays at 1 after the second, so a
        // failed status is remembered and not fetched again.
        for (int attempt = 0; attempt < 2; attempt++) {
            pick(0, R.string.audio_context_menu_track_info);
            Dialog info = awaitInfoDialog();
            assertEquals("Radio Kokok", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(1, statusRequests.get());
            close(info);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // The flag must be set before any request arrives; from then on the handler waits on
        // release, for up to 10 seconds, before answering.
        slow = true;
        serve(200, "<html><body>12,1,30,100,9,128,Song Title</body></html>");
        loadPlaylist(new String[]{"http://127.0.0.1:" + port() + "/stream"}, new String[]{"Radio Kokok"},
                new String[]{"Live"}, new String[]{"stream"});

        pick(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Waiting for the status request makes the cancel happen while the request is in flight.
        assertTrue(device.runUntil(() -> statusRequests.get() == 1, 5000));
        progress.cancel();
        device.run();
        assertNull(shadowOf(activity).getDialogById(3));

        // Releasing the handler and waiting for answered means the response was fully written. The
        // following run then handles anything the task posted, so the dialog list below proves the
        // cancelled task opened nothing.
        release.countDown();
        assertTrue(device.runUntil(() -> answered.get() == 1, 5000));
        device.run();
        // no info dialog followed
        assertEquals(Arrays.asList(progress), ShadowDialog.getShownDialogs());
    }

    @Test
    public void setAsRingtoneWithBothPermissionsCopiesTheTrackAndMakesItTheDefault() throws IOException {
        // The write-settings op and the storage permission are both granted, so the item starts
        // the service directly without asking.
        setCanWrite(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String file = activity.getResources().getStringArray(array("track_files"))[0];

        pick(0, R.string.audio_context_menu_ringtone);
        // The service start is recorded but not yet run; the device run afterwards is what lets
        // the screen's work reach the media store and settings.
        Intent started = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        device.run();

        Intent set = lastBroadcast(RINGTONE + "RINGTONE_SET");
        assertNotNull(set);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        // The new default ringtone must be an entry in the Ringtones folder, named like the asset,
        // flagged as a ringtone, and holding the same bytes as the asset.
        assertEquals(Environment.DIRECTORY_RINGTONES, TrackInfoTest.mediaColumn(uri, MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME));
        assertEquals(file, TrackInfoTest.mediaColumn(uri, MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("1", TrackInfoTest.mediaColumn(uri, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(TrackInfoTest.readAll(activity.getAssets().open(folder + "/" + file)),
                TrackInfoTest.readAll(activity.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void theWriteSettingsAndStoragePermissionsAreAskedAndARefusalChangesNothing() throws IOException {
        // With write-settings refused, the item must first show the screen's explanation dialog.
        setCanWrite(false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity shadow = shadowOf(activity);

        // The permission dialog, refused
        pick(1, R.string.audio_context_menu_notification_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(ask).getMessage().toString());
        // The negative button starts no activity and no service.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult());
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        // Accepted: the system's write-settings screen, and back with the permission: the sound is set
        pick(1, R.string.audio_context_menu_notification_sound);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system's write-settings screen for this package, started
        // for a result.
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, prompt.intent.getAction());
        assertEquals(Uri.parse("package:com.calvilin.masterketawaayam"), prompt.intent.getData());
        assertEquals(50, prompt.requestCode);
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        // The op is allowed before the result is delivered, as when the user switched it on in the
        // system screen; only then is the notification sound set.
        setCanWrite(true);
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, null);
        device.run();
        String file = activity.getResources().getStringArray(array("track_files"))[1];
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, TrackInfoTest.mediaColumn(notification, MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME));
        assertEquals(file, TrackInfoTest.mediaColumn(notification, MediaStore.MediaColumns.DISPLAY_NAME));

        // Storage refused: asked for, then nothing; granted: the sound is set
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
        // A denied answer starts no service, and even after running the device no alarm sound is
        // set.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        device.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        pick(2, R.string.audio_context_menu_alarm_sound);
        // The same pick answered with a grant sets the third track as the alarm sound.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        device.run();
        String alarm = activity.getResources().getStringArray(array("track_files"))[2];
        Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        assertEquals(Environment.DIRECTORY_ALARMS, TrackInfoTest.mediaColumn(alarmUri, MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME));
        assertEquals(alarm, TrackInfoTest.mediaColumn(alarmUri, MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void theErrorsTheScreenChecksShowTheirToastsAndStartNothing() throws IOException {
        setCanWrite(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // No telephony: no ringtone item
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
        // With phone type NONE the ringtone item is left out of the menu. The type is set back to
        // GSM afterwards so the later picks find their rows' items.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = contextMenu(0);
        assertNull(item(menu, R.string.audio_context_menu_ringtone));
        assertNotNull(item(menu, R.string.audio_context_menu_notification_sound));
        assertNotNull(item(menu, R.string.audio_context_menu_alarm_sound));
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        // No external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // No playlist
        MenuItem alarm = item(contextMenu(0), R.string.audio_context_menu_alarm_sound);
        // The private field "playlist" of the screen is cleared by reflection to reach the
        // no-playlist toast.
        ReflectionHelpers.setField(activity, "playlist", null);
        activity.onContextItemSelected(alarm);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        // A live stream
        loadPlaylist(new String[]{"http://127.0.0.1:1/stream"}, new String[]{"Radio Kokok"},
                new String[]{"Live"}, new String[]{"stream"});
        // A live stream can't be set as a sound: a toast names the alarm sound and no service
        // starts.
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        // Running the device makes sure nothing deferred set an alarm or notification sound.
        device.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    // --- the user's part

    /** The row item views of the track list. */
    private ViewGroup rows() {
        ViewGroup recycler = (ViewGroup) activity.findViewById(R.id.recycler);
        // The recycler's first child holds the row views that rowTitle and contextMenu index into.
        return (ViewGroup) recycler.getChildAt(0);
    }

    private String rowTitle(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** Opens the row's context menu as a long press does. */
    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the menu through the screen's context menu handling, as a long
        // press does.
        rows().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private MenuItem item(ContextMenuBuilder menu, int titleRes) {
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are matched by text, and null is returned when no item matches, which the
            // telephony check uses for the hidden ringtone item.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks an item of the row's context menu (the looper is not run: a dialog it opens is the latest one). */
    private void pick(int row, int titleRes) {
        MenuItem item = item(contextMenu(row), titleRes);
        // If the item is missing, the failure message is the item's title.
        assertNotNull(activity.getString(titleRes), item);
        activity.onContextItemSelected(item);
    }

    /**
     * Closes the info dialog with its button. Robolectric's showDialog prepares a managed dialog only when it
     * creates it, where a device prepares it on every show: forget it, so the next show prepares it again.
     */
    private void close(Dialog info) {
        press(info, DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());
        // Robolectric keeps managed dialogs in its private map dialogForId; id 2 is the info
        // dialog, and removing it makes the next show create and prepare it again.
        Map<Integer, Dialog> managed = ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
        managed.remove(2);
    }

    private void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as dismissing the dialog or
        // starting the settings screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the system's permission request: its result comes back as on a device. */
    private void answerPermissionRequest(int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        // Every requested permission gets the same answer, in the array form the screen's result
        // handler reads.
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        // The grant is recorded before the result is delivered, so a permission check by the
        // screen while handling it sees the new state.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog awaitInfoDialog() {
        assertTrue("the info dialog shows", device.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text view tells the info dialog apart from the progress dialog, which is
            // also a showing dialog; the wait allows up to 10000.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }, 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // text asserts the view is visible, so fields expected to be hidden are checked through
        // findViewById instead.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    // --- the device's part

    private int array(String name) {
        // Screen resources carry the class name as prefix: "track_files" on Audio194169 looks up
        // Audio194169_track_files.
        return activity.getResources().getIdentifier(screen.getSimpleName() + "_" + name, "array",
                activity.getPackageName());
    }

    /** A tag of the screen's asset, read by the retriever as the screen opens it (folder/uri). */
    private void tag(String file, int key, String value) throws IOException {
        AssetFileDescriptor afd = activity.getAssets().openFd(folder + "/" + file);
        // The data source is built from the descriptor, offset and length of the asset, the same
        // way the screen hands an asset to the retriever, so the tags match only when opened like
        // that.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        afd.close();
    }

    private void setCanWrite(boolean canWrite) {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE);
        // MODE_ALLOWED or MODE_ERRORED for OP_WRITE_SETTINGS controls what
        // Settings.System.canWrite reports; the assertion below confirms the switch took effect.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(canWrite, Settings.System.canWrite(activity));
    }

    /** Hands the screen a playlist as the app does: saved, then LOADed by the screen's playlist manager. */
    private void loadPlaylist(String[] uris, String[] titles, String[] descriptions, String[] types)
            throws IOException {
        String name = screen.getSimpleName();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(folder, "Test");
        builder.key = folder;
        // The folder serves as both id and key, and ownerClass names this screen's class.
        builder.ownerClass = screen.getName();
        Playlist playlist = builder.addTracks(uris, titles, descriptions, types).build();
        // The playlist is saved under the screen's name, then the manager is sent LOAD with that
        // file name and a maximum age of 86400000 ms, one day.
        new Playlist.PlaylistStorage(playlist).save(activity, name + "_playlist.json");
        Intent load = new Intent("com.calvilin.masterketawaayam." + name + ".PlaylistManager.action.LOAD", null,
                activity, name.equals("Audio194153") ? Audio194153_PlaylistManager.class
                        : Audio194169_PlaylistManager.class);
        load.putExtra(MANAGER + "FILENAME", name + "_playlist.json");
        load.putExtra(MANAGER + "MAX_AGE_MILLISECS", 86400000L);
        activity.startService(load);
        device.run();
        // A row count equal to the number of URIs shows the screen replaced its list.
        assertEquals(uris.length, rows().getChildCount());
    }

    private Intent lastBroadcast(String action) {
        // The last matching broadcast wins; null means none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** A stream server on 127.0.0.1: counts the requests for its status page /7.html and answers them all alike. */
    private void serve(final int code, final String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only status page requests are counted; requests for other paths, such as the
                // remote file, get the same answer but no count.
                if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                    statusRequests.incrementAndGet();
                }
                if (slow) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, and the answer is still sent.
                        Thread.currentThread().interrupt();
                    }
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
                // answered is counted only after the body is written and closed, so the cancel
                // test's wait on it means the whole response went out.
                answered.incrementAndGet();
            }
        });
        server.start();
    }

    private int port() {
        // Valid only after serve has started the server.
        return server.getAddress().getPort();
    }
}

