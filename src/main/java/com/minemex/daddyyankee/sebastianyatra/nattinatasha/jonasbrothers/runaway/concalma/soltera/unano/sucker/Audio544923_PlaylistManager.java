/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and picks the work by the intent's action string. Each step records its progress through
 * setStatus. That method keeps the status in a volatile field and also writes it to a private
 * SharedPreferences file, so the static getStatus and is* helpers can read it from any context.
 * Results go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which a later EXPAND or SAVE request reads. A CANCEL intent is handled in
 * onStartCommand, before queueing, so it can reach work that is already running.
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

public class Audio544923_PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because onStartCommand and onDestroy read them on the main
	 * thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy this value into their STATUS
	 * extra, so it must already hold the outcome when they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class; it is checked after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expansion
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio544923_PlaylistManager() {
		super("Audio544923_PlaylistManager");
	}

	/**
	 * Builds an explicit intent that targets this service with the LOAD action and the given file
	 * name.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.action.LOAD", null, context, Audio544923_PlaylistManager.class);
		intent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means loadPlaylist applies no age limit, so loads started from this intent
		// never report STALE.
		intent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist unless the file has gone stale.
	 *
	 * @param filename
	 *            File name
	 * @param maxAgeMillis
	 *            Maximum age to permit (in milliseconds)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		// Kept in a field rather than a local so onStartCommand and onDestroy can set its action
		// to CANCEL while the file is being read.
		this.loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return null;

		Playlist playlist = null;

		try {

			// Check whether file is stale
			final long now = System.currentTimeMillis();
			loader.open(this, filename);

			// A cancelled loader returns null with the status left at LOADING; onHandleIntent then
			// sees loader.isCancelled and reports CANCELLED_LOADING.
			if (loader.hasError())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasError())
				return null;

			// With the default limit of 86,400,000 ms, a file stamped 25 hours ago gives age
			// 90,000,000, which is over the limit, so the result is STALE. A timestamp in the
			// future gives a negative age and is also STALE.
			final long age = now - loader.timestamp;

			// A limit of zero or less skips the age check entirely.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

				// Stale
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Load the playlist and notify any listeners
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before onHandleIntent stores it and
			// broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Non-null only when open, the age check and getPlaylist all succeeded.
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service instance; a missing key
	 * gives UNKNOWN, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPreferencesName() {
		return "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.";
	}

	/**
	 * Lets other code replace the shared playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio544923_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist, or a null or empty name, ends with ERROR_SAVING and an error broadcast
		// without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field, but onDestroy does not cancel it while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

		try {

			loader.save(this, filename);
			// SAVED is persisted before PLAYLIST_SAVED is sent, so receivers that call getStatus
			// see the final state.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated before persisting because broadcastError reads the field, not the
	 * preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so once setStatus returns, getStatus in another component
	 * already reads the new value; the boolean result of commit is ignored.
	 */
	private void putStatus(String keyName, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every call site calls setStatus first, so the STATUS extra names the specific error or
	 * cancellation.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcastIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio544923_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reads the persisted status rather than the instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio544923_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio544923_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, and onCreate runs before any intent is
		// delivered.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running load is cancelled, but a save is left alone so the file write is not
		// interrupted.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;

		// An expander is cancelled only while it is running or pending.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.action.LOAD".equals(action)) {

			// LOADING is persisted before the file name is checked, so a missing name moves from
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME");
			// An intent without this extra gets a one-day limit: 24 × 60 × 60 × 1000 = 86,400,000
			// ms. createLoadIntent always sets the extra to 0.
			final long maxAgeMillis = intent.getLongExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			Playlist playlist = null;

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked after loadPlaylist returns, whatever it returned, so a
			// cancelled request reports CANCELLED_LOADING even when a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
			if (playlist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}

			// Notify all interested listeners
			if (playlist != null) {

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The shared playlist is replaced before the broadcast is sent.
				Audio544923_PlaylistManager.currentPlaylist = playlist;
				broadcastIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.action.EXPAND".equals(action)) {

			// EXPAND works on whatever playlist an earlier load, expansion or setCurrentPlaylist
			// left in currentPlaylist.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Audio544923_PlaylistManager.currentPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;
			// A missing resource id extra leaves 0, which is not a valid resource id, so
			// getStringArray throws Resources.NotFoundException.
			final int filesId = intent.getIntExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesId = intent.getIntExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME");
			// A null file name passes the empty-string test, so save can still be true;
			// savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;

			} else if (playlist != null) {

				final Resources resources = getResources();
				if (resources != null) {
					// Kept in the field so a CANCEL intent or onDestroy can call cancel on it
					// mid-build.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesId);
						final String[] titles = resources.getStringArray(titlesId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.title = playlist.title;
						expander.creator = playlist.creator;
						expander.description = playlist.description;
						expander.image = playlist.image;
						// The four arrays are passed in parallel, and the source playlist's title,
						// creator, description and image carry over to the result.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Stop if the expansion was cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Update status
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is passed to the service, and becomes the current
				// playlist below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Notify all listeners
			if (expandedPlaylist != null) {

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// From here on, EXPAND and SAVE requests use the expanded playlist.
				Audio544923_PlaylistManager.currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}

			// Save after expanding?
			if (save) {
				// The save runs after PLAYLIST_EXPANDED is sent and moves the status on to SAVING
				// and then SAVED or ERROR_SAVING.
				savePlaylist(expandedPlaylist, filename);
			}

		} else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.action.SAVE".equals(action)) {

			// savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or name.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);

		} else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread for every intent before it is queued, so a CANCEL can reach a loader
	 * or expander that onHandleIntent is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544923.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
			if (expander != null)
				expander.cancel();
			// After stopSelf, onDestroy also cancels any active loader or expander;
			// super.onStartCommand still queues the CANCEL intent, and onHandleIntent ignores it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
