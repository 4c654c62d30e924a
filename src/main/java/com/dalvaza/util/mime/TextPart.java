package com.dalvaza.util.mime;

/** Text part */
public class TextPart extends MessagePart {
  /** Decoded content */
  public String content;
}
