package com.mivorio.dev137436.app222581;

import java.util.Locale;

/** A playing time as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long milliseconds) {
        long seconds = Math.max(0, milliseconds) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
