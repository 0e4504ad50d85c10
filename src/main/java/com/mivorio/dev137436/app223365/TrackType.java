package com.mivorio.dev137436.app223365;

import java.util.Locale;

/**
 * The kind of a playlist entry, named in R.array.RadioN_track_types by its lower-case name:
 * "asset" (a file under the playlist's folder in assets), "file" (a remote audio file URL),
 * "live" (a live stream URL) or "feed" (a podcast RSS 2.0 feed URL, expanded into files).
 */
public enum TrackType {
	ASSET, FILE, LIVE, FEED;

	static TrackType parse(String name) {
		return valueOf(name.trim().toUpperCase(Locale.US));
	}

	public boolean isLiveStream() {
		return this == LIVE;
	}
}
