/*
 * Runs the radio playlist screen, showing the tracks in a list and driving playback through the
 * bound AudioService. It has Radio72806_PlaylistManager load, expand and save the playlist.
 * onStart binds the playback and cache services and registers three receivers, and onStop undoes
 * all of it. The receivers call back into package-visible methods that share fields such as
 * playlist, audioService, seekBar and statusText. Commands reach the services as started intents
 * carrying their action strings. Playlists pass to and from the manager through its static current
 * playlist, so setCurrentPlaylist must run before the manager is started.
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
import android.widget.ListAdapter;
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

public class Radio72806 extends SherlockListActivity implements View.OnClickListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances. onCreate reads its "list" setting when styling the action bar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    private Radio72806$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this background task with interruption and drops the reference.
     */
    CacheSyncTaskA cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState only while
     * that dialog is showing, and onCreate reads it back with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings fill the info dialog. onPrepareDialog hides a section's heading,
     * line and text when its string is null or empty, and all six strings survive recreation
     * through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo", and when it is
     * non-null after recreation, onCreate requests the playlist with a maximum cache age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info loader for dialog 3. onDestroy cancels it.
     */
    PlaybackTask infoTask;
    /**
     * True when the track arrays describe an expandable playlist. Only then does onRestart resync
     * with the manager and onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag read by updateList. When it is set and the service is idle or busy with
     * another playlist, updateList plays track 0 and then clears the flag.
     */
    boolean playOnLoad;
    private boolean retainingConfig;
    /**
     * List scroll state from onRestoreInstanceState. onResume applies it once and then drops it.
     */
    private Parcelable listState;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. showRefreshProgress and
     * hideRefreshProgress act on it only when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the menu exists, so onCreateOptionsMenu can show the
     * spinner once it finds the refresh item.
     */
    private boolean showProgress;
    /**
     * Decides whether the options menu keeps the refresh item. It comes from playlistExpandable in
     * onCreate or is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. onCreate restores it, and onPrepareDialog checks it
     * before filling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Added to adapter positions and context-menu item ids to turn them into playlist indexes.
     */
    private int listOffset;
    Playlist playlist;
    TrackInfoLoader trackInfoLoader;
    /**
     * seekBar and timeCurrentView are found lazily by id. onStop clears seekBar and the title view
     * so both are looked up again after a restart.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text passed to setTrackTitle. AudioServiceReceiver compares it with the no_track
     * string, and it is saved as "StatusText".
     */
    String statusText;
    AudioService audioService;
    private Radio72806$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private Radio72806$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means the index is not resolved yet; onCreate asks UiHelper only while it is still -1.
     */
    int screenIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * bindRequested marks a bind that has been issued, so onStart does not bind twice. onStop
     * unbinds when either flag is set and then clears both flags.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds bindService's return value, so onStop unbinds only a binding that was accepted.
     */
    private boolean cacheBound = false;
    /**
     * The ringtone, notification, alarm and share flags gate both the context-menu entries and
     * their handlers. Of the four, only shareEnabled starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of wiring a
     * ShareActionProvider to it.
     */
    private boolean shareVisible = false;
    boolean timeViewVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private ServiceConnection playbackConnection = new PlaybackConnection2(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    /**
     * AudioServiceReceiver starts this while playback is paused and stops it on play, stop and
     * prepare, forcing the time view visible afterwards.
     */
    ProgressTimer updateScheduler = new ProgressTimer(new BlinkRunnable2(this));
    /**
     * updatePlaybackUi posts this on the time view with a 1000 ms delay while the service is
     * playing.
     */
    Runnable progressUpdater = new ProgressUpdater2(this);

    /*
    Protected methods
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the bound service's class as started intents and need
     * audioService. Prev and next go to the service only when it plays this playlist; otherwise
     * they move the local playlist cursor and redraw the list. Shuffle toggles between SEQUENTIAL
     * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist and prepared before the play intent. The
                    // intent carries the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // isPlayingPlaylist true implies audioService is non-null, so the service calls in
                // this branch always have a service.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null ) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // With no playlist the cycle starts from OFF, so the first tap switches to
                // ONE_TRACK.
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
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the adapter position set in onCreateContextMenu, offset by listOffset to
     * index the playlist, and the group id selects the action. An id of -1 and unknown groups go
     * to the superclass. Every handled group returns true even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;

        int position = item.getItemId();

        if (position != -1) {
            position += listOffset;

            // Group ids match the ones added in onCreateContextMenu.
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound, each
                // only while its flag is on.
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Share builds a text/plain send intent from describeItem. When describeItem
                // yields an empty string, the text falls back to listening_to formatted with the
                // app title for screenIndex.
                case 4:
                    Intent intent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String parenthetical = describeItem(audioItem);
                                String trackText = parenthetical;

                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                            UiHelper.getAppTitle(this, screenIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                // Track info remembers the item and opens dialog 3, whose onPrepareDialog starts
                // the matching loader.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, with and without
                // autoplay. When the cache service is unbound, the same request goes out as a
                // DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent service = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI",
                                        audioItem.getUri());
                                service.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY",
                                        true);
                                startService(service);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent service = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI",
                                        audioItem.getUri());
                                service.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY",
                                        false);
                                startService(service);
                            }
                        }
                    }
                    break;
                // Cancel needs the bound cache service and does nothing without it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Groups 16 and 17 act only when the service plays this playlist and the selected
                // row is its current track. They turn autoResume off before sending pause or stop.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                                audioService.prepare();
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                                audioService.prepare();
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Group 18 zeroes the entry's cached size. For the track being played, the player
                // is released first. The list is redrawn only if a change was made.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean update = false;

                            if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                                audioService.prepare();
                                audioService.setAutoResume(false);
                                audioService.releasePlayer();

                                if (audioCacheService != null) {
                                    audioCacheService.setSize(playlist.getEntry(position), 0);
                                }

                                update = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setSize(playlist.getEntry(position), 0);
                                    update = true;
                                }
                            }

                            if (update) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, either directly or through a DELETE intent
                // when the cache service is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent service = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(service);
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
     * Builds the view and wires the buttons, then restores the saved dialog and title state. It
     * then obtains a playlist: expandable playlists are loaded through the manager unless it is
     * already busy, while other playlists are built at once from the track arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        playOnLoad = false;

        // Inflate the controls from their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 tells the stub to leave the inflated controls with the id they have in their own
            // layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated != null) {
                TextView titleView = (TextView) inflated.findViewById(R.id.track_title);

                if (titleView != null) {
                    try {
                        // parseColor throws IllegalArgumentException on a malformed string, and
                        // the catch keeps the theme's color in that case.
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default color.
                    }
                }
            } else {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, then given this activity as its click
        // listener. A missing button is skipped.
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

        // screenIndex is resolved at most once per instance.
        if (screenIndex == -1) {
            screenIndex = UiHelper.getScreenIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, themeHelper.getSetting(this, "list"));

            // Show this screen in the action bar
            UiHelper.showScreenInActionBar(this, actionBar, screenIndex);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.radio72806_background_image);

        }

        View viewToFrost = findViewById(R.id.background_frosting);

        if (viewToFrost != null) {
            // Half-transparent dark gray.
            viewToFrost.setBackgroundColor(0x7F333333);
        }

        // True when the activity is recreated with the info dialog up or its loading pending. In
        // that case the playlist load asks for a maximum cache age of 0.
        boolean loadTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            loadTrackInfo = pendingInfoItem != null || showingTrackInfo;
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

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, expandability is decided here. Otherwise the manager's
        // broadcast delivers the playlist later, and only the refresh state is set up now.
        if (!Radio72806_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio72806_track_types,
                    R.array.Radio72806_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is passed while track info is being restored.
                loadPlaylist(showingTrackInfo || loadTrackInfo ?
                        0 : 86400000L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // repeat off and the current playlist mode.
                playlist = new PlaylistExpander(this).
                        setPath("Radio72806/radio_playlist_223365_137436_72806").
                        addTracks(this, R.array.Radio72806_track_files,
                                R.array.Radio72806_track_titles,
                                R.array.Radio72806_track_descriptions,
                                R.array.Radio72806_track_types).
                        setSource(PlaylistSource.AUTOMATIC).
                        setPlaylistMode(getPlaylistMode()).
                        setRepeatMode(RepeatMode.OFF).
                        setOwner(getClass().getName()).
                        build();
                updateList(listView);
            }
        } else {
            // Playlist is already being loaded.
            if (savedInstanceState == null) {
                // Only a fresh start computes expandability here, because after recreation it came
                // from the saved state.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio72806_track_types,
                        R.array.Radio72806_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio72806_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        ActivityUpdater.init(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Entries are added only for a valid playlist index. Each entry uses its group id as the
     * action and the raw adapter position as its item id, which onContextItemSelected offsets by
     * listOffset again. The ringtone entry also requires telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the item exists. Otherwise the header falls back
                // to the generic title.
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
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
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory. Dialog 3 is an indeterminate progress shown while track
     * info loads, and cancelling it goes through CancelTaskListener2. Dialog 2 is the info dialog,
     * whose content view is kept in trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 3:
                // Getting track info.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new CancelTaskListener2(this));
                dialog = progress;
                break;
            case 2:
                // Showing track info.
                    trackInfoView = LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info, null);
                    AlertDialog alertDialog = new AlertDialog.Builder(this).
                            setTitle(R.string.track_info_dialog_title).
                            setView(trackInfoView).
                            setPositiveButton(android.R.string.ok,
                                    new DismissClickListener2(this)).
                            setOnCancelListener(new DismissCancelListener2(this)).
                            create();
                    dialog = alertDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;

    }

    /**
     * The radio menu is inflated, then the default menu. The share item is wired only when
     * shareVisible is set. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider provider =
                        (ShareActionProvider) shareItem.getActionProvider();
                String shareHistoryFileName = "share_history.xml";

                provider.setShareHistoryFileName(shareHistoryFileName);

                Intent sendIntent = createShareIntent();

                provider.setShareIntent(sendIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any info task, drops the service reference and clears both drawables of the
     * background image.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Converts the row to a playlist index and plays it. Negative indexes are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackIndex = position + listOffset;

        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items this screen handles return true at once. The rest go to UiHelper and then to the
     * superclass. That includes the shuffle items, which still change the mode here first, and the
     * repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The list position and playback state are saved before the playlist is expanded
                // again.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.share:
                startActivity(createShareIntent());
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            result = true;
        } else {
            if (UiHelper.handleOptionsItem(this, item)) {
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it opens. Dialog 3 starts the loader
     * that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description each have a heading, a divider
                // line and a text. All three show only when the string is non-empty, and all three
                // are hidden otherwise, so sections from an earlier track do not linger.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting runs ScrollRunnableA on a later pass of the message loop
                            // instead of during dialog preparation.
                            scrollView.post(new ScrollRunnableA(this, scrollView));
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingInfoItem != null) {
                // Live streams are expanded from their URI by an ExpandTask. Other items are read
                // for metadata, either from an asset descriptor or by FileInfoLoader.
                if (pendingInfoItem.getType().isLiveStream()) {
                    AudioItem audioItem = pendingInfoItem;
                    pendingInfoItem = audioItem;
                    StreamInfoCallback callback =
                            new StreamInfoCallback(this, audioItem);
                    ExpandTask expandTask = new ExpandTask(callback);
                    infoTask = expandTask;
                    expandTask.execute(audioItem.getUri());
                } else {
                    AudioItem audioItem = pendingInfoItem;
                    pendingInfoItem = audioItem;
                    TrackInfoCallback2 callback =
                            new TrackInfoCallback2(this, audioItem);
                    boolean error = false;

                    if (audioItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        infoTask = metadataTask;

                        try {
                            String fileName = audioItem.getUri();
                            // Assets are opened under the playlist folder when it is non-empty.
                            // For example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            String folder = playlist.getFolder();

                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            metadataTask.execute(fd);
                        } catch (IOException e) {
                            error = true;
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                        }
                    } else {
                        FileInfoLoader fileInfoLoader = new FileInfoLoader(callback);
                        infoTask = fileInfoLoader;
                        fileInfoLoader.execute(audioItem.getUri());
                    }

                    if (error && handler != null) {
                        handler.post(new ShowTrackInfoRunnable2(this, audioItem));
                    }
                }
            } else {
                // With no pending item, ToastErrorRunnable2 is posted instead of starting a
                // loader.
                if (handler != null) {
                    handler.post(new ToastErrorRunnable2(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * For expandable playlists, this resyncs with the manager's last status. An expanded playlist
     * is expanded again, and a saved one is loaded with the 24-hour age limit. Any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio72806_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The list state is only stored here. onResume applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable("listState");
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
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys match the ones read back in onCreate and onRestoreInstanceState. The pending info
     * item is stored only when it is set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The bindings and the three receivers are set up here and removed in onStop, so they are live
     * only while the activity is visible. The null checks keep a receiver from being registered
     * twice. updatePlaybackUi does nothing until the connection has set audioService.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        UiHelper.updateActionBar(actionBar, screenIndex);
        // The play mode is read from preferences on every start.
        playerType = PodcastPreferences.getPlayMode(this);

        // bindRequested is set before binding so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app223365.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio72806$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio72806$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio72806$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * everything onStart set up. Clearing trackTitleView and seekBar forces fresh lookups, and
     * lets updatePlaybackUi set the title again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio72806_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference goes with its binding, so later checks treat the cache
            // as unavailable and fall back to intents.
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
    Private methods
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            // Start with the track title.
            result = item.getTitle();
            boolean hasArtist, hasAlbum, hasYear;
            String artist, album, year;

            if (result != null && result.length() > 0) {
                // We don't want to display artist info if we don't have a title.
                artist = item.getArtist();
                album = item.getAlbum();
                year = item.getYear();
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    // Format the other info in parentheses, following the title.
                    result += " (";

                    if (hasArtist) {
                        result += artist;

                        if (hasAlbum) {
                            result += ", " + album;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;

                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }

                    result += ")";
                }

                if (item.shouldShareUri()) {
                    result += (result.length() > 0 ? " " : "") + item.getUri();
                }
            } else {
                // See if we have a URL to display.
                result = item.getUri();

                if (result != null && result.length() > 0) {
                    result = item.getUri();
                } else {
                    result = "";
                }
            }
        }

        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }
        return result;
    }

    /**
     * Needs external storage mounted. Live streams are refused, and TYPE_RINGTONE is refused on devices
     * without telephony. The type name is looked up only for the error toasts.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeName;

            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the ringtone type.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        service.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a LOAD on the manager for Radio72806_playlist.json, passing idealCacheAge as the
     * maximum age in milliseconds. PlaylistManagerReceiver handles the loaded and not-loaded
     * broadcasts.
     */
    private void loadPlaylist(long idealCacheAge) {
        Intent service = new Intent(
                "com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.action.LOAD", null, this,
                Radio72806_PlaylistManager.class);

        service.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                "Radio72806_playlist.json");
        service.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                idealCacheAge);

        startService(service);
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist. It then
     * restores the scroll position stored by savePlaybackState. If playOnLoad is set, it plays
     * track 0 when the service is idle, or active on a different playlist.
     */
    void updateList(ListView listView) {
        if (listView != null) {
            ListAdapter sourceAdapter = getListAdapter();

            if (sourceAdapter == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_radio72806);

                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            int position = 0;
            int top = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                position = prefs.getInt("listIndex", 0);
                top = prefs.getInt("listTop", 0);
                // Defaults of 0 and 0 put the first row at the top of the list.
                getListView().setSelectionFromTop(position, top);
            }

            if (playOnLoad && playlist != null &&
                    audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isIdle()) {
                    playTrack(0);
                } else if (audioService.isActive() && !samePlaylist) {
                    playTrack(0);
                }

                playOnLoad = false;
            }
        }
    }

    /**
     * Applies the mode to both this playlist and the service's, then stores it synchronously as
     * PLAYLIST_MODE in the shared AudioActivity preferences. A null or empty toastText shows no
     * toast.
     */
    private void setPlaylistMode(PlaylistMode playlistMode,
                                 String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
            }
        }

        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service receives the mode through its own setter, and this playlist is updated
     * separately. The value is stored as REPEAT_MODE next to PLAYLIST_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode,
                               String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast, so quick successive mode changes replace the message instead of queueing
     * new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause shows and play hides only when isPlaying is true and the service plays this playlist;
     * otherwise it is the reverse. When both buttons exist, exactly one of them is visible.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with the cache service bound, a non-empty URI, and an existing file at the
     * service's path for that URI.
     */
    final boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Moves the cursor first. If the list adapter has an item at that index and the service is
     * bound, it hands over the playlist and plays from that index. The item is read through the
     * list adapter, so updateList must have installed one.
     */
    void playTrack(int whichTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(whichTrack);
        }

        ListAdapter adapter = getListAdapter();
        AudioItem audioItem = (AudioItem) adapter.
                getItem(whichTrack);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.prepare();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio72806.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", whichTrack);
            startService(intent);

            // Clearing the held title view lets updatePlaybackUi set the title for the new track.
            trackTitleView = null;

            // When the service is not yet bound, the same play intent is also used to bind.
            // Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, carrying over the service's
     * current track and playback state when both lists hold the same tracks.
     */
    final void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();

                // When the service's list is not equal to the activity's current playlist but
                // holds the same tracks as newPlaylist, the service's current track is mapped into
                // newPlaylist. A different playlist returns here with nothing changed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service plays another playlist; leave it alone.
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only if its item matches the service's current
                    // item. Otherwise the current item is looked up in newPlaylist, first by item
                    // and then by URI. For example, if it sits at position 2 of newPlaylist, the
                    // cursor becomes 2. No match gives -1, which leaves the cursor alone.
                    if (trackIndex == -1 || !AudioItem.isSame(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, even when no
                // index was mapped.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            // When the service has no playlist, newPlaylist is simply installed and prepared.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    /**
     * Looks up the time view lazily, and does nothing when the layout lacks it.
     */
    void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the receiver still
     * see the latest text.
     */
    void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a rebuild through the manager. A playlist built with no tracks added, carrying this
     * screen's path, mode and owner, becomes the manager's current playlist, and the track
     * resource ids go into the intent with a request to save afterwards. PlaylistManagerReceiver
     * hides the spinner on PLAYLIST_EXPANDED or ERROR_EXPANDING. If the builder returns null, a
     * toast is shown and the list is refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        Intent service = new Intent(
                "com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72806_PlaylistManager.class);
        Playlist tempPlaylist =
                new PlaylistExpander(this).
                        setPath("Radio72806/radio_playlist_223365_137436_72806").
                        setSource(PlaylistSource.AUTOMATIC).
                        setPlaylistMode(getPlaylistMode()).
                        setRepeatMode(RepeatMode.OFF).
                        setOwner(getClass().getName()).
                        build();

        if (tempPlaylist != null) {
            Radio72806_PlaylistManager.setCurrentPlaylist(tempPlaylist);
            service.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio72806_track_files);
            service.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio72806_track_titles);
            service.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio72806_track_descriptions);
            service.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio72806_track_types);
            service.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                    "Radio72806_playlist.json");
            service.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(service);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Prefers this playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    result = audioService.getPlaylistMode();
                } else {
                    result = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Stores the first visible row and its pixel offset as listIndex and listTop, which updateList
     * reads back. With a playlist, it also stores the playback state name and the current index.
     */
    private void savePlaybackState() {
        int position = getListView().getFirstVisiblePosition();
        View childView = getListView().getChildAt(0);
        int top = childView == null ? 0 : childView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", position);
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
     * True only when both exist and the service's playlist counts as the same as this one. Most
     * receiver handling and the prev and next routing depend on it.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = manager == null || manager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * While the service is active, the text is its now-playing text, ignored if it equals
     * no_track, plus the URI when the item allows it. Otherwise the text is describeItem of the
     * playlist's current track. An empty result falls back to listening_to with the app title.
     */
    private Intent createShareIntent() {
        String shareText = "";

        if (audioService != null &&
                audioService.isActive()) {
            String trackText = audioService.getNowPlayingText();

            if (trackText != null && trackText.length() > 0 &&
                    !trackText.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, trackText);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
                if (item.shouldShareUri()) {
                    shareText += (shareText.length() > 0 ? " " : "") + item.getUri();
                }
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    UiHelper.getAppTitle(this, screenIndex));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return sendIntent;
    }

    /**
     * If the refresh item is not created yet, the request is deferred through showProgress until
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                    R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Also cancels any deferred spinner request.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        showProgress = false;
    }

    /**
     * Does nothing unless the service is bound and plays this playlist. An active service sets the
     * time from its position, or 0:00 when the position is -1, and schedules progressUpdater after
     * 1000 ms while playing. The title is set only when trackTitleView was cleared.
     */
    final void updatePlaybackUi() { // Package visibility for the receivers
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist, which must be set
     * before the SAVE intent starts. The FILENAME extra names the same file used by loadPlaylist.
     */
    final void savePlaylist() {
        Intent service = new Intent(
                "com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.action.SAVE", null, this,
                Radio72806_PlaylistManager.class);

        service.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                "Radio72806_playlist.json");

        Radio72806_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }
}
