package com.calvilin.masterketawaayam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread. The status is also written to
 * shared preferences, so other components read it through the static helpers rather than through
 * this instance.
 */
public class Audio194169_PlaylistManager extends IntentService
{
	// Intent actions.
	public static final String ACTION_LOAD		= "com.calvilin.masterketawaayam.Audio194169.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE		= "com.calvilin.masterketawaayam.Audio194169.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND	= "com.calvilin.masterketawaayam.Audio194169.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL	= "com.calvilin.masterketawaayam.Audio194169.PlaylistManager.action.CANCEL";
	
	// Intent extras.
	public static final String EXTRA_FILENAME	= "com.calvilin.masterketawaayam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.calvilin.masterketawaayam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS		= "com.calvilin.masterketawaayam.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvilin.masterketawaayam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvilin.masterketawaayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.calvilin.masterketawaayam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calvilin.masterketawaayam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvilin.masterketawaayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvilin.masterketawaayam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Intent broadcasts.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR  = "com.calvilin.masterketawaayam.Audio194169.PlaylistManager.broadcast.ERROR";
	
	// Preferences for reading the status.
	public static final String PREFERENCES_KEY = "com.calvilin.masterketawaayam.Audio194169.PlaylistManager";
	public static final String PREFERENCES_STATUS = "STATUS";
	
	// The default value in milliseconds of maximum age for a saved playlist to be loaded.
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
	
