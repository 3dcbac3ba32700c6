/*
 * Turns two millisecond timestamps into whole elapsed seconds or a readable hours, minutes and
 * seconds text.
 */
package com.valsanor.github.scanner.utils;

public class TimeUtils {

    /**
     * Only nonzero units are printed. For example, 3,725,400 ms gives 1 hour(s) 2 minute(s) 5
     * second(s), 60,000 ms gives 1 minute(s) with a trailing space, and 450 ms gives 450
     * milliseconds.
     */
    public static String getTimeDescription(long startTime, long endTime) {
        String timeString = "";

        // The int cast after division drops partial seconds, so 1,999 ms counts as 1 second.
        int timeInSeconds = (int) ((endTime - startTime) / 1000);

        int hours = timeInSeconds / 3600;
        timeInSeconds -= hours * 3600;

        int minutes = timeInSeconds / 60;
        timeInSeconds -= minutes * 60;

        int seconds = timeInSeconds;

        if (hours > 0) {
            timeString += hours + " hour(s) ";
        }
        if (minutes > 0) {
            timeString += minutes + " minute(s) ";
        }
        if (seconds > 0) {
            timeString += seconds + " second(s)";
        } else if (hours == 0 && minutes == 0) {
            // under one second: report raw milliseconds
            timeString += endTime - startTime + " milliseconds";
        }

        return timeString;
    }

    /**
     * Uses the same truncating division as getTimeDescription, for callers that need a number
     * rather than text.
     */
    public static int getTimeInSeconds(long startTime, long endTime) {
        return (int) ((endTime - startTime) / 1000);
    }

}
