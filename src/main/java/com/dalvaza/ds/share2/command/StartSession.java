/*
 * Holds the share name sent with a startSession request and converts it to and from the Flea
 * binary wire form, plus a plain text dump. Serialization writes the one string field and, by
 * default, an object terminator. Deserialization reads coded tags until a zero tag, keeping the
 * share value and skipping any tag it does not know, and every constructor that takes input fills
 * the object through that same loop.
 */
package com.dalvaza.ds.share2.command;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class StartSession implements FleaMessage {
public String share;


/**
 * Describes the single field: it is written with field id 1 and appears on the wire with coded tag
 * 21, which is the value the deserializer switches on.
 */
public enum Fields {
    share("share","string",1,21);

    public final String fieldName;
    public final String fieldType;
    public final int fieldId;
    public final int fieldTag;
    private Fields(String name,String type,int id,int tag) {
        fieldName=name;
        fieldType=type;
        fieldId=id;
        fieldTag=tag;
        }
    }
    public StartSession withShare(String share) {
        this.share = share;
        return this;
        }
    
    
    // Default constructor
    public StartSession() {          
    }
    
    public StartSession(String share) {
        this.share=share;
        }
    
    // Copy constructor
    public StartSession(StartSession origMessage) {
        this.share = origMessage.share;
        }
    
    // Stream-based constructors
    public StartSession(FleaInputStream cis) throws IOException {
        fleaDeserialize(cis);
        }
    public StartSession(InputStream is) throws IOException {
        this(new FleaInputStream(is));
        }
    public StartSession(byte[] b) throws IOException {
        fleaDeserialize(b);
        }

    // Serialization method
    public void fleaSerialize(FleaOutputStream cos,boolean closeObject) throws IOException {
        cos.writeStringField(1,share);
        // The terminator is written only when closeObject is true; the other serialize overloads
        // always pass true, and the reading loop stops only at a zero tag.
        if(closeObject) cos.writeObjectTermination();
    }
    public void fleaSerialize(FleaOutputStream cos) throws IOException {
        fleaSerialize(cos,true);
        }
    public byte[] fleaSerialize() throws IOException {
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
        fleaSerialize(new FleaOutputStream(baos));
        return baos.toByteArray();
        }
        
    // Deserialization method
    public void fleaDeserialize(FleaInputStream cis) throws IOException {
        while(true) {
            int codedTag = cis.readCodedTag();
            // A zero tag ends the object; fields not seen before it keep their current values, so
            // a fresh instance leaves share null.
            if(codedTag==0) {
                return;
                }
            switch(codedTag) {
                case 21: // share
                    // If the tag appears more than once, the last value read wins.
                    share = cis.readStringField();
                    continue;
                default: // Unknown
                    // Unknown tags are skipped rather than rejected, so extra fields in the input
                    // are ignored.
                    cis.skipField(codedTag);
                    continue;
        
                }
            }
        }
    
    public void fleaDeserialize(byte[] b) throws IOException {
        FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
        fleaDeserialize(fis);
        }
        
    static public StartSession deserialize(byte[] data) throws IOException {
        StartSession m = new StartSession();
        m.fleaDeserialize(data);
        return m;
        }
    

    public String toJSON(int baseIndentLevel) {
        StringBuilder sb = new StringBuilder(baseIndentLevel);
        // Each indent level adds four spaces; at level 1 the closing brace gets 4 spaces and the
        // share line gets 8.
        for(int charId=0;charId<baseIndentLevel*4;charId++)sb.append(" ");
        String indent = sb.toString();
        StringBuilder result = new StringBuilder("{");
        result.append("\n"+indent+"    'share': '" + share+ "',");
        result.append("\n" + indent + "}");
        return result.toString();
        }
    public String toString() {
        return toJSON(0);
        }
    }
