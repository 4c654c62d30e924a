package com.dalvaza.util;

import exa.bee.ProbeValue;
import exa.bee.ProbeValueList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * ProbesContainer is used to accumulate performance data for later
 * analysis. Every exposed data (called a probe) has a name.
 * 
 * The following types of data can be appended to a probes container:
 * 
 * - <b>sample</b>: a sample adds a measure to the probe. It will keep the total
 * number of samples, their sum and the incremental average, as well as the last
 * sample value.
 * 
 * - <b>counter</b>: simple long values put or summed at once. It makes it
 * possible to report values that are always increasing, such as the total
 * number of documents processed, or the total number of queries.
 * 
 * - <b>gauge</b>: simple double values.
 * 
 * - <b>absolute</b>: simple long values.
 */

public class ProbesContainer {
    /**
     * Class load time, shared by every instance. It is the reported start time until setStartTime
     * is called.
     */
    private static final long startInMs = System.currentTimeMillis();
    /**
     * -1 means unset. Any other value, including 0, replaces startInMs in the reports.
     */
    private long instanceStartInMs = -1;

    /**
     * Each kind of probe has its own map, and names are not checked across maps. A counter and a
     * gauge with the same name therefore both appear in a report.
     */
    private final Map<String, Sum>  sums      = new HashMap<String, Sum>();
    private final Map<String, Double> gauges     = new HashMap<String, Double>();
    private final Map<String, Long> counters  = new HashMap<String, Long>();
    private final Map<String, Long> absolutes = new HashMap<String, Long>();

    /**
     * Only addSample_ creates an entry, and it increments nb at once. So an entry always has nb >=
     * 1, and avg never divides by zero.
     */
    private static class Sum {
        double total;
        double nb;
        double last;
    };

    /** Set the start time of the probes.<br>
        By default, the start time is the time at which the container was created.<br>
        You can override it with the time at which your subprogram has started.<br>
        A counter for instance starts at the subprogram start time.
    */
    synchronized public void setStartTime(long startTimeInMs)
    {
    	this.setStartTime_(startTimeInMs);
    }
    /**
     * Add an addSample to the system - Like a call and its duration in ms
     */
    synchronized public void addSample(String name, long value) {
    	this.addSample_(name, value);
    }

    synchronized public void addSample(String name, double value) {
    	this.addSample_(name, value);
    }

    /**
     * Set a (long) value - Like a sample number of documents.
     */
    synchronized public void setCounter(String name, long value) {
    	this.setCounter_(name, value);
    }

    synchronized public void setCounter(String name, double value) {
    	this.setCounter_(name, value);
    }

    /**
     * Increment a long counter
     */
    synchronized public void incCounter(String name, long value) {
    	this.incCounter_(name, value);
    }

    synchronized public void incCounter(String name, double value) {
    	this.incCounter_(name, value);
    }
    
    /**
     * Set a (long) value - Like a sample number of documents.
     */
    synchronized public void setAbsolute(String name, long value) 
    {
    	this.setAbsolute_(name, value);
    }

    synchronized public void setAbsolute(String name, double value) {
        this.setAbsolute_(name, value);
    }

    /**
     * Increment a long counter
     */
    synchronized public void incAbsolute(String name, long value) 
    {
    	this.incAbsolute_(name, value);
    }

    synchronized public void incAbsolute(String name, double value) {
        this.incAbsolute_(name, value);
    }

    /**
     * Set a (double) value - Like a multithreaded average
     */
    synchronized public void setGauge(String name, double value) {
    	this.setGauge_(name, value);
    }

    /**
     * Increment a double counter
     */
    synchronized public void incGauge(String name, double value) {
    	this.incGauge_(name, value);
    }

    /**
     * Get the probe values
     */
    synchronized public ProbeValueList getProbes() 
    {
    	// Same result as toGexo, including the reset of absolute values.
    	return this.toGexo();
    }

    /**
     * toGexo
     * @return Gexo Probes XML Object
     */
    synchronized public ProbeValueList toGexo() {
    	return this.toGexo_();
    }
    
