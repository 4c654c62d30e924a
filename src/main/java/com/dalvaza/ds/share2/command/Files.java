/*
 * Carries a list of strings as a message that can be written in the flea binary format, rebuilt
 * from it, and rendered as indented text. Serialization writes the list under field id 1 and, by
 * default, closes the object. Deserialization reads coded tags until it meets 0, stores the list
 * when the tag is 24 and skips every other tag. The id used on write and the tag matched on read
 * are both listed for files in Fields, so a change to one needs a matching change to the other.
 */
package com.dalvaza.ds.share2.command;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Files implements FleaMessage {
    
    /**
     * Public and mutable; null is allowed, and toJSON then prints an empty pair of brackets.
     */
    public List<String> files;
    
    
    /**
     * Records, for each wire field, its name, type label, the id passed to the write call and the
     * coded tag the read loop switches on.
     */
    public static enum Fields {
        files ("files", "stringarray", 1, 24);
        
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

    public Files withFiles(List<String> files) {
        this.files = files;
        return this;
    }


    public Files() {
        // Starts with an empty list, so deserialize(byte[]) gives an empty list when the stream
        // has no tag 24, while the stream and byte-array constructors leave files null in that
        // case.
        this.files = new ArrayList<String>();
    }

    public Files(List<String> files) {
        // Keeps the caller's list itself, so later changes to that list show up in this message.
        this.files = files;
    }

    public Files(Files origMessage) {
        // Builds a new ArrayList, so either message can add or remove entries without affecting
        // the other; the strings themselves are shared.
        this.files = origMessage.files == null ? null : new ArrayList<String>(origMessage.files);
    }

    public Files(FleaInputStream cis) throws IOException {
        fleaDeserialize(cis);
    }

    public Files(InputStream is) throws IOException {
        this(new FleaInputStream(is));
    }

    public Files(byte[] b) throws IOException {
        fleaDeserialize(b);
    }

    public void fleaSerialize(FleaOutputStream cos, boolean closeObject) throws IOException {
        cos.writeStringarrayField(1, this.files);
        // Passing false leaves the object open for the caller to keep writing into it;
        // fleaDeserialize only stops at a coded tag of 0.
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
                  case 24:
                       this.files = cis.readStringarrayField(); // read files
                       break;
                   default:
                     // An unrecognised tag is skipped rather than rejected, so a stream with extra
                     // fields still decodes.
                     cis.skipField(codedTag);
                     break;
                 }
         }
    }

    public void fleaDeserialize(byte[] b) throws IOException {
         FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
         fleaDeserialize(fis);
    }

    public static Files deserialize(byte[] data) throws IOException {
        Files m = new Files();
        m.fleaDeserialize(data);
        return m;
    }

    public String toJSON(int baseIndentLevel) {
        StringBuilder sb = new StringBuilder(baseIndentLevel);
        for (int charId = 0; charId < baseIndentLevel * 4; charId++) 
            sb.append(" ");

        String indent = sb.toString();

        StringBuilder result = new StringBuilder("{");
        result.append("\n" + indent + "    'files': [");
        // For files = ["a", null] at level 0, the entries come out as the 8-space lines 'a', and
        // null, each ending in a comma.
        if (files != null) for (String string: files) {
            if (string == null)
                result.append("\n" + indent + "        null,");
            else
                result.append("\n" + indent + "        '" + string + "',");
        }
        result.append("\n" + indent + "    ],");
        result.append("\n" + indent + "}");

        return result.toString();
    }

    @Override
    public String toString() {
        return this.toJSON(0);
    }

}
