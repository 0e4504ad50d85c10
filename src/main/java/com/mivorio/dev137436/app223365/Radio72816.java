/*
 * Shows a radio playlist as a list with play, pause and stop controls, drives playback through a
 * bound AudioService, and handles downloads through a bound AudioCacheService. The playlist is
 * built on the spot from resource arrays when they need no expanding. Otherwise the
 * Radio72816_PlaylistManager service loads, expands and saves it, and PlaylistManagerReceiver
 * turns that service's broadcasts into a new playlist, a synced audio service and a refreshed
 * adapter. AudioServiceReceiver mirrors playback state, position and now-playing text in the
 * controls, but only while the service runs this activity's playlist. onStart binds both services
 * and registers the receivers; onStop saves an expandable playlist, unbinds and unregisters.
 * Long-pressing a row opens a context menu whose item id is the row position and whose group id
 * picks the action, and the track info action fills the trackInfo fields shown in a dialog and
 * kept across instance state.
 */
package com.mivorio.dev137436.app223365;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Radio72816 extends SherlockListActivity implements View.OnClickListener {
    private static boolean debugEnabled = true;

    /**
     * Shared by every instance; onCreate asks it for the "list" setting when it sets up the action
     * bar.
     */
    private static ThemeHelper themer = new ThemeHelper();
    /**
     * Stays -1 until onCreate resolves it through UiHelper.getScreenIndex. The resolved index
     * picks the action bar icons in onStart and the app title used as the fallback share text.
     */
    int screenIndex = -1;
	/**
	 * Set to true when onRetainNonConfigurationInstance runs during a configuration change, and
	 * reset to false in every onPause.
	 */
	private boolean retainingConfig;

    /**
     * Holds the loaded background so that onDestroy can drop its drawables and the reference
     * together.
     */
    private ImageView backgroundImage;
    /**
     * True when Playlist.isExpandable says the track arrays need expanding. In that case the
     * playlist comes from Radio72816_PlaylistManager, onStop saves it, and onRestart reloads or
     * re-expands it. The value is kept across instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set together with
     * playlistExpandable and saved across instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that refresh progress was asked for before the refresh menu item existed, so that
     * onCreateOptionsMenu can show the progress once it has found the item. It is saved across
     * instance state.
     */
    private boolean progressWhenReady;
    /**
     * Non-null only while the menu holds a refresh item. Its action view is swapped for the
     * progress layout while the playlist manager expands the playlist.
     */
    private MenuItem refreshMenuItem;

    /**
     * These are context menu group ids. onCreateContextMenu puts the chosen action in the group
     * and the row position in the item id, and onContextItemSelected switches on the group.
     */
    private final static int CTX_MENU_RINGTONE = 1;
    private final static int CTX_MENU_NOTIFICATION = 2;
    private final static int CTX_MENU_ALARM = 3;
    private final static int CTX_MENU_SHARE = 4;
    private final static int CTX_MENU_INFO = 6;
    private final static int CTX_MENU_DOWNLOAD = 11;
    private final static int CTX_MENU_CACHE = 12;
    private final static int CTX_MENU_CANCEL_CACHE = 13;
    private final static int CTX_MENU_PLAY_NEXT = 14;
    private final static int CTX_MENU_PLAY_LATER = 15;
    private final static int CTX_MENU_PLAY_NEXT_SERVICE = 16;
    private final static int CTX_MENU_PLAY_LATER_SERVICE = 17;
    private final static int CTX_MENU_SET_POSITION_SERVICE = 18;
    private final static int CTX_MENU_DELETE = 19;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * or starts it each time it is shown.
     */
    private final static int DIALOG_COMMON = 0;
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Looked up lazily with findViewById the first time they are needed. A layout without one of
     * them leaves the field null, and every use skips a null view.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView;
    TextView timeCurrentView;
    SeekBar seekBar;
    /**
     * Replaced in onStart by the play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused toast, so a quick run of status messages replaces the text on screen instead of
     * queuing one toast per message.
     */
    private Toast statusToast = null;
    /**
     * serviceBound marks a live connection, and serviceBindPending marks a bindService call that
     * is still waiting. onStart and playTrackAt check them so that the audio service is bound only
     * once, and onStop unbinds when either flag is set.
     */
    boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Holds bindService's return value for the cache service, so onStop unbinds only a bind that
     * was accepted.
     */
    private boolean cacheBound = false;
    /**
     * Null until the service connection hands the service over. Nearly every use checks for null
     * first, because the connection is asynchronous and is dropped again in onStop or onDestroy.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Read by onCreateContextMenu and onContextItemSelected. Ringtone, notification and alarm
     * start false and share starts true, and nothing in this class changes them, so the menu
     * offers only the info and share items.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Makes onCreateOptionsMenu choose between wiring a share action provider and removing the
	 * share item. It starts false.
	 */
	private boolean showShareAction = false;
    boolean timeViewVisible = false;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so each start-to-stop span registers it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across instance state and compared with the no_track placeholder to decide whether a stopped
     * station's title is blanked.
     */
    String statusText;
    /**
     * Posts the runnables that report a failed or empty track info lookup from onPrepareDialog.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation, recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    boolean cacheServiceBound;
    /**
     * The list view's scroll state, held from onRestoreInstanceState until onResume applies it and
     * clears it.
     */
    private Parcelable listState;
    /**
     * Added to list positions to get playlist indices. This class only reads it, so it stays 0 and
     * a row position equals its playlist index.
     */
    private int positionOffset;

    /**
     * The playlist shown in the list. It is null until onCreate builds it or
     * PlaylistManagerReceiver delivers it, so most methods check it first.
     */
    Playlist playlist;

    /**
     * Both connection objects receive this activity, so they can hand the bound services to it.
     */
    private ServiceConnection audioServiceConnection = new RadioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection6(this);
    /**
     * Cancelled and cleared in onStop.
     */
    CacheSyncTask4 loadTask;
    /**
     * Started so that the time blinks while playback is paused, and stopped when the service
     * reports Preparing, Stopped or Playing.
     */
    ProgressTimer positionTicker;
    /**
     * updateNowPlayingUi posts this on the time view with a one-second delay while the service is
     * playing.
     */
    Runnable progressUpdater;

    TrackInfoLoader coverLoadTask;
    /**
     * The running track info lookup. onPrepareDialog sets it, and onDestroy cancels it.
     */
    PlaybackTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * showingTrackInfo, trackInfoItem, the trackInfo strings and the scroll offset below are saved
     * in onSaveInstanceState and read back in onCreate. This lets a pending or shown track info
     * dialog survive the activity being recreated.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Reset to false in onCreate. While it is true, updateListAdapter starts track 0 once both the
     * playlist and the audio service are present.
     */
    boolean playOnLoad;


    /**
     * positionTicker runs BlinkRunnable5 to blink the time while paused. progressUpdater is the
     * runnable that updateNowPlayingUi posts to refresh the time while playing.
     */
    public Radio72816() {
        positionTicker = new ProgressTimer(new BlinkRunnable5(this));
        progressUpdater = new ProgressUpdateRunnable2(this);
    }

    /**
     * Builds the "listening to" text for an item. Example: title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)". When the URI is shown, a space and the URI follow.
     * With no title, the URI alone is used. A non-empty label is wrapped in R.string.listening_to;
     * otherwise "" is returned.
     */
    private String formatTrackLabel(AudioItem item) {

        String label = "";
        if (item != null) {
            label = item.getTitle();
            // A title is present, so the label is built from it. Without a title, only the URI is
            // used in the else branch.
            if (label != null && label.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    String intro = label + " (";
                    // We want to create a label like "Track (Album, Artist, Year)"
                    // but only include those values that we have, and only include
                    // ", " separators between the values we have.
                    if (haveAlbum) {
                        // With title "T", album "A", no artist and year "Y", the result is "T (A,
                        // Y)".
                        intro += album;
                        if (haveArtist) {
                            intro += ", " + artist;
                        }
                        if (haveYear) {
                            intro += ", " + year;
                        }
                    } else if (haveArtist) {
                        intro += artist;
                        if (haveYear) {
                            intro += ", " + year;
                        }
                    } else if (haveYear) {
                        intro += year;
                    }
                    label = intro + ")";
                }
                // The URI is appended only for items that allow sharing it. For title "T" with URI
                // "u", this gives "T u".
                if (item.shouldShareUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.getUri();
                }
            } else {
                // With no title the URI stands alone, and shouldShareUri is not consulted. A null
                // or empty URI leaves the label empty.
                label = item.getUri();
                if (label == null || label.length() <= 0) {
                    label = "";
                } else {
                    label = item.getUri();
                }
            }
        }
        // Only a non-empty label is wrapped, so callers can test for an empty result and fall back
        // to their own text.
        if (label.length() > 0) {
            label = getString(R.string.listening_to, label);
        }

        return label;
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound.
     * The checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and, for ringtones only, a phone line. Each failed check shows a
     * long toast instead. type must be one of the three RingtoneManager types, because
     * getRingtoneTypeName throws for any other value on the storage and live-stream paths.
     */
    private void setTrackAs(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream is refused for every sound type, and its toast names the
                    // requested type.
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones are refused on a device without a phone line;
                        // notification and alarm sounds still go through.
                        Toast
                                .makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // startService returns at once. The receiver registered in onStart listens
                        // for the service's RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; callers pass one day (86,400,000 ms) or 0. The result arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the
     * resource arrays instead. The file name must match the one used by savePlaylist and
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.action.LOAD",
                null,
                this,
                Radio72816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72816_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The listView argument only has to be non-null; the adapter and the selection both work on
     * getListView(). The first call creates the PlaylistAdapter, and later calls swap the current
     * playlist into the existing one.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio72816));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 and 0 put a first-run list at the top. saveListPosition writes
                // these keys on pause and before a refresh.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // playOnLoad is cleared only once both the playlist and the service exist. A call made
            // before the service connects leaves the request for a later call.
            if (playOnLoad) {
                if (playlist != null && audioService != null) {
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Track 0 starts when the service is idle or is active on another playlist.
                    // Playback already running on this playlist is left alone.
                    if (audioService.isIdle() || (audioService.isActive() && !activePlaylist)) {
                        // Start playing the first track of this playlist.
                        playTrackAt(0);
                    }
                    playOnLoad = false;
                }
            }
        }
    }

    /**
     * Static, and given the activity. PlaylistManagerReceiver calls it right after storing the new
     * playlist in radio.playlist, so there playlistSource and radio.playlist are the same object.
     * It hands that playlist to the audio service while keeping the service's current track and
     * playback state, unless the service runs an unrelated playlist, which it leaves untouched.
     * With no running playlist, the source is set and prepared as it is.
     */
    private static void setPlaylistFromManager(Radio72816 radio, Playlist playlistSource) {
        if (radio.audioService != null && playlistSource != null) {
            Playlist runningPlaylist = radio.audioService.getPlaylist();
            if (runningPlaylist != null) {
                Playlist.isLoggingEnabled();

                // Check if we're getting a new version of the same playlist we're already using
                if (!runningPlaylist.isEqualTo(radio.playlist)) {
                    // Reached only when the running playlist is not equal to the incoming one. An
                    // equal playlist skips the index search and only has its playback state copied
                    // below.
                    if (!runningPlaylist.isSamePlaylist(playlistSource)) {
                        // The new playlist doesn't match the one the audio
                        // service is playing, so leave the service alone.
                        return;
                    }

                    // Set the current track in the new playlist to be the same
                    // as the current track in the existing playlist
                    int currentTrack = runningPlaylist.getCurrentIndex();
                    // If the running playlist's index is 3 and its item 3 is still the service's
                    // current item, the new playlist also gets index 3. If the index is -1 or the
                    // items differ, the service's item is searched for in the new playlist, first
                    // as an item and then by URI.
                    if (currentTrack == -1 ||
                            !AudioItem.isSame(runningPlaylist.getItem(currentTrack),
                                    radio.audioService.getCurrentItem())) {
                        // We couldn't get the current track from the
                        // running playlist, or it's no longer the same
                        // as the track in the audio service, so try
                        // getting the current track from the audio service's
                        // track...
                        AudioItem serviceItem = radio.audioService.getCurrentItem();
                        // Reset so that a missing service item, or one found neither way, leaves
                        // -1 and the new playlist's index stays as loaded.
                        currentTrack = -1;
                        if (serviceItem != null) {
                            currentTrack = playlistSource.indexOf(serviceItem);
                            if (currentTrack == -1) {
                                // ... or by looking for the track's URI
                                String name = serviceItem.getUri();
                                currentTrack = playlistSource.indexOfUri(name);
                            }
                        }
                    }

                    // Guards against an index the reloaded playlist no longer has, such as 3 in a
                    // playlist that now has two tracks.
                    if (playlistSource.isValidIndex(currentTrack)) {
                        // The requested track is a valid track in the new playlist.
                        playlistSource.setCurrentIndex(currentTrack);
                    }
                }

                // Carry over the playback state of the audio service to the new playlist.
                playlistSource.setPlaybackState(radio.audioService.getState());
            }
            // Reached both for a matching running playlist and when the service has no running
            // playlist; the unrelated-playlist case has already returned.
            radio.audioService.setPlaylist(playlistSource);
            radio.audioService.prepare();
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's running playlist, which may
     * be a different object. It then stores the mode's name under PLAYLIST_MODE, and commit writes
     * it before returning. A null or empty toast shows nothing, which the options menu relies on.
     */
    private void setPlaylistMode(PlaylistMode newMode, String toast) {
        if (playlist != null) {
            playlist.setPlaylistMode(newMode);
        }
        Playlist runningPlaylist = null;
        if (audioService != null) {
            runningPlaylist = audioService.getPlaylist();
        }
        if (runningPlaylist != null) {
            runningPlaylist.setPlaylistMode(newMode);
        }
        // This preferences file is shared with the REPEAT_MODE key that setRepeatMode writes.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode, except that the service gets the mode through
     * its own setRepeatMode rather than through its running playlist.
     */
    private void setRepeatMode(RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Creates the toast on first use with empty text and afterwards only changes its text. A
     * second message shown while the first is still visible replaces it.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toast);
                statusToast.show();
            }
        }
    }

    /**
     * When both views exist, exactly one of play and pause is visible. The flag is ANDed with
     * isPlaylistActive, so playing=true while the service runs another playlist still shows play
     * and hides pause.
     */
    void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Hide the PLAY button while our playlist is playing
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Show the PAUSE button only while our playlist is playing
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the given item has been cached locally.
     */
    boolean isCached(String uri) {
        // False when the cache service is unbound or the URI is null or empty. Otherwise it is
        // true only if a file exists at the path the cache service maps the URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Makes position the playlist's current index, hands the playlist to the service, and sends
     * the play action with that index as TRACK_INDEX. The item is read from the adapter at the
     * same position, so the adapter must be set and the position must be a playlist index. Nothing
     * is sent when the item or the service is null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = (AudioItem) getListAdapter().getItem(position);
        if (selectedItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.prepare();
            // Auto-resume is switched off on the service before the play intent goes out.
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear trackTitleView so that it will be updated
            // (see updateNowPlayingUi())
            trackTitleView = null;
            // When the service is not yet bound, the same play intent is used to bind it, and
            // serviceBindPending stops onStart from binding again. When it is bound, the
            // now-playing controls are refreshed at once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the title survives in saved state even when
     * the view cannot be found; null clears both.
     */
    void setTrackTitle(String title) {
        statusText = title;  // May reset it to null
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Converts from Ringtone type to human-friendly name.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                // Any other value throws, including on the storage and live-stream error paths of
                // setTrackAs.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the playlist manager. The
     * builder skips the addTracks step used in onCreate and sets the path, the current shuffle
     * mode, repeat off and this class as owner. The result goes through the manager's static
     * setPlaylist, and the intent carries the resource ids of the files, titles, descriptions and
     * types plus the save file name. Progress shows until PLAYLIST_EXPANDED, or an ERROR broadcast
     * with ERROR_EXPANDING, hides it.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio72816_PlaylistManager.class);
        Playlist playlistSource = new PlaylistExpander(this)
                .setPath("Radio72816/radio_playlist_223365_137436_72816")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        // A null build keeps the current playlist: a toast is shown and the adapter is refreshed
        // with the playlist already held.
        if (playlistSource != null) {
            Radio72816_PlaylistManager.setPlaylist(playlistSource);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio72816_track_files);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio72816_track_titles);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio72816_track_descriptions);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio72816_track_types);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                    "Radio72816_playlist.json");
            // The PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED one, does not call
            // savePlaylist; this extra asks the manager to save after expanding.
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            // Update the ListAdapter with our existing playlist
            updateListAdapter(getListView());
        }
    }

    /**
     * Precedence is the activity's playlist, then the service, then SEQUENTIAL.
     * PlaylistManagerReceiver calls it before replacing the playlist, so a reloaded playlist keeps
     * the old one's shuffle mode.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getPlaylistMode();
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first visible row and its top offset in the activity's private preferences for
     * updateListAdapter. If row 7 is first and scrolled 30 px above the list's top, it stores 7
     * and -30, and setSelectionFromTop(7, -30) puts the row back. With a playlist, it also writes
     * the playback state and current index under keys this class does not read back.
     */
    private void saveListPosition() {
        // Save the playlist position
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // An empty list has no first child, so the offset falls back to 0.
        int top = view == null ? 0 : view.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's running playlist is
     * the same playlist by isSamePlaylist. Button state, now-playing updates, prev/next routing
     * and every AudioServiceReceiver action depend on it.
     */
    final boolean isPlaylistActive() {
        boolean active = audioService != null && playlist != null;
        if (active) {
            Playlist runningPlaylist = audioService.getPlaylist();
            active = playlist.isSamePlaylist(runningPlaylist);
        }
        return active;
    }

    /**
     * Used both to hide the ringtone menu item and to refuse ringtones on devices whose phone type
     * is NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Assume phone service if the telephony manager isn't available
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks the share text in order: the service's now-playing text while the service is active,
     * then the playlist's current item, then the app title. Now-playing text that is empty or
     * equals the no_track placeholder is skipped, but a shareable current item's URI is still
     * added, so the text can be a bare URI. Now playing "Station" with shareable URI "u" gives the
     * listening_to text for "Station" followed by " u".
     */
    private Intent createShareIntent() {
        String subject = "";
        if (audioService != null && audioService.isActive()) {
            // Build string for currently-playing track
            String name = audioService.getNowPlayingText();
            if (name != null && name.length() > 0 &&
                    !name.equals(getString(R.string.no_track))) {
                subject = getString(R.string.listening_to, name);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.shouldShareUri()) {
                if (subject.length() > 0) {
                    subject += " ";
                }
                subject += currentItem.getUri();
            }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Build string for current track in the playlist
            subject = formatTrackLabel(playlist.getCurrentItem());
        }

        // Every path that produced no text ends here, including a current playlist item with
        // neither title nor URI.
        if (subject.length() == 0) {
            // Build string for current app
            subject = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, subject);

        return intent;
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is only remembered in
     * progressWhenReady, and that method calls back here later. When the menu has no refresh item
     * at all, the flag simply stays set.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a finished expansion does not show progress when the
     * menu is next built.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service, but only while it runs this activity's playlist.
     * The title is fetched only when trackTitleView is null, which is why playTrackAt and onStop
     * clear that field. A position of -1 and an inactive service both show 0:00.
     */
    final void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                // Make sure there's a track description shown.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Make sure the current time is correct
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Make sure we restart the progress updates while playing
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // setTimeText above has just looked up the time view, so it is null here only
                    // when the layout has none and then nothing is posted.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Make sure the play/pause buttons are showing the correct state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setPlaylist before the SAVE intent
     * starts. The receiver takes no action on the PLAYLIST_SAVED broadcast.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.action.SAVE",
                null,
                this,
                Radio72816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72816_playlist.json");
        Radio72816_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker hears about the back press before the base class finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player controls.
     *
     * @param v
     *            The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Play hands the playlist to the service and plays its current index, or 0 with no
        // playlist. Prev and next go to the service while it runs this playlist; otherwise they
        // only move the playlist's current index and redraw the list. Shuffle toggles between
        // SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // each with a toast. Play, pause and stop do nothing while the service is unbound.
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE is sent as 3, the same value onStart sends when it binds.
                    intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Go to the previous track in the list
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isPlaylistActive()) {
                    startService(
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Go to the next track in the list
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle_box) {
                // Toggle shuffle
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (vid == R.id.indicator_repeat_box) {
                // Toggle repeat
                switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
                    // A missing playlist counts as OFF here, so a click still stores ONE_TRACK in
                    // the preferences and sets it on the service.
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * An item id of -1 goes straight to the base class. Otherwise the item id plus positionOffset
     * is the playlist position, and the group id picks the action. An unknown group returns the
     * base class's answer, while every known group reports the item handled whether or not its
     * action could run.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            // The item id holds the list position of the selected item
            int position = positionOffset + itemId;
            switch (item.getGroupId()) {
                case CTX_MENU_RINGTONE:
                    // Set the selected item as our ringtone.
                    if (ringtoneEnabled) {
                        setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case CTX_MENU_NOTIFICATION:
                    // Set the selected item as default notification ringtone.
                    if (notificationEnabled) {
                        setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CTX_MENU_ALARM:
                    // Set the selected item as default alarm ringtone.
                    if (alarmEnabled) {
                        setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case CTX_MENU_SHARE:
                    // Shares the selected track's label, or the app title when the label is empty,
                    // as plain text through ACTION_SEND. The intent is started only when an item
                    // was found.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem aitem = playlist.getItem(position);
                            if (aitem != null) {
                                // Build string for the selected track
                                String subject = formatTrackLabel(aitem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            UiHelper.getAppTitle(this, screenIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CTX_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem ditem = playlist.getItem(position);
                        if (ditem != null) {
                            // A bound cache service deletes the item directly; otherwise a DELETE
                            // intent starts AudioCacheService with the item's URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(ditem.getUri());
                            } else {
                                // Delete local cache for this audio item
                                Intent intent = new Intent(
                                        "com.mivorio.dev137436.app223365.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", ditem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CTX_MENU_DOWNLOAD: {
                    // Download the selected track and play it
                    if (playlist != null) {
                        AudioItem citem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are fetched. The last
                        // requestDownload argument and the AUTOPLAY extra are true here, while
                        // CTX_MENU_CACHE passes false for both.
                        if (citem != null && citem.isDownloadable() && !citem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(citem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", citem.getUri());
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CTX_MENU_CACHE: {
                    // Save selected track to the cache
                    if (playlist != null) {
                        AudioItem citem = playlist.getItem(position);
                        // Uses the same filter as the download case, but without autoplay.
                        if (citem != null && citem.isDownloadable() && !citem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(citem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", citem.getUri());
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CTX_MENU_CANCEL_CACHE:
                    // Cancel any pending/in-progress download request for this item
                    if (playlist != null && audioCacheService != null) {
                        AudioItem citem = playlist.getItem(position);
                        if (citem != null) {
                            audioCacheService.cancelDownload(citem.getUri());
                        }
                    }
                    break;
                case CTX_MENU_PLAY_NEXT:
                    // Play the selected track
                    playTrackAt(position);
                    break;
                // Both the play-next and play-later groups start the selected track immediately
                // through playTrackAt.
                case CTX_MENU_PLAY_LATER:
                    // Play the selected track
                    playTrackAt(position);
                    break;
                case CTX_MENU_PLAY_NEXT_SERVICE:
                    // Pause the selected track if it's the current one
                    if (audioService != null && playlist != null) {
                        Playlist runningPlaylist = audioService.getPlaylist();
                        boolean activePlaylist = playlist.isSamePlaylist(runningPlaylist);
                        // Acts only when the service runs this playlist and the selected row is
                        // its current track. Choosing it on any other row does nothing.
                        if (activePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CTX_MENU_PLAY_LATER_SERVICE:
                    // Stop the selected track if it's the current one
                    if (audioService != null && playlist != null) {
                        Playlist runningPlaylist = audioService.getPlaylist();
                        boolean activePlaylist = playlist.isSamePlaylist(runningPlaylist);
                        // As in the pause case, only the current track of the active playlist is
                        // stopped.
                        if (activePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CTX_MENU_SET_POSITION_SERVICE:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        Playlist runningPlaylist = audioService.getPlaylist();
                        boolean activePlaylist = playlist.isSamePlaylist(runningPlaylist);
                        // For the current track of the active playlist, the player is released
                        // before the track's cache size entry is set to 0. For any other row, only
                        // the size entry is reset, and only with a bound cache service. The list
                        // is redrawn when either happened.
                        if (activePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getEntry(position), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getEntry(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CTX_MENU_INFO:
                    if (playlist != null) {
                        AudioItem titem = playlist.getItem(position);
                        if (titem != null) {
                            // Set the item to the currently selected one.
                            // The actual retrieval of information will be
                            // done when we prepare the dialog.
                            titem.getType().isLiveStream();
                            // trackInfoItem is also written to the saved state under
                            // GettingTrackInfo while the lookup is pending.
                            trackInfoItem = titem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    // Not an option in our menu; pass off to base class
                    return super.onContextItemSelected(item);
            } // switch(item.getGroupId())
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the ids from their own layout, so
            // findViewById for the play, pause, stop and title views still finds them.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) { // Shouldn't happen
                musicControls.setVisibility(View.GONE);
            } else {
                // Hardcode the color of the track title label.
                TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // Whatever happens, we'll leave it the default color
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The play, pause and stop buttons report their clicks to onClick in this activity.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // -1 marks a screen index that has not been resolved yet.
        if (screenIndex == -1) {
            screenIndex = UiHelper.getScreenIndex(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, themer.getSetting(this, "list"));
            UiHelper.showScreenInActionBar(this, actionBar, screenIndex);
        }

        // Register a context menu for the list.
        ListView listView = getListView();
        // Registering the list makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.radio72816_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        // See if we're being restored after being killed.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // We're being restored, so make sure we restore the dialog that
            // was in progress (if any) when we were killed.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // getParcelable gives null when no GettingTrackInfo was saved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info item still being fetched, or a dialog being shown, counts as pending.
            // That changes the maximum age passed to the playlist load below.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Set the status text
                setTrackTitle(statusText);
            }

            // These three flags come back from the saved state. In the manager-busy branch below,
            // the expandable flags are recomputed only on a fresh start, so a restored value is
            // kept there.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playOnLoad = false;

        if (!Radio72816_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load an expandable playlist through the PlaylistManager,
            // otherwise build the playlist here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio72816_track_types,
                    R.array.Radio72816_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads with a maximum age of one day, 24 × 60 × 60 × 1000 = 86,400,000 ms,
                // normally, and with 0 when track info was pending at restore.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
             } else {
                // The non-expandable path builds the whole playlist from the four resource arrays
                // and shows it at once, without the playlist manager.
                playlist = new PlaylistExpander(this)
                        .setPath("Radio72816/radio_playlist_223365_137436_72816")
                        .addTracks(
                                this,
                                R.array.Radio72816_track_files,
                                R.array.Radio72816_track_titles,
                                R.array.Radio72816_track_descriptions,
                                R.array.Radio72816_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flags are computed here; after a restore the
                // saved values stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio72816_track_types,
                        R.array.Radio72816_track_files);
            }
            // Only an expansion in progress shows the refresh progress; a plain load does not.
            if (Radio72816_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Tell Android that volume should go to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ActivityTracker is told about each lifecycle step of this activity; here it comes after
        // setup.
        ActivityTracker.onCreate(this);

        ActivityUpdater.init(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Adds items only for a valid playlist index. Each item carries the raw list position as its
     * id and the action as its group, and onContextItemSelected turns that back into a playlist
     * index by adding positionOffset. The header is the item's title, or a generic title for a
     * null item. The ringtone item also needs a phone line, and the ringtone, notification, alarm
     * and share items each need their flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on the menu coming from the list view registered in onCreate.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + positionOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = null;
            item = playlist.getItem(index);
            // Set the context menu header to the name of the selected item
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Set an item for making the full track description available
                menu.add(CTX_MENU_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CTX_MENU_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CTX_MENU_NOTIFICATION, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CTX_MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareEnabled) {
				menu.add(CTX_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}

        }
    }

    /**
     * The managed dialog mechanism calls this once per id; later showings reuse the dialog and go
     * through onPrepareDialog. The track info dialog keeps its inflated view in trackInfoView so
     * that onPrepareDialog and onSaveInstanceState can reach its fields. ClickListener,
     * CancelListener and CancelTaskListener3 each receive this activity.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_COMMON:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ClickListener(this))
                        .setOnCancelListener(new CancelListener(this))
                        .create();
                dialog = alertDialog;
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener3(this));
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the radio menu, then the default menu. The share item stays only when
     * showShareAction is set, with its intent built now from the current track; otherwise it is
     * removed. The refresh item stays only when needRefreshAction is set, and its reference is
     * stored so that showRefreshProgress can swap in the progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
            // Set up share option to work correctly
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

		// We need to keep a reference to the refresh menu item so we can
        // control the progress indicator. We'll only display the progress
        // indicator on the refresh item when we need the user to know we're
        // doing something, like loading or updating the display list. The item
        // might be null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed, for example by onCreate while the
            // manager was expanding, is shown now.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        // The pending track info task is cancelled with interruption allowed, and the background
        // image's drawables are dropped before the reference is cleared.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Plays the clicked row at once; a negative index is ignored.
        int index = position + positionOffset;
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * A case that leaves handled false lets UiHelper.handleOptionsItem and then the base class see
     * the item. The chain stops at the first one that reports the item handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                // Always send this, even if not currently active
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            // The shuffle items set the mode without a toast but report false, so the item also
            // reaches UiHelper and the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; without one they fall through
                // to UiHelper and the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        handled = handled
				|| UiHelper.handleOptionsItem(this, item)
                || super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saving on every pause lets updateListAdapter restore the scroll position after a reload.
        saveListPosition();
		retainingConfig = false;
    }

    /**
     * For the track info dialog, it fills the fields from the trackInfo strings. For the progress
     * dialog, it starts the background lookup for trackInfoItem with a callback that receives this
     * activity and the item. The failure and no-item paths post runnables to uiHandler instead.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set and the dialog's view exists;
            // otherwise the dialog shows whatever it held before.
            if (showingTrackInfo && trackInfoView != null) {
                // Show the title. It should always be present.
                TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoText.setText(trackInfoTitle);
                    } else {
                        trackInfoText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // If the track has an album, show it; otherwise don't.
                View albumHdgView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHdgView != null) {
                        albumHdgView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHdgView != null) {
                        albumHdgView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                // If the track has an artist, show it; otherwise don't.
                View artistHdgView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHdgView != null) {
                        artistHdgView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHdgView != null) {
                        artistHdgView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                // If the track has a release date, show it; otherwise don't.
                View yearHdgView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHdgView != null) {
                        yearHdgView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHdgView != null) {
                        yearHdgView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                // If the track has Shoutcast info, show it; otherwise don't.
                View shoutcastHdgView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHdgView != null) {
                        shoutcastHdgView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHdgView != null) {
                        shoutcastHdgView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                // If the track has a description, show it; otherwise don't.
                View descHdgView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descLineView =
                        trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHdgView != null) {
                        descHdgView.setVisibility(View.VISIBLE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        // Adjust the ScrollView's position from a posted Runnable.
                        final ScrollView scroller =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so that it runs after layout, when the scroll range is known.
                            // ScrollToPositionRunnable3 receives this activity and the scroller.
                            scroller.post(new ScrollToPositionRunnable3(this, scroller));
                        }
                    }
                } else {
                    if (descHdgView != null) {
                        descHdgView.setVisibility(View.GONE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // We need to start retrieving the track info. This will be done
            // in a background task that reports back when it is done.

            if (trackInfoItem != null) {
                // Make a local copy of the item so that if the user clicks
                // Track Info on another item before we look up the info on
                // the selected one, we won't lose track of which one we were
                // getting info for.
                AudioItem infoItem = trackInfoItem;
                trackInfoItem = infoItem;
                // Live streams go to ExpandTask with the stream URI. File items go to MetadataTask
                // with an asset file descriptor, or to FileInfoLoader with the URI when they are
                // not assets. The task is stored in trackInfoTask so that onDestroy can cancel it.
                if (infoItem.getType().isLiveStream()) {
                    // This is a streaming item (a Shoutcast station)
                    StreamMetadataCallback2 callback = new StreamMetadataCallback2(this, infoItem);
                    ExpandTask task = new ExpandTask(callback);
                    trackInfoTask = task;
                    task.execute(infoItem.getUri());
                } else {
                    // This is a file item
                    MetadataTrackInfoCallback metadataResultReceiver =
                            new MetadataTrackInfoCallback(this, infoItem);
                    if (infoItem.isAsset()) {
                        // We're using MetadataTask for getting the track info,
                        // so we need an AssetFileDescriptor
                        MetadataTask task = new MetadataTask(metadataResultReceiver);
                        trackInfoTask = task;
                        try {
                            String assetName = infoItem.getUri();
                            // A folder "music" and URI "a.mp3" give "music/a.mp3". A null
                            // playlist, or a null or empty folder, leaves the URI as it is.
                            String folderName = playlist != null ? playlist.getFolder() : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }
                            // openFd throws IOException for an asset it cannot open, which takes
                            // the catch path.
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The task and item are cleared so that nothing cancels or saves a
                            // lookup that never started, and the posted runnable then shows what
                            // is already known about the item.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // We couldn't retrieve the info on this item. Tell the
                            // UI thread to show what information we already have
                            // and let it know that we failed to get any more.
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable4(this, infoItem));
                            }
                        }
                    } else {
                        // We're using FileInfoLoader for getting the track info,
                        // so we need the track's URI
                        FileInfoLoader task = new FileInfoLoader(metadataResultReceiver);
                        trackInfoTask = task;
                        task.execute(infoItem.getUri());
                    }
                }
            } else {
                // Report that there's no track info to retrieve.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable2(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, it reads the manager's saved status. EXPANDED runs the expansion
     * again, SAVED reloads the file with a one-day maximum age, and any other status sends no
     * request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio72816_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Keep listState here; we'll restore it in onResume().
        listState = state.getParcelable("listState");

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved scroll state is applied once and then cleared, so a later resume without a
        // restore does not jump back to an old position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the next onPause
        // resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the list's scroll state; it's restored in onResume().
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);

        // Make sure we have the correct icons.
        UiHelper.updateActionBar(getSupportActionBar(), screenIndex);

        // Get the default player type for audio files
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // This START intent with PLAYER_TYPE 3 is used only for binding, and BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent("com.mivorio.dev137436.app223365.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // A false return leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set the track description and service state to what's correct.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, and
        // cancels the cache sync task. It then unbinds both services, unregisters the receivers
        // and drops cached child views. audioCacheService is cleared here, while audioService is
        // cleared only in onDestroy.
        super.onStop();

        if (playlistExpandable && !Radio72816_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // A pending bind is unbound as well, since its bindService call has already registered the
        // connection.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Make sure we don't hold onto child views
        trackTitleView = null;
        seekBar = null;

        // Clears any progress view and the remembered progress request.
        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Its onReceive takes no action on any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio72816 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the audio service's state, now-playing text, position, track and
     * error broadcasts. Every broadcast is ignored unless the activity's playlist is the one the
     * service runs.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        final Radio72816 activity;

        public AudioServiceReceiver(Radio72816 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean inThisPlaylist = activity.isPlaylistActive();
            if (inThisPlaylist) {
                if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the new state
                    final String extra = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.STATE");
                    // STATE must hold a PlaybackState name; valueOf throws for null or an unknown
                    // name.
                    final PlaybackState state = PlaybackState.valueOf(extra);
                    switch (state) {
                        // Paused shows the play button and starts the blink. Preparing, Stopped
                        // and Playing stop the blink and set the time view visible.
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            // Blink the time while paused
                            if (activity.positionTicker != null) {
                                activity.positionTicker.start();
                            }
                            break;

                        // Preparing shows the station's now-playing text, shows pause, and resets
                        // the seek bar and time to zero.
                        case Preparing:
                            // Show the selected station
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            // Change play button to pause button
                            activity.updatePlayPauseButtons(true);
                            if (activity.timeCurrentView != null &&
                                    activity.positionTicker != null) {
                                activity.positionTicker.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setTimeText("0:00");
                            break;

                        // Stopped stops the blink, like Playing. The title is blanked
                        // unless it shows the no_track placeholder.
                        case Stopped:
                            // Stopped is the only state that looks up the seek bar itself.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            // Set the time to 0:00 even if the seekbar doesn't exist.
                            activity.setTimeText("0:00");
                            // Change pause button to play button
                            activity.updatePlayPauseButtons(false);
                            // Make sure the blink is stopped and the time is visible
                            if (activity.timeCurrentView != null &&
                                    activity.positionTicker != null) {
                                activity.positionTicker.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Change the "Playing" text to a blank for station names
                            if (activity.statusText != null
                                    && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                // A title such as "Jazz FM" becomes empty, while the no_track
                                // placeholder or a null statusText is left as it is.
                                activity.setTrackTitle("");
                            }
                            break;

                        case Playing:
                            activity.updateNowPlayingUi();
                            // Change play button to pause button
                            activity.updatePlayPauseButtons(true);
                            // Stop the blink
                            if (activity.timeCurrentView != null &&
                                    activity.positionTicker != null) {
                                activity.positionTicker.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
						default:
							break;
                    }
                    // Update the play or pause indicator next to the playing track
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    // Every state change redraws the rows, which show the play or pause mark next
                    // to the playing track.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar moves only if it has already been looked up, but the time text
                    // is updated either way; a missing extra counts as position 0.
                    if (activity.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPos);
                        activity.setTimeText(TimeFormat.format(seekPos));
                    } else {
                        final int seekPos = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                        activity.setTimeText(TimeFormat.format(seekPos));
                    }
                } else if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg =
                            intent.getStringExtra("com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes the no_track placeholder. Non-empty text is
                    // blanked while the service is stopped, unless the title currently shows the
                    // placeholder or statusText is null.
                    if (msg == null || msg.length() == 0) {
                        msg = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null
                            && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        // Force text to nothing while stopped
                        msg = "";
                    }
                    activity.setTrackTitle(msg);
                } else if ("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app223365.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String extra = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        activity.setTrackTitle(extra);
                    }
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
     * action changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio72816 activity;

        public SetRingtoneReceiver(Radio72816 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the playlist manager's results. LOADED and EXPANDED install the
     * manager's playlist, NOT_LOADED starts an expansion, SAVED does nothing, and ERROR hides the
     * progress for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio72816 activity;

        public PlaylistManagerReceiver(Radio72816 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist pl = null;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the audio service is using our playlist
                boolean wasPlaying = false;
                // Decided before the playlist is replaced: true when the service has no playlist
                // or runs the activity's old playlist. When the service plays an unrelated
                // playlist it stays false, so only setPlaylistFromManager sees the new one, and
                // that method leaves an unrelated playlist alone.
                if (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                    wasPlaying = true;
                }
                // A reloaded playlist always starts with repeat off but keeps the old playlist's
                // shuffle mode, because getPlaylistMode is read before activity.playlist is
                // replaced.
                RepeatMode playlistRepeat = RepeatMode.OFF;
                PlaylistMode playlistMode = activity.getPlaylistMode();
                // The manager hands the playlist over through a static getter rather than in the
                // broadcast. A null result leaves the activity and service unchanged.
                pl = Radio72816_PlaylistManager.getPlaylist();
                if (pl != null) {
                    activity.playlist = pl;

                    activity.playlist.setRepeatMode(playlistRepeat);
                    activity.playlist.setPlaylistMode(playlistMode);
                    setPlaylistFromManager(activity, activity.playlist);
                    activity.updateListAdapter(activity.getListView());
                    // The loaded playlist is written back to the save file each time it is loaded.
                    activity.savePlaylist();

                    // Make sure the audio service knows about the new playlist
                    if (wasPlaying) {
                        // For a service that had no playlist or was running this one, the playlist
                        // is set and prepared again after setPlaylistFromManager.
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.prepare();
                    }
                    // Whether we were playing or not, we need to update the display
                    activity.updateNowPlayingUi();
                    if (activity.audioService != null && activity.isPlaylistActive()) {
                        PlaybackState state = activity.audioService.getState();
                        switch (state) {
                            // updateNowPlayingUi doesn't start the blink, so it is started here
                            // for a paused service.
                            case Paused:
                                // Blink the time while paused
                                if (activity.positionTicker != null) {
                                    activity.positionTicker.start();
                                }
                                break;
						default:
							break;
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the resource arrays are expanded instead.
                // expandPlaylist shows progress until EXPANDED or an expansion error hides it.
                activity.expandPlaylist();
            } else if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Check whether the audio service is using our playlist
                boolean wasPlaying = false;
                if (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                    wasPlaying = true;
                }
                RepeatMode playlistRepeat = RepeatMode.OFF;
                PlaylistMode playlistMode = activity.getPlaylistMode();
                pl = Radio72816_PlaylistManager.getPlaylist();
                if (pl != null) {
                    // Installed in the same way as for LOADED, but without savePlaylist, because
                    // the expand request asked the manager to save after expanding.
                    activity.playlist = pl;
                    activity.playlist.setRepeatMode(playlistRepeat);
                    activity.playlist.setPlaylistMode(playlistMode);
                    setPlaylistFromManager(activity, activity.playlist);
                    activity.updateListAdapter(activity.getListView());
                    if (wasPlaying) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.prepare();
                    }
                }
                // Progress is hidden even when the manager has no playlist to hand over.
                activity.hideRefreshProgress();
            } else if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev137436.app223365.Radio72816.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING hides the
                    // progress, with a toast.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            Toast.makeText(activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
                            break;
						default:
							break;
                    }
                }
            }
		}
    } // PlaylistManagerReceiver
}
