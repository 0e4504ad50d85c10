/*
 * Runs one radio screen: a list of tracks from resource arrays, a control strip, and playback
 * through a bound AudioService, with downloads kept by a bound AudioCacheService. An expandable
 * track list is obtained by load, expand and save intents to Radio72807_PlaylistManager, whose
 * answers arrive as broadcasts and come back through bindListAdapter, syncPlaylist and
 * savePlaylist; a fixed list is built directly in onCreate. Playback commands go to the service as
 * intents built from its own action strings, and its broadcasts call the package-visible update
 * methods here. Binds and receivers are set up in onStart and released in onStop, so audioService
 * and cacheService may be null at any moment. Shuffle and repeat modes, list scroll position and
 * playback index persist in SharedPreferences.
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

public class Radio72807 extends SherlockListActivity implements View.OnClickListener {
    private static boolean startupDone = true;
    /**
     * Shared by all instances; onCreate asks it for the "list" setting that is passed on to
     * setupActionBar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * -1 means the screen index has not been resolved yet; onCreate resolves it once per instance.
     */
    int screenIndex = -1;
    /**
     * Default only until onStart reads the play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;
    /**
     * onStart binds only when both serviceBound and bindRequested are false, and onStop unbinds
     * when either is true; bindRequested is set before the bind call so a second onStart during
     * connection does not bind twice.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the bindService result, so onStop unbinds only a bind that succeeded.
     */
    private boolean cacheBound = false;
    /**
     * These flags gate the ringtone, notification and alarm entries of the context menu and their
     * handlers; with these values only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action item.
     */
    private boolean shareMenuAvailable = false;
    /**
     * Whether the tracks must go through the playlist manager; decided in onCreate and carried
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * A pending request to play track 0 once a playlist is bound with the service connected;
     * bindListAdapter clears it.
     */
    boolean playOnLoad;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * shows it once the item is found.
     */
    private boolean progressPending;
    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then dropped.
     */
    private Parcelable listState;
    boolean timeViewVisible = false;
    private boolean retainingConfig;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 before that.
     */
    private int displayRotation = -1;
    /**
     * Null before the menu is built or when the refresh item was removed; the spinner helpers test
     * it.
     */
    private MenuItem refreshItem;
    /**
     * The same connection instances must be passed to unbindService in onStop as were passed to
     * bindService in onStart.
     */
    private ServiceConnection playerConnection = new ServiceConnectionB(this);
    private ServiceConnection cacheConnection = new CacheConnectionB(this);
    /**
     * Created and registered in onStart only while null, and set back to null after unregistering
     * in onStop, so each receiver is registered at most once at a time.
     */
    private Radio72807$AudioServiceReceiver audioReceiver;
    private Radio72807$PlaylistManagerReceiver playlistReceiver;
    private Radio72807$SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list shown on screen; the service may hold another instance, so sameness is tested with
     * isSamePlaylist rather than identity.
     */
    Playlist playlist;
    AudioService audioService;
    boolean cacheServiceBound;
    /**
     * Cleared in onStop when the cache bind is released; the context-menu actions fall back to
     * intents to AudioCacheService when it is null.
     */
    AudioCacheService cacheService;
    CacheSyncTaskC backgroundTask;
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; the receivers compare it with the no_track string.
     */
    String statusText;
    /**
     * Track info dialog state: this flag, the scroll offset and the field strings below are saved
     * in onSaveInstanceState and read back in onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The info fetch started in onPrepareDialog; cancelled in onDestroy.
     */
    PlaybackTask trackInfoTask;
    /**
     * Item whose info dialog 3 is fetching; saved as a Parcelable so a recreated activity can pick
     * the fetch up again.
     */
    AudioItem pendingItem;
    /**
     * Cached title view; when null, updateNowPlaying rewrites the title from the service, which is
     * why playTrack and onStop clear it.
     */
    private TextView trackTitleView;

    /**
     * Started in the Paused case of the audio receiver and stopped in the Playing, Stopped and
     * Preparing cases.
     */
    ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnableB(this));
    /**
     * Posted one second after updateNowPlaying when the service is playing.
     */
    Runnable progressRunnable = new ProgressRunnableB(this);
    TrackInfoLoader pendingPlaylistTask;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Added to adapter positions to get playlist indices; nothing here assigns it, so it is 0 and
     * positions map one to one.
     */
    private int listOffset;

    /**
     * Puts the current playlist into the list, making a PlaylistAdapter on first use and otherwise
     * swapping the adapter's playlist, then restores the scroll position savePlaylistPosition
     * stored. If playOnLoad is set and both playlist and service exist, track 0 is played when the
     * service is idle, or when it is active on a different playlist. A null list view makes it a
     * no-op.
     */
    void bindListAdapter(ListView listView) {
        PlaylistAdapter adapter;

        if (listView != null) {
            if (getListAdapter() == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio72807);
                setListAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Both default to 0, so with nothing saved the first row sits at the top.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (playOnLoad && playlist != null && audioService != null) {
                // True when the service already holds this list; then an active service keeps
                // playing and only an idle one is started at track 0.
                boolean restarting = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isActive() && !restarting)) playTrack(0);
                // Cleared only when both playlist and service exist, so a load that lands before
                // the service connects keeps the request.
                playOnLoad = false;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be a
     * separate instance, then stores the enum name under PLAYLIST_MODE so the choice outlives the
     * activity. A null or empty message skips the toast; the options menu passes null to stay
     * silent.
     */
    private void setShuffleMode(PlaylistMode mode, String toastMessage) {
        if (playlist != null) playlist.setPlaylistMode(mode);
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) audioServicePlaylist.setPlaylistMode(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, here on the UI thread.
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Works like setShuffleMode, but the service is updated through its own setRepeatMode and the
     * name goes under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.setRepeatMode(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String value) {
        if (value != null && value.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(value);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker hears about Back before the default handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes clicks by view id. Play, pause and stop become intents to the bound service built
     * from its own action strings; previous and next go to the service only when it holds this
     * playlist and otherwise move the local cursor; the shuffle and repeat boxes step their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist first so the track index in the intent
                    // refers to it; the index is the playlist's current one, or 0 with no
                    // playlist, and player type 3 matches the value onStart binds with.
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist or none, only the local cursor moves and
                // the list is redrawn; nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the activity
                // playlist's mode, or OFF when there is no playlist.
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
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
                }
            }
        }
    }

    /**
     * Starts an expansion by the playlist manager: a playlist with this screen's path, shuffle
     * mode, repeat OFF and owner is built without tracks from this call and placed in the
     * manager's static slot, then an EXPAND intent names the four track resource arrays, the JSON
     * file and save-after-expanding. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast. If the builder returns null, a toast is shown and the current playlist is bound
     * instead.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio72807_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist playlist = expander.setPath("Radio72807/radio_playlist_223365_137436_72807")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (playlist != null) {
            Radio72807_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio72807_track_files);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio72807_track_titles);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio72807_track_descriptions);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio72807_track_types);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                    "Radio72807_playlist.json");
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            // If the menu is not built yet, the spinner is deferred through progressPending.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age along; onCreate
     * passes 86,400,000 ms (24 × 60 × 60 × 1000) or 0, and onRestart one day. The answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.action.LOAD",
                null, this, Radio72807_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                "Radio72807_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is placed in the manager's static
     * slot first.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.action.SAVE",
                null, this, Radio72807_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                "Radio72807_playlist.json");
        Radio72807_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Assumes a phone when the telephony service is unavailable; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Prefers the activity's playlist, then the service's, then SEQUENTIAL; mode starts null, so
     * the inner branch always runs.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) mode = playlist.getPlaylistMode();
            else if (audioService != null) mode = audioService.getPlaylistMode();
            else mode = PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Compares playlists only, not playback: true while the service holds this playlist, whether
     * it is playing, paused or stopped.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()));
    }

    /**
     * Carries out a context-menu choice: the item id is the list position the menu was built for,
     * shifted by listOffset, and the group id picks the action. Playback actions go to the audio
     * service, cache actions to the cache service or, when it is not bound, to AudioCacheService
     * by intent, and sound actions to setAsSound. A listed group always counts as handled; other
     * groups and an id of -1 fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            position += listOffset;
            switch (item.getGroupId()) {
                // Deletes the cached copy of the item, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev137436.app223365.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev137436.app223365.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean mediaPlayerChanged = false;
                        // True only when the service holds this playlist and this row is its
                        // current track.
                        boolean restartPlayback =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        // For the current track the player is released with auto-resume off, and a
                        // size of 0 is recorded for the entry when the cache service is bound; for
                        // any other row only that size is recorded, and only with a bound cache
                        // service.
                        if (restartPlayback) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            mediaPlayerChanged = true;
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getEntry(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getEntry(position), 0);
                            mediaPlayerChanged = true;
                        }
                        // The rows are redrawn only when one of those changes happened.
                        if (mediaPlayerChanged) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop here and pause in the next group act only on the service's current
                    // track of this playlist; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean restartPlayback =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        if (restartPlayback) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean restartPlayback =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        if (restartPlayback) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Both play groups start the chosen track.
                case 15:
                    playTrack(position);
                    handled = true;
                    break;
                case 14:
                    playTrack(position);
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Live streams and items that are not downloadable are skipped. The
                            // third requestDownload argument matches the AUTOPLAY extra: false in
                            // this group, true in group 11.
                            if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev137436.app223365.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra(
                                            "com.mivorio.dev137436.app223365.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev137436.app223365.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra(
                                            "com.mivorio.dev137436.app223365.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The item is remembered and dialog 3 shown; onPrepareDialog starts
                            // the info fetch from pendingItem.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // buildTrackLabel returns "" for an item with neither title nor
                                // URI; then the app title is shared.
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            UiHelper.getAppTitle(this, screenIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    // Each sound group sets the sound only when its flag is on, yet counts as
                    // handled either way, so the event does not reach the superclass.
                    if (alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return (handled);
    }

    /**
     * Builds the screen: inflates the radio controls into the stub, hooks the three buttons, sets
     * up the action bar and background, restores saved state, then obtains the playlist. An
     * expandable playlist is requested from the playlist manager unless it is already loading or
     * expanding, and arrives later by broadcast; a fixed one is built at once from the four track
     * resource arrays and bound. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView != null) {
                TextView textView =
                        (TextView) controlsView.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        textView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // Ignore if the color string is invalid.
                    }
                }
            } else {
                // If inflation gave no view, the stub is hidden.
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Looked up after the stub is inflated so the ids exist; their clicks go to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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
        // Resolved once per instance; later calls keep the value.
        if (screenIndex == -1) {
            screenIndex = UiHelper.getScreenIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean appIconImageName = themeHelper.getSetting(this, "list");
            UiHelper.setupActionBar(actionBar, false, appIconImageName);
            UiHelper.showScreenInActionBar(this, actionBar, screenIndex);
        }
        ListView lv = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(lv);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.radio72807_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }
        boolean isConfigurationChanged = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True for a recreation with a track info fetch or dialog under way; it drops the
            // one-day age limit on the load below.
            isConfigurationChanged = pendingItem != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title from before recreation shows at once, before any broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A new instance does not inherit a pending autoplay.
        playOnLoad = false;
        if (Radio72807_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72807_track_types,
                        R.array.Radio72807_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio72807_PlaylistManager.isExpanding(this)) showRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72807_track_types,
                    R.array.Radio72807_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long loadTime = 0;
                // A fresh start loads with a one-day limit, 24 × 60 × 60 × 1000 = 86,400,000 ms; a
                // recreation with a track info fetch or dialog under way passes 0.
                if (!isConfigurationChanged) {
                    if (!showingTrackInfo) {
                        loadTime = 24 * 60 * 60 * 1000; // one day in milliseconds
                    }
                }
                loadPlaylist(loadTime);
            } else {
                // Tracks that need no expansion are built straight from the resource arrays and
                // bound without a round trip through the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander
                        .setPath("Radio72807/radio_playlist_223365_137436_72807")
                        .addTracks(this, R.array.Radio72807_track_files,
                                R.array.Radio72807_track_titles,
                                R.array.Radio72807_track_descriptions,
                                R.array.Radio72807_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                bindListAdapter(lv);
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        ActivityUpdater.init(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the row menu with the row's title as header; entries use info.position as item id, to
     * which onContextItemSelected adds listOffset. Rows whose index is invalid get no entries, the
     * ringtone entry also requires telephony, and the other sound and share entries follow their
     * flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhone()) {
                    menu.add(1, info.position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 2 is the track info dialog whose view is kept in
     * trackInfoView for onPrepareDialog to fill, and 3 is an indeterminate progress dialog whose
     * cancel goes to CancelTaskListenerB. Managed dialogs are created once and reused, so content
     * that changes per showing belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DismissClickListenerB(this))
                        .setOnCancelListener(
                                new DismissCancelListenerB(this))
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListenerB(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    /**
     * Share stays only if shareMenuAvailable, then with the current share text; refresh stays only
     * if needRefreshAction, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider =
                        (ShareActionProvider) item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                Intent shareIntent = createShareIntent();
                provider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(menu));
    }

    /**
     * Cancels a running info fetch, allowing interruption, and drops the pending item and service
     * reference; the background image's drawables are cleared so the view no longer holds them.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView lv, View view, int position, long id) {
        // With listOffset 0 the index equals the row position; negative values are ignored.
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(lv, view, position, id);
    }

    /**
     * Repeat items count as handled only with a playlist; the shuffle items leave handled false,
     * so UiHelper and then the superclass also see them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // Scroll position is saved first so the list rebound after expansion returns to
                // it.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = UiHelper.handleOptionsItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return (handled);
    }

    @Override
    protected void onPause() {
        // Scroll position, playback state and current index are stored each time the screen leaves
        // the foreground.
        ActivityTracker.onPause(this);
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog before each showing. For dialog 2 the title falls back to
     * track_has_no_title, and each optional field (artist, album, year, shoutcast, description)
     * shows its heading, divider and text only when non-empty, otherwise hides all three. For
     * dialog 3 it starts the info fetch for pendingItem, choosing a task by item kind, and posts
     * an error runnable when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view's queue, so it runs after onPrepareDialog
                            // returns rather than during it.
                            scrollView.post(new ScrollRunnableB(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams go through ExpandTask with a metadata listener, assets through
                // MetadataTask on an asset descriptor, and anything else through FileInfoLoader on
                // the URI.
                if (item.getType().isLiveStream()) {
                    pendingItem = item;
                    MetadataListenerB metadataListener = new MetadataListenerB(this, item);
                    ExpandTask expandTask = new ExpandTask(metadataListener);
                    trackInfoTask = expandTask;
                    expandTask.execute(new String[]{item.getUri()});
                } else {
                    pendingItem = item;
                    RadioInfoListenerB listener = new RadioInfoListenerB(this, item);
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.getUri();
                            if (playlist == null) throw new IOException("No playlist");
                            String folderPath = playlist.getFolder();
                            // Folder "a" and URI "b.mp3" give "a/b.mp3"; a null or empty folder
                            // leaves "b.mp3".
                            String filePath = (folderPath == null || "".equals(folderPath) ?
                                    fileName : folderPath + '/' + fileName);
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // A missing playlist or asset ends the fetch: the task and item are
                            // cleared and ResetRunnableB is posted to run after this callback.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ResetRunnableB(this, item));
                            }
                        }
                    } else {
                        FileInfoLoader loader = new FileInfoLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no pending item, TrackErrorRunnableB is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new TrackErrorRunnableB(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return (handled);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status starts a new expansion,
        // SAVED a load with a one-day limit, and any other status leaves the list as it is.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio72807_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // one day in milliseconds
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
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being recreated; onPause clears it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate, and the list state also goes into listState. The track
     * info scroll offset is read from the live dialog only while it is showing; otherwise no
     * offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 3 unless a bind is done or under
     * way, binds the cache service, registers the three receivers, and finally refreshes the
     * now-playing display from the service if it is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), screenIndex);
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app223365.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio72807$AudioServiceReceiver(this);
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio72807$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio72807$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * background task, releases both binds and all three receivers, and forgets the cached title
     * and seek bar views so later calls look them up again. The spinner is hidden and its pending
     * flag cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio72807_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinds even when the bind was only requested, since the connection was passed to
            // bindService either way.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaylistPosition() {
        // Save the position of the first item of the list and its position relative to the
        // top of the list so it can be restored when the list is reloaded.
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;
        View firstLine = getListView().getChildAt(0);
        // Top of the first visible row, negative when it is partly scrolled off; stays 0 when the
        // list has no rows.
        if (firstLine != null) listTop = firstLine.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                edit.putInt("listTop", listTop);
                // Playback state and current index are written only when a playlist exists.
                if (playlist != null) {
                    edit.putString("playerState", playlist.getPlaybackState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Makes trackIndex current, then, if the adapter has an item there and the service is
     * connected, hands the playlist to the service and starts it playing with auto-resume off. The
     * cached title view is cleared so the title is rewritten from the service: through a fresh
     * bind with the same play intent when not yet bound, or through updateNowPlaying otherwise.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        if ((AudioItem) getListAdapter().getItem(trackIndex) != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Before a newly loaded list goes to the service, carries over the service's current track and
     * state. When the service's list differs in content but is the same playlist, the index comes
     * from the service's list if its item there matches the service's current item; otherwise the
     * current item is looked up in the new list by item, then by URI. A service holding a
     * different playlist makes this return without handing anything over.
     */
    void syncPlaylist(Playlist syncToPlaylist) {
        if (audioService != null && syncToPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(syncToPlaylist)) return;
                    int playIndex = servicePlaylist.getCurrentIndex();
                    AudioItem playItem = (playIndex != -1 ?
                            servicePlaylist.getItem(playIndex) : null);
                    // Example: the service's list says index 3 but the service is on an item that
                    // now sits at index 5 of the reloaded list; indexOf finds 5. If even the URI
                    // is not found, the index stays -1.
                    if (playIndex == -1 || !AudioItem.isSame(playItem, audioService.getCurrentItem())) {
                        playItem = audioService.getCurrentItem();
                        if (playItem != null) {
                            playIndex = syncToPlaylist.indexOf(playItem);
                            if (playIndex == -1) {
                                playIndex = syncToPlaylist.indexOfUri(playItem.getUri());
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the current index untouched.
                    if (syncToPlaylist.isValidIndex(playIndex)) {
                        syncToPlaylist.setCurrentIndex(playIndex);
                    }
                }
                syncToPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(syncToPlaylist);
            audioService.prepare();
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI, and a file at the service's path for
     * it.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Without the menu item the request is stored in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending keeps a later menu build from showing a stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the control strip only for this screen's playlist. An active service gives the
     * title (when the view is not cached), the clock from its position (-1 shows 0:00) and, when
     * playing, a progress tick posted one second later; an inactive one shows 0:00. The buttons
     * follow isPlaying in both cases.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * When both buttons exist exactly one is visible: pause only while playing this screen's
     * playlist, play otherwise.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylistPlaying = (playing && isPlayingPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (thisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (thisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it together with the clock.
     */
    void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Found lazily; a layout without the view makes this a no-op.
     */
    void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * Acts only once the clock view is known; stopping also leaves the clock visible.
     */
    void stopProgressTimer() {
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState still sees it.
     */
    void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(value);
    }

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A linked item
     * also gets " " plus its URI. Without a title, the URI alone is used. A non-empty label is
     * wrapped in the listening_to string; otherwise "" is returned.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                label = title;
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album "B" alone gives "Song (B)"; artist, album and year give "Song (A, B,
                // 1999)"; with none of the three the brackets are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) label += ", " + album;
                        if (hasYear) label += ", " + year;
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) label += ", " + year;
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (label.length() > 0) label += " ";
                    label += audioItem.getUri();
                }
            } else {
                title = audioItem.getUri();
                if (title != null && title.length() > 0) {
                    label = audioItem.getUri();
                }
            }
        }
        return (label.length() > 0 ? getString(R.string.listening_to, label) : "");
    }

    /**
     * With an active service the text is the now-playing text wrapped in listening_to (skipped
     * when empty or no_track), plus the item's URI when it should be shared, so a no_track stream
     * with a shared URI gives just the URI. Without an active service it is the label of the
     * playlist's current item, and empty text falls back to listening to the app title.
     */
    private Intent createShareIntent() {
        String text;
        text = "";
        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(
                    getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.shouldShareUri()) {
                if (text.length() > 0) text += " ";
                text += audioItem.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildTrackLabel(playlist.getCurrentItem());
            }
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return (intent);
    }

    private void setAsSound(int position, int ringtoneType) {
        // Live streams are refused, and so are ringtones on devices without telephony.
        // Everything else goes to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An index outside the playlist leaves the item null and shows the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist's folder and the sound type;
                            // its result broadcasts go to the ringtone receiver registered in
                            // onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra(
                                    "com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Without mounted external storage the toast names the sound type, such as the
            // ringtone string.
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type but the three handled; setAsSound is only called with those three here.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (name);
    }
}
