/*
 * Holds aggregate memory mapping counters plus a list of per-mapping entries, and converts them to
 * and from the Flea wire format and an indented JSON-like text. Each field has a numeric id, which
 * fleaSerialize writes in ascending order, and a coded tag, which fleaDeserialize switches on; the
 * Fields enum records both. Deserialization reads tagged fields until a zero tag, assigning known
 * ones and skipping the rest, so fields absent from the input keep their earlier values. The
 * mappings list holds XMMapMappingStats objects, which toJSON renders through their own toJSON at
 * a deeper indent.
 */
package com.dalvaza.xmmap.messages;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Memory mapping statistics
 */
public class XMMapStats implements FleaMessage
{

    /**
     * Ordered enum of struct fields
     */
    public enum Fields {

		/**
		 * Each fieldTag equals fieldId times 16 plus a low digit, 0 for the long fields here; e.g.
		 * id 0x1 gives tag 0x10.
		 */
		mappingCount("mappingCount", "long", 0x1, 0x10),
		mappedMemory("mappedMemory", "long", 0x2, 0x20),
		populatedMemory("populatedMemory", "long", 0x3, 0x30),
		totalCreatedMappingCount("totalCreatedMappingCount", "long", 0x4, 0x40),
		totalReleasedMappingCount("totalReleasedMappingCount", "long", 0x5, 0x50),
		totalMappedMemory("totalMappedMemory", "long", 0x6, 0x60),
		totalUnmappedMemory("totalUnmappedMemory", "long", 0x7, 0x70),
		totalPopulatedMemory("totalPopulatedMemory", "long", 0x8, 0x80),
		totalReclaimedMemory("totalReclaimedMemory", "long", 0x9, 0x90),
		totalPagePrefetchCount("totalPagePrefetchCount", "long", 0xa, 0xa0),
		totalPageFaultCount("totalPageFaultCount", "long", 0xb, 0xb0),
		totalPageReclamationCount("totalPageReclamationCount", "long", 0xc, 0xc0),
		/**
		 * The one list field: its tag is 0xd times 16 plus 7, so 0xd7, and fleaDeserialize must
		 * match that exact value.
		 */
		mappings("mappings", "objectarray", 0xd, 0xd7),
		;

		/**
		 * fieldName matches both the Java field and the key used in toJSON.
		 */
		public final String fieldName;
		/**
		 * Type names as text, "long" or "objectarray", not Java classes.
		 */
		public final String fieldType;
		/**
		 * Number passed to the write calls in fleaSerialize.
		 */
		public final int fieldId;
		/**
		 * Number compared against readCodedTag in fleaDeserialize.
		 */
		public final int fieldTag;

		private Fields(String fieldName, String fieldType, int fieldId, int fieldTag) {
			this.fieldName = fieldName;
			this.fieldType = fieldType;
			this.fieldId = fieldId;
			this.fieldTag = fieldTag;
		}
	}

// Fields declaration:

    public long mappingCount; /* longlong */

    /**
     * Wire id 2, read back under tag 0x20.
     */
    public long mappedMemory; /* longlong */

	/**
	* User populated memory
	*/
    public long populatedMemory; /* longlong */

    /**
     * Wire id 4, tag 0x40.
     */
    public long totalCreatedMappingCount; /* longlong */

    public long totalReleasedMappingCount; /* longlong */

    public long totalMappedMemory; /* longlong */

    public long totalUnmappedMemory; /* longlong */

    /**
     * Wire id 8, tag 0x80.
     */
    public long totalPopulatedMemory; /* longlong */

	/**
	* Total Reclaimed Memory
	*/
    public long totalReclaimedMemory; /* longlong */

    /**
     * Wire id 10, tag 0xa0.
     */
    public long totalPagePrefetchCount; /* longlong */

    public long totalPageFaultCount; /* longlong */

	/**
	* Total Page Reclamation Count
	*/
    public long totalPageReclamationCount; /* longlong */

	/**
	* User mappings
	*/
    public List<XMMapMappingStats> mappings; /* objectarray */

// Fields setters: **allows to build object from a single **line** in the code:

