package com.mivorio.dev137436.app223365;

/**
 * The state of AudioService's player. The names travel in the STATE extra of the STATE_CHANGED
 * broadcast and in the screens' "playerState" preference, so they must not change.
 */
public enum PlaybackState
{
	Stopped, Preparing, Playing, Paused
}
