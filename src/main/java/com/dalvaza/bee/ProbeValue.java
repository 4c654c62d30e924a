/*
 * A named numeric measurement with optional destination, unit and description, plus a list of
 * child values that may nest to any depth, written and read in the Flea tagged-field format. The
 * with* methods set one field and return the same object so calls can be chained. fleaSerialize
 * writes each field under its numeric id and then an object terminator; fleaDeserialize reads
 * coded tags until it meets a 0 tag, storing the known ones. toJSON renders the whole tree
 * recursively as indented text.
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
public class ProbeValue implements FleaMessage {

  public String name;
  public double value;
  public String dst;
  public String unit;
  public String description;
  public List<ProbeValue> values;

  public ProbeValue withName(String name) {
    this.name = name;
    return this;
  }
  public ProbeValue withValue(double value) {
    this.value = value;
    return this;
  }
  public ProbeValue withDst(String dst) {
    this.dst = dst;
    return this;
  }
  public ProbeValue withUnit(String unit) {
    this.unit = unit;
    return this;
  }
  public ProbeValue withDescription(String description) {
    this.description = description;
    return this;
  }
  public ProbeValue withValues(List<ProbeValue> values) {
    this.values = values;
    return this;
  }
  // Each fieldTag holds the field id above the low four bits and a type code in them: name gives
  // (1 << 4)|5 = 21, the same number fleaDeserialize switches on; the low code is 5 for every
  // string field, 3 for the double and 7 for the object array.
  public enum Fields {
    name("name", "string", 1, (1 << 4)|5),
    value("value", "double", 2, (2 << 4)|3),
    dst("dst", "string", 3, (3 << 4)|5),
    unit("unit", "string", 4, (4 << 4)|5),
    description("description", "string", 5, (5 << 4)|5),
    values("values", "objectarray", 6, (6 << 4)|7);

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
  public ProbeValue() {
  // default values
  this.value = (double)0.0D;
  // toJSON walks values without a null check, so the list starts empty rather than null.
  this.values = new ArrayList<ProbeValue>();
  }
  public ProbeValue(String name) {
    this();
    this.name = name;
  }
  /**
   * Copy constructor
   * @param origMessage the original object to copy the values from.
   */
  public ProbeValue(ProbeValue origMessage) {
    this.name = origMessage.name;
    this.value = origMessage.value;
    this.dst = origMessage.dst;
    this.unit = origMessage.unit;
    this.description = origMessage.description;
    // The list is new, but the ProbeValue elements in it are shared with the original.
    this.values = origMessage.values == null ? null : new ArrayList<ProbeValue>(origMessage.values);
  }
  public ProbeValue(FleaInputStream cis) throws IOException {
      this();
      // Calling this() first means fields absent from the stream keep the defaults 0.0 and an
      // empty list.
      fleaDeserialize(cis);
  }
  public ProbeValue(InputStream is) throws IOException {
    this(new FleaInputStream(is));
  }
  public ProbeValue(byte[] b) throws IOException {
      this();
      fleaDeserialize(b);
  }
  public void fleaSerialize(FleaOutputStream cos, boolean closeObject) throws IOException {
    cos.writeStringField(1, name);
    cos.writeDoubleField(2, value);
    cos.writeStringField(3, dst);
    cos.writeStringField(4, unit);
    cos.writeStringField(5, description);
    // These ids must agree with Fields and with the tags fleaDeserialize matches.
    cos.writeObjectarrayField(6, values);
    // With closeObject false no terminator is written, and the caller has to close the object
    // itself.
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
    // Tag 0 ends this object; any tag not listed below, including a known id carrying another type
    // code, goes to skipField so reading continues with the next field.
    final int codedTag = cis.readCodedTag();
    switch (codedTag) {
    case 0:
      break label;
    default:
      switch (codedTag) {
      case 21: {
        {
          name = cis.readStringField();
        } break;
      }
      case 35: {
        {
          value = cis.readDoubleField();
        } break;
      }
      case 53: {
        {
          dst = cis.readStringField();
        } break;
      }
      case 69: {
        {
          unit = cis.readStringField();
        } break;
      }
      case 85: {
        {
          description = cis.readStringField();
        } break;
      }
      case 103: {
        {
          // Each child is read as a ProbeValue, which runs this same method for its own fields.
          values = cis.readObjectarrayField(ProbeValue.class);
        } break;
      }
      default: {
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

    public static ProbeValue deserialize(byte[] data) throws IOException {
        ProbeValue m = new ProbeValue();
        m.fleaDeserialize(data);
        return m;
    }

    @SuppressWarnings("unused")
  public String toJSON(int baseIndentLevel) {
    // Four spaces per level: at level 0 fields sit at 4 spaces, list entries at 8, and a child
    // printed at level 2 has its fields at 12.
    StringBuilder sb = new StringBuilder(baseIndentLevel);
    for (int charId = 0; charId < baseIndentLevel * 4; ++charId) {
      sb.append(" ");
    }
    String indent = sb.toString();
    StringBuilder result = new StringBuilder();
    result.append("{");
    // Each value, numbers included, is wrapped in single quotes and followed by a comma, and a
    // null string prints as 'null'.
    result.append("\n").append(indent).append("    ").append("'name': '" + (name) + "',");
    result.append("\n").append(indent).append("    ").append("'value': '" + (value) + "',");
    result.append("\n").append(indent).append("    ").append("'dst': '" + (dst) + "',");
    result.append("\n").append(indent).append("    ").append("'unit': '" + (unit) + "',");
    result.append("\n").append(indent).append("    ").append("'description': '" + (description) + "',");
    result.append("\n").append(indent).append("    ").append("'values': [");
    for (ProbeValue object : values) {
      if(object == null) {
        result.append("\n").append(indent).append("        ").append("null,");
      } else {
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
