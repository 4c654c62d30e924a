package com.dalvaza.mimedetect;

import com.dalvaza.gni.GNI;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
   XMLNsDetector.
   This class reads a xml fragment and tries to find the namespace of the root node.
   This class returns the first namespace and the corresponding tag.
   Failing to match either will result in an exception.
   The cost on the fragment to tokenize is small.
  */
public class XMLNsDetector {
  
  /**
   * Create a namespace detector.
   * @param utf8_head the beginning of a xml text file, in UTF-8
   */
  public XMLNsDetector(String utf8_head) throws Exception {
    try {
      // The string is encoded to UTF-8 before the native parse. A null utf8_head throws
      // NullPointerException here.
      init(utf8_head.getBytes("utf-8"));
      return;
    } catch( UnsupportedEncodingException ue) {
      // Every Java platform must support UTF-8, so in practice this wraps an exception that does
      // not occur.
      throw new RuntimeException(ue);
    }
  }
  
  /**
   * Create a namespace detector.
   * @param head the binary beginning of a xml document
   */
  public XMLNsDetector(byte[] head) throws Exception {
    // The bytes go to the native parser unchanged. Per the class doc, a missing namespace or root
    // tag ends in an exception.
    init(head);
  }
  
  /**
   * @return the namespace
   */
  public String getNamespace() {
    return ns;
  }
  
  /**
   * @return the root node name
   */
  public String getRootNode() {
    return node;
  }
  
  /** The namespace */
  protected String ns;
  
  /** The root node */
  protected String node;
  
  protected native void init(byte[] head);
  
  /*
    main test function. dumps namespace and root node for each files
    passed as an argument.
   */
  public static void main(String args[]) throws IOException {
    // With no arguments, the usage line is printed and the loop below simply does nothing.
    if( args.length == 0 ) {
      System.err.println("usage: .. [xml_filename] [xml_filename ..]");
    }
    for( String fname : args ) {
      File file = new File(fname);
      // A file longer than Integer.MAX_VALUE wraps when cast to int.
      int length = (int) file.length();
      byte[] array = new byte[length];
      FileInputStream input = new FileInputStream(file);
      try {
        int offset = 0;
        do {
          int nread;
          nread = input.read(array, offset, array.length - offset);
          if (nread < 0) throw new EOFException();
          offset += nread;
        } while (offset < array.length);
      } finally {
        input.close();
      }
      // Each file has its own try, so one unreadable document does not stop the rest.
      try {
        XMLNsDetector det = new XMLNsDetector(array);
        System.err.println(fname + ": " + det.getNamespace() + " (root=='" + det.getRootNode() + "')");
      } catch( Exception e ) {
        System.err.println(fname + ": " + e.getMessage());
      }
    }
  }
  
  static { System.loadLibrary(GNI.getLibraryName("com.dalvaza.mimedetect")); }
}
