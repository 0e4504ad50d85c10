package com.mivorio.dev137436.app223365;

/**
 * Why the playlist moves on: a user's next (MANUAL), or the end of a track (AUTOMATIC), which
 * repeats the track under RepeatMode.ONE_TRACK.
 */
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
