package com.dalvaza.xmmap.messages;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Statistics of a single memory mapping
 */
public class XMMapMappingStats implements FleaMessage
{

    /**
     * Ordered enum of struct fields
     */
    public enum Fields {

		/**
		 * fieldTag is fieldId shifted left 4 bits, and the low 4 bits depend on the type (0 for
		 * long). Field 3, for example, gives 0x30. These tags must equal the case labels in
		 * fleaDeserialize.
		 */
		address("address", "long", 0x1, 0x10),
		length("length", "long", 0x2, 0x20),
		populatedMemory("populatedMemory", "long", 0x3, 0x30),
		;

		public final String fieldName;
		public final String fieldType;
		public final int fieldId;
		public final int fieldTag;

		private Fields(String fieldName, String fieldType, int fieldId, int fieldTag) {
			this.fieldName = fieldName;
			this.fieldType = fieldType;
			this.fieldId = fieldId;
			this.fieldTag = fieldTag;
		}
	}

// Fields declaration:

	/**
	* User mapped address
	*/
    public long address; /* longlong */

	/**
	* Mapping length
	*/
    public long length; /* longlong */

	/**
	* Memory accessed from a user point of view
	*/
    public long populatedMemory; /* longlong */

// Fields setters: **allows to build object from a single **line** in the code:

	public XMMapMappingStats withAddress(               long address) { this.address = address; return this; }
	/**
	 * Each setter returns this so calls can be chained on one line.
	 */
	public XMMapMappingStats withLength(                long length) { this.length = length; return this; }
	public XMMapMappingStats withPopulatedMemory(       long populatedMemory) { this.populatedMemory = populatedMemory; return this; }

// Constructors:

    /**
     * Empty constructor, use with* methods
     */
    public XMMapMappingStats() {
	}

    /**
     * Copy constructor
     */
    public XMMapMappingStats(XMMapMappingStats origMessage)
    {
        super();

        // Copy all fields:

            address = origMessage.address;
            // Every field is a primitive long, so this copy shares nothing with the original.
            length = origMessage.length;
            populatedMemory = origMessage.populatedMemory;
    }

    /**
     * Construct from wire format
     */
    public XMMapMappingStats(FleaInputStream cis) throws IOException
    {
        // No defaults are set first. Fields absent from the input stay 0.
        fleaDeserialize(cis);
    }

    /**
     * Construct from wire format
     */
    public XMMapMappingStats(InputStream is) throws IOException
    {
        this(new FleaInputStream(is));
    }

    /**
     * Construct from wire format
     */
    public XMMapMappingStats(byte[] b) throws IOException
    {
        fleaDeserialize(b);
    }

// Serialization-related methods:

    /**
     * Serialize the object
     */
    public void fleaSerialize(FleaOutputStream cos, boolean complete) throws IOException
    {
                // The ids written here must match fieldId in Fields. All three are always written,
                // even when zero.
                cos.writeLongField(1, address);
                cos.writeLongField(2, length);
                cos.writeLongField(3, populatedMemory);

        // Passing false leaves the object open without a terminator. fleaDeserialize only stops at
        // a coded tag of 0, so the caller must end the object.
        if (complete) {
            cos.writeObjectTermination();
        }
    }

    /**
     * Serialize the message in Flea format to a FleaOutputStream
     */
    public void fleaSerialize(FleaOutputStream cos) throws IOException
    {
        fleaSerialize(cos, true);
    }

    /**
     * Serialize the message in Flea format to a byte array
     */
    public byte[] fleaSerialize() throws IOException
    {
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
        fleaSerialize(new FleaOutputStream(baos));
        return baos.toByteArray();
    }

    /**
     * Deserialize from a Flea format FleaInputStream
     */
    @Override
    public void fleaDeserialize(FleaInputStream cis) throws IOException
    {
        int codedTag;
        // The loop reads until a coded tag of 0. Unknown tags are skipped, so input carrying extra
        // fields still loads. Fields that never appear keep their current value.
        while ((codedTag = cis.readCodedTag()) != 0) {
            switch(codedTag) {

                case 0x10: // field 1
                    address = cis.readLongField();
                    // continue returns to the while loop to read the next tag.
                    continue;
                case 0x20: // field 2
                    length = cis.readLongField();
                    continue;
                case 0x30: // field 3
                    populatedMemory = cis.readLongField();
                    continue;

                default:
                    cis.skipField(codedTag);
                    break;
            }
        }
    }

    /**
     * Deserialize from a Flea format byte array
     */
    public void fleaDeserialize(byte[] b) throws IOException
    {
        final FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
        fleaDeserialize(fis);
    }

    /**
     * Create an object from a Flea format byte array
     */
    public static XMMapMappingStats deserialize(byte[] data) throws IOException
    {
        final XMMapMappingStats m = new XMMapMappingStats();
        m.fleaDeserialize(data);
        return m;
    }



    /**
     * Serialize object to JSON format
     */
    public String toJSON(int baseIndentLevel)
    {
        // Prepare indenting string
        final StringBuilder sb = new StringBuilder(baseIndentLevel);
        // The indent is four spaces per level, so level 2 gives 8 spaces. The builder's initial
        // capacity is only a size hint.
        for(int charId = 0; charId < baseIndentLevel*4; charId++) {
            sb.append(" ");
        }
        final String indent = sb.toString();

        final StringBuilder result = new StringBuilder("{");

        // Each member is written as a single-quoted name and value followed by a comma, even the
        // last one. For example, a length of 8192 prints as 'length': '8192',.
        result.append("\n" + indent + "    'address': '" + address + "',");
        result.append("\n" + indent + "    'length': '" + length + "',");
        result.append("\n" + indent + "    'populatedMemory': '" + populatedMemory + "',");

        result.append("\n" + indent + "}");
        return result.toString();
    }

    /**
     * Prints object using JSON representation
     */
    @Override
    public String toString()
    {
        return toJSON(0);
    }
}
