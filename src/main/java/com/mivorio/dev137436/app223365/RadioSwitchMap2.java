/*
 * Holds three lookup tables, one each for PlaylistStatus, PlaybackState and RepeatMode. Each table
 * is sized from values() and indexed by ordinal. Slots that are never assigned stay 0, which
 * matches no case number.
 */
package com.mivorio.dev137436.app223365;

/**
 * Maps each enum ordinal to a fixed case number 1..n. Switches on PlaylistStatus, PlaybackState and
 * RepeatMode keep their meaning if the constants are reordered.
 */
final class RadioSwitchMap2 {
    /**
     * This table is built at its declaration, so it exists before the static block fills it.
     */
    static final int[] $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode;

    static {
        // Each assignment has its own try, so a missing constant throws NoSuchFieldError and only
        // leaves its slot at 0. The remaining entries still load.
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
        // Built here, before its entries are assigned below. The same goes for the RepeatMode
        // table further down.
        $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
        try {
            // Example: if Paused had ordinal 0, slot 0 would hold 4, so a switch still picks the
            // Paused case whatever the declaration order.
            $SwitchMap$com$mivorio$dev137436$app223365$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
        $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode = new int[RepeatMode.values().length];
        try {
            // RepeatMode OFF, ONE_TRACK and ALL_TRACKS become cases 1, 2 and 3 in that order.
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
        try {
            $SwitchMap$com$mivorio$dev137436$app223365$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
            // Do nothing
        }
    }
}
