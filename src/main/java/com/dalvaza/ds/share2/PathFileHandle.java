/*
 * File handle exposing the on-disk path of a versioned file.
 */
package com.dalvaza.ds.share2;

public class PathFileHandle extends FileHandle {
    public String absolutePath;
}
