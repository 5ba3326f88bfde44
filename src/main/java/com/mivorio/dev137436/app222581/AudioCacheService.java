/*
 * Android service that keeps a per-URI record of audio download state and hands the actual work to
 * other services: downloads to FileDownloader, persistence to AudioCacheSaver and
 * AudioCacheLoader, and file removal to DeleteTask. Those workers report back by broadcast to
 * three inner receivers registered in onCreate, which update the cache and re-announce results as
 * AudioCache broadcasts. Most CacheStore calls are delegated to the cache field, with a neutral
 * default while it is null. Saves and loads are tracked by a flag plus a file name each, and a
 * load requested during a save is parked in pendingLoadFileName until that save reports any
 * outcome.
 */
package com.mivorio.dev137436.app222581;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself so bound clients can query state through the service; a listener
 * passed to setListener is kept here, while the inner cache gets its own listener in onCreate and
 * after each load.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Outside listener, may be null; it is told of each status change after the STATUS_CHANGE
	 * broadcast goes out.
	 */
	private CacheStore.CacheListener listener;
	/**
	 * Set together with saving in saveCache and cleared when a saver result with the same name
	 * arrives, or in onCreate and onDestroy.
	 */
	private String savingFileName;
	private boolean saving;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Set together with loading in loadCache; loader results whose name differs from this are
	 * ignored.
	 */
	private String loadingFileName;
	private boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the last file loaded successfully; onDestroy saves back to it, and while it is empty
	 * that save does nothing.
	 */
	String loadedFileName = "";
	/**
	 * Empty means no load is waiting for a save to finish.
	 */
	String pendingLoadFileName = "";
	/**
	 * Replaced wholesale by the loaded map on LOADED and set to null in onDestroy, which is why
	 * the delegating methods check for null.
	 */
	CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	@Override
	public final CacheItem getItem(String fromUri) {
		// With no cache an empty item is returned instead of null, so callers need no null check.
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		return cache == null ? "" : cache.getCachePath();
	}

	@Override
	public final void setListener(CacheStore.CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setStatusWithProgress(String fromUri, int progress,
			final CacheItem.CacheStatus cacheStatus) {
		if (cache != null) {
			cache.setStatusWithProgress(fromUri, progress, cacheStatus);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheStatus cacheStatus) {
		if (cache != null) {
			cache.setStatus(fromUri, cacheStatus);
		}
	}

	@Override
	public final void setFilePath(String fromUri, String filePath) {
		if (cache != null) {
			cache.setFilePath(fromUri, filePath);
		}
	}

	@Override
	public final void setCompleted(String fromUri, boolean isCompleted) {
		if (cache != null) {
			cache.setCompleted(fromUri, isCompleted);
		}
	}

	/**
	 * Returns false with no cache, an empty URI, or no network; true means a file was found in the
	 * cache or a download was handed to FileDownloader, not that it has finished.
	 */
	public final boolean startDownload(final String fromUri, boolean overWrite,
			boolean autoPlay) {
		if (cache == null || (fromUri == null) || (fromUri.length() <= 0)) {
			return false;
		}
		// A complete item whose file has vanished from disk falls through and is downloaded again.
		if ((!overWrite) && (cache.isComplete(fromUri))) {
			final String filePath = cache.getFilePath(fromUri);
			final File file = new File(filePath);
			// A cached file is reported as ALREADY_IN_CACHE without any network check, so it works
			// offline.
			if (file.exists()) {
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				final Intent sendIntent = new Intent();
				sendIntent
						.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.ALREADY_IN_CACHE");
				sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sendIntent.putExtra(
						"com.mivorio.dev137436.app222581.extra.FROM_URI",
						fromUri);
				sendIntent.putExtra(
						"com.mivorio.dev137436.app222581.extra.TO_PATH",
						filePath);
				sendIntent
						.putExtra(
								"com.mivorio.dev137436.app222581.extra.AUTOPLAY",
								autoPlay);
				sendBroadcast(sendIntent);
				return true;
			}
		}
		// The network is checked only after the cache lookup, so an offline request fails only
		// when a real download is needed.
		if (!NetworkChecker
				.isConnected()) {
			return false;
		}
		// QUEUED is set before the downloader starts; the downloader receiver later acts only on
		// URIs that cache.contains reports.
		cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		final File path = new File(cache.getCachePath());
		// The result of mkdirs is not checked; it returns false when the directory already exists,
		// which is the normal case after the first download.
		path.mkdirs();
		final String tempFilePath = cache.getTempPath(fromUri);
		// The item's file path becomes the temp path, and the next extra reads it back, so the
		// downloader writes to the same path the cache records.
		cache.setFilePath(fromUri, tempFilePath);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(
				"com.mivorio.dev137436.app222581.extra.FROM_URI",
				fromUri);
		intent.putExtra(
				"com.mivorio.dev137436.app222581.extra.TO_PATH",
				cache.getFilePath(fromUri));
		intent.putExtra(
				"com.mivorio.dev137436.app222581.extra.ACCEPT_HEADER",
				"audio/*");
		intent.putExtra(
				"com.mivorio.dev137436.app222581.extra.AUTOPLAY",
				autoPlay);
		intent.putExtra(
				"com.mivorio.dev137436.app222581.extra.OVERWRITE",
				false);
		// MIME types the downloader is told to reject; only text/html is listed.
		final ArrayList<String> ummArrayList = new ArrayList<String>();
		ummArrayList.add("text/html");
		intent.putStringArrayListExtra(
				"com.mivorio.dev137436.app222581.extra.UNACCEPTABLE_MIME_TYPES",
				ummArrayList);
		// Starts the download asynchronously; its progress and result arrive as FileDownloader
		// broadcasts handled by FileDownloaderReceiver.
		startService(intent);
		return true;
	}

	/**
	 * Generic ERROR broadcast with an empty FILE extra and no message, used when no specific
	 * message is available.
	 */
	final void sendError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app222581.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name, so READY is sent as the string "READY" and receivers
	 * can turn it back with valueOf.
	 */
	final void sendStatusChange(final String file, final CacheItem.CacheStatus cacheStatus) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app222581.extra.STATUS",
				cacheStatus.name());
		intent.putExtra("com.mivorio.dev137436.app222581.extra.FILE", file);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String fromUri) {
		return (cache != null) && (cache.contains(fromUri));
	}

	@Override
	public final boolean isComplete(String fromUri) {
		return (cache != null) && (cache.isComplete(fromUri));
	}

	@Override
	public final CacheItem.CacheStatus getStatus(final String fromUri) {
		return (cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String fromUri) {
		return (cache != null) ? cache.getFilePath(fromUri) : "";
	}

	@Override
	public final String getLocalName(String fromUri) {
		return (cache) != null ? cache.getLocalName(fromUri) : "";
	}

	@Override
	public final String getTempPath(final String fromUri) {
		return (cache != null) ? cache.getTempPath(fromUri) : "";
	}

	/**
	 * Sends the whole map as a Parcelable extra, so cache must be an AudioCacheMap here or the
	 * cast throws.
	 */
	final void saveCache(final String filename) {
		if ((filename == null) || (filename.length() <= 0)
				|| (cache == null)) {
			return;
		}
		// A second save of the same name before its result arrives is dropped; a different name
		// replaces savingFileName, so the first save's result will then no longer match and is
		// ignored.
		if (filename.equals(savingFileName)) {
			return;
		}
		final Intent intent = new Intent(this,
				AudioCacheSaver.class);
		intent.putExtra(
				"com.mivorio.dev137436.app222581.extra.AUDIO_CACHE",
				(AudioCacheMap) cache);
		intent.putExtra(
				"com.mivorio.dev137436.app222581.extra.FILENAME",
				filename);
		// The flag is set before the service starts, so a loadCache issued meanwhile is deferred
		// instead of racing the save.
		saving = true;
		savingFileName = filename;
		startService(intent);
	}

	final void loadCache(final String filename) {
		if ((filename == null) || (filename.length() <= 0)
				|| (cache == null)) {
			return;
		}
		// A load of the name already in flight is dropped, as in saveCache.
		if (filename.equals(loadingFileName)) {
			return;
		}
		// While a save runs, the load waits as pendingLoadFileName; the save's result starts it.
		if (saving) {
			pendingLoadFileName = filename;
			return;
		}
		final Intent intent = new Intent(this,
				AudioCacheLoader.class);
		intent.putExtra(
				"com.mivorio.dev137436.app222581.extra.FILENAME",
				filename);
		loading = true;
		loadingFileName = filename;
		startService(intent);
		// Clears the pending name when this call is the deferred load being started.
		if (filename.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	/**
	 * Returns false with no cache, an empty URI, no network, or an item not marked complete;
	 * otherwise true before the deletion has actually run.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)
				|| (!NetworkChecker.isConnected())
				|| (!cache.isComplete(fromUri))) {
			return false;
		}
		final String filePath = cache.getFilePath(fromUri);
		// With an empty stored path nothing changes, yet the method still returns true.
		if ((filePath != null) && (filePath.length() > 0)) {
			final File file = new File(filePath);
			if (file.exists()) {
				// DeleteTask deletes off the calling thread and reports back through this
				// callback.
				new DeleteTask(new DeleteTask.DeleteCallback() {
					@Override
					public final void onResult(boolean success) {
						if (success) {
							// On success the item stays in the cache, marked not complete and
							// READY, and DELETED carries both the URI and the removed path.
							cache
									.setCompleted(fromUri, false);
							cache.setStatus(fromUri,
									CacheItem.CacheStatus.READY);
							final Intent sendIntent = new Intent();
							sendIntent
									.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.DELETED");
							sendIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							sendIntent
									.putExtra(
											"com.mivorio.dev137436.app222581.extra.FROM_URI",
											fromUri);
							sendIntent
									.putExtra(
											"com.mivorio.dev137436.app222581.extra.TO_PATH",
											filePath);
							sendBroadcast(sendIntent);
						} else {
							// On failure a localized message naming the path is broadcast, and the
							// item's state is left unchanged.
							final String msg = getString(
									R.string.unable_to_delete_file, filePath);
							final Intent errorIntent = new Intent();
							errorIntent
									.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.ERROR");
							errorIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent
									.putExtra(
											"com.mivorio.dev137436.app222581.extra.ERROR_MESSAGE",
											msg);
							errorIntent
									.putExtra(
											"com.mivorio.dev137436.app222581.extra.FILE",
											fromUri);
							sendBroadcast(errorIntent);
						}
					}
				}).execute(filePath);
			} else {
				// If the file is already gone, the state is reset directly and no DELETED
				// broadcast is sent.
				cache.setCompleted(fromUri, false);
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
			}
		}
		return true;
	}

	/**
	 * Sent for both loader and saver cancellations, with only the file name to tell them apart.
	 */
	final void sendCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app222581.extra.FILENAME",
				filename);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients that bind get a binder wrapping this service and call its CacheStore methods
		// directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		// A null cache or the AudioCacheMap.EMPTY instance is swapped for a fresh map before the
		// listener is attached.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap();
		}
		// Every status change in the cache is broadcast as STATUS_CHANGE and then passed to the
		// outside listener if one is set.
		cache.setListener(new CacheStore.CacheListener() {
			@Override
			public final void onStatusChanged(String file, CacheItem.CacheStatus cacheStatus) {
				sendStatusChange(file, cacheStatus);
				if (listener != null) {
					listener.onStatusChanged(
							file, cacheStatus);
				}
			}
		});
		// Each receiver is created and registered only while its field is null, and onDestroy
		// nulls the fields again after unregistering.
		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app222581.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app222581.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev137436.app222581.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app222581.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app222581.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app222581.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app222581.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Save and load tracking start cleared once their receivers exist, so no stale
				// name blocks or misroutes a result.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app222581.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app222581.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app222581.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From Android 13 (API 33, TIRAMISU) on, receivers are registered with RECEIVER_NOT_EXPORTED
	 * so broadcasts from other apps do not reach them; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are removed and the flags cleared before the final save, so saveCache's same-name
	 * check cannot block it; the map is placed in the saver intent before cache is set to null,
	 * and the save's result is not handled here because the receiver is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436.app222581.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev137436.app222581.AudioCache.action.SAVE_CACHE")) {
			String filename;
			// A missing or empty FILENAME extra falls back to the default cache file name; the
			// load branch below does the same.
			if ((filename = intent
					.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME")) == null
					|| filename.length() == 0) {
				filename = "com.mivorio.dev137436.app222581_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.mivorio.dev137436.app222581.AudioCache.action.LOAD_CACHE")) {
			String filename;
			if ((filename = intent
					.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME")) == null
					|| filename.length() == 0) {
				filename = "com.mivorio.dev137436.app222581_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.mivorio.dev137436.app222581.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev137436.app222581.AudioCache.action.DOWNLOAD")) {
			// Missing OVERWRITE or AUTOPLAY extras default to false.
			startDownload(intent
					.getStringExtra("com.mivorio.dev137436.app222581.extra.FROM_URI"),
					intent.getBooleanExtra(
							"com.mivorio.dev137436.app222581.extra.OVERWRITE",
							false),
					intent
							.getBooleanExtra(
									"com.mivorio.dev137436.app222581.extra.AUTOPLAY",
									false));
		} else if (action.equals("com.mivorio.dev137436.app222581.AudioCache.action.DELETE")) {
			deleteCachedFile(intent
					.getStringExtra("com.mivorio.dev137436.app222581.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Translates FileDownloader broadcasts into cache status changes and AudioCache broadcasts,
	 * ignoring any URI the cache does not contain.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app222581.FileDownloader.broadcast.DOWNLOADING"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app222581.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (cache.contains(fromUri))) {
					String toPath = intent
							.getStringExtra("com.mivorio.dev137436.app222581.extra.TO_PATH");
					cache.setStatus(fromUri,
							CacheItem.CacheStatus.DOWNLOADING);
					Intent sendIntent = new Intent();
					sendIntent
							.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.DOWNLOADING");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent
							.putExtra(
									"com.mivorio.dev137436.app222581.extra.FROM_URI",
									fromUri);
					sendIntent
							.putExtra(
									"com.mivorio.dev137436.app222581.extra.TO_PATH",
									toPath);
					sendBroadcast(sendIntent);
				}
			}

			if ("com.mivorio.dev137436.app222581.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app222581.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (cache.contains(fromUri))) {
					String toPath = intent
							.getStringExtra("com.mivorio.dev137436.app222581.extra.TO_PATH");

					// The item is marked complete before its status changes, so anything reacting
					// to the DOWNLOADED status already finds it complete.
					cache.setCompleted(fromUri, true);
					cache.setStatus(fromUri,
							CacheItem.CacheStatus.DOWNLOADED);

					// AUTOPLAY is passed through from the downloader so the final DOWNLOADED
					// broadcast carries the same flag that startDownload put in its intent.
					boolean autoPlay = intent
							.getBooleanExtra(
									"com.mivorio.dev137436.app222581.extra.AUTOPLAY",
									false);

					Intent sendIntent = new Intent();
					sendIntent
							.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.DOWNLOADED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent
							.putExtra(
									"com.mivorio.dev137436.app222581.extra.FROM_URI",
									fromUri);
					sendIntent
							.putExtra(
									"com.mivorio.dev137436.app222581.extra.TO_PATH",
									toPath);
					sendIntent
							.putExtra(
									"com.mivorio.dev137436.app222581.extra.AUTOPLAY",
									autoPlay);
					sendBroadcast(sendIntent);
				}
			} else if ("com.mivorio.dev137436.app222581.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app222581.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (cache.contains(fromUri))) {
					// A cancellation only updates the status; no AudioCache broadcast is sent for
					// it.
					cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
				}
			} else if ("com.mivorio.dev137436.app222581.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app222581.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

					String errMsg = intent
							.getStringExtra("com.mivorio.dev137436.app222581.extra.ERROR_MESSAGE");
					// With a message, the ERROR broadcast carries it and the URI; without one,
					// sendError sends the generic form with an empty FILE.
					if ((errMsg != null) && (errMsg.length() > 0)) {
						Intent sendIntent = new Intent();
						sendIntent
								.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.ERROR");
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sendIntent
								.putExtra(
										"com.mivorio.dev137436.app222581.extra.ERROR_MESSAGE",
										errMsg);
						sendIntent
								.putExtra(
										"com.mivorio.dev137436.app222581.extra.FILE",
										fromUri);
						sendBroadcast(sendIntent);
					} else {
						sendError();
					}
				}
			}
		}
	}

	/**
	 * Acts only on results whose FILENAME equals loadingFileName, so results from a load that was
	 * superseded or already finished are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app222581.AudioCacheLoader.broadcast.LOADED"
					.equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME");
				if ((filename == null) || (!filename.equals(loadingFileName))) {
					return;
				}
				loadedFileName = filename;
				// The loaded map replaces the whole cache, so any entries added since the load
				// started are dropped.
				cache = (AudioCacheMap) intent
						.getParcelableExtra("com.mivorio.dev137436.app222581.extra.AUDIO_CACHE");
				if (filename.equals(pendingLoadFileName)) {
					pendingLoadFileName = "";
				}
				// The new map needs the same listener onCreate installed, or its status changes
				// would not be broadcast or forwarded.
				cache
						.setListener(new CacheStore.CacheListener() {
							@Override
							public final void onStatusChanged(String file,
									final CacheItem.CacheStatus cacheStatus) {
								sendStatusChange(file, cacheStatus);
								if (listener != null) {
									listener.onStatusChanged(file,
											cacheStatus);
								}
							}

						});
				Intent sendIntent = new Intent();
				sendIntent
						.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.LOADED");
				sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sendIntent
						.putExtra(
								"com.mivorio.dev137436.app222581.extra.FILENAME",
								filename);
				sendBroadcast(sendIntent);

				// Loading state is cleared only after the LOADED broadcast is sent.
				loading = false;
				loadingFileName = "";
			} else {
				if ("com.mivorio.dev137436.app222581.AudioCacheLoader.broadcast.CANCELLED"
						.equals(action)) {
					final String filename = intent
							.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME");
					// A cancel or error for another name leaves the current load tracked.
					if ((filename != null) && (filename.equals(loadingFileName))) {
						sendCancelled(filename);
						loading = false;
						loadingFileName = "";
					}
				} else if ("com.mivorio.dev137436.app222581.AudioCacheLoader.broadcast.ERROR"
						.equals(action)) {
					final String filename = intent
							.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME");
					if ((filename != null) && (filename.equals(loadingFileName))) {
						sendError();
						loading = false;
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Each saver outcome (saved, cancelled or error) for the current name clears the saving state
	 * and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app222581.AudioCacheSaver.broadcast.SAVED"
					.equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFileName))) {
					final Intent sendIntent = new Intent();
					sendIntent
							.setAction("com.mivorio.dev137436.app222581.AudioCache.broadcast.SAVED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent
							.putExtra(
									"com.mivorio.dev137436.app222581.extra.FILENAME",
									filename);
					sendBroadcast(sendIntent);
					// saving must be false before loadCache runs, since loadCache defers again
					// while a save is in progress.
					saving = false;
					savingFileName = "";
					if ((pendingLoadFileName != null)
							&& (pendingLoadFileName.length() > 0)) {
						// loadCache clears pendingLoadFileName itself when the names match; the
						// assignment after it also covers the case where loadCache returned early.
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.mivorio.dev137436.app222581.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFileName))) {
					sendCancelled(filename);
					saving = false;
					savingFileName = "";
					if ((pendingLoadFileName != null)
							&& (pendingLoadFileName.length() > 0)) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.mivorio.dev137436.app222581.AudioCacheSaver.broadcast.ERROR"
					.equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFileName))) {
					sendError();
					saving = false;
					savingFileName = "";
					if ((pendingLoadFileName != null)
							&& (pendingLoadFileName.length() > 0)) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
}
