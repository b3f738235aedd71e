package com.calvilio.utilities;

public final class TimeUtils {

    private TimeUtils() {}

    /**
     * Formats seconds as "1d 2h 3m 4s". Leading zero parts are left out (90 gives "1m 30s"),
     * later ones kept (3600 gives "1h 0m 0s"); zero or less gives "0s".
     */
    public static String formatDuration(long seconds) {
        if (seconds <= 0) return "0s";

        long days = seconds / 86400L;
        long hours = (seconds % 86400L) / 3600L;
        // The remainder by 3600 already strips days and hours: 3725 gives 125, so 2 minutes.
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        // Once a larger unit is written, this one stays even at zero, so 86400 gives "1d 0h 0m
        // 0s".
        if (sb.length() > 0 || hours > 0) sb.append(hours).append("h ");
        if (sb.length() > 0 || minutes > 0) sb.append(minutes).append("m ");
        sb.append(secs).append('s');
        return sb.toString();
    }

    /**
     * Milliseconds are cut down to whole seconds, so 59,999 ms shows as "59s".
     */
    public static String formatMillis(long millis) {
        return formatDuration(millis / 1000L);
    }
}
