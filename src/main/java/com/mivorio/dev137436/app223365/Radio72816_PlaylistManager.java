/*
 * Carries out playlist requests chosen by intent action (LOAD, EXPAND, SAVE) in turn on the
 * IntentService worker thread and announces every result as a broadcast. LOAD reads a file through
 * PlaylistFile and, when it passes the age test, stores it as the static current playlist. EXPAND
 * derives a new playlist from that one plus tracks from four string-array resources and may save
 * it. SAVE writes the current playlist to a file. Status is kept both in a field and in this
 * class's own SharedPreferences for the static helpers. CANCEL is handled in onStartCommand on the
 * main thread and flags the work the worker is doing.
 */
package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72816_PlaylistManager extends IntentService {
	/**
	 * Most recent PlaylistFile used for loading or saving. It is volatile because onStartCommand
	 * and onDestroy set its state from the main thread while the worker thread is using it.
	 */
	private volatile PlaylistFile playlistStore;
	/**
	 * Builder left by the last EXPAND. A later LOAD in the same instance still checks whether it
	 * was cancelled.
	 */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never reset here, so any later LOAD or EXPAND in this instance goes
	 * down its cancelled path.
	 */
	private volatile boolean cancelled;
	/**
	 * Current status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name, which is
	 * why setStatus always comes first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Playlist shared across requests and with other classes via getPlaylist and setPlaylist. It
	 * outlives any single request. LOAD and EXPAND replace it on success, and EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	public Radio72816_PlaylistManager() {
		// Names the worker thread IntentService creates.
		super("Radio72816_PlaylistManager");
	}

    /**
     * Returns null unless the file loads and is young enough, and leaves the cause in the status.
     * If the store reports cancelled without throwing, the status set by the caller stays in
     * place; if it reports failed, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
            	// The clock is read before loading, so the age is taken from when the request
            	// began.
            	long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileAge = now - playlistStore.timestamp;
                    // Example with the default maxAge of 86,400,000 ms: a file written 100,000,000
                    // ms ago is STALE, and one written 60,000 ms ago is FRESH. A future timestamp
                    // gives a negative age and is STALE too. maxAge of zero or less disables this
                    // test.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a file that passes the age test is turned into a playlist, so STALE
                        // leaves the return value null.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Missing files are reported as NOT_FOUND, and other I/O failures as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets any component read the status persisted by setStatus, with UNKNOWN before anything is
     * stored. valueOf requires the stored text to be a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        // This preferences name differs from the other manager's, so the two keep separate
        // statuses.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) { 
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
	
    /**
     * Sets the shared playlist without any status change or broadcast. SAVE and EXPAND then
     * operate on it.
     */
    static void setPlaylist(Playlist playlist) {
        Radio72816_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Only a non-null playlist with a non-empty filename whose save returns normally sends
     * PLAYLIST_SAVED. Every other case ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    	    setStatus(PlaylistStatus.SAVING);
    	    playlistStore = new PlaylistFile(playlist);
    	    if (playlistStore == null) {
    	        return;
    	    }
    	    try {
    	        // SAVED is set only once save has returned without an IOException.
    	        playlistStore.save(this, filename);
    	        setStatus(PlaylistStatus.SAVED);
    	        Intent result = new Intent();
    	        result.setAction("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	        result.addCategory(Intent.CATEGORY_DEFAULT);
    	        // The extra key has no class number, unlike the action, so both managers use the
    	        // same FILENAME key.
    	        result.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
    	        sendBroadcast(result);
    	        return;
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	    }
    	}
    	// Reached for invalid arguments or a caught IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is assigned before the value is persisted under STATUS. commit is synchronous, so
     * the stored value is in place before any following broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Receivers learn from the STATUS extra which step failed or was cancelled. FILENAME and
     * PLAYLIST_ID appear only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent result = new Intent();
    	result.setAction("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.ERROR");
    	result.addCategory(Intent.CATEGORY_DEFAULT);
    	result.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS",
    			status.name());
    	if (filename != null)
        	result.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
        			filename);
    	if (playlistId != null)
        	result.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID",
        			playlistId);
    	sendBroadcast(result);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted value, not the field, so they give the last stored status from
     * anywhere, including after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A store that is saving is not flagged, so the write can finish. A pending or running
    	// load store is marked CANCELLED, and a busy expander is always cancelled.
    	if (!(status == PlaylistStatus.SAVING)) {
    		if (playlistStore != null) {
	    		if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = TaskState.CANCELLED;
	    		}
    		}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
        super.onDestroy();
    }

    /**
     * Executed serially on the worker thread in arrival order. LOAD, EXPAND and SAVE end by
     * broadcasting their outcome, and CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365"
                        + ".PlaylistManager.extra.FILENAME");
                // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app223365"
                        + ".PlaylistManager.extra.MAX_AGE_MILLISECS" , 24 * 60 * 60 * 1000);
                if (!(filename == null || "".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked once loading has returned: the CANCEL flag, a store marked CANCELLED
                    // from the main thread, or a cancelled expander from an earlier EXPAND makes
                    // the request CANCELLED_LOADING.
                    if (!cancelled && (!(playlistStore != null && playlistStore.isCancelled())) 
                            && (!(playlistExpander != null && playlistExpander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is updated before the broadcast, so receivers calling
                                // getPlaylist see the new playlist.
                                Radio72816_PlaylistManager.currentPlaylist = playlist;
                                result.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(result);
                                return;
                            }
                        }
                        // Reached when loading returned null. STATUS tells receivers why: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent result = new Intent();
                        result.setAction("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS",
                                status.name());
                        result.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(result);
                        return;
                    } else { // Cancelled
                        // Replaces the status loadPlaylist set, so receivers get
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else { // No filename
                    // With no filename, no file is touched and the result is ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Working on a local copy keeps this expansion consistent if setPlaylist swaps the
                // static during it.
                final Playlist currentPlaylist = Radio72816_PlaylistManager.currentPlaylist;
                String id = null;
                if (currentPlaylist != null)
                	id = currentPlaylist.getId();
                if (currentPlaylist != null) {
                    // Missing resource ids default to 0, which getStringArray is then asked to
                    // load, so all four extras are required.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app223365"
                            + ".PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app223365"
                            + ".PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app223365"
                            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app223365"
                            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365"
                            + ".PlaylistManager.extra.FILENAME");
                    // Both a non-empty FILENAME and SAVE_AFTER_EXPANDING true are needed to save
                    // afterwards.
                    final boolean saveAfterExpand = filename != null && !("".equals(filename)) && intent
                            .getBooleanExtra("com.mivorio.dev137436.app223365.PlaylistManager"
                                    + ".extra.SAVE_AFTER_EXPANDING", false);
                    // An earlier CANCEL ends the expansion before resources are read.
                    if (cancelled) {
                    	setStatus(status.CANCELLED_EXPANDING);
                    	broadcastError(null, currentPlaylist.getId());
                    	return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle()).setOwner(currentPlaylist.getOwner());
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies id, title, owner, existing tracks, description, image and
                                // category from the current playlist, then appends the tracks from
                                // the four arrays.
                                playlist = playlistExpander.withTracks(currentPlaylist.getTracks())
                                		.setDescription(currentPlaylist.getDescription()).setImage(currentPlaylist.getImageUrl())
                                		.setCategory(currentPlaylist.getCategory()).addTracks(files, titles, descriptions, trackTypes)
                                		.build();
                            }
                        }
                    }
                    // Checking the expander after build means a CANCEL during track adding still
                    // reports CANCELLED_EXPANDING, even when a playlist came back.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(status.CANCELLED_EXPANDING);
                    	broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is updated before EXPANDED is broadcast, so a later SAVE
                            // writes the expanded playlist.
                            Radio72816_PlaylistManager.currentPlaylist = playlist;
                            result.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.getId());
                            sendBroadcast(result);
                        }
                        if (saveAfterExpand) {
                            // Sends a second broadcast, PLAYLIST_SAVED or ERROR, and moves the
                            // status on from EXPANDED through SAVING.
                            savePlaylist(playlist, filename);
                        } 
                    } else {
                        // Reached when build returned null or no resources were available.
                        setStatus(status.ERROR_EXPANDING);
              	        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist, the ERROR broadcast carries neither filename nor
                    // id.
                    setStatus(status.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } 
                       
            else if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.action.SAVE".equals(action)) {
                // Set up front so isSavingOrExpanding reports true while the request is handled,
                // before savePlaylist checks its arguments.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365"
                        + ".PlaylistManager.extra.FILENAME");
                // Uses the shared playlist as it stands now. A null one ends in ERROR_SAVING.
                savePlaylist(Radio72816_PlaylistManager.currentPlaylist, filename);
            } else if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Called on the main thread for every delivered intent before IntentService queues it, so
     * CANCEL can reach running work right away by setting the flag, cancelling the store and
     * expander, and calling stopSelf. The CANCEL intent is still queued and then ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// super hands the intent to the worker queue and returns IntentService's restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
