package com.mivorio.dev137436.app223365;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays the playlist a bound screen hands over, driven by the action intents whose strings its
 * getters return, and tells the screens what happens by broadcast. While a track plays, an ongoing
 * notification shows it. The screens both start and bind it, so it stops itself once it is
 * stopped and no screen is bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String PREFIX = "com.mivorio.dev137436.app223365.";
	private static final int NOTIFICATION_ID = 1;

	AudioPlayer player;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper focusHelper;

	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private boolean autoResume = true;
	private boolean bound;

	@Override
	public void onCreate()
	{
		super.onCreate();
		focusHelper = new AudioFocusHelper(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		bound = true;
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onRebind(Intent intent)
	{
		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		bound = false;
		if (playbackState == PlaybackState.Stopped)
		{
			stopSelf();
		}
		return true;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent == null ? null : intent.getAction();

		if (getPlayAction().equals(action))
		{
			startPlayback(intent);
		}
		else if (getPauseAction().equals(action))
		{
			pause(true);
		}
		else if (getStopAction().equals(action))
		{
			releasePlayer();
		}
		else if (getNextAction().equals(action))
		{
			skip();
		}
		else if (getPreviousAction().equals(action))
		{
			previous();
		}
		else if (getRewindAction().equals(action))
		{
			rewind();
		}
		return START_NOT_STICKY;
	}

	// Playlist and modes ------------------------------------------------------

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The current track, if any, goes on playing: it need not be in the new playlist.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * Called once a playlist is handed over, and before a screen acts on it: the playlist shows the
	 * service's state.
	 */
	public void prepare()
	{
		if (playlist != null)
		{
			playlist.setPlaybackState(playbackState);
		}
	}

	/**
	 * The repeat mode of the handed playlist, which decides what follows a track's end.
	 */
	public void setRepeatMode(RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
	}

	public PlaylistMode getPlaylistMode()
	{
		return playlist == null ? PlaylistMode.SEQUENTIAL : playlist.getPlaylistMode();
	}

	/**
	 * Screens turn this off before a user's action, so that no automatic start follows (isIdle).
	 */
	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	// State -------------------------------------------------------------------

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getState()
	{
		return playbackState;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	/**
	 * Whether the current track comes over the network rather than from an asset or a cached file.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	/**
	 * Whether there is a current track: preparing, playing or paused.
	 */
	public boolean isActive()
	{
		return playbackState != PlaybackState.Stopped;
	}

	/**
	 * Stopped, with no user action since the service started: a screen may start playback itself.
	 */
	public boolean isIdle()
	{
		return autoResume && playbackState == PlaybackState.Stopped;
	}

	/**
	 * Milliseconds into the current track, -1 when there is none.
	 */
	public int getPosition()
	{
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText()
	{
		return currentItem == null ? "" : currentItem.getTitle();
	}

	void setPlaybackState(PlaybackState state)
	{
		final int sourceType = playbackState == PlaybackState.Paused ? getResumeSourceType() : getSourceType();
		playbackState = state;
		prepare();
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", sourceType));
	}

	int getSourceType()
	{
		return 3;
	}

	int getResumeSourceType()
	{
		return 3;
	}

	// Actions -----------------------------------------------------------------

	public String getPlayAction()
	{
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction()
	{
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction()
	{
		return PREFIX + "audio.action.PREVIOUS";
	}

	/**
	 * Skipping a track is going on to the next one.
	 */
	public String getSkipAction()
	{
		return getNextAction();
	}

	public String getRewindAction()
	{
		return PREFIX + "audio.action.REWIND";
	}

	/**
	 * Plays the track at TRACK_INDEX of the handed playlist. Without the extra, the paused current
	 * sound resumes and the playing one goes on, even when it is not in the playlist; with nothing
	 * current, the playlist's current track plays. An index of -1 (no current track, as after the
	 * last track ended) plays the first track.
	 */
	void startPlayback(Intent intent)
	{
		if (playbackState != PlaybackState.Stopped && !intent.hasExtra(PREFIX + "extra.TRACK_INDEX"))
		{
			if (playbackState == PlaybackState.Paused)
			{
				onPrepared(player);
			}
			return;
		}
		if (playlist == null)
		{
			return;
		}
		final int index = Math.max(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex()), 0);
		final AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			playlist.setCurrentIndex(index);
			if (playbackState == PlaybackState.Stopped || !AudioItem.isSame(item, currentItem))
			{
				playItem(item);
			}
			else if (playbackState == PlaybackState.Paused)
			{
				// Resuming goes on as if the player had just been prepared.
				onPrepared(player);
			}
		}
	}

	/**
	 * The URL in the intent's data plays as a remote file.
	 */
	void handleUrl(Intent intent)
	{
		final String url = intent.getDataString();
		if (url != null)
		{
			playItem(new AudioItem(url, url, null, TrackType.FILE));
		}
	}

	/**
	 * Leaves the foreground; the notification goes when removeNotification is set.
	 */
	void pause(boolean removeNotification)
	{
		if (isPlaying())
		{
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			stopForeground(removeNotification);
			onPlaybackPaused();
		}
	}

	/**
	 * A pause that keeps the notification, to be undone by playIfPaused.
	 */
	void pauseIfPlaying()
	{
		pause(false);
	}

	void playIfPaused(Intent intent)
	{
		if (isPaused())
		{
			startPlayback(intent);
		}
	}

	/**
	 * The next track of the playlist: a random one under shuffle.
	 */
	void skip()
	{
		if (playlist != null)
		{
			playlist.next(AdvanceMode.MANUAL);
		}
		playCurrentItem();
	}

	void previous()
	{
		if (playlist != null)
		{
			playlist.previous();
		}
		playCurrentItem();
	}

	/**
	 * Back to the start of the track, where the source can seek.
	 */
	void rewind()
	{
		if ((isPlaying() || isPaused()) && player.supports(PlayerFeature.SEEK_TO))
		{
			player.seekTo(0);
			onSourceChangedAt(currentItem.getUri(), 0);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", 0));
		}
	}

	/**
	 * Stops the current track and releases the player, the focus and the notification.
	 */
	public void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		focusHelper.abandonAudioFocus();
		focusState = FocusState.NoFocus;
		stopForeground(true);
		if (playbackState != PlaybackState.Stopped)
		{
			setPlaybackState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
		if (!bound)
		{
			stopSelf();
		}
	}

	// Player ------------------------------------------------------------------

	private void playCurrentItem()
	{
		final AudioItem item = playlist == null ? null : playlist.getCurrentItem();
		if (item == null)
		{
			releasePlayer();
		}
		else
		{
			playItem(item);
		}
	}

	/**
	 * Prepares the item from its asset under the playlist's folder, its cached file, or its URL;
	 * onPrepared starts it.
	 */
	private void playItem(AudioItem item)
	{
		currentItem = item;
		if (player == null)
		{
			player = new AudioPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		else
		{
			player.reset();
			onPlaybackReset();
		}
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		setPlaybackState(PlaybackState.Preparing);

		final String source = item.getUri();
		streaming = false;
		try
		{
			if (item.isAsset())
			{
				final String folder = playlist == null ? null : playlist.getFolder();
				final AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? source : folder + "/" + source);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else if (new File(AudioCacheMap.EMPTY.createPath(source)).exists())
			{
				player.setDataSource(AudioCacheMap.EMPTY.createPath(source));
			}
			else
			{
				streaming = true;
				player.setDataSource(source);
			}
			onSourceChanged(source);
			player.prepareAsync();
		}
		catch (Exception e)
		{
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * The state becomes Playing before the notification and playback start, so both reflect it.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		beginPlayback();
	}

	void beginPlayback()
	{
		requestFocus();
		player.start();
	}

	void requestFocus()
	{
		if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC))
		{
			focusState = FocusState.Focused;
		}
	}

	/**
	 * At a track's end the playlist moves on as its repeat and playlist modes say; past its end
	 * the service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		onPlaybackCompleted();
		if (playlist != null)
		{
			playlist.next(AdvanceMode.AUTOMATIC);
		}
		playCurrentItem();
	}

	/**
	 * The service stops first, so that the screens show the message rather than clear it.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		releasePlayer();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error, getNowPlayingText())));
		return true;
	}

	/**
	 * The ongoing notification, whose tap opens the playlist's screen.
	 */
	void updateNotification(String text)
	{
		final String owner = playlist == null ? null : playlist.getOwner();
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true);
		if (owner != null)
		{
			builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, owner), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		startForeground(NOTIFICATION_ID, builder.getNotification());
	}

	private void broadcast(Intent intent)
	{
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	// Hooks for subclasses ----------------------------------------------------

	protected void onPlaybackStopped()
	{
	}

	protected void onPlaybackPaused()
	{
	}

	protected void onPlaybackCompleted()
	{
	}

	protected void onPlaybackReset()
	{
	}

	protected void onSourceChanged(String source)
	{
	}

	protected void onSourceChangedAt(String source, long timeInMilliseconds)
	{
	}
}
