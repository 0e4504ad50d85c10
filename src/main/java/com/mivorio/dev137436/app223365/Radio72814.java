/*
 * Shows a radio playlist as a list with play, pause, stop, previous and next controls, and drives
 * playback through a bound audio service and downloads through a bound cache service. onCreate
 * builds the playlist straight from resource arrays or, when it is expandable, asks the playlist
 * manager service to load or expand it, and the result arrives through the playlist manager
 * receiver. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Playback commands are sent as
 * intents to the service's class, and its broadcasts update the controls through package-visible
 * methods here.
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

public class Radio72814 extends SherlockListActivity
		implements View.OnClickListener {

	private static boolean defaultFlag = true;
	/**
	 * Shared by all instances; its list setting styles the action bar in onCreate.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

    private Radio72814$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    PendingTask pendingTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view; it is captured in onSaveInstanceState
     * only while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Metadata shown in the track info dialog, saved and restored across recreation under the
     * TRACK_INFO_* keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is saved under GETTING_TRACK_INFO_FLAG so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata, file info or expand task for the dialog; onDestroy cancels it.
     */
    PlaybackTask trackInfoTask;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; the
     * playlist is then loaded, saved and refreshed through that service instead of being built
     * here.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next updateListAdapter call that finds a service starts track 0; onCreate sets
     * it to false.
     */
    boolean playOnLoad;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * List scroll state from onRestoreInstanceState; onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * The refresh action item, or null while the options menu has not been created or was built
     * without a refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before refreshMenuItem existed, so
     * onCreateOptionsMenu can show it then.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indexes; this class never changes it from 0, so rows
     * and indexes match.
     */
    private int playlistOffset;
    Playlist playlist;
    TrackInfoLoader asyncLoader;

	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	String statusText;

	/**
	 * May be null before a connection supplies it and after onDestroy clears it, so calls on it
	 * are guarded.
	 */
	AudioService audioService;
	private Radio72814$AudioServiceReceiver audioServiceReceiver;
	boolean cacheServiceBound;
    /**
     * Cleared in onStop; while it is null, the download and delete actions start the cache service
     * with an intent instead.
     */
    AudioCacheService audioCacheService;
	private Radio72814$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 means the index has not been resolved yet; onCreate fills it in only once.
	 */
	int screenIndex = -1;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * A single toast created by showToast and reused, so each new message replaces the text of the
	 * last one.
	 */
	private Toast toast = null;

	boolean serviceBound = false;
    /**
     * Stops onStart and playTrack from binding a second time before the first bind is connected;
     * onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * Holds the result of bindService, so a failed bind is retried on the next onStart and is
     * never unbound.
     */
    private boolean cacheBound = false;
	/**
	 * These flags decide which ringtone, notification, alarm and share entries the context menu
	 * offers; they are set only here, so only sharing is enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	boolean timeViewVisible = false;

	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation read at the end of onCreate; it is -1 until then.
	 */
	private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new SecondAudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new SecondCacheServiceConnection(this);
    /**
     * Started when the service reports Paused and stopped on the other states, through the audio
     * service receiver.
     */
    ProgressTimer updateTimer = new ProgressTimer(new SecondBlinkRunnable(this));
    /**
     * Posted on the time view 1000 ms after refreshPlaybackUi sees the service playing.
     */
    Runnable positionUpdater = new SecondProgressUpdater(this);

	/**
	 * Bundle keys for state that onSaveInstanceState writes and onCreate reads back after
	 * recreation.
	 */
	private static final String REFRESH_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_PENDING = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO_FLAG = "GettingTrackInfo";
	private static final String TRACK_INFO_FLAG = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills in.
	 */
	private static final int DIALOG_ABOUT_ID = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Builds the "listening to" text for an item. Title "Song", artist "A", year "1999" gives
	 * "Song (A, 1999)", plus " " and the URI when shouldShareUri() is true. With no title only the
	 * URI is used. A non-empty result is wrapped in listening_to; otherwise "" is returned.
	 */
	private String buildNowPlayingText (AudioItem item) {
		String nowPlaying = "";

		// A null item keeps the empty string, so the method returns "".
		if (item != null) {

			nowPlaying = item.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only non-empty parts go inside the brackets: artist and year alone give "Song
				// (A, 1999)", and album alone gives "Song (Al)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.shouldShareUri()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.getUri();
				}
			} else {
				// Without a title the URI alone is used; a null or empty URI becomes "", so the
				// length check below never sees null.
				nowPlaying = item.getUri();
				if (nowPlaying == null || nowPlaying.length() <= 0) {
					nowPlaying = "";
				} else {
					nowPlaying = item.getUri();
				}
			}
		}

		// listening_to takes the built text as its format argument.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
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

	// Handles clicks on the playback controls
	@Override
	public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service before starting it, and sends the
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent service = new Intent(audioService.getPlayAction(), null,
                            Radio72814.this, audioService.getClass());
                    service.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
                    startService(service);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null,
                            Radio72814.this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null,
                            Radio72814.this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, previous and next only move the local
                // current index and redraw the list; no playback starts.
                if (isPlayingOurPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null,
                            Radio72814.this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio72814.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null,
                            Radio72814.this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio72814.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it starts
                // from OFF, so the first press selects ONE_TRACK.
                switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Menu items carry the list position as their item id, and the group id selects the
		// action.
		int itemPos = item.getItemId();
		if (itemPos != -1) {
			// With playlistOffset at 0, position 3 maps to playlist index 3.
			itemPos += playlistOffset;

			switch(item.getGroupId())
			{
                // Groups 1 to 3 act only when their allowed flag is set, but they report the item
                // as handled either way.
                case 1:
                    if (ringtoneAllowed) {
                        setRingtoneOfType (itemPos, RingtoneManager.TYPE_RINGTONE);
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        setRingtoneOfType (itemPos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        setRingtoneOfType (itemPos, RingtoneManager.TYPE_ALARM);
                    }
                    return true;
                case 4: {
                    // Shares a text/plain intent describing the chosen row; the text falls back to
                    // the screen title when the item yields nothing.
                    if (shareAllowed) {
                        String shareBody = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemPos);
                            if (currentItem != null) {
                                String nowPlaying = buildNowPlayingText(currentItem);
                                // Falls back to the screen's title so the shared text is never empty.
                                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, UiHelper.getAppTitle(Radio72814.this, screenIndex));
                                shareBody = nowPlaying;
                            } else {
                                Toast.makeText(Radio72814.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio72814.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareBody != null) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            startActivity(sharingIntent);
                        }
                    }
                    return true;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPos);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            trackInfoItem = audioItem;
                            // onPrepareDialog starts the fetch for trackInfoItem when this dialog
                            // is shown, so the field must be set before showDialog.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                // Groups 11 and 12 differ only in the flag passed as AUTOPLAY; live streams and
                // items that are not downloadable are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.getUri(), false, true);
                            } else {
                                // Without a bound cache service, the request goes out as a
                                // DOWNLOAD intent that starts the service.
                                Intent cacheService = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", audioItem.getUri());
                                cacheService.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", true);
                                startService(cacheService);
                            }
                        }
                    }
                    return true;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent cacheService = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", audioItem.getUri());
                                cacheService.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
                                startService(cacheService);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemPos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack (itemPos);
                    return true;
                case 15:
                    playTrack (itemPos);
                    return true;
                case 16: {
                    // Groups 16 and 17 pause or stop only when the chosen row is the current item
                    // of the playlist the service is using.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPos);
                        if (isCurrentItem) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            Intent service = new Intent(audioService.getPauseAction(), null,
                                    Radio72814.this, audioService.getClass());
                            startService(service);
                        }
                    }
                    return true;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPos);
                        if (isCurrentItem) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            Intent service = new Intent(audioService.getStopAction(), null,
                                    Radio72814.this, audioService.getClass());
                            startService(service);
                        }
                    }
                    return true;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean cleared;
                        // Clearing the current item releases the player first. A bound cache
                        // service sets the entry's size to 0 for any row, and the list is redrawn
                        // whenever either step ran.
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPos);
                        if (isCurrentItem) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getEntry(itemPos), 0);
                            }
                            cleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getEntry(itemPos), 0);
                            cleared = true;
                        } else {
                            cleared = false;
                        }
                        if (cleared) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent cacheService = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", audioItem.getUri());
                                startService(cacheService);
                            }
                        }
                    }
                    return true;
                }
                // Unknown groups go to the platform handler, as does an item id of -1.
                default:
                    return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sends the item to SetRingtoneService for the given RingtoneManager type after several
	 * checks: external storage must be mounted, the index must be valid, the item must not be a
	 * live stream, and a ringtone needs a phone radio. Each failed check shows a toast instead.
	 */
	private void setRingtoneOfType(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
	 * other value, so callers must pass one of those three.
	 */
	private String getTypeLabel(int type) {
			switch (type) {
					case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
					case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
					case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			}
			throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing maxAgeInMillis as the
	 * maximum age; callers pass one day (86400000 ms) or 0. The answer arrives as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.action.LOAD", null, this, Radio72814_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72814_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

  	/**
  	 * Creates the adapter on first use and afterwards only swaps in the current playlist; it then
  	 * restores the saved list position and handles playOnLoad.
  	 */
  	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter (new PlaylistAdapter (this, playlist, R.layout.audio_list_row_radio72814));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			int index, top;
			// The position comes from listIndex and listTop, which saveListPosition writes, and
			// both default to 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				index = prefs.getInt("listIndex", 0);
				top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (playOnLoad && playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts when the service is idle, or when it is playing another playlist;
				// a service already playing this playlist is left alone.
				if (audioService.isIdle() || (audioService.isPlaying() && !same)) {
					playTrack (0);
				}
				// Cleared once a service was present, so later reloads do not restart playback.
				playOnLoad = false;
			}
		}
	}

	/**
	 * Builds a playlist without adding tracks, publishes it as the manager's current playlist and
	 * asks the manager to fill it from the track resource arrays and save it afterwards; the
	 * result comes back as PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {
			Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio72814_PlaylistManager.class);
			Playlist playlist = new PlaylistExpander(this)
					.setPath("Radio72814/radio_playlist_223365_137436_72814")
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(this.getClass().getName())
					.build();
			if (playlist != null) {
					Radio72814_PlaylistManager.setCurrentPlaylist(playlist);
					intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72814_track_files);
					intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72814_track_titles);
					intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72814_track_descriptions);
                    intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72814_track_types);
					intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72814_playlist.json");
                    intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
					startService(intent);
					// The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
					// removes it.
					showRefreshProgress();
			} else {
					Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
					// If build returns null, the existing playlist is shown again unchanged.
					updateListAdapter(getListView());
			}
	}

	/**
	 * Prefers the local playlist's mode, then the service's mode, and otherwise SEQUENTIAL; mode
	 * starts as null, so the outer check always passes.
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
     * Applies the mode to both the local playlist and the service's playlist, which can be
     * different objects, and stores it as PLAYLIST_MODE in the AudioActivity preferences; commit
     * writes synchronously.
     */
    private void setPlaylistMode (PlaylistMode mode, String toastText) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist;
        if (audioService != null) {
        	servicePlaylist = audioService.getPlaylist();
        } else {
        	servicePlaylist = null;
        }
        if (servicePlaylist != null) {
        	servicePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}

 	/**
 	 * Always OFF; the playlist manager receiver applies it to every loaded or expanded playlist,
 	 * whatever REPEAT_MODE holds.
 	 */
 	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

  	/**
  	 * Works like setPlaylistMode, but the service takes the mode directly and the preference key
  	 * is REPEAT_MODE.
  	 */
  	private void setRepeatMode (RepeatMode mode, String toastText) {
        if (audioService != null) {
	    	audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
        	playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
  	}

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
	 * Makes index current, hands the playlist to the service and starts that track by intent. The
	 * item is read from the list adapter, so the adapter must exist; a null adapter throws
	 * NullPointerException.
	 */
	private void playTrack (int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem newItem = (AudioItem) getListAdapter().getItem(index);
		if (newItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoResume(false);
				Intent service = new Intent(audioService.getPlayAction(), null,
											Radio72814.this, audioService.getClass());
				service.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", index);
				startService(service);
				// Clearing the cached title view makes refreshPlaybackUi take the title from the
				// service again.
				trackTitleView = null;
				// When not yet bound, binds with the same intent; once bound, the controls are
				// refreshed at once.
				if (!serviceBound) {
                    serviceBindRequested = true;
					bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi ();
				}
			}
		}
	}

	// Whether the given URI has a cached file on external storage
	boolean isCached(String uri) {
		// The path from audioCacheService.getPath must name an existing file; an unbound service
		// or a null or empty URI gives false.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	final boolean isPlayingOurPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Acts only while the service is playing this playlist. The title comes from the service only
	 * while trackTitleView is null, which playTrack and onStop arrange.
	 */
	final void refreshPlaybackUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
    		boolean active = audioService.isActive();
           	if (active) {
                if (trackTitleView == null) {
                    setTrackTitle (audioService.getNowPlayingText());
                }
    			int position = audioService.getPosition();
    			// A position of -1 from the service shows 0:00.
    			if (position != -1) {
    				setTimeText(TimeFormat.format(position));
    			} else {
    				setTimeText("0:00");
    			}
           		if (audioService.isPlaying() && timeCurrentView != null) {
    				// Schedules one position update after 1000 ms.
    				timeCurrentView.postDelayed(positionUpdater, 1000);
    			}
           	} else {
			    setTimeText("0:00");
           	}
           	updatePlayPauseButtons (audioService.isPlaying());
	    }
	}

	/**
	 * Shows exactly one of the play and pause buttons: pause only when started is true and the
	 * service is playing this playlist. Each button is looked up again while its field is null.
	 */
	void updatePlayPauseButtons (boolean started) {
	    final boolean showPause = started && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Looks the view up lazily, so calls made before the controls are inflated do nothing.
	 */
	void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	void setTrackTitle(String title) {
		// statusText is stored even when no view exists, so onSaveInstanceState still keeps the
		// title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until timeCurrentView has been found, and makes the time visible again after
	 * stopping the timer.
	 */
	void stopProgressTimer() {
		if (updateTimer != null && timeCurrentView != null) {
			updateTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startProgressTimer() {
		if (updateTimer != null) {
			updateTimer.start();
		}
	}

	/**
	 * Sets the seek bar and the time text back to zero, looking the bar up again if onStop cleared
	 * it.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.audio_list);
		// Inflates the radio controls into the music_controls stub; setInflatedId(-1) passes
		// View.NO_ID, so the inflated root keeps its own id.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)view.findViewById (R.id.track_title);
                if (titleView != null) {
                    try {
                        // Color.parseColor throws IllegalArgumentException on a bad string; the layout
                        // colour is then kept.
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default color
                    }
                }
			}
		}
        // The controls exist only after inflation, so the buttons are found here, and all three
        // send clicks to onClick.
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
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
			UiHelper.setupActionBar(actionbar, false, themeHelper.getSetting(this, "list"));
			UiHelper.showScreenInActionBar(this, actionbar, screenIndex);
        }
		ListView view = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(view);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio72814_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // setBackgroundColor takes ARGB, so the 0x7f alpha makes the frosting about half
            // transparent.
            frosting.setBackgroundColor (0x7f333333);
        }

		boolean gettingInfo;
		if (savedInstanceState != null) {
			// Restores dialog, status and refresh state. A saved trackInfoItem or a showing dialog
			// counts as info in progress, which sets the load age below to 0.
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_FLAG);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_FLAG);
			gettingInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle (statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean(REFRESH_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_PENDING);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			gettingInfo = false;
		}

		playOnLoad = false;

		// If the manager is already loading or expanding, the activity waits for its broadcast
		// instead of sending another request.
		if (!Radio72814_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio72814_track_types, R.array.Radio72814_track_files);
			if (playlistExpandable) {
				// The refresh action is offered only for expandable playlists.
				needRefreshAction = true;
				// Saved playlist may be up to a day old unless track info is pending
				loadPlaylist(!(showingTrackInfo || gettingInfo) ? 86400000L : 0L);
			} else {
				// A playlist that is not expandable is built at once from the resource arrays and
				// shown without the manager service.
				playlist = new PlaylistExpander(this)
						.setPath("Radio72814/radio_playlist_223365_137436_72814")
						.addTracks(this, R.array.Radio72814_track_files, R.array.Radio72814_track_titles,
								R.array.Radio72814_track_descriptions, R.array.Radio72814_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(this.getClass().getName())
						.build();
				updateListAdapter(view);
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags; after recreation the saved values
				// stay.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio72814_track_types, R.array.Radio72814_track_files);
			}
			if (Radio72814_PlaylistManager.isExpanding(this)) {
				// Shows the refresh progress, or marks it pending until the menu exists.
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		ActivityUpdater.init(this);

		// The rotation is read only once, at the end of creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			// Assumes the menu belongs to the list, whose menuInfo is an AdapterContextMenuInfo.
			// Each entry's item id is the row position, and its group id selects the action in
			// onContextItemSelected.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			int itemIndex = info.position + playlistOffset;
			if (playlist != null) {
					// An invalid index or no playlist adds no entries here.
					if (playlist.isValidIndex(itemIndex)) {
							AudioItem currentItem = playlist.getItem(itemIndex);
							if (currentItem != null) {
							menu.setHeaderTitle(currentItem.getTitle());
							menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
							} else {
							menu.setHeaderTitle(R.string.audio_context_menu_title);
							}
							// The ringtone entry also needs a phone radio, which setRingtoneOfType
							// checks again.
							if (ringtoneAllowed && hasPhoneService()) {
									menu.add (1, info.position, 0, R.string.audio_context_menu_ringtone);
							}
							if (notificationAllowed) {
									menu.add (2, info.position, 0, R.string.audio_context_menu_notification_sound);
							}
							if (alarmAllowed) {
									menu.add (3, info.position, 0, R.string.audio_context_menu_alarm_sound);
							}
							if (shareAllowed) {
									menu.add (4, info.position, 0, R.string.audio_context_menu_share);
							}
					}
			}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
			// Negative indexes are ignored; with the offset at 0, any tapped row plays.
			int trackIndex = position + playlistOffset;
			if (trackIndex >= 0) {
					playTrack (trackIndex);
			}
			super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
			case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null,
                            Radio72814.this, audioService.getClass());
                    startService(service);
                }
				handled = true;
				break;
			// Saves the scroll position first, so updateListAdapter reopens the refreshed list at
			// the same row.
			case R.id.refresh:
				saveListPosition();
                expandPlaylist();
				handled = true;
				break;
            case R.id.share:
                startActivity(createShareIntent());
				handled = true;
                break;
            // The shuffle items leave handled false, so they also reach UiHelper and the
            // superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // The repeat items count as handled only when a playlist exists.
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
            // Unhandled items go to UiHelper first and then to the superclass.
            return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (!shareEnabled) {
			menu.removeItem (R.id.share);
		} else {
			MenuItem item = menu.findItem (R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				// The provider keeps its share history in its own file and gets the share text as
				// it is when the menu is created.
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		}
		inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before this point is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Uses the service's title while it is active, skipping the no_track placeholder, and
	 * otherwise the local current item. Falls back to the screen's title, so the text is never empty.
	 */
	private Intent createShareIntent() {
		String shareBody = "";
		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			// The no_track placeholder is never shared.
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				shareBody = getString(R.string.listening_to, trackTitle);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.shouldShareUri()) {
				if (shareBody.length() > 0) shareBody += " ";
				shareBody += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareBody = buildNowPlayingText(playlist.getCurrentItem());
		}

		if (shareBody.length() == 0)
		{
			shareBody = getString(R.string.listening_to, UiHelper.getAppTitle(Radio72814.this, screenIndex));
		}

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		return sharingIntent;
	}

    @Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ABOUT_ID:
			dialog = DialogFactory.create(this);
			break;
        case DIALOG_TRACK_INFO:
        	AlertDialog alert;
            LayoutInflater li = LayoutInflater.from(this);
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			// views.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
        	alert = new AlertDialog.Builder(this)
	    	.setTitle(R.string.track_info_dialog_title)
	    	.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
			.setOnCancelListener(new SecondDialogCancelListener(this))
			.create();
			dialog = alert;
        	break;
        case DIALOG_GETTING_TRACK_INFO:
        	// The progress dialog is indeterminate; onPrepareDialog starts the actual fetch.
        	ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new GettingInfoCancelListener(this));
            break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Each metadata row (heading, line view and text) is shown with its value, or hidden
			// as a whole when the value is null or empty; the title instead falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText (trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText (trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText (trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText (trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText (trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText (trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// post runs the runnable later from the scroll view's queue, not
							// during this preparation.
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// The fetch starts whenever this dialog is prepared, and its results go to callback
			// objects built with this activity and the item.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream() == false) {
					trackInfoItem = item;
					SecondRadioTrackInfoCallback callback = new SecondRadioTrackInfoCallback(this, item);
					// Assets are opened through an asset file descriptor, prefixed with the
					// playlist folder when one is set: folder "radio" and URI "a.mp3" give
					// "radio/a.mp3".
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						try {
							String assetPath = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							metadataTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new SecondShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoLoader fileInfoLoader = new FileInfoLoader(callback);
						trackInfoTask = fileInfoLoader;
						fileInfoLoader.execute(item.getUri());
					}
				} else {
					// Live streams go through ExpandTask on the stream URI instead of a metadata
					// read.
					trackInfoItem = item;
					SecondRadioMetadataCallback callback = new SecondRadioMetadataCallback(this, item);
					ExpandTask expandTask = new ExpandTask (callback);
					trackInfoTask = expandTask;
					expandTask.execute(item.getUri());
				}
			} else {
				// With no item to fetch, a posted runnable handles the dialog, not code inside
				// onPrepareDialog.
				if (uiHandler != null) {
					uiHandler.post(new DismissGettingInfoRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Lets the new playlist continue where the service is. If the service holds a same-identity
	 * copy whose content differs, the playing item is located in the new playlist and made
	 * current; the service's state is then copied, and the new playlist is handed to the service.
	 * A service on another playlist is left untouched.
	 */
	void synchronizePlaylist(Playlist externalPlaylist) {
	    if (audioService != null && (externalPlaylist != null)) {
			final Playlist internalPlaylist = audioService.getPlaylist();
			if (internalPlaylist != null) {
				Playlist.isLoggingEnabled();
				// isEqualTo compares with the playlist field, which the receiver has already set
				// to externalPlaylist.
				if (!internalPlaylist.isEqualTo(playlist)) {
					if (!internalPlaylist.isSamePlaylist(externalPlaylist)) {
						return;
					}
					int newIndex = internalPlaylist.getCurrentIndex();
					// A service index that still points at the playing item is kept, such as 4;
					// otherwise the item is searched by identity and then by URI.
					if (newIndex == -1 || !AudioItem.isSame(
							internalPlaylist.getItem(newIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newIndex = externalPlaylist.indexOf(item);
							if (newIndex == -1) {
								newIndex = externalPlaylist.indexOfUri(item.getUri());
							}
						} else {
							newIndex = -1;
						}
					}
					// A search that finds nothing (-1) leaves the new playlist's current index as
					// it was.
					if (externalPlaylist.isValidIndex(newIndex)) {
						externalPlaylist.setCurrentIndex(newIndex);
					}
				}
				externalPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(externalPlaylist);
			audioService.prepare();
		}
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view, or defers this until
	 * onCreateOptionsMenu when the item does not exist yet.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
	}

	/**
	 * Restores the normal refresh item and drops any deferred request.
	 */
	final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
	}

	/**
	 * Publishes the playlist through the manager's static slot before starting the save, because
	 * the intent carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.action.SAVE", null, this, Radio72814_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72814_playlist.json");
		Radio72814_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first visible row and its top offset for updateListAdapter, together with the
	 * playback state and current index; an empty list saves a top of 0.
	 */
	private void saveListPosition() {
	    int index = getListView().getFirstVisiblePosition();
	    int top;
	    View childView = getListView().getChildAt(0);
	    top = (childView == null) ? 0 :childView.getTop();
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
	            ed.putInt("listIndex", index);
	            ed.putInt("listTop", top);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlaybackState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
	            ed.commit();
	        }
	    }
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Saves the list position on each pause, so a later load reopens at the same row.
		saveListPosition();
 		configRetained = false;
	}

	/**
	 * For an expandable playlist, reads the manager's stored status: EXPANDED starts a new
	 * expansion and SAVED loads a copy up to a day old; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio72814_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
		// Applied once; later resumes keep the list's current scroll.
		if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
		ActivityTracker.onResume(this);
	}

	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, the track info fields, the refresh flags and the status text under
	 * the keys that onCreate and onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_FLAG, trackInfoItem);
		}
		outState.putBoolean(TRACK_INFO_FLAG, showingTrackInfo);
		// The dialog's scroll offset is written only while it is showing; otherwise the key is
		// left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_PROGRESS_PENDING, refreshProgressPending);
        outState.putBoolean(REFRESH_ACTION_PENDING, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), screenIndex);
  		// Connect to the audio service and register to receive service status broadcasts
  		playbackMode = PodcastPreferences.getPlayMode(this);
	    // serviceBindRequested prevents a second bind while the first one is still pending.
	    if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
	        Intent service = new Intent("com.mivorio.dev137436.app223365.audio.action.START", null,
	                Radio72814.this, AudioService.class);
			service.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
  	        bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    // cacheBound stays false if bindService fails, so the next onStart tries again.
	    if (!cacheBound) {
	        cacheBound = bindService(new Intent(this, AudioCacheService.class),
	                cacheServiceConnection, Context.BIND_AUTO_CREATE);
	    }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // it to null, so each registration has a matching unregistration.
        if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Radio72814$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
		}

        if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new Radio72814$SetRingtoneReceiver(this);
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, filter);
	        }
		}

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio72814$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date when the service is already available.
        refreshPlaybackUi();
	}

    @Override
	protected void onStop() {
    	super.onStop();

    	// Saves unless the manager is already saving or expanding, so no second request starts
    	// while one is under way.
    	if (playlistExpandable && !Radio72814_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	// Also unbinds when a bind was only requested, since bindService was called in either
    	// case.
    	if (serviceBound || serviceBindRequested) {
    		unbindService(audioServiceConnection);
    		serviceBound = false;
            serviceBindRequested = false;
    	}
    	if (cacheBound) {
    		unbindService(cacheServiceConnection);
    		cacheBound = false;
    		// Cleared with the connection, so later cache actions fall back to intents.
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

    	// Views are looked up again after a restart, and a null trackTitleView lets
    	// refreshPlaybackUi set the title again.
    	trackTitleView = null;
    	seekBar = null;
        hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		// Cancels an unfinished track info fetch with interruption and drops the item it was
		// fetching.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		// Releases the background image's drawables along with the view reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
}
