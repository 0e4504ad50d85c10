/*
 * Shows a radio playlist built from string-array resources as a list, drives a bound audio service
 * from play, pause, stop, previous and next controls, and offers share, ringtone, track-info and
 * cache actions from menus. onCreate obtains the playlist directly from the resources or, when
 * they are expandable, through the playlist manager service, whose replies reach the receiver
 * classes. onStart binds the audio and cache services and registers three receivers, and onStop
 * undoes all of it, so the cache service and receivers are live only between the two. onPause
 * stores scroll position and playback state in preferences, which refreshList reads back.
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

public class Radio72811 extends SherlockListActivity implements View.OnClickListener {
	private static boolean trackingEnabled = true;
	/**
	 * Static, so every instance shares it; onCreate reads its list theme setting for the action
	 * bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Ids for the showDialog API: onCreateDialog builds each dialog once and onPrepareDialog fills
	 * the two track-info ones each time they show.
	 */
	private final static int DIALOG_ABOUT = 0;
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	private Radio72811$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	PlaybackTask cacheSyncTask;
	/**
	 * Body of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved only while that view exists and restored with
	 * default 0.
	 */
	int trackInfoScrollY;
	/**
	 * Track-info values; onPrepareDialog hides the heading, line and text of any that are null or
	 * empty, and all survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value in the saved state makes onCreate treat
	 * track info as showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata fetch started by onPrepareDialog, cancelled in onDestroy.
	 */
	PlaybackTask metadataTask;
	/**
	 * True when the track resources need expanding by the playlist manager; gates the load in
	 * onCreate, the reload in onRestart and the save in onStop, and survives recreation.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When set, refreshList starts track 0 once if the service is idle or active on another
	 * playlist, then clears it.
	 */
	boolean playOnLoad;
	private boolean retainingInstance;
	/**
	 * List view state from the saved bundle, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Refresh menu item, kept only while needRefreshAction is true; null before the menu exists or
	 * when the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made while refreshItem was null, so onCreateOptionsMenu can show
	 * it later.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Read by onPrepareDialog and onSaveInstanceState before they touch trackInfoView, and by
	 * onCreate to pick the load max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int listOffset;
	/**
	 * The activity's playlist; the playlist manager receiver replaces it, and isPlayingPlaylist
	 * compares it with the service's.
	 */
	Playlist playlist;
	TrackInfoLoader trackInfoLoader;
	SeekBar seekBar;
	TextView timeText;
	private TextView trackTitleText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; saved across
	 * recreation and compared with the no-track string by the audio receiver.
	 */
	String statusText;
	/**
	 * Bound audio service; cleared in onDestroy but not in onStop. Callers test it for null or go
	 * through isPlayingPlaylist, which does.
	 */
	AudioService audioService;
	private Radio72811$AudioServiceReceiver audioServiceReceiver;
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	private Radio72811$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 until onCreate asks UiHelper for it; used for the action bar and the fallback share text.
	 */
	int screenIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single toast reused by showToast so each message replaces the last.
	 */
	private Toast toast = null;
	/**
	 * onStart binds only when both flags are false; onStop unbinds if either is set and clears
	 * both. playTrack binds when serviceBound is false.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	/**
	 * Each flag both adds its context-menu entry and allows the matching action in
	 * onContextItemSelected; all start false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareActionEnabled = false;
	boolean timeViewVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Each connection and callback object is given this activity.
	 */
	private ServiceConnection audioServiceConnection = new SecondaryPlaybackServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new SecondaryCacheServiceConnection(this);
	/**
	 * The timer runs between startProgressTimer and stopProgressTimer; positionUpdater is posted
	 * by updateNowPlayingUi one second ahead while the service plays.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new SecondaryBlinkRunnable(this));
	Runnable positionUpdater = new SecondaryProgressUpdateRunnable(this);

	/**
	 * Builds the share text for one item. Example: description "Morning Show", title "News",
	 * artist "Ann" gives "Morning Show (News, Ann)". If the item asks to share its URI, " " plus
	 * the URI is appended. With no description only the URI is used, and title, album and artist
	 * are ignored. A null item gives an empty description. A non-empty result is wrapped in the
	 * listening_to string; otherwise "" is returned.
	 */
	private String getListeningText(AudioItem audioItem) {
		String trackDescription;
		String extraInfo = "";
		if (audioItem != null) {
			if ((trackDescription = audioItem.getDescription()) != null && trackDescription.length() > 0) {
				String title = audioItem.getTitle();
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				boolean hasTitle = title != null && title.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				// Example: no title, album "Live" and artist "Ann" give extraInfo "Live, Ann", so
				// the text becomes the description plus " (Live, Ann)".
				if (hasTitle || hasAlbum || hasArtist) {
					trackDescription += " (";
					if (hasTitle) {
						extraInfo += title;
						if (hasAlbum) {
							extraInfo += ", " + album;
						}
						if (hasArtist) {
							extraInfo += ", " + artist;
						}
					} else if (hasAlbum) {
						extraInfo += album;
						if (hasArtist) {
							extraInfo += ", " + artist;
						}
					} else if (hasArtist) {
						extraInfo += artist;
					}
					trackDescription = trackDescription + extraInfo + ")";
				}
				if (audioItem.shouldShareUri()) {
					if (trackDescription.length() > 0) {
						trackDescription = trackDescription + " ";
					}
					trackDescription = trackDescription + audioItem.getUri();
				}
			} else {
				extraInfo = audioItem.getUri();
				trackDescription = "";
				// A null or empty URI leaves the text empty, so the method returns "".
				if (extraInfo != null && extraInfo.length() > 0) {
					trackDescription = audioItem.getUri();
				}
			}
		} else {
			trackDescription = "";
		}
		// Callers replace "" with the listening_to text around the app title.
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
	 * a live stream, and phone service for ringtones; each failure shows a long toast. When all
	 * pass, SetRingtoneService is started with the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		// First make sure there's an SD card
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (playlist != null) {
				AudioItem audioItem = null;
				// An invalid position leaves audioItem null, which gives the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						// getSoundTypeName throws for any type but the three RingtoneManager ones,
						// which are the only ones the context menu passes.
						String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
	 * milliseconds; callers pass 86400000 (24 hours) or 0. The receiver handles the reply: LOADED
	 * applies the playlist, NOT_LOADED starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.action.LOAD", null, this, Radio72811_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72811_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Does nothing for a null listView. Creates the adapter on the first call and afterwards hands
	 * it the current playlist, then scrolls to the position stored by savePlaylistState, or 0 and
	 * 0 if none. With playOnLoad set and both playlist and service present, track 0 starts when
	 * the service is idle or active on another playlist, and the flag clears either way.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio72811));
			} else {
				// The adapter set above is a PlaylistAdapter, so the cast holds for adapters this
				// class creates.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				int listIndex = sharedPrefs.getInt("listIndex", 0);
				int listTop = sharedPrefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// The flag is only cleared inside this branch, so a missing playlist or service keeps
			// it for a later call.
			if (playOnLoad && playlist != null && audioService != null) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isActive() && !playingCurrent)) {
					playTrack(0);
				}
				playOnLoad = false;
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's, since the two can be
	 * different objects, then commits its name under PLAYLIST_MODE in the shared AudioActivity
	 * preferences. A null or empty toastText, as the options menu passes, shows nothing.
	 */
	private void setPlaylistMode(PlaylistMode newMode, String toastText) {
		if (playlist != null) {
			playlist.setPlaylistMode(newMode);
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.setPlaylistMode(newMode);
		}

		// Save to preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service takes the mode through its own
	 * setRepeatMode and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The toast is created once with empty text and reused; empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows exactly one of the two buttons: pause when a track is playing and the service holds
	 * this playlist, play otherwise. Buttons are looked up on first use, and a missing one is
	 * skipped.
	 */
	void updatePlayPauseButtons(boolean trackIsPlaying) {
		boolean hideBothButtons = trackIsPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hideBothButtons) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hideBothButtons) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the audio cache service has a cached file for the given URI
	boolean isTrackCached(String uri) {
		// False while the cache service is unbound, for example after onStop; otherwise the file
		// at getPath for the URI must exist.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Moves the playlist's index to index even when nothing is played. With an item and a service,
	 * the whole playlist is handed over and prepared and auto-resume is turned off before the play
	 * action is sent with the index. Requires an adapter, since the item is read from it before
	 * any null check.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", index);
			startService(intent);

			// Null out the reference to the track title view so it is looked up again
			trackTitleText = null;
			// Until the service is bound, the play intent itself is used for binding, and
			// serviceBinding keeps onStart from binding a second time; otherwise title and time
			// update at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Gives a newly loaded playlist to the service while keeping the track it is on. With no
	 * service playlist, the new one is set and prepared directly. If the service's playlist
	 * differs from the activity's and is not the same playlist as the new one, the method returns
	 * and the service keeps its own. Otherwise the playback state is copied and the new playlist
	 * is set and prepared.
	 */
	void applyPlaylistToService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.isLoggingEnabled();
				if (!p.isEqualTo(this.playlist)) {
					if (!p.isSamePlaylist(playlist)) {
						return;
					}
					// Select the service's current track in the newly loaded playlist
					int newTrackIndex = p.getCurrentIndex();
					// The service's index is used unless it is -1 or names a different item than
					// the one playing. Example: index 3 holds another item, so the playing item is
					// searched by value, then by URI; found at 5, 5 becomes current, and not found
					// gives -1.
					if (newTrackIndex == -1 || !AudioItem.isSame(p.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newTrackIndex = playlist.indexOf(audioItem);
							if (newTrackIndex == -1) {
								// Try once more using the item's URI
								newTrackIndex = playlist.indexOfUri(audioItem.getUri());
							}
						} else {
							newTrackIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves the new playlist's own current index as
					// it was.
					if (playlist.isValidIndex(newTrackIndex)) {
						playlist.setCurrentIndex(newTrackIndex);
					}
				}
				playlist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.prepare();
		}
	}

	/**
	 * The time view is looked up on first use; without it the call does nothing.
	 */
	void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView)findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Display name for a RingtoneManager type, used in toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int groupId) {
		String soundTypeName;
		switch (groupId) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + groupId);
		}
		return soundTypeName;
	}

	/**
	 * statusText is set even when the view is missing, so onSaveInstanceState and the audio
	 * receiver still see the text.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	/**
	 * Builds a playlist with path, source, current mode, repeat OFF and owner but no addTracks
	 * call and stores it in the manager's static holder. It then starts the EXPAND action with the
	 * resource ids of the track files, titles, descriptions and types, the JSON file name and a
	 * save flag. The refresh spinner stays on until the receiver's EXPANDED or expansion-error
	 * branch hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72811_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this)
				.setPath("Radio72811/radio_playlist_223365_137436_72811")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (playlist != null) {
			// The holder is filled before startService, so the playlist is in place when the
			// service handles the intent.
			Radio72811_PlaylistManager.setPlaylist(playlist);
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72811_track_files);
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72811_track_titles);
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72811_track_descriptions);
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72811_track_types);
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72811_playlist.json");
			intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// A null build shows a toast and redraws the list with the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Prefers the activity playlist's mode, then the service's, then SEQUENTIAL. Callers read it
	 * before replacing the playlist, so a new playlist keeps the mode in use.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Called from onPause and before a refresh; refreshList reads listIndex and listTop back.
	 * Playback state and current track are written only when a playlist exists, and commit writes
	 * synchronously.
	 */
	private void savePlaylistState() {
		// Cache the index of the list's top visible item and its top pixel offset so the list position can be restored
		int listIndex = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// With no visible child, as in an empty list, the offset stored is 0.
		int top = (firstChild == null) ? 0 : firstChild.getTop();
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEd = sharedPrefs.edit();
			if (sharedPrefsEd != null) {
				sharedPrefsEd.putInt("listIndex", listIndex);
				sharedPrefsEd.putInt("listTop", top);
				if (playlist != null) {
					sharedPrefsEd.putString("playerState", playlist.getPlaybackState().name());
					int currentTrack = playlist.getCurrentIndex();
					sharedPrefsEd.putInt("currentTrack", currentTrack);
				}
				sharedPrefsEd.commit();
			}
		}
	}

	/**
	 * True only when both exist and isSamePlaylist matches them; the audio receiver drops every
	 * broadcast while this is false.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Needs timeText to have been looked up: while it is null, the timer is not stopped and the
	 * text is not made visible.
	 */
	void stopProgressTimer() {
		if (progressTimer != null && timeText != null) {
			progressTimer.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks
	 * setting a ringtone and hides its menu entry.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the service absent or not active, the text comes from the playlist's current item
	 * through getListeningText. When it is active, the service's now-playing text is wrapped in
	 * listening_to unless it is empty or the no-track string, and the playing item's URI is
	 * appended if it asks to be shared. Example: now-playing "Evening Mix" and a shared URI u give
	 * listening_to("Evening Mix") + " " + u; an empty now-playing text gives u alone.
	 */
	private Intent createShareIntent() {
		String listenText = "";
		if (audioService == null || !audioService.isActive()) {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				listenText = getListeningText(audioItem);
			}
		} else {
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
				listenText = getString(R.string.listening_to, trackName);
			}
			// If the item asks for it, add its URI to the listening text
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (listenText.length() > 0) {
					listenText += " ";
				}
				listenText += item.getUri();
			}
		}
		// Fallback when nothing else applies: listening to the app title.
		if (listenText.length() == 0) {
			listenText = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
		return shareIntent;
	}

	/**
	 * Before the menu exists the request is only remembered; onCreateOptionsMenu replays it and
	 * onSaveInstanceState keeps it across recreation.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Zeros the seek bar, looked up on first use, and sets the time text to 0:00.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Also clears the pending request, so a menu built later shows no spinner for a finished
	 * refresh.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Acts only while the service holds this playlist. When it is active, the time shows the
	 * service position, or 0:00 for -1, and while playing positionUpdater is posted one second
	 * ahead. The title is refreshed only when the title view is not cached, which playTrack and
	 * onStop force by clearing it.
	 */
	final void updateNowPlayingUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					String timeString = TimeFormat.format(position);
					setTimeText(timeString);
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeText != null) {
						timeText.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Places the playlist in the manager's static holder before starting the SAVE action for the
	 * JSON file; the receiver takes no action on the PLAYLIST_SAVED reply.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.action.SAVE", null, this, Radio72811_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72811_playlist.json");
		Playlist playlist = this.playlist;
		Radio72811_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	void startProgressTimer() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist; pause and stop only send the service's actions. Previous and next go through the
	 * service while it holds this playlist, and otherwise move the playlist's own index and redraw
	 * the list. The shuffle box toggles SEQUENTIAL and SHUFFLE; the repeat box cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause){
				if(audioService != null){
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop){
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode currentMode = getPlaylistMode();
				if (currentMode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (currentMode) {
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
	}

	/**
	 * The item id is the list position the menu was built for, turned into a playlist index with
	 * listOffset, and the group id picks the action. Groups 1 to 3 set a sound if enabled, 4
	 * shares the item, 6 opens the getting-info dialog, 11 and 12 request a cache download with
	 * and without autoplay, 13 cancels one, 14 and 15 play, 16 and 17 pause or stop only the
	 * service's current track, 18 zeros the cached size and 19 deletes from the cache. Id -1 and
	 * other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		int pos = item.getItemId();
		if (pos != -1) {
			pos += listOffset;
			switch (item.getGroupId()) {
				case 1:
					if (this.ringtoneEnabled) {
						setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (this.notificationSoundEnabled) {
						setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (this.alarmSoundEnabled) {
						setRingtone(pos, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (this.shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								String listeningText = getListeningText(audioItem);
								// An item with neither description nor URI falls back to the app
								// title.
								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							trackInfoItem = audioItem;
							// Only stores the item; onPrepareDialog for this dialog starts the
							// fetch.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action starts it with the URI and the autoplay flag.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.getUri(), false, true);
							} else {
								Intent cacheDownloadIntent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", audioItem.getUri());
								cacheDownloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", true);
								startService(cacheDownloadIntent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.getUri(), false, false);
							} else {
								Intent cacheDownloadIntent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", audioItem.getUri());
								cacheDownloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
								startService(cacheDownloadIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(pos);
					break;
				case 15:
					playTrack(pos);
					break;
				case 16:
					// Pausing applies only to the item the service is on in this same playlist;
					// other positions are ignored.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updateAdapter;
						// For the service's current track the player is also released, and the
						// cache size is zeroed only if the cache service is bound; the list is
						// redrawn in both of the first two branches.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							// Release the track that is currently in the player first
							audioService.prepare();
							audioService.setAutoResume(false);
							audioService.releasePlayer();
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getEntry(pos), 0);
							}
							updateAdapter = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getEntry(pos), 0);
							updateAdapter = true;
						} else {
							updateAdapter = false;
						}
						if (updateAdapter) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.getUri());
							} else {
								Intent cacheDeleteIntent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheDeleteIntent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", audioItem.getUri());
								startService(cacheDeleteIntent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the radio controls, wires play, pause and stop, sets up the action bar, context
	 * menu and background, and restores track-info and title state from the bundle. The playlist
	 * then comes one of three ways: if the manager is already loading or expanding, only the
	 * refresh state is restored; if the tracks are expandable, a load of the saved file is
	 * requested; otherwise it is built at once from the resource arrays and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
			musicControlsViewStub.setInflatedId(-1);
			View musicControlsLayout = musicControlsViewStub.inflate();
			if (musicControlsLayout == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			} else {
				TextView tvTitle = (TextView)musicControlsLayout.findViewById(R.id.track_title);
				if (tvTitle != null) {
					try {
						tvTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (screenIndex == -1) {
			screenIndex = UiHelper.getScreenIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getSetting(this, "list"));
			UiHelper.showScreenInActionBar(this, actionBar, screenIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio72811_background_image);
		}
		View background_frosting = findViewById(R.id.background_frosting);
		if (background_frosting != null) {
			// ARGB colour: alpha 0x7F, about half opaque, over gray 0x333333.
			background_frosting.setBackgroundColor(0x7F333333);
		}

		// The local also turns true when a fetch was pending, while the field keeps the saved
		// value; either one makes the load below use max age 0.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true; // Track info was still being fetched
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		playOnLoad = false;
		// If the playlist manager is already busy with the playlist, only restore the refresh progress
		if (Radio72811_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only a fresh start recomputes expandability; after recreation the saved flags stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio72811_track_types, R.array.Radio72811_track_files);
			}
			if (Radio72811_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio72811_track_types, R.array.Radio72811_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				PlaylistExpander playlistExpander = new PlaylistExpander(this);
				// Non-expandable tracks are built synchronously here, with the same settings
				// expandPlaylist uses plus the four resource arrays.
				playlist = playlistExpander
						.setPath("Radio72811/radio_playlist_223365_137436_72811")
						.addTracks(this, R.array.Radio72811_track_files, R.array.Radio72811_track_titles, R.array.Radio72811_track_descriptions, R.array.Radio72811_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		ActivityUpdater.init(this);
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Adds entries only for a valid playlist index. Each entry's id is the raw list position, and
	 * onContextItemSelected adds listOffset to it again; the group ids match the cases there. The
	 * track-info entry needs a non-null item, and the ringtone entry also needs phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int actualIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(actualIndex)) {
			final AudioItem audioItem = playlist.getItem(actualIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getDescription());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Each dialog is created once and reused by the showDialog API, with content filled in
	 * onPrepareDialog. The track-info view goes into a field so later methods can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog d = null;
		switch(id) {
			case DIALOG_ABOUT:
				d = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new TrackInfoDialogOKClickListener(this));
				builder.setOnCancelListener(new TrackInfoDialogCancelClickListener(this));
				d = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				d = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new GetTrackInfoCancelListener(this));
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	/**
	 * Inflates the radio menu, then the default menu below it. Share stays only when
	 * shareActionEnabled is set, with its provider given the current share intent. Refresh stays
	 * only when needRefreshAction is set, and a spinner requested before the menu existed is shown
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running fetch and drops the service, the pending item and the background image;
	 * clearing the drawables releases the view's hold on the loaded image.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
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
	 * Any non-negative index is played; playTrack reads the item through the adapter.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int actualIndex = position + listOffset;
		if (actualIndex >= 0) {
			playTrack(actualIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refresh saves the scroll state first so refreshList can restore it. Shuffle items leave
	 * handled false, so UiHelper and the superclass also see them; repeat items count as handled
	 * only with a playlist. goto_current_track only shows a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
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
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		// Stops at the first handler that returns true: this method, then UiHelper, then the
		// superclass.
		return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For track info, sets the title, or the no-title string, and shows each optional field with
	 * its heading and line only when it is non-empty. For the getting-info dialog it starts the
	 * fetch for trackInfoItem: live streams through ExpandTask, assets through MetadataTask on a
	 * file opened from the playlist folder, other items through FileInfoLoader, each reporting to
	 * a listener built with the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO ) {
			// Nothing is filled unless showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tvTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tvTitle != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tvTitle.setText(trackInfoTitle);
					} else {
						tvTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				// Determine if there's any artist info
				View hv = trackInfoView.findViewById(R.id.artist_heading);
				View v = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Determine if there's any album info
				hv = trackInfoView.findViewById(R.id.album_heading);
				v = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Determine if there's any year info
				hv = trackInfoView.findViewById(R.id.year_heading);
				v = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Determine if there's any Shoutcast info
				hv = trackInfoView.findViewById(R.id.shoutcast_heading);
				v = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Determine if there's any description
				hv = trackInfoView.findViewById(R.id.description_heading);
				v = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Posting defers the scroller until the view's message queue runs, after
						// this prepare step finishes.
						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new TrackInfoScroller(this, sv));
						}
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					SecondaryStreamInfoListener listener = new SecondaryStreamInfoListener(this, item);
					ExpandTask expandTask = new ExpandTask(listener);
					metadataTask = expandTask;
					expandTask.execute(new String[]{item.getUri()});
				} else {
					trackInfoItem = item;
					SecondaryTrackInfoListener trackInfoListener = new SecondaryTrackInfoListener(this, item);
					if (item.isAsset()) {
						MetadataTask assetTask = new MetadataTask(trackInfoListener);
						metadataTask = assetTask;
						try {
							String filename = item.getUri();
							// A missing playlist is turned into an IOException so it takes the
							// same fallback as a missing asset.
							if (playlist == null) {
								throw new IOException("Playlist not loaded");
							}
							String baseFolder = playlist.getFolder();
							// Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; a null
							// or empty folder opens the URI as it is.
							if (baseFolder != null && !"".equals(baseFolder)) {
								filename = baseFolder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							// The fetch state is cleared and the item is passed to a posted
							// runnable instead of a metadata result.
							e.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new SecondaryShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoLoader fileInfoLoader = new FileInfoLoader(trackInfoListener);
						metadataTask = fileInfoLoader;
						fileInfoLoader.execute(new String[]{item.getUri()});
					}
				}
			} else {
				// Without a pending item, a posted runnable handles the missing info.
				if (handler != null) {
					handler.post(new MissingTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists: an EXPANDED status starts a new expansion, SAVED reloads the
	 * file with the 24-hour max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio72811_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	/**
	 * The saved list state is applied once and cleared, so later resumes keep the live position.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the list view state, the track-info fields, the refresh flags, expandability and
	 * title text under the keys onCreate and onRestoreInstanceState read. The dialog scroll offset
	 * is written only while the dialog view exists; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
		// Only a pending item is saved; onCreate treats a restored one as a fetch still running.
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds the audio service unless it is bound or binding, binds the cache
	 * service, registers each of the three receivers that is not registered yet, and refreshes the
	 * now-playing UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), screenIndex);
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app223365.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio72811$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio72811$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72811.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio72811$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService is kept through onStop, so the controls can refresh before the new bind
		// completes.
		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters all three receivers, and drops cached views
	 * and the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable) {
			if (!Radio72811_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A completed or in-flight bind is unbound here; both flags are reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are looked up again on next use; the cleared title view also makes
		// updateNowPlayingUi refresh the title.
		trackTitleText = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
