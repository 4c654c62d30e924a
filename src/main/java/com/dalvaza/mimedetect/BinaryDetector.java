package com.dalvaza.mimedetect;

import com.dalvaza.gni.GNI;

import exa.io2.ByteBuffer;

/**
   BinaryDetector, to detect the type of a binary document.
   Useful for documents where the text encoding is unknown (Office,
   PostScript, RTF, abiword, oasis, etc), on which encoding detection
   could not be done by EncodingDetector.
  
   Detection is faster if the exact size of the document is known.
   Also note that because this class loads a mime database - the
   allocation of a BinaryDetector should be avoided as much as
   possible.
  */
public class BinaryDetector extends MIMEDetector {
  
  /** Text-file MIME type; Java encoding (converted by getJavaEncoding()) */
  public String encoding;
  
  /** @param buffer data */
  /** @param filename the file name (can be <tt>null</tt>) */
  /** @param size the total size of data, or -1 if unknown (detection will not be as efficient) */
  /** @param hint_mime a hint for MIME detection; or <tt>null</tt> */
  /** @param hint_enc a hint for encoding detection with hint_mime; or <tt>null</tt> */
  /** @param fresh_only only detect documents from the fresh MIME section */
  public BinaryDetector(byte[/*<= bufsize*/] buffer, String filename, long size, String hint_mime, String hint_enc, boolean fresh_only) {
    // All detection happens in this one native call. The implicit super() is the empty protected
    // MIMEDetector(), so MIMEDetector's own init never runs. Read the encoding result through
    // getJavaEncoding() rather than the encoding field.
    init(buffer, filename, size, hint_mime, hint_enc, fresh_only);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   * @param size the total size of data, or -1 if unknown (detection will not be as efficient)
   * @param fresh_only only detect documents from the fresh MIME section
   */
  public BinaryDetector(byte[/*<= bufsize*/] buffer, String filename, long size, boolean fresh_only) {
    // No hints: hint_mime and hint_enc both go in as null.
    init(buffer, filename, size, null, null, fresh_only);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   * @param size the total size of data, or -1 if unknown (detection will not be as efficient) 
   */
  public BinaryDetector(byte[/*<= bufsize*/] buffer, String filename, long size) {
    // Overloads without a fresh_only parameter always pass true, which limits detection to the
    // fresh MIME section.
    init(buffer, filename, size, null, null, true);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   */
  public BinaryDetector(byte[/*<= bufsize*/] buffer, String filename) {
    // Size -1 marks the total size as unknown, which makes detection less efficient.
    init(buffer, filename, -1, null, null, true);
  }
  
  /** @param buffer data */
  /** @param filename the file name (can be <tt>null</tt>) */
  /** @param hint_mime a hint for MIME detection; or <tt>null</tt> */
  /** @param hint_enc a hint for encoding detection with hint_mime; or <tt>null</tt> */
  public BinaryDetector(byte[/*<= bufsize*/] buffer, String filename, String hint_mime, String hint_enc) {
    // The hints are kept, but the size is unknown (-1).
    init(buffer, filename, -1, hint_mime, hint_enc, true);
  }
  
  /** @param buffer data */
  /** @param filename the file name (can be <tt>null</tt>) */
  /** @param size the total size of data, or -1 if unknown (detection will not be as efficient) */
  /** @param hint_mime a hint for MIME detection; or <tt>null</tt> */
  /** @param hint_enc a hint for encoding detection with hint_mime; or <tt>null</tt> */
  /** @param fresh_only only detect documents from the fresh MIME section */
  public BinaryDetector(ByteBuffer buffer, String filename, long size, String hint_mime, String hint_enc, boolean fresh_only) {
    // The ByteBuffer overloads mirror the byte-array ones argument for argument, but go through
    // initByteBuffer.
    initByteBuffer(buffer, filename, size, hint_mime, hint_enc, fresh_only);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   * @param size the total size of data, or -1 if unknown (detection will not be as efficient)
   * @param fresh_only only detect documents from the fresh MIME section
   */
  public BinaryDetector(ByteBuffer buffer, String filename, long size, boolean fresh_only) {
    initByteBuffer(buffer, filename, size, null, null, fresh_only);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   * @param size the total size of data, or -1 if unknown (detection will not be as efficient) 
   */
  public BinaryDetector(ByteBuffer buffer, String filename, long size) {
    initByteBuffer(buffer, filename, size, null, null, true);
  }
  
  /**
   * @param buffer data
   * @param filename the file name (can be <tt>null</tt>)
   */
  public BinaryDetector(ByteBuffer buffer, String filename) {
    initByteBuffer(buffer, filename, -1, null, null, true);
  }
  
  /** @param buffer data */
  /** @param filename the file name (can be <tt>null</tt>) */
  /** @param hint_mime a hint for MIME detection; or <tt>null</tt> */
  /** @param hint_enc a hint for encoding detection with hint_mime; or <tt>null</tt> */
  public BinaryDetector(ByteBuffer buffer, String filename, String hint_mime, String hint_enc) {
    initByteBuffer(buffer, filename, -1, hint_mime, hint_enc, true);
  }
  
  /**
   * @return Java encoding corresponding to the encoding found.
   *         Use this method instead of the (filled) member encoding.
   *         Caution: can cause an out of memory error on non-handled encodings!
   */
  public native String getJavaEncoding();
  
  /**
   * Only the constructors call this. It takes the same arguments, in the same order, as
   * initByteBuffer.
   */
  protected native void init(byte[] buffer, String filename, long size, String hint_mime, String hint_enc, boolean fresh_only);
  
  protected native void initByteBuffer(ByteBuffer buffer, String filename, long size, String hint_mime, String hint_enc, boolean fresh_only);
  
  static { System.loadLibrary(GNI.getLibraryName("com.dalvaza.mimedetect")); }
}
