/*
 * Pairs a long session id with a path string as a two-field flea message. fleaSerialize writes
 * sessionId under id 1 and then path under id 2, ending the object unless told not to.
 * fleaDeserialize switches on each coded tag, taking 16 for sessionId and 37 for path, so it
 * accepts the two fields in either order, skips unknown tags and stops at tag 0. The Fields enum
 * records the id and tag pairs that these two methods rely on.
 */
package com.dalvaza.ds.share2.command;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class NewFile implements FleaMessage {
    
    /**
     * A primitive long, so it reads as 0 when the stream omits tag 16.
     */
    public long sessionId;
    /**
     * Left null when the stream omits tag 37.
     */
    public String path;
    
    
    public static enum Fields {
        sessionId ("sessionId", "long", 1, 16),
        path ("path", "string", 2, 37);
        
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

    /**
     * Each setter returns this, so calls can be chained, for example new
     * NewFile().withSessionId(7).withPath("x").
     */
    public NewFile withSessionId(long sessionId) {
        this.sessionId = sessionId;
        return this;
    } public NewFile withPath(String path) {
        this.path = path;
        return this;
    }


    public NewFile() {
    }

    public NewFile(long sessionId, String path) {
        this.sessionId = sessionId;
        this.path = path;
    }

    /**
     * Field-by-field copy; the path string is shared, which is harmless because it is immutable.
     */
    public NewFile(NewFile origMessage) {
        this.sessionId = origMessage.sessionId;
        this.path = origMessage.path;
    }

    public NewFile(FleaInputStream cis) throws IOException {
        fleaDeserialize(cis);
    }

    public NewFile(InputStream is) throws IOException {
        this(new FleaInputStream(is));
    }

    public NewFile(byte[] b) throws IOException {
        fleaDeserialize(b);
    }

    /**
     * The write order here fixes the byte order, but decoding does not depend on it because the
     * read loop dispatches on each tag.
     */
    public void fleaSerialize(FleaOutputStream cos, boolean closeObject) throws IOException {
        cos.writeLongField(1, this.sessionId);
        cos.writeStringField(2, this.path);
        if (closeObject) {
             cos.writeObjectTermination();
        }
    }

    public void fleaSerialize(FleaOutputStream cos) throws IOException {
        fleaSerialize(cos, true);
    }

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
             // A tag that appears twice overwrites the earlier value, so the last occurrence wins.
             switch(codedTag) {
                  case 16:
                       this.sessionId = cis.readLongField(); // read sessionId
                       break;
                   case 37:
                       this.path = cis.readStringField(); // read path
                       break;
                   default:
                     cis.skipField(codedTag);
                     break;
                 }
         }
    }

    public void fleaDeserialize(byte[] b) throws IOException {
         FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
         fleaDeserialize(fis);
    }

    public static NewFile deserialize(byte[] data) throws IOException {
        NewFile m = new NewFile();
        m.fleaDeserialize(data);
        return m;
    }

    /**
     * For sessionId 42 and path "a/b" at level 0, the output lines are "    'sessionId': '42',", "
     * 'path': 'a/b',", between the braces.
     */
    public String toJSON(int baseIndentLevel) {
        StringBuilder sb = new StringBuilder(baseIndentLevel);
        for (int charId = 0; charId < baseIndentLevel * 4; charId++) 
            sb.append(" ");

        String indent = sb.toString();

        StringBuilder result = new StringBuilder("{");
        result.append("\n" + indent + "    'sessionId': '" + sessionId + "',");
        result.append("\n" + indent + "    'path': '" + path + "',");
        result.append("\n" + indent + "}");

        return result.toString();
    }

    @Override
    public String toString() {
        return this.toJSON(0);
    }

}
