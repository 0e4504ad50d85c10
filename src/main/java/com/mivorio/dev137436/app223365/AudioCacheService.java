/*
 * Keeps an in-memory audio cache map in a bound and started service, and exposes it through the
 * TrackInfoLoader methods, which fall back to neutral values while the map is null. Loading and
 * saving the map, and downloading tracks, are handed to the separate AudioCacheLoader,
 * AudioCacheSaver and FileDownloader services. Their results arrive as broadcasts on three nested
 * receivers, which update shared fields and the map and then re-broadcast under AudioCache
 * actions. The loading, saving and pending fields order these steps: a new map is loaded only
 * after the current one has been saved. A download moves an item from QUEUED to DOWNLOADING, then
 * to DOWNLOADED, CANCELLED or ERROR.
 */
package com.mivorio.dev137436.app223365;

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

public class AudioCacheService extends Service implements TrackInfoLoader {
	/**
	 * The three receivers are created and registered once in onCreate and unregistered and nulled
	 * in onDestroy, so each null check doubles as an "is registered" flag.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();
	/**
	 * Names of the save or load currently in flight, or "" when idle; the saver and loader
	 * receivers ignore result broadcasts whose file name does not match these.
	 */
	String loadingFile, savingFile;
	/**
	 * loadedFile is "" until a load succeeds; pendingFile holds a load requested while the current
	 * map is being saved first, and is "" when nothing waits.
	 */
	String loadedFile = "", pendingFile = "";
	boolean loading, saving;
	/**
	 * Starts as a fresh map, is replaced by the map delivered on a successful load, and is set to
	 * null in onDestroy, which is why every accessor checks it.
	 */
	TrackInfoLoader cache = new AudioCacheMap();
	CacheListener listener;
	
