/*
 * Holds three static lookup tables that map the ordinals of PlaylistStatus, PlaybackState and
 * RepeatMode constants to small case numbers starting at 1. A switch can branch on the number
 * instead of on the enum itself. The tables are filled once, when the class is initialised.
 */
package com.mivorio.dev137436.app223365;

final class EnumMappings
{

    /**
     * Each table is sized by values().length, so every ordinal indexes it. Constants given no
     * number keep 0, which matches no case.
     */
    static final int $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[] = new int[PlaylistStatus.values().length];
    static final int $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[];
    static final int $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[];

    /**
     * Each assignment has its own try, so one missing constant skips only its own entry and the
     * rest still load.
     */
    static 
    {
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror9) { }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror8) { }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror7) { }
        // Example: if Paused has ordinal 2, then slot 2 of this table holds 4.
        $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror6) { }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror5) { }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror4) { }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError nosuchfielderror3) { }
        $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror2) { }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror1) { }
        try
        {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
    }
}