    /**
     * Fully qualified because exa.bee.ProbeValueList is imported under the same simple name.
     */
    synchronized public com.dalvaza.bee.ProbeValueList toFlea() {
    	return this.toFlea_();
    }
    
    /////////////////////////////////////////////////////////////////////////////
    
    public void setStartTime_(long startTimeInMs)
    {
        // None of the underscore methods take a lock, and the maps are plain HashMaps. Callers of
        // these methods must hold this instance's monitor, as the synchronized wrappers do.
        instanceStartInMs = startTimeInMs;
    }

    public void addSample_(String name, long value) {
    	this.addSample_(name, (double)value);
    }

    public void addSample_(String name, double value) {
        Sum ct = this.sums.get(name);
        if (ct == null) {
            ct = new Sum();
            this.sums.put(name, ct);
        }
        ct.last = value;
        // For example, samples 10 and 20 give nb 2, total 30 and avg 15.
        ct.nb += 1;
        ct.total += value;
    }

    public void setCounter_(String name, long value) {
        this.counters.put(name, Long.valueOf(value));
    }

    public void setCounter_(String name, double value) {
        // The cast truncates toward zero: 3.9 becomes 3, -3.9 becomes -3 and NaN becomes 0.
        this.setCounter_(name, (long) value);
    }

    /**
     * Increment a long counter
     */
    public void incCounter_(String name, long value) {
        Long prev = this.counters.get(name);
        if (prev == null) {
            prev = Long.valueOf(0);
        }
        // Long addition wraps on overflow without an error.
        this.counters.put(name, Long.valueOf(prev.longValue() + value));
    }

    public void incCounter_(String name, double value) {
        // Each increment is truncated before it is added, so two calls with 0.5 add nothing.
        this.incCounter_(name, (long) value);
    }

    public void setAbsolute_(String name, long value) 
    {
        this.absolutes.put(name, Long.valueOf(value));
    }

    public void setAbsolute_(String name, double value) {
        // Same truncation as setCounter_.
        this.setAbsolute_(name, (long) value);
    }

    /**
     * Increment a long counter
     */
    public void incAbsolute_(String name, long value) 
    {
        Long prev = this.absolutes.get(name);
        if (prev == null) {
            prev = Long.valueOf(0);
        }
        this.absolutes.put(name, Long.valueOf(prev.longValue() + value));
    }

    public void incAbsolute_(String name, double value) {
        this.incAbsolute_(name, (long) value);
    }

    /**
     * Set a (double) value - Like a multithreaded average
     */
    public void setGauge_(String name, double value) {
        this.gauges.put(name, value);
    }

    /**
     * Increment a double counter
     */
    public void incGauge_(String name, double value) {
        Double prev = this.gauges.get(name);
        if (prev == null) {
            // A missing gauge starts from 0.0.
            prev = 0.0;
        }
        this.gauges.put(name, prev + value);
    }

    /**
     * Get the probe values
     */
    public ProbeValueList getProbes_() {
        return this.toGexo_();
    }

