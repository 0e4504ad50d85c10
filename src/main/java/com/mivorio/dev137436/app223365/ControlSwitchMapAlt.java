/*
 * Holds static tables that turn ordinals of PlaylistStatus, PlaybackState and RepeatMode into case
 * numbers 1 to 4, filled once in the static block. A switch looks up table[value.ordinal()];
 * unlisted constants read 0 and fall to the default.
 */
package com.mivorio.dev137436.app223365;

// Ordinal lookup tables for switches over PlaylistStatus, PlaybackState and RepeatMode
final class ControlSwitchMapAlt
{
    /**
     * Sized from values().length, so any ordinal of the enum is a valid index.
     */
    static final int errorCodeTable[] = new int[PlaylistStatus.values().length];
    static final int playbackStateTable[];
    static final int repeatModeTable[];

    static 
    {
        // A separate try per constant means a NoSuchFieldError for one leaves just that slot 0.
        try
        {
            errorCodeTable[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e9) { }
        try
        {
            errorCodeTable[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e8) { }
        try
        {
            errorCodeTable[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e7) { }
        playbackStateTable = new int[PlaybackState.values().length];
        try
        {
            playbackStateTable[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e6) { }
        try
        {
            playbackStateTable[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e5) { }
        try
        {
            playbackStateTable[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e4) { }
        try
        {
            playbackStateTable[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e3) { }
        repeatModeTable = new int[RepeatMode.values().length];
        try
        {
            // Example: OFF gives 1, ONE_TRACK 2 and ALL_TRACKS 3, independent of declaration
            // order.
            repeatModeTable[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e2) { }
        try
        {
            repeatModeTable[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e1) { }
        try
        {
            repeatModeTable[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
    }
}
