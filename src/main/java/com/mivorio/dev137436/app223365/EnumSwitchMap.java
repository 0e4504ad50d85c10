/*
 * Builds three static tables that map the ordinal of a PlaylistStatus, PlaybackState or RepeatMode
 * constant to a case number starting at 1. Entries not listed stay 0, which matches no case.
 */
package com.mivorio.dev137436.app223365;

// Ordinal lookup tables used by switch statements over enums.
final class EnumSwitchMap {
    /**
     * Each table is sized by values().length, so every ordinal of the current enum is a valid
     * index.
     */
    static final int[] $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode;

    EnumSwitchMap() {
    }

    static {
        // Each entry has its own try block. A constant missing at runtime then throws
        // NoSuchFieldError for that entry alone, and the remaining entries are still filled.
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // For example, the slot at PlaybackState.Paused.ordinal() receives 4, so a switch that
        // reads this table with a Paused state takes its fourth case whatever that constant's
        // ordinal is.
        $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // RepeatMode entries follow the same order: OFF gets 1, ONE_TRACK 2 and ALL_TRACKS 3.
        $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