	public XMMapStats withMappingCount(                 long mappingCount) { this.mappingCount = mappingCount; return this; }
	public XMMapStats withMappedMemory(                 long mappedMemory) { this.mappedMemory = mappedMemory; return this; }
	public XMMapStats withPopulatedMemory(              long populatedMemory) { this.populatedMemory = populatedMemory; return this; }
	public XMMapStats withTotalCreatedMappingCount(     long totalCreatedMappingCount) { this.totalCreatedMappingCount = totalCreatedMappingCount; return this; }
	public XMMapStats withTotalReleasedMappingCount(    long totalReleasedMappingCount) { this.totalReleasedMappingCount = totalReleasedMappingCount; return this; }
	public XMMapStats withTotalMappedMemory(            long totalMappedMemory) { this.totalMappedMemory = totalMappedMemory; return this; }
	public XMMapStats withTotalUnmappedMemory(          long totalUnmappedMemory) { this.totalUnmappedMemory = totalUnmappedMemory; return this; }
	public XMMapStats withTotalPopulatedMemory(         long totalPopulatedMemory) { this.totalPopulatedMemory = totalPopulatedMemory; return this; }
	public XMMapStats withTotalReclaimedMemory(         long totalReclaimedMemory) { this.totalReclaimedMemory = totalReclaimedMemory; return this; }
	public XMMapStats withTotalPagePrefetchCount(       long totalPagePrefetchCount) { this.totalPagePrefetchCount = totalPagePrefetchCount; return this; }
	public XMMapStats withTotalPageFaultCount(          long totalPageFaultCount) { this.totalPageFaultCount = totalPageFaultCount; return this; }
	public XMMapStats withTotalPageReclamationCount(    long totalPageReclamationCount) { this.totalPageReclamationCount = totalPageReclamationCount; return this; }
	/**
	 * Stores the caller's list itself, not a copy, so later changes made through that list show up
	 * in this object.
	 */
	public XMMapStats withMappings(                     List<XMMapMappingStats> mappings) { this.mappings = mappings; return this; }

// Constructors:

    /**
     * Empty constructor, use with* methods
     */
    public XMMapStats() {
		// Starts with an empty list, not null, so deserialize(byte[]) returns an empty list rather
		// than null when the input has no field 13.
		this.mappings = new ArrayList<XMMapMappingStats>();
	}

    /**
     * Copy constructor
     */
    public XMMapStats(XMMapStats origMessage)
    {
        // Unlike the no-argument constructor, this one creates no list before the copy below.
        super();

        // Copy all fields:

            mappingCount = origMessage.mappingCount;
            mappedMemory = origMessage.mappedMemory;
            populatedMemory = origMessage.populatedMemory;
            totalCreatedMappingCount = origMessage.totalCreatedMappingCount;
            totalReleasedMappingCount = origMessage.totalReleasedMappingCount;
            totalMappedMemory = origMessage.totalMappedMemory;
            totalUnmappedMemory = origMessage.totalUnmappedMemory;
            totalPopulatedMemory = origMessage.totalPopulatedMemory;
            totalReclaimedMemory = origMessage.totalReclaimedMemory;
            totalPagePrefetchCount = origMessage.totalPagePrefetchCount;
            totalPageFaultCount = origMessage.totalPageFaultCount;
            totalPageReclamationCount = origMessage.totalPageReclamationCount;
		// A null list stays null; otherwise the copy gets a new ArrayList holding the same
		// XMMapMappingStats objects, so adding or removing entries leaves the original list
		// unchanged, but changes to an entry are seen by both.
		if(origMessage.mappings == null) {
			mappings = null;
		} else {
            mappings = new ArrayList<XMMapMappingStats>(origMessage.mappings);
		}
    }

    /**
     * Construct from wire format
     */
    public XMMapStats(FleaInputStream cis) throws IOException
    {
        // This constructor and the InputStream and byte[] ones skip the no-argument constructor,
        // so mappings stays null unless the input carries field 13.
        fleaDeserialize(cis);
    }

    /**
     * Construct from wire format
     */
    public XMMapStats(InputStream is) throws IOException
    {
        // Wraps the raw stream and reads it through the FleaInputStream constructor.
        this(new FleaInputStream(is));
    }

    /**
     * Construct from wire format
     */
    public XMMapStats(byte[] b) throws IOException
    {
        // Unlike deserialize(byte[]), this leaves mappings null when field 13 is missing.
        fleaDeserialize(b);
    }

// Serialization-related methods:

