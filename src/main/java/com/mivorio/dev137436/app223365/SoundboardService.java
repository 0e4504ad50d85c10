/*
 * A soundboard service built on AudioService that can be both started and bound: onStartCommand
 * maps soundboard action strings to base-class playback calls, and the get*Action methods return
 * the same strings. When the player is prepared it marks playback as playing, shows a notification
 * and begins playback. Its playback and source callbacks are empty, final overrides, so those base
 * hooks do nothing here.
 */
package com.mivorio.dev137436.app223365;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app223365.soundboard.action.PLAY".equals(action))
			{
				startPlayback(intent);
			}
			else if ("com.mivorio.dev137436.app223365.soundboard.action.PAUSE".equals(action))
			{
				pause(true);
			}
			else if ("com.mivorio.dev137436.app223365.soundboard.action.SKIP".equals(action))
			{
				skip();
			}
			else if ("com.mivorio.dev137436.app223365.soundboard.action.STOP".equals(action))
			{
				releasePlayer();
			}
			else if ("com.mivorio.dev137436.app223365.soundboard.action.REWIND".equals(action))
			{
				rewind();
			}
			else if ("com.mivorio.dev137436.app223365.soundboard.action.URL".equals(action))
			{
				handleUrl(intent);
			}
			else if ("com.mivorio.dev137436.app223365.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev137436.app223365.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY tells Android not to recreate the service after it is killed unless
		// intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		// The state is set before the notification text and beginPlayback, so both see it as
		// playing.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + this.getString(R.string.audio_notification_playing) + ")");
		beginPlayback();
	}

	@Override
	protected final void onPlaybackStopped()
	{
	}

	@Override
	protected final void onPlaybackPaused()
	{
	}

	@Override
	protected final void onPlaybackCompleted()
	{
	}

	@Override
	protected final void onPlaybackReset()
	{
	}

	@Override
	protected final void onSourceChanged(String source)
	{
	}

	@Override
	protected final void onSourceChangedAt(String source, long timeInMilliseconds)
	{
	}

	@Override
	final int getSourceType()
	{
		return 1;
	}

	@Override
	final int getResumeSourceType()
	{
		return 2;
	}

	@Override
	public final String getPlayAction()
	{
		return "com.mivorio.dev137436.app223365.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev137436.app223365.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev137436.app223365.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.mivorio.dev137436.app223365.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev137436.app223365.soundboard.action.REWIND";
	}

	@Override
	final void requestFocus()
	{
		// Focus is requested only when not already held, and focusState changes only when the
		// request is granted, so a refused request leaves the state unchanged and a later call
		// asks again.
		if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC))
		{
			focusState = FocusState.Focused;
		}
	}

	// Restarts a sound that is already playing from the beginning
	@Override
	final void startPlayback(Intent intent)
	{
		// Without SEEK_TO support, the position is not reset here and the call passes straight to
		// super.startPlayback.
		if (playbackState == PlaybackState.Playing)
		{
			if (player != null && player.supports(PlayerFeature.SEEK_TO))
			{
				player.seekTo(0);
			}
		}
		super.startPlayback(intent);
	}
}
