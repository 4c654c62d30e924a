/*
 * Names a file by share and path as a two-field flea message. Both fields are strings: share is
 * written under id 1 and path under id 3, and the read loop takes tag 21 for share and tag 53 for
 * path. Tag 0 ends decoding, and unknown tags are skipped, so the two fields may come in any
 * order. The same Fields, constructor and serialize pattern as the other command messages lets
 * them share one flea stream API.
 */
package com.dalvaza.ds.share2.command;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class OpenFile implements FleaMessage {
    
    public String share;
    /**
     * Listed with id 3 rather than 2, and its tag 53 differs from the 37 that NewFile uses for its
     * path, so each class must match only its own tags.
     */
    public String path;
    
    
    public static enum Fields {
        share ("share", "string", 1, 21),
        path ("path", "string", 3, 53);
        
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

    public OpenFile withShare(String share) {
        this.share = share;
        return this;
    } public OpenFile withPath(String path) {
        this.path = path;
        return this;
    }


    public OpenFile() {
    }

    /**
     * Stores both references directly without checking them; either one may be null.
     */
    public OpenFile(String share, String path) {
        this.share = share;
        this.path = path;
    }

    public OpenFile(OpenFile origMessage) {
        this.share = origMessage.share;
        this.path = origMessage.path;
    }

    public OpenFile(FleaInputStream cis) throws IOException {
        fleaDeserialize(cis);
    }

    public OpenFile(InputStream is) throws IOException {
        this(new FleaInputStream(is));
    }

    public OpenFile(byte[] b) throws IOException {
        fleaDeserialize(b);
    }

    /**
     * Share is written before path; with closeObject false, the caller is responsible for
     * terminating the object later.
     */
    public void fleaSerialize(FleaOutputStream cos, boolean closeObject) throws IOException {
        cos.writeStringField(1, this.share);
        cos.writeStringField(3, this.path);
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
             switch(codedTag) {
                  case 21:
                       this.share = cis.readStringField(); // read share
                       break;
                   // Must stay equal to the fieldTag listed for path in Fields; if the two drift
                   // apart, the path is silently skipped as an unknown tag and comes back null.
                   case 53:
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

    /**
     * Starts from an empty instance, so any field the bytes lack stays null.
     */
    public static OpenFile deserialize(byte[] data) throws IOException {
        OpenFile m = new OpenFile();
        m.fleaDeserialize(data);
        return m;
    }

    /**
     * With share "s" and path "p" at level 0, the output is "{", "    'share': 's',", "    'path':
     * 'p',", "}", each line separated by a newline.
     */
    public String toJSON(int baseIndentLevel) {
        StringBuilder sb = new StringBuilder(baseIndentLevel);
        for (int charId = 0; charId < baseIndentLevel * 4; charId++) 
            sb.append(" ");

        String indent = sb.toString();

        StringBuilder result = new StringBuilder("{");
        result.append("\n" + indent + "    'share': '" + share + "',");
        result.append("\n" + indent + "    'path': '" + path + "',");
        result.append("\n" + indent + "}");

        return result.toString();
    }

    @Override
    public String toString() {
        return this.toJSON(0);
    }

}
