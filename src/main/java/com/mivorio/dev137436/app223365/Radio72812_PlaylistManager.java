/*
 * Loads, expands and saves a playlist in the background as an IntentService, using its own
 * preferences file and broadcast actions so its status never mixes with other managers.
 * onHandleIntent serves LOAD, EXPAND and SAVE intents in order on one worker thread, sharing a
 * static playlist that survives between service instances. Each step persists a PlaylistStatus
 * that static helpers read back without a live service. Outcomes leave as broadcasts, with errors
 * carrying the last status set. A CANCEL intent is intercepted in onStartCommand, which marks the
 * store and expander cancelled and stops the service.
 */
package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72812_PlaylistManager extends IntentService {
	
	
	/**
	 * Process-wide. Written after a successful LOAD or EXPAND and read by EXPAND, SAVE and outside
	 * callers through getPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * volatile because onStartCommand and onDestroy on the main thread change these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status written to preferences; error and NOT_LOADED broadcasts
	 * report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Raised only by CANCEL and never cleared for this instance.
	 */
	private volatile boolean cancelled;
	
	
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Gives back a playlist only for a file that loads and is not stale; otherwise it returns null
	 * and the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
				// Taken before the load starts, so the time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// Both a cancelled and a failed read give ERROR_LOADING here. onHandleIntent's
				// later check of the store's cancelled state turns the cancelled case into
				// CANCELLED_LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// Cancelled or Timed out
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistStore.timestamp;
					// The limit applies only when maxAgeMillis is positive. Example: with a limit
					// of 86400000, a timestamp 3600000 ms old passes and the playlist is read,
					// while one stamped in the future gives a negative age and is STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException exception) {					
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}
	
	
	/**
	 * Works from any context because it reads only preferences. It gives UNKNOWN until a status is
	 * first stored; an unrecognised stored name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static void setPlaylist(Playlist thePlaylist) {
		loadedPlaylist = thePlaylist;
	}
	
	
	/**
	 * Refuses a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * the file and ends with SAVED and a PLAYLIST_SAVED broadcast, or with ERROR_SAVING and an
	 * error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Needed when EXPAND calls in with status EXPANDED; while status reads SAVING,
			// onDestroy leaves the store untouched.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore != null) {
				try {
		    		playlistStore.save(this, filename);
					// TODO Handle Cancelled and Timed Out
		    		setStatus(PlaylistStatus.SAVED);
		    		Intent intent = new Intent();
		    		intent.setAction("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
		    		sendBroadcast(intent);	    		
				} catch (IOException exception) {
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	/**
	 * commit stores synchronously, so the persisted status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra comes from the field, which is why every caller sets the error status
	 * first. Null filename or id are left out of the intent.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);	
	}
	
	
	/**
	 * Each helper compares only the persisted status, so a job stopped part way still reports its
	 * busy status until another status is written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}	


    /**
     * The simple class name becomes the name of the IntentService worker thread.
     */
    public Radio72812_PlaylistManager() {
        super(Radio72812_PlaylistManager.class.getSimpleName());
    }
    
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// Called on the main thread, possibly mid-job: a running load has its state set to
    	// cancelled, while a save is never interrupted here.
    	if ((status == PlaylistStatus.SAVING) || (playlistStore == null)) {
    		// A save in progress is left to finish
    	} else {
	    	if (playlistStore.isPending() || playlistStore.isRunning()) {
	    		playlistStore.state = TaskState.CANCELLED;
	    	}
    	}
    	// A pending or running expansion is cancelled just as CANCEL does it.
    	if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The worker thread handles one intent at a time in queue order; a null intent does
		// nothing.
		if (intent != null) {
		    final String action = intent.getAction();
		    if ("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.action.LOAD".equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
		    	// Default age limit of 86400000 ms, that is 24 hours, when the caller gives none.
		    	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    	// Without a usable filename no load is tried: ERROR_LOADING is set and an error
		    	// broadcast sent.
		    	if ((filename != null) && (!"".equals(filename))) {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		// Any cancel signal (the flag, the store, or an expander from an earlier
		    		// EXPAND on this instance) overrides the load result, even a loaded playlist.
		    		if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	    			
		    		} else if (playlist != null) {
		    			// broadcastLoaded, but can't broadcast null
		    			if (playlist != null) {
		        	    	Intent broadcast = new Intent();
		        	    	broadcast.setAction("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	    	// Stored statically before the broadcast, so a receiver calling
		        	    	// getPlaylist sees the new playlist.
		        	    	setPlaylist(playlist);
		        	    	broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
		            		sendBroadcast(broadcast);		    		
		    			}	               
		    	    } else {
		        		Intent broadcast = new Intent();
		        		broadcast.setAction("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Reports the reason loadPlaylist left, for example STALE or NOT_FOUND.
		        		broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", status.name());
		        		broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
		        		sendBroadcast(broadcast);		    	    	
		    	     }
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    } else if ("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.action.EXPAND".equals(action)) {
		    	// EXPAND merges the held playlist with tracks from four string-array resources
		    	// named by extras; with no held playlist it ends with ERROR_EXPANDING and no id.
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = getPlaylist();
		    	String playlistId = null;
		    	if (playlist != null) {
		    		playlistId = playlist.getId();
			    	// Missing extras leave these ids at 0.
			    	int filesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", 0);
			    	int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
			    	boolean save = false;
			     	// A null or empty filename turns saving off.
			     	if ((filename != null) && !"".equals(filename)) {
			     		save  = intent.getBooleanExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			     	}
			    	Playlist expandedPlaylist = null;
			    	// Checked before the resources are read, so an early CANCEL ends the job with
			    	// CANCELLED_EXPANDING.
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.getId());	    			
			    		return;
			    	} else if (playlist != null) {
				    	Resources resources = getResources();
				    	if (resources != null) {
					    	// The new playlist keeps the source's id, title and owner, and the
					    	// chain copies description, image, date and flags before adding
					    	// tracks.
					    	playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle()).setOwner(playlist.getOwner());
					    	if (playlistExpander != null) {
					    		String[] files = resources.getStringArray(filesResId);
					    		String[] titles = resources.getStringArray(titlesResId);
					    		String[] descriptions = resources.getStringArray(descriptionsResId);
					    		String[] trackTypes = resources.getStringArray(trackTypesResId);
					    		expandedPlaylist = playlistExpander.setDescription(playlist.getDescription()).
					    				setImage(playlist.getImageUrl()).setDate(playlist.getDate()).setFlags(playlist.getFlags()).
					    					addTracks(files, titles, descriptions, trackTypes).
					    						build();
					    	}
				    	}
				    }
			    	// Cancellation of the expander during build takes priority over its result.
			    	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    	} else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		if (playlist != null) {
			        	    Intent broadcast = new Intent();
			        	    broadcast.setAction("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	    // Same order as LOAD: the static playlist changes before
			        	    // PLAYLIST_EXPANDED is sent.
			        	    setPlaylist(expandedPlaylist);
			        	    broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
			        		sendBroadcast(broadcast);
			    		}
			     		// The save happens after the EXPANDED broadcast, so a second broadcast
			     		// (saved or error) follows for the same run.
			     		if (save) {
			     			savePlaylist(expandedPlaylist, filename);
			     		}
			    	} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}		    	
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
		    } else if ("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.action.SAVE".equals(action)) {
		    	// SAVE uses the playlist held statically from the last LOAD or EXPAND; if there is
		    	// none, savePlaylist reports ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);		    	
		    	String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
		    	Playlist playlist = getPlaylist();
		    	savePlaylist(playlist, filename);
		    } else if ("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.action.CANCEL".equals(action)) {
		    	// Do nothing
		    }
		  }
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Checked on the main thread before queuing, so CANCEL reaches a job already running
	    // instead of waiting for it to finish.
	    if ((intent != null) && ("com.mivorio.dev137436.app223365.Radio72812.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
	    	cancelled = true;
	    	if (playlistStore != null) {
	    		playlistStore.state = TaskState.CANCELLED;
	    	}
	    	if (playlistExpander != null) {
	    		playlistExpander.cancel();
	    	}
	    	stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

}
