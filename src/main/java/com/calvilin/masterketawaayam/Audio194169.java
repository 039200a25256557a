/*
 * Shows one audio playlist as a scrolling track list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a separately bound AudioService by sending it Intents and listening
 * for its broadcasts. A playlist that is not expandable is built at once from four parallel
 * resource arrays. An expandable one is loaded, expanded and saved by Audio194169_PlaylistManager;
 * the result comes back through PlaylistManagerReceiver and is read from the manager's static
 * current-playlist slot. onStart binds the player and registers three receivers, and onStop
 * releases them, so service fields and broadcast handling are live only between those calls.
 * Shuffle and repeat choices persist in shared preferences and are pushed to both the local
 * playlist and the service's copy, while context-menu actions handle sound settings, caching and
 * track-info dialogs.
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
import android.widget.AdapterView;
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
 * Handles clicks on the control buttons itself and receives the adapter's row-selection and
 * row-context-menu callbacks. All playback goes through Intents to the bound AudioService rather
 * than through a player owned here.
 */
public class Audio194169 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Looked up once in onCreate without a null check, so the content layout must contain
     * R.id.recycler; many handlers call getAdapter() on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    /**
     * Set to true when a non-configuration instance is retained and reset to false on every
     * onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Non-null only while the options menu exists and keeps its refresh item, which happens only
     * when needRefreshAction is true. showProgressIndicator and hideProgressIndicator swap its
     * action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found. It is saved in the instance state so a request
     * survives rotation.
     */
    private boolean startProgressWhenReady = false;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction = false;
    /**
     * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable = false;
    /**
     * True only for a create without saved state. Whichever of refreshPlaylistView or
     * onServiceConnected first sees both a playlist and a service may start track 0 and then
     * clears it, so auto-start happens at most once.
     */
    private boolean pendingRefresh;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable so a
     * recreated activity can restart the fetch when the dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose ShoutcastInfo came back null or empty;
     * canFetchShoutcastInfo refuses that uri so the same stream is not queried again.
     */
    volatile String lastBad7Html;
    /**
     * The running metadata task, if any. It is cancelled on destroy or when the progress dialog is
     * cancelled, and cleared by the listeners when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Root of the track-info dialog (id 2), inflated once in onCreateDialog and filled again on
     * each onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open. It and the trackInfo strings below are saved and
     * restored so the dialog shows the same content after recreation.
     */
    boolean showingTrackInfo = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog; captured in onSaveInstanceState and replayed by a posted
     * scrollTo once the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * May stay null until a load or expansion finishes, which is why most handlers check it before
     * use.
     */
    private Playlist playlist;

    private static boolean sFirstCreate = true;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick successive messages replace the visible one
     * instead of queueing.
     */
    private Toast toast = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; used to run dialog work after task callbacks and after onPrepareDialog
     * returns.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // All view lookups below run after the base class setup in this call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio194169_activity_title);

        // Inflates the music controls into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached in fields so updatePlayPauseButtons can toggle visibility later without another
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat buttons are not kept in fields; onClick tells them
        // apart by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change, which happens on every notifyDataSetChanged below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // titleId starts at -1 and is replaced by the default from AdConfig; it feeds the
        // "listening to" fallback text when sharing.
        if (titleId == -1) {
            titleId = AdConfig.getDefaultTitleId(this);
        }

        // Keys here must match the ones written in onSaveInstanceState; missing strings come back
        // null and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Re-applying the saved title keeps the controls showing the last status after
            // rotation, before the service connects again.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are restored before the branch below, which may overwrite
            // playlistExpandable and needRefreshAction.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a first create asks for auto-start; a recreated activity leaves playback as it is.
        pendingRefresh = savedInstanceState == null;

        // If the manager is already loading or expanding, for example across a rotation, no new
        // request is started; the pending result still reaches PlaylistManagerReceiver once
        // onStart registers it.
        if (!Audio194169_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194169_track_types, R.array.Audio194169_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a maximum age of 0 when an info dialog was open or pending, and
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise, to the manager's LOAD action.
                loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Not expandable: the playlist is built synchronously from the files, titles,
                // descriptions and types arrays, under the same key that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio194169/playlist_667503_633959_194169";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio194169_track_files, R.array.Audio194169_track_titles, R.array.Audio194169_track_descriptions,
                        R.array.Audio194169_track_types);
                // Shuffle and repeat come from shared preferences, so the user's last choice
                // applies even to a freshly built playlist.
                loadedBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                loadedBuilder.shuffleMode = loadPlaylistMode();
                loadedBuilder.repeatMode = loadRepeatMode();
                // Records this activity's class name as the playlist's owner.
                loadedBuilder.ownerClass = getClass().getName();
                playlist = loadedBuilder.build();
                // Installs the adapter and restores the scroll position; may also auto-start track
                // 0 if the service is already connected.
                refreshPlaylistView();
            }
        }
        else {
            // On a first create while the manager is busy, the flags are computed here; on
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio194169_track_types, R.array.Audio194169_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is requested only for expansion; if the menu does not exist yet,
            // showProgressIndicator just records the request.
            if (Audio194169_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // The rotation is stored in lastRotation; the display lookup may return null, in which
        // case the field keeps -1.
        Display display =  ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve the text color from the toolbar theme attribute
        // instead of using a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Refreshed each time the activity becomes visible, although the bind Intent below always
        // sends player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice; onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives
            // asynchronously in playerConnection.
            Intent intent = new Intent("com.calvilin.masterketawaayam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvilin.masterketawaayam.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered here and unregistered in onStop, so service and manager
        // broadcasts update the UI only while the activity is started.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvilin.masterketawaayam.broadcast.STATE_CHANGED");
            filter.addAction("com.calvilin.masterketawaayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvilin.masterketawaayam.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvilin.masterketawaayam.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvilin.masterketawaayam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvilin.masterketawaayam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvilin.masterketawaayam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers every result the playlist manager can report for this activity's own action
        // prefix, including errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The service is usually not connected yet at this point, so the seek bar is disabled here
        // and enabled later by onServiceConnected calling this again.
        updateSeekBar();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Stores the first fully visible row, the player state and the current index on every
        // pause, so refreshPlaylistView can restore the scroll later.
        savePlaylistState();

        // Cleared here and set again only if the system retains an instance during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding; expansion was requested with SAVE_AFTER_EXPANDING, so it saves on its own.
        if (playlistExpandable && !Audio194169_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A reconciliation still running would otherwise keep reading this activity's fields in
        // the background after it stops.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Both flags are reset so the next onStart binds again; unbinding while a bind is still
        // pending also cancels that bind.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again, and
        // a null seekBar stops the progressUpdater loop at its next run.
        trackTitleText = null;
        seekBar = null;

        // Clears the refresh spinner and any deferred spinner request.
        hideProgressIndicator();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on return. The manager's stored status decides
        // the action: EXPANDED re-expands, SAVED reloads the saved file with a one-day maximum
        // age, and any other status does nothing.
        if (playlistExpandable) {

            AdLoader.refresh();

            PlaylistStatus status = Audio194169_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, not finished.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cancels any metadata fetch still running and drops the pending item, so nothing refers
        // to this instance afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // The binding itself was already released in onStop; this only drops the reference.
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so a later restore without the key yields null and
        // no fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Carries the refused uri across recreation so a stream already known to give empty info
        // is not queried again.
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog only while it is showing; otherwise the last
        // stored trackInfoScrollY is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the deferred spinner request lets a spinner asked for before the menu existed
        // survive rotation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Set from the display rotation in onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            // Play hands the current playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The Intent is addressed to the service's own class with the action it
                    // reports, so whichever AudioService subclass is bound receives it.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.calvilin.masterketawaayam.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.calvilin.masterketawaayam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Moves only the local playlist's current position; the redraw below shows the
                    // new highlight.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances when it is on this playlist,
                // otherwise only the local cursor moves.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL marks the advance as user-driven, which the playlist can treat
                    // differently from an automatic advance at track end.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any stored mode other than SEQUENTIAL counts as
                // shuffled and is turned off.
                Playlist.ShuffleMode mode = loadPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with each step persisted
                // and announced in a toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                }
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {

        // Each menu entry stores its action in the group id and the track position in the item id,
        // which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.itemAt(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is track info; it is only offered when the row has an item, whose title
                // heads the menu.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone-capable device; hasPhoneService also returns true when no
            // TelephonyManager is available.
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Groups 2, 3 and 4 are notification sound, alarm sound and share, each gated by its
            // flag.
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        // The item id is the track position set in onCreateTrackContextMenu.
        int index = item.getItemId();

        // AdapterView.INVALID_POSITION (-1) means the item is not a track entry, so the base class
        // handles it.
        if (index != AdapterView.INVALID_POSITION) {

            // Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 cover download,
            // cancel, play, pause, stop, progress reset and cache deletion; any other group goes
            // to the base class.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // On API 23 and later, writing system sounds needs the write-settings
                        // grant. Without it, requestWriteSettingsPermission stores the type and
                        // track and resumes through onActivityResult.
                        if (canWriteSettings()) {
                            setWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Sharing sends plain text built from the selected track's metadata, with the app
                // title as a fallback when the text comes out empty.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                // For example, a track titled "Song" by "A" gives "Song (A)"
                                // wrapped in the listening_to string.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AdConfig.getTitle(this, titleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 11 downloads the track and plays it when done. It uses the bound cache
                // service if present, otherwise starts AudioCacheService with a DOWNLOAD Intent
                // and the AUTOPLAY flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        // Only downloadable, non-live sources are queued; live streams have no
                        // file to download.
                        if (audioItem != null && audioItem.canDownload()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.calvilin.masterketawaayam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.calvilin.masterketawaayam.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Group 12 is the same download as group 11 but with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.canDownload()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.calvilin.masterketawaayam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.calvilin.masterketawaayam.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one there is no Intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the selected track.
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause is sent only when the service is on this playlist and the selected row is
                // the active track; startIndex reset and autoplay off come first.
                case 16:
                    if (audioService != null) {
                        boolean isThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        if ((isThisPlaylist && playlist.isActive(index))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        if ((isThisPlaylist && playlist.isActive(index))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets listening progress. For the active track of this playlist it also seeks
                // the player to 0; for any other track it only zeroes the stored cache progress.
                // The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        // playlist is known to be non-null here, so isSameAs is called on it
                        // directly.
                        boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if ((isThisPlaylist && playlist.isActive(index))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.uriAt(index), 0);
                            }
                            needUpdate = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.uriAt(index), 0);
                                needUpdate = true;
                            }
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // Intent to AudioCacheService when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.calvilin.masterketawaayam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvilin.masterketawaayam.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog for id 3 then
                // starts the fetch that fills the info dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        // The base class gets the same inflater and menu afterwards, so items added here and there
        // end up together.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as a toolbar action with the
        // share icon; otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.calvilin.masterketawaayam.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh item. A spinner requested before the menu
        // existed is applied now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        if (!handled) {
            // handled is always false at this point, so the base class overload always runs and
            // its result is returned.
            handled = super.onCreateOptionsMenu(inflater, menu, false);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu opens, checking the submenu entry that matches the stored
        // shuffle mode; anything other than SEQUENTIAL checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // The stored repeat mode picks the checked entry; an unknown mode falls back to
                // the "off" entry.
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId;
                switch (mode) {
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
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            // Prefers the service's now-playing text when it is prepared, skipping the no_track
            // placeholder, and appends the item's uri when showUrl is set. Otherwise it builds the
            // text from the local current item, and falls back to the app title.
            case R.id.share: {
                String text = "";

                // For example, now-playing text "Song" with showUrl true gives listening_to
                // applied to "Song", then a space and the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    // Used only when the service is not prepared and the local playlist has a
                    // current index other than -1.
                    text = buildNowPlayingText(playlist.currentItem());
                }

                // An empty result, such as a service showing only the no_track text, still shares
                // the app title.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AdConfig.getTitle(this, titleId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Saves the scroll and player state first, then re-expands, which also shows the
            // spinner until the manager reports back.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;

            // handled stays false, so the base class also sees the shuffle selection after the
            // mode is stored.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat entries apply only when a playlist exists; otherwise the base class handles
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            // There is no jump to the current track here; the item only shows the no_current_track
            // message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Asks the manager to read the saved playlist file. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMsecs) {

        Intent intent = new Intent("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.action.LOAD", null, this,  Audio194169_PlaylistManager.class);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.FILENAME", "Audio194169_playlist.json");
        // The caller's maximum age goes to the manager unchanged, for example 0 or 86,400,000 ms.
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist carrying the key, modes and owner, plus the four
     * resource array ids, then starts EXPAND and shows the spinner until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194169_PlaylistManager.class);
        // The builder gets no tracks; the resource arrays travel as Intent extras instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio194169/playlist_667503_633959_194169";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        // The skeleton passes through the manager's static slot, which getCurrentPlaylist reads
        // back when the expansion is reported.
        Audio194169_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194169_track_files);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194169_track_titles);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194169_track_descriptions);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194169_track_types);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.FILENAME", "Audio194169_playlist.json");
        // Asks the manager to save after expanding, which is why onStop skips its own save while
        // the manager is still expanding.
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Requested after startService, so the spinner appears even if the menu is created later.
        showProgressIndicator();
    }

    /**
     * Each receiver is non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Brings the cache service's per-track records into line with the files on disk and the
     * player's live state, in the background. It returns a Boolean that is true when any record
     * changed, which makes onPostExecute redraw the list.
     */
    final class CacheCheckTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Audio194169 activity;

        /**
         * Every branch needs both the playlist and a cache service; without a service connection
         * only the on-disk check runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean result = false;

            // The cache settings are read once per run, so a change during the loop applies only
            // to the next run.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepOnDisk = CacheSettings.keepOnDisk();
                boolean downloadQueuedTracks = CacheSettings.autoDownload();
                AudioItem currentTrack = null;
                boolean isThisPlaylist = false;
                // With a player connected, play states are reconciled as well as files.
                if (activity.audioService != null) {
                    isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (isThisPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service is on another playlist, tracks are matched against
                        // AudioItem.empty() instead of the service's current item.
                        currentTrack = AudioItem.empty();
                    }

                    // The size is read once, so the loop covers the playlist as it was at that
                    // moment; a cancel stops it before the next track.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // isCurrentItem is true for the track the service reports as current,
                            // and only matters when the service is on this playlist.
                            boolean isCurrentItem = audioItem.matches(currentTrack);

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem item = activity.cacheService.getItem(uri);

                                // A track marked downloaded is unmarked when files are not kept on
                                // disk or its file is missing. For example, with keepOnDisk true
                                // but the cached file deleted, the record becomes not downloaded.
                                if (item.downloaded) {
                                    // The repeated null and empty checks keep File from being
                                    // built from a missing path.
                                    boolean keptOnDisk = keepOnDisk && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists();
                                    if (!keptOnDisk) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                // With auto-download on, queued tracks start downloading without
                                // autoplay; live and non-downloadable sources stay queued.
                                if (downloadQueuedTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.canDownload() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING record on a track the player is not
                                    // on is left over from earlier playback, so it is reset to
                                    // STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isThisPlaylist || !isCurrentItem) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }

                            // The current track's record is then set from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and left unchanged when
                            // stopped.
                            if (isThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player connected: only the downloaded-file check runs for each track.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.downloaded) {
                                    boolean keptOnDisk = keepOnDisk && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists();
                                    if (!keptOnDisk) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {

                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

            }

            // Boxed because the raw AsyncTask passes Object to onPostExecute, which casts it back.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean b = (Boolean) result;

            // A cancelled run does not touch the list even if it changed records.
            if (!isCancelled() && b) {

                if (activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Every broadcast is ignored unless the service is on this activity's playlist, so events from
     * another playlist never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // isPlayingThisPlaylist is false whenever the service or the playlist is missing.
            if (isPlayingThisPlaylist()) {
                if ("com.calvilin.masterketawaayam.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.calvilin.masterketawaayam.extra.STATE");
                    intent.getIntExtra("com.calvilin.masterketawaayam.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws for a missing or unknown state name, so the service must
                    // always send a valid name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Playing refreshes the seek bar and restarts the progress loop. It also
                        // stops the blinker and forces the time text visible, since the blinker
                        // may have left it hidden.
                        case Playing: {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeText != null) {
                                    blinker.stop();
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }

                        // Paused makes the elapsed time blink until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Stopped resets bar and time to 0:00. The title is cleared unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                if (currentTimeText != null) {
                                    blinker.stop();
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }

                            // statusText mirrors the visible title, so comparing it with no_track
                            // tells whether there is a track title to clear.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Preparing shows the upcoming title and the pause button at once, before
                        // the service reports Playing.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeText != null) {
                                    blinker.stop();
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                    }

                    // The list is redrawn after every state change so row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.calvilin.masterketawaayam.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is null after onStop, in which case position updates are
                    // dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.calvilin.masterketawaayam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.calvilin.masterketawaayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.calvilin.masterketawaayam.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. A non-empty text is blanked
                    // when the player is stopped and a real title is currently shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // For example, a stopped player that still reports "Song" while the title
                        // reads "Song" leaves the title empty.
                        text = "";
                    }

                    setTrackTitle(text);
                }
                else if ("com.calvilin.masterketawaayam.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.calvilin.masterketawaayam.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a broadcast without a message
                    // changes nothing.
                    String error = intent.getStringExtra("com.calvilin.masterketawaayam.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Both ringtone service results are received and acknowledged without any change to the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvilin.masterketawaayam.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.calvilin.masterketawaayam.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the local one, a
     * missing saved file triggers an expansion, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the local playlist is replaced: the service is reset when it has
                // no playlist or holds the same one as this activity.
                boolean resetService = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        resetService = true;
                    }
                }

                // The stored preferences override whatever modes the loaded file carried, so the
                // user's last choice wins.
                Playlist.RepeatMode previousRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = loadPlaylistMode();

                // The loaded playlist comes from the manager's static slot, not from Intent
                // extras.
                Playlist pl = Audio194169_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saves the list back with the current modes; savePlaylist puts it in the
                    // static slot before starting SAVE.
                    savePlaylist();

                    // resetService can be true only when audioService was non-null, so the direct
                    // calls here do not need another check.
                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources and saved
                // afterwards.
                expandPlaylist();
            }
            else if ("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, but without saving, since the manager
                // was asked to save after expanding.
                boolean resetService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        resetService = true;
                    }
                }

                Playlist.RepeatMode previousRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = loadPlaylistMode();

                Playlist pl = Audio194169_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the slot is empty, so a failed hand-over does
                // not leave it running.
                hideProgressIndicator();
            }
            else if ("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING has an effect here.
                final String status = intent.getStringExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives no actions of its own; no filter for it is registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Hands the freshly loaded playlist to the service, carrying over its current track and state.
    private void updateServicePlaylist(Playlist pl) {

        // Nothing happens without both a service and a playlist. If the service has no playlist
        // yet, pl is handed over directly.
        if (audioService != null && pl != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {

                Playlist.reset();

                // Callers set the playlist field to pl beforehand. If the service's list differs
                // in content from it, the service's list must still be the same playlist;
                // otherwise the method returns and the service keeps what it is playing.
                if (!p.contentEquals(playlist)) {
                    if (!p.isSameAs(pl)) {
                        return;
                    }

                    // Starts from the position the service's copy thinks is current.
                    int index = p.currentIndex();

                    // If that position is -1 or no longer holds the track actually playing, the
                    // track is searched in pl by item, then by uri. For example, a track moved
                    // from index 2 to 5 after expansion is found at 5.
                    if (index == -1 || !AudioItem.sameTrack(p.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = pl.indexOf(curItem);
                            if (index == -1) {
                                index = pl.indexOf(curItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // When the track cannot be found (-1), pl keeps its own current index.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }

                // pl takes the player state so savePlaylistState and the adapter see whether that
                // track is playing or paused.
                pl.playerState = audioService.getState();
            }

            // startIndex is reset to 0 each time the playlist is handed over.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * Completes the bind started in onStart or playTrack, then aligns the local and service
     * playlists and may auto-start track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; get() can yield null, which every use
            // below checks.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player gets the blinking time at once, before any state broadcast arrives.
            if (audioService != null) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // If the service already has a non-empty copy of this playlist, the activity
                // adopts the service's instance, so both share one object and its current index.
                // If the service's list is empty or missing, ours is handed to it; a different
                // non-empty playlist is left alone.
                if (playlist != null) {
                    Playlist pl = audioService.getPlaylist();

                    if (pl != null && pl.size() != 0) {
                        if (playlist.isSameAs(pl)) {
                            playlist = pl;

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(pl);
                            }
                        }
                    }
                    else {
                        // Autoplay is turned off so handing over the list does not start playback
                        // by itself.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Auto-start on a first create: track 0 plays if the player is stopped, or
                    // paused on another playlist; a player paused on this playlist is left as is.
                    if (pendingRefresh) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(pl))) {
                            playTrack(0);
                        }
                        pendingRefresh = false;
                    }
                }
            }

            // Indicators are redrawn from preferences whether or not a playlist exists.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service and loads this activity's cache file; on disconnect it
     * drops the bound flag and the playlist session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Each activity has its own cache file name, so cache records are kept per playlist.
            cacheService.loadCache("Audio194169_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference in cacheService stays set after a disconnect.
            cacheServiceBound = false;
            playlistSession = null;
        }
    };

    /**
     * Set in onServiceConnected and cleared in onDestroy; most handlers check it for null because
     * binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected; serviceBinding is true while a bind is pending. Both
     * are cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set only by cacheConnection; the cache branches of the context menu and CacheCheckTask fall
     * back or skip when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Applies the mode to the service, the local playlist, the indicator and the shared
     * "REPEAT_MODE" preference that loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // The same preferences file name is used by loadPlaylistMode and loadRepeatMode; commit
        // writes synchronously, so the value is readable right away.
        SharedPreferences preferences = getSharedPreferences("com.calvilin.masterketawaayam.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; button taps pass a message and show it in the
        // reused toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the mode on the local playlist and reshuffles it when shuffle is turned on. It then
     * does the same to the service's copy, updates the indicator and saves "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle off does not restore the previous order here; the mode is simply
            // changed.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;

        if (audioService != null) {
            pl = audioService.getPlaylist();
        }

        // The service's copy gets the new mode even when it belongs to another playlist.
        if (pl != null) {
            pl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service copy that matches the local playlist is not shuffled a second time,
                // since it was just shuffled above.
                boolean isThisPlaylist = playlist != null && pl.matches(playlist);

                if (!isThisPlaylist) {
                    pl.shuffle();
                }
            }
        }

        // The indicator shows the new mode even with no playlist loaded.
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.calvilin.masterketawaayam.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created once and its text replaced
     * on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist is the same
     * one as the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist pl = audioService.getPlaylist();
            isThisPlaylist = playlist.isSameAs(pl);
        }

        return isThisPlaylist;
    }

    /**
     * Looks the bar up again on each call, since onStop drops it. It is enabled only while the
     * service plays this playlist, and otherwise stays disabled and shows nothing.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isPlayingThisPlaylist already needs a service, so the first check only
            // short-circuits earlier.
            boolean isThisPlaylist = audioService != null && isPlayingThisPlaylist();

            if (isThisPlaylist) {
                seekBar.setEnabled(true);

                // A prepared player sets the maximum to the track duration and shows position and
                // total time; an unprepared one just resets the bar to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 shows as 0:00 instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second updater only while playing; it stops itself after
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // on this playlist, but the elapsed text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // fromUser filters out the setProgress calls made by the updater and the
                        // receiver.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Shows pause while the player is playing this playlist and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates bar and elapsed time, then reposts itself after 1000 ms while the player is still
     * playing. A null service or seek bar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the bar as is, while the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The check runs after the update, so one last position is shown after
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * The playlist goes into the manager's static slot before SAVE starts, since the manager reads
     * it from there rather than from the Intent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.calvilin.masterketawaayam.Audio194169.PlaylistManager.action.SAVE", null, this,  Audio194169_PlaylistManager.class);
        intent.putExtra("com.calvilin.masterketawaayam.PlaylistManager.extra.FILENAME", "Audio194169_playlist.json");
        // Overwrites whatever the slot held, including a skeleton handed over by expandPlaylist.
        Audio194169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistSession playlistSession;

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default. The playlist, then the service, then
     * SEQUENTIAL are used only if no preferences object was returned.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.calvilin.masterketawaayam.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // valueOf throws if the stored name is not a ShuffleMode constant, so only names
            // written by setPlaylistMode belong in that preference.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only when getSharedPreferences returned null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as loadPlaylistMode for "REPEAT_MODE", defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.calvilin.masterketawaayam.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Last text passed to setTrackTitle, whether or not a title view existed; saved and restored
     * across recreation and compared against the no_track text.
     */
    private String statusText;

    /**
     * Kept after a swatch arrives and used as the controls' background.
     */
    private int toolbarColor;

    /**
     * A color of -1 means there is no swatch, so the controls keep their background; text and icon
     * colors are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultTextColor) {

        // The controls root is looked up by the stub's id, as a LinearLayout.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultTextColor);
    }

    /**
     * Picks themeColor, from the swatch's text color or the toolbar theme when -1 is passed, and
     * indicatorColor, from the theme with themeColor as fallback. It then tints buttons and text.
     */
    private void applyThemeColors(int defaultTextColor) {

        // If the toolbar theme attribute resolves to 0, themeColor keeps its previous value, which
        // is the field default on the first call.
        if (defaultTextColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.colorOf(ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        else {
            themeColor = defaultTextColor;
        }

        // Reset to themeColor first, so indicatorColor always has a value even without a toolbar
        // theme.
        indicatorColor = themeColor;

        // The theme is resolved again here, so indicatorColor follows the theme even when a swatch
        // color was passed in.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.colorOrDefault(ThemeUtils.getThemeStyle(this, themeId), themeColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(themeColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(themeColor);
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in this
     * activity's private preferences; refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            // NO_POSITION (-1), for example with an empty list, is stored as 0 so the later scroll
            // has a valid target.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // getPreferences uses a file private to this activity class, separate from the shared
            // mode preferences.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and track are stored only when a playlist exists; the
                        // scroll index is always stored.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the stored scroll,
     * and may auto-start track 0.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            // The adapter gets this activity as context and as both listeners, so selection and
            // context menus come back here.
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194169));
            }
            else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            // Restores the row stored by savePlaylistState, defaulting to the top.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Same auto-start rule as onServiceConnected. pendingRefresh is cleared only when both
            // the playlist and the service exist, so whichever of loading or connecting finishes
            // last starts playback.
            if (pendingRefresh) {
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Selects the track locally, then asks the service to play it, binding first if that has not
     * happened yet.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // The local index changes even if the adapter lookup below finds no item.
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item is taken from the adapter, so the index refers to the adapter's view of the
        // playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.calvilin.masterketawaayam.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updateSeekBar fetch the now-playing title
                // again.
                trackTitleText = null;
                // Binds with the same play Intent when not yet bound; otherwise the bar is
                // refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * All four action flags and shareMenuVisible start as true; the context menu and options menu
     * read them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Cached views; trackTitleText and seekBar are cleared in onStop and found again on next use.
     */
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility phase of the elapsed-time text, flipped on each blinker tick.
     */
    private boolean blinkOn = false;

    /**
     * Each tick alternates the elapsed time between visible and invisible; state handlers stop it
     * and force the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Finds the view on first use; the text is dropped if the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {

        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Default tint used until applyThemeColors resolves a theme or swatch color.
     */
    private int themeColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * -1 until onCreate fills it with AdConfig's default title id.
     */
    int titleId = -1;

    /**
     * statusText is updated even when no title view exists, so saved state and comparisons still
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Builds the share text from the item's metadata and wraps it in listening_to. For example,
     * title "Song", artist "A" and year "1999" with no album gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {

            String trackTitle = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            nowPlayingText += trackTitle;

            // The parentheses appear only when at least one of artist, album or year is non-empty,
            // joined by ", " in that order.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";

                if (hasArtist) {
                    nowPlayingText += artist;

                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    nowPlayingText += album;

                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasYear) {
                    nowPlayingText += year;
                }

                nowPlayingText += ")";
            }

            // With showUrl set, the uri follows after a space; the text already holds the title at
            // this point.
            if (audioItem.showUrl()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += audioItem.uri;
            }
        }
        else {
            // Without a title, only the uri is used; a null item or empty uri leaves an empty
            // string inside listening_to.
            if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }

        // Always formatted, so even an empty input produces the listening_to text.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * With the menu present, the refresh item shows an indeterminate spinner; without it, the
     * request is recorded for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner asked for earlier does not appear later.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony service is treated as having phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 no runtime write-settings grant exists, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Audio194169.this) : true;
    }

    /**
     * -1 means nothing is pending. Otherwise these hold the sound type (1 ringtone, 2
     * notification, 3 alarm) and the track waiting for permission.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Stores what to do, then explains the need. OK opens the system write-settings screen with
     * request code 50; Cancel, other buttons or dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackPosition) {

        pendingPermissionType = type;
        pendingPermissionTrack = trackPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        writeSettingsIntent.setData(Uri.parse("package:com.calvilin.masterketawaayam"));
                        Audio194169.this.startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 50 is handled here; every code still reaches the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues with the stored type and track only if both are still set and the
                // grant was given.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate after write settings: storage permission. The request code is the sound type (1
     * to 3), so onRequestPermissionsResult can map the result back to the right sound.
     */
    private void setWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        // Storage is checked on every call; once granted, the sound is set right away.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType holds the same type passed in, so this
                                // request code matches the other request branch.
                                ActivityCompat.requestPermissions(Audio194169.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // Without a rationale to show, the system prompt is requested directly.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {

            // Types map to ringtone, notification and alarm; any other type sets nothing.
            switch (type) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clears the pending request once the sound has been started.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Sends the track, the playlist folder and the RingtoneManager type to SetRingtoneService. It
     * refuses when external storage is not mounted, when the source is live, or for a ringtone on
     * a device without phone service.
     */
    private void startSetRingtone(int trackIndex, int type) {

        // The storage state is checked first, so without mounted storage no playlist or item
        // checks run.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.itemAt(trackIndex);
                }

                if (audioItem != null) {

                    // Live streams have no fixed file to set as a sound.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs phone service; notification and alarm sounds do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The folder travels with the item so the service can resolve a relative
                        // asset path.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvilin.masterketawaayam.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.calvilin.masterketawaayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvilin.masterketawaayam.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; callers here pass only the three handled
     * types.
     */
    private String getTypeLabel(int type) {
        String label = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            // Any other type throws, so a new sound type needs a label here first.
            default:
               throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * SHUFFLE tints the current icon with themeColor. SEQUENTIAL, and any other value, resets the
     * icon and tints it with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            // A null mode would throw here, since switch on an enum reads its ordinal.
            switch (shuffleMode) {
                case SHUFFLE:
                   buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the repeat icon and tint: OFF uses indicatorColor, while ONE_TRACK and ALL_TRACKS use
     * themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            switch (repeatMode) {
                case OFF:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK is the only mode with the repeat-one icon.
                case ONE_TRACK:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ALL_TRACKS shares the plain repeat icon with OFF and differs only in its tint.
                case ALL_TRACKS:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Request codes 1 to 3 are the sound types from setWithPermission. A grant continues with the
     * pending track; a denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared for every request code, including ones passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-button dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        // The dialog is created and shown in one chain; no reference to it is kept.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows pause only when isPlaying is true and the service is on this playlist; otherwise play
     * is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // The playlist check is skipped when isPlaying is false.
        boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, and onPrepareDialog
     * runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            // Id 3 is the indeterminate "getting track info" dialog shown while metadata is
            // fetched.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and drops the pending item only while a task exists;
                // removeDialog makes the next request create a new dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio194169.this.trackInfoTask != null) {
                            Audio194169.this.trackInfoTask.cancel(true);
                            Audio194169.this.trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Id 2 is the track info dialog, whose contents onPrepareDialog fills from the
            // trackInfo fields.
            case 2:

                // Inflated without a parent, and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Fills the info dialog from the stored fields on every show. For id 3 it starts the fetch
        // instead.
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set, so a stale dialog keeps
        // its old content.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // An empty title falls back to track_has_no_title.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, line and text together when its value is empty
                // or null; the same pattern repeats for album, year, trackInfoShoutcast and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only a non-empty description restores the saved scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the content height is
                        // known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio194169.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the fetch for the pending item, choosing ShoutcastInfoTask for live sources
            // and a metadata task for files.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {

                // A live stream is queried only if its uri was not the last one to return empty
                // info; otherwise the dialog shows right away without extra stream info.
                if (audioItem.source.isLive()) {
                    if (canFetchShoutcastInfo(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // Null or empty info records the uri in lastBad7Html, so the next
                                // request for it skips the query.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBad7Html = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Files use MetadataTask. The listener clears the task state, closes the
                    // progress dialog, stores the fields and opens the info dialog.
                    pendingTrackItem = audioItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataReady(String title, String album, String artist, String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            // A title from metadata wins; otherwise the playlist title is used,
                            // and shoutcast info is blanked for files.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened through AssetManager; other sources go to
                    // StreamMetadataTask by uri.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filePath = audioItem.uri;
                            // A non-empty folder is prefixed. For example, folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info is shown from the playlist
                            // entry alone.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Posting defers the dialog switch until onPrepareDialog has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset files are read by uri in the background.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, for example a dialog restored after its fetch finished,
                // the progress dialog is removed after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * False for a null uri, or for the uri last recorded in lastBad7Html.
     */
    private boolean canFetchShoutcastInfo(String uri) {

        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Clears the task state at once and posts the dialog switch to the handler. The title and
     * trackInfoShoutcast fields are built from the ShoutcastInfo result, and artist, album and
     * year are blanked.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {

        // Clearing the task here keeps a later cancel of dialog 3 from cancelling a task that has
        // already finished.
        trackInfoTask = null;
        pendingTrackItem = null;

        // Posted work runs after the current callback returns, on the handler's thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    // The platform line separator joins the stream lines.
                    String separator = System.getProperty("line.separator");

                    // Null or empty info shows only the playlist title and no stream block.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A non-empty song title goes below the playlist title after a blank line,
                        // for example "Radio", then an empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Stream status reads online for any non-zero value. The current
                        // listeners, unique listeners, peak, maximum and bitrate follow on
                        // separate lines.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + separator + getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + separator + getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + separator + getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    }

                    // Live info carries no artist, album or year, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Setting the flag before showDialog makes onPrepareDialog fill the dialog
                    // with these values.
                    showingTrackInfo = true;

                    showDialog(2);

                    canFetchShoutcastInfo(audioItem.uri);
                }
            });
        }
    }
}
