/*
 * Plain key and value pair, used as one parsed header attribute such as charset.
 */
package com.dalvaza.util.mime;

/** Key/value binding */
public class HeaderFieldElement {
  public HeaderFieldElement() {
  }
  public HeaderFieldElement(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String key;
  public String value;
}
