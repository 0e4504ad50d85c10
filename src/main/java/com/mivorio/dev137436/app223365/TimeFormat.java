package com.mivorio.dev137436.app223365;

import java.util.Locale;

/**
 * Formats a player position in milliseconds as m:ss.
 */
public class TimeFormat {

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
