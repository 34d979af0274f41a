package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread,
 * reporting each outcome through local broadcasts and a status kept in shared preferences.
 */
public class Audio544921_PlaylistManager extends IntentService
{
	// Prefix shared by the action, extra, broadcast and preference names
	private static final String KEY_PREFIX = "com.acmeapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";

	// Actions that this class can handle
	protected static final String ACTION_LOAD = KEY_PREFIX + ".Audio544921.PlaylistManager.action.LOAD";
	protected static final String ACTION_SAVE = KEY_PREFIX + ".Audio544921.PlaylistManager.action.SAVE";
	protected static final String ACTION_EXPAND = KEY_PREFIX + ".Audio544921.PlaylistManager.action.EXPAND";
	protected static final String ACTION_CANCEL = KEY_PREFIX + ".Audio544921.PlaylistManager.action.CANCEL";

	// Extras that this class can expect in its intents
	protected static final String EXTRA_FILENAME = KEY_PREFIX + ".PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = KEY_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_STATUS = KEY_PREFIX + ".PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";

	// Intents broadcast by this class
	protected static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + ".Audio544921.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + ".Audio544921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + ".Audio544921.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + ".Audio544921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_ERROR = KEY_PREFIX + ".Audio544921.PlaylistManager.broadcast.ERROR";
	
	// Shared preference keys
	protected static final String PREFS_NAME = KEY_PREFIX + ".Audio544921.PlaylistManager";
	protected static final String PREFS_KEY_STATUS = "STATUS";

	// Misc
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;		// 1 day

	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	
	// Status of the most recent operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a single service instance; load and expand replace it, and
	 * save writes it.
	 */
	private static Playlist currentPlaylist;
		
	public Audio544921_PlaylistManager()
	{
		super("Audio544921_PlaylistManager");
	}
	
	// Create the intent for loading a playlist
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio544921_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this
		// way is never STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Convenience method to load a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (null != this.loader)
		{
			try
			{
				long currentTimeMilliSecs = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasError())
				{
					// The age is measured from the time taken before loading started, so the time
					// spent loading is not counted.
					long playlistAge = currentTimeMilliSecs - loader.timestamp;
					// A negative age means the saved timestamp is in the future, and that is
					// treated as stale too. For example, with maxAge 86400000 (one day), a
					// playlist stamped 90000000 ms ago is stale.
					if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
						// Returns null with status STALE, so the caller broadcasts
						// PLAYLIST_NOT_LOADED carrying STALE.
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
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
	
	// Get the status from the most recent operation
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains(PREFS_KEY_STATUS)))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}
	
	// Use to set the playlist manager's currently active playlist 
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// Convenience method to save (write) a playlist
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING plus an error broadcast.
		if ((null != playlist) && (null != filename) && (!("".equals(filename))))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached both on invalid input and when save throws IOException, because the success path
		// returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Set the status field and save the value
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(PREFS_KEY_STATUS, this.status);
	}

	// Broadcast the fact that the playlist has been loaded
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		// Broadcast an intent to let the UI know we're done loading the playlist
		if (null != playlist)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Loading a playlist also makes it the current playlist that expand and save act on.
			Audio544921_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	// Broadcast the fact that the playlist has been saved
	private void broadcastPlaylistSaved(String filename)
	{
		// Broadcast an intent to let the UI know we're done saving the playlist
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	// Save the status value in shared preferences
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	// Broadcast an error encountered during load, expand, or save
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell which operation
		// failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	// Convenience method to retrieve the current playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Get the most recent status and return true if the playlist is expanding
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Get the most recent status and return true if the playlist is loading
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, and also as saving in isSaving, because an expand may be
		// followed by a save.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	// Get the most recent status and return true if the playlist is saving
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Instantiate the broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while a save is in progress, so a partly written file is not
		// left behind on destroy.
		if ((status != PlaylistStatus.SAVING) && (null != loader) && ((loader.isReading()) || (loader.isWriting())))
		{
			this.loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
		}
		if ((null != expander) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to one day, while createLoadIntent passes 0
				// to skip the check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((null != filename) && (!("".equals(filename))))
				{
					// Do the work to load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// The cancel flag is set from onStartCommand on the main thread, so it is
					// checked again after the blocking load returns.
					if ((this.cancelled) || (null != loader && this.loader.isCancelled()) || (null != expander && this.expander.isCancelled()))
					{
						// Broadcast an intent to let the UI know we've been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (null != playlist)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						// Broadcast an intent to let the UI know we couldn't load the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING if the loader reported an error without
						// throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand needs a playlist already set by a load or by setCurrentPlaylist;
				// otherwise it ends in ERROR_EXPANDING with no id.
				Playlist original = currentPlaylist;
				if (null != original)
				{
					String playlistId = original.id;
					Playlist expanded = null;
					
					// A resource id of 0 means the extra was missing, and getStringArray would
					// throw Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename always disables the save after expanding. A null filename
					// does not, and savePlaylist then rejects it.
					final boolean doSave = (("".equals(filename)) ? false : (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled)
					{
						// Broadcast an intent to let the UI know we've been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else
					{
						Resources resources = this.getResources();
						
						if (null != resources)
						{
							// Create the playlist expander class
							this.expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (null != this.expander)
							{
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);

								expander.creator = original.creator;
								expander.image = original.image;
								expander.description = original.description;
								expander.url = original.url;
								
								// Metadata is copied from the original before the tracks are
								// added, so the expanded playlist keeps the creator, image,
								// description and url.
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Check to see whether we've been cancelled
					if ((null != expander) && (expander.isCancelled()))
					{
						// Broadcast an intent to let the UI know we've been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (null != expanded)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which currentPlaylist
						// becomes too.
						AudioService.onPlaylistExpanded(expanded);
						
						// Broadcast an intent to let the UI know we're done
						if (null != expanded)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save the playlist
						if (doSave)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((ACTION_SAVE.equals(action)))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, filename);
			}
			else if ((ACTION_CANCEL.equals(action)))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled on the main thread before queuing, because the worker thread is
			// busy with the running intent and would only reach this one afterwards.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (null != this.loader)
				{
					this.loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
				}
				if (null != this.expander)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
        // The cancel intent is still passed on and queued, and the handler does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}
}
