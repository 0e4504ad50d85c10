/*
 * Callback that receives the featured and non-featured playlist lists together in one call.
 */
package com.mivorio.dev137436.app223365;

import java.util.List;

public interface PlaylistsListener {
    public void onListsLoaded(final List featuredPlaylistsList, final List nonFeaturedPlaylistsList);
}
