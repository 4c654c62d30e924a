package com.dalvaza.mimedetect;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import exa.io2.ByteBuffer;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
   Detector of binary file encodings.
   Useful for text documents on which encoding is unknown.
   Caution: If you want internal API compatibility, use BinaryDetector instead.
  */


public class EncodingDetector extends GNIObject implements Closeable {
  
  /** @param buffer data to examine */
  /** @return detected encoding; or <tt>null</tt> if not found */
  public native String detect(byte[] buffer);
  
  /** @param buf data */
  /** @return detected encoding; or <tt>null</tt> if not found */
  public native String detectByteBuffer(ByteBuffer buf);
  
  /** Close the detector (automatically called by {@link Object#finalize()}) */
  @Override
  public native void close();
  
  /**
   * close() runs here as well, so it may be called again on a detector that was already closed
   * explicitly.
   */
  @Override
  protected void finalize() { close(); }
  
  static { System.loadLibrary(GNI.getLibraryName("com.dalvaza.mimedetect")); }
  
  /** Main entry point */
  public static void main(String args[]) throws IOException {
    EncodingDetector detector = new EncodingDetector();
    try {
      // for each argument
      for (String fname : args) {
        File file = new File(fname);
        // read entire file in a byte array
        int length = (int) file.length();
        byte[] array = new byte[length];
        FileInputStream input = new FileInputStream(file);
        try {
          int offset = 0;
          // read may return fewer bytes than asked, so keep reading until the array is full. An
          // empty file leaves the loop after one zero-length read.
          do {
            int nread;
            nread = input.read(array, offset, array.length - offset);
            if (nread < 0) throw new EOFException();
            offset += nread;
          } while (offset < array.length);
        } finally {
          input.close();
        }
        // detect encoding
        String enc = detector.detect(array);
        // display it
        System.out.println(fname + " : " + (enc != null ? enc : "unknown"));
      }
    } 
    finally {
      if (detector != null) detector.close();
    }
  }
}
