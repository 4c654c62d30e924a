package com.dalvaza.junit.listener;

import org.junit.internal.TextListener;

/**
 * Prints the progress of a run on the standard output (a dot per test, E on a failure, I when
 * ignored), then the time, each failure with its trace and the counts.
 */
public class StandardPrinter extends TextListener {

    public StandardPrinter() {
        // Writes to the System.out set at construction time.
        super(System.out);
    }
}
