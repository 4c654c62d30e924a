/*
 * Message carrying one session id, convertible to and from the Flea stream format and to an
 * indented JSON-like text. Serializing writes the field by its id and, unless told otherwise, ends
 * the object with a terminator. Deserializing reads coded tags until a zero tag, matches them
 * against the fieldTag values in Fields and skips any unknown tag, so messages carrying extra
 * fields still parse.
 */
package com.dalvaza.ds.share2.command;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public class AbortSession implements FleaMessage {
  /**
   * Each entry gives the field id used when writing and the coded tag expected when reading; the
   * writes and the switch cases must stay in step with these values.
   */
  public enum Fields {
    sessionId("sessionId", "long", 1, 16);

    public final String fieldName;
    public final String fieldType;
    public final int fieldId;
    public final int fieldTag;

    private Fields(String fieldName, String fieldType, int fieldId, int fieldTag) {
      this.fieldName = fieldName;
      this.fieldType = fieldType;
      this.fieldId = fieldId;
      this.fieldTag = fieldTag;
    }
  }
  
  public long sessionId;

  public AbortSession withSessionId(long sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  public AbortSession() {}
  
  public AbortSession(long sessionId) {
    this.sessionId = sessionId;
  }
  
  public AbortSession(AbortSession origMessage) {
    sessionId = origMessage.sessionId;
  }
  
  public AbortSession(FleaInputStream cis) throws IOException {
    fleaDeserialize(cis);
  }
  
  public AbortSession(InputStream is) throws IOException {
    this(new FleaInputStream(is));
  }
  
  public AbortSession(byte[] b) throws IOException {
    fleaDeserialize(b);
  }

  /**
   * With closeObject false no terminator is written, leaving the object open in the stream.
   */
  public void fleaSerialize(FleaOutputStream cos, boolean closeObject) throws IOException {
    cos.writeLongField(Fields.sessionId.fieldId, sessionId);
    if (closeObject) cos.writeObjectTermination();
  }

  public void fleaSerialize(FleaOutputStream cos) throws IOException {
    fleaSerialize(cos, true);
  }

  public byte[] fleaSerialize() throws IOException {
    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
    fleaSerialize(new FleaOutputStream(baos));
    return baos.toByteArray();
  }

  @Override public void fleaDeserialize(FleaInputStream cis) throws IOException {
    while (true) {
      int codedTag = cis.readCodedTag();
      // A zero tag ends the object. Fields absent from the input keep their current values, so
      // deserializing into an existing message overwrites only what is present.
      if (codedTag == 0) break;
      switch(codedTag) {
        case 16: // sessionId
          sessionId = cis.readLongField();
          break;
        default:
          cis.skipField(codedTag);
      }
    }
  }
  
  public void fleaDeserialize(byte[] b) throws IOException {
    FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
    fleaDeserialize(fis);
  }

  public static AbortSession deserialize(byte[] data) throws IOException {
    AbortSession m = new AbortSession();
    m.fleaDeserialize(data);
    return m;
  }

  /**
   * Indent is four spaces per level, and the value is quoted with a trailing comma: level 0 with
   * id 5 gives { then 'sessionId': '5', then }. A negative level fails, since it is also the
   * builder's initial capacity.
   */
  public String toJSON(final int baseIndentLevel) {
    StringBuilder sb = new StringBuilder(baseIndentLevel);
    for(int charId = 0; charId < baseIndentLevel * 4; charId++) sb.append(" ");
    String indent = sb.toString();
    StringBuilder result = new StringBuilder("{");

    result.append("\n" + indent + "    \'sessionId\': \'" + sessionId + "\',");
    result.append("\n" + indent + "}");
    return result.toString();
  }
  
  public String toString() {
    return toJSON(0);
  }
}
