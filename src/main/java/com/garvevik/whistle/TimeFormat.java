/*
 * Turns milliseconds into a clock string: 3725000 is 3725 seconds, that is 1 hour, 2 minutes and 5
 * seconds, giving "1:02:05"; 65000 gives "1:05", and a negative value gives "0:00".
 */
package com.garvevik.whistle;

/**
 * Formats a play position in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
