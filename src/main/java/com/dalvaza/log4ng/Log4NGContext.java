/*
 * Keeps a nested diagnostic context in log4j's NDC and mirrors each push, pop and clear into the
 * native logger when its library loads.
 */
package com.dalvaza.log4ng;

import org.apache.log4j.NDC;

public class Log4NGContext {

    static boolean supported = false;
    static {
        // Any Throwable, including a missing library, is caught so the class still loads. In that
        // case only NDC is updated.
        try {
            System.loadLibrary("jnicomdalvazalog4ng");
            supported = true;
        } catch(Throwable t) {
            System.err.println("Log4NGNativeContext is not available: " + t.getMessage());
        }
    }

    public static void push(String fragment) {
        NDC.push(fragment);
        if (supported) {
            push_(fragment);
        }
    }
    public static void pop() {
        NDC.pop();
        if (supported)
            pop_();
    }
    public static void clear() {
        NDC.clear();
        if (supported)
            clear_();
    }

    public static native void push_(String fragment);
    public static native void pop_();
    public static native void clear_();
}
