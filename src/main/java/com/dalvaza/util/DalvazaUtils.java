package com.dalvaza.util;

public class DalvazaUtils {
    /** Sleeps, going on when interrupted (the interruption stays set on the thread). */
    public static void unsafeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // With the flag restored, the next sleep on this thread throws at once and returns
            // without waiting.
            Thread.currentThread().interrupt();
        }
    }
}