	/**
	 * On API 33 and above a receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
	 * means broadcasts from other apps are not delivered to it.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Ignores null or empty names and a repeat of the save already running. The cast requires the
	 * current cache to be an AudioCacheMap, whose whole content rides on the intent to the saver
	 * service.
	 */
	private void startSave(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			if ((cache != null) && (!filename.equals(savingFile))) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.mivorio.dev137436.app223365.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.mivorio.dev137436.app223365.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				startService(intent);
			}
		}
	}
	
	/**
	 * Each TrackInfoLoader method below forwards to the current map; while the map is null,
	 * lookups report false, "", CacheState.NONE or an empty item, and setters do nothing.
	 */
	@Override
	public final boolean isCached(String uri) {
		return (cache != null)? cache.isCached(uri) : false;
	}
	
	@Override
	public final void setCached(String uri, boolean cached) {
		if (cache != null) {
			cache.setCached(uri, cached);
		}
	}

	@Override
	public final String getPath(String uri) {
		return (cache != null)? cache.getPath(uri) : "";
	}
		
	@Override
	public final String getFileName(String uri) {
		return (cache != null)? cache.getFileName(uri) : "";
	}
	
	@Override
	public final String createPath(String uri) {
		return (cache != null)? cache.createPath(uri) : "";
	}
	
	@Override
	public final void setStatus(String uri, CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}
	
	@Override
	public final CacheState getStatus(String uri) {
		return (cache != null)? cache.getStatus(uri) : CacheState.NONE;
	}
	
	@Override
	public final void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}
	
	@Override
	public final void setSize(String uri, int size) {
		if (cache != null) {
			cache.setSize(uri, size);
		}
	}
	
	@Override
	public final void setItem(String uri, int size, CacheState status) {
		if (cache != null) {
			cache.setItem(uri, size, status);
		}
	}
	
	@Override
	public final CacheItem getItem(String uri) {
		return (cache != null)? cache.getItem(uri) : CacheItem.empty();
	}
	
	@Override
	public final boolean containsItem(String uri) {
		return (cache != null)? cache.containsItem(uri) : false;
	}
	
	@Override
	public final String getCachePath() {
		return (cache != null)? cache.getCachePath() : "";
	}

	/**
	 * Only stores the listener in a field; the map's own listener is the one set in onCreate or
	 * after a load, not this one.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Each broadcast helper below sends an implicit broadcast in the default category, so any
	 * receiver filtering on the action and CATEGORY_DEFAULT gets it; the service itself does not
	 * listen to these AudioCache actions.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fileUri, String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fileUri);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.TO_PATH", fileName);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fileUri, String fileName, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fileUri);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.TO_PATH", fileName);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fileUri, String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fileUri);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.TO_PATH", fileName);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast whose FILE extra is empty, used when a save or load fails or when a
	 * download fails without a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastErrorWithFile(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String fileUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FILE", fileUri);
		sendBroadcast(intent);
	}
	
	/**
	 * The status travels as the enum constant's name, so a receiver has to turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatusChange(String file, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev137436.app223365.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	/**
	 * Skips null or empty names and a load of the file already being loaded. Clearing pendingFile
	 * when it names this file stops the saver receiver from starting the same load a second time.
	 */
	final void startLoad(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			if ((cache != null) && (!filename.equals(loadingFile))) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev137436.app223365.extra.FILENAME", filename);
					loading = true;
					loadingFile = filename;
					startService(intent);
				if (filename.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}
	
	/**
	 * With nothing loaded yet the load starts at once. Otherwise, for example loadedFile "a.dat"
	 * and a request for "b.dat", pendingFile becomes "b.dat" and "a.dat" is saved; the SAVED,
	 * CANCELLED or ERROR broadcast for "a.dat" then starts the load of "b.dat". Asking for the
	 * file already loaded only drops any pending request.
	 */
	public final void requestLoad(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			if ((loadedFile == null) || (loadedFile.length() == 0)) {
				startLoad(filename);
			}
			else {
				// save the current cache first, the requested one is loaded once saving is done
				if (!filename.equals(loadedFile)) {
					pendingFile = filename;
					// If a save of this same file is already running, startSave does nothing, but
					// pendingFile is still set, so the load follows when that save reports back.
					startSave(loadedFile); 
				}
				else {
					pendingFile = "";
				}
			}
		}
	}
	
	/**
	 * Returns true when the item is already present on disk or a download was queued. It returns
	 * false when the map is null, the URI is null or empty, or storage is unavailable. A cached
	 * entry whose file no longer exists falls through and is downloaded again.
	 */
	public final boolean requestDownload(String fileUri, boolean overwrite, boolean autoplay) {
		//check the item doesn't already exist
		if ((cache != null) && ((fileUri != null) && (fileUri.length() > 0))) {
			if (!overwrite && cache.isCached(fileUri)) {
				String path = cache.getPath(fileUri);
				File file = new File(path);
				if (file.exists()) {
					// The item is marked READY and ALREADY_IN_CACHE is sent instead of a download,
					// carrying the stored path and the autoplay flag.
					cache.setStatus(fileUri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app223365.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fileUri);
					intent.putExtra("com.mivorio.dev137436.app223365.extra.TO_PATH", path);
					intent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			if (SettingsHelper.isStorageAvailable()){
				// QUEUED is set before the downloader starts; FileDownloaderReceiver later moves
				// it to DOWNLOADING and on to a final state.
				cache.setStatus(fileUri, CacheState.QUEUED);
				
				File dir = new File(cache.getCachePath());
				// The cache directory has to exist before the downloader writes into it; mkdirs
				// also creates missing parent folders and does nothing if the folder already
				// exists.
				dir.mkdirs();
				// createPath builds the target path and setPath stores it in the map, so the
				// TO_PATH extra below reads back that same path.
				String fileName = cache.createPath(fileUri);
				cache.setPath(fileUri, fileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fileUri);
				intent.putExtra("com.mivorio.dev137436.app223365.extra.TO_PATH", cache.getPath(fileUri));
				intent.putExtra("com.mivorio.dev137436.app223365.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev137436.app223365.extra.OVERWRITE", false);
				// The downloader is told to ask for audio and to treat an HTML response as
				// unacceptable.
				ArrayList<String> mimes = new ArrayList<String>();
				mimes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev137436.app223365.extra.UNACCEPTABLE_MIME_TYPES", mimes);
				startService(intent);

				return true;
			}
		}
		
		return false;
	}

	/**
	 * Only an item in DOWNLOADING state is cancelled, through a CANCEL action sent to
	 * FileDownloader. QUEUED items and items in any other state are left unchanged.
	 */
	public final void cancelDownload(String fileUri) {
		//check the item exists
		if ((cache != null) && ((fileUri != null) && (fileUri.length() > 0))) {
			CacheState tmpState = cache.getStatus(fileUri);
			if (tmpState != CacheState.QUEUED) {
				if (tmpState == CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.mivorio.dev137436.app223365.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fileUri);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Returns true whenever storage is available and the item is cached, even if its path is empty
	 * and nothing is removed. It returns false for a null map, an empty URI, unavailable storage
	 * or an uncached item.
	 */
	public final boolean deleteItem(String fileUri) {
		//check the item exists
		if ((cache != null) && ((fileUri != null) && (fileUri.length() > 0))) {
			if (SettingsHelper.isStorageAvailable() && cache.isCached(fileUri)) {
				String fileName = cache.getPath(fileUri);
				if ((fileName != null) && (fileName.length() > 0)) {
					File file = new File(fileName);
					// an existing file is handled by a background task
					if (file.exists()) {
						// When the file is on disk the rest of the deletion is left to
						// ExistingFileHandler, run through FileExistsTask off the calling thread.
						FileExistsTask task = new FileExistsTask(new ExistingFileHandler(this, fileUri, fileName));
						task.execute(new String[]{fileName});
					}
					else {
						// With the file already gone, only the map is updated: the item becomes
						// uncached and READY.
						cache.setCached(fileUri, false);
						cache.setStatus(fileUri, CacheState.READY);
					}
				}
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onCreate() {
		// Replaces a missing or shared EMPTY map with a new one, so the listener set just below is
		// never attached to the shared EMPTY instance.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap();
		}
		
		cache.setListener(new CacheEventListener(this));
		
		if (downloaderReceiver == null) {
			IntentFilter filterDownloader = new IntentFilter("com.mivorio.dev137436.app223365.FileDownloader.broadcast.DOWNLOADED");
			filterDownloader.addAction("com.mivorio.dev137436.app223365.FileDownloader.broadcast.DOWNLOADING");
			filterDownloader.addAction("com.mivorio.dev137436.app223365.FileDownloader.broadcast.CANCELLED");
			filterDownloader.addAction("com.mivorio.dev137436.app223365.FileDownloader.broadcast.ERROR");
			filterDownloader.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, filterDownloader);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filterCacheSaver = new IntentFilter("com.mivorio.dev137436.app223365.AudioCacheSaver.broadcast.SAVED");
			filterCacheSaver.addAction("com.mivorio.dev137436.app223365.AudioCacheSaver.broadcast.CANCELLED");
			filterCacheSaver.addAction("com.mivorio.dev137436.app223365.AudioCacheSaver.broadcast.ERROR");
			filterCacheSaver.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filterCacheSaver);
				// Registration resets the save state, so a service created again does not wait on
				// a save started by an earlier instance.
				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filterCacheLoader = new IntentFilter("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.LOADED");
			filterCacheLoader.addAction("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.CANCELLED");
			filterCacheLoader.addAction("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.ERROR");
			filterCacheLoader.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filterCacheLoader);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this service.
		return new ServiceBinder<AudioCacheService>(this);
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	/**
	 * Receivers are unregistered first, so any outcome of the final save below is no longer
	 * handled here.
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
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// The save has to run before cache is nulled below, because startSave does nothing without
		// a map; savingFile was just reset, so the duplicate guard does not block it.
		startSave(loadedFile);
		
		if (cache != null) {
			cache.setListener((CacheListener)null);
		}
		cache = null;
	}
	
	/**
	 * Dispatches on the intent action; the SAVE_CACHE and LOAD_CACHE actions fall back to the
	 * default cache file name when no file name is given. Actions not listed are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction(); 
		if (action.equals("com.mivorio.dev137436.app223365.AudioCache.action.START")) {
			// nothing to do, starting the service is enough
		}
		else if (action.equals("com.mivorio.dev137436.app223365.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				filename = "com.mivorio.dev137436.app223365_cache.dat";
			}
			startSave(filename);
		}
		else if (action.equals("com.mivorio.dev137436.app223365.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				filename = "com.mivorio.dev137436.app223365_cache.dat";
			}
			startLoad(filename);
		}
		else if (action.equals("com.mivorio.dev137436.app223365.AudioCache.action.SET_ITEM")) {
			// not handled
		}
		else if (action.equals("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD")) {
			String fileUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app223365.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
			requestDownload(fileUri, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev137436.app223365.AudioCache.action.DELETE")) {
			String fileUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
			deleteItem(fileUri);
		}
		
		// START_NOT_STICKY: if the process is killed, Android does not restart the service unless
		// new start intents are waiting.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Handles the saver's result broadcasts. SAVED, CANCELLED and ERROR each clear the save state
	 * and then start any pending load, so a failed or cancelled save still lets the requested load
	 * go ahead.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService audiocacheservice) {
			super();
			this.service = audiocacheservice;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app223365.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
				// Results for a file other than the one being saved, such as a late broadcast, are
				// ignored.
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFile != null && service.pendingFile.length() > 0) {
						service.startLoad(service.pendingFile);
						service.pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app223365.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFile != null && service.pendingFile.length() > 0) {
						service.startLoad(service.pendingFile);
						service.pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app223365.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFile != null && service.pendingFile.length() > 0) {
						service.startLoad(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's result broadcasts. Only LOADED changes loadedFile and the map; on
	 * CANCELLED or ERROR the previous map and loadedFile stay as they were.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService audiocacheservice) {
			super();
			this.service = audiocacheservice;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.loadedFile = filename;
					AudioCacheMap audiocachemap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app223365.extra.AUDIO_CACHE");
					// The map delivered with the broadcast replaces the current one, and the new
					// map gets its listener attached here.
					service.cache = audiocachemap;
					if (filename.equals(service.pendingFile)) service.pendingFile = "";
					service.cache.setListener(new CacheLoadListener(this));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}

	/**
	 * Maps FileDownloader results onto item states and re-broadcasts them; a URI that is not
	 * already in the map is ignored.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService audiocacheservice) {
			super();
			this.service = audiocacheservice;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This test stands apart from the if/else chain below, but the actions differ, so at
			// most one branch runs for each broadcast.
			if ("com.mivorio.dev137436.app223365.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.TO_PATH");
					service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev137436.app223365.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.TO_PATH");
					// The item is flagged as cached before its status becomes DOWNLOADED, so code
					// reacting to the status change already sees it as cached.
					service.cache.setCached(fromUri, true);
					service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.mivorio.dev137436.app223365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
				// Cancellation only updates the status; the service sends no broadcast of its own
				// for it.
				if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri))
					service.cache.setStatus(fromUri, CacheState.CANCELLED);
			} else if ("com.mivorio.dev137436.app223365.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
					service.cache.setStatus(fromUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
					// The message-bearing ERROR broadcast is used only when the downloader
					// supplied a non-empty message; otherwise the generic one is sent.
					if (errorMessage != null && errorMessage.length() > 0) service.broadcastErrorMessage(fromUri, errorMessage);
					else service.broadcastError();
				}
			}
		}
	}
}
