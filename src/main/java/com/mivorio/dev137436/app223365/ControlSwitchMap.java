/*
 * Builds three static tables that map the ordinals of PlaylistStatus, PlaybackState and RepeatMode
 * constants to case numbers starting at 1, so a switch can branch on table[value.ordinal()].
 * Constants not listed keep the int default 0, which matches no case. The tables are filled once,
 * when the class is first used.
 */
package com.mivorio.dev137436.app223365;

// Ordinal lookup tables for switches over PlaylistStatus, PlaybackState and RepeatMode
final class ControlSwitchMap
{
    /**
     * Each table is sized from values().length, so every ordinal is a valid index even when
     * constants are added.
     */
    static final int[] ErrorCodeSwitchTable = new int[PlaylistStatus.values().length];
    static final int[] PlaybackStateSwitchTable;
    static final int[] RepeatModeSwitchTable;

    static 
    {
        // Each assignment has its own try, so a constant missing at run time (NoSuchFieldError)
        // leaves only its slot at 0 and the others still fill.
        try
        {
            ErrorCodeSwitchTable[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror9) { }
        try
        {
            ErrorCodeSwitchTable[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror8) { }
        try
        {
            ErrorCodeSwitchTable[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror7) { }
        PlaybackStateSwitchTable = new int[PlaybackState.values().length];
        try
        {
            // Example: Preparing always maps to 1 and Paused to 4 whatever their ordinals, so
            // reordering the enum keeps switch cases correct.
            PlaybackStateSwitchTable[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror6) { }
        try
        {
            PlaybackStateSwitchTable[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror5) { }
        try
        {
            PlaybackStateSwitchTable[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror4) { }
        try
        {
            PlaybackStateSwitchTable[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError nosuchfielderror3) { }
        RepeatModeSwitchTable = new int[RepeatMode.values().length];
        try
        {
            RepeatModeSwitchTable[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror2) { }
        try
        {
            RepeatModeSwitchTable[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror1) { }
        try
        {
            RepeatModeSwitchTable[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
    }
}
