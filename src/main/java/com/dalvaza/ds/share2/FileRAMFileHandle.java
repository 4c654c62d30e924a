/*
 * File handle variant carrying a FileRAM for the opened file.
 */
package com.dalvaza.ds.share2;

import exa.io2.FileRAM;

public class FileRAMFileHandle extends FileHandle {
    public FileRAM fileRam;
}
