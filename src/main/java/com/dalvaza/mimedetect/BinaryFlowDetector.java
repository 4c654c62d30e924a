package com.dalvaza.mimedetect;

import com.dalvaza.gni.GNI;

/**
   BinaryFlowDetector, to detect the type of a binary data.
  */
public class BinaryFlowDetector {
  
  /** Unknown type */
  public static final int UNKNOWN = 0;
  
  /** Random binary values */
  public static final int RANDOM = 1;
  
  /** Media */
  public static final int MEDIA = 2;
  
  /** Binary data (not random) */
  public static final int BINARY = 3;
  
  /** Encoded data (not random only) */
  public static final int ENCODED = 4;
  
  /** Far-east text encoding */
  public static final int TEXTFAREAST = 8;
  
  /** Unicode encoding */
  public static final int TEXTUNICODE = 9;
  
  /** A text document */
  public static final int TEXT = 10;
  
  /** Ascii */
  public static final int TEXTASCII = 11;
  
  /** @param buf data */
  public BinaryFlowDetector(byte[/*<= bufsize*/] buf) {
    // A filesize of -1 marks the total size as unknown.
    cinit(buf, -1L);
  }
  
  /** @param buf data */
  /** @param filesize total size of data */
  public BinaryFlowDetector(byte[/*<= bufsize*/] buf, long filesize) {
    cinit(buf, filesize);
  }
  
  /** Returns true if this document's type is UNKNOWN */
  public boolean isUnknown() {
    return type == UNKNOWN;
  }
  
  /** Returns true if this document's type is RANDOM binary */
  public boolean isRandom() {
    return type == RANDOM;
  }
  
  /** Returns true if this document's type is MEDIA */
  public boolean isMedia() {
    return type == MEDIA;
  }
  
  /** Returns true if this document's type is BINARY, with a non-random entropy */
  public boolean isBinaryData() {
    return type == BINARY;
  }
  
  /** Returns true if this document's type is ENCODED */
  public boolean isEncoded() {
    return type == ENCODED;
  }
  
  /** Returns true if this document's type is TEXTFAREAST */
  public boolean isTextFarEast() {
    return type == TEXTFAREAST;
  }
  
  /** Returns true if this document's type is TEXTUNICODE */
  public boolean isTextUnicode() {
    return type == TEXTUNICODE;
  }
  
  /** Returns true if this document is a text one, far-east, unicode or ascii type */
  public boolean isText() {
    return type == TEXT || type == TEXTUNICODE || type == TEXTASCII || type == TEXTFAREAST;
  }
  
  /** Returns true if this document's type is ASCII */
  public boolean isTextAscii() {
    return type == TEXTASCII;
  }
  
  /** Returns true if this document is a binary one */
  public boolean isBinary() {
    // Bit test on TEXTFAREAST (8). Every text constant from 8 to 11 has bit 3 set, and none of 0
    // to 4 does. ENCODED gives 4 & 8 = 0, so it is binary; TEXT gives 10 & 8 = 8, so it is not.
    // UNKNOWN is excluded explicitly, and a new constant from 5 to 7 would count as binary.
    return (type & TEXTFAREAST) == 0 && type != UNKNOWN;
  }
  
  /** Detected type, one of the constants above */
  public int type;
  
  /** True if the data was detected as HTML */
  public boolean isHtml;
  
  protected void cinit(byte[/*<= bufsize*/] buf, long filesize) {
    // The native result packs two values: the type in the low byte, the HTML flag above it.
    int ctype = init(buf, filesize);
    // low byte holds the type, the next bits the HTML flag
    type = ctype & 0xFF;
    // >> binds tighter than ==, so this tests (ctype >> 8) == 1. For example, 0x10A gives TEXT
    // with isHtml true, and 0x20A gives TEXT with isHtml false.
    isHtml = ctype >> 8 == 1;
  }
  
  protected native int init(byte[/*<= bufsize*/] buf, long filesize);
  
  static { System.loadLibrary(GNI.getLibraryName("com.dalvaza.mimedetect")); }
}
