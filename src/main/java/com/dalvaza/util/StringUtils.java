package com.dalvaza.util;

public class StringUtils {
    /** A duration for people: "850ns", "12.3ms", "4.56s". */
    public static String nanosecondsToString(long ns) {
        if (ns < 1000L) {
            return ns + "ns";
        }
        if (ns < 1000000L) {
            return String.format("%.1fus", ns / 1e3);
        }
        if (ns < 1000000000L) {
            return String.format("%.1fms", ns / 1e6);
        }
        return String.format("%.2fs", ns / 1e9);
    }
}
