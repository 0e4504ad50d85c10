/*
 * Runs the radio track list screen. The playlist is shown in a ListView, and the bound
 * AudioService is driven by play, pause, stop, previous and next. Per-track context actions cover
 * track info, ringtone sounds, cache downloads and sharing. The playlist is either built straight
 * from resource arrays or, when those arrays make it expandable, loaded and expanded by
 * Radio13116_PlaylistManager, which passes it through a static current-playlist slot and
 * broadcasts. onStart() binds the audio and cache services and registers three receivers; onStop()
 * saves, unbinds and unregisters them. The receivers write into this activity's package-visible
 * fields and call its helpers, so those fields are shared state.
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
import android.content.SharedPreferences.Editor;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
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
 * Displays a list of audio tracks using a List View. The user can select a track
 * for playback, set a track as a ringtone/notification/alarm sound, or share it.
 */
public class Radio13116 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Shared by every instance. onCreate() reads its "list" setting to style the action bar.
     */
    private static ThemeHelper actionBarHelper = new ThemeHelper();

    private static boolean debugEnabled = true;

    /**
     * -1 means no index resolved yet; onCreate() then asks UiHelper for the screen index.
     */
    int screenIndex = -1;

    /**
     * Starts as STREAM and is replaced in each onStart() by the play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast() call and reused afterwards, so a new message replaces the
     * text of the toast already on screen instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * The bound playback service. Each use here is guarded by a null check or by
     * isServicePlayingPlaylist(), which is only true when it is set, and onDestroy() clears it.
     */
    AudioService audioService;
    /**
     * serviceBound marks a completed bind; bindingRequested marks a bindService() call still
     * waiting. onStart() binds only when both are false, so repeated starts do not stack binds,
     * and onStop() clears both.
     */
    boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Holds the return value of bindService() for the cache service, so a failed bind is tried
     * again on the next onStart().
     */
    private boolean cacheBound = false;

    /**
     * When this is null, the cache actions fall back to sending intents to AudioCacheService.
     * onStop() sets it back to null after unbinding.
     */
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;

    /**
     * Both connections hold this activity. The same objects are passed to bindService() and
     * unbindService(), which needs the identical instance.
     */
    private ServiceConnection playbackConnection = new PlaybackConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * True if setting ringtones is allowed.
     */
    private boolean ringtoneAllowed = false;

    /**
     * True if setting notification sounds is allowed.
     */
    private boolean notificationSoundAllowed = false;

    /**
     * True if setting alarm sounds is allowed.
     */
    private boolean alarmSoundAllowed = false;

    /**
     * True if sharing is allowed.
     */
    private boolean shareAllowed = true;

    /**
     * True if a share menu item should be shown.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Offset added to list positions to get playlist indexes.
     */
    private int indexOffset;

    boolean timeViewVisible = false;

    /**
     * Loaded in onCreate() and emptied in onDestroy(), so the view drops its drawables with the
     * activity.
     */
    private ImageView backgroundImage;
    /**
     * These view references are looked up lazily with findViewById() and cached. onStop() drops
     * trackTitleView and seekBar, so the next use finds them again.
     */
    private TextView trackTitleView;
    SeekBar seekBar;
    TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The receivers start this while the service is paused and stop it in the other states. Its
     * BlinkRunnable is built with this activity.
     */
    ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnable(this));

    /**
     * Used by onPrepareDialog() to post follow-up work, so that work runs after the dialog
     * callback has returned.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Posted on currentTimeView with a 1000 ms delay by refreshNowPlayingUi() while the service is
     * playing.
     */
    Runnable positionUpdater = new ProgressUpdater(this);

    /**
     * The last text given to setTrackTitle(), set even when no title view exists. It is saved in
     * the instance state, and the receivers compare it with the no_track string.
     */
    String statusText;

    /**
     * The rotation of the default display, captured in onCreate(). It stays -1 when no display is
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Builds the screen, restores saved state, and gets the playlist either directly from resource
     * arrays or through the playlist manager. setContentView() has to come first, because every
     * findViewById() below searches that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflate the music control buttons.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID, the inflated root keeps the id from its own layout instead of being
            // given a new one.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            // If inflation gives no view, the stub is hidden and the title colour is left alone.
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // Color.parseColor() throws IllegalArgumentException on a malformed
                        // string. The catch keeps the layout's default colour.
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException iae) {}
                }
            }
        }
        // Each button is fetched only if not cached, and gets this activity as its click listener.
        // A button missing from the layout stays null and is skipped.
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

        // Look up the screen index unless it is already set.
        if (screenIndex == -1) {
            screenIndex = UiHelper.getScreenIndex(this);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The action bar is styled from the shared ThemeHelper's "list" setting and told which
            // screen index to show. A missing action bar skips both steps.
            UiHelper.setupActionBar(ab, false, actionBarHelper.getSetting(this, "list"));
            UiHelper.showScreenInActionBar(this, ab, screenIndex);
        }

        ListView lv = getListView();
        // Long presses on list rows now reach onCreateContextMenu() and onContextItemSelected().
        registerForContextMenu(lv);

        // Display a background image.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio13116_background_image);
        }

        // Semi-transparent frosting over the background image.
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // Restore saved state
        boolean waitingForExpandedPlaylist = false;
        // On recreation, the dialog fields, status text and spinner flags come back from the
        // bundle. The list scroll position is restored separately, through
        // onRestoreInstanceState() and onResume().
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            pendingTrackItem = savedInstanceState.getParcelable(GettingTrackInfo);

            // If we saved the pending track item, wait for the expanded playlist.
            waitingForExpandedPlaylist = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(StatusText);
            if (statusText != null) {
                // Only a saved non-null status is shown again. With none, the title view keeps its
                // layout text.
                setTrackTitle(statusText);
            }

            // progressPending is restored, so a spinner requested before the menu existed is still
            // shown when onCreateOptionsMenu() runs.
            progressPending = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }

        // refreshOrResumePlayback() plays track 0 after a load only while this flag is true.
        playOnLoad = false;

        // Load the playlist, unless the playlist manager is already loading it.
        if (!Radio13116_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the track arrays make the playlist expandable decides between loading it
            // through the manager and building it here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13116_track_types, R.array.Radio13116_track_files);
            if (playlistExpandable) {
                // Make sure onCreateOptionsMenu() knows to show the refresh button.
                needRefreshAction = true;
                // maxAge is in milliseconds: 86400000 = 24 × 60 × 60 × 1000, one day. A max age of
                // 0 is passed instead when the track info dialog was showing or a track item was
                // pending.
                loadPlaylist(showingTrackInfo || waitingForExpandedPlaylist ? 0L : 86400000L);
            }
            else {
                // Read the string arrays directly.
                playlist = new PlaylistExpander(this)
                    .setPath("Radio13116/radio_playlist_223365_137436_13116")
                    .addTracks(this, R.array.Radio13116_track_files, R.array.Radio13116_track_titles, R.array.Radio13116_track_descriptions, R.array.Radio13116_track_types)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlaylistMode(getPlaybackMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                // updateList() sets the adapter and the saved scroll position for the playlist
                // built above.
                updateList(lv);
            }
        }
        else {
            // If loading the playlist, update the UI to match.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the bundle values
                // are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13116_track_types, R.array.Radio13116_track_files);
                needRefreshAction = playlistExpandable;
            }
            // refreshItem is still null here, so showRefreshSpinner() only sets progressPending
            // for onCreateOptionsMenu() to act on.
            if (Radio13116_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        ActivityUpdater.init(this);

        // Remember the initial rotation value.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Binds the two services and registers the three receivers each time the activity becomes
     * visible. onStop() undoes each step, so these objects exist only between the two calls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        UiHelper.updateActionBar(getSupportActionBar(), screenIndex);
        playerType = PodcastPreferences.getPlayMode(this);

        // Start and bind to the audio service.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app223365.audio.action.START", null, this, AudioService.class);
            // The same PLAYER_TYPE value, 3, is sent again with the play intent in onClick().
            intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // A false return leaves cacheBound false, so the next onStart() tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each of the three receivers is created and registered only while its field is null.
        // onStop() unregisters it and nulls the field, so one start/stop cycle registers each
        // receiver once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio13116$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio13116$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio13116$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The track title and playback time may have changed while we were stopped.
        refreshNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio13116_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            // Any load task is cancelled and dropped on each stop.
            loadTask.cancel(true);
            loadTask = null;
        }

        // A completed or still pending bind is unbound here; both flags are cleared so the next
        // onStart() binds again.
        if (serviceBound || bindingRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // The cache service is unbound only when the bind in onStart() succeeded.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With the reference gone, cache actions until the next bind are sent as intents
            // instead.
            audioCacheService = null;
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

        // The cached views are dropped, so the next setTrackTitle() and seek update look them up
        // again. hideRefreshSpinner() also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();

        ActivityTracker.onStop(this);
    }

    /**
     * Runs before onStart() when the activity comes back from being stopped, and only for an
     * expandable playlist. The manager's status decides the refresh: EXPANDED starts another
     * expansion, and SAVED reloads with a one-day max age. Any other status leaves the playlist
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();

            PlaylistStatus status = Radio13116_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The scroll state from onRestoreInstanceState() is applied once and then cleared, so
        // later resumes keep the user's current position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();

        // The scroll position and playlist state go to the activity's preferences, which
        // updateList() reads back through loadSavedScrollPosition().
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        // The pending track info task is cancelled and forgotten together with its item.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        // Both drawables are cleared, so the view no longer refers to the background image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept in listState and applied in onResume().
        listState = savedInstanceState.getParcelable(LIST_STATE);
    }

    /**
     * Bundle keys shared by onSaveInstanceState() and onCreate(). Each name is used for both the
     * put and the get, so renaming only one side loses that value.
     */
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    private static final String LIST_STATE = "listState";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String StatusText = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the list's scroll position.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);

        // Save other app state.
        if (pendingTrackItem != null) {
            // The pending item is stored only when present. onCreate() treats its presence as a
            // pending track info request and loads with a max age of 0.
            outState.putParcelable(GettingTrackInfo, pendingTrackItem);
        }

        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read only while the track info dialog is showing. Otherwise the key
        // is left out, and onCreate() falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }

        outState.putString(TrackInfoTitle, trackInfoTitle);
        outState.putString(TrackInfoAlbum, trackInfoAlbum);
        outState.putString(TrackInfoArtist, trackInfoArtist);
        outState.putString(TrackInfoYear, trackInfoYear);
        outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(TrackInfoDescription, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady, progressPending);
        outState.putBoolean(NeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
        // The status text is saved even when null. onCreate() shows it again only when it is
        // non-null.
        outState.putString(StatusText, statusText);
    }

    /**
     * True while the activity is being recreated for a configuration change.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set here and cleared again in onPause().
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // ActionBar interface ---------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from the list menu and then the default menu. The share item is kept
        // only when shareMenuEnabled is set, and its ShareActionProvider then gets an intent for
        // the current track; otherwise the item is removed.
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(buildShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshItem is kept for the spinner helpers. A spinner requested earlier through
        // progressPending is shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        }
        else {
            // Without a refresh action, refreshItem stays null, and showRefreshSpinner() only
            // records progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Listener for the playback control buttons.
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // Play hands this screen's playlist to the service before starting it. The track index
            // is the playlist's current index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent in = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    in.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    in.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
                    startService(in);
                }
                break;
            // Pause and stop act on whatever the service is playing, even another playlist,
            // because no isServicePlayingPlaylist() check is made.
            case R.id.pause:
                if (audioService != null) {
                    Intent in = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(in);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent in = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(in);
                }
                break;
            case R.id.prev:
                // Previous goes through the service when it plays this playlist. Otherwise only
                // the local playlist's position moves and the rows are redrawn, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    Intent in = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(in);
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent in = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(in);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle_box:
                // Tapping the shuffle indicator toggles shuffle mode.
                PlaylistMode mode = getPlaybackMode();
                // SEQUENTIAL turns shuffle on; any other mode turns it off.
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
                break;
            case R.id.indicator_repeat_box:
                // Tapping the repeat indicator toggles repeat from
                //   off -> current song -> all songs -> off
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                // A null playlist counts as OFF, so the first tap asks for ONE_TRACK, and
                // setRepeatMode() still passes it to the service.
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
                break;
            }
        }
    }

    /**
     * Fills a dialog each time it is shown. For DIALOG_TRACK_INFO it copies the trackInfo strings
     * into trackInfoView. For DIALOG_TRACK_INFO_WORKING it starts the background lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case DIALOG_TRACK_INFO:
            // trackInfoView comes from onCreateDialog(). Nothing is filled unless showingTrackInfo
            // is also set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description all follow one rule. A null or
                // empty value hides the heading, the separator line and the text; otherwise all
                // three are shown with the value.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll the text once the dialog has been laid out.
                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new ScrollToRunnable(this, scrollview));
                        }
                    }
                }
            }
            break;
        // The loader depends on the item. Live streams go to ExpandTask, items not stored as
        // assets go to FileInfoLoader, and asset files go to MetadataTask with an opened
        // descriptor. The task is kept in pendingTask so onDestroy() can cancel it.
        case DIALOG_TRACK_INFO_WORKING:
            if (pendingTrackItem != null) {
                AudioItem item = pendingTrackItem;
                if (item.getType().isLiveStream()) {
                    pendingTrackItem = item;
                    ExpandCallback callback = new ExpandCallback(this, item);
                    ExpandTask task = new ExpandTask(callback);
                    pendingTask = task;
                    task.execute(item.getUri());
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (!item.isAsset()) {
                        FileInfoLoader task = new FileInfoLoader(callback);
                        pendingTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        try {
                            String filename = item.getUri();
                            if (playlist == null) {
                                // A missing playlist is turned into an IOException so it takes the
                                // same path as an asset that cannot be opened.
                                throw new IOException("Playlist not loaded");
                            }
                            String folder = playlist.getFolder();
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String filepath = (folder == null || "".equals(folder)) ? filename : folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            task.execute(afd);
                        }
                        catch (IOException ioe) {
                            // On failure, the pending state is cleared and ShowTrackInfoRunnable
                            // is posted with the item, so it runs after this callback returns.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                }
            }
            else if (mainHandler != null) {
                // Showing this dialog without a pending item posts ToastErrorRunnable instead of
                // starting a task.
                mainHandler.post(new ToastErrorRunnable(this));
            }
            break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // indexOffset turns a row position into a playlist index, and a negative result is
        // ignored. Example: with an offset of -1, row 0 gives -1 and does nothing, while row 1
        // plays index 0.
        int index = position + indexOffset;
        if (index >= 0) {
            playTrackAt(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // success stays true for every group handled here, including groups that did nothing
        // because a flag or a service was missing. Only unknown groups and id -1 defer to super.
        boolean success = true;

        switch (item.getItemId()) {
        case -1:
            success = super.onContextItemSelected(item);
            break;
        default:
            // The item ID holds the list position; add the offset to get the playlist index.
            int selectedIndex = indexOffset + item.getItemId();
            switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                // The permission flags are checked again here, matching onCreateContextMenu(),
                // which only adds the allowed items.
                if (ringtoneAllowed) {
                    setTrackAs(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    setTrackAs(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    setTrackAs(selectedIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(selectedIndex);
                    if (playlistItem != null) {
                        // Only the item is stored here. showDialog() leads to onPrepareDialog(),
                        // which starts the lookup.
                        pendingTrackItem = playlistItem;
                        showDialog(DIALOG_TRACK_INFO_WORKING);
                    }
                }
                break;
            case GROUP_CACHE_ADD:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(selectedIndex);
                    // A download needs a downloadable item that is not a live stream. The bound
                    // cache service is called directly; otherwise a DOWNLOAD intent with the
                    // item's URI starts the service. CACHE_PLAY below differs only in asking for
                    // autoplay.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(playlistItem.getUri(), false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", playlistItem.getUri());
                            downloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case GROUP_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(selectedIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(playlistItem.getUri(), false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", playlistItem.getUri());
                            downloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case GROUP_CACHE_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(selectedIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.getUri());
                    }
                }
                break;
            case GROUP_CACHE_CLEAR:
                if (audioService != null && playlist != null) {
                    boolean handled;

                    // If the selected track is the current one, release it before clearing the cache.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        // The service prepares, stops resuming on its own and releases its player
                        // before the cached size for this entry is set to 0.
                        audioService.prepare();
                        audioService.setAutoResume(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getEntry(selectedIndex), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getEntry(selectedIndex), 0);
                        handled = true;
                    }
                    else {
                        handled = false;
                    }

                    // handled stays false only when the cache service is unbound and the track is
                    // not the current one. In that case the rows are not redrawn.
                    if (handled) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(selectedIndex);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlistItem.getUri());
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", playlistItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Play and resume both call playTrackAt() with the selected index.
            case GROUP_PLAY:
                playTrackAt(selectedIndex);
                break;
            case GROUP_RESUME:
                playTrackAt(selectedIndex);
                break;
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the
                    // selected row is its current track. Any other row does nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.prepare();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.prepare();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(selectedIndex);
                        if (playlistItem != null) {
                            String listening = describeTrack(playlistItem);
                            // An item without a title or URI yields "", so the app title is shared
                            // instead.
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
                            }

                            // Unlike the share menu item, this sends a plain ACTION_SEND intent
                            // straight to startActivity(), with no chooser.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                // Unknown groups return super's result directly instead of success.
                return super.onContextItemSelected(item);
            }
            break;
        }

        return success;
    }

    /**
     * Creates each managed dialog once per id. Later showDialog() calls reuse it, and only
     * onPrepareDialog() runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_ABOUT:
            dialog = DialogFactory.create(this);
            break;
        case DIALOG_TRACK_INFO:
            // trackInfoView is kept so that onPrepareDialog() and onSaveInstanceState() can reach
            // its text views and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                 .setTitle(R.string.track_info_dialog_title)
                 .setView(trackInfoView)
                 .setPositiveButton(android.R.string.ok, new DismissClickListener(this))
                 .setOnCancelListener(new DismissCancelListener(this))
                 .create();
            break;
        case DIALOG_TRACK_INFO_WORKING:
            // An indeterminate progress dialog is shown while the lookup started in
            // onPrepareDialog() runs. Cancelling it goes to CancelTaskListener.
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new CancelTaskListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // Each item's id is the raw row position, and onContextItemSelected() adds indexOffset
        // again. finalPosition only checks that the playlist index is valid before any item is
        // added.
        int finalPosition = info.position + indexOffset;

        if (playlist != null && playlist.isValidIndex(finalPosition)) {
            AudioItem item = playlist.getItem(finalPosition);

            // A null item gets the generic header and no track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification, alarm and share do not.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem selectedItem)
    {
        // Items not handled here, and those left with success false, go to
        // UiHelper.handleOptionsItem() and then to super. The shuffle items change the mode but
        // leave success false, so they pass through as well.
        boolean success = false;

        switch (selectedItem.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved first, so updateList() can return to it after the
            // expansion reloads the list.
            saveListState();
            expandPlaylist();
            success = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            success = true;
            break;
        case R.id.share:
            Intent shareIntent = buildShareIntent();
            startActivity(shareIntent);
            success = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist is loaded.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                success = true;
            }
            break;
        case R.id.repeat_mode_single:
             if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                success = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                success = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
            break;
        }
        if (!success) {
            // The || stops at the first handler that returns true, so super runs only when
            // UiHelper declines.
            success = UiHelper.handleOptionsItem(this, selectedItem) || super.onOptionsItemSelected(selectedItem);
        }
        return success;
    }

    // Other methods ---------------------------------------------------------

    private static final int DIALOG_ABOUT = 0;
    /**
     * Dialog ids and context menu group ids are separate numbering spaces. Group ids travel in
     * MenuItem.getGroupId(), and the row position travels in getItemId().
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WORKING = 3;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_PLAY = 11;
    private static final int GROUP_CACHE_ADD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CACHE_CLEAR = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * True when the track arrays need the playlist manager. It is saved across recreation and
     * checked by onStop() and onRestart().
     */
    private boolean playlistExpandable;
    boolean playOnLoad;
    /**
     * The current playlist. The playlist receiver replaces it after a load or an expansion, and
     * updateList() points the adapter at the new one.
     */
    Playlist playlist;
    TrackInfoLoader backgroundTask;
    private Parcelable listState;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. The context menu sets it before
     * DIALOG_TRACK_INFO_WORKING; it is saved across recreation and cleared on failure or in
     * onDestroy().
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    PlaybackTask pendingTask;

    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before refreshItem existed. onCreateOptionsMenu() then
     * shows it.
     */
    private boolean progressPending;
    /**
     * Tells onCreateOptionsMenu() whether to keep the refresh item.
     */
    private boolean needRefreshAction;

    private Radio13116$PlaylistManagerReceiver playlistReceiver;

    /**
     * Sends a LOAD request for the saved JSON playlist, with maxAge as the MAX_AGE_MILLISECS
     * extra. The playlist receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers,
     * and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.action.LOAD", null, this, Radio13116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio13116_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    CacheRefreshTask loadTask;
    private Radio13116$AudioServiceReceiver audioReceiver;
    private Radio13116$SetRingtoneReceiver ringtoneReceiver;

    /**
     * The first call creates the PlaylistAdapter; later calls swap its playlist, so the list keeps
     * one adapter. The saved scroll position is then applied, and playback requested during the
     * load may start. A null ListView skips all of this.
     */
    void updateList(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio13116));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            loadSavedScrollPosition(lv);
            refreshOrResumePlayback();
        }
    }

    /**
     * Starts the first track if playback was requested while the playlist was loading.
     */
    void refreshOrResumePlayback() {
        // Needs the flag, a playlist and the service. An idle service, or an active one playing
        // another playlist, starts track 0; an active service already on this playlist is left
        // alone. The flag is cleared in all three cases, but it is kept while the playlist or the
        // service is missing, so a later call can try again.
        if (playOnLoad && playlist != null && audioService != null) {
            boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isIdle()) {
                playTrackAt(0);
            }
            else if (audioService.isActive() && !playlistEquals) {
                playTrackAt(0);
            }
            playOnLoad = false;
        }
    }

    /**
     * Scrolls the ListView to the saved scroll position
     */
    void loadSavedScrollPosition(ListView lv) {
        // Reads what saveListState() wrote into this activity's own preferences. With nothing
        // saved, both values default to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            int listTop = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }
    }

    /**
     * Changes the playlist mode of the current playlist and of the audio service's
     * playlist, and remembers the new setting in the shared preferences.
     *
     * @param mode - The new playlist mode.
     * @param message - An optional description of what the new mode is. If this is null or "",
     * the message is not displayed.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        // Both the local playlist and the service's playlist get the mode, because they can be
        // separate objects. The enum name is stored under PLAYLIST_MODE with commit(), which
        // writes synchronously.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.setPlaylistMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Changes the repeat mode of the audio service and of the current playlist,
     * and remembers the new setting in the shared preferences.
     *
     * @param mode - The new repeat mode.
     * @param message - An optional description of what the new mode is. If this is null or "",
     * the message is not displayed.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Unlike setPlaylistMode(), this passes the repeat mode to the service itself, not to the
        // service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a message in a short toast, reusing the previous toast.
     *
     * @param message - The string to display. Nothing is shown if null or "".
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // makeText() with "" only creates the toast; setText() then supplies each message.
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
     * Shows or hides the Play and Pause buttons. If we're not playing a track
     * from our playlist then only the play button is shown.
     *
     * @param isPlaying - True if we're playing a track.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when playing and the service plays this playlist.
        // Example: isPlaying true while the service plays another playlist becomes false, so play
        // is shown and pause is hidden.
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True if the given track has a cached file.
     */
    boolean isCached(String uri) {
        // A null service or an empty URI gives false without touching the file system. Otherwise
        // the cache service's path for the URI is checked with File.exists().
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, newPlaylist is handed over directly. Otherwise, when
        // the service's playlist is not isEqualTo() this activity's playlist field, it must at
        // least be isSamePlaylist() with newPlaylist, or the method returns without any handoff.
        // The playlist receiver sets that field to newPlaylist before calling.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it points at the service's current
                    // item. Otherwise that item is searched in the new playlist, first with
                    // indexOf() and then by URI, giving -1 if absent. Example: index 2 holding the
                    // current item stays 2; index -1 with the item found at 4 in the new list
                    // becomes 4.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one past the end leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist, even
                // when the index step was skipped.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // prepare() follows setPlaylist() here, as it does in every other handoff on this
            // screen.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the saved state keeps the text even
        // when the title view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException. onContextItemSelected() calls setTrackAs() only with those three.
     */
    private String getTypeLabel(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * The checks run in order: mounted external storage, a loaded playlist, a valid item, not a
     * live stream, and for ringtones a telephony device. Each failure shows a long toast. Success
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAs(int index, int type) {
        boolean SDCARD_AVAILABLE = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (SDCARD_AVAILABLE) {
            // Let the service do the work for the user.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                // Live streams can't be used as ringtones.
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the playlist manager service to expand the playlist.
     */
    void expandPlaylist() {
        // The manager's slot gets a playlist built from the path and modes only, with no
        // addTracks() call. The EXPAND request carries the ids of the four track arrays, the JSON
        // filename and SAVE_AFTER_EXPANDING true. The receiver's PLAYLIST_EXPANDED and ERROR
        // branches hide the spinner again, and so does onStop().
        Intent svcIntent = new Intent("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13116_PlaylistManager.class);

        Playlist copy = new PlaylistExpander(this)
            .setPath("Radio13116/radio_playlist_223365_137436_13116")
            .setSource(PlaylistSource.AUTOMATIC)
            .setPlaylistMode(getPlaybackMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();

        if (copy != null) {
            // The static slot is filled before the EXPAND request is sent.
            Radio13116_PlaylistManager.setCurrentPlaylist(copy);

            svcIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13116_track_files);
            svcIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13116_track_titles);
            svcIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13116_track_descriptions);
            svcIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13116_track_types);
            svcIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio13116_playlist.json");
            svcIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(svcIntent);

            // Show a spinner to indicate to the user that something has happened.
            showRefreshSpinner();
        }
        else {
            // If build() returns null, the user is told and the list is redrawn with the current
            // playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            updateList(getListView());
        }
    }

    /**
     * The order is this activity's playlist, then the service's mode, then SEQUENTIAL as the
     * default.
     */
    PlaylistMode getPlaybackMode() {
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the current scroll position and playlist state.
     */
    private void saveListState() {
        // listTop is the pixel offset of the first visible row. Example: a list scrolled 20 px
        // into row 5 stores listIndex 5 and listTop -20, which setSelectionFromTop(5, -20)
        // restores. The playlist's state name and current index are written too, all in one
        // commit().
        ListView lv = getListView();
        int listIndex = lv.getFirstVisiblePosition();
        View firstChild = lv.getChildAt(0);
        int listTop = firstChild == null ? 0 : firstChild.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", listTop);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlaybackState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * The playlist index is set first, and getListAdapter() must already have been set by
     * updateList(). A null item or a missing service ends the method after that index change.
     */
    void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the TextView field so next call to setTrackTitle() updates the View.
            trackTitleView = null;

            // When the service is not yet bound, the same play intent is used for bindService(),
            // and bindingRequested stops onStart() from binding again. When it is bound, the title
            // and time refresh at once.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshNowPlayingUi();
            }
        }
    }

    void setCurrentTime(String timeCode) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCode);
        }
    }

    /**
     * With the refresh item present, the spinner layout replaces its icon. Before the menu exists,
     * only progressPending is set, and onCreateOptionsMenu() calls this method again.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // progressPending is cleared even without a refresh item, so a spinner requested before
        // the menu existed is not shown later.
        progressPending = false;
    }

    /**
     * Compares only the playlists through isSamePlaylist(), not whether anything is playing. A
     * stopped service that still holds this playlist gives true.
     */
    boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service plays this playlist. The title is refreshed only when
     * trackTitleView is null, which playTrackAt() and onStop() arrange. A position of -1 shows
     * "0:00".
     */
    void refreshNowPlayingUi() {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int offset = audioService.getPosition();
                if (offset != -1) {
                    setCurrentTime(TimeFormat.format(offset));
                }
                else {
                    setCurrentTime("0:00");
                }
                // The updater is posted only while playing and only when the time view was found,
                // so a paused track shows a fixed time.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request is sent.
     */
    void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.action.SAVE", null, this, Radio13116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio13116_playlist.json");

        Radio13116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True if the device has telephony, or if that cannot be determined.
     */
    private boolean isPhoneAvailable() {
        // Only a TelephonyManager reporting PHONE_TYPE_NONE gives false; a missing manager counts
        // as a phone.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * With an active service, the text is listening_to with the now-playing title, followed by the
     * item URI when shouldShareUri() is true. Otherwise the playlist's current item is described
     * by describeTrack(), and an empty result falls back to the app title.
     */
    private Intent buildShareIntent() {
        // Share the current playlist item.
        String listening = "";
        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            // A title equal to no_track is not shared, so that placeholder never appears in the
            // shared text.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                listening = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (listening.length() > 0) {
                    listening += " ";
                }
                listening += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // describeTrack() already wraps its result in listening_to, or returns "" so that the
            // app title fallback below applies.
            listening = describeTrack(playlist.getCurrentItem());
        }
        if (listening.length() == 0) {
            listening = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
        return shareIntent;
    }

    /**
     * Example: title "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)". A
     * shareable URI follows after a space. With no title, only the URI is used. A non-empty
     * result is wrapped in listening_to; otherwise "" is returned.
     */
    private String describeTrack(AudioItem track) {
        String summation = "";
        if (track != null) {
            String trackTitle = track.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                summation = trackTitle;
                String trackAlbum = track.getAlbum();
                String trackArtist = track.getArtist();
                String trackYear = track.getYear();
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    summation += " (";
                    if (hasAlbum) {
                        summation += trackAlbum;
                        if (hasArtist) {
                            summation += ", " + trackArtist;
                        }
                        if (hasYear) {
                            summation += ", " + trackYear;
                        }
                    }
                    else if (hasArtist) {
                        summation += trackArtist;
                        if (hasYear) {
                            summation += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        summation += trackYear;
                    }
                    summation += ")";
                }
                if (track.shouldShareUri()) {
                    if (summation.length() > 0) {
                        summation += " ";
                    }
                    summation += track.getUri();
                }
            }
            else {
                String trackFile = track.getUri();
                // With no title and no URI the summary stays empty, so "" is returned and the
                // caller supplies its own fallback.
                if (trackFile != null && trackFile.length() > 0) {
                    summation = track.getUri();
                }
            }
        }
        return summation.length() > 0 ? getString(R.string.listening_to, summation) : "";
    }
}
