/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker
 * thread, picking the work by intent action. LOAD reads a stored playlist and keeps it only if it
 * is no older than a maximum age. EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Both LOAD and EXPAND
 * leave their result in the static currentPlaylist, which later EXPAND and SAVE requests read, so
 * a LOAD or a setCurrentPlaylist call must come first. Every step commits its status to private
 * shared preferences for the static helpers and ends with a broadcast, while a CANCEL intent acts
 * at once on the calling thread.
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

public class Radio72813_PlaylistManager extends IntentService {

  /**
   * Shared by all instances and kept after the service stops, for as long as the process lives;
   * written by a successful LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND as its
   * template and by SAVE.
   */
  private static Playlist currentPlaylist;

  /**
   * The file task of the latest load or save; onStartCommand and onDestroy mark it cancelled from
   * the main thread, hence volatile.
   */
  private volatile PlaylistFile store;
  private volatile PlaylistExpander expander;
  /**
   * Mirrors the last status written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read it, so setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND requests on this instance
   * report cancellation; SAVE does not check it.
   */
  private volatile boolean cancelled;

  public Radio72813_PlaylistManager() {
    super("Radio72813_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the stored playlist only if the file is fresh, otherwise null with the reason left in
   * the status. Age is the time taken before the read minus the file's stored timestamp. Example:
   * timestamp 1,000 and now 5,000 give an age of 4,000; with maxAgeMillis 3,000 the status is
   * STALE and null is returned, with 0 or less it is FRESH. A timestamp later than now gives a
   * negative age, which counts as stale unless the max age is non-positive. A read that ends
   * cancelled without failing sets no status here.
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
        else if (store.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException x) {
        // FileNotFoundException is a subclass of IOException and is caught first, so a missing
        // file reports NOT_FOUND rather than ERROR_LOADING.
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
   * Returns the status last committed by setStatus in any instance, or UNKNOWN if none was stored;
   * Enum.valueOf throws if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS")) {
      status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio72813_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and
   * an error broadcast that carries fileName.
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
          broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(broadcastIntent);
          // Returning here keeps a successful save from reaching the error path below.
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
   * commit writes synchronously, so the status is stored before any following broadcast goes out
   * and readStatus callers see it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  /**
   * Carries the current status field; the file name and the playlist id are added only when
   * non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.ERROR");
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
   * These checks rely on the persisted status, which stays as last written until the next
   * setStatus call.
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
    // A save in progress is left to finish, while a pending or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING && (store != null && (store.isPending() || store.isRunning()))) {
      store.state = TaskState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the single worker thread, one intent at a time in arrival order; actions that match
   * none of the branches are ignored.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
        // When the extra is absent the max age is 86,400,000 ms, which is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        if (fileName != null && !"".equals(fileName)) {
          playlist = loadPlaylist(fileName, maxAgeMillis);
          // Checked after the load returns because CANCEL sets these from the main thread while
          // the load runs; an expander left by an earlier EXPAND in this instance also counts.
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successful load replaces the template used by later EXPAND and SAVE
                // requests.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcastIntent);
              }
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
              // ERROR_LOADING, so receivers can tell why nothing was loaded.
              broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(broadcastIntent);
            }
          }
        }
        else {
          // A missing or empty file name is rejected before any file access.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes one snapshot of the static field, since a successful expansion overwrites it with
        // the result.
        Playlist template = currentPlaylist;
        if (template != null) {
          Resources res = null;
          String templateId = template.getId();
          // Each absent resource id extra comes through as 0 and is passed to getStringArray as
          // is.
          int filesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
          // A null or empty file name turns saving off.
          boolean isSaveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist = null;
          // A CANCEL that arrived before this point stops the request before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, template.getId());
            return;
          }
          else {
            if (template != null && (res = getResources()) != null) {
              // Stored in the field so that CANCEL and onDestroy can cancel it while the tracks
              // are added and built; it copies the template's id, title, owner, author,
              // description and image.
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
          // Cancellation takes precedence over a built playlist, so a cancelled expansion never
          // replaces currentPlaylist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, templateId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
              sendBroadcast(broadcastIntent);
            }
            // Runs only on success and after the EXPANDED broadcast; savePlaylist then sets its
            // own SAVING, SAVED or ERROR_SAVING status.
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
          // Without a current playlist there is no template, so the error carries neither a file
          // name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whichever playlist is current at the moment this intent is handled.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.action.CANCEL".equals(action)) {
        // do nothing here
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so the flag and task cancellation take
    // effect while onHandleIntent is still busy with an earlier intent; the queued CANCEL then
    // does nothing.
    if (intent != null && "com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (store != null) {
        store.state = TaskState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the system to stop the service, after which onDestroy applies its own cancellation.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
