/*
 * Runs playlist load, expand and save jobs as an IntentService: onHandleIntent takes queued LOAD,
 * EXPAND and SAVE intents one at a time on the service's worker thread. It reads and writes a
 * playlist held in a static field, so the playlist outlives each service instance. Each step
 * records a PlaylistStatus both in a field and in this class's own SharedPreferences file, so
 * static helpers such as getStatus answer from any context without a running service. Results go
 * out as broadcasts carrying the filename or playlist id. CANCEL is caught earlier, in
 * onStartCommand, where it flags the running job and stops the service.
 */
package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72811_PlaylistManager extends IntentService {
	
	
	/**
	 * Shared by every instance in the process. LOAD and EXPAND write it; EXPAND, SAVE and other
	 * classes read it through getPlaylist. It stays set after the service is destroyed.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The volatile fields are touched both by the worker thread in onHandleIntent and by the main
	 * thread in onStartCommand and onDestroy, so a cancel set on one thread is seen by the other.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the NOT_LOADED broadcast
	 * copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and passes the age check. Every other outcome
	 * returns null and leaves the reason in status (CANCELLED_LOADING, ERROR_LOADING, STALE or
	 * NOT_FOUND).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the call
				// rather than from when reading finished.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// Cancelled or Timed out
					setStatus(playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistStore.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. Otherwise a
					// timestamp in the future (negative age) or one older than the limit counts as
					// stale: with the default 86400000 and a file stamped 90000000 ms before now,
					// age exceeds the limit and the playlist is never read.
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
	 * Reads only the persisted status, so it works while the service is idle or gone; UNKNOWN
	 * comes back when nothing has been written yet. A stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static void setPlaylist(Playlist thePlaylist) {
		loadedPlaylist = thePlaylist;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, is refused with ERROR_SAVING and an error
	 * broadcast before any store is created. On success the status ends SAVED and a PLAYLIST_SAVED
	 * broadcast names the file; an IOException gives ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set again here because EXPAND reaches this method with status EXPANDED.
			// onDestroy reads SAVING to leave the store alone.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore != null) {
				try {
		    		playlistStore.save(this, filename);
					// TODO Handle Cancelled and Timed Out
		    		setStatus(PlaylistStatus.SAVED);
		    		Intent intent = new Intent();
		    		intent.setAction("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * Updates the field and the preferences together. commit writes synchronously, so a receiver
	 * of a broadcast sent right after already finds the new status through getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra is the current field value, so every caller sets the error status before
	 * calling. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.ERROR");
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
	 * These three checks read only the persisted status. A job interrupted while LOADING, SAVING
	 * or EXPANDING therefore still reads as busy until another status is written.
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
     * IntentService takes a name for its worker thread; the class's simple name is passed.
     */
    public Radio72811_PlaylistManager() {
        super(Radio72811_PlaylistManager.class.getSimpleName());
    }
    
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// Runs on the main thread, possibly while the worker is still busy. A pending or running
    	// load is marked cancelled by setting the store's state directly.
    	if ((status == PlaylistStatus.SAVING) || (playlistStore == null)) {
    		// A save in progress is left to finish
    	} else {
	    	if (playlistStore.isPending() || playlistStore.isRunning()) {
	    		playlistStore.state = TaskState.CANCELLED;
	    	}
    	}
    	// An expander still pending or running is cancelled the same way a CANCEL intent does it.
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
		// Intents arrive here one at a time, in queue order, on the worker thread; a null intent
		// is ignored.
		if (intent != null) {
		    final String action = intent.getAction();
		    if ("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.action.LOAD".equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
		    	// Without the extra, the age limit defaults to 86400000 ms, which is 24 hours.
		    	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    	// A null or empty filename skips loading and reports ERROR_LOADING. The error
		    	// broadcast carries the filename only when it is non-null.
		    	if ((filename != null) && (!"".equals(filename))) {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		// Cancellation is checked after loading, from three sources: the CANCEL flag,
		    		// the store's own state, or an expander left by an earlier EXPAND on this
		    		// instance. Any of them overrides the load result, even a loaded playlist.
		    		if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	    			
		    		} else if (playlist != null) {
		    			// broadcastLoaded, but can't broadcast null
		    			if (playlist != null) {
		        	    	Intent broadcast = new Intent();
		        	    	broadcast.setAction("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	    	// The static playlist is replaced before the broadcast goes out, so
		        	    	// receivers can read it with getPlaylist.
		        	    	setPlaylist(playlist);
		        	    	broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
		            		sendBroadcast(broadcast);		    		
		    			}	               
		    	    } else {
		        		Intent broadcast = new Intent();
		        		broadcast.setAction("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Carries whatever status loadPlaylist left, for example STALE or
		        		// NOT_FOUND, so receivers can tell why nothing was loaded.
		        		broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", status.name());
		        		broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
		        		sendBroadcast(broadcast);		    	    	
		    	     }
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    } else if ("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.action.EXPAND".equals(action)) {
		    	// EXPAND builds a new playlist from the loaded one plus tracks read from four
		    	// string-array resources whose ids arrive as extras. With no loaded playlist it
		    	// fails at once with ERROR_EXPANDING and no id.
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = getPlaylist();
		    	String playlistId = null;
		    	if (playlist != null) {
		    		playlistId = playlist.getId();
			    	// Each resource id defaults to 0 when its extra is missing.
			    	int filesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", 0);
			    	int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
			    	boolean save = false;
			     	// Saving is honoured only when a non-empty filename is given. A null or empty
			     	// filename turns saving off.
			     	if ((filename != null) && !"".equals(filename)) {
			     		save  = intent.getBooleanExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			     	}
			    	Playlist expandedPlaylist = null;
			    	// A CANCEL received before this point ends the job here, before any resources
			    	// are read.
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.getId());	    			
			    		return;
			    	} else if (playlist != null) {
				    	Resources resources = getResources();
				    	if (resources != null) {
					    	// The expander takes the source's id, title and owner. The chain below
					    	// also copies its description, image, date and flags before adding the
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
			    	// A cancel that reached the expander while build ran wins over any playlist it
			    	// returned.
			    	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    	} else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		if (playlist != null) {
			        	    Intent broadcast = new Intent();
			        	    broadcast.setAction("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	    // As with LOAD, the static playlist is swapped in before the broadcast
			        	    // is sent.
			        	    setPlaylist(expandedPlaylist);
			        	    broadcast.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
			        		sendBroadcast(broadcast);
			    		}
			     		// Saving runs after the EXPANDED broadcast, so receivers hear EXPANDED
			     		// first and later SAVED or an error for the same file.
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
		    } else if ("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.action.SAVE".equals(action)) {
		    	// SAVE writes whatever playlist is held statically, from the last LOAD or EXPAND
		    	// in this process. With none held, savePlaylist reports ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);		    	
		    	String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
		    	Playlist playlist = getPlaylist();
		    	savePlaylist(playlist, filename);
		    } else if ("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.action.CANCEL".equals(action)) {
		    	// Do nothing
		    }
		  }
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
	    // waiting behind the job in progress.
	    if ((intent != null) && ("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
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
