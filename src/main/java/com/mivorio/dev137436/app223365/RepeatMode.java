/*
 * Playback repeat choices: off, one track, or all tracks.
 */
package com.mivorio.dev137436.app223365;

public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
