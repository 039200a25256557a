/*
 * Shows a playlist of audio tracks above a player bar and drives a bound playback service from it,
 * keeping the browse list and the player's playlist in step. The list is either built at once from
 * resource arrays or loaded and expanded by a manager service, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist, an adapter refresh and a player sync. onStart
 * binds the player and registers three receivers, and onStop undoes both. Context menu actions set
 * system sounds through a permission chain, share, show track info through dialogs 3 and 2, and
 * manage cached downloads. Shuffle and repeat modes persist in preferences.
 */
package com.calvilin.masterketawaayam;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every player bar button and also the adapter's
 * selection and context menu listener. Taps on rows arrive in onTrackSelected and long presses in
 * onCreateTrackContextMenu, and the chosen menu item is handled later in onContextItemSelected.
 */
public class Audio194153 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance. isParentReachable asks it whether the parent activity can be
     * reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it receives a primary colour other than -1, which is
     * then painted onto the player bar background.
     */
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in the bundle and restored in onCreate. The service receiver compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Filled when playerConnection connects and cleared in onDestroy. Nearly every player action
     * checks it for null, so until the bind completes those actions do nothing.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Set and cleared through cacheConnection. The download, cancel, progress-reset and delete
     * menu actions call it directly when it is present; otherwise most of them start
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop, so its loop, which checks isCancelled before each item,
     * stops early.
     */
    private CacheCheckTask cacheTask;

    /**
     * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog is
     * showing, reapplied after the description text is set, and reset to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * This and the next four strings hold the text of the info dialog. They are filled by the
     * metadata listener, the live-stream status path or the asset failure path. All are saved to
     * the bundle so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog for that dialog reads it to pick a lookup. It is saved to the bundle and
     * restored in onCreate, and it is cleared once the result arrives or the progress dialog is
     * cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask infoTask;

    /**
     * Uri of the last live stream whose status lookup came back null or empty. The fetch check
     * refuses that uri, so a repeat request skips the lookup. It is volatile so that a write from
     * any thread is seen by later reads, and it is saved and restored under the bundle key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the manager service. It decides whether
     * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch with no saved state. The first time both the playlist and the
     * player are ready, refreshAdapter or the service connection plays track 0 if the player is
     * stopped, or paused on another list. Both then clear the flag, so this happens at most once.
     */
    private boolean pendingRefresh;

    private boolean retainedInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. showProgressIndicator and
     * hideProgressIndicator swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner is asked for before the refresh item exists. onCreateOptionsMenu replays
     * the request once the menu is built, and the flag is saved across recreation.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps its refresh item. It is set true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is up or is to be restored. The dialog's OK and cancel listeners
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list the user browses. It can differ from the service's playlist, which
     * isPlayingPlaylist checks, and it stays null while the manager is still loading or expanding.
     */
    private Playlist playlist;

    private PlaylistSession playlistSession;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate asks AdConfig for a default. It is used only to build the fallback
     * share text.
     */
    int titleId = -1;

    /**
     * Kind of sound being set while permissions are sought: 1 ringtone, 2 notification, 3 alarm.
     * These match the context menu group ids and the permission request codes; -1 means nothing is
     * pending.
     */
    private int pendingPermRequest = -1;

    /**
     * Track index that goes with pendingPermRequest, carried across the settings screen and the
     * permission dialogs; -1 when nothing is pending.
     */
    private int pendingPermTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused for every message, so quick mode changes replace the text on screen
     * instead of queuing separate toasts.
     */
    private Toast toast = null;

    /**
     * Colour for enabled controls and for a shuffle or repeat mode that is on. applyTheme replaces
     * this starting value when the theme provides one.
     */
    private int activeColor = -536870913;

    /**
     * Colour for the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind twice. onStop unbinds if this flag or serviceBound is set, then
     * clears both.
     */
    private boolean bindRequested = false;

    /**
     * These four flags gate the context menu items and their handlers, and shareActionAllowed
     * keeps the share action in the toolbar. All start true.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    private boolean shareActionAllowed = true;

    /**
     * Visibility that the next blink tick will apply to the current time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread. It is used to
     * post dialog work from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the playback service. Besides storing the service, it reconciles the two
     * playlists and may start the first track on a fresh launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
            // other binder fails this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seekbar is synced first, so it reflects the player even when the playlist step
            // below is skipped because this activity has no playlist yet.
            updateSeekBar();
            isVerboseLogging();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the player already holds an equivalent non-empty list, the activity
                    // adopts the player's instance. Rows then show the player's current index and
                    // state instead of a separate copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // isAutoPlayEnabled always returns false, so this turns auto play off.
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A player with no playlist, or an empty one, is given this activity's list,
                    // ready to play from it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // Starts track 0 only when the player is idle, or paused on a different list, so
                // returning to a running session does not restart it. The flag is cleared
                // afterwards, so refreshAdapter will not repeat the start.
                if (pendingRefresh) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist))) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }
            // The indicators are taken from saved preferences, not from the player.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Loads the saved cache state from "Audio194153_cache.dat" as soon as the cache
            // service is bound.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio194153_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The session is dropped together with the cache service.
            playlistSession = null;
            isAutoPlayEnabled();
        }
    };

    // Toggles the current time display while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so a tick that runs before
            // then has nothing to toggle.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes successive ticks alternate between shown and
                // hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays and copies the position, in milliseconds, onto
     * the seekbar and the time text.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and that is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself only while the player is playing, so pausing
                    // or stopping ends the loop. onStop nulls seekBar, so a tick after that takes
                    // the other branch and also stops. updateSeekBar starts the loop again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio194153.this.progressTicker, 1000L);
                    }
                } else {
                    isVerboseLogging();
                }
            }
        }
    };

    // Constant build switches
    private static boolean shouldRefreshSeekBar() {
        return true;
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    /**
     * Always false, so every setAutoPlay(isAutoPlayEnabled()) call in this class turns auto play
     * off.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Colours the player bar controls. A toolbarColor of -1 means the active colour is taken from
     * the theme's toolbar style; any other value is used as is. The inactive colour starts equal
     * to the active one and is replaced by the theme's colour when there is one. onCreate calls
     * this with -1, and onToolbarSwatchReady calls it with the swatch's secondary colour.
     */
    private void applyTheme(int toolbarColor) {

        if (toolbarColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            // A resolved attribute of 0 means the theme defines no toolbar style, so activeColor
            // keeps its previous value.
            if (toolbarThemeAttr != 0) {
                this.activeColor = ThemeUtils.colorOf(ThemeUtils.getThemeStyle(this, toolbarThemeAttr));
            }
        } else {
            activeColor = toolbarColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            // colorOrDefault falls back to the active colour, so a theme without a distinct colour
            // makes both states look the same.
            this.inactiveColor = ThemeUtils.colorOrDefault(ThemeUtils.getThemeStyle(this, toolbarThemeAttr),
                    this.activeColor);
        }

        // Adjust player drawables
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive colour. updateShuffleIndicator and
        // updateRepeatIndicator recolour them by mode afterwards.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Asks the manager service to write the current playlist to "Audio194153_playlist.json". The
     * playlist itself travels through the manager's static setCurrentPlaylist rather than the
     * intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.action.SAVE", null,
                this, Audio194153_PlaylistManager.class);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.FILENAME", "Audio194153_playlist.json");
        Audio194153_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds.
     * PlaylistManagerReceiver adopts the manager's playlist on PLAYLIST_LOADED and calls
     * expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.action.LOAD", null,
                this, Audio194153_PlaylistManager.class);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.FILENAME", "Audio194153_playlist.json");
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A new playlist carrying the
     * key, the saved shuffle and repeat modes and the owner class is handed over through the
     * manager's static slot. The array resource ids go in the intent, and the manager is asked to
     * save after expanding. The refresh spinner stays up until PLAYLIST_EXPANDED, or an
     * ERROR_EXPANDING status, reaches the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio194153_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio194153/playlist_667503_633959_194153";
        playlistBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audio194153_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194153_track_files);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194153_track_titles);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194153_track_descriptions);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194153_track_types);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.FILENAME", "Audio194153_playlist.json");
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Checks to see if Settings.System.write_settings permission is granted for
     * this app.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 there is no runtime check for writing system settings, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Returns true if the device has telephony (or its type cannot be
     * determined).
     */
    private boolean isPhone() {
        TelephonyManager telpMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as a phone, so ringtone items are withheld only when
        // the device reports no phone type.
        return (null == telpMgr) || (telpMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the player's playlist is the same list as the browsed one according to
     * isSameAs. UI updates from the player, and player-directed menu actions, are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onTrackSelected(int itemIdx) {

        // Negative indexes are ignored, so a row without a valid position does not start playback.
        if (itemIdx >= 0) {
            playTrackAt(itemIdx);
        }
    }

    /**
     * Sets up the seekbar and synchronizes the state of the media player with
     * the UI.
     */
    private void updateSeekBar() {
        // Looked up again on every call, because onStop nulls the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is disabled while the player is unbound or busy with another playlist, so
            // the user cannot seek a track this list does not show.
            if (audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The maximum is set to the duration, so progress values are the same
                    // milliseconds that the service reports and that seekTo accepts.
                    this.seekBar.setMax(audioService.getDuration());

                    // The title is written only when the view is not cached yet. playTrackAt nulls
                    // titleView, so the next update after a new track rewrites the title.
                    if (this.titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second ticker, which stops itself when playback ends.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosInMillisec,
                            boolean fromUser) {
                        // Only drags by the user seek. setProgress calls from the ticker and from
                        // broadcasts report fromUser as false, so they never feed back into the
                        // player.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(seekPosInMillisec);
                            }
                            // The time display is updated even when not
                            // playing this playlist
                            setCurrentTimeText(TimeFormatter.format(seekPosInMillisec));
                        }
                    }
                });

                // The buttons are synced here because the player may have changed state while the
                // activity was away.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetSeekBar() {
        // Looks up the seekbar itself, because this can run after onStop has cleared the field.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Forces the time text visible after stopping, since the blinker may have left it hidden.
     * Nothing happens before the view has been found.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are driven from saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * @param isPlaying True if the player is currently playing (not necessarily
     *                  playing this track). False if the player is not currently
     *                  playing any track.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only when the player is playing this activity's playlist; a player busy with
        // another list still shows play here.
        boolean actuallyPlaying = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (actuallyPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (actuallyPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One listener receives both the OK and the Cancel presses and tells them apart by the which
     * argument. The cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener dialogClickListener,
            DialogInterface.OnCancelListener cancelListener) {

        // @formatter:off
        new android.app.AlertDialog.Builder(this).setMessage(message)
               .setPositiveButton(android.R.string.ok, dialogClickListener)
               .setNegativeButton(android.R.string.cancel, dialogClickListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
        // @formatter:on
    }

    /**
     * Saves the pending sound request and asks the user to allow writing system settings. OK opens
     * the system screen for this package with request code 50; its return lands in
     * onActivityResult and continues to ensureStoragePermission. Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int rtype, int index) {
        this.pendingPermRequest = rtype;
        this.pendingPermTrack = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsPrompt = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsPrompt.setData(Uri
                                        .parse("package:com.calvilin.masterketawaayam"));
                                startActivityForResult(writeSettingsPrompt, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermTrack = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: it makes sure storage can be written, then calls setAsSound.
     * The request type doubles as the permission request code, so onRequestPermissionsResult can
     * map 1, 2 or 3 back to the sound type. With permission already granted, the sound is set at
     * once. Otherwise a rationale dialog or the system prompt is shown, and the work resumes in
     * the permission callback.
     */
    private void ensureStoragePermission(int rtype, int index) {
        this.pendingPermRequest = rtype;
        this.pendingPermTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermRequest as the request code,
                                        // because this dialog runs after ensureStoragePermission
                                        // has returned.
                                        ActivityCompat.requestPermissions(Audio194153.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingPermRequest);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, rtype);
            }
        } else {
            // Example: a notification menu item on track 4 calls ensureStoragePermission(2, 4).
            // With storage already granted, this reaches setAsSound(4,
            // RingtoneManager.TYPE_NOTIFICATION) and then clears the pending pair.
            switch (rtype) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermRequest = -1;
            pendingPermTrack = -1;
        }
    }

    /**
     * @param type The type of sound to set: RingtoneManager.TYPE_ALARM,
     *             RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_RINGTONE.
     * @return The name of the type of sound to be set.
     */
    private String soundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * menuItemId is the track index, since the context menu stores the index as the item id. After
     * the storage, playlist and index checks, live streams, and ringtones on devices without
     * telephony, are refused with a toast. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the sound type, and its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int menuItemId, int type) {

        String extStorageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            mExternalStorageAvailable = true;
        }

        if (mExternalStorageAvailable) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem trackItem = null;
                // An index outside the playlist leaves trackItem null, which ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(menuItemId)) {
                    trackItem = playlist.itemAt(menuItemId);
                }
                if (trackItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    // A live stream has no file to store, so it cannot become a sound of any type.
                    if (trackItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvilin.masterketawaayam.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.calvilin.masterketawaayam.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.calvilin.masterketawaayam.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each added item uses its group id as the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 info) and the track index as its item id; onContextItemSelected decodes both. An
     * invalid index adds nothing. A null item gets a generic title and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIdx) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(itemIdx)) {
            AudioItem trackItem = playlist.itemAt(itemIdx);
            if (trackItem == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, itemIdx, 0, R.string.audio_context_menu_track_info);
            }
            // Ringtone is offered only on devices with telephony, which matches the check in
            // setAsSound.
            if (this.ringtoneAllowed && this.isPhone()) {
                menu.add(1, itemIdx, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, itemIdx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, itemIdx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, itemIdx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Finds the view lazily and does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text before touching the view, so it is saved even when the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", skipping empty parts and dropping the brackets when
     * all three are empty. It adds the uri after a space when the item asks for its url to be
     * shown, and wraps the result in the listening_to string. Example: title "Song", no artist,
     * album "Best" and year "1999" give "Song (Best, 1999)". With no title the uri alone is used;
     * with neither, the text is empty before wrapping.
     */
    private String formatNowPlaying(AudioItem item) {
        String artist;
        String album;
        String year;
        String text = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        // With an artist present, album and year follow after commas, for example
                        // "Song (Band, Best, 1999)".
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else {
                        if (hasAlbum) {
                            text += album;

                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                }

                if (item.showUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }

            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the info dialog fields for a live stream. With a status result, the song currently on
     * air goes under the item title after a blank line, and five status lines are built from the
     * result. A null result, or the shared empty result, leaves just the title and no status.
     * Artist, album and year are always cleared, since this path provides none.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Online when streamStatus is non-zero. Then come current and unique listeners, peak,
            // maximum and bitrate, one per line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when the stream status lookup finishes. The references are cleared at once. Removing
     * dialog 3 and showing dialog 2 are posted to the handler, so they run on the main thread
     * after the current callback returns.
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canFetchShoutcastInfo(item.uri);
                }
            });
        }
    }

    // False for the stream whose status page last failed to load
    private boolean canFetchShoutcastInfo(String uri) {
        // A null uri also yields false.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * False unless the cache service is bound. True when a file exists at the path that the cache
     * service gives for the uri.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getItemPath(uri)).exists();
    }

    // Hands the loaded playlist to the player, keeping the player's current
    // track when both lists hold the same entries
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Nothing happens while the player is unbound. When the player has no playlist, the new
        // one is handed over directly. Callers set this.playlist to newPlaylist first, so the
        // content check below compares the player's list with the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = this.audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.reset();
                // Identical content needs no index recovery. When the content differs and the
                // player's list is not the same as the new one, the player is busy elsewhere and
                // its playlist is left alone.
                if (!playerPlaylist.contentEquals(this.playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is trusted only if it still points at the item the player
                    // is on. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri. Example: a player index of -1 while playing an item that
                    // sits at position 4 of the new list gives currentIndex 4.
                    int currentIndex = playerPlaylist.currentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(playerPlaylist.itemAt(currentIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes on the player's state, so the rows show playing or paused
                // correctly.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * result code is not used; the permission is queried again instead. On success the saved
     * request moves on to the storage step, and on refusal the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermTrack != -1) {
                    ensureStoragePermission(pendingPermRequest, pendingPermTrack);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this activity's playlist to the player and starts it at the list's current index,
     * or at 0 without a playlist. Prev and next go to the player when it is playing this list;
     * otherwise they only move the browse list's cursor and redraw the rows. Shuffle toggles
     * between sequential and shuffle. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The player gets this list before the play intent is sent, so the track index
                    // refers to it.
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.calvilin.masterketawaayam.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.currentIndex() : 0);
                    playIntent.putExtra("com.calvilin.masterketawaayam.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (this.playlist != null) {
                    // With the player busy elsewhere, only the highlighted row changes and nothing
                    // is played.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action; an id of -1 goes to
     * the base class. Groups 1 to 3 set a sound through the permission chain, 4 shares, 6 shows
     * info, 11 and 12 download with and without autoplay, 13 cancels a download, 14 and 15 play,
     * 16 pauses, 17 stops, 18 rewinds and clears saved progress, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int grpId = item.getGroupId();
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            switch (grpId) {
                case 1:
                    if (ringtoneAllowed) {
                        // Permission to write system settings is checked first; storage permission
                        // is sought only after that.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, menuItemId);
                        } else {
                            requestWriteSettingsPermission(1, menuItemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, menuItemId);
                        } else {
                            requestWriteSettingsPermission(2, menuItemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, menuItemId);
                        } else {
                            requestWriteSettingsPermission(3, menuItemId);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.itemAt(menuItemId);
                            if (trackItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // formatNowPlaying always wraps its text in the listening_to
                                // string.
                                String listeningTo = formatNowPlaying(trackItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AdConfig.getTitle(this, titleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.itemAt(menuItemId);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            // The track info is looked up when the progress
                            // dialog is prepared
                            this.pendingTrackItem = trackItem;
                            // Once the lookup finishes, dialog 3 is removed and dialog 2 shows the
                            // result.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.itemAt(menuItemId);
                        // Only downloadable, non-live tracks are fetched. With the cache service
                        // bound, the download starts directly and break leaves the switch;
                        // otherwise a DOWNLOAD intent starts the service. The last argument and
                        // the AUTOPLAY extra are true here and false in group 12.
                        if (trackItem != null && trackItem.canDownload() && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                                break;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.calvilin.masterketawaayam.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.calvilin.masterketawaayam.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.itemAt(menuItemId);
                        if (trackItem != null && trackItem.canDownload() && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.calvilin.masterketawaayam.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.calvilin.masterketawaayam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; this group has no intent fallback.
                    if ((this.playlist != null) && (cacheService != null)) {
                        AudioItem trackItem = this.playlist.itemAt(menuItemId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrackAt(menuItemId);
                    break;

                case 15:
                    playTrackAt(menuItemId);
                    break;

                case 16:
                    // Pause only when the chosen item is the current one
                    if ((audioService != null) && (this.playlist != null) && isPlayingPlaylist()
                            && this.playlist.isActive(menuItemId)) {
                        // As in playTrackAt, the start index is zeroed and auto play is turned off
                        // before the service action is sent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop only when the chosen item is the current one
                    if ((audioService != null) && (this.playlist != null) && isPlayingPlaylist()
                            && this.playlist.isActive(menuItemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean progressSet;
                        // Rewinding the track the player is on seeks to 0 and also clears its
                        // saved progress. For any other track, only the saved progress is cleared,
                        // which needs the cache service. Rows are redrawn only when something
                        // changed.
                        if (isPlayingPlaylist() && this.playlist.isActive(menuItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(this.playlist.uriAt(menuItemId), 0);
                            }
                            progressSet = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.uriAt(menuItemId), 0);
                            progressSet = true;
                        } else {
                            progressSet = false;
                        }
                        if (progressSet) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.itemAt(menuItemId);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                // The bound service deletes the file directly and break leaves the
                                // switch; otherwise a DELETE intent does the same through a
                                // started service.
                                cacheService.deleteCachedFile(trackItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.calvilin.masterketawaayam.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return here at once, so they never reach the line that sets
                    // handled to true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Moves the browse list to the index and looks the item up through the adapter. Only when that
     * item exists and the player is bound does it hand over the playlist, start the play intent
     * with the index, and bind if not yet bound; otherwise only the list's current index changes.
     * Example: tapping row 2 calls onTrackSelected(2), which calls this with 2.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            // Make sure nothing is queued or waiting
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.calvilin.masterketawaayam.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);
            // Nulled so that the next updateSeekBar writes the new track's title.
            this.titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // The play intent doubles as the bind intent. The connection callback runs
                // updateSeekBar, which is why updateSeekBar is called directly only when the
                // service is already bound.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio194153_activity_title);

        // Stub for music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View pane = viewStub.inflate();
            if (pane == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain the recycler, because playTrackAt and the receivers use it
        // without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.titleId == -1) {
            this.titleId = AdConfig.getDefaultTitleId(this);
        }

        boolean trackInfoPending = false;
        // Restores the info dialog state and the player bar text after recreation. The keys match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item, or a dialog that was showing, means track info must be
            // restored; this changes the max age passed to loadPlaylist below.
            trackInfoPending = (this.pendingTrackItem != null) || trackInfoPending;

            if (this.showingTrackInfo) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set only on fresh launches, so a rotation does not start playback again.
        this.pendingRefresh = savedInstanceState == null;

        // Only issue a load or build when the manager is not already loading
        // or expanding a playlist
        if (!Audio194153_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager; other lists are built here in full.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio194153_track_types, R.array.Audio194153_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long staleness = 0;
                // A max age of 0 is passed while track info is shown or pending, and a day's worth
                // of milliseconds otherwise.
                if (showingTrackInfo || trackInfoPending) {
                    staleness = 0;
                } else {
                    // Reload the playlist after a day
                    staleness = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(staleness);
            } else {
                // Create the playlist immediately from the resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio194153/playlist_667503_633959_194153";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio194153_track_files,
                        R.array.Audio194153_track_titles, R.array.Audio194153_track_descriptions,
                        R.array.Audio194153_track_types);

                playlistBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.ownerClass = getClass().getName();

                this.playlist = playlistBuilder.build();

                refreshAdapter();
            }
        } else {

            // The manager is busy with an earlier request, so no new request is sent, and the
            // playlist stays null until its broadcast arrives. On a fresh launch the expandable
            // flag is recomputed; on recreation the restored value is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio194153_track_types, R.array.Audio194153_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If the playlist is being expanded, show the progress indicator
            // again
            if (Audio194153_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // The hardware volume keys adjust music volume while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.lastRotation = d.getRotation();
        }

        applyTheme(-1); // Apply default

    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 is the lookup progress. As managed dialogs,
     * each is created once by this method and refreshed by onPrepareDialog every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds a new one. If no lookup is running, the dialog is
                        // only dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when allowed, and removed otherwise.
        if (this.shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the refresh action is needed. A spinner requested
        // before the menu existed is applied here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showProgressIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running info lookup and drops the pending track and the service reference; the
        // service binding itself is released in onStop.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text prefers what the player reports as now playing, skipping its no_track
            // placeholder, and adds the item uri when the item asks for it. Without a prepared
            // player it describes the browse list's current item, and as a last resort the app
            // title.
            case R.id.share:
                String listeningTo = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.currentIndex() != -1)) {
                    AudioItem currentItem = this.playlist.currentItem();
                    listeningTo = formatNowPlaying(currentItem);
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AdConfig.getTitle(this, titleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before rebuilding, so refreshAdapter can scroll back
                // to it.
                savePlaybackState();
                expandPlaylist();

                handled = true;
                break;

            // The shuffle items leave handled false, so the call also reaches the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist. Without one nothing changes, and the call
                // falls through to the base class.
                if (this.playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads "REPEAT_MODE" from shared preferences with OFF as the default. getString returns that
     * non-null default when nothing is stored, so the playlist, service and OFF fallbacks apply
     * only if the preferences object is null. Enum valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.calvilin.masterketawaayam.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for shuffle, stored under "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.calvilin.masterketawaayam.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when no row is fully visible, in
     * this activity's own preferences; refreshAdapter reads it to scroll back. When a playlist
     * exists, it also stores the player state name and the current track. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the browse list, shuffling it when shuffle is turned on, and then to the
     * player's list. The player's list is shuffled separately unless matches reports it the same
     * as the browse list, which has just been shuffled. The mode is then shown, saved and
     * announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = true;
                if (this.playlist != null && playerPlaylist.matches(this.playlist)) {
                    mustShuffle = false;
                }
                if (mustShuffle) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.calvilin.masterketawaayam.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Sequential resets the icon and uses the inactive colour. Shuffle only recolours with the
     * active colour and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the browse list, the indicator and the preferences all receive the new mode, so
     * they agree after a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.calvilin.masterketawaayam.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
     * differ only in colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter on the next line replaces this one, so the active colour
                    // is what shows.
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position each time the activity leaves the foreground.
        savePlaybackState();

        this.retainedInstance = false;
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields and hides its heading, separator
     * line and text when the value is empty. For dialog 3, starts the lookup for pendingTrackItem:
     * a status query for live streams, asset metadata for bundled files, and stream metadata
     * otherwise. Each path ends by removing dialog 3 and showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id == 2) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                // Title
                TextView textView = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title placeholder instead of hiding
                    // the section.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading, line;

                // Artist
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    ScrollView sv;

                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore vertical scrolling after setting text
                        sv = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio194153.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Live streams get a status lookup unless this uri failed before; in that case the
                // info shows at once with no status.
                if (trackItem.source.isLive()) {
                    if (canFetchShoutcastInfo(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A failed result marks the uri, so later requests for it skip the
                                // lookup.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = trackItem.uri;
                                }
                                onTrackInfoReady(trackItem, info);
                            }
                        });
                        this.infoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        onTrackInfoReady(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataReady(String title, String album, String artist, String year) {
                            // Clears the lookup references and shows the results, falling back to
                            // the playlist title when the metadata has none.
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.infoTask = task;
                        try {
                            String uri = trackItem.uri;
                            String folder = this.playlist.folder;
                            // Assets sit under the playlist folder when one is set. Folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
                            // opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        this.infoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the radio item that matches the saved modes each time the menu is shown, so the menu
     * follows changes made with the player bar indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (loadRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in ensureStoragePermission. On a grant the
        // sound is set for the pending track, and a denial sets nothing. Either way, the pending
        // pair is cleared afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist only if it can expand
        if (this.playlistExpandable) {
            AdLoader.refresh();

            // An EXPANDED status rebuilds the list again, and a SAVED status reloads the file with
            // a one-day max age. Any other status leaves the playlist alone.
            PlaylistStatus state = Audio194153_PlaylistManager.getStoredStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Without the item, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;

        } else {
            this.progressPending = true;
        }
    }

    private void hideProgressIndicator() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        // Cleared in both cases, so a later menu build does not show a stale spinner.
        this.progressPending = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything written here is read back in onCreate under the same keys.
        super.onSaveInstanceState(outState);

        // The pending track is saved so that onCreate can restore it and treat track info as
        // pending.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read only while the dialog is showing; otherwise the key is not
        // written and onCreate falls back to 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            // Only try to save position if we are actually showing the info
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the player service once with a START intent, registers the
     * three receivers if they are not registered yet, and then syncs the seekbar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to player service
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;
            Intent startPlayIntent = new Intent("com.calvilin.masterketawaayam.audio.action.START", null, this,
                    AudioService.class);
            startPlayIntent.putExtra("com.calvilin.masterketawaayam.extra.PLAYER_TYPE", 0);

            bindService(startPlayIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up a receiver to listen in on broadcasts from the service
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvilin.masterketawaayam.broadcast.STATE_CHANGED");
            filter.addAction("com.calvilin.masterketawaayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvilin.masterketawaayam.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvilin.masterketawaayam.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvilin.masterketawaayam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // Notifications from the SetRingtoneService
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvilin.masterketawaayam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvilin.masterketawaayam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // Receive playlist manager notifications
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Expandable playlists are written to disk unless the manager is already saving or
        // expanding. Then the cache task is cancelled and the player unbound. Each receiver is
        // unregistered and nulled so that onStart registers it again. Cached views are dropped so
        // they are looked up afresh, and the spinner is hidden.
        super.onStop();

        if (this.playlistExpandable && !Audio194153_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist to disk
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clear out cached view references
        this.titleView = null;
        this.seekBar = null;

        hideProgressIndicator();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, or
     * hands the current playlist to the existing adapter. It then scrolls to the saved
     * "listIndex". If pendingRefresh is still set and the player is bound, track 0 starts when the
     * player is stopped, or paused on another list. The service connection runs the same check,
     * and both paths clear the flag, so the start happens at most once.
     */
    private void refreshAdapter() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this,
                        this.playlist, R.layout.audio_list_row_audio194153);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int pos = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(pos);
                }
            }
            if (this.pendingRefresh && (this.playlist != null) && (this.audioService != null)) {
                boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // -1 means no primary colour was found, so the bar keeps its background.
        if (primary != -1) {
            this.toolbarColor = primary;

            // Customize the player bar
            LinearLayout pane = (LinearLayout) findViewById(R.id.music_controls);
            if (pane != null) {
                pane.setBackgroundColor(this.toolbarColor);
            }
        }

        // The secondary colour becomes the active control colour, and -1 falls back to the theme.
        applyTheme(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calvilin.masterketawaayam.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.calvilin.masterketawaayam.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Turns manager broadcasts into playlist changes. LOADED and EXPANDED both adopt the manager's
     * current playlist with the saved modes, sync it into the player, refresh the rows and
     * indicators, and point the player at the new list when it had no list or was on the old one.
     * LOADED also saves the list and refreshes the seekbar. NOT_LOADED falls back to expanding
     * from resources, and only an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the player with the
                // old list.
                boolean needResetPlayer = (Audio194153.this.audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio194153.this.playlist));

                // Preserve repeat and shuffle mode
                Playlist.RepeatMode repeatMode = Audio194153.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio194153.this.loadShuffleMode();

                Playlist pl = Audio194153_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio194153.this.playlist = pl;
                    Audio194153.this.playlist.repeatMode = repeatMode;
                    Audio194153.this.playlist.shuffleMode = shuffleMode;

                    Audio194153.this.syncPlayerPlaylist(Audio194153.this.playlist);

                    Audio194153.this.refreshAdapter();

                    Audio194153.this.updateModeIndicators();

                    // The loaded list is written back to the playlist file.
                    Audio194153.this.savePlaylist();

                    if (needResetPlayer) {
                        Audio194153.this.audioService.setPlaylist(Audio194153.this.playlist);
                        Audio194153.this.audioService.startIndex = 0;
                    }

                    shouldRefreshSeekBar();
                    Audio194153.this.updateSeekBar();
                    isVerboseLogging();

                    // A player paused on this list gets the blinking time display.
                    if ((Audio194153.this.audioService != null) && Audio194153.this.isPlayingPlaylist()
                            && Audio194153.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio194153.this.startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio194153.this.expandPlaylist();
            } else if ("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needResetPlayer = (Audio194153.this.audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio194153.this.playlist));

                // Preserve repeat and shuffle mode
                Playlist.RepeatMode repeatMode = Audio194153.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio194153.this.loadShuffleMode();

                Playlist pl = Audio194153_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    Audio194153.this.playlist = pl;
                    Audio194153.this.playlist.repeatMode = repeatMode;
                    Audio194153.this.playlist.shuffleMode = shuffleMode;

                    Audio194153.this.syncPlayerPlaylist(Audio194153.this.playlist);

                    Audio194153.this.refreshAdapter();

                    Audio194153.this.updateModeIndicators();

                    if (needResetPlayer) {
                        Audio194153.this.audioService.setPlaylist(Audio194153.this.playlist);
                        Audio194153.this.audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The spinner is hidden even if the manager had no playlist to hand over.
                Audio194153.this.hideProgressIndicator();
            } else if ("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // noop
            } else if ("com.calvilin.masterketawaayam.Audio194153.PlaylistManager.broadcast.ERROR".equals(action)) {

                String stateName = intent.getStringExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            Audio194153.this.hideProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }

    }

    /**
     * Applies player broadcasts to the player bar, but only while the player is playing this
     * activity's playlist; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only notifications about this playlist are of interest
            if (Audio194153.this.isPlayingPlaylist()) {
                if ("com.calvilin.masterketawaayam.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.calvilin.masterketawaayam.extra.STATE");
                    intent.getIntExtra("com.calvilin.masterketawaayam.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(value)) {
                        // Preparing shows the next track's title and the pause button and resets
                        // the time, before any position is known.
                        case Preparing:
                            // Show the title of the track about to play
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if ((statusText != null) && !statusText
                                    .equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            shouldRefreshSeekBar();
                            // updateSeekBar restarts the once-a-second ticker for the new
                            // playback.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change, so the highlighted track matches
                    // the player.
                    RecyclerView.Adapter adapter = Audio194153.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.calvilin.masterketawaayam.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.calvilin.masterketawaayam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        isVerboseLogging();
                    }
                } else if ("com.calvilin.masterketawaayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    shouldShowNowPlaying();
                    String text = intent.getStringExtra("com.calvilin.masterketawaayam.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the player is stopped,
                    // any other title is replaced by an empty one.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        // Avoid updating the title while the stream is stopped
                        if ((audioService != null)
                                && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && !statusText
                                    .equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);

                } else if ("com.calvilin.masterketawaayam.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.calvilin.masterketawaayam.broadcast.ERROR".equals(action)) {
                    // A player error message replaces the title text.
                    String errorMessage = intent.getStringExtra("com.calvilin.masterketawaayam.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with what the
     * player is doing, returning whether anything changed; onPostExecute then redraws the rows.
     * owner must be set before execute, since every access goes through it.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio194153 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((this.owner.playlist != null) && (this.owner.cacheService != null)) {
                boolean keepOnDisk = CacheSettings.keepOnDisk();
                boolean autoDownload = CacheSettings.autoDownload();
                if (this.owner.audioService != null) {
                    boolean playerSameAsBrowser = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // With the player on another list, an empty item is used so that no row
                    // matches the player's current item.
                    AudioItem currentItem = playerSameAsBrowser
                            ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    int itemCount = this.owner.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; ((i < itemCount) && !isCancelled()); i++) {
                        item = this.owner.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playerHasItemCurrent = item.matches(currentItem);

                            if (this.owner.cacheService.hasItem(uri)) {
                                CacheItem cItem = this.owner.cacheService.getItem(uri);

                                // Clear the downloaded flag when the file is gone
                                if (cItem.downloaded && !(keepOnDisk && this.owner.isCachedFilePresent(uri))) {
                                    this.owner.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cItemStatus = cItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live start downloading. A PLAYING or STREAMING record for an
                                // item the player is not on becomes STOPPED.
                                if (autoDownload && (cItemStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.canDownload() && !item.source.isLive()) {
                                        this.owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((cItemStatus == CacheItem.CacheState.PLAYING)
                                        || (cItemStatus == CacheItem.CacheState.STREAMING))
                                        && (!playerSameAsBrowser || !playerHasItemCurrent)) {
                                    // The player is no longer playing this item
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current item is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (playerSameAsBrowser && playerHasItemCurrent) {
                                // Ensure status is being reported for this item
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a player, only the downloaded flags are checked.
                    AudioItem item;
                    int itemCount = this.owner.playlist.size();
                    for (int i = 0; ((i < itemCount) && !isCancelled()); i++) {
                        item = this.owner.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (this.owner.cacheService.hasItem(uri)
                                    && this.owner.cacheService.getItem(uri).downloaded
                                    && !(keepOnDisk && this.owner.isCachedFilePresent(uri))) {
                                this.owner.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Runs on the main thread. A cancelled pass, or one with no change, leaves the adapter
            // untouched.
            if (!isCancelled() && changed && (this.owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
