/*
 * MIME part holding raw byte content with its file naming metadata.
 */
package com.dalvaza.util.mime;

/** Binary part */
public class BinaryPart extends MessagePart {
  public String filename;
  public String name;
  public String description;
  public String contentId;
  public byte [] content;
}
