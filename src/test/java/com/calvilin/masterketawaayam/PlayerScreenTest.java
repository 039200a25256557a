/*
 * Each test runs once for each audio screen class listed in screens(). launch builds a new Device
 * before the activity, so media durations and the service binding are ready, then launches the
 * screen and runs the device so the first track's start reaches the service. Assertions read the
 * AudioService and its Playlist directly, the views by id, and the app's STATE_CHANGED and ERROR
 * broadcasts by their action prefix. After any action that may start the service, the test runs
 * the device so those intents are delivered.
 */
package com.calvilin.masterketawaayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playback jobs on both audio screens, run as a user runs them: rows are tapped, buttons
 * clicked, menu items picked. The Device plays the phone's part; every shipped sound lasts 200 ms.
 * On launch the screen plays its first track, as its code asks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Action prefix of the service's broadcasts; states() and lastBroadcast append the name.
     */
    private static final String BROADCAST = "com.calvilin.masterketawaayam.broadcast.";
    private static final String EXTRA = "com.calvilin.masterketawaayam.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one constructor argument; runs are labelled by the screen class.
        return Arrays.asList(new Object[][]{{Audio194153.class}, {Audio194169.class}});
    }

    private final Class<? extends Activity> screen;
    private Device device;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws IOException {
        device = new Device();
        service = device.audioService;
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // Delivers the launch's start so the first track is playing before each test.
        device.run();
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        // Drops the launch's broadcasts, so states() sees only the transitions caused by this tap.
        shadowOf(device.app).clearBroadcastIntents();

        click(rows().get(1));

        // A fresh play goes through Preparing and then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(service.getPlaylist().itemAt(1).title, text(R.id.track_title));
        // 200 ms shows as 0:00 in whole seconds.
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(200, service.getDuration());
        // The seek bar's range is the duration in milliseconds.
        assertEquals(200, seekBar().getMax());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void controlsPauseResumeMoveSeekAndStop() {
        assertTrue(service.isPlaying());
        click(view(R.id.next));
        assertEquals(1, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
        click(view(R.id.prev));
        assertEquals(0, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());

        // Advances the main looper clock by 50 ms, so the pause lands at a position of at least 50
        // and before the 200 ms end.
        idle(50);
        click(view(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 50 && pausedAt < 200);
        // While paused the current time blinks: its visibility flips every half second
        idle(500);
        int blink = view(R.id.time_current).getVisibility();
        idle(500);
        assertNotEquals(blink, view(R.id.time_current).getVisibility());

        // Resumed, not restarted: no new Preparing, and the position only went on from where it paused
        long clickedAt = SystemClock.uptimeMillis();
        click(view(R.id.play));
        List<String> states = states();
        // Only the last two states matter; earlier ones come from launch and from the next and
        // previous taps.
        assertEquals(Arrays.asList("Paused", "Playing"), states.subList(states.size() - 2, states.size()));
        int resumedAt = service.getPosition();
        // The bound is the paused position plus the uptime spent on the click: paused at 50 with
        // 12 ms passing allows 50 to 62.
        assertTrue(resumedAt >= pausedAt && resumedAt <= pausedAt + SystemClock.uptimeMillis() - clickedAt);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        SeekBar seekBar = seekBar();
        // Calls the listener as a user drag would, with fromUser true, to 100 ms; the idle then
        // runs the seek it triggers.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, service.getPosition());

        // Stop is picked from a freshly created and prepared options menu; the run delivers any
        // service start it makes.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        device.run();
        assertTrue(service.isStopped());
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void endOfLastTrackWrapsToTheFirstWithRepeatAll() {
        // Two clicks from the launch state: off to one track, then one track to all tracks.
        click(view(R.id.indicator_repeat));
        click(view(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        List<View> rows = rows();
        click(rows.get(rows.size() - 1));

        // 250 ms passes the last track's 200 ms end, so completion wraps to index 0 and plays it.
        idle(250);

        assertEquals(0, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().itemAt(0).title, text(R.id.track_title));
        rows = rows();
        // Selection follows the current track: the first row is selected and the last row is not.
        assertTrue(rows.get(0).isSelected());
        assertFalse(rows.get(rows.size() - 1).isSelected());
    }

    @Test
    public void anUnplayableTrackShowsTheError() throws IOException {
        Playlist playlist = service.getPlaylist();
        // The asset is opened only to build the same offset-named data source that Device
        // registered, this time set to fail.
        String file = playlist.itemAt(1).uri;
        AssetFileDescriptor afd = device.app.getAssets().openFd(playlist.folder + "/" + file);
        ShadowMediaPlayer.addException(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new IOException("unreadable sound"));
        afd.close();

        click(rows().get(1));

        // The text comes from the ERROR broadcast and is unable_to_open_file formatted with the
        // bare file name.
        String message = lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertEquals(activity.getString(R.string.unable_to_open_file, file), message);
        assertEquals(message, text(R.id.track_title));
        assertTrue(service.isStopped());
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        Playlist playlist = service.getPlaylist();
        // Track 0 is current from launch, so share sends listening_to with its title.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertSent(activity.getString(R.string.listening_to, playlist.itemAt(0).title));

        ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
        // Builds the context menu as a long press on row 2 would, then picks its share item by
        // title.
        rows().get(2).createContextMenu(contextMenu);
        activity.onContextItemSelected(itemTitled(contextMenu, activity.getString(R.string.audio_context_menu_share)));
        assertSent(activity.getString(R.string.listening_to, playlist.itemAt(2).title));

        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerKeepsItsPlaylistAcrossRotationAndReopening() {
        click(rows().get(1));
        Playlist playing = service.getPlaylist();

        // Recreating the activity acts as a rotation; the field is replaced so the helpers read
        // the new activity.
        controller.recreate();
        activity = controller.get();
        device.run();
        // The same instance, not a copy: the service kept its playlist through the recreate.
        assertSame(playing, service.getPlaylist());
        assertEquals(1, playing.currentIndex());
        assertTrue(service.isPlaying());
        assertTrue(rows().get(1).isSelected());
        assertEquals(playing.itemAt(1).title, text(R.id.track_title));

        // Fully tears down the first screen before launching a new one of the same class.
        controller.pause().stop().destroy();
        device.run();
        activity = Robolectric.buildActivity(screen).setup().get();
        device.run();
        // The new screen takes the player's playlist (isSameAs) instead of handing it its own,
        // and the track it plays goes on
        assertSame(playing, service.getPlaylist());
        // The row count follows the player's playlist.
        assertEquals(playing.size(), rows().size());
        assertEquals(1, playing.currentIndex());
        assertTrue(rows().get(1).isSelected());
        assertEquals(playing.itemAt(1).title, text(R.id.track_title));
    }

    // --- as a user sees and does it ---

    private void click(View view) {
        // True only when a click listener ran, so a dead control fails here; the run then delivers
        // any service intents the click started.
        assertTrue(view.performClick());
        device.run();
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs what falls due, without delivering
        // queued service starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) view(R.id.seekbar);
    }

    /** The list's rows, in order: the clickable views that hold a title. */
    private List<View> rows() {
        List<View> rows = new ArrayList<View>();
        collectRows(view(R.id.recycler), rows);
        return rows;
    }

    private static void collectRows(View view, List<View> rows) {
        // A row is a view with a click listener that contains a TextView with the title id; it is
        // not searched further, so nested clickable parts are not counted.
        if (view.hasOnClickListeners() && view.findViewById(R.id.title) instanceof TextView) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectRows(group.getChildAt(i), rows);
            }
        }
    }

    private MenuBuilder optionsMenu() {
        MenuBuilder menu = new MenuBuilder(activity);
        // Create, then prepare, so the state that prepare sets is on the items.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem itemTitled(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the CharSequence title character by character; if no title
            // matches, an AssertionError follows.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private void assertSent(String text) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        // Kept in broadcast order, so the list is the sequence of states sent since the last
        // clear.
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private Intent lastBroadcast(String name) {
        Intent last = null;
        // The last match is kept, so the newest broadcast of that name wins; if there is none, the
        // test fails.
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull("no broadcast " + name, last);
        return last;
    }
}
