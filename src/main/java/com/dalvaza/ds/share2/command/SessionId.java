/*
 * Wraps one long, id, as a flea message used to carry a session identifier. fleaSerialize writes
 * it under field id 1 and adds the object termination when closeObject is true; fleaDeserialize
 * reads coded tags until 0, storing the value on tag 16 and skipping other tags. The byte-array
 * overloads wrap a FastByteArrayInputStream or FastByteArrayOutputStream around the same two
 * methods, so a serialized instance decodes back to an equal id.
 */
package com.dalvaza.ds.share2.command;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class SessionId implements FleaMessage {
    
    /**
     * Defaults to 0, so a zero value and a missing field look the same after decoding.
     */
    public long id;
    
    
    public static enum Fields {
        id ("id", "long", 1, 16);
        
        public final String fieldName;
        public final String fieldType;
        public final int fieldId;
        public final int fieldTag;
        
        Fields(String name, String type, int id, int tag) {
            fieldName = name;
            fieldType = type;
            fieldId = id;
            fieldTag = tag;
        }
    };

    public SessionId withId(long id) {
        this.id = id;
        return this;
    }


    public SessionId() {
    }

    public SessionId(long id) {
        this.id = id;
    }

    /**
     * A plain value copy, so the two instances share no state afterwards.
     */
    public SessionId(SessionId origMessage) {
        this.id = origMessage.id;
    }

    public SessionId(FleaInputStream cis) throws IOException {
        fleaDeserialize(cis);
    }

    public SessionId(InputStream is) throws IOException {
        this(new FleaInputStream(is));
    }

    public SessionId(byte[] b) throws IOException {
        fleaDeserialize(b);
    }

    public void fleaSerialize(FleaOutputStream cos, boolean closeObject) throws IOException {
        cos.writeLongField(1, this.id);
        if (closeObject) {
             cos.writeObjectTermination();
        }
    }

    public void fleaSerialize(FleaOutputStream cos) throws IOException {
        fleaSerialize(cos, true);
    }

    /**
     * Always closes the object, because the one-argument overload passes true.
     */
    public byte[] fleaSerialize() throws IOException {
          FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
          fleaSerialize(new FleaOutputStream(baos));
          return baos.toByteArray();
    }

    @Override
    public void fleaDeserialize(FleaInputStream cis) throws IOException {
        while(true) {
             int codedTag = cis.readCodedTag();
             if(codedTag == 0) break;
             // Tag 16 is also the tag for gen in Generation and for sessionId in NewFile; the
             // surrounding class decides what the value means.
             switch(codedTag) {
                  case 16:
                       this.id = cis.readLongField(); // read id
                       break;
                   default:
                     cis.skipField(codedTag);
                     break;
                 }
         }
    }

    /**
     * Wraps the array in an in-memory stream; if the bytes end before a 0 tag arrives, the error
     * comes from the stream read and is thrown as an IOException.
     */
    public void fleaDeserialize(byte[] b) throws IOException {
         FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
         fleaDeserialize(fis);
    }

    public static SessionId deserialize(byte[] data) throws IOException {
        SessionId m = new SessionId();
        m.fleaDeserialize(data);
        return m;
    }

    public String toJSON(int baseIndentLevel) {
        StringBuilder sb = new StringBuilder(baseIndentLevel);
        for (int charId = 0; charId < baseIndentLevel * 4; charId++) 
            sb.append(" ");

        String indent = sb.toString();

        StringBuilder result = new StringBuilder("{");
        // For id = 9 at level 0, the body line is "    'id': '9',", with the number in quotes and
        // a trailing comma.
        result.append("\n" + indent + "    'id': '" + id + "',");
        result.append("\n" + indent + "}");

        return result.toString();
    }

    @Override
    public String toString() {
        return this.toJSON(0);
    }

}
