package com.dalvaza.util.mime;

/** Intermediate part for multiparts */
public class MessageContainer extends MessagePart {
  /**
   * Subtype of the multipart that this container groups.
   */
  public String submime;
}
