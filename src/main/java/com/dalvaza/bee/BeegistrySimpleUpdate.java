/*
 * Carries a single key/value pair plus a list of FLEAKeyValue entries, and converts it to and from
 * the Flea wire format and an indented text dump. Serialization writes fields 1, 2 and 3 in that
 * order, then an optional terminator. Deserialization reads coded tags until a zero tag,
 * dispatches on the fieldTag values listed in Fields and skips unknown ones. Every constructor
 * that takes input, and the static deserialize, end in fleaDeserialize(FleaInputStream).
 */
package com.dalvaza.bee;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.flea.common.FLEAKeyValue;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BeegistrySimpleUpdate implements FleaMessage {
    
    /**
     * fieldId is the number given to each write call, and fieldTag is the case label that reads it
     * back; adding a field means updating both methods and this enum together.
     */
    public enum Fields {
        
        key ("key", "string", 1, 21),
        
        value ("value", "string", 2, 37),
        
        keyvalues ("keyvalues", "objectarray", 3, 55);
        
        Fields(String fieldName, String fieldType, int fieldId, int fieldTag) {
            this.fieldName = fieldName;
            this.fieldType = fieldType;
            this.fieldId   = fieldId;
            this.fieldTag  = fieldTag;
        }
        
        public final String fieldName;
        public final String fieldType;
        public final int    fieldId;
        public final int    fieldTag;
    }
    
    public String key;
    
    public BeegistrySimpleUpdate withKey(String key) {
        this.key = key;
        return this;
    }
    
    public String value;
    
    public BeegistrySimpleUpdate withValue(String value) {
        this.value = value;
        return this;
    }
    
    public List<FLEAKeyValue> keyvalues;
    
    public BeegistrySimpleUpdate withKeyvalues(List<FLEAKeyValue> keyvalues) {
        this.keyvalues = keyvalues;
        return this;
    }
    
    // Constructor
    public BeegistrySimpleUpdate(
          ) {
        // keyvalues starts empty here but stays null after the stream and byte-array constructors
        // when tag 55 is absent, so readers must handle both.
        keyvalues = new ArrayList<FLEAKeyValue>();
    }
    
    // Copy constructor
    public BeegistrySimpleUpdate(
    BeegistrySimpleUpdate origMessage
          ) {
        key = origMessage.key;
        value = origMessage.value;
        // The list is new, but it holds the same FLEAKeyValue elements, so a change to an element
        // is visible through both messages.
        keyvalues = origMessage.keyvalues == null ? null : new ArrayList<FLEAKeyValue>(origMessage.keyvalues);
    }

    public BeegistrySimpleUpdate(
    FleaInputStream cis
    ) throws IOException {
        fleaDeserialize(cis);
    }
    
    public BeegistrySimpleUpdate(
    InputStream is
    ) throws IOException {
        // Wraps the raw stream and deserializes at once, reading up to the zero tag during
        // construction.
        this(new FleaInputStream(is));
    }

    public BeegistrySimpleUpdate(
    byte[] b
    ) throws IOException {
        fleaDeserialize(b);
    }

    public void fleaSerialize(
    FleaOutputStream cos,
    boolean closeObject
    ) throws IOException {
        cos.writeStringField(1, key);
        cos.writeStringField(2, value);
        cos.writeObjectarrayField(3, keyvalues);
        
        // Without closeObject the terminator is left for the caller to write.
        if (closeObject) {
            cos.writeObjectTermination();
        }
    }
    
    public void fleaSerialize(
    FleaOutputStream cos
    ) throws IOException {
        fleaSerialize(cos, true);
    }
    
    public byte[] fleaSerialize(
    ) throws IOException {
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
        fleaSerialize(new FleaOutputStream(baos));
        return baos.toByteArray();
    }
    
    @Override
    public void fleaDeserialize(
    FleaInputStream cis
    ) throws IOException {
        int codedTag;
        // The loop ends only on a zero tag; key, value or keyvalues missing from the input keep
        // their current values.
        while ((codedTag = cis.readCodedTag()) != 0) {
            switch (codedTag) {
            // key
            case 21:
                key = cis.readStringField();
                break;
                
            // value
            case 37:
                value = cis.readStringField();
                break;
                
            // keyvalues
            case 55:
                // Replaces the whole list rather than appending to it.
                keyvalues = cis.readObjectarrayField(FLEAKeyValue.class);
                break;
                
            default:
                cis.skipField(codedTag);
            }
        }
        
    }
    
    public void fleaDeserialize(
    byte[] b
    ) throws IOException {
        FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
        fleaDeserialize(fis);
    }
    
    public static BeegistrySimpleUpdate deserialize(
    byte[] data
    ) throws IOException {
        // Starts from the no-argument constructor, so keyvalues is an empty list rather than null
        // when the data has no tag 55.
        BeegistrySimpleUpdate m = new BeegistrySimpleUpdate();
        m.fleaDeserialize(data);
        
        return m;
    }
    
    public String toJSON(
    int baseIndentLevel
    ) {
        // The indent is four spaces per level; at level 0 the fields sit 4 spaces in, and each
        // FLEAKeyValue renders at level 2, i.e. 8 spaces of base indent.
        StringBuilder sb = new StringBuilder(baseIndentLevel);
        for (int charId = 0; charId < (4 * baseIndentLevel); ++charId) {
            sb.append(" ");
        }
        String indent = sb.toString();
        
        StringBuilder result = new StringBuilder("{");
        result.append("\n" + indent + "    'key': '" + key + "',");
        result.append("\n" + indent + "    'value': '" + value + "',");
        result.append("\n" + indent + "    'keyvalues': [");
        if (keyvalues != null) for (FLEAKeyValue object : keyvalues) {
            if (object == null) {
                result.append("\n" + indent + "        null,");
            } else {
                result.append("\n" + indent + "        "
                        + object.toJSON(baseIndentLevel + 2) + ",");
            }
        }
        result.append("\n" + indent + "    ],");
        result.append("\n" + indent + "}");
        return result.toString();
    }
    
    @Override
    public String toString(
    ) {
        return toJSON(0);
    }
    
}
