package com.dalvaza.mimedetect;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

/**
   <b>Warning:</b> this is internal class, do not use without talking to a MimeDetect maintainer first.
  
   BinaryDetector <b>tunables</b> can be tested with this class, and applied when BinaryDetector is created.
  
   Those tunables are:
  
   <dl>
   <dt>start_bytes
   <dd>start to calculate entropy calculations only after this much bytes have been read
   <dt>end_bytes
   <dd>stop reading when this much bytes have been read
   <dt>text_treshold
   <dd>percentage of abnormal characters allowed in a text file, compared to the calculated application entropy
   <dt>text_min
   <dd>minimal considered application entropy
   </dl>
  
   Those tunables are for MIME types, because applied entropy theory on
   different binary types won't lead to the same entropy.
  
   Predefined values exist for the following MIME types:
   <ul>
   <li>mime_type = "application/binary"
   <li>mime_type = "application/text"
   <li>mime_type = "application/richtext"
   <li>mime_type = "application/zip"
   <li>mime_type = "application/postscript"
   <li>mime_type = "application/pdf"
   <li>mime_type = "application/audio" (also handles video)
   <li>mime_type = "application/image"
   </ul>
  
   TODO: whenever this class gets used, improve (and abstract) global MIME table
  */
public class BinaryDetectorMetrics extends GNIObject {
  
  /** Start to calculate entropy calculations only after this much bytes have been read */
  public long startBytes;
  
  /** Stop reading when this much bytes have been read */
  public long endBytes;
  
  /** True if the MIME's abnormal bytes are of reach */
  public boolean isReachable;
  
  /** @param mime the MIME type */
  public BinaryDetectorMetrics(String mime) throws IllegalArgumentException {
    // The tunables depend on the MIME type because entropy differs between binary types. Only the
    // types listed above have predefined values.
    init(mime);
  }
  
  /**
   * Declared to throw IllegalArgumentException, which is unchecked and passes straight out of the
   * constructor. Nothing in the Java code assigns startBytes, endBytes or isReachable.
   */
  protected native void init(String mime) throws IllegalArgumentException;
  
  static { System.loadLibrary(GNI.getLibraryName("com.dalvaza.mimedetect")); }
}
