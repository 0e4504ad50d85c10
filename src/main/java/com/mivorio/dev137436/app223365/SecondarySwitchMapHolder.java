/*
 * Three static arrays turn ordinals of PlaylistStatus, PlaybackState and RepeatMode into case
 * numbers starting at 1, with 0 for constants not listed. They are filled once, when the class
 * first initializes. Each store has its own try, so a constant missing from the enum at run time
 * raises a NoSuchFieldError that is caught, and the rest still load.
 */
package com.mivorio.dev137436.app223365;

// Ordinal lookup tables for switches over these enums
final class SecondarySwitchMapHolder {

    /**
     * Sized by the enum's constant count, so every ordinal is a valid index. Only the three error
     * states get codes 1 to 3.
     */
    static final int[] cacheErrorMap = new int[PlaylistStatus.values().length];
    static final int[] playbackStateMap;
    static final int[] repeatModeMap;

    static {
        try {
            cacheErrorMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (final NoSuchFieldError e) {
        }
        try {
            cacheErrorMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (final NoSuchFieldError e) {
        }
        try {
            cacheErrorMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (final NoSuchFieldError e) {
        }
        // Example: if Paused had ordinal 3, playbackStateMap[3] would hold 4.
        playbackStateMap = new int[PlaybackState.values().length];
        try {
            playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
        } catch (final NoSuchFieldError e) {
        }
        try {
            playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
        } catch (final NoSuchFieldError e) {
        }
        try {
            playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
        } catch (final NoSuchFieldError e) {
        }
        try {
            playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
        } catch (final NoSuchFieldError e) {
        }
        // OFF gets 1, ONE_TRACK 2 and ALL_TRACKS 3. Any other constant reads 0.
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (final NoSuchFieldError e) {
        }
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (final NoSuchFieldError e) {
        }
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (final NoSuchFieldError e) {
        }
    }
}
