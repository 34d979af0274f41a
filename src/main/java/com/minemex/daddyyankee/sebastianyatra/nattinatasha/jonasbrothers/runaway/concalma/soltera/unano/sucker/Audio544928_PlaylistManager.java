/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in the status field
 * and in private shared preferences, so the static query helpers can read progress without an
 * instance. A load reads a file through Playlist.PlaylistLoader and stores the result in the
 * static lastPlaylist. An expand needs that playlist, rebuilds it with tracks from four
 * string-array resources and can then save it, while a save writes lastPlaylist to a named file. A
 * CANCEL intent is caught in onStartCommand on the main thread, which flags and stops whichever
 * loader or expander is running.
 */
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

public class Audio544928_PlaylistManager extends IntentService {
	/**
	 * Common prefix of every ACTION_ string below, returned by getActionPrefix so receivers can
	 * match these actions.
	 */
	private static final String ACTION_BASE = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.";
	private static final String ACTION_ERROR = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_EXPAND = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_CANCEL = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager.action.SAVE";
	private static final String EXTRA_STATUS = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.STATUS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Name of the shared-preferences file that holds the persisted status under the PREF_STATUS
	 * key.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544928.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Most recently loaded or expanded playlist, shared by all instances of the service; expand
	 * and save read it, so a load or expand must have succeeded first.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The current expander and loader are kept so onStartCommand and onDestroy can cancel work in
	 * progress from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status written by setStatus; outcome and error broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	public Audio544928_PlaylistManager() {
		super("Audio544928_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for this service. Passing 0 as the maximum age makes loadPlaylist skip
	 * the staleness check, so a file of any age is accepted; without this extra onHandleIntent
	 * would apply its own default.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio544928_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Opens the file with a fresh loader and returns the playlist, or null when the file is stale,
	 * missing, unreadable or the load was cancelled, leaving the reason in status. Example: with
	 * maxAgeMillis 86400000 and a file stamped 90000000 ms before now, the age exceeds the limit,
	 * status becomes STALE and the playlist is never parsed.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		loader=new Playlist.PlaylistLoader();
		Playlist playlist=null;

		if (loader != null) {
			try {
				// Taken before opening so the time spent reading does not count toward the file's
				// age.
				final long now=System.currentTimeMillis();

				loader.open(this, fileName);

				// A loader that was cancelled without an error sets no status here; onHandleIntent
				// then sees loader.isCancelled() and records CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					final long fileTimeStamp=loader.timestamp;
					final long age=now - fileTimeStamp;

					// a maximum age of zero or less means the file never goes stale
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						// A timestamp later than now gives a negative age, which is treated as
						// stale as well.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist=loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * Reads the status persisted by writeStatus and returns UNKNOWN when none has been stored yet.
	 * valueOf needs the stored text to be an exact PlaylistStatus name, which is what writeStatus
	 * stores through name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result=PlaylistStatus.UNKNOWN;

		SharedPreferences prefs=context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result=PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
																										PlaylistStatus.UNKNOWN.name()));
		}

		return(result);
	}

	public static String getActionPrefix() {
		return(ACTION_BASE);
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist=playlist;
	}

	/**
	 * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED; a null playlist, a null or
	 * empty name, or an IOException instead ends in ERROR_SAVING and an error broadcast carrying
	 * the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean saved=false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader=new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					if (loader != null) {
						loader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(fileName);
						saved=true;
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached both when the inputs were rejected and when save threw, so either failure is
		// reported through the same status and broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Persisting every change lets the static helpers observe progress from outside the service.
	 * Status must be set before any broadcast, because the broadcasts copy its name.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;

		writeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		Intent broadcast=new Intent();

		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);

		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void writeStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs=getSharedPreferences(PLAYLIST_MANAGER_PREFS,
																								 Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor=prefs.edit();

			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the generic error broadcast; receivers tell cancellation from failure by the status
	 * extra, and the file name or playlist id is added only when it is known.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcast=new Intent();

		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLastPlaylist() {
		return(lastPlaylist);
	}

	/**
	 * These three helpers only compare the persisted status, so they reflect the last state
	 * written to preferences.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result=readStatus(context) == PlaylistStatus.EXPANDING;

		return(result);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		boolean result=status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return(result);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		boolean result=status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING;

		return(result);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because every broadcast is sent from onHandleIntent or its helpers, which
		// run only after onCreate.
		localBroadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a running save is left alone during
		// shutdown.
		if(status != PlaylistStatus.SAVING && loader!=null && (loader.isReading() || loader.isWriting())) {
			loader.action= Playlist.PlaylistLoader.LoaderAction.CANCEL;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@SuppressWarnings("null")
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist=null;


		if (intent != null) {
			final String action=intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName=intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																										86400000L);

				if (fileName != null && !"".equals(fileName)) {
					playlist=loadPlaylist(fileName,
																maxAgeMillis);

					// Cancellation is checked before the result because a cancelled load also
					// returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast=new Intent();

							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getLastPlaylist
							// gets this playlist.
							lastPlaylist=playlist;

							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast=new Intent();

						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);

						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist from the last successful load or expand; with
				// none, the request fails with ERROR_EXPANDING and carries no file name or id.
				final Playlist oldPlaylist=lastPlaylist;

				if (oldPlaylist != null) {
					final String playlistId=oldPlaylist.id;

					// Each of the four ids must name a string-array resource: the default 0 names
					// none, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName=intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag to be set. Because "".equals(null) is false, a null
					// name with the flag still sets save, and savePlaylist then rejects the name
					// and reports ERROR_SAVING.
					final boolean save=(!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
																																						 false) ? true : false);

					Playlist newPlaylist=null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						final Resources res=getResources();

						if (res != null) {
							// The new playlist keeps the old id and name, and the lines below copy
							// title, creator, description and url; the tracks come from the four
							// arrays.
							expander=new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

							if (expander != null) {
								final String[] files=res.getStringArray(filesResId);
								final String[] titles=res.getStringArray(titlesResId);
								final String[] descs=res.getStringArray(descsResId);
								final String[] trackTypes=res.getStringArray(trackTypesResId);

								expander.title = oldPlaylist.title;
								expander.creator = oldPlaylist.creator;
								expander.description = oldPlaylist.description;
								expander.url = oldPlaylist.url;

								newPlaylist=expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}

					// Checked again after building because onStartCommand may cancel the expander
					// while addTracks or build is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before the PLAYLIST_EXPANDED
						// broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcast=new Intent();

							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							lastPlaylist=newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the expanded broadcast, so receivers first get
						// PLAYLIST_EXPANDED and then either PLAYLIST_SAVED or an error.
						if (save) {
							savePlaylist(newPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes whatever lastPlaylist holds at this moment; if it is null,
				// the request ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled=true;

				if (loader != null) {
					loader.action=Playlist.PlaylistLoader.LoaderAction.CANCEL;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// loader and the expander.
				stopSelf();
			}
		}

		return(super.onStartCommand(intent, flags, startId));
	}
}
