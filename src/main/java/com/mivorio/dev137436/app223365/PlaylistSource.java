/*
 * Playlist origin, stored by name in the playlist JSON.
 */
package com.mivorio.dev137436.app223365;

public enum PlaylistSource {
	AUTOMATIC
}
