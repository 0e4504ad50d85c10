/*
 * Serves playlist LOAD, EXPAND and SAVE requests in turn on the IntentService worker thread,
 * choosing the work from the intent action. LOAD reads a saved playlist and accepts it only within
 * a maximum age. EXPAND creates a new playlist from the current one and four string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist links the
 * steps: LOAD and EXPAND store their results there, and EXPAND and SAVE read from it, so it must
 * be filled first. Each step commits a status to private shared preferences, where the static
 * helpers read it, and sends a broadcast; CANCEL is acted on immediately on the calling thread.
 */
package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72814_PlaylistManager extends IntentService {

  /**
   * Shared across instances and kept after the service stops while the process lives; set by a
   * successful LOAD or EXPAND and by setCurrentPlaylist, used as EXPAND's template and as SAVE's
   * input.
   */
  private static Playlist currentPlaylist;

  /**
   * The file task of the latest load or save; onStartCommand and onDestroy mark it cancelled from
   * the main thread, hence volatile.
   */
  private volatile PlaylistFile store;
  private volatile PlaylistExpander expander;
  /**
   * Mirrors the status last written to preferences and is read by broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast, so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and never reset, so later LOAD and EXPAND requests on this instance end
   * as cancelled; SAVE ignores it.
   */
  private volatile boolean cancelled;

  public Radio72814_PlaylistManager() {
    super("Radio72814_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Gives back the stored playlist only when the file is fresh, otherwise null with the reason
   * recorded in the status. Age is the time taken before the read minus the file's stored
   * timestamp. Example: timestamp 2,000 and now 10,000 give an age of 8,000, so a maxAgeMillis of
   * 5,000 yields STALE and null, and 10,000 yields FRESH. A future timestamp gives a negative age,
   * treated as stale unless the max age is 0 or less. A cancelled read sets no status here,
   * whether or not it also failed.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;

    store = new PlaylistFile();

    if (store != null) {
      try {
        long currentTime = System.currentTimeMillis();

        store.load(this, fileName);

        if (!store.isCancelled() && !store.isFailed()) {
          long fileAge = (currentTime - store.timestamp);

          // a non-positive max age means the stored playlist never goes stale
          if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (!store.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException x) {
        // FileNotFoundException is caught ahead of its superclass IOException, so a missing file
        // reports NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException x) {
        x.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Yields the status last committed by setStatus in any instance, or UNKNOWN if none exists yet;
   * Enum.valueOf throws when the stored text names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS")) {
      status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio72814_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty name, or an IOException from the write all end in
   * ERROR_SAVING and an error broadcast with fileName.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      store = new PlaylistFile(playlist);
      if (store != null) {
        try {
          store.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(broadcastIntent);
          // The early return keeps a successful save off the error path below.
          return;
        }
        catch (IOException x) {
          x.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so the status is stored before the caller's next broadcast and is
   * visible to readStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  /**
   * Includes the current status field and adds the file name and playlist id only when non-null,
   * so receivers must treat both as optional.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Based on the persisted status, which remains as last written until setStatus runs again.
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
    // A save in progress is allowed to finish; a load still pending or running is marked
    // cancelled.
    if (status != PlaylistStatus.SAVING && (store != null && (store.isPending() || store.isRunning()))) {
      store.state = TaskState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Called on the single worker thread for one intent at a time in queue order; an action matching
   * no branch is ignored.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
        // A missing extra means a 86,400,000 ms limit, which is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        if (fileName != null && !"".equals(fileName)) {
          playlist = loadPlaylist(fileName, maxAgeMillis);
          // Checked after the load because CANCEL sets these from the main thread while it runs;
          // an expander kept from an earlier EXPAND in this instance counts too.
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The template for later EXPAND and SAVE requests changes only when a load
                // succeeds.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcastIntent);
              }
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status comes from loadPlaylist, for example STALE, NOT_FOUND or ERROR_LOADING,
              // telling receivers why no playlist arrived.
              broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(broadcastIntent);
            }
          }
        }
        else {
          // A null or empty file name fails here before any file is opened.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the static field once, since a successful expansion replaces it with the new
        // playlist.
        Playlist template = currentPlaylist;
        if (template != null) {
          Resources res = null;
          String templateId = template.getId();
          // A resource id extra that is absent arrives as 0 and goes to getStringArray unchanged.
          int filesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
          // A null or empty file name turns saving off.
          boolean isSaveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist = null;
          // A CANCEL received before this point ends the request before any resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, template.getId());
            return;
          }
          else {
            if (template != null && (res = getResources()) != null) {
              // Kept in the field so CANCEL and onDestroy can cancel it while tracks are added and
              // built; it takes the template's id, title, owner, author, description and image.
              expander = new PlaylistExpander(template.getId(), template.getTitle()).setOwner(template.getOwner());
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                playlist = expander.setTitle(template.getTitle()).setAuthor(template.getAuthor()).setDescription(template.getDescription()).setImage(template.getImageUrl())
                  .addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before success, so a cancelled expansion never replaces
          // currentPlaylist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, templateId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
              sendBroadcast(broadcastIntent);
            }
            // Saving happens only on success and after the EXPANDED broadcast, with savePlaylist
            // setting SAVING, SAVED or ERROR_SAVING itself.
            if (isSaveAfterExpanding) {
              savePlaylist(playlist, fileName);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, templateId);
          }
        }
        else {
          // No current playlist means no template, so the error has neither a file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.action.SAVE".equals(action)) {
        // Writes whichever playlist is current when this intent reaches the worker thread.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.action.CANCEL".equals(action)) {
        // do nothing here
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent joins the queue, so cancellation reaches a request
    // still being handled; the queued CANCEL itself does nothing.
    if (intent != null && "com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (store != null) {
        store.state = TaskState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Requests that the service stop, after which onDestroy applies its own cancellation.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
