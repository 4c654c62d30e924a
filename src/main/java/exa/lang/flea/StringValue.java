/*
 * Holds one string field and converts it to and from the Flea binary format, and to a JSON-like
 * text. Writing emits the string under field id 1 and, by default, an object termination. Reading
 * loops over coded tags until a zero tag, stores tag 21 into value and skips any other tag, so
 * unknown fields are tolerated. The stream and byte-array constructors all end in fleaDeserialize,
 * and Fields records the id and tag pair these methods hard-code.
 */
package exa.lang.flea;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class StringValue implements FleaMessage {
    
    public enum Fields {
        
        /**
         * Field id 1 is used when writing, and coded tag 21 is matched when reading; both must
         * change together with this entry.
         */
        value ("value", "string", 1, 21);
        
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
    
    public String value;
    
    public StringValue withValue(String value) {
        this.value = value;
        return this;
    }
    
    // Constructor
    public StringValue(
          ) {
    }
    
    // Copy constructor
    public StringValue(
    StringValue origMessage
          ) {
        // Copies the reference; String is immutable, so the copy shares nothing mutable with the
        // original.
        value = origMessage.value;
    }

    public StringValue(
    FleaInputStream cis
    ) throws IOException {
        // Reads fields until the stream's zero tag, leaving value null if tag 21 never appears.
        fleaDeserialize(cis);
    }
    
    public StringValue(
    InputStream is
    ) throws IOException {
        this(new FleaInputStream(is));
    }

    public StringValue(
    byte[] b
    ) throws IOException {
        // The whole array is read as one message.
        fleaDeserialize(b);
    }

    public void fleaSerialize(
    FleaOutputStream cos,
    boolean closeObject
    ) throws IOException {
        // No field name is written; readers match the field only by its id and tag.
        cos.writeStringField(1, value);
        
        // Passing false leaves the object open, so the caller must write the termination itself.
        if (closeObject) {
            cos.writeObjectTermination();
        }
    }
    
    public void fleaSerialize(
    FleaOutputStream cos
    ) throws IOException {
        // The common case: the field plus the termination.
        fleaSerialize(cos, true);
    }
    
    /**
     * Serializes into memory and returns the bytes, which the byte-array constructor or
     * deserialize can read back.
     */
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
        // A coded tag of 0 ends the object; a stream that ends without it leaves the outcome to
        // readCodedTag.
        while ((codedTag = cis.readCodedTag()) != 0) {
            switch (codedTag) {
            // value
            case 21:
                // If tag 21 repeats, the last occurrence wins.
                value = cis.readStringField();
                break;
                
            default:
                // Unknown tags are skipped, not rejected, so data with extra fields still reads.
                cis.skipField(codedTag);
            }
        }
        
    }
    
    public void fleaDeserialize(
    byte[] b
    ) throws IOException {
        // Wraps the bytes in a stream and reuses the stream-based reader.
        FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
        fleaDeserialize(fis);
    }
    
    public static StringValue deserialize(
    byte[] data
    ) throws IOException {
        // A fresh message, so fields absent from data stay null.
        StringValue m = new StringValue();
        m.fleaDeserialize(data);
        
        return m;
    }
    
    public String toJSON(
    int baseIndentLevel
    ) {
        // The argument is only the initial capacity; the loop below builds the indent of 4 spaces
        // per level.
        StringBuilder sb = new StringBuilder(baseIndentLevel);
        for (int charId = 0; charId < (4 * baseIndentLevel); ++charId) {
            sb.append(" ");
        }
        String indent = sb.toString();
        
        StringBuilder result = new StringBuilder("{");
        // For level 1 and value "abc", this yields an 8-space line "    'value': 'abc',", and the
        // closing brace gets 4 spaces. A null value prints as null inside the quotes.
        result.append("\n" + indent + "    'value': '" + value + "',");
        result.append("\n" + indent + "}");
        return result.toString();
    }
    
    @Override
    public String toString(
    ) {
        // Level 0 gives "{", a line "    'value': '...',", and "}".
        return toJSON(0);
    }
    
}