    /**
     * toGexo
     * @return Gexo Probes XML Object
     */
    public ProbeValueList toGexo_() {
        ProbeValueList answer = new ProbeValueList();
        // Falls back to class load time when no start time was set.
        answer.setStartTime(instanceStartInMs == -1 ? startInMs : instanceStartInMs);
        // Integer division drops the remainder, so 2999 ms of uptime reports 2.
        answer.setUptimeSeconds((System.currentTimeMillis() - answer.getStartTime()) / 1000);

        for (Map.Entry<String, Long> p : this.counters.entrySet()) {
            answer.getProbeValue().add(new ProbeValue().withName(p.getKey()).withValue(p.getValue().longValue()).withDst("COUNTER"));
        }

        for (Map.Entry<String, Sum> p : this.sums.entrySet()) {
            // Each sample probe yields four entries, with suffixes .nb, .total, .last and .avg.
            answer.getProbeValue().add(new ProbeValue().withName(p.getKey() + ".nb").withValue(p.getValue().nb).withDst("COUNTER"));
            answer.getProbeValue().add(new ProbeValue().withName(p.getKey() + ".total").withValue(p.getValue().total).withDst("COUNTER"));
            answer.getProbeValue().add(new ProbeValue().withName(p.getKey() + ".last").withValue(p.getValue().last).withDst("GAUGE"));
            answer.getProbeValue().add(new ProbeValue().withName(p.getKey() + ".avg").withValue(p.getValue().total / p.getValue().nb).withDst("GAUGE"));
        }

        for (Map.Entry<String, Double> p : this.gauges.entrySet()) {
            answer.getProbeValue().add(new ProbeValue().withName(p.getKey()).withValue(p.getValue().doubleValue()).withDst("GAUGE"));
        }

        for (Map.Entry<String, Long> p : this.absolutes.entrySet()) {
            answer.getProbeValue().add(new ProbeValue().withName(p.getKey()).withValue(p.getValue().longValue()).withDst("ABSOLUTE"));
        }
        // toGexo_ and toFlea_ both clear this shared map. Only the first of them to run after an
        // update sees the absolute values; the other sees none.
        this.absolutes.clear(); // absolute values are reset every time we are asked for values
        
        // Sorts on name
        Collections.sort(answer.getProbeValue(), new Comparator<ProbeValue>() {
            @Override
            public int compare(ProbeValue a, ProbeValue b) {
                // String.compareTo orders by UTF-16 code units, so uppercase names sort before
                // lowercase and "x" sorts before "x.avg".
                return a.getName().compareTo(b.getName());
            }
        });

        return answer;
    }

    public com.dalvaza.bee.ProbeValueList toFlea_() {
        com.dalvaza.bee.ProbeValueList answer = new com.dalvaza.bee.ProbeValueList();
        // Same start time and uptime rules as toGexo_.
        answer.startTime = instanceStartInMs == -1 ? startInMs : instanceStartInMs;
        answer.uptimeSeconds = (System.currentTimeMillis() - answer.startTime) / 1000;

        for (Map.Entry<String, Long> p : this.counters.entrySet()) {
            answer.values.add(new com.dalvaza.bee.ProbeValue().withName(p.getKey()).withValue(p.getValue().longValue()).withDst("COUNTER"));
        }

        for (Map.Entry<String, Sum> p : this.sums.entrySet()) {
            answer.values.add(new com.dalvaza.bee.ProbeValue().withName(p.getKey() + ".nb").withValue(p.getValue().nb).withDst("COUNTER"));
            answer.values.add(new com.dalvaza.bee.ProbeValue().withName(p.getKey() + ".total").withValue(p.getValue().total).withDst("COUNTER"));
            answer.values.add(new com.dalvaza.bee.ProbeValue().withName(p.getKey() + ".last").withValue(p.getValue().last).withDst("GAUGE"));
            answer.values.add(new com.dalvaza.bee.ProbeValue().withName(p.getKey() + ".avg").withValue(p.getValue().total / p.getValue().nb).withDst("GAUGE"));
        }

        for (Map.Entry<String, Double> p : this.gauges.entrySet()) {
            answer.values.add(new com.dalvaza.bee.ProbeValue().withName(p.getKey()).withValue(p.getValue().doubleValue()).withDst("GAUGE"));
        }

        for (Map.Entry<String, Long> p : this.absolutes.entrySet()) {
            answer.values.add(new com.dalvaza.bee.ProbeValue().withName(p.getKey()).withValue(p.getValue().longValue()).withDst("ABSOLUTE"));
        }
        // Clears the same map that toGexo_ clears.
        this.absolutes.clear(); // absolute values are reset every time we are asked for values
        
        // Sorts on name
        Collections.sort(answer.values, new Comparator<com.dalvaza.bee.ProbeValue>() {
            @Override
            public int compare(com.dalvaza.bee.ProbeValue a, com.dalvaza.bee.ProbeValue b) {
                return a.name.compareTo(b.name);
            }
        });

        return answer;
    }

}
