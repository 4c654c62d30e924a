/*
 * Lists compression choices, each carrying a format name; None carries null.
 */
package com.dalvaza.gds;

public enum Compression {

    None(null),
    GZip("gzip"),
    LCS("lcs"),
    FastLZ("fastlz"),
    LZ4("lz4");

    private String fmt;

    private Compression(String fmt) {
        this.fmt = fmt;
    }

    public String format() {
        return fmt;
    }

}
