/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The playlist produced is kept in a static field that other code reads and writes through the
 * static accessors. Each action in onHandleIntent sets a starting status, then calls loadPlaylist
 * or savePlaylist or builds an expanded copy, and ends with a status plus a broadcast naming the
 * outcome. The status is mirrored into private SharedPreferences so the static readStatus and is*
 * helpers can query it from any context. CANCEL is intercepted in onStartCommand on the main
 * thread, so it can flag the worker's current job through the volatile fields while that job runs.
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

public class Radio72817_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any single service instance; replaced after a successful load or
	 * expand, read by EXPAND and written to disk by SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
	 * here sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistFile storage;
	/**
	 * The in-memory copy of the last status written by setStatus; broadcastError and the
	 * not-loaded broadcast read it to fill their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed, and the
	 * status records which. A silent cancel leaves the caller's LOADING status in place, and a
	 * silent failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist listToReturn = null;

		storage = new PlaylistFile();
		if (storage != null)
		{
			try
			{
				// Worked age check: with maxAge 86400000 (one day) and a file stamped 90000000 ms
				// before now, age exceeds maxAge and the result is STALE; a timestamp later than
				// now gives a negative age and is also STALE; a maxAge of zero or less skips the
				// check entirely.
				long currentTime = System.currentTimeMillis();

				storage.load(this, filename);

				if (!storage.isCancelled() && !storage.isFailed())
				{
					long age = currentTime - storage.timestamp;

					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						listToReturn = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return listToReturn;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, returning UNKNOWN when the
	 * key is absent; valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				statusToReturn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusToReturn;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			storage = new PlaylistFile(playlist);
			if (storage == null)
			{
				return;
			}
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then the name is committed synchronously, so a readStatus call made
	 * after this returns sees the new value; commit does disk I/O on the calling thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the error status before
	 * calling; filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusToCheck = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
		return statusToCheck == PlaylistStatus.LOADING || statusToCheck == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusToCheck = readStatus(context);
		return statusToCheck == PlaylistStatus.SAVING || statusToCheck == PlaylistStatus.EXPANDING;
	}

	public Radio72817_PlaylistManager()
	{
		super("Radio72817_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A job still pending or running is cancelled unless the status is SAVING, so an
		// in-progress save is left to finish while a load is stopped.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
		{
			storage.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// onStartCommand runs before the intent reaches the worker queue, so a cancel takes
			// effect at once rather than after the current job; super still queues the CANCEL
			// intent, and onHandleIntent ignores it.
			if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (storage != null)
				{
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than 86400000 ms (24 hours) is treated as stale.
				long maxAge = intent.getLongExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// The load counts as cancelled if the service flag, the file task or an
					// expander left over from an earlier EXPAND reports cancellation.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// fetch it through getCurrentPlaylist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						}
						else
						{
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist playlist = null;

				setStatus(PlaylistStatus.EXPANDING);

				if (currentPlaylist != null)
				{
					final String collapsedPlaylistId = currentPlaylist.getId();
					// All four resource ids must be supplied; the default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					final int fileResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
					boolean save = false;

					// A null or empty filename turns off saving after expanding.
					if (filename != null && !"".equals(filename))
					{
						save = intent.getBooleanExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (!cancelled)
					{

						if (currentPlaylist != null)
						{
							final Resources resources = getResources();

							if (resources != null)
							{
								// The expanded playlist copies id, title, owner, description,
								// author, image and date from the current one, then adds tracks
								// from the four string arrays.
								expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle()).setOwner(currentPlaylist.getOwner());
								if (expander != null)
								{
									final String[] fileResIds = resources.getStringArray(fileResId);
									final String[] titleResIds = resources.getStringArray(titleResId);
									final String[] descriptionResIds = resources.getStringArray(descriptionsResId);
									final String[] trackTypeResIds = resources.getStringArray(trackTypesResId);
									playlist = expander.setDescription(currentPlaylist.getDescription()).setAuthor(currentPlaylist.getAuthor()).setImage(currentPlaylist.getImageUrl()).setDate(currentPlaylist.getDate()).addTracks(fileResIds, titleResIds, descriptionResIds, trackTypeResIds).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					}

					// A cancel that arrives during build is detected here, and the collapsed id is
					// reported since the current playlist has not been replaced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist before the broadcast lets receivers of
							// PLAYLIST_EXPANDED read the expanded list.
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(expandedIntent);
						}
						if (save)
						{
							// Saving runs after the broadcast, so EXPANDED is then overwritten by
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}
				}
				else
				{
					// Nothing to expand: the error broadcast carries only the status, with no
					// filename or playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.action.SAVE".equals(action))
			{
				// If there is no current playlist, savePlaylist reports ERROR_SAVING with the
				// given filename.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
