/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it to a file. Results
 * reach other components only through broadcasts, and a loaded or expanded playlist is kept in a
 * static field read through getCurrentPlaylist. Each step writes its status to a field and to a
 * private SharedPreferences file, so the static status checks work from any context without a
 * service instance. A CANCEL intent is acted on at once in onStartCommand, setting flags that the
 * worker checks before and after its work.
 */
package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72806_PlaylistManager extends IntentService {

	/**
	 * Holds the playlist from the last successful load or expansion, or from setCurrentPlaylist;
	 * it lives only in memory and starts as null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; other outcomes return null and
	 * leave the reason in the status. Example: now 1,000,000 and file timestamp 900,000 give age
	 * 100,000, fresh under the 86,400,000 default. A maxAge of 0 or less turns the age check off,
	 * and a timestamp later than now counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist result = null;
		
		long currentTime;
		long fileAge;
		
		// Stored in the field before loading so onStartCommand and onDestroy can mark this same
		// object cancelled from another thread.
		this.playlistFile = new PlaylistFile();
		
		try {
			
			if (null != playlistFile) {
				currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent sees the cancellation and
				// reports it.
				if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
					fileAge = currentTime - playlistFile.timestamp;
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						// File is too old to read
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
					}
				} else if (playlistFile.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException ex) {
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
		
	}

	/**
	 * Reads the persisted status, so it gives the last value any instance wrote, even after the
	 * service stopped; UNKNOWN when none was written.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PreferenceFileName, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retVal;
		
	}
	
	static void setCurrentPlaylist(Playlist value) {
		Radio72806_PlaylistManager.currentPlaylist = value;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching any
	 * file. On success the status goes SAVING then SAVED and PLAYLIST_SAVED carries the filename;
	 * an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (null == playlist || null == filename || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
			
		Intent broadcast;
			
		this.setStatus(PlaylistStatus.SAVING);
					
		this.playlistFile = new PlaylistFile(playlist);

		if (null == playlistFile) {
			return;
		}
					
		try {
			playlistFile.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(broadcast);
		} catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
				
	}

	/**
	 * Updates the field used by broadcasts and persists the name with commit, which writes
	 * synchronously, so getStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		this.status = newStatus;
	
		SharedPreferences prefs = this.getSharedPreferences(PreferenceFileName, MODE_PRIVATE);
		if (null != prefs) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
			
		}
	
	}

	/**
	 * Each error broadcast carries the current status, which is how receivers tell what failed;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		
		broadcast.setAction("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", this.status.name());
		if (null != filename) {
			broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
			
		this.sendBroadcast(broadcast);
		
	}
	
	/**
	 * These checks read persisted status, so they report the last status written, not whether a
	 * job is running now.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (Radio72806_PlaylistManager.getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = Radio72806_PlaylistManager.getStatus(ctxWrapper);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = Radio72806_PlaylistManager.getStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Radio72806_PlaylistManager() {
		super("Radio72806_PlaylistManager");
	}

	@Override
	public void onCreate() {
	
		super.onCreate();
		
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
	 * running on the worker instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if ((null != intent) && ("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (null != this.playlistFile) {
				this.playlistFile.state = TaskState.CANCELLED;
			}
			if (null != this.playlistExpander) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}

	/**
	 * A file job is marked cancelled on shutdown only when the status is not SAVING; the expander
	 * is cancelled whenever it is pending or running.
	 */
	@Override
	public void onDestroy() {
		
		if (this.status != PlaylistStatus.SAVING) {
			if ((null != this.playlistFile) && ((this.playlistFile.isRunning()) || (this.playlistFile.isPending()))) {
				this.playlistFile.state = TaskState.CANCELLED;
			}
		}

		if ((null != this.playlistExpander) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, 24 hours, when the caller gives none.
				final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (null == filename || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even if a playlist was read, a cancel
					// flag on the service, file or expander reports CANCELLED_LOADING and leaves
					// currentPlaylist unchanged.
					if ((this.cancelled) || ((null != this.playlistFile) && (this.playlistFile.isCancelled())) || ((null != this.playlistExpander) && (this.playlistExpander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published to the static field before the broadcast, so a receiver
							// calling getCurrentPlaylist sees it.
							Radio72806_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcast);
						}
					} else {
						// The status sent here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND, or FRESH when the file read but gave no playlist.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// If the file reports failure without throwing, the status sent is
						// ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so a load or
				// setCurrentPlaylist must come first; with none the request ends as
				// ERROR_EXPANDING with no id.
				final Playlist origPlaylist = Radio72806_PlaylistManager.currentPlaylist;
				if (null != origPlaylist) {
					final String playlistId = origPlaylist.getId();
					final int fileResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns saving off.
					final boolean saveAfterExpanding = ((null != filename) && !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					final Resources res;
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.getId());
						return;
					} else if ((null != origPlaylist) && (null != (res = this.getResources()))) {				
						// Stored in the field so a CANCEL can stop it; the result keeps the
						// original id, title, owner, image, description, link and tracks, plus
						// tracks from the four string arrays named by the extras.
						this.playlistExpander = new PlaylistExpander(origPlaylist.getId(), origPlaylist.getTitle()).setOwner(origPlaylist.getOwner());
						if (null != this.playlistExpander) {
							final String[] files = res.getStringArray(fileResId);
							final String[] titles = res.getStringArray(titleResId);
							final String[] descrs = res.getStringArray(descrResId);
							final String[] types = res.getStringArray(typeResId);
							expandedPlaylist = this.playlistExpander.withTracks(origPlaylist.getTracks())
												   .setImage(origPlaylist.getImageUrl())
												   .setDescription(origPlaylist.getDescription())
												   .setLink(origPlaylist.getLink())
												   .addTracks(files, titles, descrs, types)
												   .build();
						}
					}
					// Checked first, so a built playlist is dropped if the expander was cancelled
					// while building.
					if ((null != this.playlistExpander) && (this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (null != expandedPlaylist) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio72806_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							this.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast on this same thread and moves
						// the status on to SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Radio72806_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
		
	}

	private static final String PreferenceFileName = "com.mivorio.dev137436.app223365.Radio72806.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives single intents and service instances within the process, but not a
	 * process restart.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	
}
