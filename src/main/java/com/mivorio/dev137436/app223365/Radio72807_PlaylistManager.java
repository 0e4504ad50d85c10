package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared current playlist, one request at a time
 * on its worker thread. Progress is mirrored into SharedPreferences so other components can query
 * it through the static helpers without binding.
 */
public class Radio72807_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance. LOAD and EXPAND replace it, and SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager", Context.MODE_PRIVATE);		
		if (settings != null && settings.contains("STATUS")) {
			// The stored name must match a PlaylistStatus constant, because valueOf throws
			// IllegalArgumentException otherwise. With nothing stored the result is UNKNOWN.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Radio72807_PlaylistManager.currentPlaylist = playlist;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;
		this.playlistFile = new PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// Taken before load so the time spent reading does not count toward the file's
				// age.
				final long currentTime = System.currentTimeMillis();
			    this.playlistFile.load(this, filename);
			    // On cancel the status is left as the caller set it, on failure it becomes
			    // ERROR_LOADING, and null is returned.
			    if (!this.playlistFile.isCancelled()) {				
					if (this.playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						final long fileAgeInMillis = currentTime - this.playlistFile.timestamp;
						// A maxAgeMilliSecs of zero or less turns the age check off. Otherwise a
						// timestamp in the future also counts as stale. Example: with a limit of
						// 86400000 (24 h), a file written 25 h ago is 90000000 ms old, so it is
						// STALE and null is returned.
						boolean stale = maxAgeMilliSecs > 0 && (fileAgeInMillis < 0 || fileAgeInMillis > maxAgeMilliSecs);
						if (!stale) {
							result = this.playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);						
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}			    
			    }				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else { // playlist to save isn't null and there is a filename specified
			// SAVING must be set before the file object is replaced, because onDestroy skips
			// cancelling the file while this status is current.
			setStatus(PlaylistStatus.SAVING);
			
			this.playlistFile = new PlaylistFile(playlist);
			
		    if (this.playlistFile != null) {
		    	try {
					this.playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that we've saved the current playlist
					final Intent messageIntent = new Intent();
					messageIntent.setAction("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_SAVED");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(messageIntent);			
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		    }
		}
	}
	/**
	 * The field is written first because broadcastError reads this.status. commit() writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager", Context.MODE_PRIVATE);		
		if (settings != null) {
			final SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast the current status as an error
		final Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the error status before calling, since the current status is what gets
		// sent.
		messageIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) { 
			messageIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(messageIntent);
	}

	public Radio72807_PlaylistManager() {
		super("Radio72807_PlaylistManager");
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    }
	@Override
	public void onDestroy() {
		// The playlist file is not cancelled while it is being saved
		if (this.status != PlaylistStatus.SAVING) {
			// Only a file that is started or running is marked cancelled; a finished one keeps its
			// state.
			if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				this.playlistFile.state = TaskState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.action.LOAD".equals(action)) {
				// Record that we've started loading
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours. Pass zero or a negative value to accept
				// any age.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24hrs
				if (filename == null || "".equals(filename)) {
					// The 'filename' extra hasn't been set
					// An error has occurred
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else { // there is a filename extra in the intent
					
					// Attempt to load the playlist from disk
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs); 
					
					// Was the load request cancelled?
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// A cancel that arrives during the load wins over its result, even if a
						// playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else { // the load request for the playlist wasn't cancelled
						
						if (newPlaylist != null) {
							// We've succesfully loaded the desired playlist
							if (newPlaylist != null) {
								final Intent messageIntent = new Intent();
								messageIntent.setAction("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_LOADED");
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast so receivers can
								// fetch it through getCurrentPlaylist.
								setCurrentPlaylist(newPlaylist);
								messageIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(messageIntent);
							}
						} else {
							// Broadcast to registered receivers (the caller) that we couldn't load the playlist
							final Intent messageIntent = new Intent();
							messageIntent.setAction("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE or
							// NOT_FOUND, or ERROR_LOADING if PlaylistFile reported a failure.
							messageIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", this.status.name());
							messageIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(messageIntent);
						}						
					}
				}
			} else if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.action.EXPAND".equals(action)) {
				// Record that we've started expanding.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist collapsed = Radio72807_PlaylistManager.currentPlaylist;
				
				if (collapsed != null) {
					// Taken from the collapsed playlist so error broadcasts still identify it when
					// expansion fails.
					final String playlistId = collapsed.getId();
					// All four array ids must be supplied. 0 is the fallback when one is absent
					// and names no resource, so getStringArray would throw
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
					// A null or empty filename disables saving.
					final boolean saveAfterExpansion = (filename == null || "".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					Playlist expanded = null;
					
					// If the expansion request has already been cancelled then don't try to expand the playlist
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsed.getId());
						return;
					} else if (collapsed != null) { 
						final Resources res = getResources();
						
						if (res != null) {							
							// Expand the current playlist
							this.expander = new PlaylistExpander(collapsed.getId(), collapsed.getSource()).setOwner(collapsed.getOwner());
							if (this.expander != null) {
								// Get the track files
								final String[] trackUrls = res.getStringArray(filesResId);
								
								// Get the track titles
								final String[] trackArtists = res.getStringArray(titlesResId); 								
								
								// Get the track descriptions
								final String[] trackDescs = res.getStringArray(descsResId); 
								
								// Get the track types
								final String[] trackTypes = res.getStringArray(typesResId); 
								
								expanded = this.expander
										.setTitle(collapsed.getTitle())
										.setAuthor(collapsed.getAuthor())
										.setDescription(collapsed.getDescription())
										.setCategory(collapsed.getCategory())
										.addTracks(trackUrls, trackArtists, trackDescs, trackTypes)
										.build(); 	    					
							}			
						}					
					}											
					
					// Cancellation is checked before the result, so a cancel during expansion
					// discards an expanded playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// We've succesfully expanded the collapsed playlist
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// Let those that are registered with us know that
							// the playlist has been expanded
							final Intent messageIntent = new Intent();
							// currentPlaylist is replaced before the broadcast so receivers read
							// the expanded version.
							messageIntent.setAction("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set currentPlaylist to the expanded playlist
							setCurrentPlaylist(expanded);
							messageIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
							sendBroadcast(messageIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpansion) {
							savePlaylist(expanded, filename);
						}			
					} else {
						// We couldn't expand the collapsed playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.action.SAVE".equals(action)) {
				// Record that we've started saving the current playlist
				setStatus(PlaylistStatus.SAVING);
				
				// currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
				savePlaylist(Radio72807_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME"));														
			} else if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.action.CANCEL".equals(action)) {
				// The caller has cancelled the playlist load/expansion/save
			}
		} // if (intent != null)
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.action.CANCEL".equals(action)) {
			    // This runs on the main thread before the intent is queued, so a cancel reaches
			    // work already running in onHandleIntent. The flag is never cleared in this class.
			    this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = TaskState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass and queued, which is why
		// onHandleIntent has an empty branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
