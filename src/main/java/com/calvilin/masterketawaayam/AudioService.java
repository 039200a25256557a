/*
 * Plays a playlist's tracks through one MediaPlayer at a time: assets from the playlist's folder,
 * remote files and streams by URL. Commands arrive as started intents, while bound screens read
 * the state and set the playlist through the public methods. playTrack builds a player and
 * prepares it asynchronously; the prepared listener starts it, the completion listener asks the
 * Playlist for the next track and the error listener stops with an error. Every state change goes
 * through setState, which copies it into the playlist and broadcasts it; all broadcasts share one
 * prefix and CATEGORY_DEFAULT.
 */
package com.calvilin.masterketawaayam;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist: assets from the playlist's folder, remote files and streams by URL.
 * Started with the actions its get...Action() methods return and bound by the audio screens; it tells
 * them what happens through broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Start actions; screens get them from the get...Action() methods, and EXTRA_TRACK_INDEX picks
     * the track for PLAY.
     */
    private static final String ACTION_PLAY = "com.calvilin.masterketawaayam.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.calvilin.masterketawaayam.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.calvilin.masterketawaayam.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.calvilin.masterketawaayam.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.calvilin.masterketawaayam.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.calvilin.masterketawaayam.extra.TRACK_INDEX";

    /**
     * Broadcast actions are BROADCAST plus STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED or ERROR; extras are EXTRA plus STATE, NOW_PLAYING_TEXT, SEEK_POSITION or
     * ERROR_MESSAGE.
     */
    private static final String BROADCAST = "com.calvilin.masterketawaayam.broadcast.";
    private static final String EXTRA = "com.calvilin.masterketawaayam.extra.";

    /** Reset by the screens before each request; kept as they set it. */
    public int startIndex;

    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds, or null when stopped. */
    private AudioItem item;
    /**
     * Only setState writes this field, so each change is also broadcast and copied to the attached
     * playlist.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /** Where playback was paused or last sought to. */
    private int position;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A player already released and replaced by playTrack fails this identity check, so
            // its late callbacks cannot start playback or change state.
            if (mp == AudioService.this.player) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == AudioService.this.player) {
                // The playlist decides what follows a finished track: under ONE_TRACK it keeps the
                // same index, so the track plays again, and at the end of a list that does not
                // repeat it returns false and playback stops.
                if (AudioService.this.playlist != null
                        && AudioService.this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                    playTrack(AudioService.this.playlist.currentIndex());
                } else {
                    stop();
                }
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == AudioService.this.player) {
                // Reports the item the failing player was opened for.
                fail(AudioService.this.item);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, PLAY targets the playlist's current track; with no playlist the
            // default of -1 reaches play(), which reports the missing playlist.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX,
                    this.playlist != null ? this.playlist.currentIndex() : -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A false from previous(), on an empty list or at the first track without ALL_TRACKS,
            // stops playback instead of leaving the old track playing.
            if (this.playlist != null && this.playlist.previous()) {
                playTrack(this.playlist.currentIndex());
            } else {
                stop();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(this.playlist.currentIndex());
            } else {
                stop();
            }
        }
        // START: being started and bound is all it asks
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player, then broadcasts Stopped so bound screens and the playlist stop showing
        // playback.
        releasePlayer();
        setState(PlaybackState.Stopped);
        super.onDestroy();
    }

    /**
     * Checks run in order: no playlist, then an invalid index, each broadcast as an error. A
     * request for the paused index whose item still has the same uri and source resumes, since
     * MediaPlayer.start after pause continues from the paused point. Anything else, even the track
     * now playing, starts again from 0 through playTrack.
     */
    private void play(int index) {
        if (this.playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
        } else if (!this.playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        } else if (this.state == PlaybackState.Paused && index == this.playlist.currentIndex()
                && AudioItem.sameTrack(this.item, this.playlist.itemAt(index))) {
            // Resume where it was paused
            this.player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /** Plays the playlist's track at this index from the start. */
    private void playTrack(int index) {
        // The index is valid here: play() checks it, and the other callers take it from the
        // playlist after a successful step.
        AudioItem next = this.playlist.itemAt(index);
        this.playlist.setCurrentIndex(index);
        // The old player is released before the new one exists, so there is at most one
        // MediaPlayer and the old one's callbacks fail the identity check.
        releasePlayer();
        this.position = 0;
        // Compared before item is replaced, so replaying the same uri and source, as ONE_TRACK
        // does, sends no TRACK_CHANGED.
        boolean trackChanged = !AudioItem.sameTrack(this.item, next);
        this.item = next;
        if (trackChanged) {
            broadcast(new Intent().setAction(BROADCAST + "TRACK_CHANGED"));
        }

        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this.preparedListener);
        mp.setOnCompletionListener(this.completionListener);
        mp.setOnErrorListener(this.errorListener);
        try {
            if (next.isAsset()) {
                // Asset paths join the playlist folder and the uri, e.g. folder Audio1 and uri
                // a.mp3 open Audio1/a.mp3; the descriptor's offset and length select that entry
                // inside the package.
                AssetFileDescriptor afd = getAssets().openFd(this.playlist.folder + "/" + next.uri);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                mp.setDataSource(next.uri);
            }
        } catch (IOException | IllegalArgumentException e) {
            // The unused player is freed and never stored; fail() then stops whatever was playing
            // and reports this item's uri.
            mp.release();
            fail(next);
            return;
        }
        // Stored only after the data source is set, so the listeners accept callbacks only from a
        // player that is about to prepare.
        this.player = mp;
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent().setAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        // Until onPrepared starts playback the state stays Preparing; a failure arrives through
        // the error listener instead.
        mp.prepareAsync();
    }

    private void pause() {
        // Pausing while Preparing or Stopped does nothing; the saved position lets getPosition
        // answer without asking the player.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            this.position = this.player.getCurrentPosition();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing item sends the next play() down the playTrack path and ends isStreaming.
        this.item = null;
        this.position = 0;
        setState(PlaybackState.Stopped);
    }

    /** Stops, then tells why: the error comes last so that the screens keep showing it. */
    private void fail(AudioItem failed) {
        stop();
        // A null item still gives a message, just without an address.
        broadcastError(getString(R.string.unable_to_open_file, failed != null ? failed.uri : ""));
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            // Copied into the playlist so its playerState matches this service while it is
            // attached.
            this.playlist.playerState = newState;
        }
        Intent intent = new Intent().setAction(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent().setAction(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to get it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** True once the current track is prepared: playing or paused. */
    public boolean isPrepared() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly attached playlist takes the service's current state, not the other way
            // round.
            playlist.playerState = this.state;
        }
    }

    public AudioItem getCurrentItem() {
        return this.item;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** True while playing a live stream. */
    public boolean isStreaming() {
        // Only a STREAM item that is playing counts; a paused or preparing stream does not.
        return isPlaying() && this.item != null && this.item.source != null && this.item.source.isLive();
    }

    /** The playback position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // Playing reads the live player, Paused returns the saved or last sought position, and
        // Preparing and Stopped give -1.
        if (this.state == PlaybackState.Playing) {
            return this.player.getCurrentPosition();
        }
        return this.state == PlaybackState.Paused ? this.position : -1;
    }

    /** The track's length in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            // Seeks only once prepared, and keeps the value so a paused track reports it:
            // seekTo(30000) while paused makes getPosition return 30000.
            this.player.seekTo(ms);
            this.position = ms;
            Intent intent = new Intent().setAction(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    /** The title of the track being played, its address if it has none, or "" with no track. */
    public String getNowPlayingText() {
        if (this.item == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return (this.item.title != null && this.item.title.length() > 0) ? this.item.title : this.item.uri;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults, OFF here and SEQUENTIAL below, are the same ones PlaylistBuilder.build
        // applies.
        return (this.playlist != null && this.playlist.repeatMode != null)
                ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist != null && this.playlist.shuffleMode != null)
                ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
