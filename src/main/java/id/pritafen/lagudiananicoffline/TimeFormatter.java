/*
 * A single static formatter, with Locale.US so the digits stay ASCII whatever the device locale.
 */
package id.pritafen.lagudiananicoffline;

import java.util.Locale;

/**
 * Formats playback times for the elapsed and total time labels.
 */
public class TimeFormatter {
    /**
     * Milliseconds as "m:ss", minutes not capped at 59 (75 minutes and 3 seconds is "75:03").
     * Negative values show as "0:00".
     */
    public static String format(int ms) {
        // Integer division drops the milliseconds, so 1999 ms shows as "0:01".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
