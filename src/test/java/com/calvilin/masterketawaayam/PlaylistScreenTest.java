/*
 * Each test runs once for each audio screen, given the screen class and its short name. The name
 * yields the playlist manager class (name + _PlaylistManager), the asset folder and the resource
 * arrays, all looked up by reflection. Tests drive the screen through clicks and menus. They drive
 * the manager by starting it with explicit intents that Device delivers, then check its
 * broadcasts, its static current playlist and its stored status. The managers' static playlists
 * are cleared before and after every test, because they outlive a test.
 */
package com.calvilin.masterketawaayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * The playlist jobs, run on both audio screens as a user runs them: the screen's playlist, the shuffle and
 * repeat controls, and the screen's playlist manager driven through its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * SharedPreferences file where the screen keeps its modes, under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private static final String MODES = "com.calvilin.masterketawaayam.AudioActivity";

    /**
     * Runs are labelled by the short name, the second parameter.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio194153.class, "Audio194153"}, {Audio194169.class, "Audio194169"}});
    }

    private final Class<? extends Activity> screen;
    private final String name;
    private final Class<?> manager;
    private Application app;

    public PlaylistScreenTest(Class<? extends Activity> screen, String name) throws ClassNotFoundException {
        this.screen = screen;
        this.name = name;
        // For Audio194153 this loads Audio194153_PlaylistManager; if the class is missing,
        // construction fails with ClassNotFoundException.
        this.manager = Class.forName(screen.getName() + "_PlaylistManager");
    }

    /**
     * Runs both before and after each test, resetting both managers whichever screen is under
     * test, so a playlist set statically by one test never reaches the next.
     */
    @Before
    @After
    public void forgetTheManagersPlaylists() {
        app = RuntimeEnvironment.getApplication();
        Audio194153_PlaylistManager.setCurrentPlaylist(null);
        Audio194169_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void screenOpensWithItsPlaylistAndPlaysTheFirstTrack() throws Exception {
        Device device = new Device();
        Activity a = Robolectric.buildActivity(screen).setup().get();
        device.run();

        // The rows show the titles array in order, and the playlist holds the files array.
        assertEquals(array("titles"), rows(a));
        Playlist playlist = playlistOf(a);
        assertEquals(array("files"), uris(playlist));
        assertEquals(folder(), playlist.folder);
        assertSame(playlist, device.audioService.getPlaylist());
        assertEquals(0, playlist.currentIndex());
        assertSame(playlist.itemAt(0), device.audioService.getCurrentItem());
        // Either state is accepted, because device.run stops after a fixed time and preparation
        // may not have finished.
        assertTrue(EnumSet.of(AudioService.PlaybackState.Preparing, AudioService.PlaybackState.Playing)
                .contains(device.audioService.getState()));
    }

    @Test
    public void shuffleAndRepeatSetTheModesAndNextAndPreviousFollowThem() throws Exception {
        Device device = new Device();
        Activity a = Robolectric.buildActivity(screen).setup().get();
        device.run();
        Playlist playlist = playlistOf(a);
        SharedPreferences modes = a.getSharedPreferences(MODES, Context.MODE_PRIVATE);

        // Shuffle button: on, with its toast, preference, tint and menu check
        ImageButton shuffle = a.findViewById(R.id.indicator_shuffle);
        // Taken before the click, so it can be compared afterwards to show the tint changed.
        ColorFilter shuffleOff = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        // A freshly created and prepared menu, so the check shows the new mode.
        assertTrue(subItem(preparedMenu(a), R.id.shuffle_mode, R.id.shuffle_mode_on).isChecked());

        // Repeat button: off -> one -> all -> off
        ImageButton repeat = a.findViewById(R.id.indicator_repeat);
        // Kept in step: the i-th click shows toasts[i] and sets cycle[i].
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < cycle.length; i++) {
            repeat.performClick();
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i].name(), modes.getString("REPEAT_MODE", null));
            assertEquals(cycle[i], playlist.repeatMode);
        }

        // Submenus: repeat all, shuffle off; each checked when the menu is shown again
        a.onOptionsItemSelected(subItem(preparedMenu(a), R.id.repeat_mode, R.id.repeat_mode_all));
        a.onOptionsItemSelected(subItem(preparedMenu(a), R.id.shuffle_mode, R.id.shuffle_mode_off));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        Menu menu = preparedMenu(a);
        assertTrue(subItem(menu, R.id.repeat_mode, R.id.repeat_mode_all).isChecked());
        assertTrue(subItem(menu, R.id.shuffle_mode, R.id.shuffle_mode_off).isChecked());

        // Stop, then next and previous by the modes
        a.onOptionsItemSelected(menu.findItem(R.id.stop));
        // Delivers the stop to the service before the presses below.
        device.run();
        assertEquals(AudioService.PlaybackState.Stopped, device.audioService.getState());
        int n = playlist.size();
        int c = playlist.currentIndex();
        press(device, a, R.id.prev);
        // With n = 5 and c = 0, previous wraps to (0 + 5 - 1) % 5 = 4; adding n keeps the
        // remainder non-negative.
        assertEquals("repeat all wraps back", (c + n - 1) % n, playlist.currentIndex());
        press(device, a, R.id.next);
        press(device, a, R.id.next);
        // Two nexts from the wrapped index reach c + 1: for n = 5 and c = 0, that is 4, then 0,
        // then 1.
        assertEquals("repeat all moves on", (c + 1) % n, playlist.currentIndex());
        a.onOptionsItemSelected(subItem(preparedMenu(a), R.id.repeat_mode, R.id.repeat_mode_single));
        press(device, a, R.id.next);
        // Under repeat one the buttons still move the index, so next goes on to c + 2.
        assertEquals("repeat one: next moves on", (c + 2) % n, playlist.currentIndex());
        press(device, a, R.id.prev);
        assertEquals("repeat one: previous moves back", (c + 1) % n, playlist.currentIndex());
        a.onOptionsItemSelected(subItem(preparedMenu(a), R.id.repeat_mode, R.id.repeat_mode_off));
        // n presses reach the first track from any index, so the stop at 0 shows whatever the
        // start.
        for (int i = 0; i < n; i++) {
            press(device, a, R.id.prev);
        }
        assertEquals("repeat off stops at the first", 0, playlist.currentIndex());
        for (int i = 0; i < n; i++) {
            press(device, a, R.id.next);
        }
        assertEquals("repeat off stops at the last", n - 1, playlist.currentIndex());
        // Presses made while stopped move the index but leave playback stopped.
        assertEquals(AudioService.PlaybackState.Stopped, device.audioService.getState());
    }

    @Test
    public void managerExpandsSavesLoadsAndReportsEachStatus() throws Exception {
        Device device = new Device();
        // One file per screen, for example Audio194153_playlist.json, in the app's files folder.
        String file = name + "_playlist.json";
        final List<String> statuses = new ArrayList<String>();
        // The manager writes its status into the preferences file named by its PREFERENCES_KEY;
        // the listener records each value as it is written, in order.
        SharedPreferences stored = app.getSharedPreferences(constant("PREFERENCES_KEY"), 0);
        SharedPreferences.OnSharedPreferenceChangeListener recorder =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                        statuses.add(preferences.getString(key, null));
                    }
                };
        stored.registerOnSharedPreferenceChangeListener(recorder);

        // EXPAND as the screen's refresh asks it: the arrays, keeping folder and modes, then saved
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = folder();
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClass = screen.getName();
        // Built without tracks, so EXPAND has to fill them from the resource arrays named in the
        // intent.
        setCurrentPlaylist(builder.build());
        deliver(device, expandIntent(file));
        Playlist expanded = currentPlaylist();
        assertEquals(array("titles"), titles(expanded));
        assertEquals(folder(), expanded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(expanded.id, broadcast("BROADCAST_PLAYLIST_EXPANDED")
                .getStringExtra(Audio194153_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertNotNull(broadcast("BROADCAST_PLAYLIST_SAVED"));
        assertTrue(new File(app.getFilesDir(), file).exists());
        // The whole status sequence of one expand that saves afterwards.
        assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        // Unregistered, so the loads below are checked through storedStatus instead.
        stored.unregisterOnSharedPreferenceChangeListener(recorder);

        // LOAD: fresh, then too old, then missing
        setCurrentPlaylist(null);
        // With the static playlist cleared, a loaded playlist can only come from the saved file.
        deliver(device, loadIntent(file));
        assertEquals(file, broadcast("BROADCAST_PLAYLIST_LOADED")
                .getStringExtra(Audio194153_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        // Compared by content, since the loaded playlist is rebuilt from the file.
        assertTrue(currentPlaylist().contentEquals(expanded));
        assertEquals(folder(), currentPlaylist().folder);

        // 20 ms of wall time makes the file older than the 1 ms allowed below, so the load reports
        // STALE.
        Thread.sleep(20);
        deliver(device, loadIntent(file).putExtra(Audio194153_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", broadcast("BROADCAST_PLAYLIST_NOT_LOADED")
                .getStringExtra(Audio194153_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.STALE, storedStatus());

        // A file name that was never saved gives NOT_FOUND.
        deliver(device, loadIntent("no_such_playlist.json"));
        assertEquals("NOT_FOUND", broadcast("BROADCAST_PLAYLIST_NOT_LOADED")
                .getStringExtra(Audio194153_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, storedStatus());

        // EXPAND with no playlist given: an error
        setCurrentPlaylist(null);
        // EXPAND needs a current playlist to fill; without one it reports ERROR_EXPANDING.
        deliver(device, expandIntent(file));
        assertEquals("ERROR_EXPANDING", broadcast("BROADCAST_PLAYLIST_ERROR")
                .getStringExtra(Audio194153_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, storedStatus());
    }

    @Test
    public void openScreenTakesALoadedPlaylistAndKeepsItsOwnModes() throws Exception {
        Device device = new Device();
        Activity a = Robolectric.buildActivity(screen).setup().get();
        device.run();
        a.findViewById(R.id.indicator_repeat).performClick();   // the screen: repeat one, no shuffle

        // A saved playlist: the screen's tracks in reverse, shuffled and repeating all
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = folder();
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClass = screen.getName();
        List<String> titles = reversed("titles");
        // All four arrays are reversed together, so each title stays with its file, description
        // and type.
        Playlist saved = builder.addTracks(reversed("files").toArray(new String[0]), titles.toArray(new String[0]),
                reversed("descriptions").toArray(new String[0]), reversed("types").toArray(new String[0])).build();
        String file = name + "_playlist.json";
        setCurrentPlaylist(saved);
        // Saved through the manager's ACTION_SAVE; the static slot is then cleared so the load
        // below must read the file.
        deliver(device, managerIntent("ACTION_SAVE").putExtra(Audio194153_PlaylistManager.EXTRA_FILENAME, file));
        setCurrentPlaylist(null);

        // A load made while the screen is open hands the loaded playlist to that screen.
        deliver(device, loadIntent(file));
        assertNotNull(broadcast("BROADCAST_PLAYLIST_LOADED"));
        assertEquals(titles, rows(a));
        Playlist shown = playlistOf(a);
        assertEquals(titles, titles(shown));
        // The tracks come from the file, but the modes stay the screen's: repeat one from the
        // click, and sequential play.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
        assertSame(shown, device.audioService.getPlaylist());
    }

    // --- the screen ---

    private String folder() {
        // For Audio194153 this gives Audio194153/playlist_667503_633959_194153, the first entry of
        // Device.AUDIO_FOLDERS.
        return name + "/playlist_667503_633959_" + name.substring("Audio".length());
    }

    private List<String> array(String which) {
        // A field name such as Audio194153_track_titles; an unknown name fails in the reflection
        // call.
        int id = ReflectionHelpers.getStaticField(R.array.class, name + "_track_" + which);
        return Arrays.asList(app.getResources().getStringArray(id));
    }

    private List<String> reversed(String which) {
        List<String> list = new ArrayList<String>(array(which));
        Collections.reverse(list);
        return list;
    }

    private static Playlist playlistOf(Activity a) {
        // Reads the activity's private playlist field directly.
        return ReflectionHelpers.getField(a, "playlist");
    }

    private static List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            titles.add(p.itemAt(i).title);
        }
        return titles;
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.uriAt(i));
        }
        return uris;
    }

    /** The titles the track list shows, top to bottom. */
    private static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<String>();
        collectTitles(a.findViewById(R.id.recycler), rows);
        return rows;
    }

    private static void collectTitles(View view, List<String> rows) {
        // Depth-first in child order, so titles come top to bottom; a matching view is not
        // searched inside.
        if (view.getId() == R.id.title && view instanceof TextView) {
            rows.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    private static Menu preparedMenu(Activity a) {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem subItem(Menu menu, int parentId, int itemId) {
        // The item sits in the parent's submenu, not in the top-level menu.
        return menu.findItem(parentId).getSubMenu().findItem(itemId);
    }

    private static void press(Device device, Activity a, int id) {
        // The result of performClick is not checked; the run delivers any service starts the press
        // made.
        a.findViewById(id).performClick();
        device.run();
    }

    // --- the screen's playlist manager ---

    private String constant(String field) {
        // Reads a static String constant of this screen's manager, such as ACTION_LOAD.
        return ReflectionHelpers.getStaticField(manager, field);
    }

    private Intent managerIntent(String action) {
        // An explicit intent naming the manager class, which Device.deliver needs to find the
        // service; the data is null.
        return new Intent(constant(action), null, app, manager);
    }

    private Intent loadIntent(String file) {
        return managerIntent("ACTION_LOAD").putExtra(Audio194153_PlaylistManager.EXTRA_FILENAME, file);
    }

    private Intent expandIntent(String file) {
        // The expand request: the ids of the four resource arrays, the file name, and the flag to
        // save once expanded.
        String prefix = "com.calvilin.masterketawaayam.PlaylistManager.extra.";
        return managerIntent("ACTION_EXPAND")
                .putExtra(prefix + "FILES_RES_ID", (int) ReflectionHelpers.getStaticField(R.array.class,
                        name + "_track_files"))
                .putExtra(prefix + "TITLES_RES_ID", (int) ReflectionHelpers.getStaticField(R.array.class,
                        name + "_track_titles"))
                .putExtra(prefix + "DESCRIPTIONS_RES_ID", (int) ReflectionHelpers.getStaticField(R.array.class,
                        name + "_track_descriptions"))
                .putExtra(prefix + "TRACK_TYPES_RES_ID", (int) ReflectionHelpers.getStaticField(R.array.class,
                        name + "_track_types"))
                .putExtra(prefix + "FILENAME", file)
                .putExtra(prefix + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with this intent as the screens do; the device delivers it. */
    private void deliver(Device device, Intent intent) {
        // Cleared first, so broadcast() sees only what this delivery sent.
        shadowOf(app).clearBroadcastIntents();
        // This only queues the start; device.run delivers it and runs what follows.
        app.startService(intent);
        device.run();
    }

    /** The last broadcast of the manager's action named by this constant since the last deliver. */
    private Intent broadcast(String field) {
        String action = constant(field);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searched from the newest, so the latest of repeated broadcasts is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                // The returned broadcast must also carry CATEGORY_DEFAULT.
                assertTrue(sent.get(i).hasCategory(Intent.CATEGORY_DEFAULT));
                return sent.get(i);
            }
        }
        throw new AssertionError("not broadcast: " + action);
    }

    private void setCurrentPlaylist(Playlist p) {
        // The ClassParameter names the Playlist type, so the static method is found even when p is
        // null.
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, p));
    }

    private Playlist currentPlaylist() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private PlaylistStatus storedStatus() {
        // The method's declared parameter type is ContextWrapper, so the lookup names that type
        // rather than Application.
        return ReflectionHelpers.callStaticMethod(manager, "getStoredStatus",
                ClassParameter.from(ContextWrapper.class, app));
    }
}
