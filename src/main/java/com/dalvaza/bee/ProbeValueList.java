/*
 * A start time, an uptime in seconds and a list of ProbeValue entries, carried in the same Flea
 * tagged format as ProbeValue. fleaSerialize writes the three fields by id followed by a
 * terminator. The stream and byte-array constructors and the static deserialize all fill the
 * object by reading coded tags until a 0 tag. toJSON prints the two numbers and hands each list
 * entry to ProbeValue.toJSON.
 */
package com.dalvaza.bee;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused","null"})
public class ProbeValueList implements FleaMessage {

  public long startTime;
  public long uptimeSeconds;
  public List<ProbeValue> values;

  public ProbeValueList withStartTime(long startTime) {
    this.startTime = startTime;
    return this;
  }
  public ProbeValueList withUptimeSeconds(long uptimeSeconds) {
    this.uptimeSeconds = uptimeSeconds;
    return this;
  }
  public ProbeValueList withValues(List<ProbeValue> values) {
    this.values = values;
    return this;
  }
  public enum Fields {
    /**
     * Tags work as in ProbeValue: startTime is (1 << 4)|0 = 16, uptimeSeconds (2 << 4)|0 = 32 and
     * values (3 << 4)|7 = 55, the numbers fleaDeserialize switches on.
     */
    startTime("startTime", "long", 1, (1 << 4)|0),
    uptimeSeconds("uptimeSeconds", "long", 2, (2 << 4)|0),
    values("values", "objectarray", 3, (3 << 4)|7);

    public final String fieldName;
    public final String fieldType;
    public final int fieldId;
    public final int fieldTag;

    private Fields(String name, String type, int id, int tag){
      fieldName = name;
      fieldType = type;
      fieldId = id;
      fieldTag = tag;
    }
  }
  public ProbeValueList() {
  // default values
  this.values = new ArrayList<ProbeValue>();
  }
  /**
   * Copy constructor
   * @param origMessage the original object to copy the values from.
   */
  public ProbeValueList(ProbeValueList origMessage) {
    this.startTime = origMessage.startTime;
    this.uptimeSeconds = origMessage.uptimeSeconds;
    // The list is new, but its entries are shared with the original.
    this.values = origMessage.values == null ? null : new ArrayList<ProbeValue>(origMessage.values);
  }
  public ProbeValueList(FleaInputStream cis) throws IOException {
      // These constructors do not call the no-argument one, so when the stream holds no tag 55
      // values stays null, whereas deserialize(byte[]) starts from an empty list.
      fleaDeserialize(cis);
  }
  public ProbeValueList(InputStream is) throws IOException {
    this(new FleaInputStream(is));
  }
  public ProbeValueList(byte[] b) throws IOException {
      fleaDeserialize(b);
  }
  public void fleaSerialize(FleaOutputStream cos, boolean closeObject) throws IOException {
    cos.writeLongField(1, startTime);
    cos.writeLongField(2, uptimeSeconds);
    cos.writeObjectarrayField(3, values);
    if (closeObject)
       cos.writeObjectTermination();
  }
  public void fleaSerialize(FleaOutputStream cos) throws IOException{
    fleaSerialize(cos, true);
  }
  public byte[] fleaSerialize() throws IOException {
    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
    fleaSerialize(new FleaOutputStream(baos));
    return baos.toByteArray();
  }
  public void fleaDeserialize(FleaInputStream cis) throws IOException {
    label:
  while (true) {
    final int codedTag = cis.readCodedTag();
    switch (codedTag) {
    case 0:
      break label;
    default:
      switch (codedTag) {
      case 16: {
        {
          startTime = cis.readLongField();
        } break;
      }
      case 32: {
        {
          uptimeSeconds = cis.readLongField();
        } break;
      }
      case 55: {
        {
          // A values field replaces the whole list rather than adding to it.
          values = cis.readObjectarrayField(ProbeValue.class);
        } break;
      }
      default: {
           // Unknown tags are skipped so that the fields after them are still read.
           cis.skipField(codedTag);
      } break;
      }
    }
  }
  }
  public void fleaDeserialize(byte[] b) throws IOException {
    final FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
    fleaDeserialize(fis);
  }

    public static ProbeValueList deserialize(byte[] data) throws IOException {
        ProbeValueList m = new ProbeValueList();
        m.fleaDeserialize(data);
        return m;
    }

    @SuppressWarnings("unused")
  public String toJSON(int baseIndentLevel) {
    StringBuilder sb = new StringBuilder(baseIndentLevel);
    for (int charId = 0; charId < baseIndentLevel * 4; ++charId) {
      sb.append(" ");
    }
    String indent = sb.toString();
    StringBuilder result = new StringBuilder();
    result.append("{");
    result.append("\n").append(indent).append("    ").append("'startTime': '" + (startTime) + "',");
    result.append("\n").append(indent).append("    ").append("'uptimeSeconds': '" + (uptimeSeconds) + "',");
    result.append("\n").append(indent).append("    ").append("'values': [");
    // A null list prints as empty brackets.
    if (values != null) for (ProbeValue object : values) {
      if(object == null) {
        result.append("\n").append(indent).append("        ").append("null,");
      } else {
      // Entries are printed two levels deeper, so at level 0 each entry's fields sit at 12 spaces.
      result.append("\n").append(indent).append("        ").append(object.toJSON(baseIndentLevel + 2)).append(",");
      }
    }
    result.append("\n").append(indent).append("    ").append("],");
    result.append("\n").append(indent).append("").append("}");
    return result.toString();
  }
  public String toString() {
    return toJSON(0);
  }

}
