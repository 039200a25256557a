/*
 * Turns milliseconds into a clock-style string, dropping the fraction of a second and adding an
 * hour field only from 3600 s on.
 */
package com.calvilin.masterketawaayam;

import java.util.Locale;

/**
 * Formats a playback time: m:ss, or h:mm:ss from one hour on.
 */
public class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Negative input is clamped to the zero display.
        if (ms < 0) {
            return "0:00";
        }
        // Example: 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so the result is
        // "1:02:05". 65000 ms gives "1:05".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
