/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService thread, storing
 * each step's status name in private SharedPreferences and announcing results by broadcast.
 * onHandleIntent branches on the action. LOAD reads a PlaylistFile and accepts it only within a
 * maximum header age. EXPAND makes a new playlist from the current one plus tracks from four
 * string-array resources and can save it straight away, and SAVE writes the current playlist to a
 * named file. A static field carries the loaded or expanded playlist between requests, and CANCEL,
 * handled in onStartCommand on the main thread, sets volatile state that the worker tests between
 * steps.
 */
package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72810_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file shared by readStatus and updateStatus, so any ContextWrapper can read the
	 * status the service last stored.
	 */
	public static final String PREF = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager";
	/**
	 * Key for the stored PlaylistStatus name.
	 */
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Action of every error broadcast from broadcastError; the extras hold the current status and,
	 * when known, the file name or playlist id.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_LOAD = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Static, so it survives the service: a successful load or expansion sets it, EXPAND and SAVE
	 * read it, and a SAVE while it is null ends in ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Status last passed to updateStatus; volatile since onDestroy reads it on the main thread
	 * while the worker updates it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set to true only by onStartCommand; the worker looks at it after loadPlaylist returns and
	 * before reading expansion resources.
	 */
	private volatile boolean cancelled;
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS";
	/**
	 * Maximum header age in milliseconds, 86400000 (one day) by default; 0 or below disables the
	 * age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * With the next three extras, a string-array resource id read by EXPAND, each 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Takes effect only together with a non-empty EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { Radio72810_PlaylistManager.currentPlaylist = playlist; }
	
	/**
	 * These read the stored status rather than the instance field, so they still answer after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * UNKNOWN is returned until some status has been stored; otherwise valueOf turns the stored
	 * name back into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Radio72810_PlaylistManager.PREF, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(Radio72810_PlaylistManager.PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(Radio72810_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	public Radio72810_PlaylistManager() {
		// Used as the name of the worker thread.
		super("Radio72810_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The same playlistFile field can hold a loading or a saving PlaylistFile, so the SAVING
		// check limits this cancel to loads.
		if ((status != PlaylistStatus.SAVING) &&
				playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) { 
			/* cancel a running load, but never a save */
			playlistFile.state = TaskState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			/* cancel a running expansion */
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // IntentService handles one intent at a time on its worker thread, so no two of LOAD,
        // EXPAND and SAVE run at once in one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the file name is validated, so isLoadingOrExpanding
            	// turns true as soon as the request starts.
            	updateStatus(PlaylistStatus.LOADING);
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if ((fileName != null) && !"".equals(fileName)) {
            		Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
	            	// Cancellation is checked before the result, so a cancel that arrives during
	            	// loadPlaylist wins over any playlist it read.
	            	if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || 
	            			((playlistExpander != null) && playlistExpander.isCancelled())) {
	            		updateStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
	            	}
	            	else if (playlist != null) {
	            		if (playlist != null) {
	                    	Intent intentBroadcast = new Intent();
	                    	intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// The shared playlist changes before the broadcast is sent, so
	                    	// receivers reading getCurrentPlaylist see the new one.
	                    	currentPlaylist = playlist;
	            			intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
	                    	sendBroadcast(intentBroadcast);
	            		}
	            	}
	            	else {
	                	// Without cancellation, a null result keeps the status loadPlaylist stored
	                	// last, for example STALE, NOT_FOUND or ERROR_LOADING, and sends it in
	                	// EXTRA_STATUS.
	                	Intent intentBroadcast = new Intent();
	                	intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	intentBroadcast.putExtra(EXTRA_STATUS, status.name());
	                    intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
	                	sendBroadcast(intentBroadcast);
	            	}
            	}
            	else {
            		// A null or empty file name fails immediately; a null name leaves the file
            		// name extra out of the error broadcast.
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;	
            	// Taken into a local once, so a setCurrentPlaylist call during the expansion
            	// doesn't change the playlist being extended.
            	Playlist oldPlaylist = currentPlaylist;
            	String playlistId = null;
            	if (oldPlaylist != null) {
            		playlistId = oldPlaylist.getId();
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String fileName = intent.getStringExtra(EXTRA_FILENAME);
            		// Both a non-empty file name and a true flag are needed to save; otherwise the
            		// expanded playlist exists only in memory.
            		boolean saveAfterExpand = ((fileName != null) && !"".equals(fileName));
            		saveAfterExpand = saveAfterExpand && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// A cancel seen here ends the request before any resource is read, and the
            		// error names the old playlist's id.
            		if (cancelled) { 
            			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, oldPlaylist.getId());            		
            			return;
            		}
            		else if (oldPlaylist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            				// Id, title, owner, description, image, author and existing tracks
            				// come from the old playlist, and addTracks adds the resource tracks.
            				// The field keeps the expander reachable for onStartCommand and
            				// onDestroy.
            				playlistExpander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getTitle()).setOwner(oldPlaylist.getOwner());
    						if (playlistExpander != null) {
                				String[] files = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                	        	String[] descriptions = resources.getStringArray(descriptionsResId);
                	        	String[] trackTypes = resources.getStringArray(trackTypesResId);
                	            playlist = playlistExpander
                	            		.setDescription(oldPlaylist.getDescription())
                	            		.setImage(oldPlaylist.getImageUrl())
                	            		.setAuthor(oldPlaylist.getAuthor())
                	            		.withTracks(oldPlaylist.getTracks())
                	            		.addTracks(files, titles, descriptions, trackTypes)
                	            		.build();
            				}
            			}
            		}
            		// A cancelled expander's output is thrown away, so currentPlaylist stays on
            		// the old playlist and the error carries its id.
            		if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);            		
            		}
            		else if (playlist != null) {
            			// EXPANDED is stored first; an optional save afterwards moves the status
            			// to SAVING and then to SAVED or ERROR_SAVING.
            			updateStatus(PlaylistStatus.EXPANDED);
                		if (playlist != null) {
                        	Intent intentBroadcast = new Intent();
                        	intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        	currentPlaylist = playlist;
                			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        	sendBroadcast(intentBroadcast);
                		}
            			// currentPlaylist already holds the expanded playlist here, so memory and
            			// file match.
            			if (saveAfterExpand) { savePlaylist(playlist, fileName); }
            		}
            		else {
            			// Reached when nothing was built, for example when getResources or build
            			// returned null.
            			updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
            		}
            	}
            	else {
            		// expand without a loaded playlist
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } 
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist stores SAVING only after its arguments pass, so setting it here
            	// makes every save request pass through SAVING.
            	updateStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } 
            else if (ACTION_CANCEL.equals(action)) { /* cancelling is handled in onStartCommand */ }
        }
    }
	
	/**
	 * Called on the main thread before the intent is queued, so CANCEL takes effect while a LOAD
	 * or EXPAND is still running on the worker; the CANCEL intent still reaches onHandleIntent
	 * through super and is ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
    			// Unlike onDestroy, playlistFile is marked cancelled here with no SAVING, pending
    			// or running check.
    			cancelled = true;
            	if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
            	}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
            	// Requests that the service stop, which leads to onDestroy and its own cancel
            	// checks.
            	stopSelf();
            } 
        }
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Gives back a playlist only for a load that finished, was not cancelled and is young enough;
	 * every other case returns null with its reason stored in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before load begins so a cancel during the read can mark it.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before reading, so the age counts from the start of the load.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled or failed load returns null. A failed load sets ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// cancelled or failed
					if (!playlistFile.isCancelled()) { updateStatus(PlaylistStatus.ERROR_LOADING); }
				}
				else {
					// Example: maxAgeMillis 86400000 and a timestamp 3600000 ms before now give
					// headerAge 3600000, within the limit, so the playlist is parsed and FRESH is
					// stored.
					long headerAge = now - playlistFile.timestamp;
					// A negative age, from a timestamp later than now, also counts as stale while
					// the check is on.
					if ((maxAgeMillis > 0) && ((headerAge < 0) || (headerAge> maxAgeMillis))) {
						updateStatus(PlaylistStatus.STALE);					
					}
					else {
						// FRESH follows getPlaylist even when it returned null.
						playlist = playlistFile.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnFex) {
				// Caught before IOException, its superclass, so a missing file shows up as
				// NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips the write and goes directly to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {	
			updateStatus(PlaylistStatus.SAVING);
			// The field now holds a saving PlaylistFile, which onDestroy leaves alone thanks to
			// its SAVING check.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) { return;}
			try {
				playlistFile.save(this, fileName);
				// The return after broadcasting keeps a successful save out of the error path
				// below.
				updateStatus(PlaylistStatus.SAVED);
            	Intent intentBroadcast = new Intent();
            	intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
            	sendBroadcast(intentBroadcast);
            	return;
			} catch (IOException ex) {
				// A failed write ends in the same ERROR_SAVING path as bad arguments.
				ex.printStackTrace();
				// drop through...
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
	}
	
	private void updateStatus(PlaylistStatus playlistStatus) {
		// The field is written first so that a following broadcastError sends this status; commit
		// is synchronous, so readStatus sees the value once this returns.
		status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(PREF, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

    /**
     * Uses the status field, so callers store the failure with updateStatus before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
    	Intent intentBroadcast = new Intent();
    	intentBroadcast.setAction(BROADCAST_ERROR);
    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	intentBroadcast.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null) { intentBroadcast.putExtra(EXTRA_FILENAME, fileName); }
    	if (playlistId != null) { intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
    	sendBroadcast(intentBroadcast);
    }
    
}
