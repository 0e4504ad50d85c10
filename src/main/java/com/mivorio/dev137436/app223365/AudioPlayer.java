package com.mivorio.dev137436.app223365;

import android.media.MediaPlayer;

/**
 * AudioService's MediaPlayer, which can tell what its current source allows.
 */
class AudioPlayer extends MediaPlayer
{
	/**
	 * Only a source with a length can seek: a live stream reports none.
	 */
	boolean supports(PlayerFeature feature)
	{
		return feature == PlayerFeature.SEEK_TO && getDuration() > 0;
	}
}
