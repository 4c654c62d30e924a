/*
 * Holds the list of processor statistics, marshalled as repeated WormPESProcessorStats elements,
 * and offers lookups by processor identifier built from that list.
 */
package com.dalvaza.pes.v10;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** The statistics of a SimpleWormPES: one WormPESProcessorStats per processor. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WormPESStats", propOrder = {"wormPESProcessorStats"})
public class WormPESStats {

    @XmlElement(name = "WormPESProcessorStats")
    protected List<WormPESProcessorStats> wormPESProcessorStats;

    /** The live list of the processors' statistics. */
    public List<WormPESProcessorStats> getWormPESProcessorStats() {
        // Created on first access, so callers can add to the returned list and marshalling sees
        // it.
        if (wormPESProcessorStats == null) {
            wormPESProcessorStats = new ArrayList<WormPESProcessorStats>();
        }
        return this.wormPESProcessorStats;
    }

    /** The processors' statistics by processor identifier. */
    public Map<String, WormPESProcessorStats> getWormPESProcessorStatsAsMap() {
        Map<String, WormPESProcessorStats> map = new LinkedHashMap<String, WormPESProcessorStats>();
        for (WormPESProcessorStats s : getWormPESProcessorStats()) {
            // With duplicate identifiers the later entry wins but keeps the position of the first.
            map.put(s.getProcessorId(), s);
        }
        return map;
    }

    public WormPESProcessorStats getWormPESProcessorStatsByProcessorId(String processorId) {
        // Builds the whole map again on each call.
        return getWormPESProcessorStatsAsMap().get(processorId);
    }
}
