/*
 * Message naming one share, convertible to and from the Flea stream format and to an indented
 * JSON-like text. The serializer writes the share field by its id and may end the object with a
 * terminator. The deserializer loops over coded tags until a zero tag, takes the one matching the
 * share fieldTag, and skips unknown ones so newer senders stay readable.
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
public class ActiveGeneration implements FleaMessage {
  /**
   * Field id drives writing and fieldTag drives reading; both must match the serializer and the
   * switch below.
   */
  public enum Fields {
    share("share", "string", 1, 21);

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
  
  public String share;

  public ActiveGeneration withShare(String share) {
    this.share = share;
    return this;
  }

  public ActiveGeneration() {}
  
  public ActiveGeneration(String share) {
    this.share = share;
  }
  
  public ActiveGeneration(ActiveGeneration origMessage) {
    share = origMessage.share;
  }
  
  public ActiveGeneration(FleaInputStream cis) throws IOException {
    fleaDeserialize(cis);
  }
  
  public ActiveGeneration(InputStream is) throws IOException {
    this(new FleaInputStream(is));
  }
  
  public ActiveGeneration(byte[] b) throws IOException {
    fleaDeserialize(b);
  }

  /**
   * Passing closeObject as false omits the terminator so the object stays open in the stream.
   */
  public void fleaSerialize(FleaOutputStream cos, boolean closeObject) throws IOException {
    cos.writeStringField(Fields.share.fieldId, share);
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
      // A zero tag closes the object; if no share tag arrives, share keeps its prior value, null
      // on a fresh message.
      if (codedTag == 0) break;
      switch(codedTag) {
        case 21: // share
          share = cis.readStringField();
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

  public static ActiveGeneration deserialize(byte[] data) throws IOException {
    ActiveGeneration m = new ActiveGeneration();
    m.fleaDeserialize(data);
    return m;
  }

  /**
   * Each level adds four spaces; a null share prints as 'null' because of string concatenation. A
   * negative level throws, since it also sizes the builder.
   */
  public String toJSON(final int baseIndentLevel) {
    StringBuilder sb = new StringBuilder(baseIndentLevel);
    for(int charId = 0; charId < baseIndentLevel * 4; charId++) sb.append(" ");
    String indent = sb.toString();
    StringBuilder result = new StringBuilder("{");

    result.append("\n" + indent + "    \'share\': \'" + share + "\',");
    result.append("\n" + indent + "}");
    return result.toString();
  }
  
  public String toString() {
    return toJSON(0);
  }
}
