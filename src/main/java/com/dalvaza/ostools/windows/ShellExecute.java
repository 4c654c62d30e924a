package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;

/** ShellExecuteEx of a program (verb "runas" when elevated), waiting for its end. */
public class ShellExecute {
    /**
     * Runs file with args, show being the SW_* window state. Returns the exit code of the
     * program, or the Win32 error code when it could not be started (5: access denied).
     */
    public static native int exec(String file, String args, int show, boolean elevated);

    static {
        // Loaded when the class initializes, so before the first exec.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
    }
}
