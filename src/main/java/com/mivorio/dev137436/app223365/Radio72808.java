/*
 * Shows one radio playlist as a list screen with play, pause and stop controls, and drives an
 * AudioService and an AudioCacheService that it binds in onStart and unbinds in onStop. The
 * playlist is either built directly from resource arrays or, when those arrays call for expansion,
 * obtained from Radio72808_PlaylistManager through LOAD, EXPAND and SAVE requests whose results
 * return as broadcasts to the playlist receiver. Playback commands go out as service intents.
 * State, position, title and error news comes back through the audio receiver, which calls
 * package-visible helpers such as updatePlaybackUi, updatePlayPauseButtons, setTrackTitle and
 * setTimeText. Most view references are looked up lazily and cleared in onStop, so every use
 * allows null. Scroll position, track-info dialog state and refresh-spinner state survive
 * recreation through preferences and the instance bundle.
 */
package com.mivorio.dev137436.app223365;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio72808 extends SherlockListActivity implements View.OnClickListener
{
private static boolean sEnabled = true;
/**
 * Shared by all instances; onCreate reads its "list" setting when setting up the action bar.
 */
private static ThemeHelper sBannerHelper = new ThemeHelper();

	/**
	 * Current screen index
	 */
	int screenIndex = -1;
	
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast created on first use and then reused by showToast for every message.
	 */
	private Toast toast = null;
	/**
	 * Set by the audio connection outside this class. Together with bindRequested it keeps onStart
	 * from binding twice and tells onStop whether to unbind.
	 */
	boolean serviceBound = false;
	/**
	 * True once bindService has been called for the audio service, even before the connection
	 * reports back. onStop resets it.
	 */
	private boolean bindRequested = false;
	/**
	 * Holds the result of bindService for the cache service, so that only a successful bind is
	 * unbound in onStop.
	 */
	private boolean cacheBound = false;
	
	/**
	 * Each of these three flags gates both the context-menu entry and its handler for ringtone,
	 * notification and alarm. All three start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates the share entry in the context menu and its group 4 handler.
	 */
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action item.
	 */
	private boolean showShareAction = false;
	boolean timeViewVisible = false;

	/**
	 * List scroll state taken in onSaveInstanceState or onRestoreInstanceState, applied to the
	 * ListView once in onResume and then cleared.
	 */
	private Parcelable listState;
	
	/**
	 * True when the resource track arrays call for expansion through the playlist manager. It
	 * decides between loading or expanding and building the list directly, and whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	
	private Radio72808$PlaylistManagerReceiver playlistReceiver;
	private Radio72808$AudioServiceReceiver audioReceiver;
	private Radio72808$SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
	 * the instance bundle, and compared with the no-track string by the audio receiver.
	 */
	String statusText;
	
	/**
	 * The screen's own playlist. The audio service may hold this instance or another one, and
	 * isPlayingThisPlaylist compares the two.
	 */
	Playlist playlist;
	AudioService audioService;
	AudioCacheService cacheService;
	
	/**
	 * Refresh menu item. It is non-null only after onCreateOptionsMenu kept the item, and
	 * showRefreshProgress needs it to show the spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made while refreshItem was null; onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next updateListAdapter call that has a service and a playlist may start track
	 * 0, and then clears the flag.
	 */
	boolean playOnLoad;

	/**
	 * Time text view, found lazily by setTimeText. The audio receiver and updatePlaybackUi also
	 * post positionUpdater on it.
	 */
	TextView timeCurrentView;
	private View trackInfoView;
	/**
	 * True while the track info dialog is showing. It is saved across recreation and decides
	 * whether onSaveInstanceState records the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
    
	private ImageView backgroundImage;

	SeekBar seekBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	boolean cacheServiceBound;
	
	/**
	 * Rotation of the default display, recorded at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	/**
	 * Values for the current track, as viewable in track info
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoTitle;
	
	/**
	 * Scroll offset of the track info dialog. It is saved only while the dialog is showing and
	 * restored with a default of 0.
	 */
	int trackInfoScrollY;
	
	private TextView trackTitleView;
	
	/**
	 * Track whose information is being loaded for the track info dialog
	 */
	AudioItem pendingTrackItem;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	CacheSyncTask cacheSyncTask;
	
	TrackInfoLoader pendingRequest;
	
	/**
	 * Added to list positions and context-menu item ids to turn them into playlist indexes. Being
	 * private and never assigned, it stays 0, so list position and playlist index are the same.
	 */
	private int playlistOffset;
	
	/**
	 * Created with the activity on the main thread. onPrepareDialog posts follow-up tasks on it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set true in onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The running track-info task, kept so that onDestroy can cancel it.
	 */
	PlaybackTask currentTask;
	
	/**
	 * The same connection object must be passed to bindService and unbindService, so the audio
	 * service is always bound and unbound through this field.
	 */
	private ServiceConnection audioConnection = new ServiceConnectionC(this);
	
	/**
	 * Connection to the audio cache service
	 */
	private ServiceConnection cacheConnection = new CacheConnectionC(this);
	
	/**
	 * Used to blink the progress indicator when paused
	 */
	ProgressTimer indicator = new ProgressTimer(new BlinkRunnableC(this));
	
	/**
	 * Keeps the time indicator up-to-date while the player is running
	 */
	Runnable positionUpdater = new ProgressRunnableC(this);
	
	/**
	 * Builds the share text for one item. A non-empty title gets whichever of album, artist and
	 * year are present, in parentheses. Example: title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)". With no title the URI is used bare. A non-empty result is wrapped in
	 * R.string.listening_to; otherwise "" is returned.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		
		if (audioItem != null) {
			nowPlaying = audioItem.getTitle();
			
			if (nowPlaying == null || nowPlaying.length() == 0) {				
				// With no title, the URI alone is used and shouldShareUri is not consulted.
				String title = audioItem.getUri();
				
				if (title != null && title.length() > 0)
					nowPlaying = audioItem.getUri();
				else
					nowPlaying = "";
			}
			else {
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				
				if (album != null && album.length() > 0)
					hasAlbum = true;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				if (year != null && year.length() > 0)
					hasYear = true;
				
				if (hasAlbum || hasArtist || hasYear) {
					// Present parts are joined with ", " in the order album, artist, year. For
					// example, artist "B" and year "2001" with no album give " (B, 2001)".
					nowPlaying += " (";
					
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
							if (hasYear)
								nowPlaying += ", " + year;
						}
						else if (hasYear)
							nowPlaying += ", " + year;
					}
					else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else
						nowPlaying += year;
					
					nowPlaying += ")";
				}
				// Only titled items can have the URI appended, after a single space.
				if (audioItem.shouldShareUri()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying = nowPlaying + audioItem.getUri();
				}
			}
		}
		
		// An empty result stays empty, so both callers substitute the app title themselves.
		if (nowPlaying.length() > 0)
			nowPlaying = Radio72808.this.getString(R.string.listening_to, nowPlaying);
		
		return nowPlaying;
	}
	
	/**
	 * Sets the specified file as one of the ringtone, notification, or alarm.
	 * @param index index of the file in the current playlist
	 * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone radio for TYPE_RINGTONE. Each failure shows its own toast instead of
		// starting the service.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				
				// An invalid index leaves audioItem null and leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						/**
						 * Start the SetRingtoneService to set the audio file
						 */
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service gets the item, the playlist's folder and the type.
						// SetRingtoneReceiver, registered in onStart, listens for its RINGTONE_SET
						// and ERROR broadcasts.
						intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager service to load the saved JSON file, passing the maximum age
		// through. The outcome comes back to the playlist receiver as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.action.LOAD", null, Radio72808.this, Radio72808_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72808_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(intent);
	}
	
	/**
	 * Updates the list adapter for a new playlist and restores the list position.
	 * Starts the first track if a refresh requested it.
	 * @param listView playlist list to update
	 */
	void updateListAdapter(ListView listView) {
		if (listView == null)
			return;
		
		// The first call creates the adapter; later calls put the new playlist into the existing
		// adapter.
		if (getListAdapter() == null)
		    setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio72808));			
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Restores the first visible row and its pixel offset stored by savePlaybackPosition. Both
		// default to 0.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			final int top = prefs.getInt("listTop", 0);
			
			getListView().setSelectionFromTop(index, top);
		}
		
		// A pending play request starts track 0 only if the service is idle, or active with
		// another playlist, so this list is not restarted while it plays. The flag is cleared in
		// either case, but it stays set while the service or playlist is null.
		if (playOnLoad && playlist != null && audioService != null) {
			boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
			if (audioService.isIdle() || (audioService.isActive() && !playingThisPlaylist))
				playTrack(0);
			playOnLoad = false;
		}
	}
	
	/**
	 * Sets playlist mode for both this activity's playlist and the audio service's
	 * @param playlistMode
	 * @param toastText toast text, optional
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastText) {
		// Both playlists are updated, because the service may hold a different object from the
		// screen's.
		if (playlist != null)
			playlist.setPlaylistMode(playlistMode);
		
		Playlist servicePlaylist = null;
		
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(playlistMode);
		
		// Saved as the enum name under PLAYLIST_MODE in the shared AudioActivity preferences.
		// commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}		

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * Sets repeat mode for both this activity's playlist and the audio service's
	 * @param repeatMode
	 * @param toastText toast text, optional
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		// The service is told through its own setRepeatMode, while setPlaylistMode edits the
		// service's playlist directly.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved as the enum name under REPEAT_MODE, next to PLAYLIST_MODE.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}		

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created once with empty text; each message then replaces the text and shows the same
			// Toast.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Shows the "pause" button while this activity's playlist is playing,
	 * otherwise the "play" button.
	 * @param playing
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only if the service holds this screen's playlist, so a different list
		// playing does not switch this screen to pause. When both views are found, exactly one of
		// them is visible after the call.
		boolean status = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (status)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (status)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Determines if the given track is available in the download cache
	 */
	boolean isCached(String uri) {
		// False whenever the cache service is unbound or the URI is empty. Otherwise it checks
		// whether a file exists at the path the cache service gives for the URI.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	
	/**
	 * Starts playback of the track indicated by the given index. Sets up the
	 * audio service and starts playback if necessary.
	 * @param index
	 */
	void playTrack(int index) {
		// The index is stored in the playlist first, and the same index goes into TRACK_INDEX of
		// the play intent.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// Needs a list adapter. The track is fetched from the adapter by the same index, and a
		// null track sends nothing.
		AudioItem track = (AudioItem)getListAdapter().getItem(index);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio72808.this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				
				// Clearing this reference makes the next updatePlaybackUi take the title from the
				// service again, since it sets the title only while trackTitleView is null.
				trackTitleView = null;
				
				// Without a bound service the play intent is also used to bind. Otherwise the UI
				// is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
					updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track and playback state where possible
	 * @param newPlaylist
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. When the service has a playlist whose
		// content differs from the screen's playlist, the new list is handed over only if it is
		// the same playlist by isSamePlaylist, and the service's current track is looked for in
		// it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index is kept only when its item matches the service's
					// current item. Otherwise the current item is searched for, then its URI. For
					// example, item not found but URI found at 4 gives 4, while -1 leaves the new
					// list's index as it was.
					if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							/**
							 * Try to find a matching item, then a matching URL
							 */
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
						}
						else
							currentIndex = -1;
					}
					
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new list takes the service's playback state, also when the lists were equal.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no playlist, in which case the new list is given
			// over as is.
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}

	void setTimeText(String timeText) {
		// The view is looked up on first use and again after onStop clears view references.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}
	
	/**
	 * Returns human-readable version of the ringtone type constant
	 * @param ringtoneType
	 * @return
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String defaultName = null;
		
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			defaultName = getString(R.string.ringtone);				
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			defaultName = getString(R.string.notification_sound);				
			break;
		case RingtoneManager.TYPE_ALARM:
			defaultName = getString(R.string.alarm_sound);				
			break;
		default:
			// Any other value throws, so callers must pass one of the three RingtoneManager
			// constants.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return defaultName;
	}
	
	void setTrackTitle(String trackTitle) {
		// statusText is updated first, so the text is kept even if the view cannot be found.
		statusText = trackTitle;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
	
	final void expandPlaylist() {		
		Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72808_PlaylistManager.class);

		// The playlist is built without tracks and published through setCurrentPlaylist before the
		// EXPAND request. The request carries the four resource array ids and asks the manager to
		// save after expanding.
		Playlist playlist = new PlaylistExpander(this)
				.setPath("Radio72808/radio_playlist_223365_137436_72808")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();

		// On success the spinner starts and the result comes back as PLAYLIST_EXPANDED or ERROR.
		// On failure a toast is shown and the list is shown again with the playlist the screen
		// already has.
		if (playlist != null) {
			Radio72808_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72808_track_files);
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72808_track_titles);
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72808_track_descriptions);
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72808_track_types);
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72808_playlist.json");
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	final PlaylistMode getPlaylistMode() {		
		// Takes the mode from the screen's playlist, then from the service, then falls back to
		// SEQUENTIAL.
		PlaylistMode playlistMode = null;

		if (playlistMode == null) {	
			if (playlist != null)
				playlistMode = playlist.getPlaylistMode();
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		}
		
		return playlistMode;
	}
	
	private void savePlaybackPosition() {		
		// Stores the first visible row and the pixel top of its view, 0 when the list has no
		// child. updateListAdapter reads them back.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				// Playback state name and current index are written only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Determines if the currently running playlist is the same as this
	 * activity's playlist
	 * 
	 * @return true if the activity's playlist is the same as the one in the service
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Builds a share intent from one of the possible sources for the current
	 * playing text.
	 * @return
	 */
	private Intent buildShareIntent() {
		String nowPlaying = "";
		
		// With an active service, the service's now-playing text is used unless it equals the
		// no-track string, and the current item's URI is appended when it may be shared.
		if (audioService != null && audioService.isActive()) {
			String track = audioService.getNowPlayingText();
			
			if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, track);
			}
			
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (nowPlaying.length() > 0)
					nowPlaying = nowPlaying + " ";
				nowPlaying = nowPlaying + audioItem.getUri();
			}
		}
		else {
			// Otherwise the screen's current item is described by buildNowPlayingText; index -1
			// means no current item.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
		}
		
		// Falls back to the app title for this screen.
		if (nowPlaying.length() == 0)
			nowPlaying = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
				
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	    
		return shareIntent;
	}
	
	/**
	 * Starts the indeterminate progress action view
	 */
	private void showRefreshProgress() {
		// Without a refresh item, the request is kept in progressPending for onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);			
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	/**
	 * Hides the indeterminate progress action view
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			// The spinner is removed if shown, and any pending request is dropped.
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Updates time and track indicators from the audio service, if
	 * the audio service is available and it is playing this activity's
	 * playlist
	 */
	final void updatePlaybackUi() {
		// Nothing changes unless the service holds this screen's playlist.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
			    // The title is taken from the service only while the view reference is null, which
			    // playTrack and onStop cause.
			    if (trackTitleView == null) {
			        setTrackTitle(audioService.getNowPlayingText());
			    }
			    // A position of -1 shows 0:00; any other value goes through TimeFormat.
			    int duration = audioService.getPosition();
			    if (duration != -1)
			    	setTimeText(TimeFormat.format(duration));
			    else
		            setTimeText("0:00");

			    if (audioService.isPlaying()) {				
                    // Schedules positionUpdater one second later, and only while playing. Without
                    // the time view nothing is posted.
                    if (timeCurrentView != null)
                    	timeCurrentView.postDelayed(positionUpdater, 1000);
			    }
			}
            else {
                setTimeText("0:00");
            }
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.action.SAVE", null, Radio72808.this, Radio72808_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72808_playlist.json");
		// The screen's playlist is published to the manager before the SAVE request, which names
		// only the file.
		Radio72808_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {			
		// ActivityTracker is told before the default back handling runs.
		ActivityTracker.onBackPressed(this);
		
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		
		int id = v.getId();
    	
    	if (id == R.id.play) {
    		// Play gives the screen's playlist to the service and asks it to play the playlist's
    		// current index, or 0 with no playlist. PLAYER_TYPE 3 is the same value onStart sends.
    		if (audioService != null) {
        		audioService.setPlaylist(playlist);
    			audioService.prepare();
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio72808.this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
    		}
    	}
    	else if (id == R.id.pause) {
    		if (audioService != null) {
    			Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio72808.this, audioService.getClass());
    			startService(serviceIntent);
    		}
    	}
    	else if (id == R.id.stop) {
    		if (audioService != null) {
    			Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio72808.this, audioService.getClass());
    			startService(serviceIntent);
    		}
    	}
	    else if (id == R.id.prev) {
    		// Prev goes to the service only when it holds this playlist. Otherwise it only moves
    		// the screen's own current index and redraws the rows.
    		if (isPlayingThisPlaylist()) {
        		Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio72808.this, audioService.getClass());
    			startService(serviceIntent);
   		}
   		else if (playlist != null) {
		    	playlist.previous();
		    	BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
   		}
   		else {
   			Toast.makeText(Radio72808.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
	    else if (id == R.id.next) {
    		// Next works the same way, moving the local index with AdvanceMode.MANUAL.
    		if (isPlayingThisPlaylist()) {
        		Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio72808.this, audioService.getClass());
    			startService(serviceIntent);
   		}
   		else if (playlist != null) {
		    	playlist.next(AdvanceMode.MANUAL);
		    	BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
   		}
   		else {
   			Toast.makeText(Radio72808.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else if (id == R.id.indicator_shuffle_box) {
	    	// Any mode other than SEQUENTIAL counts as shuffle on and switches to SEQUENTIAL.
	    	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	    		setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
	    	else {
	    		setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
	    	}
	    }
	    else if (id == R.id.indicator_repeat_box) {
	    	// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist it starts from
	    	// OFF and goes to ONE_TRACK.
	    	RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	    	
	    	switch (repeatMode) {
	    	case OFF: 
	    		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    		break;
	    	case ONE_TRACK:
	    		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    		break;
	    	case ALL_TRACKS:
	    		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	    		break;
	    	default:
	    		break;
	    	}
	    }
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Item ids carry the list position and group ids the action. An id of -1 goes to the
		// superclass.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		index += playlistOffset;
		
		switch (item.getGroupId())
		{
		// Download-and-listen and plain download differ only in the autoplay flag. Live streams
		// and non-downloadable items are skipped. A bound cache service is called directly,
		// otherwise a DOWNLOAD intent starts it.
		case 11:
			/*
			 * Download and listen
			 */
			if (playlist != null) {
				AudioItem audioItem = null;
				
				if (playlist != null)
					audioItem = playlist.getItem(index);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.getType().isLiveStream()) {
					break;
				}
				else if (cacheService != null)
					cacheService.requestDownload(audioItem.getUri(), false, true);
				else {
					Intent intent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", audioItem.getUri());
					intent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", true);
					this.startService(intent);
				}
			}
			break;
			
		case 12:
			/* 
			 * Download
			 */
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.getType().isLiveStream()) {
					break;
				}
				else if (cacheService != null)
					cacheService.requestDownload(audioItem.getUri(), false, false);
				else {
					Intent intent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", audioItem.getUri());
					intent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
					this.startService(intent);
				}
			}
			break;

		case 13:
			/*
			 * Delete download
			 */
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.getUri());
			}
			break;

		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					/**
					 * Get track information
					 */
					audioItem.getType().isLiveStream();
					pendingTrackItem = audioItem;
					// Dialog 3 is the track-info progress dialog; its onPrepareDialog starts the
					// loading for pendingTrackItem.
					this.showDialog(3);
				}
			}
			break;
			
		case 4:
			// Shares one row's text and, like buildShareIntent, falls back to the app title.
			if (shareAllowed) {
				Intent shareIntent = null;
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String nowPlaying = buildNowPlayingText(audioItem);
						
						if (nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
						
						shareIntent = new Intent(Intent.ACTION_SEND);
					    shareIntent.setType("text/plain");
					    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else
						Toast.makeText(Radio72808.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Radio72808.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				if (shareIntent != null)
					Radio72808.this.startActivity(shareIntent);
			}
			break;
		
		case 1:
			// Each of the three actions runs only when its allowed flag is set, matching the
			// entries onCreateContextMenu adds.
			if (ringtoneAllowed)
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if (notificationAllowed)
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if (alarmAllowed)
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;

		case 18:
			if (audioService != null && playlist != null) {
				boolean changed;
				
				// If the row is the service's current track of this playlist, the player is
				// released before the cache size is set to 0. Otherwise the size is reset only
				// with a bound cache service. Rows are redrawn only when something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					/**
					 * The selected track is the one playing, so release the player first
					 */
					audioService.prepare();
					audioService.setAutoResume(false);
					audioService.releasePlayer();
					
					if (cacheService != null)
						cacheService.setSize(playlist.getEntry(index), 0);
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setSize(playlist.getEntry(index), 0);
					changed = true;
				}
				else
					changed = false;
				
				if (changed) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
    		
		case 19:
			/*
			 * Delete file
			 */
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// A bound cache service deletes directly; otherwise a DELETE intent starts the
					// service with the item's URI.
					if (cacheService != null)
						cacheService.deleteItem(audioItem.getUri());
					else {
    					Intent intent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", audioItem.getUri());
    					this.startService(intent);
					}
				}
			}
			break;
			
        case 14:
        	// Groups 14 and 15 both play the selected row.
        	playTrack(index);
        	break;
        	
        case 15:
        	playTrack(index);
    		break;
    		
        case 16:
        	// Pause and stop act only when the row is the service's current track of this
        	// playlist.
        	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        		audioService.prepare();
        		audioService.setAutoResume(false);
        		startService(new Intent(audioService.getPauseAction(), null, Radio72808.this, audioService.getClass()));
        	}
    		break;
    		
        case 17:
        	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        		audioService.prepare();
        		audioService.setAutoResume(false);
        		startService(new Intent(audioService.getStopAction(), null, Radio72808.this, audioService.getClass()));
        	}
    		break;
    		
        default:
    		return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {				
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			// If inflate gives no view, the stub is hidden.
			View controls = stub.inflate();
			if (controls == null)
				stub.setVisibility(View.GONE);
			else {
				TextView titleView = (TextView)controls.findViewById(R.id.track_title);
				if (titleView != null) {
					// parseColor throws IllegalArgumentException on a bad color string, and the
					// view then keeps its color.
					try {
						titleView.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
				
        playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
	    pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

        // The screen index is looked up only when it is still -1.
        if (screenIndex == -1)
            screenIndex = UiHelper.getScreenIndex(this);

        final ActionBar actionBar = this.getSupportActionBar();
        
        if (actionBar != null) {    		
			UiHelper.setupActionBar(actionBar, false, sBannerHelper.getSetting(this, "list"));
			UiHelper.showScreenInActionBar(this, actionBar, screenIndex);
        }

		ListView listView = getListView();
		// Long presses on rows then reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio72808_background_image);
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
			frostingView.setBackgroundColor(0x7f333333);
		
		boolean startLoadingTrackInfo = false;
		
		// Restores the track-info fields, title text and spinner flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			/**
			 * Continue getting or showing track information
			 */
			startLoadingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	    	statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			// A spinner request from before recreation is replayed once the menu exists.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
    	
		
		playOnLoad = false;
		
		// When the manager is idle, an expandable list is loaded from its saved file, with maximum
		// age 0 if track info has to be resumed and 86400000 ms, 24 hours, otherwise; the result
		// comes back through the playlist receiver. A list that is not expandable is built here
		// from the resource arrays.
		if (!Radio72808_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio72808_track_types, R.array.Radio72808_track_files);
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			loadPlaylist(((showingTrackInfo || startLoadingTrackInfo) ? 0L : 86400000L));
    		}
    		else {    		
    			playlist = new PlaylistExpander(this)
    					.setPath("Radio72808/radio_playlist_223365_137436_72808")
    					.addTracks(this, 
    							R.array.Radio72808_track_files,
    							R.array.Radio72808_track_titles,
    							R.array.Radio72808_track_descriptions,
    							R.array.Radio72808_track_types)
    					.setSource(PlaylistSource.AUTOMATIC)
    					.setPlaylistMode(getPlaylistMode())
    					.setRepeatMode(RepeatMode.OFF)
    					.setOwner(getClass().getName())
    					.build();
	
    			updateListAdapter(listView);
    		}
    	}
		else {
			// While the manager is still loading or expanding, the flags are recomputed only on a
			// fresh start, and the spinner is shown if an expand is running. The result still
			// arrives through the receiver registered in onStart.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio72808_track_types, R.array.Radio72808_track_files);
			}
			if (Radio72808_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		    	
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);
		
		ActivityUpdater.init(this);
		
    	Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (currentDisplay != null)
    		displayRotation = currentDisplay.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// menuInfo is cast to AdapterContextMenuInfo; only the list view is registered for this
		// menu.
		AdapterView.AdapterContextMenuInfo listViewMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int position = listViewMenuInfo.position + playlistOffset;
		
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());

				// Item ids hold the raw list position; onContextItemSelected adds playlistOffset
				// again.
				menu.add(6, listViewMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
	    	else
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// The ringtone entry also needs a phone radio, the same check setAsRingtone makes.
			if (ringtoneAllowed && isPhoneAvailable())
				menu.add(1, listViewMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, listViewMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, listViewMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, listViewMenuInfo.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can reach its fields.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new ClearFlagOnClick(this))
				.setOnCancelListener(new ResetFlagOnCancel(this));
			
			dialog = builder.create();
			break;
		
		case 0:
			dialog = DialogFactory.create(this);
			break;
			
		case 3:
			// Indeterminate dialog shown while information for pendingTrackItem loads. Cancelling
			// it goes to CancelTaskOnCancel.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskOnCancel(this));
			
			dialog = progressDialog;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    
	    // The share action gets its intent when the menu is built, so its text reflects the
	    // playback state at that moment.
	    if (showShareAction) {
	    	final MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
				final ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(buildShareIntent());
			}
	    }
	    else
	    	menu.removeItem(R.id.share);
	    
	    inflater.inflate(R.menu.default_options_menu, menu);
	    
	    // Keeps the refresh item only for expandable lists, and replays a spinner request made
	    // before the menu existed.
	    if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);
		    if (progressPending)
		    	showRefreshProgress();
	    }
	    else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();
		
		// Cancels any running track-info task and drops the pending item.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		
		pendingTrackItem = null;
		
		this.audioService = null;
		
		// Drops the background image drawables along with the view reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position plus playlistOffset gives the playlist index; a negative index plays
		// nothing.
		int index = position + playlistOffset;
		
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		// The scroll position is saved first, so the rebuilt list can restore it in
		// updateListAdapter.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio72808.this, audioService.getClass());
 				startService(intent);
 			}
			handled = true;
			break;
		case R.id.share:
			handled = true;

			startActivity(buildShareIntent());
			break;

		// The two shuffle items leave handled false, so UiHelper and then the superclass also
		// receive them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
			    setRepeatMode(RepeatMode.ONE_TRACK, null);
			    handled = true;
			}
			break;

		case R.id.repeat_mode_all:			
			if (playlist != null) {
			    setRepeatMode(RepeatMode.ALL_TRACKS, null);
			    handled = true;
			}				
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Items not handled here are offered to UiHelper, then to the superclass.
		if (!handled) {
			handled = UiHelper.handleOptionsItem(this, item);
		}
		
		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		
		super.onPause();
		
		// Saves the scroll position and current track each time the screen pauses.
		savePlaybackPosition();
	    
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 fills title, artist, album, year, shoutcast and description from the trackInfo
		// fields. An empty value hides its heading, line and text, and a missing title shows
		// track_has_no_title.
		if (id == 2) {
			{
			 	if (showingTrackInfo && trackInfoView != null) {
			 		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			 		if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				 			titleText.setText(trackInfoTitle);
				 		else
				 			titleText.setText(getString(R.string.track_has_no_title));
			 		}
			 		
			 		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			 		View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				 		if (artistHeading != null)
				 			artistHeading.setVisibility(View.VISIBLE);
				 		if (artistLine != null)
				 			artistLine.setVisibility(View.VISIBLE);
				 		if (artistText != null) {
				 			artistText.setText(trackInfoArtist);
				 			artistText.setVisibility(View.VISIBLE);
				 		}
					}
					else {
				 		if (artistHeading != null)
				 			artistHeading.setVisibility(View.GONE);
				 		if (artistLine != null)
				 			artistLine.setVisibility(View.GONE);
				 		if (artistText != null)
				 			artistText.setVisibility(View.GONE);
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			 		View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				 		if (albumHeading != null)
				 			albumHeading.setVisibility(View.VISIBLE);
				 		if (albumLine != null)
				 			albumLine.setVisibility(View.VISIBLE);
				 		if (albumText != null) {
				 			albumText.setText(trackInfoAlbum);
				 			albumText.setVisibility(View.VISIBLE);
				 		}
					}
					else {
				 		if (albumHeading != null)
				 			albumHeading.setVisibility(View.GONE);
				 		if (albumLine != null)
				 			albumLine.setVisibility(View.GONE);
				 		if (albumText != null)
				 			albumText.setVisibility(View.GONE);
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			 		View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
				 		if (yearHeading != null)
				 			yearHeading.setVisibility(View.VISIBLE);
				 		if (yearLine != null)
				 			yearLine.setVisibility(View.VISIBLE);
				 		if (yearText != null) {
				 			yearText.setText(trackInfoYear);
				 			yearText.setVisibility(View.VISIBLE);
				 		}
					}
					else {
				 		if (yearHeading != null)
				 			yearHeading.setVisibility(View.GONE);
				 		if (yearLine != null)
				 			yearLine.setVisibility(View.GONE);
				 		if (yearText != null)
				 			yearText.setVisibility(View.GONE);
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			 		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				 		if (shoutcastHeading != null)
				 			shoutcastHeading.setVisibility(View.VISIBLE);
				 		if (shoutcastLine != null)
				 			shoutcastLine.setVisibility(View.VISIBLE);
				 		if (shoutcastText != null) {
				 			shoutcastText.setText(trackInfoShoutcast);
				 			shoutcastText.setVisibility(View.VISIBLE);
				 		}
					}
					else {
				 		if (shoutcastHeading != null)
				 			shoutcastHeading.setVisibility(View.GONE);
				 		if (shoutcastLine != null)
				 			shoutcastLine.setVisibility(View.GONE);
				 		if (shoutcastText != null)
				 			shoutcastText.setVisibility(View.GONE);
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			 		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				 		if (descriptionHeading != null)
				 			descriptionHeading.setVisibility(View.VISIBLE);
				 		if (descriptionLine != null)
				 			descriptionLine.setVisibility(View.VISIBLE);
				 		if (descriptionText != null) {
				 			descriptionText.setText(trackInfoDescription);
				 			descriptionText.setVisibility(View.VISIBLE);
				 			
				 			// The scroll is posted to the view rather than done at once, so it
				 			// runs after the new text has been set.
				 			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				 			if (scrollView != null) {
				 				scrollView.post(new ScrollToPositionTask(Radio72808.this, scrollView));
				 			}
					 	}
					}
					else {
				 		if (descriptionHeading != null)
				 			descriptionHeading.setVisibility(View.GONE);
				 		if (descriptionLine != null)
				 			descriptionLine.setVisibility(View.GONE);
				 		if (descriptionText != null)
				 			descriptionText.setVisibility(View.GONE);
					}
			 	}
			}
		}
		else if (id == 3) {			
			// Live streams go through ExpandTask. Other items go through MetadataTask for assets
			// or FileInfoLoader for other URIs. The started task is stored in currentTask.
			if (pendingTrackItem != null) {
				if (pendingTrackItem.getType().isLiveStream()) {
					final AudioItem pendingItem = pendingTrackItem;
					
					pendingTrackItem = pendingItem;
					
			    	MetadataListenerC listener = new MetadataListenerC(this, pendingItem);
					
			    	ExpandTask expandTask = new ExpandTask(listener);
			    	
			    	currentTask = expandTask;
		        	expandTask.execute(pendingItem.getUri());
				}
				else {
					final AudioItem pendingItem = pendingTrackItem;
					
					pendingTrackItem = pendingItem;
			    	StationInfoHandler handler = new StationInfoHandler(this, pendingItem);
					
			    	if (pendingItem.isAsset()) {
			    		MetadataTask metadataTask = new MetadataTask(handler);

			    		currentTask = metadataTask;
			    		
	        			try {
							String assetName = pendingItem.getUri();
							String audioFolder = (playlist != null) ? playlist.getFolder() : null;
							// The asset path is the playlist folder, "/", then the URI, or the URI
							// alone when there is no folder. For example, folder "a" and URI
							// "b.mp3" give "a/b.mp3".
							String fileName = ((audioFolder == null || "".equals(audioFolder)) ? assetName : audioFolder + "/" + assetName);
							
							metadataTask.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							
							// If the asset cannot be opened, the pending state is cleared and
							// PlayTrackTask is posted with the item.
							currentTask = null;
							pendingTrackItem = null;
							if (this.handler != null)
								this.handler.post(new PlayTrackTask(this, pendingItem));
						}
			    	}
			    	else {
			    		FileInfoLoader fileTask = new FileInfoLoader(handler);
			    		currentTask = fileTask;
			    		fileTask.execute(pendingItem.getUri());
			    	}
				}
			}
			else if (this.handler != null)
				this.handler.post(new TrackInfoErrorTask(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists react. An EXPANDED status runs expandPlaylist again, SAVED reloads
		// from file with the 24-hour limit, and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			
			PlaylistStatus status = Radio72808_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

    	// Kept until onResume applies it to the list.
    	listState = savedInstanceState.getParcelable("listState");
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			// Applied once and then cleared, so later resumes do not jump back.
			getListView().onRestoreInstanceState(listState);
			
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
	    return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state is kept in the field as well as in the bundle.
		this.listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", this.listState);
		
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is recorded only while the dialog shows a found scroll view;
		// otherwise the key is left out and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
	 		View scrollView = trackInfoView.findViewById(R.id.scrollview);
	 		if (scrollView != null) {
	 			trackInfoScrollY = scrollView.getScrollY();
	 			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	 		}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Spinner and refresh flags are saved so that onCreate can rebuild the menu state.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
    	ActivityTracker.onStart(this);
		
		UiHelper.updateActionBar(getSupportActionBar(), screenIndex);
		
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// Binds the audio service once per start; onStop resets both flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
	    	final Intent initService = new Intent("com.mivorio.dev137436.app223365.audio.action.START", null, this, AudioService.class);
	    	initService.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
			bindService(initService, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound) {
			// The cache service binds with BIND_AUTO_CREATE, and only a true result is unbound
			// later.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered once per start. onStop unregisters it and nulls
		// the field, so the next start registers it again.
		if (this.audioReceiver == null) {
			/**
			 * UI interaction with the player is handled through broadcasts
			 */
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			if (audioReceiver == null)
				audioReceiver = new Radio72808$AudioServiceReceiver(this);
			
			if (audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Radio72808$SetRingtoneReceiver(this);
			
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		
		if (playlistReceiver == null) {
			/**
			 * Listen for messages indicating status of playlist load and save actions.
			 */
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Radio72808$PlaylistManagerReceiver(this);
			
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		
		// Brings the controls in line with a service that may already be playing this list.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		/**
		 * Save the current playlist
		 */
		if (playlistExpandable && !Radio72808_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called when bound or while a bind is pending; the flags are reset so
		// the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			
			serviceBound = false;
			bindRequested = false;
		}

		// The cache service reference is dropped with the binding, so cache actions fall back to
		// intents until it is bound again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are forgotten so that the next start looks them up again.
		trackTitleView = null;
		
        seekBar = null;

		// A spinner left showing is removed, and any pending spinner request is dropped.
		hideRefreshProgress();
    	
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
