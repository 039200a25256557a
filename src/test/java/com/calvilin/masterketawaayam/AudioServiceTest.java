/*
 * Robolectric tests of how AudioService handles PLAY intents and repeat modes. setUp registers
 * every track asset of one shipped playlist with ShadowMediaPlayer as lasting TRACK_MS, builds the
 * Playlist from string-array resources and then creates the service. Tests send intents through
 * onStartCommand, idle or advance the main looper, and read the STATE_CHANGED and ERROR broadcasts
 * recorded by the shadow application.
 */
package com.calvilin.masterketawaayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService through the intents the audio screens send; ShadowMediaPlayer plays
 * every track of the shipped Audio194153 playlist for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.calvilin.masterketawaayam.audio.action.";
    /**
     * The broadcast prefix differs from the action prefix and has no "audio." segment.
     */
    private static final String BROADCAST = "com.calvilin.masterketawaayam.broadcast.";
    private static final String EXTRA = "com.calvilin.masterketawaayam.extra.";
    /**
     * Used both as the asset folder of the track files and as the playlist key.
     */
    private static final String FOLDER = "Audio194153/playlist_667503_633959_194153";
    /**
     * Length of every registered track; finishTrack advances the clock by exactly this much.
     */
    private static final int TRACK_MS = 1000;

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // An asset is played from the APK's descriptor: name its data source by its offset there
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        for (String file : app.getResources().getStringArray(R.array.Audio194153_track_files)) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file);
            // MediaInfo takes the track duration and a preparation delay of 0, so preparing
            // completes on the next looper idle.
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            // Only the key built from the descriptor is kept, so the descriptor can be closed at
            // once.
            afd.close();
        }

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The key is set before fromResources builds the tracks.
        builder.key = FOLDER;
        playlist = builder.fromResources(app, R.array.Audio194153_track_files, R.array.Audio194153_track_titles,
                R.array.Audio194153_track_descriptions, R.array.Audio194153_track_types).build();
        // The service is created after the media entries exist, so its player finds them.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);

        finishTrack();

        // ONE_TRACK keeps the index at 1 and prepares and plays the same track a second time.
        assertEquals(1, playlist.currentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void repeatOffAdvancesThenStopsAtTheEnd() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Starts on the second-to-last track. For example, with 5 tracks play(3) runs, the first
        // finish moves to index 4, and the second finish stops.
        play(playlist.size() - 2);

        finishTrack();
        assertEquals(playlist.size() - 1, playlist.currentIndex());
        assertTrue(service.isPlaying());

        finishTrack();
        assertTrue(service.isStopped());
        List<String> states = states();
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void playOutOfRangeBroadcastsErrorAndStaysStopped() {
        service.setPlaylist(playlist);
        // size() is one past the last valid index.
        play(playlist.size());

        assertNotNull(lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playWithoutPlaylistBroadcastsError() {
        // No setPlaylist call comes first, so the service has no playlist.
        play(0);

        assertNotNull(lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    private void play(int index) {
        send(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void send(Intent intent) {
        // setClass gives the intent a component. Every command uses startId 1, and the idle runs
        // what the service posted.
        service.onStartCommand(intent.setClass(app, AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // Advancing the clock by the track length lets ShadowMediaPlayer report completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                // Each STATE_CHANGED broadcast must carry CATEGORY_DEFAULT, or the test fails
                // here.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with this name and fails the test when there is none.
     */
    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull("no broadcast " + name, last);
        return last;
    }
}
