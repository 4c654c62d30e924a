/*
 * Carries a change status made of a success string and a list of StringValue additions, and
 * converts it to and from the Flea wire format and an indented text dump. Writing emits field 1,
 * then field 2, then an optional object terminator. Reading loops over coded tags until a zero
 * tag, matching the fieldTag numbers declared in Fields and skipping the rest. The stream,
 * byte-array and static entry points all lead into fleaDeserialize(FleaInputStream), and the
 * argument-less serializer goes through fleaSerialize(cos, true).
 */
package com.dalvaza.bee;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import exa.lang.flea.StringValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BeegistryChangeStatus implements FleaMessage {
    
    /**
     * Each fieldTag must equal the case label fleaDeserialize uses for that field, and each
     * fieldId must equal the number passed to the matching write call.
     */
    public enum Fields {
        
        success ("success", "string", 1, 21),
        
        addition ("addition", "objectarray", 2, 39);
        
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
    
    public String success;
    
    public BeegistryChangeStatus withSuccess(String success) {
        this.success = success;
        return this;
    }
    
    public List<StringValue> addition;
    
    public BeegistryChangeStatus withAddition(List<StringValue> addition) {
        this.addition = addition;
        return this;
    }
    
    // Constructor
    public BeegistryChangeStatus(
          ) {
        // Only this constructor starts addition as an empty list; the stream and byte-array
        // constructors leave it null unless the input carries tag 39.
        addition = new ArrayList<StringValue>();
    }
    
    // Copy constructor
    public BeegistryChangeStatus(
    BeegistryChangeStatus origMessage
          ) {
        success = origMessage.success;
        // The list is new, so adding or removing entries leaves the original untouched, but the
        // StringValue elements themselves are shared between both messages.
        addition = origMessage.addition == null ? null : new ArrayList<StringValue>(origMessage.addition);
    }

    public BeegistryChangeStatus(
    FleaInputStream cis
    ) throws IOException {
        fleaDeserialize(cis);
    }
    
    public BeegistryChangeStatus(
    InputStream is
    ) throws IOException {
        this(new FleaInputStream(is));
    }

    public BeegistryChangeStatus(
    byte[] b
    ) throws IOException {
        fleaDeserialize(b);
    }

    public void fleaSerialize(
    FleaOutputStream cos,
    boolean closeObject
    ) throws IOException {
        cos.writeStringField(1, success);
        cos.writeObjectarrayField(2, addition);
        
        // With closeObject false no terminator is written, leaving the object open on the stream
        // for the caller to terminate.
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
        // A coded tag of zero ends the object. A field absent from the input keeps the value this
        // instance already held, so reading into a used instance merges rather than resets.
        while ((codedTag = cis.readCodedTag()) != 0) {
            switch (codedTag) {
            // success
            case 21:
                success = cis.readStringField();
                break;
                
            // addition
            case 39:
                addition = cis.readObjectarrayField(StringValue.class);
                break;
                
            default:
                // Unknown tags are skipped rather than rejected, so input with extra fields still
                // reads.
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
    
    public static BeegistryChangeStatus deserialize(
    byte[] data
    ) throws IOException {
        BeegistryChangeStatus m = new BeegistryChangeStatus();
        m.fleaDeserialize(data);
        
        return m;
    }
    
    public String toJSON(
    int baseIndentLevel
    ) {
        // The builder argument is only an initial capacity; the indent is 4 spaces per level, e.g.
        // level 2 gives 8 spaces, and list elements render at level + 2.
        StringBuilder sb = new StringBuilder(baseIndentLevel);
        for (int charId = 0; charId < (4 * baseIndentLevel); ++charId) {
            sb.append(" ");
        }
        String indent = sb.toString();
        
        StringBuilder result = new StringBuilder("{");
        // A null success prints as 'null' inside quotes, and every line ends in a comma, including
        // the last entry.
        result.append("\n" + indent + "    'success': '" + success + "',");
        result.append("\n" + indent + "    'addition': [");
        if (addition != null) for (StringValue object : addition) {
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
