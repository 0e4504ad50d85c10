package com.mivorio.dev137436.app223365;

/**
 * What AudioPlayer can do with its current source: a live stream has no length to seek in.
 */
enum PlayerFeature
{
	SEEK_TO
}
