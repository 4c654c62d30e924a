/*
 * Wraps a single int under the name BooleanValue and converts it to and from the Flea wire format
 * and an indented text dump. fleaSerialize writes the int as field 1 and, unless told not to, an
 * object terminator. fleaDeserialize reads coded tags until a zero tag, takes tag 16 as the value
 * and skips anything else. The byte-array and stream constructors and the static deserialize all
 * go through fleaDeserialize(FleaInputStream).
 */
package com.dalvaza.bee;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class BooleanValue implements FleaMessage {
    
    public enum Fields {
        
        value ("value", "int", 1, 16);
        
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
    
    /**
     * Any int is accepted and written back as is. Being primitive, it defaults to 0, which is also
     * what a fresh object holds after reading input without tag 16.
     */
    public int value;
    
    public BooleanValue withValue(int value) {
        this.value = value;
        return this;
    }
    
    // Constructor
    public BooleanValue(
          ) {
    }
    
    // Copy constructor
    public BooleanValue(
    BooleanValue origMessage
          ) {
        value = origMessage.value;
    }

    public BooleanValue(
    FleaInputStream cis
    ) throws IOException {
        fleaDeserialize(cis);
    }
    
    public BooleanValue(
    InputStream is
    ) throws IOException {
        this(new FleaInputStream(is));
    }

    public BooleanValue(
    byte[] b
    ) throws IOException {
        fleaDeserialize(b);
    }

    public void fleaSerialize(
    FleaOutputStream cos,
    boolean closeObject
    ) throws IOException {
        cos.writeIntField(1, value);
        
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
        while ((codedTag = cis.readCodedTag()) != 0) {
            switch (codedTag) {
            // value
            case 16:
                value = cis.readIntField();
                break;
                
            default:
                // Unknown tags are passed to skipField instead of failing the read.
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
    
    public static BooleanValue deserialize(
    byte[] data
    ) throws IOException {
        // A fresh instance means value starts at 0 before the data is applied.
        BooleanValue m = new BooleanValue();
        m.fleaDeserialize(data);
        
        return m;
    }
    
    public String toJSON(
    int baseIndentLevel
    ) {
        StringBuilder sb = new StringBuilder(baseIndentLevel);
        for (int charId = 0; charId < (4 * baseIndentLevel); ++charId) {
            sb.append(" ");
        }
        String indent = sb.toString();
        
        StringBuilder result = new StringBuilder("{");
        // The number is wrapped in single quotes, e.g. value 1 at level 0 yields a line reading
        // 'value': '1',.
        result.append("\n" + indent + "    'value': '" + value + "',");
        result.append("\n" + indent + "}");
        return result.toString();
    }
    
    @Override
    public String toString(
    ) {
        return toJSON(0);
    }
    
}
