package com.mivorio.dev137436.app223365;

/**
 * The default play mode chosen in PodcastPreferences: stream a track, or download it first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
