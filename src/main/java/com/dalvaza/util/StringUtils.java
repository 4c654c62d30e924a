/*
 * Formats durations and byte sizes in the largest unit the value reaches, and builds random
 * strings of lower-case letters and digits.
 */
package com.dalvaza.util;

import java.util.Random;

public class StringUtils {
    /** A duration for people: "850ns", "12.3ms", "4.56s". */
    public static String nanosecondsToString(long ns) {
        if (ns < 1000L) {
            return ns + "ns";
        }
        if (ns < 1000000L) {
            // Microseconds with one decimal, e.g. 12345 ns gives "12.3us". String.format uses the
            // default locale, so the separator may be a comma.
            return String.format("%.1fus", ns / 1e3);
        }
        if (ns < 1000000000L) {
            return String.format("%.1fms", ns / 1e6);
        }
        // Seconds keep two decimals, e.g. 4560000000 ns gives "4.56s".
        return String.format("%.2fs", ns / 1e9);
    }

    private static final Random random = new Random();
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /** A string of random lower-case letters and digits, as long as asked. */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each position is drawn independently and uniformly from the 36 characters using the
            // shared java.util.Random.
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** A size for people: "512B", "9.8KB", "1.5MB", "2.00GB". */
    public static String bytesToString(long bytes) {
        if (bytes < 1024L) {
            return bytes + "B";
        }
        if (bytes < 1024L * 1024) {
            // Binary units, e.g. 10035 bytes / 1024 = 9.8 gives "9.8KB".
            return String.format("%.1fKB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.1fMB", bytes / (1024.0 * 1024));
        }
        return String.format("%.2fGB", bytes / (1024.0 * 1024 * 1024));
    }
}
