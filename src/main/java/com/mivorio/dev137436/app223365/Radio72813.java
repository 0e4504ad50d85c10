/*
 * Shows a fixed radio playlist, built from resource arrays, in a list screen and drives a bound
 * AudioService for playback. onCreate either builds the playlist directly or, when its tracks are
 * expandable, asks Radio72813_PlaylistManager to load or expand it, and PlaylistManagerReceiver
 * applies the result. onStart binds the audio and cache services and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Play, pause, stop, previous and
 * next go to the service as startService intents using actions the service supplies.
 * AudioServiceReceiver feeds state back through setTrackTitle, setTimeText and
 * updatePlayPauseButtons. Menus add sharing, a track info dialog, ringtone setting and cache
 * actions.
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

public class Radio72813 extends SherlockListActivity implements View.OnClickListener
{	
	private static boolean enabled = true;
	/**
	 * Shared by all instances; onCreate reads its "list" setting to style the action bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	private Radio72813$AudioServiceReceiver audioServiceReceiver;
	private Radio72813$SetRingtoneReceiver ringtoneReceiver;
	private Radio72813$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	CacheSyncTask3 loadTask;
	private View trackInfoView;

	TrackInfoLoader pendingTask;
	/**
	 * Item whose info the progress dialog (id 3) is fetching; it is saved under "GettingTrackInfo"
	 * so a recreated activity restores it, and onDestroy clears it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background task fetching track info; onDestroy cancels it with interruption allowed.
	 */
	PlaybackTask trackInfoTask;
	
	/**
	 * Scroll offset of the track info dialog, saved only while that dialog is showing.
	 */
	int trackInfoScrollY;
	
	/**
	 * The activity's playlist object; PlaylistManagerReceiver replaces it. Comparing it with the
	 * service's playlist through isSamePlaylist decides whether audio broadcasts and controls
	 * apply to this screen.
	 */
	Playlist playlist;
	/**
	 * Consumed by updateListAdapter, which plays track 0 when set and then clears it; onCreate
	 * resets it to false.
	 */
	boolean playOnLoad;
	
	/**
	 * Cleared in onDestroy; each use in this class first checks it for null, directly or through
	 * isPlayingFromPlaylist.
	 */
	AudioService audioService;
	/**
	 * Set to null in onStop after unbinding; the cache context actions fall back to startService
	 * intents while it is null.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;

	/**
	 * True when the resource tracks need expansion by the playlist manager; it gates the reload in
	 * onRestart and the save in onStop, and survives recreation through the bundle.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Null whenever the options menu has dropped the refresh item or has not been built yet.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Records a spinner request made before refreshItem existed; onCreateOptionsMenu applies it
	 * once the item is found. It is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * Bound to the thread that constructs the activity; onPrepareDialog posts follow-up runnables
	 * to it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * List scroll state taken from the restored bundle and applied once in onResume.
	 */
	private Parcelable listState;
	
	/**
	 * -1 means the index is not resolved yet; onCreate looks it up only while it is still -1.
	 */
	int screenIndex = -1;
	
	/**
	 * Display rotation captured in onCreate; stays -1 when there is no default display.
	 */
	private int rotation = -1;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * A single Toast is reused so a new message replaces the previous one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	
	boolean serviceConnected = false;
	/**
	 * Marks a bind that may not have connected yet, so onStart does not bind twice and onStop
	 * still unbinds.
	 */
	private boolean bindRequested = false;
	/**
	 * Holds bindService's result for the cache service, so a failed bind is retried on the next
	 * onStart.
	 */
	private boolean cacheBound = false;
	
	private ServiceConnection serviceConnection = new AudioServiceConnection2(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection5(this);
	
	ProgressTimer progressTicker = new ProgressTimer(new BlinkRunnable4(this));
	/**
	 * Posted on the time view one second later by updateProgress while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdater3(this);
	
	/**
	 * These flags gate the context menu entries and are re-checked when an entry is chosen; only
	 * sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareVisible = false;
	boolean timeViewVisible = false;
	
	/**
	 * Together with the trackInfo strings below, fills the track info dialog; all of them are
	 * saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TextView timeCurrentView;
	SeekBar seekBar;
	/**
	 * Cached lookup of the title view; setting it to null forces setTrackTitle to look it up
	 * again, and makes updateProgress reload the title from the service.
	 */
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing and restored from the
	 * bundle.
	 */
	String statusText;
	/**
	 * Added to list positions to get playlist indices; at its default of 0 the two are equal.
	 */
	private int playlistOffset;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// The controls are inflated into a stub, so a layout without R.id.music_controls simply
		// gets no controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id it has in radio_controls.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitleView = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitleView != null)
				{
					try
					{
						// Color.parseColor throws IllegalArgumentException on a malformed string;
						// the catch leaves the view's default color in place.
						int foreground = Color.parseColor("#bebebe");
						trackTitleView.setTextColor(foreground);
					}
					catch (IllegalArgumentException e)
					{
						// Keep the default text color
					}
				}
			}
		}
		
		// Each button is looked up once and gets this activity as its listener; a layout lacking a
		// button leaves that field null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		if (screenIndex == -1)
			screenIndex = UiHelper.getScreenIndex(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			UiHelper.setupActionBar(actionBar, false, themeHelper.getSetting(this, "list"));
			UiHelper.showScreenInActionBar(this, actionBar, screenIndex);
		}
		ListView listView = getListView();
		// Long-pressing a row opens onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio72813_background_image);
		View backgroundFrosting = findViewById(R.id.background_frosting);
		// ARGB value with alpha 0x7f, about half opacity, over a dark grey.
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7f333333);

		// Keys here must match those written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle assigns statusText again with the same value and also updates the
			// title view.
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playOnLoad = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist; otherwise this screen decides now.
		if (!Radio72813_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check whether the playlist has tracks that can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio72813_track_types, R.array.Radio72813_track_files);
			if (playlistExpandable)
			{
				// The refresh action is offered only for expandable playlists.
				needRefreshAction = true;
				
				boolean showInfoDialog = showingTrackInfo || pendingTrackInfoItem != null;
	
				// Max age is 0 while track info is showing or pending, otherwise one day
				loadPlaylist(showInfoDialog ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// If the playlist has no expandable tracks then setup the playlist
				// now rather than waiting for the PlaylistManagerReceiver
				playlist = new PlaylistExpander(this).
				setPath("Radio72813/radio_playlist_223365_137436_72813").
				addTracks(this,
								  R.array.Radio72813_track_files,
								  R.array.Radio72813_track_titles,
								  R.array.Radio72813_track_descriptions, 
								  R.array.Radio72813_track_types).
				setSource(PlaylistSource.AUTOMATIC).
				setPlaylistMode(currentPlaylistMode()).
				setRepeatMode(RepeatMode.OFF).
				setOwner(getClass().getName()).
				build();
				
				// playOnLoad is false here, so this only shows the list and restores its scroll
				// position.
				updateListAdapter(listView);
			}
		}
		else
		{
			// With saved state, the restored flags are kept; a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				// Starting fresh, so check again whether the playlist can be expanded
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio72813_track_types, R.array.Radio72813_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio72813_PlaylistManager.isExpanding(this))
			{
				// No menu exists yet during onCreate, so this records the request in
				// refreshInProgress for onCreateOptionsMenu.
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);
		
		ActivityUpdater.init(this);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null)
		{
			rotation = d.getRotation();
		}
	}

	/**
	 * Asks the playlist manager service to load Radio72813_playlist.json, passing maxAge in
	 * milliseconds; PlaylistManagerReceiver is registered for the broadcasts that report the
	 * outcome.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent startIntent = new Intent("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.action.LOAD", null, this, Radio72813_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72813_playlist.json");
		startIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startIntent);
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It also restores the scroll
	 * position saved by savePlaybackPosition. When playOnLoad is set, it restarts at track
	 * 0 if the service is loading or is playing a different playlist, then clears the flag.
	 */
	void updateListAdapter(ListView listView)
	{
		if (listView == null)
			return;
  	    
		if (getListAdapter() == null)
		{
			// The first call creates the adapter with the radio row layout; later calls keep that
			// adapter and only swap its playlist.
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio72813));
		}
		else
		{
			PlaylistAdapter ada = (PlaylistAdapter)getListAdapter();
			if (ada != null) ada.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults of 0 and 0 put the first row at the top when no position was saved.
			int index = prefs.getInt("listIndex", 0);
			int top = prefs.getInt("listTop", 0);
			ListView lv = getListView();
			lv.setSelectionFromTop(index, top);
		}

		if (playOnLoad && playlist != null && audioService != null)
		{
			boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

			// For example, an idle service starts track 0, while a service paused on another
			// playlist, or playing this one, is left alone.
			if (audioService.isIdle() || (audioService.isPlaying() && !isCurrent))
			{
				playTrack(0);
			}

			playOnLoad = false;
		}
	}
	
	/**
	 * Copies the service's current index and playback state into currentPlaylist, then makes the
	 * service use that object and prepares it. Nothing happens without a service or playlist. When
	 * the service holds a different playlist, the method returns before touching the service.
	 */
	static void syncPlaylist(Radio72813 activity, Playlist currentPlaylist)
	{
		if (activity.audioService != null && currentPlaylist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Synchronize the current index with the new playlist object if
				// the activity and audio service have different playlist objects
				Playlist.isLoggingEnabled();
				
				// When the service's object passes isEqualTo, the index is not copied and only the
				// playback state is.
				if (!servicePlaylist.isEqualTo(activity.playlist))
				{
					// The service plays another playlist, so leave it alone
					if (!servicePlaylist.isSamePlaylist(currentPlaylist))
						return;

					int newIndex = servicePlaylist.getCurrentIndex();
					
					// If the service's playlist does not already have the correct index then figure out the correct one
					if (newIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(newIndex), activity.audioService.getCurrentItem()))
					{
						AudioItem curItem = activity.audioService.getCurrentItem();
						if (curItem != null)
						{
							newIndex = currentPlaylist.indexOf(curItem);
							if (newIndex == -1)
								newIndex = currentPlaylist.indexOfUri(curItem.getUri());
						}
						else
						{
							newIndex = -1;
						}
					}
					// An index not found, -1, leaves the new playlist's current index unchanged.
					if (currentPlaylist.isValidIndex(newIndex))
						currentPlaylist.setCurrentIndex(newIndex);
				}
				
				// The playback state is copied whenever the service has a playlist, even in the
				// isEqualTo case.
				currentPlaylist.setPlaybackState(activity.audioService.getState());
			}
			
			activity.audioService.setPlaylist(currentPlaylist);
			activity.audioService.prepare();
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist and persists it under
	 * PLAYLIST_MODE in the shared "AudioActivity" preferences; commit writes synchronously.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMsg)
	{
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity",
																	Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}
	
	/**
	 * Sets the repeat mode on the service itself and on the activity's playlist, then persists it
	 * under REPEAT_MODE in the same preferences file as the playlist mode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity",
																	Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}
	
	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
	 * shown again.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Builds the "listening to" text for an item. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)". With no title, only the URI is used and artist, album
	 * and year are ignored. A non-empty result is wrapped in listening_to; otherwise "" is
	 * returned.
	 */
	private String describeTrack(AudioItem item)
	{
		String desc = "";
		String title = "";
		if (item != null)
		{
			title = item.getTitle();
			if (title == null || title.length() <= 0)
			{
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
					desc = item.getUri();
			}
			else
			{
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = item.getArtist();
				hasArtist = artist != null && artist.length() > 0;
				String album = item.getAlbum();
				hasAlbum = album != null && album.length() > 0;
				String year = item.getYear();
				hasYear = year != null && year.length() > 0;

				desc = title;
				
				// Example: title "Song" with only album "B" gives "Song (B)"; with only year
				// "1999" it gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					desc = desc + " (";
					
					if (hasArtist)
					{
						desc = desc + artist;
						if (hasAlbum)
						{
							desc = desc + ", " + album;
						}
						if (hasYear)
						{
							desc = desc + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						desc = desc + album;
						if (hasYear)
						{
							desc = desc + ", " + year;
						}
					}
					else if (hasYear)
					{
						desc = desc + year;
					}
					desc = desc + ")";
				}
				
				// Items that share their URI get it appended after a space, after any
				// parenthesised details.
				if (item.shouldShareUri())
				{
					if (desc.length() > 0) desc = desc + " ";
					desc = desc + item.getUri();
				}
			}
		}
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int pos,	long id)
	{
		// A negative index is skipped, but the click still reaches the superclass.
		int index = pos + playlistOffset;
		if (index >= 0)
		{
			playTrack(index);
		}

		super.onListItemClick(listView, view, pos, id);
	}

	/**
	* Play a track
	* 
	* @param index playlist index of the track
	*/
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The adapter is indexed by playlist index, which equals the list position while
		// playlistOffset is 0.
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.prepare();
			// The playlist is prepared and auto-resume is turned off before the play intent is
			// sent; TRACK_INDEX tells the service which track to play.
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(),
											null,
											this,
											audioService.getClass());
			startIntent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", index);
			startService(startIntent);
			
			// Clearing the cached title view makes the next updateProgress take the title from the
			// service.
			trackTitleView = null;
			
			// Without a connection, the same intent is used to bind and the progress refresh
			// waits; when connected, progress updates at once.
			if (!serviceConnected)
			{
				bindRequested = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateProgress();
			}
		}
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 with no playlist; PLAYER_TYPE
					// carries the same value as the bind intent in onStart.
					startIntent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
					startService(startIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist it moves the track; otherwise only the
				// local current index moves and rows redraw, and without a playlist an error toast
				// appears. Next below follows the same rule.
				if (isPlayingFromPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingFromPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode)
				{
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
	 * Checks, in order, that storage is mounted, a playlist exists, the index gives an item, the
	 * item is not a live stream and, for ringtones only, that the device has a phone radio. Each
	 * failure shows its own toast. On success SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setAsSound(int index, int type)
	{
		// Check that external storage has been mounted
	    String state = Environment.getExternalStorageState(); 
	    // MEDIA_MOUNTED means external storage is mounted with read and write access.
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.getType().isLiveStream())
					{
						Toast.makeText(Radio72813.this, getString(com.mivorio.dev137436.app223365.R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, com.mivorio.dev137436.app223365.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Radio72813.this, com.mivorio.dev137436.app223365.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio72813.this, com.mivorio.dev137436.app223365.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
	    }
	    else
	    {
			Toast.makeText(Radio72813.this, getString(com.mivorio.dev137436.app223365.R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();	    	
	    }
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value; setAsSound's callers pass only these three constants.
	 */
	private String ringtoneTypeName(int type)
	{
		String s;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share provider gets its history file and the intent built from the current state at
		// the time the menu is created.
		if (shareVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(buildShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The default menu is inflated into the same menu after the share item has been handled.
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item survives only when needRefreshAction is set, and a spinner requested
		// earlier is shown now that the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.refresh:
			// The list position is saved first so updateListAdapter can restore it once the
			// expanded playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, com.mivorio.dev137436.app223365.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle items leave handled false, so UiHelper and the superclass also see them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat items need a playlist; without one the selection falls through to UiHelper
			// and the superclass.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
			break;
		}
		
		// Delegate to the default menu item handler and then to the superclass
		return handled ||
					 UiHelper.handleOptionsItem(this, item) ||
					 super.onOptionsItemSelected(item);
	}
	
	/**
	 * Text priority: the active service's now-playing text (skipping the no_track placeholder)
	 * plus the URI when the item shows it; otherwise the playlist's current item; otherwise the
	 * screen title.
	 */
	private Intent buildShareIntent()
	{
		String text = "";

		if (audioService != null)
		{
			// An active service's text is used even when the service plays another playlist;
			// otherwise the playlist's current item is described.
			if (audioService.isActive())
			{
				String nowPlaying = audioService.getNowPlayingText();
				
				if (nowPlaying != null &&
						nowPlaying.length() > 0 &&
						!nowPlaying.equals(Radio72813.this.getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem item = audioService.getCurrentItem();
				if (item != null)
				{
					if (item.shouldShareUri())
					{
						if (text.length() > 0) text = text + " ";
						text = text + item.getUri();
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					int idx = playlist.getCurrentIndex();
					if (idx != -1)
					{
						AudioItem item = playlist.getCurrentItem();
						text = describeTrack(item);
					}
				}
			}
		}
		else
		{
			if (playlist != null)
			{
				int idx = playlist.getCurrentIndex();
				if (idx != -1)
				{
					AudioItem item = playlist.getCurrentItem();
					text = describeTrack(item);
				}
			}
		}
		
		// Example: with nothing playing and no current index, the text becomes listening_to
		// wrapped around the app title for this screen.
		if (text.length() == 0)
			text = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}
	
	/**
	 * With the item present the spinner shows now and the pending flag clears; otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}
	
	/**
	 * Clears any pending request too, so a later menu build will not show the spinner.
	 */
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);
		
		refreshInProgress = false;
	}
	
	final boolean isPlayingFromPlaylist()
	{
		return audioService != null &&
					 playlist != null &&
					 playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Builds a playlist shell without tracks, publishes it as the manager's current playlist and
	 * sends the resource array ids so the manager can fill and save it. The spinner runs until the
	 * EXPANDED broadcast or an ERROR_EXPANDING error hides it. If the builder returns null, a
	 * toast appears and the existing list is redrawn.
	 */
	final void expandPlaylist()
	{
		Intent startIntent = new Intent("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72813_PlaylistManager.class);
		
		Playlist playlist = new PlaylistExpander(this).
		setPath("Radio72813/radio_playlist_223365_137436_72813").
		setSource(PlaylistSource.AUTOMATIC).
		setPlaylistMode(currentPlaylistMode()).
		setRepeatMode(RepeatMode.OFF).
		setOwner(getClass().getName()).
		build();
		
		if (playlist != null)
		{
			Radio72813_PlaylistManager.setCurrentPlaylist(playlist);
			startIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72813_track_files);
			startIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72813_track_titles);
			startIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72813_track_descriptions);
			startIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72813_track_types);
			startIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72813_playlist.json");
			startIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(startIntent);
			
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Priority: the activity's playlist, then the service's mode, then SEQUENTIAL.
	 */
	final PlaylistMode currentPlaylistMode()
	{
		PlaylistMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch(id)
		{
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			dialog = builder.
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogClickListener2(this)).
				setOnCancelListener(new DialogCancelListener(this)).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new TaskCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// The info dialog is refilled each time it is shown, but only while showingTrackInfo is
		// set.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (t != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						t.setText(trackInfoTitle);
					else
						t.setText(getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView a = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows its heading, divider and text together when non-empty
				// and hides all three otherwise; the album, year, shoutcast and description blocks
				// below repeat this.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (a != null)
					{
						a.setText(trackInfoArtist);
						a.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (a != null)
						a.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView b = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (b != null)
					{
						b.setText(trackInfoAlbum);
						b.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (b != null)
						b.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView y = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (y != null)
					{
						y.setText(trackInfoYear);
						y.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (y != null)
						y.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView s = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (s != null)
					{
						s.setText(trackInfoShoutcast);
						s.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (s != null)
						s.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView d = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (d != null)
					{
						d.setText(trackInfoDescription);
						d.setVisibility(View.VISIBLE);
						
						ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Posted to the scroll view's queue, so the scroll restore runs after this
						// preparation returns.
						if (scroll != null)
							scroll.post(new ScrollToPositionRunnable2(this, scroll));
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (d != null)
						d.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// The progress dialog starts a fetch chosen by item kind: live streams by URI through
			// ExpandTask, assets through an asset file descriptor with MetadataTask, others by URI
			// through FileInfoLoader. The task is kept for cancelling in onDestroy.
			AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.getType().isLiveStream())
				{
					pendingTrackInfoItem = item;
					RadioMetadataCallback metadataCallback = new RadioMetadataCallback(this, item);
					ExpandTask metadataTask = new ExpandTask(metadataCallback);
					this.trackInfoTask = metadataTask;
					metadataTask.execute(item.getUri());
				}
				else
				{
					pendingTrackInfoItem = item;
					RadioTrackInfoCallback callback = new RadioTrackInfoCallback(this, item);
					if (item.isAsset())
					{
						MetadataTask task = new MetadataTask(callback);
						this.trackInfoTask = task;
						try
						{
							String uri = item.getUri();
							if (playlist == null)
								throw new IOException("Playlist not loaded");
							String folder = playlist.getFolder();
							
							// Example: folder "Radio72813" and uri "a.mp3" give
							// "Radio72813/a.mp3"; a null or empty folder gives "a.mp3".
							String fullPath = ((folder != null && !"".equals(folder)) ? folder + "/" : "" ) + uri;
							
							AssetFileDescriptor afd = this.getAssets().openFd(fullPath);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// When opening the asset fails, the task and pending item are dropped
							// and ShowTrackInfoRunnable3 is posted for that item.
							e.printStackTrace();
							this.trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new ShowTrackInfoRunnable3(this, item));
						}
					}
					else
					{
						FileInfoLoader task = new FileInfoLoader(callback);
						this.trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else if (handler != null)
			{
				// Without a pending item, TrackInfoErrorToast is posted instead.
				handler.post(new TrackInfoErrorToast(this));
			}
		}
	}
	
	void setTrackTitle(String s)
	{
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}
	
	void setTimeText(String s)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
	}
	
	/**
	 * Acts only when the service plays this playlist. It sets the time text and buttons and, while
	 * playing, schedules progressRunnable one second later on the time view, which must already be
	 * found.
	 */
	final void updateProgress()
	{
		if (audioService != null && isPlayingFromPlaylist())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentPos = audioService.getPosition();
				// A position of -1 shows "0:00".
				if (currentPos != -1)
					setTimeText(TimeFormat.format(currentPos));
				else
					setTimeText("0:00");
				
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressRunnable, 1 * 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager's current playlist is set before the SAVE intent, since that static value is
	 * what the manager saves.
	 */
	final void savePlaylist()
	{
		Intent startIntent = new Intent("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.action.SAVE", null, this, Radio72813_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME", "Radio72813_playlist.json");
		Radio72813_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}
	
	/**
	 * Saves the list scroll, not the audio position: first visible row and its top offset, plus
	 * the playlist's state name and current index. Example: row 4 scrolled up by 12 pixels stores
	 * listIndex 4 and listTop -12, which updateListAdapter reads back.
	 */
	private void savePlaybackPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Looks up the seek bar lazily, then puts it and the time text back to zero.
	 */
	final void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

    /**
     * Static so the receivers can call it with the activity; it does nothing unless both the
     * ticker and the time view exist.
     */
    static void showTimeCurrent(Radio72813 activity)
    {
		if (activity.progressTicker != null && activity.timeCurrentView != null)
		{
			activity.progressTicker.stop();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only with the cache service bound, a non-empty URI, and a file existing at the path the
	 * service gives for it.
	 */
	boolean isCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}
	
    /**
     * Exactly one of play and pause is visible when both exist. Pause shows only when
     * updatingProgress is true and the service plays this playlist; for example, the Paused state
     * passes false and shows play.
     */
    void updatePlayPauseButtons(boolean updatingProgress)
    {
    	boolean showPause = updatingProgress && isPlayingFromPlaylist();
    	
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null)
    	{
    		if (showPause)
    			playButton.setVisibility(View.GONE);
    		else
    			playButton.setVisibility(View.VISIBLE);
    	}

    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null)
    	{
    		if (showPause)
    			pauseButton.setVisibility(View.VISIBLE);
    		else
    			pauseButton.setVisibility(View.GONE);
    	}   	
    }
    
	@Override
	protected void onDestroy()
	{	
		// The tracker is told first; then the info task is cancelled and the service reference and
		// background drawables are released.
		ActivityTracker.onDestroy(this);
				
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onRestart()
	{	
		super.onRestart();
		
		// Only expandable playlists reload. An EXPANDED status expands again, SAVED loads the file
		// with a one-day maximum age, 86,400,000 milliseconds, and any other status leaves the
		// playlist as it is.
		if (playlistExpandable)
		{
			ActivityTracker.onRestart();
	
			PlaylistStatus status = Radio72813_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		
		// Applied in onResume, once the list is ready.
		listState = state.getParcelable("listState");
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		
		listState = getListView().onSaveInstanceState();
		
		bundle.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		// The list position is saved on every pause, so updateListAdapter can restore it later.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applied once and then cleared, so later resumes keep the list's current scroll.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	protected void onStop()
	{		
		super.onStop();
		
		// Save the playlist unless the playlist manager is still busy with it
		if (playlistExpandable)
		{
			// The playlist is saved only when expandable and the manager is neither saving nor
			// expanding.
			if (!Radio72813_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}
		
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Unbinds when connected or when a bind is still pending; both flags clear so onStart
		// binds again.
		if (serviceConnected || bindRequested)
		{
			unbindService(serviceConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		
		// Each receiver is unregistered and its field set to null, so onStart registers fresh
		// ones.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped and looked up again lazily, and any pending spinner request is
		// cleared.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onStart(this);
		
		UiHelper.updateActionBar(getSupportActionBar(), screenIndex);
		
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// bindRequested is set before binding, so onStop unbinds even if the connection has not
		// arrived yet.
		if (!serviceConnected && !bindRequested)
		{
			bindRequested = true;
			
			// Bind to the audio service, creating it if needed
			Intent startIntent = new Intent("com.mivorio.dev137436.app223365.audio.action.START",
											null,
											Radio72813.this,
											AudioService.class);
			startIntent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);

			this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound)
		{
			// A failed bind leaves cacheBound false, so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each filter lists the actions its receiver's onReceive branches test, plus
		// CATEGORY_DEFAULT.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Radio72813$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Radio72813$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio72813$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Refreshes time and buttons when a service reference is already set; otherwise it does
		// nothing.
		updateProgress();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int infoPosition = info.position;
		int index = infoPosition + playlistOffset;
		
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{	
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, infoPosition, 0, com.mivorio.dev137436.app223365.R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
								
			// The ringtone entry also requires a phone radio.
			if (ringtoneAllowed && hasPhoneRadio())
			{
				menu.add(1, infoPosition, 0, com.mivorio.dev137436.app223365.R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed)
			{
				menu.add(2, infoPosition, 0, com.mivorio.dev137436.app223365.R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed)
			{
				menu.add(3, infoPosition, 0, com.mivorio.dev137436.app223365.R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed)
			{
				menu.add(4, infoPosition, 0, com.mivorio.dev137436.app223365.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		
		// The item id carries the row's list position; -1 goes straight to the superclass.
		int infoPosition = item.getItemId();
		if (infoPosition != -1)
		{
			int index = infoPosition + playlistOffset;
			
			Intent shareItemIntent = null;
			int groupId = item.getGroupId();
			AudioItem contextItem = null;
			
			switch (groupId)
			{
				case 1:
					// The permission flag is checked again, and the item counts as handled even
					// when it is off.
					if (ringtoneAllowed)
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					handled = true;
					break;
					
				case 2:
					if (notificationAllowed)
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					handled = true;
					break;
					
				case 3:
					if (alarmAllowed)
						setAsSound(index, RingtoneManager.TYPE_ALARM);
					handled = true;
					break;
					
				case 4:
					if (shareAllowed)
					{
						if (playlist != null)
						{
							AudioItem itemToShare = playlist.getItem(index);
							if (itemToShare != null)
							{
								String text = describeTrack(itemToShare);
								
								if (text.length() == 0)
									text = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
								shareItemIntent = new Intent(Intent.ACTION_SEND);
								shareItemIntent.setType("text/plain");
								shareItemIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, com.mivorio.dev137436.app223365.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, com.mivorio.dev137436.app223365.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareItemIntent != null)
							startActivity(shareItemIntent);
					}
					handled = true;
					break;
					
				case 6:
					if (playlist != null)
					{
						contextItem = playlist.getItem(index);
						if (contextItem != null)
						{
							contextItem.getType().isLiveStream();
							pendingTrackInfoItem = contextItem;
							// Dialog 3 shows progress while onPrepareDialog starts the fetch for
							// pendingTrackInfoItem.
							showDialog(3);
						}
					}
					handled = true;
					break;
					
				case 11:
					if (playlist != null)
					{
						contextItem = playlist.getItem(index);
						// Downloads only downloadable items that are not live streams. A bound
						// cache service is called directly, whose third argument matches the
						// AUTOPLAY extra of the fallback intent: true here and false in group 12.
						if (contextItem != null && contextItem.isDownloadable() && !contextItem.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(contextItem.getUri(), false, true);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", contextItem.getUri());
								downloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
					
				case 12:
					if (playlist != null)
					{
						contextItem = playlist.getItem(index);
						if (contextItem != null && contextItem.isDownloadable() && !contextItem.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(contextItem.getUri(), false, false);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", contextItem.getUri());
								downloadIntent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
					
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						contextItem = playlist.getItem(index);
						if (contextItem != null)
						{
							audioCacheService.cancelDownload(contextItem.getUri());
						}
					}
					handled = true;
					break;
					
				case 14:
					// Groups 14 and 15 both play the track.
					playTrack(index);
					handled = true;
					break;
					
				case 15:
					handled = true;
					
					playTrack(index);
					break;
					
				case 16:
					// Pause and stop apply only when the index is the current track of the
					// playlist the service plays; the playlist is prepared and auto-resume turned
					// off first.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.prepare();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					
					handled = true;
					break;
					
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.prepare();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					
					handled = true;
					break;
					
				case 18:
					// The current track's player is released before its cache size is set to 0;
					// other rows only have their size reset. The list redraws when either happens.
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.prepare();
							audioService.setAutoResume(false);
							
							audioService.releasePlayer();
							
							if (audioCacheService != null)
								audioCacheService.setSize(playlist.getEntry(index), 0);
							
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getEntry(index), 0);
							changed = true;
						}
						
						if (changed)
						{
							BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
							if (baseAdapter != null)
								baseAdapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
					
				case 19:
					if (playlist != null)
					{
						contextItem = playlist.getItem(index);
						if (contextItem != null)
						{
							if (audioCacheService != null)
							{
								// Deletes through the bound cache service, or else through a
								// DELETE intent.
								audioCacheService.deleteItem(contextItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DELETE",
																	 null,
																	 getApplicationContext(),
																	 AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", contextItem.getUri());
								startService(intent);
							}
						}
					}
					
					handled = true;
					break;
							
				default:
					handled = super.onContextItemSelected(item);
			}

		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhoneRadio = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhoneRadio;
	}
}
