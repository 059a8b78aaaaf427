package com.norvabex.saqplayer.models;

import java.util.Locale;

public class TheUtility {

    /**
     * Formats a byte count with one decimal, for example 1536 as "1.5 KiB", or "1.5 kB" with si
     * (powers of 1000 instead of 1024).
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