    /**
     * Serialize the object
     */
    public void fleaSerialize(FleaOutputStream cos, boolean complete) throws IOException
    {
                // Fields go out in id order 1 to 13; each id must match the coded tag read back in
                // fleaDeserialize, e.g. id 4 comes back as 0x40.
                cos.writeLongField(1, mappingCount);
                cos.writeLongField(2, mappedMemory);
                cos.writeLongField(3, populatedMemory);
                cos.writeLongField(4, totalCreatedMappingCount);
                cos.writeLongField(5, totalReleasedMappingCount);
                cos.writeLongField(6, totalMappedMemory);
                cos.writeLongField(7, totalUnmappedMemory);
                cos.writeLongField(8, totalPopulatedMemory);
                cos.writeLongField(9, totalReclaimedMemory);
                cos.writeLongField(10, totalPagePrefetchCount);
                cos.writeLongField(11, totalPageFaultCount);
                cos.writeLongField(12, totalPageReclamationCount);
                cos.writeObjectarrayField(13, mappings);

        // With complete false the fields are written without the termination marker; both other
        // overloads pass true.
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
        // Writes the complete message, including termination, into an in-memory buffer and returns
        // its bytes.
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
        // A coded tag of 0 ends the loop, whatever fields came before it.
        while ((codedTag = cis.readCodedTag()) != 0) {
            switch(codedTag) {

                // Case values are field id times 16, as in Fields; e.g. field 10 uses 0xa0, field
                // 12 uses 0xc0.
                case 0x10: // field 1
                    mappingCount = cis.readLongField();
                    continue;
                case 0x20: // field 2
                    mappedMemory = cis.readLongField();
                    continue;
                case 0x30: // field 3
                    populatedMemory = cis.readLongField();
                    continue;
                case 0x40: // field 4
                    totalCreatedMappingCount = cis.readLongField();
                    continue;
                case 0x50: // field 5
                    totalReleasedMappingCount = cis.readLongField();
                    continue;
                case 0x60: // field 6
                    totalMappedMemory = cis.readLongField();
                    continue;
                case 0x70: // field 7
                    totalUnmappedMemory = cis.readLongField();
                    continue;
                case 0x80: // field 8
                    totalPopulatedMemory = cis.readLongField();
                    continue;
                case 0x90: // field 9
                    totalReclaimedMemory = cis.readLongField();
                    continue;
                case 0xa0: // field 10
                    totalPagePrefetchCount = cis.readLongField();
                    continue;
                case 0xb0: // field 11
                    totalPageFaultCount = cis.readLongField();
                    continue;
                case 0xc0: // field 12
                    totalPageReclamationCount = cis.readLongField();
                    continue;
                // Replaces the whole list with a new one whose elements are read as
                // XMMapMappingStats; nothing is appended to an existing list.
                case 0xd7: // field 13
                    mappings = cis.<XMMapMappingStats>readObjectarrayField(XMMapMappingStats.class);
                    continue;

                // Unknown tags are passed to skipField; break then leaves the switch, and the
                // while loop reads the next tag, the same effect as continue in the known cases.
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
        // Wraps the array in an in-memory stream and reads it until the zero tag.
        final FleaInputStream fis = new FleaInputStream(new FastByteArrayInputStream(b));
        fleaDeserialize(fis);
    }

    /**
     * Create an object from a Flea format byte array
     */
    public static XMMapStats deserialize(byte[] data) throws IOException
    {
        // Starts from the no-argument constructor, so fields missing from the data are 0 and
        // mappings is an empty list.
        final XMMapStats m = new XMMapStats();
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
        // Builds baseIndentLevel*4 spaces, e.g. 8 for level 2 and none for 0; a negative level
        // throws earlier, in the StringBuilder constructor above.
        for(int charId = 0; charId < baseIndentLevel*4; charId++) {
            sb.append(" ");
        }
        final String indent = sb.toString();

        final StringBuilder result = new StringBuilder("{");

        // Each value, numbers included, is wrapped in single quotes and followed by a comma, the
        // last entry too.
        result.append("\n" + indent + "    'mappingCount': '" + mappingCount + "',");
        result.append("\n" + indent + "    'mappedMemory': '" + mappedMemory + "',");
        result.append("\n" + indent + "    'populatedMemory': '" + populatedMemory + "',");
        result.append("\n" + indent + "    'totalCreatedMappingCount': '" + totalCreatedMappingCount + "',");
        result.append("\n" + indent + "    'totalReleasedMappingCount': '" + totalReleasedMappingCount + "',");
        result.append("\n" + indent + "    'totalMappedMemory': '" + totalMappedMemory + "',");
        result.append("\n" + indent + "    'totalUnmappedMemory': '" + totalUnmappedMemory + "',");
        result.append("\n" + indent + "    'totalPopulatedMemory': '" + totalPopulatedMemory + "',");
        result.append("\n" + indent + "    'totalReclaimedMemory': '" + totalReclaimedMemory + "',");
        result.append("\n" + indent + "    'totalPagePrefetchCount': '" + totalPagePrefetchCount + "',");
        result.append("\n" + indent + "    'totalPageFaultCount': '" + totalPageFaultCount + "',");
        result.append("\n" + indent + "    'totalPageReclamationCount': '" + totalPageReclamationCount + "',");
        result.append("\n" + indent + "    'mappings': [");
        // A null list prints as empty brackets and a null entry as null; each entry gets level
        // baseIndentLevel + 2, so from level 0 its brace sits at column 8 and its fields at column
        // 12.
        if(mappings != null) for(XMMapMappingStats object : mappings) {
            if(object == null) {
                result.append("\n" + indent + "        null,");
            } else {
                result.append("\n" + indent + "        " + object.toJSON(baseIndentLevel + 2) + ",");
            }
        }
        // Closes the list at the same 4-space offset as the other fields.
        result.append("\n" + indent + "    ],");

        result.append("\n" + indent + "}");
        return result.toString();
    }

    /**
     * Prints object using JSON representation
     */
    @Override
    public String toString()
    {
        // Level 0 puts top-level fields 4 spaces in and the closing brace at column 0.
        return toJSON(0);
    }
}
