/*
 * Wraps AudioManager focus calls for AudioService, passing itself as the listener, so the later
 * abandon matches the earlier request.
 */
package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for AudioService's audio focus; when another player takes it, the service
 * pauses.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service)
	{
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestAudioFocus(int streamType)
	{
		// True only on an immediate grant; AudioService marks itself Focused only then.
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonAudioFocus()
	{
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Loss codes, permanent or transient, are negative; gains are ignored, so focus coming
		// back does not resume playback.
		if (focusChange < 0)
		{
			service.focusState = FocusState.NoFocus;
			service.pauseIfPlaying();
		}
	}
}
