/*
 * Drives a radio track list screen. It builds or loads the playlist, shows it in the list, and
 * controls playback through a bound AudioService and downloads through a bound AudioCacheService.
 * Loading, expanding and saving the playlist go to Radio72817_PlaylistManager as service intents.
 * The results return as broadcasts to receivers that onStart registers and onStop removes, and
 * these receivers call back into this class's package-visible fields and methods. Playback
 * commands are intents carrying the service's own actions, and playback UI updates arrive through
 * Radio72817$AudioServiceReceiver. State that must outlive recreation goes into the instance
 * bundle and into preferences. onStart binds and registers, and onStop saves, unbinds and drops
 * cached views.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * The receivers read and write playlist, audioService, seekBar, timeCurrentView, seekUpdater and
 * statusText directly. These fields are therefore package-visible, and changing what they mean
 * changes those classes too.
 */
public class Radio72817 extends SherlockListActivity
		implements View.OnClickListener {
	private static boolean isFirstRun = true;
	private static ThemeHelper themeManager = new ThemeHelper();
	
	/**
	 * -1 means the index has not been resolved yet; onCreate looks it up only while it is still
	 * -1.
	 */
	int screenIndex = -1;
	/**
	 * True when the options menu should keep the refresh item. It follows playlistExpandable on a
	 * fresh create and comes back from the bundle after recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
	 * replays the spinner once it finds the item.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	/**
	 * Scroll state read in onRestoreInstanceState and applied once in onResume, then cleared so
	 * that later resumes keep the current scroll.
	 */
	private Parcelable listState;
	/**
	 * Cleared in onCreate and after the one auto-play attempt in updateListAdapter.
	 */
	boolean playOnLoad;
	private boolean retainingConfig;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * updateNowPlayingUi writes the title only while this is null, so clearing it (playTrack does
	 * too) forces a fresh title from the service.
	 */
	private TextView trackTitleView;	//  reset to null in onStop()
	TextView timeCurrentView;
	SeekBar seekBar;
	private Toast toast = null;
	/**
	 * Added to list positions to get playlist indexes in clicks and context menus; with 0, row 3
	 * maps to index 3.
	 */
	private int playlistOffset;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These three flags and shareEnabled decide which actions onCreateContextMenu adds and which
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * Set before bindService is called so that onStart does not bind a second time while a
	 * connection is still pending. It is cleared only in onStop, which unbinds a made or pending
	 * connection.
	 */
	private boolean bindPending = false;
	/**
	 * Read with bindPending to decide whether onStart and playTrack bind and whether onStop
	 * unbinds.
	 */
	boolean serviceConnected = false;
	/**
	 * Holds bindService's return value. False lets the next onStart try again, and only true makes
	 * onStop unbind.
	 */
	private boolean cacheBound = false;
	boolean timeViewVisible = false;
	private Radio72817$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio72817$SetRingtoneReceiver ringtoneReceiver;
	private Radio72817$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Last text given to setTrackTitle. It is saved in the bundle and compared with no_track by
	 * the audio receiver.
	 */
	String statusText;
	
	Playlist playlist;
	TrackInfoLoader pendingTask;
	AudioService audioService;
	AudioCacheService audioCacheService;

	private final Handler handler = new Handler();
	private ImageView backgroundImage;
	private View trackInfoView;
	/**
	 * The track-info task that onPrepareDialog starts for dialog 3, kept so that onDestroy can
	 * cancel it.
	 */
	PlaybackTask loaderTask;
	private int displayRotation = -1;
	/**
	 * These values fill dialog 2 and are saved in the bundle so the dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info dialog 3 fetches. It is saved as GettingTrackInfo, and a restored value
	 * makes onCreate load the playlist with max age 0.
	 */
	AudioItem trackInfoItem;
	boolean cacheServiceBound;
	TrackInfoTask3 cacheSyncTask;
	
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	
	private ServiceConnection audioCacheConnection = new CacheServiceConnectionAlt(this);

	/**
	 * Started while playback is paused and stopped in the other states by the audio receiver.
	 */
	ProgressTimer seekUpdater = new ProgressTimer(new BlinkRunnableAlt(this));
	/**
	 * Posted on the time view 1000 ms after updateNowPlayingUi runs while the service is playing.
	 */
	Runnable progressTicker = new ProgressUpdateRunnableAlt(this);
	
	/**
	 * Builds "title (album, composer, year)" and leaves out any empty part. For example, title
	 * "Song", album "A" and year "1999" give "Song (A, 1999)". The URI is appended after a space
	 * when the item includes it. With no title, the URI alone is used. A non-empty result is
	 * wrapped in listening_to; otherwise "" is returned.
	 */
	private String getNowPlayingText(AudioItem nowPlaying) {
		String trackText = "";
		if (nowPlaying != null) {
			String title = nowPlaying.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String album = nowPlaying.getAlbum();
				String composer = nowPlaying.getArtist();
				String year = nowPlaying.getYear();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasComposer = (composer != null) && (composer.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Present parts follow the title in the fixed order album, composer, year, joined
				// by ", ". For example, composer "B" and year "2001" with no album give "Song (B,
				// 2001)".
				if (hasAlbum || hasComposer || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasComposer)
							title += ", " + composer;
						if (hasYear)
							title += ", " + year;
					} else if (hasComposer) {
						title += composer;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}				
					title += ")";
				}
				// The URI goes after the parenthesis, so "Song (A)" becomes "Song (A) " followed
				// by the URI.
				if (nowPlaying.shouldShareUri())
					title += " " + nowPlaying.getUri();
				trackText = title;
			} else {
				String link = nowPlaying.getUri();
				if ((link != null) && (link.length() > 0))
					trackText = nowPlaying.getUri();
			}
		}
		// listening_to is a format string that takes the built text as its one argument.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

	/**
	 * Starts SetRingtoneService to use the playlist item at position as the sound of type listId.
	 * It first checks, in turn, that external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream and, for ringtones, the device has phone service. The
	 * first failing check shows its own toast and nothing is started. listId must be one of the
	 * three RingtoneManager types, because getSoundTypeName throws for any other. The outcome
	 * arrives later as a broadcast to SetRingtoneReceiver.
	 */
	private void setItemAsSound(int position, int listId) {
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(Radio72817.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(listId)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (listId == RingtoneManager.TYPE_RINGTONE)){
						Toast.makeText(Radio72817.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the sound type as
						// extras.
						Intent ringtoneIntent =
								new Intent(Radio72817.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						ringtoneIntent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", listId);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(Radio72817.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio72817.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
	    } else {
			Toast.makeText(Radio72817.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(listId)),
					Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis is passed
	 * through unchanged. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * playlist receiver turns the latter into expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent(
				"com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.action.LOAD", null,
				this, Radio72817_PlaylistManager.class);
		i.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72817_playlist.json");
		i.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}
	
	/**
	 * The first call creates a PlaylistAdapter, and later calls hand the current playlist to the
	 * existing one. A null list makes the method do nothing.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio72817));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// Now restore the previous list state...
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				// These are the values saveListState wrote: the first visible row and its top
				// offset in pixels. For example, 5 and -20 put row 5 at the top with 20 pixels
				// scrolled out of view.
				int listIndex = pref.getInt("listIndex", 0);
				int listTop = pref.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Auto-play starts track 0 only when the service is idle, or active on another
			// playlist, so a list that is already playing is not restarted. The flag is cleared
			// whenever a playlist and a service both exist.
			if (playOnLoad && (playlist != null) && (audioService != null)) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() ||
					(audioService.isActive() && !sameList)) {
					playTrack(0);
				}
				playOnLoad = false;
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until the service is bound and a playlist is given.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist yet gets the new one as is, with no index or state copied
			// onto it.
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// Index matching is skipped when the service's playlist isEqualTo this activity's
				// playlist field.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service holding a different playlist keeps it, and the method returns
					// without setPlaylist or prepare.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service playlist's current index is kept if the item there is still the
					// service's current item. Otherwise the current item is searched for in the
					// new playlist, first as an item and then by URI. For example, if the playing
					// item is no longer at 4 but sits at 2 in the new list, index 2 is selected.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) ||
						!AudioItem.isSame(servicePlaylist.getItem(trackIndex),
								audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							trackIndex = newPlaylist.indexOf(nowPlaying);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(nowPlaying.getUri());
						} else
							trackIndex = -1;
					}
					// A -1 or out-of-range result leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes the service's playback state so that its rows show the
				// real state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}

	/**
	 * True only when the cache service is bound, uri is non-empty and a file exists at the cache's
	 * path for it; each call checks the disk.
	 */
	boolean isItemCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist object, then stores
	 * its name under PLAYLIST_MODE in a shared preferences file. commit writes synchronously. A
	 * null or empty msg shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String msg) {
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		Playlist apl = audioService != null ?
				audioService.getPlaylist() : null;
		if (apl != null)
			apl.setPlaylistMode(mode);
		SharedPreferences pref =
				getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity",
						MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}
	
	/**
	 * Works like setPlaylistMode, except that the service receives the mode through setRepeatMode
	 * and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences pref =
				getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity",
						MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * Reuses one Toast so that quick repeated taps replace the shown text instead of queueing more
	 * toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and this activity's playlist is the
	 * service's; in every other case the play button shows. Each button is looked up again while
	 * its field is null.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean same = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (same)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (same)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	void setCurrentTimeText(String time) {
		if (timeCurrentView == null)
			timeCurrentView =
				(TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}
	
	/**
	 * Selects position in the playlist and asks the service to play it with a start intent
	 * carrying TRACK_INDEX. The item is read through the list adapter, so an adapter must already
	 * be set. Without a bound service nothing happens, not even a bind.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoResume(false);
				Intent i = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				i.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", position);
				startService(i);
				// Clearing the cached title view makes updateNowPlayingUi write the service's
				// now-playing text again.
				trackTitleView = null;
				// Before the connection is made, the same intent is used to bind, and bindPending
				// stops onStart from binding a second time.
				if (!serviceConnected) {
					bindPending = true;
					bindService(i, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else
					updateNowPlayingUi();
			}
		}
	}

	/**
	 * statusText is updated before the view, so the saved bundle and the audio receiver see the
	 * text even when the view is missing.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int listId) {
		String type;
		
		switch (listId) {
		case RingtoneManager.TYPE_RINGTONE: {
			type = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			type = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			type = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + listId);
		}
		}
		return type;
	}
	
	/**
	 * Builds a playlist with the folder path, the current mode, repeat off and this class as
	 * owner, without adding tracks here. It stores that playlist as the manager's current playlist
	 * and starts the EXPAND action with the four track resource arrays and a request to save
	 * afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio72817_PlaylistManager.class);
		PlaylistExpander expander =
				new PlaylistExpander(this).setPath("Radio72817/radio_playlist_223365_137436_72817");
		Playlist pl = expander
				.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (pl != null) {
			Radio72817_PlaylistManager.setCurrentPlaylist(pl);
			i.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72817_track_files);
			i.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72817_track_titles);
			i.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72817_track_descriptions);
			i.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72817_track_types);
			i.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72817_playlist.json");
			i.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			// The spinner runs until the playlist receiver hides it on PLAYLIST_EXPANDED or on an
			// ERROR_EXPANDING status.
			showRefreshProgress();
		} else {
			// When the build fails, the list is redrawn with whatever playlist is already held.
			Toast.makeText(this,
					R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * The mode comes from the activity's playlist, else from the service, else SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its top offset for updateListAdapter, plus the playlist's
	 * playback state and current index. An empty list gives an offset of 0.
	 */
	private void saveListState() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist isSamePlaylist as this activity's. The
	 * audio receiver ignores every broadcast while this is false.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A device with no TelephonyManager counts as having phone service, so only PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((manager == null) ||
				(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Builds a text/plain ACTION_SEND intent. While the service is active, the text is
	 * listening_to around the service's now-playing text, which is skipped when it equals
	 * no_track. The item URI follows when the item allows sharing it. Otherwise the playlist's
	 * current item goes through getNowPlayingText, and if both paths give nothing, the app title
	 * from UiHelper is used.
	 */
	private Intent createShareIntent() {
		String trackText = "";
		if ((audioService != null) && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0)) {
				if (!title.equals(getString(R.string.no_track)))
					trackText = getString(R.string.listening_to, title);
			}
			AudioItem nowPlaying = audioService.getCurrentItem();
			if (nowPlaying != null) {
				if (nowPlaying.shouldShareUri()) {
					// A space is added only when text comes before the URI, so a no_track title
					// shares the URI alone.
					if (trackText.length() > 0)
						trackText += " ";
					trackText += nowPlaying.getUri();
				}
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			trackText = getNowPlayingText(playlist.getCurrentItem());
		if (trackText.length() == 0)
			trackText = getString(R.string.listening_to,
					UiHelper.getAppTitle(this, screenIndex));

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
		return shareIntent;
	}
	
	/**
	 * Without the menu item, the request is remembered in progressPending and applied in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressPending = false;
	}

	 /**
	  * Title, time and buttons are refreshed only while this activity's playlist is the service's.
	  * The title is set only when trackTitleView is null, which is after onStop or playTrack
	  * cleared it, so a title set by a broadcast is not overwritten on each call.
	  */
	 final void updateNowPlayingUi() {
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				// A position of -1 shows as "0:00".
				if (pos != -1) {
					String time = TimeFormat.format(pos);
					setCurrentTimeText(time);
				} else
					setCurrentTimeText("0:00");
				// While playing, progressTicker is posted once, 1000 ms later, through the time
				// view; with no time view nothing is scheduled.
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
				}
			} else
				setCurrentTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so that slot is set
	 * before the SAVE intent is sent.
	 */
	final void savePlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.action.SAVE", null, this,
				Radio72817_PlaylistManager.class);
		i.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72817_playlist.json");
		Radio72817_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Play hands the activity's playlist to the service and starts its current index, or
			// index 0 when there is no playlist. PLAYER_TYPE is passed as 3, the same value
			// onStart binds with.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent countdownIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					countdownIntent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					countdownIntent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
					startService(countdownIntent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				break;
			// Prev and next go to the service only when it holds this playlist. Otherwise only the
			// local current index moves and the list redraws, without starting playback.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter =
						(BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter =
						(BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				break;
			case R.id.indicator_shuffle_box:
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the box toggles
				// between the two.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
				break;
			case R.id.indicator_repeat_box:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
				// mode counts as OFF, so a tap selects ONE_TRACK.
				switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				}
				break;
			}
		}
	}

	/**
	 * The item id carries the adapter position and the group id names the action, as
	 * onCreateContextMenu adds them. playlistOffset is added back here to get the playlist index.
	 * A known group returns true even when its flag stopped the action, and an unknown group goes
	 * to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		Intent i;
		int index = item.getItemId();
		// An id of -1 means no position, so the item goes to super unchanged.
		if (index != -1) {
			index += playlistOffset;
			switch (item.getGroupId()) {
			// Groups 1 to 3 set the item as ringtone, notification or alarm sound, each only while
			// its flag is set.
			case 1:
				if (ringtoneEnabled)
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationSoundEnabled)
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmSoundEnabled)
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			// Sharing one row uses getNowPlayingText for that item and falls back to the app title
			// when that gives "".
			case 4: {
				if (shareEnabled) {
					i = null;
					if (playlist != null) {
						AudioItem nowPlaying = playlist.getItem(index);
						if (nowPlaying != null) {
							String trackText = getNowPlayingText(nowPlaying);
							if (trackText.length() == 0)
								trackText = getString(R.string.listening_to,
										UiHelper.getAppTitle(this, screenIndex));
			
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, trackText);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (i != null)
						startActivity(i);
				}
				break;
			}
			// Group 6 remembers the item and opens dialog 3, whose onPrepareDialog starts the
			// track info load.
			case 6: {
				if (playlist != null) {
					final AudioItem nowPlaying = playlist.getItem(index);
					if (nowPlaying != null) {
						nowPlaying.getType().isLiveStream();
						trackInfoItem = nowPlaying;
						showDialog(3);
					}
				}
				break;
			} case 11: {
				if (playlist != null) {
					AudioItem nowPlaying = playlist.getItem(index);
					if ((nowPlaying != null) && nowPlaying.isDownloadable() &&
						!nowPlaying.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(
									nowPlaying.getUri(), false, true);
						} else {
							i = new Intent(
									"com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", nowPlaying.getUri());
							i.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", true);
							startService(i);
						}
					}
				}
				break;
			} case 12: {
				if (playlist != null) {
					AudioItem nowPlaying = playlist.getItem(index);
					if ((nowPlaying != null) && nowPlaying.isDownloadable() &&
						!nowPlaying.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(
									nowPlaying.getUri(), false, false);
						} else {
							i = new Intent(
									"com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", nowPlaying.getUri());
							i.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			} case 13: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null)
						audioCacheService.cancelDownload(selected.getUri());
				}
				break;
			} case 14: {
				playTrack(index);
				break;
			} case 15: {
				playTrack(index);
				break;
			} case 16: {
				if ((audioService != null) &&
					(playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.prepare();
					audioService.setAutoResume(false);
					i = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				break;
			} case 17: {
				if ((audioService != null) &&
					(playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.prepare();
					audioService.setAutoResume(false);
					i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				break;
			} case 18: {
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null)
							audioCacheService.setSize(playlist.getEntry(index), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getEntry(index), 0);
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			} case 19: {
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selected.getUri());
						} else {
							i = new Intent(
									"com.mivorio.dev137436.app223365.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", selected.getUri());
							startService(i);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else
			handled = super.onContextItemSelected(item);
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		// The controls layout goes into the stub. setInflatedId(-1) lets the inflated root keep
		// its own id, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
			else {
				TextView titleView = (TextView) inflatedView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A colour that fails to parse is ignored and the default text colour
						// stays.
						titleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {}
				}
			}
		}
		

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The screen index is resolved once per instance and later feeds the action bar and the
		// share fallback title.
		if (screenIndex == -1)
			screenIndex = UiHelper.getScreenIndex(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar,
					false,
					themeManager.getSetting(this, "list"));
			UiHelper.showScreenInActionBar(this, actionBar, screenIndex);
		}
		ListView listView = getListView();
		// The list needs to be registered so that a long press calls onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio72817_background_image);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7F333333);

		boolean isfileinfo = false;
		// Track-info fields, status text and refresh flags come back from the bundle. A non-null
		// GettingTrackInfo means a track info fetch was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				isfileinfo = true;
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
			progressPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.playOnLoad = false;
		// While the manager is still loading or expanding, no new load starts, and its broadcast
		// delivers the playlist instead. On a fresh start the refresh flags are worked out here;
		// after recreation they came from the bundle.
		if (Radio72817_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio72817_track_types, R.array.Radio72817_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio72817_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		} else {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio72817_track_types,
						R.array.Radio72817_track_files);
			// An expandable playlist is loaded from the saved file. Max age is 0 when track info
			// was showing or being fetched, and otherwise 24 hours (60 * 60 * 1000 * 24 =
			// 86,400,000 ms).
			if (playlistExpandable) {
				boolean waspaused = showingTrackInfo || isfileinfo;
				needRefreshAction = true;
				loadPlaylist(waspaused ? 0 : 60 * 60 * 1000 * 24);
			} else {
				// A playlist that cannot be expanded is built right here from the four resource
				// arrays and shown at once, with no trip through the manager.
				PlaylistExpander expander =
						new PlaylistExpander(this).setPath("Radio72817/radio_playlist_223365_137436_72817");
				playlist = expander
						.addTracks(this,
							R.array.Radio72817_track_files,
							R.array.Radio72817_track_titles,
							R.array.Radio72817_track_descriptions,
							R.array.Radio72817_track_types)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		} 

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		ActivityUpdater.init(this);

		WindowManager wmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wmanager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Adds one item per enabled action, with the adapter position as item id and the action as
	 * group id, matching the switch in onContextItemSelected. Validity is checked on position plus
	 * playlistOffset. The track info item is added only when the item exists, and the ringtone
	 * item also needs phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = adapterInfo.position + playlistOffset;
		if (playlist != null) { 
			if (playlist.isValidIndex(index)) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.getTitle());
					menu.add(6, adapterInfo.position, 0,
							R.string.audio_context_menu_track_info);
				} else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				if (ringtoneEnabled && hasPhoneService())
					menu.add(1, adapterInfo.position, 0,
							R.string.audio_context_menu_ringtone);
				if (notificationSoundEnabled)
					menu.add(2, adapterInfo.position, 0,
							R.string.audio_context_menu_notification_sound);
				if (alarmSoundEnabled)
					menu.add(3, adapterInfo.position, 0,
							R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, adapterInfo.position, 0,
							R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 0 comes from DialogFactory and dialog 3 is an indeterminate progress dialog.
		// Dialog 2 is the track info view, kept in trackInfoView so that onPrepareDialog and
		// onSaveInstanceState can reach its children.
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 3:
			ProgressDialog progressDialog =
				new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListenerAlt(this));
			dialog = progressDialog;
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClickListenerAlt(this))
					.setOnCancelListener(new CancelListenerAlt(this))
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater =	getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share provider gets its intent once, when the menu is built.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareAction =
						(ShareActionProvider)shareItem.getActionProvider();
				shareAction.setShareHistoryFileName("share_history.xml");
				shareAction.setShareIntent(createShareIntent());
			}
		} else
			menu.removeItem(R.id.share);
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set. It is remembered so that
		// the spinner can attach to it, and a deferred spinner is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels a running track-info task and clears the background image view's drawables before
	 * dropping the view.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		if (loaderTask != null) {
			loaderTask.cancel(true);
			loaderTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * A click plays the row at position plus playlistOffset; a negative index is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = playlistOffset + position;
		if (index >= 0)
			playTrack(index);
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Items that leave handled false go on to UiHelper.handleOptionsItem and then to super. These
	 * are the shuffle items, and the repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the scroll position first so that the rebuilt list scrolls back to it
			// in updateListAdapter.
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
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
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (handled || UiHelper.handleOptionsItem(this, item))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// The list position is saved on every pause, so updateListAdapter restores the latest one.
		saveListState();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields each time it shows. The title falls back to
		// track_has_no_title, and every other section's heading, divider line and text show only
		// when its value is non-empty.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The saved scroll is applied in a posted runnable, which runs after this
						// method returns and the description text is set.
						if (scrollView != null)
							scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the loader for trackInfoItem. A live stream goes to ExpandTask with
			// its URI, an asset to MetadataTask with a file descriptor, and anything else to
			// FileInfoLoader. The task is kept in loaderTask so that onDestroy can cancel it.
			final AudioItem nowPlaying = trackInfoItem;
			if (nowPlaying != null) {
				boolean isstream = nowPlaying.getType().isLiveStream();
				if (isstream) {
					trackInfoItem = nowPlaying;
					
					StreamMetadataCallback callback = new StreamMetadataCallback(this, nowPlaying);
					ExpandTask task = new ExpandTask(callback);
					loaderTask = task;
					task.execute(nowPlaying.getUri());
				} else {
					trackInfoItem = nowPlaying;
					
					MetadataTrackInfoCallbackAlt callback = 
							new MetadataTrackInfoCallbackAlt(this, nowPlaying);
					if (nowPlaying.isAsset()) {
						MetadataTask task = new MetadataTask(callback);
						loaderTask = task;
						try {
							String trackPath =
									nowPlaying.getUri();
							// An asset path gets the playlist folder in front when there is one:
							// folder "f" and URI "a.mp3" open "f/a.mp3".
							String playlistFolder = (playlist != null) ? playlist.getFolder() : null;
							if ((playlistFolder != null) && (!"".equals(playlistFolder)))
								trackPath = playlistFolder + "/" + trackPath;
							AssetFileDescriptor afd = getAssets().openFd(trackPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the fetch is dropped and
							// ShowTrackInfoRunnableAlt is posted for the item, since no task was
							// started.
							loaderTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new ShowTrackInfoRunnableAlt(this, nowPlaying));
						}
					} else {
						FileInfoLoader task = new FileInfoLoader(callback);
						loaderTask = task;
						task.execute(nowPlaying.getUri());
					}
				} 
			} else {
				// With no item to fetch, an error runnable is posted instead.
				if (handler != null)
					handler.post(new TrackInfoErrorRunnableAlt(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// A restarted activity with an expandable playlist re-syncs from the manager's last
		// status. EXPANDED expands again, SAVED reloads with a 24-hour max age, and any other
		// status leaves the list as it is.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio72817_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(60 * 60 * 1000 * 24);
		} 
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The restored scroll state is used once and then cleared.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the list scroll state and everything onCreate reads back: the item whose info is
		// being fetched, the track-info fields and dialog scroll, the status text and the refresh
		// flags.
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		AudioItem nowGetting = trackInfoItem;
		if (nowGetting != null)
			savedInstanceState.putParcelable("GettingTrackInfo", nowGetting);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll is saved only while track info is showing; otherwise the key is absent
		// and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), screenIndex);
		
		// The play mode preference is read again on every start.
		playerType = PodcastPreferences.getPlayMode(this);
		
		// The player service is bound unless it is connected or a bind is pending. bindPending is
		// set first, and onStop clears both flags.
		if (!serviceConnected && !bindPending) {
			bindPending = true;
			Intent countdownIntent = new Intent(
					"com.mivorio.dev137436.app223365.audio.action.START", null, this,
					AudioService.class);
			countdownIntent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
			bindService(countdownIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// A failed cache bind leaves cacheBound false, so the next onStart tries again.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and clears it, so each start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio72817$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio72817$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio72817$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs after binding so that a service already bound shows its title, time and buttons at
		// once.
		updateNowPlayingUi();	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio72817_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding happens after a completed connection and also for a bind still pending here.
		if (serviceConnected || bindPending) {
			unbindService(playerConnection);
			serviceConnected = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			// Clearing audioCacheService makes isItemCached false and sends the context menu's
			// cache actions down their intent paths.
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these views makes the next use look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}