	public Audio194169_PlaylistManager()
	{
		super("Audio194169_PlaylistManager");
	}

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * This is static so that it outlives each service instance and can be read through the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Get the current Playlist object that has been generated or loaded
	 * by this IntentService.
	 * @return Returns the current Playlist object.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Load a Playlist from a file.
	 * @param fileName the name of the file that contains the playlist to be loaded.
	 * @param maxAgeMilisec a long giving the maximum age in milliseconds before a
	 * playlist is considered to be stale, and is not loaded.  A value of zero means
	 * no limit.
	 * @return Returns the Playlist that has been loaded, or null if unsuccessful.
	 * If loading is unsuccessful, the status field will give some indication of the reason
	 * why this was the case.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilisec)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// add to the playlist's age.
				long timeNow = java.lang.System.currentTimeMillis();
				storage.load(this, fileName);
				// If the storage was cancelled or failed, no status is set here and the caller
				// decides what to report.
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long timeLoaded = storage.timestamp;
					long age = timeNow - timeLoaded;
					// A zero or negative limit disables the age check. A negative age means the
					// saved timestamp is later than now, which also counts as stale. For example,
					// with the default of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE.
					if (maxAgeMilisec > 0 && (age < 0 || age > maxAgeMilisec))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Get the stored status information for PlaylistManager.
	 * @param context The context to get the preferences from.
	 * @return The PlaylistManager status.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREFERENCES_STATUS))
			{
				String statusString = preferences.getString(PREFERENCES_STATUS,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				storedStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return storedStatus;
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist The new Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to a file.
	 * @param playlist The playlist to save.
	 * @param fileName The path name of the file to save it in.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// This is set again because the expand path calls savePlaylist directly, without going
		// through ACTION_SAVE.
		setStatus(PlaylistStatus.SAVING);
		// Replacing storage lets onDestroy see the save in progress, and onDestroy leaves a save
		// uncancelled.
		storage = new Playlist.PlaylistStorage(playlist);
		if (storage == null)
		{
			return;
		}
		try {
			storage.save(this, fileName);

			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			if (broadcast != null)
			{
				broadcast.setAction(Audio194169_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio194169_PlaylistManager.EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCES_STATUS, status.name());
				// commit writes synchronously, so the new status is readable before any broadcast
				// that follows is sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		if (broadcast != null)
		{
			broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The broadcast carries the current status, so callers must call setStatus before
			// broadcastError.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if (fileName != null)
				broadcast.putExtra(EXTRA_FILENAME, fileName);
			if (playlistId != null)
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			sendBroadcast(broadcast);
		}
	}

	static boolean isExpanding(ContextWrapper appContext)
	{
		PlaylistStatus status = getStoredStatus(appContext);
		// The stored status is not reset when the service stops, so this reports the last status
		// written.
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper appContext)
	{
		PlaylistStatus status = getStoredStatus(appContext);
		return status == PlaylistStatus.LOADING	|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper appContext)
	{
		PlaylistStatus status = getStoredStatus(appContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any currently running loading or saving process.
		// Saving is not cancelled.
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isLoading() || storage.isSaving()))
		{
			storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		
		// Cancel any currently running expansion process.
		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Update status, and initialise local data.
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24 * 3600 * 1000 is 86,400,000 ms, one day, which fits in int
			// arithmetic.
			long maxAgeMilisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);

			Playlist playlist = null;
			
			// If no filename was given, don't execute the operation.
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// Load the file.
			playlist = loadPlaylist(fileName, maxAgeMilisec);
			
			if (isCancelled(cancelled))
			{
				// If the operation (or an associated operation executing in another
				// thread) has been cancelled, disregard it and set status to CANCELLED_LOADING.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					// Broadcast the result.
					Intent broadcast = new Intent();
					if (broadcast != null)
					{
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before broadcasting, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
				}
			}
			else
			{
				// Broadcast failure to load the playlist, report the status, and exit.
				Intent broadcast = new Intent();
				if (broadcast != null)
				{
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
				}
			}
		}
		else	if (ACTION_EXPAND.equals(action))
		{
			// Update status, and initialise local data.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist inPlaylist = currentPlaylist;
			if (inPlaylist == null)
			{
				// If no playlist was given, don't execute the operation.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept so that the error broadcasts below can name the input playlist.
			String inPlaylistId = inPlaylist.id;
			
			// Get parameters for expansion from the intent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			boolean save = false;
			// A null filename passes this test. If saving is requested, savePlaylist then reports
			// ERROR_SAVING.
			if (!"".equals(filename))
			{
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			Playlist outPlaylist;
			// Only onStartCommand sets this flag and nothing clears it, so every later intent
			// handled by this instance is treated as cancelled.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inPlaylist.id);
				outPlaylist = null;
			}
			else
			{
				// Expand the file.
				outPlaylist =
						doExpand(inPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
			}
			
			// The !cancelled test keeps a cancellation that was already broadcast above from being
			// reported twice.
			if (!cancelled && expander != null && expander.isCancelled())
			{
				// If the expansion has been cancelled, disregard it and set status
				// to CANCELLED_EXPANDING.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inPlaylistId);
			}
			else if (outPlaylist != null)
			{
				// Expansion was succesful.
				
				// Update status to PlaylistStatus.EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
				
				if (outPlaylist != null)
				{
					Intent broadcast = new Intent();
					if (broadcast != null)
					{
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the input as the shared current playlist
						// before the broadcast and before any save.
						currentPlaylist = outPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
						sendBroadcast(broadcast);
					}
				}
				// Saving runs after EXPANDED is broadcast, so the stored status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (save)
				{
					// Save the expanded playlist if requested.
					savePlaylist(outPlaylist, filename);
				}
			}
			else if (!cancelled)
			{
				// Update status to PlaylistStatus.ERROR_EXPANDING.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, inPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Update status, and initialise local data.
			setStatus(PlaylistStatus.SAVING);
		
		// Save the file.
		savePlaylist(
				currentPlaylist,
				intent.getStringExtra(Audio194169_PlaylistManager.EXTRA_FILENAME)
				);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Actually do the expansion by calling an instance of PlaylistBuilder.
	 * @param inPlaylist the playlist to be expanded.
	 * @param filesResId resource id of a string array that contains the files of the tracks.
	 * This is the first correlated parallel array used as an input for PlaylistBuilder.
	 * @param titlesResId resource id of a string array that contains the titles of the given
	 * files. This is the second correlated parallel array.
	 * @param descriptionsResId resource id of a string array that contains the descriptions of the
	 * given files. This is the third correlated parallel array.
	 * @param trackTypesResId resource id of a string array that contains the types of the tracks.
	 * This is the fourth correlated parallel array.
	 * @return Returns an instance of Playlist that contains the expanded playlist, or null.
	 */
	private Playlist doExpand(Playlist inPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist.PlaylistBuilder builder = null;
		Playlist outPlaylist = null;
		Resources resources = getResources();
		if (resources != null)
		{
			// Instantiate an expander.
			builder = new Playlist.PlaylistBuilder(inPlaylist.id, inPlaylist.title);
			// The builder is published before the arrays are read and the build starts, so a
			// cancel arriving meanwhile can reach it.
			expander = builder;
			if (builder != null)
			{
				// Get relevant resources from the arrays, which then serve as parallel arrays.
				String[] fArray = resources.getStringArray(filesResId);
				String[] tArray = resources.getStringArray(titlesResId);
				String[] descrArray = resources.getStringArray(descriptionsResId);
				String[] ttArray = resources.getStringArray(trackTypesResId);
				
				// Inherit some parameters.
				builder.key = inPlaylist.folder;
				builder.advanceMode = inPlaylist.advanceMode;
				builder.shuffleMode = inPlaylist.shuffleMode;
				builder.repeatMode = inPlaylist.repeatMode;
				
				// Build the playlist.
				outPlaylist = builder
						.addTracks(fArray, tArray, descrArray, ttArray)
						.build();
			}
		}
		return outPlaylist;
	}
	
	private boolean isCancelled(boolean myCancelled)
	{
		return myCancelled
				|| (storage != null && storage.isCancelled())
				|| (expander != null && expander.isCancelled());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Interpret cancel calls.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// takes effect while the worker is still busy. The CANCEL intent itself does
				// nothing in onHandleIntent.
				cancelled = true;
				if (storage != null)
				{
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass call queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
