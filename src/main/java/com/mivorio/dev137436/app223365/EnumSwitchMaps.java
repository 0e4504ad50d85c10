/*
 * Holds three lookup tables, one per enum (PlaylistStatus, PlaybackState, RepeatMode). Each is
 * indexed by a constant's ordinal and holds a case number starting at 1. The static block fills
 * them when the class is first loaded, and any ordinal not assigned keeps Java's default 0, which
 * no listed constant uses.
 */
package com.mivorio.dev137436.app223365;

final class EnumSwitchMaps
{
    /**
     * Sized by values().length, so every constant of the enum as loaded has a slot; for example
     * ERROR_EXPANDING reads 3, while an unlisted status reads 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode;

    // Constants missing from an enum at runtime are skipped
    static 
    {
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e)
        {
        }
        // The other two tables are created inside the static block, after the PlaylistStatus
        // entries, and filled the same way: Preparing, Stopped, Playing and Paused become 1 to 4.
        $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e)
        {
        }
        // RepeatMode gets 1 for OFF, 2 for ONE_TRACK and 3 for ALL_TRACKS.
        $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e)
        {
        }
    }
}
