/*
 * Holds, for one processor, byte sizes and entry counts, marshalled as XML attributes only. The
 * with methods return this so a value can be built in one chain, e.g. new
 * WormPESProcessorStats().withProcessorId("p1").withTotalEntries(3).
 */
package com.dalvaza.pes.v10;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** What a processor of a SimpleWormPES has still to process: in the log, and committed to the file system. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WormPESProcessorStats", propOrder = {})
public class WormPESProcessorStats {

    // Required in the XML; readable only through getProcessorId and settable only through
    // withProcessorId, while the counters are public.
    @XmlAttribute(name = "processorId", required = true)
    protected String processorId;
    @XmlAttribute(name = "sizeInBytes")
    public long sizeInBytes;
    @XmlAttribute(name = "sizeOnFSInBytes")
    public long sizeOnFSInBytes;
    @XmlAttribute(name = "totalEntries")
    public long totalEntries;
    @XmlAttribute(name = "totalEntriesOnFS")
    public long totalEntriesOnFS;

    public WormPESProcessorStats() {
    }

    // Copies every field, and all are Strings or longs, so the copy shares no mutable state with
    // other.
    public WormPESProcessorStats(WormPESProcessorStats other) {
        this.processorId = other.processorId;
        this.sizeInBytes = other.sizeInBytes;
        this.sizeOnFSInBytes = other.sizeOnFSInBytes;
        this.totalEntries = other.totalEntries;
        this.totalEntriesOnFS = other.totalEntriesOnFS;
    }

    public String getProcessorId() {
        return processorId;
    }

    public WormPESProcessorStats withProcessorId(String value) {
        this.processorId = value;
        return this;
    }

    public WormPESProcessorStats withSizeInBytes(long value) {
        this.sizeInBytes = value;
        return this;
    }

    public WormPESProcessorStats withSizeOnFSInBytes(long value) {
        this.sizeOnFSInBytes = value;
        return this;
    }

    public WormPESProcessorStats withTotalEntries(long value) {
        this.totalEntries = value;
        return this;
    }

    public WormPESProcessorStats withTotalEntriesOnFS(long value) {
        this.totalEntriesOnFS = value;
        return this;
    }
}
