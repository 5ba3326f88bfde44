/*
 * Loads a playlist from an app-private file, expands the shared current playlist from string-array
 * resources, and saves it back, reporting each outcome by broadcast. Requests run one at a time on
 * the IntentService worker thread through onHandleIntent. CANCEL is caught earlier in
 * onStartCommand on the main thread, which flags the active PlaylistFile or PlaylistExpander. The
 * static currentPlaylist links the steps: a LOAD or a successful EXPAND replaces it, and EXPAND
 * and SAVE read it. Every status change is mirrored into shared preferences, so other components
 * can poll it with readStatus.
 */
package com.mivorio.dev137436.app222581;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app222581.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app222581.Playlist.PlaylistExpander.ExpanderState;
import com.mivorio.dev137436.app222581.Playlist.PlaylistFile;
import com.mivorio.dev137436.app222581.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio20162_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; EXPAND fails with ERROR_EXPANDING until a
	 * load, an expansion or setCurrentPlaylist has filled it.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this class, so once a cancel arrives it holds for the rest of this
	 * service object's life.
	 */
	private volatile boolean cancelled;

	public Radio20162_PlaylistManager() {
		super("Radio20162_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent requests are queued: a CANCEL handled
		// there would run only after the work it is meant to stop.
		if (intent != null
				&& "com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = FileState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// Passing the intent on queues it, the CANCEL too, which then reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME");
				// The default is 24 hours in milliseconds; loadPlaylist skips the freshness check
				// when this is 0 or negative.
				final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading during a cancel is discarded and the status becomes
					// CANCELLED_LOADING.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
				            bcastIntent.setAction("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = playlist;
				            bcastIntent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME", filename);
			    	        sendBroadcast(bcastIntent);
		    	        }
					} else {
					    // No playlist: the status sent is the reason loadPlaylist left, such as
					    // NOT_FOUND, STALE or ERROR_LOADING.
					    final Intent bcastIntent = new Intent();
			            bcastIntent.setAction("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.STATUS", status.name());
			            bcastIntent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME", filename);
			            sendBroadcast(bcastIntent);
					}
				} else {
					// Missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured first because a successful expansion replaces currentPlaylist.
					final String playlistName = currentPlaylist.id;
					// All four ids must name string-array resources; a missing extra leaves 0,
					// which getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME");
					// A null filename still passes this check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// The cancel arrived before expansion began, so no expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descsResId);
								final String[] trackTypes = resources.getStringArray(typesResId);
								// Copies the metadata onto the expander so the built playlist
								// keeps it.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.image = currentPlaylist.image;
								playlistExpander.link = currentPlaylist.link;
								// Runs synchronously on the worker thread; a cancel from the main
								// thread can stop it part-way, and isCancelled then reports it
								// below.
								playlist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation wins over any partial result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
				            bcastIntent.setAction("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist becomes current, so a later SAVE stores this
				            // version.
				            currentPlaylist = playlist;
				            bcastIntent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    	        sendBroadcast(bcastIntent);
						}
						// Runs after the EXPANDED broadcast; savePlaylist sends its own SAVED or
						// ERROR broadcast.
						if (save)
							savePlaylist(playlist, filename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				}
			} else if ("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME");
				// currentPlaylist may be null; savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file reads without error or cancel and is fresh; otherwise
	 * null, with the status giving the reason. Example: maxAge 86400000 and a timestamp 25 hours
	 * old gives age 90000000 > maxAge, so STALE; a timestamp in the future (age < 0) counts as
	 * stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Held in the field so onStartCommand and onDestroy can mark the read cancelled.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before reading, so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.state == FileState.ERROR) {
					playlist = null;	// error
					// A cancelled read leaves the status at LOADING; the caller's check turns it
					// into CANCELLED_LOADING.
					if (playlistFile.state == FileState.ERROR)
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - playlistFile.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE); // playlist is not fresh
						playlist = null;
					} else {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through PlaylistFile.write into a buffered data stream on a private app
	 * file and broadcasts SAVED; bad input or any IOException falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			try {
				if (playlistFile != null) {
					// Marked RUNNING before the file is opened, so onDestroy sees it as
					// unfinished.
					playlistFile.state = FileState.RUNNING;
					DataOutputStream dos = null;
					try {
						dos = new DataOutputStream(
								new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistFile.write(dos);
						playlistFile.state = FileState.DONE;
					} catch (IOException e) {
						playlistFile.state = FileState.ERROR;
						// Rethrown to the outer catch so the method reaches the error tail; the
						// finally still closes the stream.
						throw e;
					} finally {
						if (dos != null) {
							// Nested finally so close runs even if flush throws.
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					final Intent bcastIntent = new Intent();
		            bcastIntent.setAction("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            bcastIntent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME", filename);
	    	        sendBroadcast(bcastIntent);
				}
				// Skips the error tail on success.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING, so a write in progress is left to finish; an unfinished load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.state == FileState.PENDING || playlistFile.state == FileState.RUNNING))
			playlistFile.state = FileState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.state == ExpanderState.PENDING || playlistExpander.state == ExpanderState.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Stores the passed status in the service and in a shared-preference value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the broadcasts; the preference copy serves readStatus callers outside
		// the service.
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored value is in place before setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, plus the filename and playlist id when they are given.
	 */
	private void broadcastError(String filename, String playlist) {
		final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	bcastIntent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.FILENAME", filename);
        if (playlist != null)
        	bcastIntent.putExtra("com.mivorio.dev137436.app222581.PlaylistManager.extra.PLAYLIST_ID", playlist);
		sendBroadcast(bcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev137436.app222581.Radio20162.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Direct access to the shared playlist; setCurrentPlaylist lets a caller prepare an EXPAND
	 * without a LOAD.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
