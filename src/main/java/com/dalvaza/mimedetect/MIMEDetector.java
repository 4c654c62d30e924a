package com.dalvaza.mimedetect;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import exa.io2.ByteBuffer;

/**
   MIME detector, to detect the type of a document,
   depending on this document content (in a reliable way).
  */
public class MIMEDetector extends GNIObject {
  
  /** @param buffer data */
  /** @param filename the file name (can be <tt>null</tt>) */
  /** @param size the total size of data, or -1 if unknown (detection will not be as efficient) */
  /** @param hint_mime a hint for MIME detection; or <tt>null</tt> */
  public MIMEDetector(byte[/*<= bufsize*/] buffer, String filename, long size, String hint_mime) {
    // After construction, the result is read from the public mime field.
    init(buffer, filename, size, hint_mime);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   * @param size the total size of data, or -1 if unknown (detection will not be as efficient) 
   */
  public MIMEDetector(byte[/*<= bufsize*/] buffer, String filename, long size) {
    init(buffer, filename, size, null);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   */
  public MIMEDetector(byte[/*<= bufsize*/] buffer, String filename) {
    // Size -1 marks the total size as unknown, which makes detection less efficient.
    init(buffer, filename, -1, null);
  }
  
  /** @param buffer data */
  /** @param filename the file name (can be <tt>null</tt>) */
  /** @param hint_mime a hint for MIME detection; or <tt>null</tt> */
  public MIMEDetector(byte[/*<= bufsize*/] buffer, String filename, String hint_mime) {
    init(buffer, filename, -1, hint_mime);
  }
  
  /** @param buffer data */
  /** @param filename the file name (can be <tt>null</tt>) */
  /** @param size the total size of data, or -1 if unknown (detection will not be as efficient) */
  /** @param hint_mime a hint for MIME detection; or <tt>null</tt> */
  public MIMEDetector(ByteBuffer buffer, String filename, long size, String hint_mime) {
    // Same as the byte-array overloads, but the data is read through initByteBuffer.
    initByteBuffer(buffer, filename, size, hint_mime);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   * @param size the total size of data, or -1 if unknown (detection will not be as efficient) 
   */
  public MIMEDetector(ByteBuffer buffer, String filename, long size) {
    initByteBuffer(buffer, filename, size, null);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   */
  public MIMEDetector(ByteBuffer buffer, String filename) {
    initByteBuffer(buffer, filename, -1, null);
  }
  
  /** @param buffer data */
  /** @param filename the file name (can be <tt>null</tt>) */
  /** @param hint_mime a hint for MIME detection; or <tt>null</tt> */
  public MIMEDetector(ByteBuffer buffer, String filename, String hint_mime) {
    initByteBuffer(buffer, filename, -1, hint_mime);
  }
  
  /** Detected MIME, if any */
  public String mime;
  
  /**
   * Every byte-array constructor calls this; a null filename or hint_mime is allowed.
   */
  protected native void init(byte[/*<= bufsize*/] buffer, String filename, long size, String hint_mime);
  
  protected native void initByteBuffer(ByteBuffer buffer, String filename, long size, String hint_mime);
  
  /**
   * Does nothing, so subclasses such as BinaryDetector can run their own native init without this
   * class's init running first.
   */
  protected MIMEDetector() {
  }
  
  static { System.loadLibrary(GNI.getLibraryName("com.dalvaza.mimedetect")); }
}
